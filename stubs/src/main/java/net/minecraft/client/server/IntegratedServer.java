// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: the single-player server.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private GameProfile owner;

    /** Host side: the local player, who owns this game. */
    public void setOwner(GameProfile profile) {
        owner = profile;
    }

    @Override
    public boolean m_7779_(GameProfile profile) {
        return owner != null && profile.getName().equalsIgnoreCase(owner.getName());
    }
}
