// Stand-in for BlockUI (com.ldtteam.blockui), not BlockUI itself: a scroll group around its container of rows.
package com.ldtteam.blockui.views;

public class ScrollingView extends View {
    private final ScrollingContainer container = new ScrollingContainer();

    public ScrollingView() {
        addChild(container);
    }

    public ScrollingContainer getContainer() {
        return container;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        container.setSize(width, height);
    }
}
