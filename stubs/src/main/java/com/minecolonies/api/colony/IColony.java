// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a colony and its managers.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.managers.interfaces.ICitizenManager;
import com.minecolonies.api.colony.managers.interfaces.IRaiderManager;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.workorders.IWorkManager;
import net.minecraft.core.BlockPos;

/**
 * MineColonies' own IColony declares many more members than these few getters.
 */
public interface IColony {
    int getID();

    String getName();

    BlockPos getCenter();

    ICitizenManager getCitizenManager();

    IRaiderManager getRaiderManager();

    IWorkManager getWorkManager();

    IRegisteredStructureManager getBuildingManager();
}
