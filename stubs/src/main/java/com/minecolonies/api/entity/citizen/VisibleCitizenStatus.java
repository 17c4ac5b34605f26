// Stand-in for MineColonies 1.20.1 (com.minecolonies.api), not MineColonies itself: what a citizen is doing, as text.
package com.minecolonies.api.entity.citizen;

public final class VisibleCitizenStatus {
    private final String text;

    public VisibleCitizenStatus(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
