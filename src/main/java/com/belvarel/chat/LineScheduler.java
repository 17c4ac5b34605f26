/*
 * Spreads several reply lines over time. enqueue either delivers a line at once when there is no
 * delay, or stores it with an absolute due tick. drain is called with the current game tick and
 * delivers and removes every line whose due tick has arrived. Delivery goes through
 * ReplyDispatcher, as a whisper to one player or as local chat around an origin. The pending list
 * is an unsynchronized ArrayList shared by both methods.
 */
package com.belvarel.chat;

import com.belvarel.BelvaRel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * 台词排队器：一次回复里有好几句时，不一下子全发出去，而是按行间延迟逐句投递，
 * 像是一句一句在说话。
 *
 * {@link #drain(long)} 需每 tick 调用，把到期的行发出去。
 */
public final class LineScheduler {

    /** 一行待投递的台词：什么时候发、在哪发、发给谁。 */
    private record PendingLine(long dueTick, ServerLevel level, Vec3 origin, double radius, String speaker, String line,
                               ServerPlayer only) {
    }

    /**
     * Kept in insertion order, not sorted by due tick, so drain walks the whole list on each call.
     */
    private final List<PendingLine> pending = new ArrayList<>();

    /** 排队一行：第 delayIndex 行在 baseTick + delayIndex * delayTicks 投递。 */
    public void enqueue(ServerLevel level, Vec3 origin, double radius, String speaker, String line,
                        long baseTick, int delayIndex, long delayTicks) {
        enqueue(level, origin, radius, speaker, line, baseTick, delayIndex, delayTicks, null);
    }

    /** 排队一行：only 非空时只低声发给该玩家，否则向范围内的玩家广播。 */
    public void enqueue(ServerLevel level, Vec3 origin, double radius, String speaker, String line,
                        long baseTick, int delayIndex, long delayTicks, ServerPlayer only) {
        // 没有延迟时立即投递，不进队列。
        if (delayTicks <= 0L) {
            deliver(level, origin, radius, speaker, line, only);
            return;
        }
        // Example: baseTick 1000, delayIndex 2 and delayTicks 30 give due tick 1060; index 0 is
        // due at baseTick itself and goes out on the first drain at or after it.
        pending.add(new PendingLine(baseTick + delayIndex * delayTicks, level, origin, radius, speaker, line, only));
    }

    /** 每 tick 调用：把到期的行投递出去，未到期的留在队列里。 */
    public void drain(long gameTick) {
        if (pending.isEmpty()) {
            return;
        }
        Iterator<PendingLine> it = pending.iterator();
        while (it.hasNext()) {
            PendingLine p = it.next();
            // Lines due on the same tick go out in insertion order; each is removed before
            // delivery, so one that throws is logged and not retried.
            if (p.dueTick() <= gameTick) {
                it.remove();
                try {
                    deliver(p.level(), p.origin(), p.radius(), p.speaker(), p.line(), p.only());
                } catch (Exception e) {
                    BelvaRel.LOGGER.warn("[BelvaRel] 投递排队台词失败: {}", e.getMessage());
                }
            }
        }
    }

    private static void deliver(ServerLevel level, Vec3 origin, double radius, String speaker, String line,
                                ServerPlayer only) {
        if (only != null) {
            ReplyDispatcher.colonistWhispers(only, speaker, line);
        } else {
            ReplyDispatcher.colonistSays(level, origin, radius, speaker, line);
        }
    }
}
