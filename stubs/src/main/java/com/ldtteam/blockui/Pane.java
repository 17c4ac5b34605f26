// Stand-in for BlockUI (com.ldtteam.blockui), not BlockUI itself: a positioned element of a window, with focus.
package com.ldtteam.blockui;

import net.minecraft.client.gui.GuiGraphics;

public class Pane {
    private static Pane focus;

    protected String id = "";
    protected int x, y, width, height;
    protected boolean enabled = true;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Pane findPaneByID(String id) {
        return this.id.equals(id) ? this : null;
    }

    public static Pane getFocus() {
        return focus;
    }

    public final void setFocus() {
        focus = this;
    }

    public static void clearFocus() {
        focus = null;
    }

    /** A click: a disabled pane ignores it; otherwise it takes the focus and handles it. */
    public boolean click(double mx, double my) {
        if (!enabled) {
            return false;
        }
        setFocus();
        return handleClick(mx, my);
    }

    protected boolean handleClick(double mx, double my) {
        return false;
    }

    /** A key typed while this pane has the focus; true when handled. */
    public boolean onKeyTyped(char ch, int key) {
        return false;
    }

    /** Draws this pane at its position offset by its parents' (ox, oy). */
    public void draw(GuiGraphics g, int ox, int oy) {
    }
}
