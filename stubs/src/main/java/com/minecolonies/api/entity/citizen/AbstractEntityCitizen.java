// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a loaded citizen's entity.
package com.minecolonies.api.entity.citizen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractEntityCitizen extends Entity {
    protected AbstractEntityCitizen(Level level, Vec3 pos, Component name) {
        super(level, pos, name);
    }
}
