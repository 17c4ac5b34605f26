// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: server-side player; messages go to its connection.
package net.minecraft.server.level;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    private final int permission;
    private final Consumer<Component> connection;

    /** connection: receives every message sent to this player (the host hands it to the client). */
    public ServerPlayer(ServerLevel level, Vec3 pos, Component name, int permission, Consumer<Component> connection) {
        super(level, pos, name);
        this.permission = permission;
        this.connection = connection;
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        connection.accept(message);
    }

    public int permissionLevel() {
        return permission;
    }
}
