// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: list of tags of one type.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte m_7060_() {
        return 9;
    }

    /** add: all elements must have the same type, as in the game */
    public boolean add(Tag tag) {
        if (!list.isEmpty() && tag.m_7060_() != elementType()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_()
                    + " to list of " + elementType());
        }
        return list.add(tag);
    }

    public int size() {
        return list.size();
    }

    /** getCompound: a new empty tag when the element is not a compound */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    int elementType() {
        return list.isEmpty() ? 0 : list.get(0).m_7060_();
    }

    @Override
    public JsonElement toJson() {
        JsonArray items = new JsonArray();
        list.forEach(t -> items.add(t.toJson()));
        JsonArray a = new JsonArray();
        a.add(m_7060_());
        a.add(items);
        return a;
    }
}
