/*
 * Turns a player's in-game chat line, or a message from the one-to-one window, into spoken
 * colonist replies. onServerChat first refreshes or expires the partners list. pickResponders then
 * chooses who answers, and the static helpers build the colony context, roster and event list.
 * Once every responder's personality future completes, the prompt is built and sent through
 * ai.chat, and both callbacks hop back to the server thread with execute. deliver parses the reply
 * and queues each line on the shared LineScheduler with staggered delays. It also records history,
 * runs actions and renews partners. onServerTick drains that scheduler.
 */
package com.belvarel.chat;

import com.belvarel.BelvaRel;
import com.belvarel.action.ActionGateway;
import com.belvarel.ai.AIClient;
import com.belvarel.ai.PersonalityService;
import com.belvarel.ai.PromptBuilder;
import com.belvarel.ai.ReplyParser;
import com.belvarel.config.BelvaRelConfig;
import com.belvarel.memory.HistoryCompressor;
import com.belvarel.snapshot.ColonistSnapshot;
import com.belvarel.snapshot.WorldSnapshot;
import com.belvarel.state.AiStateStore;

import java.util.Comparator;

/**
 * 游戏内聊天路由：玩家在游戏里发言 → 路由到附近几个 NPC 各说一句。
 *
 * 支持多 NPC 群聊：玩家一句话可同时唤起附近最多 maxResponders 个小人，
 * 由模型用多行 "名字：台词" 输出。
 *
 * 线程模型：onServerChat 在服务器主线程，可安全读取世界状态；
 * AI 调用是异步的，回调里通过 server.execute(...) 回到主线程投递气泡。
 */
public final class ChatRouter {

    /** 当前实例，构造时赋值。 */
    public static ChatRouter INSTANCE;

    /**
     * Backend client; its chat future yields the Result that deliver turns into lines, or into an
     * error notice.
     */
    private final AIClient ai;
    private final PersonalityService personalityService;
    private final HistoryCompressor compressor;
    /**
     * Runs the action string attached to a parsed reply line against the citizen who spoke it; its
     * static buildingNamesForPrompt also feeds colonyContextOf.
     */
    private final ActionGateway actionGateway;

    /** 回复逐句、按名路由气泡的调度器。 */
    private final LineScheduler lines = new LineScheduler();

    /**
     * 当前对话的接话班底。玩家停顿超过冷却时长后过期清空。只在服务器主线程读写。
     */
    private final java.util.List<java.util.UUID> partners = new java.util.ArrayList<>();
    /**
     * Starts at Long.MIN_VALUE, so the first check now >= partnersExpireTick is true and merely
     * clears an empty list; each replacement sets it to now plus the cooldown in ticks, e.g. 30 s
     * → now + 600.
     */
    private long partnersExpireTick = Long.MIN_VALUE;
    public ChatRouter(AIClient ai, PersonalityService personalityService,
                       HistoryCompressor compressor, ActionGateway actionGateway) {
        this.ai = ai;
        this.personalityService = personalityService;
        this.compressor = compressor;
        this.actionGateway = actionGateway;
        // Assigned last in the constructor, so constructing another router replaces the one
        // published here.
        INSTANCE = this;
    }

