// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: the chat colours/formats the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, RED, AQUA, WHITE, ITALIC
}
