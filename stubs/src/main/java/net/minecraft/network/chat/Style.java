// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: text style (only the empty one).
package net.minecraft.network.chat;

public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style();

    private Style() {
    }
}
