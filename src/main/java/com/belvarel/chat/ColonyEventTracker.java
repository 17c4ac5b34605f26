/*
 * Every 200 game ticks onServerTick calls scan, which walks each colony in each server level and
 * lets collect compare a fresh snapshot with the one kept under that colony's ID. Changes in raid
 * state, lost-citizen count, built buildings and the citizen set become short event texts. These
 * are written to the level's AiStateStore with the configured cap. A colony yields events only
 * once its stored snapshot has been seen at least twice, and snapshots keep updating while events
 * are switched off. All tracking state lives in the instance, so comparisons depend on the same
 * instance receiving the ticks.
 */
package com.belvarel.chat;

import com.belvarel.BelvaRel;
import com.belvarel.action.ActionGateway;
import com.belvarel.config.BelvaRelConfig;
import com.belvarel.state.AiStateStore;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 周期检测殖民地事件（袭击开始/结束、居民丧生、居民加入/离开、建筑落成/升级），记入事件日志。
 *
 * 直接读游戏状态、和上一次快照比对来判断发生了什么事。
 */
public final class ColonyEventTracker {

    /**
     * 200 ticks is 10 seconds at the standard 20 ticks per second.
     */
    private static final long SCAN_INTERVAL_TICKS = 200L;
    /** 一次事件里最多列出多少个名字，再多只写个数量。 */
    private static final int MAX_NAMES_PER_EVENT = 3;

    /** 上一次扫描时每个殖民地的状况快照。 */
    private final Map<Integer, Tracked> snapshots = new HashMap<>();
    /**
     * Long.MIN_VALUE marks that no scan has happened yet, so the first END-phase tick always
     * scans.
     */
    private long nextScanTick = Long.MIN_VALUE;

    /** 殖民地某一时刻的状态快照。 */
    private record Snapshot(boolean raided, int lostCitizens, Map<BlockPos, ActionGateway.BuildingInfo> built,
                            Map<UUID, String> citizens, int underConstruction) {
    }

    /** 快照 + 已经观察到的次数（用来区分「刚开始追踪」和「状况已经稳定」）。 */
    private record Tracked(Snapshot snapshot, int sightings) {
    }

    /**
     * 前几次扫描只建立基线：上一次快照的观察次数未达到该值时不出事件。
     */
    private static final int BASELINE_SIGHTINGS = 2;

