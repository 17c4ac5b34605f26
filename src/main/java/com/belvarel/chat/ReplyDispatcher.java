/*
 * Static helpers that build styled chat components and send them to players. colonistSays reaches
 * nearby players in one level, while colonistWhispers, notice and actionHint each go to a single
 * player. Every helper except notice also logs what was sent.
 */
package com.belvarel.chat;

import com.belvarel.BelvaRel;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * 把居民台词和系统提示发到玩家的聊天栏。
 */
public final class ReplyDispatcher {

    private ReplyDispatcher() {
    }

    /**
     * 居民台词：发给同一世界里距离 origin 不超过 radius 的所有玩家。
     */
    public static void colonistSays(ServerLevel level, Vec3 origin, double radius, String name, String text) {
        // The name is aqua and the text, appended as a child component, is white, so each part
        // keeps its own colour.
        MutableComponent msg = Component.m_237113_("«" + name + "» ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.WHITE));
        // The comparison uses radius squared; with radius 16, a player counts when the compared
        // value is at most 256.
        double r2 = radius * radius;
        int sent = 0;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20182_().m_82557_(origin) <= r2) {
                p.m_213846_(msg);
                sent++;
            }
        }
        // The log records how many players received the line, including zero when nobody was in
        // range.
        BelvaRel.LOGGER.info("[BelvaRel] 显示给玩家（{} 人收到）: «{}» {}", sent, name, text);
    }

    /**
     * 系统提示，只发给指定玩家。
     */
    public static void notice(ServerPlayer player, String text) {
        player.m_213846_(Component.m_237113_("[BelvaRel] " + text).m_130940_(ChatFormatting.GRAY));
    }

    /** 动作提示：暗灰色括号文字，只发给指定玩家。 */
    public static void actionHint(ServerPlayer player, String text) {
        player.m_213846_(Component.m_237113_("（" + text + "）").m_130940_(ChatFormatting.DARK_GRAY));
        BelvaRel.LOGGER.info("[BelvaRel] 提示玩家: {}", text);
    }

    /** 低声台词：只发给指定玩家，名字暗灰色，内容灰色斜体。 */
    public static void colonistWhispers(ServerPlayer player, String name, String text) {
        // Unlike colonistSays there is no range check, so the player receives the line wherever
        // they are.
        MutableComponent msg = Component.m_237113_("«" + name + "»（低声）").m_130940_(ChatFormatting.DARK_GRAY)
                .m_7220_(Component.m_237113_(text).m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        player.m_213846_(msg);
        BelvaRel.LOGGER.info("[BelvaRel] 低声告知 {}: «{}» {}",
                player.m_7755_().getString(), name, text);
    }
}
