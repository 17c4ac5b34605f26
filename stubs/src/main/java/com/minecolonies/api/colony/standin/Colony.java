// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a colony with its citizens, buildings, raid state and work orders.
package com.minecolonies.api.colony.standin;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.managers.interfaces.ICitizenManager;
import com.minecolonies.api.colony.managers.interfaces.IRaiderManager;
import com.minecolonies.api.colony.managers.interfaces.IRegisteredStructureManager;
import com.minecolonies.api.colony.workorders.IServerWorkOrder;
import com.minecolonies.api.colony.workorders.IWorkManager;
import com.minecolonies.api.colony.workorders.WorkOrderType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;

public final class Colony implements IColony, ICitizenManager, IRaiderManager, IWorkManager,
        IRegisteredStructureManager {
    public final int id;
    public String name = "";
    public BlockPos center = new BlockPos(0, 0, 0);
    public boolean raided;
    public int lostCitizens;
    public final Map<Integer, ICitizenData> citizens = new LinkedHashMap<>();
    public final Map<BlockPos, IBuilding> buildings = new LinkedHashMap<>();
    public final Map<Integer, IServerWorkOrder> workOrders = new LinkedHashMap<>();
    private int nextOrderId = 1;

    public Colony(int id) {
        this.id = id;
    }

    /** Adds a work order for a building; builder (not 0,0,0) names the builder hut that claims it. */
    void addOrder(WorkOrderType type, Building b, int from, int to, BlockPos builder) {
        boolean claimed = builder != null && buildings.containsKey(builder);
        workOrders.put(nextOrderId++, new WorkOrder(type, b, from, to, claimed));
    }

    WorkOrder orderAt(BlockPos pos) {
        for (IServerWorkOrder o : workOrders.values()) {
            if (o.getLocation().equals(pos)) {
                return (WorkOrder) o;
            }
        }
        return null;
    }

    @Override public int getID() { return id; }
    @Override public String getName() { return name; }
    @Override public BlockPos getCenter() { return center; }
    /**
     * These four getters all return this same colony, whereas MineColonies hands out a separate
     * manager object for each.
     */
    @Override public ICitizenManager getCitizenManager() { return this; }
    @Override public IRaiderManager getRaiderManager() { return this; }
    @Override public IWorkManager getWorkManager() { return this; }
    @Override public IRegisteredStructureManager getBuildingManager() { return this; }
    @Override public List<ICitizenData> getCitizens() { return new ArrayList<>(citizens.values()); }
    @Override public ICitizenData getCivilian(int citizenId) { return citizens.get(citizenId); }
    @Override public boolean isRaided() { return raided; }
    @Override public int getLostCitizen() { return lostCitizens; }
    @Override public Map<Integer, IServerWorkOrder> getWorkOrders() { return workOrders; }
    @Override public Map<BlockPos, IBuilding> getBuildings() { return buildings; }

    @Override
    public IBuilding getClosestWarehouseInColony(BlockPos pos) {
        IBuilding best = null;
        long bestD = Long.MAX_VALUE;
        for (IBuilding b : buildings.values()) {
            if (!((Building) b).type.equals("warehouse") || !b.isBuilt()) {
                continue;
            }
            long dx = b.getPosition().m_123341_() - pos.m_123341_();
            long dy = b.getPosition().m_123342_() - pos.m_123342_();
            long dz = b.getPosition().m_123343_() - pos.m_123343_();
            long d = dx * dx + dy * dy + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = b;
            }
        }
        return best;
    }
}
