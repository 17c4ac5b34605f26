// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: kinds of work order.
package com.minecolonies.api.colony.workorders;

public enum WorkOrderType { BUILD, UPGRADE, REPAIR }
