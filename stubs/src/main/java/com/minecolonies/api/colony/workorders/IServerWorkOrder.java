// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: one work order (the type name the mod uses).
package com.minecolonies.api.colony.workorders;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public interface IServerWorkOrder {
    WorkOrderType getWorkOrderType();

    Component getDisplayName();

    int getCurrentLevel();

    int getTargetLevel();

    BlockPos getLocation();

    boolean isClaimed();
}
