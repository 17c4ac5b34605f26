// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: the colonies of each level.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.standin.ColonyManager;
import java.util.List;
import net.minecraft.world.level.Level;

public interface IColonyManager {
    static IColonyManager getInstance() {
        return ColonyManager.INSTANCE;
    }

    List<IColony> getColonies(Level level);
}
