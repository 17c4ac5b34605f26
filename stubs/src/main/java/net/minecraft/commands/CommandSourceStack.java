// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: who runs a command; feedback goes to that player.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
    }

    /** getPlayer */
    public ServerPlayer m_230896_() {
        return player;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return player.permissionLevel() >= level;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        player.m_213846_(message.get());
    }

    /** sendFailure: shown in red */
    public void m_81352_(Component message) {
        player.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
}
