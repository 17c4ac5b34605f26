// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a colony building.
package com.minecolonies.api.colony.buildings;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.items.IItemHandler;

public interface IBuilding {
    /** The building type's translation key, e.g. "com.minecolonies.building.builder". */
    String getBuildingDisplayName();

    int getBuildingLevel();

    int getMaxBuildingLevel();

    BlockPos getPosition();

    boolean isBuilt();

    boolean hasWorkOrder();

    void requestRepair(BlockPos builder);

    void requestUpgrade(Player player, BlockPos builder);

    List<IItemHandler> getHandlers();

    <T> List<T> getModulesByType(Class<T> type);
}
