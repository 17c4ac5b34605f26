// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: keeps the colonies of each level (filled by standin.Colonies).
package com.minecolonies.api.colony.standin;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.level.Level;

public final class ColonyManager implements IColonyManager {
    public static final ColonyManager INSTANCE = new ColonyManager();

    private final Map<Level, List<IColony>> byLevel = new WeakHashMap<>();

    /** The live, mutable list of a level's colonies. */
    public List<IColony> colonies(Level level) {
        return byLevel.computeIfAbsent(level, l -> new ArrayList<>());
    }

    @Override
    public List<IColony> getColonies(Level level) {
        return List.copyOf(colonies(level));
    }
}