    /**
     * 每个服务器 tick 结束时投递到期的台词。
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent e) {
        // Ignoring the START phase keeps the drain to one pass per tick instead of two.
        if (e.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        lines.drain(e.getServer().m_129783_().m_46467_());
    }

    /**
     * 游戏内聊天入口（主线程）：选出接话者，生成并投递回复。
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent
    public void onServerChat(net.minecraftforge.event.ServerChatEvent e) {
        BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
        net.minecraft.server.level.ServerPlayer player = e.getPlayer();
        String text = e.getRawText();
        // 通用日志：先记录「谁在游戏内发了什么」，便于与是否真的触发 AI 对照排查。
        BelvaRel.LOGGER.info("[BelvaRel] 玩家「{}」说：{}", player.m_7755_().getString(), text);

        // Null or too-short messages stop here before any lookup; strip() means "  hi  " counts as
        // 2 characters, so with a minimum of 3 it is dropped.
        if (text == null || text.strip().length() < cfg.minPlayerMessageLength.get()) return;
        // Without a configured backend, only debug echo mode lets the message through; otherwise
        // it is dropped silently, unlike routeOneToOne, which sends a notice.
        if (!cfg.backendConfigured() && !cfg.debugEchoMode.get()) return;

        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) player.m_9236_();
        net.minecraft.world.phys.Vec3 playerPos = player.m_20182_();
        double radius = cfg.chatRadius.get();
        // Captured once and reused for cooldown checks, history timestamps and partner expiry,
        // even though the reply arrives later.
        long now = level.m_46467_();

        // 玩家开口 → 由 IdleChatScheduler 给出正在搭话的殖民者，作为新的接话班底。
        java.util.UUID newPartner = IdleChatScheduler.INSTANCE == null ? null
                : IdleChatScheduler.INSTANCE.onPlayerSpoke(level, now);
        // Seconds to ticks at 20 per second, clamped at 0; e.g. 15 s gives 300 ticks, and a
        // negative setting gives 0, so partners expire on the next message.
        long sessTicks = java.lang.Math.max(0, cfg.perColonistCooldownSec.get()) * 20L;
        // A colonist that IdleChatScheduler reports as currently addressing the player replaces
        // the whole partner list; with no such colonist the old partners survive until their
        // expiry tick passes, then are cleared.
        if (newPartner != null) {
            partners.clear(); partners.add(newPartner);
            partnersExpireTick = now + sessTicks;
        } else if (now >= partnersExpireTick) {
            partners.clear(); // 停顿过久，上一班底退场
        }

        // The partner UUIDs let those colonists bypass the sleep, loaded-entity and distance
        // filters inside pickResponders.
        Picked picked = pickResponders(level, playerPos, radius, cfg, now, text, partners);
        java.util.List<Candidate> chosen = picked.responders();
        if (chosen.isEmpty()) {
            BelvaRel.LOGGER.info("[BelvaRel] 玩家发言但无人接话：{} 格内没有可用殖民者{}",
                    (int) radius, newPartner == null ? "" : "，且正在回应的搭话者已找不到（不在本殖民地？）");
            return;
        }
        java.util.List<String> chosenNames = new java.util.ArrayList<>(chosen.size());
        for (Candidate c : chosen) chosenNames.add(c.citizen().getName());
        BelvaRel.LOGGER.info("[BelvaRel] 玩家「{}」发言，选中 {} 位接话者: {}",
                player.m_7755_().getString(), chosen.size(), chosenNames);

        // 每位接话者的快照与状态
        java.util.List<PromptBuilder.Persona> personas = new java.util.ArrayList<>(chosen.size());
        // Personas are built in the same order as chosen; deliver relies on this to map a
        // persona's index back to the citizen whose action it runs.
        for (Candidate c : chosen) personas.add(new PromptBuilder.Persona(ColonistSnapshot.of(c.citizen()), c.state()));
        // Computed once on the main thread before the async chain, so the prompt uses the colonies
        // as they were when the player spoke.
        String colonyContext = colonyContextOf(chosen);
        java.util.List<String> nearbyRoster = nearbyRosterOf(picked, cfg);
        // Events come from the first responder colony that colonyNameOf finds, even when
        // responders span several colonies.
        java.util.List<AiStateStore.ColonyEvent> events = cfg.eventsEnabled.get()
            ? AiStateStore.get(level).recentEvents(colonyNameOf(chosen), cfg.effectiveEventsShown())
            : java.util.List.of();
        BelvaRel.LOGGER.info("[BelvaRel] 名册({} 档, {} 人): {}", cfg.rosterMode.get(),
            nearbyRoster.size(), nearbyRoster);
        // Null when no partner made it into this round's responders.
        String partnerName = partnerNameOf(chosen, picked);
        String playerName = player.m_7755_().getString();

        // 人设是异步生成的，先等齐再拼 prompt
        java.util.concurrent.CompletableFuture<?>[] personalityFutures = personas.stream()
                .map(p -> personalityService.ensurePersonality(level, p.state(), p.snapshot(), colonyContext))
                .toArray(java.util.concurrent.CompletableFuture[]::new);
        // allOf completes only after every personality future does; the thenRun body may run on
        // whichever thread finished last, hence the execute hop before reading the level. If any
        // future fails exceptionally, thenRun is skipped and no reply is requested.
        java.util.concurrent.CompletableFuture.allOf(personalityFutures).thenRun(() ->
                level.m_7654_().execute(() -> {
                    // worldContext 需要在主线程读取 level / player 位置，回调时现取
                    String worldContext = WorldSnapshot.of(level, player.m_20183_()).toPromptLine();
                    BelvaRel.LOGGER.info("[BelvaRel] 本次世界状态: {}", worldContext);
                    // The roster, events and partnerName were fixed at request time; only the
                    // world line is read fresh inside the callback.
                    java.util.List<AIClient.Msg> messages = PromptBuilder.playerChatMessages(
                        personas, playerName, text, colonyContext, worldContext,
                        cfg.effectiveHistoryMaxTurns(),
                        cfg.rosterMode.get(), nearbyRoster, events, now, partnerName);
                    String model = cfg.model.get();
                    // The result is handed back to the server thread before deliver; passing null
                    // as only marks this as in-game chat, so deliver replaces the partners
                    // afterwards.
                    ai.chat(messages, model, cfg.effectiveMaxTokens(), cfg.temperature.get(), cfg.disableThinking.get())
                            .thenAccept(result -> level.m_7654_().execute(() ->
                                    deliver(level, player, playerPos, radius, chosen, personas, result, text, now, null)));
                }));
    }

    /**
     * 一对一对话：player 只对焦这一位，跳过点名/接话者选取，但同样做 chatRadius 校验、
     * ensurePersonality、worldContext、名册/近期事件注入，台词只投递给该 player。
     * 调用方已在服务器主线程，回调里 server.execute 回到主线程投递。
     */
    public void routeOneToOne(net.minecraft.server.level.ServerLevel level,
                              net.minecraft.server.level.ServerPlayer player,
                              com.minecolonies.api.colony.ICitizenData citizen,
                              String text) {
        BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
        // A disabled dialog setting or blank text returns without any notice to the player.
        if (!cfg.dialogEnabled.get() || text == null || text.isBlank()) return;
        if (!cfg.backendConfigured() && !cfg.debugEchoMode.get()) {
            ReplyDispatcher.notice(player, "尚未配置后端，无法生成回复。");
            return;
        }
        double radius = cfg.chatRadius.get();
        // A citizen with no loaded entity gets Double.MAX_VALUE and always fails the radius check;
        // e.g. radius 8 allows distSq up to 64, so 80 is rejected.
        double distSq = citizen.getEntity()
                .map(e -> e.m_20182_().m_82557_(player.m_20182_())).orElse(Double.MAX_VALUE);
        if (distSq > radius * radius) {
            ReplyDispatcher.notice(player, citizen.getName() + " 不在你附近（超出 " + (int) radius + " 格）。");
            return;
        }

        long now = level.m_46467_();
        com.belvarel.state.AiState state = AiStateStore.get(level)
                .getOrCreate(citizen.getUUID(), citizen.getName());
        com.belvarel.snapshot.ColonistSnapshot snap = com.belvarel.snapshot.ColonistSnapshot.of(citizen);
        PromptBuilder.Persona persona = new PromptBuilder.Persona(snap, state);

        // Wrapping the single citizen as a one-element Candidate list lets colonyContextOf,
        // colonyNameOf and deliver be shared with group chat unchanged.
        java.util.List<Candidate> chosen = java.util.List.of(new Candidate(citizen, state, distSq));
        java.util.List<PromptBuilder.Persona> personas = java.util.List.of(persona);
        String colonyContext = colonyContextOf(chosen);
        // The roster holds only this citizen and their relatives, capped at rosterMaxNames.
        java.util.List<String> roster = buildRoster(
                java.util.List.of(citizen), cfg.rosterMaxNames.get());
        java.util.List<AiStateStore.ColonyEvent> events = cfg.eventsEnabled.get()
            ? AiStateStore.get(level).recentEvents(colonyNameOf(chosen), cfg.effectiveEventsShown())
            : java.util.List.of();
        String playerName = player.m_7755_().getString();
        BelvaRel.LOGGER.info("[BelvaRel] 一对一窗口发言：{} → {}：{}", playerName, snap.name(), text);

        // Only this persona's personality is awaited; if that future fails, thenRun is skipped and
        // nothing is sent.
        personalityService.ensurePersonality(level, state, snap, colonyContext)
            .thenRun(() -> level.m_7654_().execute(() -> {
                String worldContext = WorldSnapshot.of(level, player.m_20183_()).toPromptLine();
                // This colonist's own name goes in the partnerName slot, since they are the sole
                // addressee.
                java.util.List<AIClient.Msg> messages = PromptBuilder.playerChatMessages(
                    personas, playerName, text, colonyContext, worldContext,
                    cfg.effectiveHistoryMaxTurns(), cfg.rosterMode.get(),
                    roster, events, now, snap.name());
                // Delivery is restricted to this player, and the position is re-read at reply
                // time, unlike onServerChat, which reuses the playerPos captured when the message
                // arrived.
                ai.chat(messages, cfg.model.get(), cfg.effectiveMaxTokens(),
                        cfg.temperature.get(), cfg.disableThinking.get())
                    .thenAccept(result -> level.m_7654_().execute(() ->
                        deliver(level, player, player.m_20182_(), radius, chosen,
                                personas, result, text, now, player)));
            }));
    }

