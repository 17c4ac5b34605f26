// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a colony's buildings.
package com.minecolonies.api.colony.managers.interfaces;

import com.minecolonies.api.colony.buildings.IBuilding;
import java.util.Map;
import net.minecraft.core.BlockPos;

public interface IRegisteredStructureManager {
    Map<BlockPos, IBuilding> getBuildings();

    /** Real MineColonies returns IWareHouse (an IBuilding); null when the colony has none. */
    IBuilding getClosestWarehouseInColony(BlockPos pos);
}
