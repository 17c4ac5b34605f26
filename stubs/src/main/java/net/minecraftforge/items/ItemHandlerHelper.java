// Stand-in for Forge 1.20.1 (net.minecraftforge.items), not Forge itself: puts items into a player's inventory.
package net.minecraftforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private static final int MAX_STACK = 64;

    private ItemHandlerHelper() {
    }

    /** Fills the player's stacks of the same item up to 64, then adds new stacks. */
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        int left = stack.m_41613_();
        for (ItemStack s : player.inventory) {
            if (left > 0 && !s.m_41619_() && s.m_41720_() == stack.m_41720_() && s.m_41613_() < MAX_STACK) {
                int n = Math.min(left, MAX_STACK - s.m_41613_());
                s.m_41764_(s.m_41613_() + n);
                left -= n;
            }
        }
        while (left > 0) {
            ItemStack s = stack.m_41777_();
            s.m_41764_(Math.min(left, MAX_STACK));
            player.inventory.add(s);
            left -= s.m_41613_();
        }
    }
}