    /** pickResponders 的产物：本次接话集 + 被点名者 + 本次接话班底。 */
    private record Picked(java.util.List<Candidate> responders, java.util.List<Candidate> called,
                          java.util.List<Candidate> partners) {}

    /**
     * 选出接话集（上限 maxResponders，各组内按距离排序）：
     * 有被点名者时只取点名者；否则延续当前班底；再否则取常规范围内、冷却外的殖民者。
     * 熟睡或不在地图上的殖民者不参与，班底成员除外。
     */
    private static Picked pickResponders(net.minecraft.server.level.ServerLevel level,
                                         net.minecraft.world.phys.Vec3 playerPos, double radius,
                                         BelvaRelConfig cfg, long now, String playerMessage,
                                         java.util.List<java.util.UUID> partners) {
        com.belvarel.state.AiStateStore store = com.belvarel.state.AiStateStore.get(level);
        // Distances stay squared throughout, so limits are squared too; e.g. radius 10 → 100.
        double r2 = radius * radius;
        double hearRadius = cfg.npcChatHearRadius.get();
        double hearR2 = hearRadius * hearRadius;
        // 每位殖民者的接话冷却（tick）
        long cdTicks = cfg.perColonistCooldownSec.get() * 20L;

        java.util.List<Candidate> called = new java.util.ArrayList<>();    // 被玩家点名者
        java.util.List<Candidate> present = new java.util.ArrayList<>();   // 当前班底中的接话者
        java.util.List<Candidate> others = new java.util.ArrayList<>();    // 非点名补位

        // Every colony in the level and every citizen are scanned; each citizen lands in at most
        // one of the three lists.
        for (com.minecolonies.api.colony.IColony colony : com.minecolonies.api.colony.IColonyManager.getInstance().getColonies(level)) {
            for (com.minecolonies.api.colony.ICitizenData citizen : colony.getCitizenManager().getCitizens()) {
                // 班底成员不受睡眠、实体是否加载及距离的限制
                boolean isPartner = partners.contains(citizen.getUUID());
                // Only non-partners are filtered for sleep or a missing entity; a partner passes
                // both.
                if (!isPartner && citizen.isAsleep()) continue;
                java.util.Optional<com.minecolonies.api.entity.citizen.AbstractEntityCitizen> entity = citizen.getEntity();
                if (!isPartner && entity.isEmpty()) continue;
                // A partner without an entity gets Double.MAX_VALUE, which still passes because
                // the test is strictly greater than a limit that is also Double.MAX_VALUE.
                double distSq = entity.map(e -> e.m_20182_().m_82557_(playerPos)).orElse(Double.MAX_VALUE);
                boolean named = isCalled(playerMessage, citizen.getName());
                // 班底成员不限距离；被点名者按 npcChatHearRadius；普通补位按常规范围
                double limit = isPartner ? Double.MAX_VALUE : (named ? hearR2 : r2);
                {
                    // State is created only for citizens within range, so out-of-range colonists
                    // never get a store entry here.
                    if (distSq > limit) continue;
                    com.belvarel.state.AiState state = store.getOrCreate(citizen.getUUID(), citizen.getName());
                    // Naming wins over partnership, and both skip the cooldown; only plain
                    // candidates are cooled. A lastTalkGameTime of Long.MIN_VALUE means never
                    // talked. Example: cdTicks 300, last talk 1000, now 1200 → 200 < 300, skipped.
                    if (named) called.add(new Candidate(citizen, state, distSq));
                    else if (isPartner) present.add(new Candidate(citizen, state, distSq));
                    else if (state.lastTalkGameTime() != Long.MIN_VALUE && now - state.lastTalkGameTime() < cdTicks) continue;
                    else others.add(new Candidate(citizen, state, distSq));
                }
            }
        }
        // Each group is sorted nearest first, so truncation to maxResponders keeps the closest.
        called.sort(Comparator.comparingDouble(Candidate::distanceSqr));
        present.sort(Comparator.comparingDouble(Candidate::distanceSqr));
        others.sort(Comparator.comparingDouble(Candidate::distanceSqr));  // 就近者优先接话

        if (!called.isEmpty()) {
            java.util.List<String> calledNames = new java.util.ArrayList<>(called.size());
            for (Candidate c : called) calledNames.add(c.citizen().getName());
            BelvaRel.LOGGER.info("[BelvaRel] 玩家点名命中: {}", calledNames);
        }
        int max = cfg.maxResponders.get();
        java.util.List<Candidate> out = new java.util.ArrayList<>(max);
        // Named colonists beyond max are cut from responders but stay in called.
        for (Candidate c : called) { if (out.size() >= max) break; out.add(c); }
        // The full called list, including entries beyond max, becomes the partners for
        // partnerNameOf and the roster.
        if (!called.isEmpty()) {
            // 有点名时只由被点名者接话，他们也成为本次的班底
            return new Picked(out, called, called);
        }
        // 无点名：优先让当前班底延续对话，不再按距离补位
        if (!present.isEmpty()) {
            java.util.List<String> names = new java.util.ArrayList<>(present.size());
            for (Candidate c : present) names.add(c.citizen().getName());
            BelvaRel.LOGGER.info("[BelvaRel] 延续对话: {}（本次不再按距离补位）", names);
            // On this path out is still empty because called was empty; partners are taken nearest
            // first up to max, with no distance fill-in.
            for (Candidate c : present) {
                if (out.size() >= max) break;
                if (!containsCitizen(out, c)) out.add(c);
            }
            return new Picked(out, called, present);
        }
        // Reached only when nobody was named and no partner qualified; the nearest off-cooldown
        // colonists fill up to max.
        for (Candidate c : others) { if (out.size() >= max) break; out.add(c); }
        return new Picked(out, called, present);
    }

