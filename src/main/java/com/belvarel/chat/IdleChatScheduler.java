/*
 * Runs NPC small talk from the server tick: every tick it broadcasts due lines and settles expired
 * initiations, then, gated by config, the concurrency cap and the scan interval, it first tries a
 * colonist-initiated remark to a nearby player and otherwise pairs two idle colonists for a
 * multi-turn conversation. Both paths share a shape: mark cooldowns and count the request in
 * inFlight, ensure personalities asynchronously, hop back to the server thread through execute to
 * build prompts, call the AI, then deliver the parsed lines on the server thread into
 * LineScheduler and colonist histories. inFlight, the cooldown ticks and pendingInitiateCitizen
 * are shared by the tick handler, the async callbacks and the public entry points. onPlayerSpoke
 * is called from outside to resolve a pending initiation and start the quiet period, and forceNow
 * and forceInitiate start the same flows on demand without cooldown checks.
 */
package com.belvarel.chat;

import com.belvarel.BelvaRel;
import com.belvarel.ai.AIClient;
import com.belvarel.ai.PersonalityService;
import com.belvarel.ai.PromptBuilder;
import com.belvarel.ai.ReplyParser;
import com.belvarel.config.BelvaRelConfig;
import com.belvarel.memory.HistoryCompressor;
import com.belvarel.snapshot.ColonistSnapshot;
import com.belvarel.snapshot.WorldSnapshot;
import com.belvarel.state.AiState;
import com.belvarel.state.AiStateStore;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.entity.ai.JobStatus;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.util.Tuple;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 殖民者闲聊调度器：在服务端 tick 里扫描玩家附近的空闲殖民者，触发主动搭话，或挑选一对住得近的殖民者进行多轮对话。
 *
 * <p>每隔 {@code npcChatScanIntervalSec} 秒扫描一次。产出的每一句台词都排进 {@link LineScheduler} 错峰广播。
 */
public final class IdleChatScheduler {

    /** 单例实例，在构造函数里赋值。 */
    public static IdleChatScheduler INSTANCE;

    /**
     * Collaborators injected once; the scheduler owns none of their state and only calls chat,
     * ensurePersonality and maybeCompress.
     */
    private final AIClient ai;
    private final PersonalityService personalityService;
    private final HistoryCompressor compressor;

    /** 下一次扫描的 game-tick。Long.MIN_VALUE = 立即。 */
    private long nextScanTick = Long.MIN_VALUE;
    /** 任意殖民者最近一次闲聊的 game-tick，用于全局冷却判断。 */
    private long lastGlobalChatTick = Long.MIN_VALUE;
    /** 任意殖民者最近一次主动搭话的 game-tick。 */
    private long lastInitiateTick = Long.MIN_VALUE;
    /** 在途的闲聊/搭话请求数，上限为 npcChatMaxConcurrent。 */
    private int inFlight = 0;
    /** 主动搭话「已回应」窗口：发出后这么久内玩家说话才算「回应了搭话」。2400 tick（2 分钟）。 */
    private static final long REPLY_WINDOW_TICKS = 600L * 4;
    /** 刚发出主动搭话、尚未被玩家认领的殖民者 uuid；回应窗口过后若没被认领，计作一次无视。 */
    private UUID pendingInitiateCitizen;
    /**
     * Tick at which the pending initiation stops counting as answered; it is only read while
     * pendingInitiateCitizen is non-null.
     */
    private long pendingInitiateExpireTick;
    /**
     * Written by onPlayerSpoke and read only by the quiet-period check in onServerTick.
     */
    private long lastPlayerSpokeTick = Long.MIN_VALUE;

    /**
     * Queue of timed lines; every tick it is drained, including ticks where the feature gates
     * below return early.
     */
    private final LineScheduler lines = new LineScheduler();

    /** 单次主动搭话最多播几行。 */
    private static final int MAX_INITIATE_LINES = 2;

    /** 殖民者之间闲聊的署名后缀，固定为「（闲聊）」。 */
    private static final String AMBIENT_MARK = "（闲聊）";

    /**
     * Constructing a second scheduler silently replaces INSTANCE, so whichever instance was built
     * last is the one public callers reach.
     */
    public IdleChatScheduler(AIClient ai, PersonalityService personalityService, HistoryCompressor compressor) {
        this.ai = ai;
        this.personalityService = personalityService;
        this.compressor = compressor;
        INSTANCE = this;
    }

