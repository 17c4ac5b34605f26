// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a citizen's happiness.
package com.minecolonies.api.entity.citizen.citizenhandlers;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;

public interface ICitizenHappinessHandler {
    double getHappiness(IColony colony, ICitizenData citizen);
}