    private static boolean containsCitizen(java.util.List<Candidate> list, Candidate c) {
        // Identity is by citizen UUID rather than by Candidate reference, because the same citizen
        // can sit in different Candidate objects across lists.
        for (Candidate e : list) if (e.citizen().getUUID().equals(c.citizen().getUUID())) return true;
        return false;
    }

    /**
     * 班底中首位进入本次接话集者的名字，传给 {@link PromptBuilder#playerChatMessages} 的 partnerName；无 → null。
     */
    private static String partnerNameOf(java.util.List<Candidate> chosen, Picked picked) {
        // Partners are scanned in their own order, so on the named path this yields the nearest
        // named colonist who also made it into the responders.
        for (Candidate c : picked.partners()) if (containsCitizen(chosen, c)) return c.citizen().getName();
        return null;
    }

    /**
     * 玩家句子里是否点了该小人的名字：
     *  1. 句中包含整名；
     *  2. 多词名时，句中包含至少 2 字的首词也算。
     */
    private static boolean isCalled(String message, String name) {
        if (message == null || message.isBlank() || name == null || name.isBlank()) return false;
        // Plain substring match: name "Ann" counts as called in "Anna, come here".
        if (message.contains(name)) return true;
        String[] parts = name.trim().split("\\s+");
        // Only multi-word names get the first-word shortcut: "Tom Smith" matches "hey Tom" because
        // "Tom" has at least 2 characters, while a single-letter first word such as "J Smith"
        // needs the full name.
        return parts.length > 1 && parts[0].length() >= 2 && message.contains(parts[0]);
    }

