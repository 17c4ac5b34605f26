// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: named, typed tag map.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    /**
     * The LinkedHashMap keeps entries in insertion order, whereas the game's CompoundTag uses a
     * HashMap with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte m_7060_() {
        return 10;
    }

    /** put */
    public Tag m_128365_(String key, Tag tag) {
        return tags.put(key, tag);
    }

    /** putString */
    public void m_128359_(String key, String value) {
        tags.put(key, new ValueTag((byte) 8, value));
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        tags.put(key, new ValueTag((byte) 4, value));
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        tags.put(key, new ValueTag((byte) 3, value));
    }

    /** putBoolean (stored as a byte) */
    public void m_128379_(String key, boolean value) {
        tags.put(key, new ValueTag((byte) 1, (byte) (value ? 1 : 0)));
    }

    /** contains */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** getString: "" unless a string tag */
    public String m_128461_(String key) {
        return tags.get(key) instanceof ValueTag v && v.id == 8 ? (String) v.value : "";
    }

    /** getLong */
    public long m_128454_(String key) {
        return number(key).longValue();
    }

    /** getInt */
    public int m_128451_(String key) {
        return number(key).intValue();
    }

    /** getBoolean */
    public boolean m_128471_(String key) {
        return number(key).byteValue() != 0;
    }

    /** getList: the list only if its elements have the asked type (or it is empty) */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.size() == 0 || l.elementType() == type)) {
            return l;
        }
        return new ListTag();
    }

    private Number number(String key) {
        return tags.get(key) instanceof ValueTag v && v.value instanceof Number n ? n : 0;
    }

    /**
     * The game's CompoundTag has no such method; here it gives a JSON array of the type id 10 and
     * an object of the entries in insertion order.
     */
    @Override
    public JsonElement toJson() {
        JsonObject o = new JsonObject();
        tags.forEach((k, t) -> o.add(k, t.toJson()));
        JsonArray a = new JsonArray();
        a.add(m_7060_());
        a.add(o);
        return a;
    }
}
