// Stand-in for BlockUI (com.ldtteam.blockui), not BlockUI itself: the rows of a scroll group.
package com.ldtteam.blockui.views;

import com.ldtteam.blockui.Pane;

public class ScrollingContainer extends View {
    private int contentHeight;

    /** Height taken by the rows (the lowest row's bottom edge). */
    public void computeContentHeight() {
        contentHeight = 0;
        for (Pane p : getChildren()) {
            contentHeight = Math.max(contentHeight, p.getY() + p.getHeight());
        }
    }

    public int getContentHeight() {
        return contentHeight;
    }
}