    /**
     * 名册：本次接话者、被点名者与班底成员，再加上他们的亲属，最多 rosterMaxNames 个名字。
     */
    private static java.util.List<String> nearbyRosterOf(Picked picked, BelvaRelConfig cfg) {
        // The same citizen can appear in all three lists; buildRoster removes the duplicates.
        java.util.List<com.minecolonies.api.colony.ICitizenData> people =
                new java.util.ArrayList<>(picked.responders().size() + picked.called().size() + picked.partners().size());
        for (Candidate c : picked.responders()) people.add(c.citizen());
        for (Candidate c : picked.called()) people.add(c.citizen());
        for (Candidate c : picked.partners()) people.add(c.citizen());
        return buildRoster(people, cfg.rosterMaxNames.get());
    }

    /** 去重的名字列表：先是这些人本身，再是他们的亲属，截到 maxNames 个。 */
    static java.util.List<String> buildRoster(java.util.List<com.minecolonies.api.colony.ICitizenData> people, int maxNames) {
        // Insertion order is kept, so the people themselves come before any relative and survive
        // truncation first.
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        for (com.minecolonies.api.colony.ICitizenData c : people) addName(names, c.getName());
        for (com.minecolonies.api.colony.ICitizenData c : people) addRelatives(names, c);
        java.util.List<String> out = new java.util.ArrayList<>(names);
        // Copying the subList detaches the result from out; e.g. 12 names with maxNames 8 keeps
        // the first 8.
        if (out.size() > maxNames) return new java.util.ArrayList<>(out.subList(0, maxNames));
        return out;
    }

