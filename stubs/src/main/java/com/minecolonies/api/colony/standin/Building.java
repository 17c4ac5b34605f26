// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a building; its job module (when it hires) is the building itself.
package com.minecolonies.api.colony.standin;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.IAssignsJob;
import com.minecolonies.api.colony.jobs.registry.JobEntry;
import com.minecolonies.api.colony.workorders.WorkOrderType;
import com.minecolonies.api.entity.ai.JobStatus;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.items.IItemHandler;

public final class Building implements IBuilding, IAssignsJob {
    public final Colony colony;
    public final BlockPos pos;
    public String type = "";
    public int level;
    public int maxLevel;
    public boolean built;
    public JobEntry job;            // null: hires nobody
    public int capacity;            // how many workers it takes
    public IItemHandler inventory;  // the warehouse's items, else null

    public Building(Colony colony, BlockPos pos) {
        this.colony = colony;
        this.pos = pos;
    }

    @Override public String getBuildingDisplayName() { return "com.minecolonies.building." + type; }
    @Override public int getBuildingLevel() { return level; }
    @Override public int getMaxBuildingLevel() { return maxLevel; }
    @Override public BlockPos getPosition() { return pos; }
    @Override public boolean isBuilt() { return built; }
    @Override public boolean hasWorkOrder() { return colony.orderAt(pos) != null; }
    @Override public List<IItemHandler> getHandlers() { return inventory == null ? List.of() : List.of(inventory); }
    @Override public boolean isFull() {
        return colony.citizens.values().stream().filter(c -> c.getWorkBuilding() == this).count() >= capacity;
    }
    @Override public JobEntry getJobEntry() { return job; }

    @Override
    public void requestRepair(BlockPos builder) {
        if (built && !hasWorkOrder()) {
            colony.addOrder(WorkOrderType.REPAIR, this, level, level, builder);
        }
    }

    @Override
    public void requestUpgrade(Player player, BlockPos builder) {
        // The player argument is unused here, while MineColonies uses it to send that player its
        // chat replies about the request.
        if (!hasWorkOrder() && level < maxLevel) {
            colony.addOrder(level == 0 ? WorkOrderType.BUILD : WorkOrderType.UPGRADE, this, level, level + 1, builder);
        }
    }

    @Override
    public <T> List<T> getModulesByType(Class<T> type) {
        return job != null && type.isInstance(this) ? List.of(type.cast(this)) : List.of();
    }

    @Override
    public boolean assignCitizen(ICitizenData citizen) {
        if (job == null || citizen.isChild() || citizen.getWorkBuilding() == this || isFull()) {
            return false;
        }
        Citizen c = (Citizen) citizen;
        c.job = job;
        c.workBuilding = this;
        c.jobStatus = JobStatus.WORKING;
        return true;
    }
}
