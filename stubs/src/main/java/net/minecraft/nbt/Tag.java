// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: NBT tag; JSON form [typeId, payload] for saving.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.util.Map;

public interface Tag {
    /** getId */
    byte m_7060_();

    JsonElement toJson();

    static Tag fromJson(JsonElement json) {
        JsonArray a = json.getAsJsonArray();
        byte id = a.get(0).getAsByte();
        JsonElement v = a.get(1);
        // Reads back only compound, list, string, byte, int and long ids; any other, such as
        // Minecraft's float tag, throws.
        switch (id) {
            case 10: {
                CompoundTag c = new CompoundTag();
                for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) {
                    c.m_128365_(e.getKey(), fromJson(e.getValue()));
                }
                return c;
            }
            case 9: {
                ListTag l = new ListTag();
                v.getAsJsonArray().forEach(e -> l.add(fromJson(e)));
                return l;
            }
            case 8:
                return new ValueTag(id, v.getAsString());
            case 1:
                return new ValueTag(id, v.getAsByte());
            case 3:
                return new ValueTag(id, v.getAsInt());
            case 4:
                return new ValueTag(id, v.getAsLong());
            default:
                throw new IllegalArgumentException("unknown tag type " + id);
        }
    }
}
