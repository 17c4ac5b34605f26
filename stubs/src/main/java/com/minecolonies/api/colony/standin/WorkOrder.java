// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a building's work order.
package com.minecolonies.api.colony.standin;

import com.minecolonies.api.colony.workorders.IServerWorkOrder;
import com.minecolonies.api.colony.workorders.WorkOrderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Only whether the order is claimed is kept, not which builder claimed it, which MineColonies'
 * work orders record.
 */
public record WorkOrder(WorkOrderType type, Building building, int from, int to, boolean claimed)
        implements IServerWorkOrder {
    @Override public WorkOrderType getWorkOrderType() { return type; }
    @Override public Component getDisplayName() { return Component.m_237115_(building.getBuildingDisplayName()); }
    @Override public int getCurrentLevel() { return from; }
    @Override public int getTargetLevel() { return to; }
    @Override public BlockPos getLocation() { return building.pos; }
    @Override public boolean isClaimed() { return claimed; }
}
