// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: an entity with level, position and name.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final Level level;
    private final Component name;
    private Vec3 position;

    public Entity(Level level, Vec3 pos, Component name) {
        this.level = level;
        this.position = pos;
        this.name = name;
    }

    /** position */
    public Vec3 m_20182_() {
        return position;
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        // Only replaces the position, unlike Minecraft's Entity, which also moves the bounding box
        // along with it.
        position = new Vec3(x, y, z);
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** getName */
    public Component m_7755_() {
        return name;
    }
}