    /**
     * Only fires if this instance is registered on a Forge event bus.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Handling only the END phase gives exactly one pass per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Read once; every cooldown, window and delivery tick in this pass is measured against
        // this value.
        long now = server.m_129783_().m_46467_();
        // Draining happens before every gate, so lines already queued still go out after the
        // features are switched off or the backend drops.
        lines.drain(now);
        // Settling also runs before the gates, so an unanswered initiation is counted as ignored
        // even while new chats are disabled.
        settleIgnoredInitiate(server, now);
        BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
        boolean backendReady = cfg.backendConfigured() || cfg.debugEchoMode.get();
        boolean chatOn = cfg.npcChatEnabled.get();
        boolean initiateOn = cfg.npcInitiateEnabled.get();
        // 后端未就绪或两个开关都关掉时直接返回。
        if (!backendReady || (!chatOn && !initiateOn)) {
            return;
        }
        // The cap is checked before the scan timer is advanced, so a saturated tick does not
        // consume an interval and the next scan happens as soon as a slot frees.
        if (inFlight >= cfg.npcChatMaxConcurrent.get()) {
            return;
        }
        // Long.MIN_VALUE means no scan has run yet, so the very first eligible tick scans
        // immediately.
        if (nextScanTick != Long.MIN_VALUE && now < nextScanTick) {
            return;
        }
        // The timer is rescheduled before any search, so a scan that finds nobody still waits a
        // full interval; a setting of 0 is clamped to 1 second, giving 20 ticks.
        nextScanTick = now + Math.max(1, cfg.npcChatScanIntervalSec.get()) * 20L;

        // ---- 主动搭话（优先于殖民者之间的闲聊）----
        if (initiateOn && tryInitiate(server, now, cfg)) {
            // A started initiation ends this pass, so colonist-to-colonist chat waits at least one
            // more interval.
            return;
        }

        // ---- 殖民者之间的闲聊 ----
        if (!chatOn) {
            return;
        }
        // ---- 静默期：玩家最近刚说过话，这段时间内殖民者之间不闲聊；设 0 关闭。----
        long quietTicks = Math.max(0, cfg.npcChatQuietAfterPlayerSec.get()) * 20L;
        // Example: quiet 30 s gives 600 ticks; if the player spoke at tick 1000 and now is 1500,
        // 500 < 600 and no colonist chat starts.
        if (quietTicks > 0 && lastPlayerSpokeTick != Long.MIN_VALUE
                && now - lastPlayerSpokeTick < quietTicks) {
            return;
        }
        // This cooldown is measured from when a conversation request starts, since
        // startConversation sets lastGlobalChatTick before the AI replies.
        long globalCd = cfg.npcChatGlobalCooldownSec.get() * 20L;
        if (lastGlobalChatTick != Long.MIN_VALUE && now - lastGlobalChatTick < globalCd) {
            return;
        }

        scan(server, now, cfg);
    }

    // ------------------------------------------------------------------
    // 主动搭话（NPC 主动开口）
    // ------------------------------------------------------------------

    /**
     * 在各世界的在线玩家附近找一名空闲殖民者主动搭话，找到第一个就发起。
     *
     * <p>这里检查全局冷却 {@link #lastInitiateTick}；单人冷却在 {@link #pickInitiator} 里检查。
     *
     * @return 本次发起了一轮搭话时返回 true，否则 false。
     */
    private boolean tryInitiate(MinecraftServer server, long now, BelvaRelConfig cfg) {
        // Negative config values are clamped to 0, which disables the global initiation cooldown.
        long globalCd = Math.max(0, cfg.npcInitiateGlobalCooldownSec.get()) * 20L;
        if (lastInitiateTick != Long.MIN_VALUE && now - lastInitiateTick < globalCd) {
            return false;
        }
        // Levels and players are visited in server order, and the first player with an eligible
        // colonist gets the initiation, so at most one starts per call.
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer player : level.m_6907_()) {
                // Cooldowns are enforced here (ignoreCooldown false), unlike forceInitiate.
                ICitizenData citizen = pickInitiator(level, player, now, cfg, false);
                if (citizen == null) {
                    continue;
                }
                startInitiate(level, player, citizen, cfg, now);
                return true;
            }
        }
        return false;
    }

    /**
     * 在玩家 {@code chatRadius} 范围内挑离玩家最近的空闲殖民者。单人冷却为
     * {@code npcInitiateCooldownSec} × 该殖民者的冷却倍率。
     *
     * <p>{@code ignoreCooldown} 为 true 时跳过单人冷却，供强制触发用。
     */
    private static ICitizenData pickInitiator(ServerLevel level, ServerPlayer player, long now,
                                              BelvaRelConfig cfg, boolean ignoreCooldown) {
        // The store is per level, so cooldown state read here belongs to this level only.
        AiStateStore store = AiStateStore.get(level);
        // Distances are compared squared throughout; a chatRadius of 16 gives a limit of 256.
        double hearR2 = sqr(cfg.chatRadius.get());
        long baseCd = Math.max(0, cfg.npcInitiateCooldownSec.get()) * 20L;
        ICitizenData best = null;
        double bestDist = Double.MAX_VALUE;
        for (IColony colony : IColonyManager.getInstance().getColonies(level)) {
            for (ICitizenData c : colony.getCitizenManager().getCitizens()) {
                if (!isIdle(c)) {
                    continue;
                }
                // Citizens whose entity is not loaded have no position and are skipped.
                Optional<AbstractEntityCitizen> e = c.getEntity();
                if (e.isEmpty()) {
                    continue;
                }
                // Squared distance from the colonist entity to the player; the nearest eligible
                // one across all colonies of the level wins.
                double d2 = e.get().m_20182_().m_82557_(player.m_20182_());
                if (d2 > hearR2) {
                    continue;
                }
                if (!ignoreCooldown) {
                    // getOrCreate may create state for any idle in-range colonist just to read its
                    // cooldown.
                    AiState st = store.getOrCreate(c.getUUID(), c.getName());
                    // Example: npcInitiateCooldownSec 60 gives baseCd 1200 ticks; with a
                    // multiplier of 2 this colonist must wait 2400 ticks since its last
                    // initiation.
                    long cd = baseCd * st.initiateCooldownMultiplier();
                    if (st.lastInitiateGameTime() != Long.MIN_VALUE
                            && now - st.lastInitiateGameTime() < cd) {
                        continue;
                    }
                }
                if (d2 < bestDist) {
                    bestDist = d2;
                    best = c;
                }
            }
        }
        // Null when nobody idle, loaded, in range and off cooldown was found.
        return best;
    }

    /**
     * 为某殖民者发起一轮主动搭话：确保人格、组装上下文、调用 AI，回复交给 {@link #deliverInitiate}。
     *
     * <p>由 {@link #tryInitiate} 和 {@link #forceInitiate} 调用。
     */
    private void startInitiate(ServerLevel level, ServerPlayer player,
                               ICitizenData citizen, BelvaRelConfig cfg, long now) {
        AiStateStore store = AiStateStore.get(level);
        // Persona bundles the snapshot taken now with the live state object, so later history
        // writes go to the stored state.
        AiState state = store.getOrCreate(citizen.getUUID(), citizen.getName());
        PromptBuilder.Persona persona = new PromptBuilder.Persona(ColonistSnapshot.of(citizen), state);

        // 冷却在发起时记下；并把该殖民者记为等待回应——回应窗口内玩家说话，由 onPlayerSpoke 结算为「已回应」（清空无视计数）；窗口过后没人认领，settleIgnoredInitiate 把它记为一次无视。
        state.markInitiate(now);
        // The slot taken here is released in deliverInitiate's finally block.
        inFlight++;
        lastInitiateTick = now;
        // Overwrites any earlier pending colonist, which is then neither counted as ignored nor as
        // answered.
        pendingInitiateCitizen = citizen.getUUID();
        pendingInitiateExpireTick = now + REPLY_WINDOW_TICKS;
        IColony colony = citizen.getColony();
        // A colonist without a colony yields an empty context string.
        String colonyContext = colony == null ? "" : colony.getName();

        BelvaRel.LOGGER.info("[BelvaRel] 触发主动搭话: {} → 玩家 {}",
                citizen.getName(), player.m_7755_().getString());

        // 先确保人格，再回到服务端线程组装提示词。
        personalityService.ensurePersonality(level, state, persona.snapshot(), colonyContext)
                .thenRun(() -> level.m_7654_().execute(() -> {
                    // Runs on the server thread via execute, so world and store reads happen there
                    // rather than on the personality future's thread.
                    String worldContext = WorldSnapshot.of(level, player.m_20183_()).toPromptLine();
                    // The roster mode "off" sends an empty roster; any other value builds one
                    // around this colonist, capped at rosterMaxNames.
                    List<String> roster = "off".equals(cfg.rosterMode.get()) ? List.of()
                            : ChatRouter.buildRoster(List.of(citizen), cfg.rosterMaxNames.get());
                    List<AiStateStore.ColonyEvent> events = cfg.eventsEnabled.get()
                            ? store.recentEvents(colonyContext, cfg.effectiveEventsShown()) : List.of();
                    List<AIClient.Msg> messages = PromptBuilder.initiateMessages(persona, colonyContext,
                            worldContext, roster, events, level.m_46467_());
                    // A blank modelChat falls back to the general model setting.
                    String model = cfg.modelChat.get().isBlank() ? cfg.model.get() : cfg.modelChat.get();
                    // 给回复双倍 token 预算，避免多行回复中途被截断。
                    ai.chat(messages, model, cfg.effectiveMaxTokens() * 2, cfg.temperature.get(), cfg.disableThinking.get())
                            .thenAccept(result -> level.m_7654_().execute(() ->
                                    deliverInitiate(level, player, persona, result, now)));
                }));
    }

    /** 把主动搭话的回复逐行排进 {@link LineScheduler}，并把每行记入该殖民者的历史。 */
    private void deliverInitiate(ServerLevel level, ServerPlayer player, PromptBuilder.Persona persona,
                                 AIClient.Result result, long now) {
        // Every exit, including a failed result or an exception, reaches the finally block that
        // releases the inFlight slot.
        try {
            if (!result.ok()) {
                BelvaRel.LOGGER.warn("[BelvaRel] 主动搭话失败: {}", result.error());
                // A failed request cannot be answered, so the colonist is dropped from pending
                // instead of later being counted as ignored.
                dropPendingInitiate(persona);
                return;
            }
            List<ReplyParser.Spoken> spoken = ReplyParser.parse(result.content());
            BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
            // Lines are centered on the player's position at delivery, not where they stood when
            // the request started.
            Vec3 origin = player.m_20182_();
            double radius = cfg.chatRadius.get();
            long delayTicks = Math.max(0, cfg.npcChatLineDelaySec.get()) * 20L;
            // The current tick is the base from which LineScheduler spaces the lines using each
            // line's index and delayTicks.
            long base = level.m_46467_();

            int shown = 0;
            for (ReplyParser.Spoken s : spoken) {
                // Blank or missing lines are skipped without using up one of the
                // MAX_INITIATE_LINES slots.
                if (s.line() == null || s.line().isBlank()) {
                    continue;
                }
                lines.enqueue(level, origin, radius, persona.snapshot().name(), s.line(), base, shown, delayTicks);
                // History turns carry the start tick now, not the delivery tick.
                persona.state().addTurn("npc", null, s.line(), now);
                shown++;
                // Example: a reply parsed into four non-blank lines plays only the first two.
                if (shown >= MAX_INITIATE_LINES) {
                    break;
                }
            }
            // A reply with no usable line is treated like a failure for pending purposes.
            if (shown == 0) {
                dropPendingInitiate(persona);
                return;
            }
            // Called only when at least one line was queued and recorded.
            AiStateStore.get(level).touch();
        } catch (Exception e) {
            BelvaRel.LOGGER.warn("[BelvaRel] 投递主动搭话时出错: {}", e.getMessage());
        } finally {
            inFlight--;
        }
    }

    /** 这轮主动搭话一句也没说出口：不再等玩家回应，也就不记为无视。 */
    private void dropPendingInitiate(PromptBuilder.Persona persona) {
        // Only clears pending if it still names this colonist; if a newer initiation replaced it,
        // that one keeps waiting.
        if (persona.state().uuid().equals(pendingInitiateCitizen)) {
            pendingInitiateCitizen = null;
        }
    }

    /**
     * 回应窗口已过仍未被玩家回应的主动搭话，记为一次无视。
     *
     * <p>{@link #pickInitiator} 会据此拉长该殖民者的搭话冷却。被回应的搭话由 {@link #onPlayerSpoke} 清掉。
     */
    private void settleIgnoredInitiate(MinecraftServer server, long now) {
        UUID uuid = pendingInitiateCitizen;
        // Nothing to settle while the window is still open or nothing is pending.
        if (uuid == null || now < pendingInitiateExpireTick) {
            return;
        }
        // Pending is cleared before the state lookup, so a missing state still ends the wait.
        pendingInitiateCitizen = null;
        // Looks the colonist up in the store of server.m_129783_(), so state kept under another
        // level's store is not found here.
        AiState st = AiStateStore.get(server.m_129783_()).get(uuid);
        if (st == null) {
            return;
        }
        // After this call the log reports the updated ignore count and the multiplier that
        // pickInitiator will apply.
        st.markInitiateIgnored();
        BelvaRel.LOGGER.info("[BelvaRel] 主动搭话无人回应（累计 {} 次）: {}，冷却倍率 ×{}",
                st.ignoredInitiations(), st.name(), st.initiateCooldownMultiplier());
    }

    /**
     * 玩家发言时调用：记下发言时间，并清掉等待中的主动搭话。若它仍在回应窗口内，视为玩家回应了搭话，清空该殖民者的无视计数。
     *
     * @return 被回应的主动搭话的殖民者 uuid；若没有则返回 null。
     */
    public UUID onPlayerSpoke(ServerLevel level, long now) {
        // Recorded on every call, starting the quiet period for colonist chat in onServerTick.
        lastPlayerSpokeTick = now;
        UUID uuid = pendingInitiateCitizen;
        // Pending is cleared even when the window has already passed; if that happens before
        // settleIgnoredInitiate runs, the initiation is counted neither as answered nor as
        // ignored.
        pendingInitiateCitizen = null;
        if (uuid != null && now < pendingInitiateExpireTick) {
            AiState st = AiStateStore.get(level).get(uuid);
            // The ignore count is reset only when it is positive, so the log line only appears
            // when something changed.
            if (st != null && st.ignoredInitiations() > 0) {
                st.clearInitiateIgnored();
                BelvaRel.LOGGER.info("[BelvaRel] 玩家回应了主动搭话，清空计数: {}", st.name());
            }
            return uuid;
        }
        return null;
    }

    private void scan(MinecraftServer server, long now, BelvaRelConfig cfg) {
        // Colonist chat uses its own hear and pair radii, separate from chatRadius used for
        // initiations.
        double hearR2 = sqr(cfg.npcChatHearRadius.get());
        double pairR2 = sqr(cfg.npcChatPairRadius.get());
        long cdTicks = cfg.npcChatPerColonistCooldownSec.get() * 20L;

        for (ServerLevel level : server.m_129785_()) {
            // 逐个世界、逐个在线玩家找可以闲聊的一对。
            for (ServerPlayer player : level.m_6907_()) {
                // Candidates are gathered with the per-colonist chat cooldown applied.
                List<ICitizenData> idle = collectIdleNear(level, player.m_20182_(), hearR2, now, cdTicks, true);
                // 主动搭话在等回应时，等待中的殖民者不参与闲聊。
                if (pendingInitiateCitizen != null) {
                    // Keeps a colonist who just addressed the player from being pulled into a side
                    // conversation before the reply window settles.
                    idle.removeIf(c -> pendingInitiateCitizen.equals(c.getUUID()));
                }
                if (idle.size() < 2) {
                    continue;
                }
                // Null when no two candidates are within the pair radius of each other.
                ICitizenData[] pair = pickPair(idle, pairR2, cfg);
                if (pair == null) {
                    continue;
                }
                BelvaRel.LOGGER.info("[BelvaRel] 触发殖民者闲聊: {} ↔ {}",
                        pair[0].getName(), pair[1].getName());
                // The player around whom the candidates were found becomes the audience whose
                // position anchors the broadcast.
                startConversation(level, player, pair[0], pair[1], cfg, now);
                return; // 每次扫描只发起一组。
            }
        }
    }

    /** 收集 {@code origin} 周围平方距离 {@code maxR2} 内的空闲殖民者。可选地做闲聊冷却检查。 */
    private static List<ICitizenData> collectIdleNear(ServerLevel level, Vec3 origin, double maxR2,
                                                      long now, long cdTicks, boolean applyCooldown) {
        // Checks run in order: idle, entity loaded, in range, then optional cooldown.
        AiStateStore store = AiStateStore.get(level);
        List<ICitizenData> out = new ArrayList<>();
        for (IColony colony : IColonyManager.getInstance().getColonies(level)) {
            for (ICitizenData c : colony.getCitizenManager().getCitizens()) {
                if (!isIdle(c)) {
                    continue;
                }
                Optional<AbstractEntityCitizen> e = c.getEntity();
                if (e.isEmpty()) {
                    continue;
                }
                if (e.get().m_20182_().m_82557_(origin) > maxR2) {
                    continue;
                }
                if (applyCooldown) {
                    // Cooldown is measured from lastNpcChatGameTime; Long.MIN_VALUE means the
                    // colonist has never chatted and passes.
                    AiState st = store.getOrCreate(c.getUUID(), c.getName());
                    if (st.lastNpcChatGameTime() != Long.MIN_VALUE
                            && now - st.lastNpcChatGameTime() < cdTicks) {
                        continue;
                    }
                }
                out.add(c);
            }
        }
        return out;
    }

    /**
     * Sleep is checked first, so a sleeping worker never counts even if idle at its job.
     */
    private static boolean isIdle(ICitizenData c) {
        if (c.isAsleep()) {
            return false;
        }
        // 除了无工作状态为 IDLE 的，在岗但无事可做的工人也算空闲。
        return c.getJobStatus() == JobStatus.IDLE || c.isIdleAtJob();
    }

    /** 在 {@code pairR2} 内找最近的一对；开启 npcChatPreferRelatives 时优先亲属。返回 null = 没合适的。 */
    private static ICitizenData[] pickPair(List<ICitizenData> idle, double pairR2, BelvaRelConfig cfg) {
        // Two best pairs are tracked at once: the closest overall and the closest related pair.
        ICitizenData[] closest = null;
        double closestDist = Double.MAX_VALUE;
        ICitizenData[] relative = null;
        double relativeDist = Double.MAX_VALUE;

        boolean preferRelatives = cfg.npcChatPreferRelatives.get();
        // Every unordered pair is checked once, so n candidates cost n·(n−1)/2 distance checks.
        for (int i = 0; i < idle.size(); i++) {
            for (int j = i + 1; j < idle.size(); j++) {
                ICitizenData a = idle.get(i);
                ICitizenData b = idle.get(j);
                Optional<AbstractEntityCitizen> ea = a.getEntity();
                Optional<AbstractEntityCitizen> eb = b.getEntity();
                // Entities can unload between collection and pairing, so a pair missing either is
                // skipped.
                if (ea.isEmpty() || eb.isEmpty()) {
                    continue;
                }
                double d2 = ea.get().m_20182_().m_82557_(eb.get().m_20182_());
                if (d2 > pairR2) {
                    continue;
                }
                if (d2 < closestDist) {
                    closestDist = d2;
                    closest = new ICitizenData[] { a, b };
                }
                // Relatives are only checked when preferred and when closer than the best related
                // pair so far.
                if (preferRelatives && d2 < relativeDist && areRelatives(a, b)) {
                    relativeDist = d2;
                    relative = new ICitizenData[] { a, b };
                }
            }
        }
        // Example: with pairR2 25, unrelated A–C at 4 and related B–C at 16, preference returns
        // B–C even though A–C is closer.
        return relative != null ? relative : closest;
    }

    private static boolean areRelatives(ICitizenData a, ICitizenData b) {
        ICitizenData pa = a.getPartner();
        // Partner links are checked in both directions by id, so a one-sided link still counts.
        if (pa != null && pa.getId() == b.getId()) return true;
        ICitizenData pb = b.getPartner();
        if (pb != null && pb.getId() == a.getId()) return true;
        // Children and sibling lists are searched for the other citizen's id in either direction.
        if (a.getChildren().contains(b.getId()) || b.getChildren().contains(a.getId())) return true;
        if (a.getSiblings().contains(b.getId()) || b.getSiblings().contains(a.getId())) return true;
        // With no direct link, related means sharing a parent name.
        return shareParent(a.getParents(), b.getParents());
    }

    /** 是否共享至少一位父/母。兼容缺省的父/母槽。 */
    private static boolean shareParent(Tuple<String, String> x, Tuple<String, String> y) {
        // Missing parent tuples never match.
        if (x == null || y == null) {
            return false;
        }
        // Only x's non-blank names are compared, so two citizens whose parent slots are all blank
        // are never treated as siblings.
        for (String n : new String[] { x.getA(), x.getB() }) {
            if (n == null || n.isBlank()) {
                continue;
            }
            // Example: x = ("Ann", "") and y = ("", "Ann") match through "Ann".
            if (n.equals(y.getA()) || n.equals(y.getB())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 为选出的一对发起多轮对话：并行确保两人的人格，再组装上下文调用 AI，回复交给 {@link #deliverNpcChat}。
     */
    private void startConversation(ServerLevel level, ServerPlayer audience,
                                   ICitizenData a, ICitizenData b,
                                   BelvaRelConfig cfg, long now) {
        AiStateStore store = AiStateStore.get(level);
        // States are fetched or created for both colonists before any async work so all later
        // callbacks share the same objects.
        List<PromptBuilder.Persona> personas = List.of(
                new PromptBuilder.Persona(ColonistSnapshot.of(a), store.getOrCreate(a.getUUID(), a.getName())),
                new PromptBuilder.Persona(ColonistSnapshot.of(b), store.getOrCreate(b.getUUID(), b.getName())));
        // Joined colony names give the combined context used for personalities and the prompt.
        String colonyContext = colonyContextOf(a, b);
        // The slot taken here is released in deliverNpcChat's finally block.
        inFlight++;
        // Set at request start, so the global chat cooldown counts even while the AI is still
        // replying.
        lastGlobalChatTick = now;

        // 并行确保两人的人格，全部完成后继续往下走。
        CompletableFuture<?>[] personalityFutures = personas.stream()
                .map(p -> personalityService.ensurePersonality(level, p.state(), p.snapshot(), colonyContext))
                .toArray(CompletableFuture[]::new);
        // allOf waits for both personality futures before prompt building resumes on the server
        // thread.
        CompletableFuture.allOf(personalityFutures)
                .thenRun(() -> level.m_7654_().execute(() -> {
                    String worldContext = WorldSnapshot.of(level, audience.m_20183_()).toPromptLine();
                    com.belvarel.BelvaRel.LOGGER.info("[BelvaRel] 本次世界状态: {}", worldContext);
                    List<String> roster = rosterFor(a, b, cfg);
                    IColony colonyA = a.getColony();
                    // Events come only from the first colonist's colony, even when colonyContext
                    // names two colonies.
                    String colonyName = colonyA == null ? "" : colonyA.getName();
                    List<AiStateStore.ColonyEvent> events = cfg.eventsEnabled.get()
                            ? AiStateStore.get(level).recentEvents(colonyName, cfg.effectiveEventsShown()) : List.of();
                    // npcChatTurns sets how many turns the prompt asks for; the reply is parsed
                    // without enforcing that count.
                    List<AIClient.Msg> messages = PromptBuilder.npcChatMessages(
                            personas, colonyContext, worldContext, cfg.npcChatTurns.get(), roster, events,
                            level.m_46467_());
                    String model = cfg.modelChat.get().isBlank() ? cfg.model.get() : cfg.modelChat.get();
                    // 多行回复给双倍 max_tokens，避免模型中途截断。
                    ai.chat(messages, model, cfg.effectiveMaxTokens() * 2, cfg.temperature.get(), cfg.disableThinking.get())
                            .thenAccept(result -> level.m_7654_().execute(() ->
                                    deliverNpcChat(level, audience, personas, result, now)));
                }));
    }

    /**
     * 把对话逐行按间隔排进 {@link LineScheduler}，把每行记入两人的历史，然后修剪并按需压缩历史。
     */
    private void deliverNpcChat(ServerLevel level, ServerPlayer audience,
                                List<PromptBuilder.Persona> personas,
                                AIClient.Result result, long now) {
        // Every path, including early returns and exceptions, reaches the finally block that frees
        // the slot.
        try {
            if (!result.ok()) {
                BelvaRel.LOGGER.warn("[BelvaRel] 殖民者闲聊失败: {}", result.error());
                return;
            }
            List<ReplyParser.Spoken> spoken = ReplyParser.parse(result.content());
            // An empty reply returns before markNpcChat, so neither colonist gets a chat cooldown
            // from this round, though the global cooldown was already set.
            if (spoken.isEmpty()) {
                return; // 空回复：丢弃该回合。
            }
            BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
            Vec3 origin = audience.m_20182_();
            // Lines are heard within npcChatHearRadius around the audience's position at delivery
            // time.
            double radius = cfg.npcChatHearRadius.get();
            long delayTicks = Math.max(0, cfg.npcChatLineDelaySec.get()) * 20L;
            long base = level.m_46467_();

            int shown = 0;
            // Counts every parsed entry, blank ones included, as the positional hint for
            // matchSpeaker.
            int fallbackIndex = 0;
            for (ReplyParser.Spoken s : spoken) {
                PromptBuilder.Persona speaker = ChatRouter.matchSpeaker(personas, s.speaker(), fallbackIndex);
                // If no persona matches, the first persona's name is shown, and neither persona is
                // treated as the speaker in history.
                String speakerName = speaker != null ? speaker.snapshot().name() : personas.get(0).snapshot().name();
                fallbackIndex++;
                if (s.line() != null && !s.line().isBlank()) {
                    // 说话者名字后加固定的「（闲聊）」署名后缀。
                    lines.enqueue(level, origin, radius, speakerName + AMBIENT_MARK, s.line(), base, shown, delayTicks);
                    shown++;
                }
                // 每行都记入两人的历史；对非说话者记下说话者的名字。
                for (PromptBuilder.Persona p : personas) {
                    // The speaker's own history gets a null name; the listener's records who
                    // spoke; an unmatched speaker is named in both.
                    p.state().addTurn("npc", p == speaker ? null : speakerName, s.line(), now);
                }
            }

            // Runs whenever the reply parsed to at least one entry, even if every line was blank.
            int keepTurns = cfg.historyKeepTurns.get();
            for (PromptBuilder.Persona p : personas) {
                // Both colonists are marked with the start tick now.
                p.state().markNpcChat(now);
                // Hard trimming applies only when summaries are off; the compressor is called in
                // both cases.
                if (!cfg.historySummaryEnabled.get()) p.state().trimHistory(keepTurns);
                compressor.maybeCompress(level, p.state());
            }
            // Called after histories change.
            AiStateStore.get(level).touch();
        } catch (Exception e) {
            BelvaRel.LOGGER.warn("[BelvaRel] 投递闲聊时出错: {}", e.getMessage());
        } finally {
            inFlight--;
        }
    }

    private static List<String> rosterFor(ICitizenData a, ICitizenData b, BelvaRelConfig cfg) {
        // Same roster rule as the initiation path, built around both colonists.
        if ("off".equals(cfg.rosterMode.get())) {
            return List.of();
        }
        return ChatRouter.buildRoster(List.of(a, b), cfg.rosterMaxNames.get());
    }

    /**
     * Example: both in "North" gives "North"; "North" and "South" give "North、South"; no colonies
     * gives an empty string.
     */
    private static String colonyContextOf(ICitizenData a, ICitizenData b) {
        // 两人可能属于不同殖民地；去重后合并名称。
        Set<String> names = new LinkedHashSet<>();
        for (ICitizenData c : new ICitizenData[] { a, b }) {
            IColony colony = c.getColony();
            if (colony != null) {
                names.add(colony.getName());
            }
        }
        return String.join("、", names);
    }

    /**
     * 手动触发一轮殖民者闲聊，不看冷却。仍要求 npcChatEnabled 开启、后端可用，
     * 且玩家附近 npcChatHearRadius 格内有两名及以上空闲殖民者能凑成一对。
     *
     * @return 给操作者的反馈文案（成功描述或失败原因）。
     */
    public String forceNow(ServerPlayer player) {
        // Gates mirror onServerTick's except the concurrency cap, the scan timer and all
        // cooldowns, which are not checked here.
        BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
        if (!cfg.npcChatEnabled.get()) {
            return "殖民者闲聊已被配置关闭（npcChatEnabled = false）。";
        }
        if (!cfg.backendConfigured() && !cfg.debugEchoMode.get()) {
            return "AI 后端未配置，无法闲聊。";
        }
        // The player's level is cast to ServerLevel for the store and colony lookups.
        ServerLevel level = (ServerLevel) player.m_9236_();
        double hearR2 = IdleChatScheduler.sqr(cfg.npcChatHearRadius.get());
        double pairR2 = IdleChatScheduler.sqr(cfg.npcChatPairRadius.get());
        // Loaded colonists in range are counted whether idle or not, so the feedback can tell "too
        // few nearby" from "too few idle".
        int nearby = 0;
        List<ICitizenData> idle = new ArrayList<>();
        for (IColony colony : com.minecolonies.api.colony.IColonyManager.getInstance().getColonies(level)) {
            for (ICitizenData c : colony.getCitizenManager().getCitizens()) {
                Optional<AbstractEntityCitizen> e = c.getEntity();
                if (e.isEmpty() || e.get().m_20182_().m_82557_(player.m_20182_()) > hearR2) {
                    continue;
                }
                nearby++;
                // Unlike scan, no chat cooldown is applied and a colonist with a pending
                // initiation is not excluded.
                if (IdleChatScheduler.isIdle(c)) {
                    idle.add(c);
                }
            }
        }
        if (nearby < 2) {
            return "附近 " + cfg.npcChatHearRadius.get() + " 格内只有 " + nearby
                    + " 名已加载的殖民者，凑不成一对。走到殖民地里再试。";
        }
        if (idle.size() < 2) {
            return "附近有 " + nearby + " 名殖民者，但只有 " + idle.size()
                    + " 名处于空闲（其余在干活或睡觉）。可调大 npcChatHearRadius，或等他们闲下来。";
        }
        // Uses the same pairing rule as scheduled chat, including relative preference.
        ICitizenData[] pair = IdleChatScheduler.pickPair(idle, pairR2, cfg);
        if (pair == null) {
            return "附近有 " + idle.size() + " 名空闲殖民者，但彼此距离超过 " + cfg.npcChatPairRadius.get()
                    + " 格，凑不成一对。可调大 npcChatPairRadius。";
        }
        // Starts without checking inFlight, yet still adds to inFlight and resets the global chat
        // cooldown like a scheduled chat.
        startConversation(level, player, pair[0], pair[1], cfg, level.m_46467_());
        return "已触发：" + pair[0].getName() + " ↔ " + pair[1].getName() + "，稍候看聊天框。";
    }

    /**
     * 手动触发一轮主动搭话，不看冷却。仍要求 npcInitiateEnabled 开启、后端可用，
     * 且玩家附近 chatRadius 格内有一名空闲殖民者。
     *
     * @return 给操作者的反馈文案（成功描述或失败原因）。
     */
    public String forceInitiate(ServerPlayer player) {
        // Only the enable flag and backend are checked; the global and per-colonist initiation
        // cooldowns are not.
        BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
        if (!cfg.npcInitiateEnabled.get()) {
            return "主动搭话已被配置关闭（npcInitiateEnabled = false）。";
        }
        if (!cfg.backendConfigured() && !cfg.debugEchoMode.get()) {
            return "AI 后端未配置，无法搭话。";
        }
        ServerLevel level = (ServerLevel) player.m_9236_();
        // Uses chatRadius, the same radius pickInitiator uses, so the counts agree with its
        // search.
        double hearR2 = IdleChatScheduler.sqr(cfg.chatRadius.get());
        int nearby = 0;
        int idle = 0;
        for (IColony colony : com.minecolonies.api.colony.IColonyManager.getInstance().getColonies(level)) {
            for (ICitizenData c : colony.getCitizenManager().getCitizens()) {
                Optional<AbstractEntityCitizen> e = c.getEntity();
                if (e.isEmpty() || e.get().m_20182_().m_82557_(player.m_20182_()) > hearR2) {
                    continue;
                }
                nearby++;
                // Counts with the same isIdle rule pickInitiator applies, so the messages match
                // its outcome.
                if (IdleChatScheduler.isIdle(c)) {
                    idle++;
                }
            }
        }
        if (nearby == 0) {
            return "附近 " + cfg.chatRadius.get() + " 格内没有已加载的殖民者。走到殖民地里再试。";
        }
        if (idle == 0) {
            return "附近有 " + nearby + " 名殖民者，但都在干活或睡觉。可调大 chatRadius，或等他们闲下来。";
        }
        // ignoreCooldown true skips the per-colonist cooldown check.
        ICitizenData citizen = IdleChatScheduler.pickInitiator(
                level, player, level.m_46467_(), cfg, true);
        if (citizen == null) {
            return "附近有 " + idle + " 名空闲殖民者，但取不到实体位置。";
        }
        // Still records the colonist's cooldown, lastInitiateTick and the pending reply window, so
        // forced initiations affect later scheduled ones.
        startInitiate(level, player, citizen, cfg, level.m_46467_());
        return "已触发主动搭话：" + citizen.getName() + "，稍候看聊天框。";
    }

    /**
     * Used for every radius so all comparisons stay in squared distance and need no square root.
     */
    private static double sqr(double v) {
        return v * v;
    }
}
