// Stand-in for BlockUI (com.ldtteam.blockui), not BlockUI itself: a button drawn as an image.
package com.ldtteam.blockui.controls;

import net.minecraft.resources.ResourceLocation;

public class ButtonImage extends Button {
    private ResourceLocation image;

    public void setImage(ResourceLocation image, boolean keepSize) {
        this.image = image;
    }

    public ResourceLocation getImage() {
        return image;
    }
}
