// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: a level's clock, weather and daylight maths.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public abstract class Level {
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** getDayTime */
    public long m_46468_() {
        return dayTime;
    }

    /** isThundering: thunder needs rain, as in the game */
    public boolean m_46470_() {
        return raining && thundering;
    }

    /** isRaining */
    public boolean m_46471_() {
        return raining;
    }

    /** isRainingAt: no blocks or biomes here, so open sky everywhere */
    public boolean m_46758_(BlockPos pos) {
        return raining;
    }

    /** isDay: sky darkness below 4, computed from the sun angle and weather like Level.updateSkyBrightness */
    public boolean m_46461_() {
        double d0 = frac(dayTime / 24000.0 - 0.25);
        double d1 = 0.5 - Math.cos(d0 * Math.PI) / 2.0;
        double angle = (d0 * 2.0 + d1) / 3.0;
        double f = 1.0 - (Math.cos(angle * Math.PI * 2) * 2.0 + 0.5);
        f = 1.0 - Math.max(0.0, Math.min(1.0, f));
        f *= 1.0 - (raining ? 5.0 / 16.0 : 0);
        f *= 1.0 - (m_46470_() ? 5.0 / 16.0 : 0);
        return (int) ((1.0 - f) * 11.0) < 4;
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }
}