    /**
     * 接话者所属殖民地名：取首个有殖民地的候选；无 → 空串。
     */
    private static String colonyNameOf(java.util.List<Candidate> chosen) {
        // The first candidate with a colony decides; later candidates' colonies are ignored.
        for (Candidate c : chosen) {
            com.minecolonies.api.colony.IColony col = c.citizen().getColony();
            if (col != null) return col.getName();
        }
        // An empty string when no candidate has a colony.
        return "";
    }

    private static void addName(java.util.Set<String> names, String name) {
        // Null or blank names are skipped, and the Set drops repeats.
        if (name != null && !name.isBlank()) names.add(name);
    }

    /**
     * 补充伴侣、父母、子女与兄弟姐妹的名字；缺失的数据直接跳过。
     */
    private static void addRelatives(java.util.Set<String> names,
                                     com.minecolonies.api.colony.ICitizenData citizen) {
        com.minecolonies.api.colony.ICitizenData partner = citizen.getPartner();
        if (partner != null) addName(names, partner.getName());

        com.minecolonies.api.util.Tuple<String, String> parents = citizen.getParents();
        if (parents != null) {
            addName(names, parents.getA());
            addName(names, parents.getB());
        }

        com.minecolonies.api.colony.IColony colony = citizen.getColony();
        // Children and siblings are stored as ids that need the colony's manager; without a colony
        // they are skipped, but the partner and parents are already added.
        if (colony == null) return;
        com.minecolonies.api.colony.managers.interfaces.ICitizenManager manager = colony.getCitizenManager();

        for (Integer id : citizen.getChildren()) addCivilianName(names, manager, id);
        for (Integer id : citizen.getSiblings()) addCivilianName(names, manager, id);
    }

    private static void addCivilianName(java.util.Set<String> names,
                                        com.minecolonies.api.colony.managers.interfaces.ICitizenManager manager,
                                        Integer id) {
        // Null and non-positive ids are skipped before lookup, and unresolved ids add nothing.
        if (id == null || id <= 0) return;
        com.minecolonies.api.colony.ICitizenData relative = manager.getCivilian(id);
        if (relative != null) addName(names, relative.getName());
    }

    /**
     * 接话者所属殖民地名（去重），以及各殖民地已建成的建筑。
     */
    private static String colonyContextOf(java.util.List<Candidate> chosen) {
        // Sets collapse repeats when several responders share one colony.
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        java.util.Set<String> buildings = new java.util.LinkedHashSet<>();
        for (Candidate c : chosen) {
            com.minecolonies.api.colony.IColony col = c.citizen().getColony();
            if (col != null) {
                names.add(col.getName());
                String b = ActionGateway.buildingNamesForPrompt(col);
                if (!b.isBlank()) buildings.add(b);
            }
        }
        String base = String.join("、", names);
        // Example: colony "Oak" with building text "X" gives "Oak；已建成建筑：X"; with no buildings just
        // "Oak"; with no colony at all "".
        return buildings.isEmpty() ? base : base + "；已建成建筑：" + String.join("、", buildings);
    }

