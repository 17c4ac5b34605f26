// Stand-in for BlockUI (com.ldtteam.blockui), not BlockUI itself: a pane holding child panes.
package com.ldtteam.blockui.views;

import com.ldtteam.blockui.Pane;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;

public class View extends Pane {
    private final List<Pane> children = new ArrayList<>();

    public List<Pane> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public void addChild(Pane child) {
        children.add(child);
    }

    public void removeChild(Pane child) {
        children.remove(child);
    }

    @Override
    public Pane findPaneByID(String id) {
        if (this.id.equals(id)) {
            return this;
        }
        for (Pane child : children) {
            Pane found = child.findPaneByID(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void draw(GuiGraphics g, int ox, int oy) {
        for (Pane child : children) {
            child.draw(g, ox + x, oy + y);
        }
    }
}
