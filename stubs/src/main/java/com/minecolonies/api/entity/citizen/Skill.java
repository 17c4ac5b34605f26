// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: the citizen skill the mod reads.
package com.minecolonies.api.entity.citizen;

public enum Skill { Intelligence }
