// Stand-in for Minecraft 1.20.1 (net.minecraft.client), not Minecraft itself: the console player's client side.
package net.minecraft.client.player;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    public final ClientPacketListener f_108617_;
    private final Supplier<ServerPlayer> serverPlayer;
    private final Consumer<String> out;

    public LocalPlayer(Supplier<ServerPlayer> serverPlayer, Consumer<String> out, Consumer<String> commands) {
        this.serverPlayer = serverPlayer;
        this.out = out;
        this.f_108617_ = new ClientPacketListener(commands);
    }

    /** displayClientMessage: shown at once (overlay text on the action bar). */
    public void m_5661_(Component message, boolean overlay) {
        out.accept((overlay ? "[action bar] " : "") + message.getString());
    }

    /** position: the same as the player on the integrated server. */
    public Vec3 m_20182_() {
        return serverPlayer.get().m_20182_();
    }
}
