// Stand-in for Minecraft 1.20.1 (net.minecraft.client), not Minecraft itself: a screen element taking input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** mouseClicked */
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** keyPressed */
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** setFocused */
    default void m_93692_(boolean focused) {
    }
}
