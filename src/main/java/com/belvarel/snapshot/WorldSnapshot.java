/*
 * Turns a level's m_46468_ value into a 1-based day number, an HH:MM clock, a named phase of the
 * day and a weather label for a position. The results are stored in this record and joined into
 * one line by toPromptLine.
 */
package com.belvarel.snapshot;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Snapshot of the in-game day, time of day and weather. */
public record WorldSnapshot(long day, String clock, String phase, String weather) {

    public static WorldSnapshot of(ServerLevel level, BlockPos pos) {
        // floorMod keeps the in-day offset between 0 and 23999 even for negative input. Example:
        // 30000 gives offset 6000 and day 2. That makes hour (6 + 6) % 24 = 12 and minute 0, so
        // the clock reads "12:00" and the phase is 正午. Offset 0 maps to 06:00.
        long dayTick = Math.floorMod(level.m_46468_(), 24000L);
        long day = Math.floorDiv(level.m_46468_(), 24000L) + 1;
        int hour = (int) ((dayTick / 1000L + 6) % 24);
        int minute = (int) ((dayTick % 1000L) * 60L / 1000L);
        String clock = String.format("%02d:%02d", hour, minute);
        return new WorldSnapshot(day, clock, phaseOf(hour), weatherOf(level, pos));
    }

    /**
     * Hours 23 and 0 to 4 match no range and fall through to 深夜.
     */
    private static String phaseOf(int hour) {
        if (hour >= 5 && hour < 8) {
            return "清晨";
        }
        if (hour >= 8 && hour < 12) {
            return "上午";
        }
        if (hour >= 12 && hour < 14) {
            return "正午";
        }
        if (hour >= 14 && hour < 18) {
            return "下午";
        }
        if (hour >= 18 && hour < 20) {
            return "黄昏";
        }
        if (hour >= 20 && hour < 23) {
            return "夜晚";
        }
        return "深夜";
    }

    /**
     * m_46470_ is tested before m_46471_, so it wins. When m_46471_ holds, a null position skips
     * the m_46758_ check and yields the distant-rain label.
     */
    private static String weatherOf(ServerLevel level, BlockPos pos) {
        if (level.m_46470_()) {
            return "雷雨";
        }
        if (level.m_46471_()) {
            if (pos != null && level.m_46758_(pos)) {
                return "下雨";
            }
            return "阴天（远处有雨）";
        }
        return "晴朗";
    }

    /** Single-line world description for the prompt. */
    public String toPromptLine() {
        return "第 " + day + " 天 " + clock + "（" + phase + "）；天气：" + weather;
    }
}
