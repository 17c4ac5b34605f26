// Stand-in for Forge 1.20.1 (net.minecraftforge.items), not Forge itself: an inventory of item slots.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Takes up to amount from the slot (unless simulate) and returns what was taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);
}
