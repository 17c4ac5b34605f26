// Stand-in for Minecraft 1.20.1 (net.minecraft.client), not Minecraft itself: a key binding counting its presses.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
    }

    /** getName */
    public String m_90860_() {
        return name;
    }

    /** A press of the key (the console's :key). */
    public void press() {
        clickCount++;
    }

    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
