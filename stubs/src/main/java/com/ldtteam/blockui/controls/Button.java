// Stand-in for BlockUI (com.ldtteam.blockui), not BlockUI itself: a labelled button calling its handler when enabled.
package com.ldtteam.blockui.controls;

import java.util.function.Consumer;

public class Button extends AbstractTextElement {
    private Consumer<Button> handler;

    public void setHandler(Consumer<Button> handler) {
        this.handler = handler;
    }

    @Override
    protected boolean handleClick(double mx, double my) {
        if (handler != null) {
            handler.accept(this);
        }
        return true;
    }
}
