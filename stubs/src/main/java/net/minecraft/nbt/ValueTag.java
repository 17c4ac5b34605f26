// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: the byte/int/long/string tags in one class.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

final class ValueTag implements Tag {
    final byte id;
    final Object value;

    ValueTag(byte id, Object value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    @Override
    public JsonElement toJson() {
        JsonArray a = new JsonArray();
        a.add(id);
        // Only the leading id tells byte, int and long payloads apart.
        a.add(value instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive((String) value));
        return a;
    }
}
