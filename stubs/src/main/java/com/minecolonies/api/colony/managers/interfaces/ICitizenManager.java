// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a colony's citizens.
package com.minecolonies.api.colony.managers.interfaces;

import com.minecolonies.api.colony.ICitizenData;
import java.util.List;

public interface ICitizenManager {
    List<ICitizenData> getCitizens();

    ICitizenData getCivilian(int citizenId);
}
