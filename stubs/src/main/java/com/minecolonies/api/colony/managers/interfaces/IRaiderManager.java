// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a colony's raid state.
package com.minecolonies.api.colony.managers.interfaces;

public interface IRaiderManager {
    boolean isRaided();

    int getLostCitizen();
}
