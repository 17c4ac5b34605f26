// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: a player entity with an item list as inventory.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Player extends Entity {
    public final List<ItemStack> inventory = new ArrayList<>();
    private final GameProfile profile;

    public Player(Level level, Vec3 pos, Component name) {
        super(level, pos, name);
        profile = new GameProfile(name.getString());
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return profile;
    }
}
