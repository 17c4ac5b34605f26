// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: the single-player server.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
}
