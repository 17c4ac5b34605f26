// Stand-in for Minecraft 1.20.1 (net.minecraft.client), not Minecraft itself: the connection to the integrated server.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

public class ClientPacketListener {
    private final Consumer<String> server;

    public ClientPacketListener(Consumer<String> server) {
        this.server = server;
    }

    /** sendCommand: the command (without '/') runs on the server as the player. */
    public void m_246623_(String command) {
        server.accept(command);
    }
}