    /**
     * Only the END phase is handled, so each server tick is considered once; the next deadline is
     * stored before scanning begins.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // 按主世界的游戏时间限速。
        long now = server.m_129783_().m_46467_();
        if (nextScanTick != Long.MIN_VALUE && now < nextScanTick) {
            return;
        }
        nextScanTick = now + SCAN_INTERVAL_TICKS;
        scan(server, now);
    }

    private void scan(MinecraftServer server, long now) {
        try {
            // One exception ends the scan of all remaining levels and colonies for this round; the
            // next attempt waits a full interval.
            for (ServerLevel level : server.m_129785_()) {
                for (IColony colony : IColonyManager.getInstance().getColonies(level)) {
                    collect(level, colony, now);
                }
            }
        } catch (Exception e) {
            BelvaRel.LOGGER.warn("[BelvaRel] 采集殖民地事件失败: {}", e.toString());
        }
    }

    private void collect(ServerLevel level, IColony colony, long now) {
        Tracked prev = snapshots.get(colony.getID());
        Snapshot cur = snapshotOf(colony);
        // sightings is 1 on first sight and grows by one per scan; the new snapshot is stored
        // before any early return, so every path refreshes the baseline.
        int sightings = prev == null ? 1 : prev.sightings() + 1;
        snapshots.put(colony.getID(), new Tracked(cur, sightings));

        if (prev == null) {
            return; // 首次见到殖民地，这一次只记一个基线。
        }
        // Example: scan 1 stores sightings 1 and returns; scan 2 sees prev.sightings 1 < 2, stores
        // 2 and returns; scan 3, 400 ticks after first sight, is the first comparison.
        if (prev.sightings() < BASELINE_SIGHTINGS) {
            return; // 这个殖民地刚被加入追踪，状况还没稳定，不比对、不出事件。
        }
        if (!BelvaRelConfig.INSTANCE.eventsEnabled.get()) {
            return; // 开关关闭：快照照常更新，只是不产生事件。
        }
        Snapshot before = prev.snapshot();

        // 建成数量或在建数量变化时写一行建筑状态日志。
        if (before.built().size() != cur.built().size()
                || before.underConstruction() != cur.underConstruction()) {
            BelvaRel.LOGGER.info("[BelvaRel] 建筑状态[{}]: 已建成 {} 座，在建 {} 座",
                    colony.getName(), cur.built().size(), cur.underConstruction());
        }

        List<String> texts = new ArrayList<>(4);

        // 袭击状况：false → true 为开始、true → false 为击退。
        if (!before.raided() && cur.raided()) {
            texts.add("遭到袭击");
        } else if (before.raided() && !cur.raided()) {
            texts.add("袭击已被击退");
        }

        // 阵亡：计数增长才入事件；减少只记到日志、不计入事件。
        int lost = cur.lostCitizens() - before.lostCitizens();
        if (lost > 0) {
            texts.add(lost == 1 ? "有 1 名居民丧生" : "有 " + lost + " 名居民丧生");
        } else if (lost < 0) {
            BelvaRel.LOGGER.warn("[BelvaRel] 阵亡计数从 {} 退到 {}，已按「不计入事件」处理",
                    before.lostCitizens(), cur.lostCitizens());
        }

        // 建筑：落成、升级。
        List<String> newBuildings = new ArrayList<>();
        // Buildings are matched by position: a position absent before counts as newly built, and
        // one present in both with a higher level counts as an upgrade. Removed buildings and
        // level drops produce no event.
        for (Map.Entry<BlockPos, ActionGateway.BuildingInfo> e : cur.built().entrySet()) {
            if (!before.built().containsKey(e.getKey())) {
                newBuildings.add(label(e.getValue()));
            }
        }
        if (!newBuildings.isEmpty()) {
            texts.add("新建成了：" + joinLimited(newBuildings));
        }
        List<String> upgrades = new ArrayList<>();
        for (Map.Entry<BlockPos, ActionGateway.BuildingInfo> e : cur.built().entrySet()) {
            ActionGateway.BuildingInfo old = before.built().get(e.getKey());
            if (old != null && e.getValue().level() > old.level()) {
                upgrades.add(e.getValue().name() + " 升到 " + e.getValue().level() + " 级");
            }
        }
        if (!upgrades.isEmpty()) {
            texts.add("建筑升级：" + joinLimited(upgrades));
        }

        // 居民加入 / 离开。
        List<String> joined = new ArrayList<>();
        // Citizens are matched by UUID, so a renamed citizen is neither joined nor gone; names of
        // those who left come from the previous snapshot.
        for (Map.Entry<UUID, String> e : cur.citizens().entrySet()) {
            if (!before.citizens().containsKey(e.getKey())) {
                joined.add(e.getValue());
            }
        }
        if (!joined.isEmpty()) {
            texts.add("新居民 " + joinLimited(joined) + " 加入");
        }
        List<String> gone = new ArrayList<>();
        for (Map.Entry<UUID, String> e : before.citizens().entrySet()) {
            if (!cur.citizens().containsKey(e.getKey())) {
                gone.add(e.getValue());
            }
        }
        if (!gone.isEmpty()) {
            texts.add("居民 " + joinLimited(gone) + " 不在了");
        }

        if (texts.isEmpty()) {
            return;
        }
        // Events go to the store of the level the colony was found in, all stamped with the same
        // now; maxKept is read once and passed with each add.
        AiStateStore store = AiStateStore.get(level);
        int maxKept = BelvaRelConfig.INSTANCE.eventsMaxKept.get();
        for (String t : texts) {
            store.addEvent(new AiStateStore.ColonyEvent(now, colony.getName(), t), maxKept);
            BelvaRel.LOGGER.info("[BelvaRel] 殖民地事件[{}]: {}", colony.getName(), t);
        }
    }

    /**
     * A citizen UUID that appears twice keeps the last name put into the map.
     */
    private static Snapshot snapshotOf(IColony colony) {
        Map<UUID, String> citizens = new HashMap<>();
        for (ICitizenData c : colony.getCitizenManager().getCitizens()) {
            citizens.put(c.getUUID(), c.getName());
        }
        return new Snapshot(colony.getRaiderManager().isRaided(),
                colony.getRaiderManager().getLostCitizen(),
                ActionGateway.builtBuildings(colony), citizens,
                ActionGateway.underConstruction(colony));
    }

    private static String label(ActionGateway.BuildingInfo info) {
        // Level 1 shows the bare name; higher levels append the level, e.g. the name plus （3 级）.
        return info.level() > 1 ? info.name() + "（" + info.level() + " 级）" : info.name();
    }

    /** 名字清单去重、限长。 */
    private static String joinLimited(List<String> names) {
        // Duplicates are removed while keeping first-seen order; with 5 distinct names the result
        // is the first 3 followed by " 等 5 个".
        LinkedHashSet<String> unique = new LinkedHashSet<>(names);
        List<String> list = new ArrayList<>(unique);
        if (list.size() <= MAX_NAMES_PER_EVENT) {
            return String.join("、", list);
        }
        return String.join("、", list.subList(0, MAX_NAMES_PER_EVENT))
                + " 等 " + list.size() + " 个";
    }
}