    /**
     * Runs on the server thread; only is null for in-game chat, and set to the one player for the
     * one-to-one window.
     */
    private void deliver(net.minecraft.server.level.ServerLevel level,
                         net.minecraft.server.level.ServerPlayer player,
                         net.minecraft.world.phys.Vec3 playerPos, double radius,
                         java.util.List<Candidate> chosen,
                         java.util.List<PromptBuilder.Persona> personas,
                         AIClient.Result result, String playerText, long now,
                         net.minecraft.server.level.ServerPlayer only) {
        // On failure the player's message is not written to any history and the partners are left
        // as they were.
        if (!result.ok()) {
            BelvaRel.LOGGER.warn("[BelvaRel] 回复失败: {}", result.error());
            reportError(player, result.error());
            return;
        }

        java.util.List<ReplyParser.Spoken> spoken = ReplyParser.parse(result.content());
        // An unparseable or empty reply also returns before history, timestamps or partner
        // updates.
        if (spoken.isEmpty()) return;

        // 把玩家这句写进每位接话者的历史，之后逐句追加各自说出的台词
        for (PromptBuilder.Persona p : personas) p.state().addTurn("player", null, playerText, now);

        // 逐句定时投递，间隔 = playerLineDelaySec。
        long delayTicks = java.lang.Math.round(BelvaRelConfig.INSTANCE.playerLineDelaySec.get() * 20.0);
        // Delays are based on the time the reply arrives, not on now; e.g. a delay of 1.5 s gives
        // 30 ticks, so lines are offset by 0, 30, 60… times the shown index.
        long base = level.m_46467_();
        String playerName = player.m_7755_().getString();
        // fallbackIndex advances for every processed line, blank ones included; shown counts only
        // queued lines, so delay slots have no gaps.
        int fallbackIndex = 0;
        int shown = 0;
        for (ReplyParser.Spoken s : spoken) {
            // 模型替玩家本人写的台词：不投递、不进历史，丢弃。
            String sp = s.speaker();
            // A line is dropped only if its speaker matches no responder but does match the
            // player; a colonist whose name overlaps the player's name is kept. Dropped lines do
            // not advance fallbackIndex.
            if (sp != null && !sp.isBlank() && !isKnownColonistName(personas, sp) && matchesName(sp, playerName)) {
                BelvaRel.LOGGER.info("[BelvaRel] 忽略模型代玩家说的一句（speaker={}）", sp);
                continue;
            }
            PromptBuilder.Persona target = matchSpeaker(personas, s.speaker(), fallbackIndex);
            // Once an unnamed line's fallback index runs past the personas, every remaining line
            // is discarded.
            if (target == null) break;
            if (s.line() != null && !s.line().isBlank()) {
                lines.enqueue(level, playerPos, radius, target.snapshot().name(), s.line(), base, shown, delayTicks, only);
                target.state().addTurn("npc", null, s.line(), now);
                shown++;
            }
            // indexOf relies on personas and chosen sharing one order; the bounds check keeps
            // chosen.get in range.
            int speakerIndex = personas.indexOf(target);
            if (s.action() != null && !s.action().isBlank() && speakerIndex >= 0 && speakerIndex < chosen.size()) {
                actionGateway.execute(level, player, chosen.get(speakerIndex).citizen(), s.action());
            }
            fallbackIndex++;
        }
        BelvaRel.LOGGER.info("[BelvaRel] 玩家对话逐句投递: {} 句，间隔 {} tick", shown, delayTicks);
        // 一对一窗口（only != null）不改动游戏内班底；游戏内对话才更换班底
        if (only == null) {
            // All responders become partners, including any who produced no line.
            partners.clear();
            for (Candidate c : chosen) partners.add(c.citizen().getUUID());
            // Expiry counts from the request-time now, not from delivery, so a slow reply shortens
            // the remaining window.
            partnersExpireTick = now + java.lang.Math.max(0, BelvaRelConfig.INSTANCE.perColonistCooldownSec.get()) * 20L;
        }

        int keepTurns = BelvaRelConfig.INSTANCE.historyKeepTurns.get();
        for (PromptBuilder.Persona p : personas) {
            p.state().markTalked(now);
            // History is trimmed here only when summaries are off; maybeCompress is called for
            // every persona either way.
            if (!BelvaRelConfig.INSTANCE.historySummaryEnabled.get()) p.state().trimHistory(keepTurns);
            compressor.maybeCompress(level, p.state());
        }
        com.belvarel.state.AiStateStore.get(level).touch();
    }

