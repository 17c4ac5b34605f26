// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a colony's work orders.
package com.minecolonies.api.colony.workorders;

import java.util.Map;

public interface IWorkManager {
    Map<Integer, IServerWorkOrder> getWorkOrders();
}
