// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d), not Minecraft itself: GLFW key codes.
package com.mojang.blaze3d.platform;

public class InputConstants {
    /** UNKNOWN: the unbound key. */
    public static final Key f_84822_ = new Key(-1);

    public static final class Key {
        private final int value;

        Key(int value) {
            this.value = value;
        }

        /** getValue */
        public int m_84873_() {
            return value;
        }
    }
}
