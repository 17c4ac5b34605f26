// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: the chat colours/formats the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY(true), GRAY(true), RED(true), AQUA(true), WHITE(true), ITALIC(false);

    private final boolean color;

    ChatFormatting(boolean color) {
        this.color = color;
    }

    public boolean isColor() {
        return color;
    }
}