    /** 上次提示错误的时间（游戏刻），用于防刷：连续失败只提示一次。 */
    private static long lastErrorNoticeTick = Long.MIN_VALUE;

    /**
     * 后端失败时按错误类型给出提示，发到聊天框；600 刻（约 30 秒）内只发一次。
     */
    private static void reportError(net.minecraft.server.level.ServerPlayer player, String rawError) {
        long now = player.m_9236_().m_46467_();
        // Static, so one throttle is shared by all players; e.g. a notice at 1000 suppresses
        // failures at 1500, and the next one shows at 1600.
        if (lastErrorNoticeTick != Long.MIN_VALUE && now - lastErrorNoticeTick < 600) return;
        lastErrorNoticeTick = now;
        ReplyDispatcher.notice(player, friendlyError(rawError));
    }

    private static String friendlyError(String raw) {
        // Null becomes "", which matches no pattern and falls through to the generic message.
        String e = raw == null ? "" : raw;
        String apiUrl = BelvaRelConfig.INSTANCE.apiUrl.get();
        // Checks run in order and the first match wins; an error containing both "HTTP 400" and
        // "timeout" gets the 400 text.
        if (e.contains("ConnectException") || e.contains("Connection refused") || e.contains("Failed to connect"))
            return "无法连接 AI 端点（" + apiUrl + "）。请确认端点地址正确、服务已启动。";
        if (e.contains("HTTP 401") || e.contains("HTTP 403"))
            return "API Key 无效或权限不足，请检查 apiKey。";
        if (e.contains("HTTP 404"))
            return "端点路径不对，apiUrl 需要包含 /v1。";
        if (e.contains("HTTP 429"))
            return "请求被限流（429），请降低触发频率或换端点。";
        if (e.contains("HTTP 400"))
            return "请求被拒绝（400），可能是模型名或参数不被支持：" + e;
        if (e.toLowerCase(java.util.Locale.ROOT).contains("timeout"))
            return "请求超时，可调大 timeoutSeconds。";
        if (e.contains("后端未配置"))
            return "尚未配置 AI 后端，请填写 config 里的 apiUrl / model。";
        return "AI 请求失败：" + e;
    }

    /**
     * 名字模糊匹配：完全相等，或一方包含另一方（"托马斯" ⇆ "托马斯·麦克劳德"）。
     */
    private static boolean matchesName(String a, String b) {
        if (a == null || b == null || a.isBlank() || b.isBlank()) return false;
        // Containment works both ways: "Al" matches "Alice" and "Alice" matches "Al", so short
        // names match broadly.
        return a.equals(b) || a.contains(b) || b.contains(a);
    }

    /** speaker 是否对得上本轮某位接话者的名字。 */
    private static boolean isKnownColonistName(java.util.List<PromptBuilder.Persona> personas, String speaker) {
        for (PromptBuilder.Persona p : personas)
            if (matchesName(speaker, p.snapshot().name())) return true;
        return false;
    }

    /**
     * 按 speaker 名匹配 persona；没写或没匹配上则按 fallbackIndex 顺位取，越界 → null。
     */
    static PromptBuilder.Persona matchSpeaker(java.util.List<PromptBuilder.Persona> personas,
                                              String speaker, int fallbackIndex) {
        // When several personas match, the first in list order wins.
        if (speaker != null && !speaker.isBlank()) {
            for (PromptBuilder.Persona p : personas) {
                if (matchesName(speaker, p.snapshot().name())) return p;
            }
        }
        // Falls back to positional order, returning null once the index passes the list end, which
        // deliver treats as the stop signal.
        return fallbackIndex >= 0 && fallbackIndex < personas.size() ? personas.get(fallbackIndex) : null;
    }

    /**
     * distanceSqr is the sort key in pickResponders; it is Double.MAX_VALUE for a partner without
     * a loaded entity.
     */
    private record Candidate(com.minecolonies.api.colony.ICitizenData citizen,
                             com.belvarel.state.AiState state,
                             double distanceSqr) {}
}
