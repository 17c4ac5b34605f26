// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a worker's job status (the type name the mod uses).
package com.minecolonies.api.entity.ai;

public enum JobStatus { IDLE, WORKING }
