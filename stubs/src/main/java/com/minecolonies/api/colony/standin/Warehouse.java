// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: a warehouse's item slots (stacks of at most 64).
package com.minecolonies.api.colony.standin;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/**
 * Only slot reading and extraction exist here, whereas Forge's IItemHandler also declares
 * insertItem, getSlotLimit and isItemValid.
 */
public final class Warehouse implements IItemHandler {
    private final List<ItemStack> slots = new ArrayList<>();

    public void add(Item item, int count) {
        for (int left = count; left > 0; left -= 64) {
            slots.add(new ItemStack(item, Math.min(left, 64)));
        }
    }

    @Override public int getSlots() { return slots.size(); }
    @Override public ItemStack getStackInSlot(int slot) { return slots.get(slot); }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack s = slots.get(slot);
        int n = Math.min(amount, s.m_41613_());
        if (n <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack out = s.m_41777_();
        out.m_41764_(n);
        if (!simulate) {
            s.m_41764_(s.m_41613_() - n);
        }
        return out;
    }
}
