// Stand-in for Forge 1.20.1 (net.minecraftforge.client), not Forge itself: the mods list's Config button factory.
package net.minecraftforge.client;

import java.util.function.Function;
import net.minecraft.client.gui.screens.Screen;

public class ConfigScreenHandler {
    /** Builds the mod's config screen with the screen it returns to. */
    public record ConfigScreenFactory(Function<Screen, Screen> screenFunction) {
    }
}
