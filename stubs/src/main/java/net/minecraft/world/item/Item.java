// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item), not Minecraft itself: an item kind known by its id.
package net.minecraft.world.item;

public class Item {
    private final String id;

    /** id like "minecraft:oak_log"; a bare path gets the "minecraft" namespace. */
    public Item(String id) {
        this.id = id.contains(":") ? id : "minecraft:" + id;
    }

    public String id() {
        return id;
    }

    // getDescriptionId: "item.minecraft.oak_log"
    public String m_5524_() {
        return "item." + id.replace(':', '.');
    }
}
