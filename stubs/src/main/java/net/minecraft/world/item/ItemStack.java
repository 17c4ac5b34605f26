// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item), not Minecraft itself: an item and a count.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(null, 0); // EMPTY

    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean m_41619_() { // isEmpty
        return item == null || count <= 0;
    }

    /**
     * Gives null for an empty stack, unlike Minecraft, which gives the air item.
     */
    public Item m_41720_() { // getItem
        return item;
    }

    public int m_41613_() { // getCount
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) { // setCount
        this.count = count;
    }

    public ItemStack m_41777_() { // copy
        return m_41619_() ? f_41583_ : new ItemStack(item, count);
    }

    public String m_41778_() { // getDescriptionId
        return item == null ? "block.minecraft.air" : item.m_5524_();
    }

    public Component m_41786_() { // getHoverName
        return Component.m_237115_(m_41778_());
    }
}
