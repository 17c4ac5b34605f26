/*
 * Registers the /belvarel command tree and implements each subcommand as a static handler that
 * reads the config singleton, MineColonies colony data and the per-level AI state store, then
 * answers through ok or fail. Most handlers first need the executing player and use the player's
 * level and position to scope the work. The say, persona and repersona handlers share one lookup
 * path: findTarget gathers citizens from every colony in the level, filters them by name, and
 * nearestTo picks the closest one. ok returns 1 and fail returns 0, and Brigadier uses that as the
 * command's result.
 */
package com.belvarel.command;

import com.belvarel.BelvaRel;
import com.belvarel.action.ActionGateway;
import com.belvarel.ai.PromptBuilder;
import com.belvarel.chat.ChatRouter;
import com.belvarel.chat.IdleChatScheduler;
import com.belvarel.client.ClientHooks;
import com.belvarel.config.BelvaRelConfig;
import com.belvarel.snapshot.WorldSnapshot;
import com.belvarel.state.AiState;
import com.belvarel.state.AiStateStore;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.workorders.IServerWorkOrder;
import com.minecolonies.api.entity.ai.JobStatus;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.DistExecutor;

/**
 * <code>/belvarel</code> 命令。
 * <ul>
 *   <li>不带参数 / <code>info</code>——状态总览 + 附近殖民者概况</li>
 *   <li><code>orders</code>——列出最近殖民地的工单（最接近玩家的那座）</li>
 *   <li><code>buildings</code>——列出最近殖民地的建筑</li>
 *   <li><code>persona [名字]</code>——查看殖民者的性格 / AI 记忆（不带参数为最近的一位）</li>
 *   <li><code>say &lt;名字&gt; &lt;内容&gt;</code>——和殖民者开一场"一对一对话框"式的私聊（需在配置中开启一对一对话窗口）</li>
 *   <li><code>config</code>——打开 BelvaRel 后端配置界面</li>
 *   <li><code>repersona [名字|all]</code>——清空性格与对话记录以便重生成</li>
 *   <li><code>initiate</code>——立即触发一次低频单聊主动找人</li>
 *   <li><code>allow</code>——确认允许玩家待执行的 AI 行动</li>
 *   <li><code>npc</code>——立即触发一次闲聊</li>
 * </ul>
 */
public final class BelvaRelCommand {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private BelvaRelCommand() {}

    /**
     * The bare command and info both run info. The say name is a single string argument, so it
     * must be quoted if it has spaces, and text takes the rest of the line. The persona and
     * repersona names are greedy and may contain spaces unquoted. Leaving the name out passes
     * null, which findTarget treats as the nearest loaded citizen.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("belvarel")
                .executes(ctx -> info(ctx.getSource()))                       // 不带参数等同 info
                .then(Commands.m_82127_("info").executes(ctx -> info(ctx.getSource())))
                .then(Commands.m_82127_("npc").executes(ctx -> npc(ctx.getSource())))
                .then(Commands.m_82127_("initiate").executes(ctx -> initiate(ctx.getSource())))
                .then(Commands.m_82127_("allow").executes(ctx -> allow(ctx.getSource())))
                .then(Commands.m_82127_("say")
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                                .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                        .executes(ctx -> say(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name"),
                                                StringArgumentType.getString(ctx, "text"))))))
                .then(Commands.m_82127_("orders").executes(ctx -> orders(ctx.getSource())))
                .then(Commands.m_82127_("buildings").executes(ctx -> buildings(ctx.getSource())))
                .then(Commands.m_82127_("config").executes(ctx -> config(ctx.getSource())))
                .then(Commands.m_82127_("persona")
                        .executes(ctx -> persona(ctx.getSource(), null))
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(ctx -> persona(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "name")))))
                .then(Commands.m_82127_("repersona")
                        .executes(ctx -> repersona(ctx.getSource(), null))
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(ctx -> repersona(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "name")))))
        );
    }

    /** 要求管理员权限（等级 2），不满足时提示并返回 false。 */
    private static boolean requireOp(CommandSourceStack src) {
        if (src.m_6761_(2)) return true;
        fail(src, "该命令需要管理员权限（单人存档请在「对局域网开放」时允许作弊，或给自己 op）。");
        return false;
    }

    /** 由玩家触发一次闲聊。 */
    private static int npc(CommandSourceStack src) {
        // The permission check runs before the player check, so a non-op player sees the
        // permission message rather than any other.
        if (!requireOp(src)) return 0;
        ServerPlayer player = src.m_230896_();
        if (player == null) return fail(src, "该命令需要由玩家执行。");
        if (IdleChatScheduler.INSTANCE == null) return fail(src, "闲聊调度器未初始化。");
        // The scheduler returns a message that is relayed through ok, so once the guards pass the
        // command always counts as a success.
        return ok(src, IdleChatScheduler.INSTANCE.forceNow(player));
    }

    /** 由玩家触发一次殖民者低频单聊主动找人。 */
    private static int initiate(CommandSourceStack src) {
        if (!requireOp(src)) return 0;
        ServerPlayer player = src.m_230896_();
        if (player == null) return fail(src, "该命令需要由玩家执行。");
        if (IdleChatScheduler.INSTANCE == null) return fail(src, "闲聊调度器未初始化。");
        return ok(src, IdleChatScheduler.INSTANCE.forceInitiate(player));
    }

    /**
     * 玩家亲自给指定殖民者发起一轮对话。
     * <ul>
     *   <li>按名字查找（精确优先，其次包含匹配）。</li>
     *   <li>限制玩家真人发言长度（<code>dialogInputMaxChars</code>）。</li>
     *   <li>复用既有 {@link ChatRouter#routeOneToOne} 通道。</li>
     * </ul>
     */
    private static int say(CommandSourceStack src, String name, String text) {
        // say has no op check, unlike npc, initiate, persona and repersona, so any player can use
        // it when dialogs are enabled.
        BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
        ServerPlayer player = src.m_230896_();
        if (player == null) return fail(src, "该命令需要由玩家执行。");
        if (!cfg.dialogEnabled.get())
            return fail(src, "一对一对话窗口已在配置中关闭。");
        // Whitespace is stripped before the length check, so padding does not count toward the
        // limit. For example, with a max of 200, a 205-character input with 10 spaces of padding
        // passes as 195.
        String body = (text == null) ? "" : text.strip();
        if (body.isEmpty()) return fail(src, "内容为空。");
        int max = cfg.dialogInputMaxChars.get();
        if (body.length() > max)
            return fail(src, "内容过长（上限 " + max + " 字）。");
        if (ChatRouter.INSTANCE == null) return fail(src, "对话路由器未初始化。");
        ServerLevel level = (ServerLevel) player.m_9236_();
        // The name argument is mandatory here, so findTarget always takes the name-matching branch
        // rather than the nearest-citizen branch.
        ICitizenData citizen = findTarget(level, player, name);
        if (citizen == null) return fail(src, "没有找到殖民者「" + name + "」。");
        ChatRouter.INSTANCE.routeOneToOne(level, player, citizen, body);
        // No ok message is sent. The reply comes from routeOneToOne, and returning 1 only marks
        // the command as successful.
        return 1;
    }

    /**
     * 由玩家确认待执行的行动。
     */
    private static int allow(CommandSourceStack src) {
        ServerPlayer player = src.m_230896_();
        if (player == null) return fail(src, "该命令需要由玩家执行。");
        if (ActionGateway.INSTANCE == null) return fail(src, "行动网关未初始化。");
        // Whatever text allowPending returns is shown as a success, including when there is
        // nothing pending.
        return ok(src, ActionGateway.INSTANCE.allowPending(player));
    }

    /**
     * 打开 BelvaRel 后端配置界面。只有本机房主（单人游戏或局域网主机）可用：专用服务器与局域网来客
     * 没有能打开的本机界面。走 {@link DistExecutor#unsafeRunWhenOn}，交给客户端线程打开。
     */
    private static int config(CommandSourceStack src) {
        ServerPlayer player = src.m_230896_();
        if (player == null) return fail(src, "该命令需要由玩家执行。");
        // The player's profile is compared with the server's single-player owner, which in
        // practice is the integrated-server host. Dedicated-server players and LAN guests stop
        // here.
        if (!player.m_284548_().m_7654_().m_7779_(player.m_36316_())) return fail(src, "该命令只能由单人游戏或局域网房主使用。");
        // The nested supplier keeps client-only classes out of the code path on other dists. The
        // screen opens on the client thread through execute, not on the server thread running the
        // command.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Minecraft.m_91087_().execute(ClientHooks::openBackendConfig));
        return ok(src, "已打开 BelvaRel 后端配置界面。");
    }

    /** 列出最近殖民地里的建筑；MineColonies API 直读。 */
    private static int buildings(CommandSourceStack src) {
        ServerPlayer player = src.m_230896_();
        if (player == null) return fail(src, "该命令需要由玩家执行。");
        ServerLevel level = (ServerLevel) player.m_9236_();
        // The colony is chosen by distance to the player's exact position in the current dimension
        // only.
        IColony colony = nearestColony(level, player.m_20182_());
        if (colony == null) return fail(src, "附近没有殖民地。");

        // The gateway supplies lines that are already formatted, and this method only adds a
        // header and newlines.
        List<String> list = ActionGateway.buildingListForCommand(colony);
        StringBuilder sb = new StringBuilder();
        // The count in the header is the list size, so an empty list shows 0 followed by the
        // placeholder line.
        sb.append("==== ").append(colony.getName()).append(" 的建筑（").append(list.size()).append(" 座）====\n");
        if (list.isEmpty()) {
            sb.append("（没有已建成的建筑）");
        } else {
            for (String s : list) sb.append(s).append('\n');
        }
        return ok(src, sb.toString());
    }

    /** 列出最近殖民地里的所有工单；MineColonies API 直读。 */
    private static int orders(CommandSourceStack src) {
        ServerPlayer player = src.m_230896_();
        if (player == null) return fail(src, "该命令需要由玩家执行。");
        ServerLevel level = (ServerLevel) player.m_9236_();
        IColony colony = nearestColony(level, player.m_20182_());
        if (colony == null) return fail(src, "附近没有殖民地。");

        // Every work order in the colony's map is listed, with no filtering by type or claim
        // state.
        Collection<IServerWorkOrder> orders = colony.getWorkManager().getWorkOrders().values();
        StringBuilder sb = new StringBuilder();
        sb.append("==== ").append(colony.getName()).append(" 的工单（").append(orders.size()).append(" 个）====\n");
        if (orders.isEmpty()) {
            sb.append("（当前没有工单）");
        } else {
            for (IServerWorkOrder wo : orders) {
                // Each line shows type, display name, current→target level, location and claim
                // state. For example, an order at level 1 aiming for 2 at 10,64,-5 shows "等级 1→2
                // @10,64,-5".
                sb.append(wo.getWorkOrderType()).append("  ").append(wo.getDisplayName().getString())
                        .append("  等级 ").append(wo.getCurrentLevel()).append("→").append(wo.getTargetLevel())
                        .append("  @").append(fmt(wo.getLocation()))
                        .append(wo.isClaimed() ? "  已认领" : "  待认领").append('\n');
            }
        }
        return ok(src, sb.toString());
    }

    /** 本维度中中心距 {@code pos} 最近的殖民地；一个都没有则返回 null。 */
    private static IColony nearestColony(ServerLevel level, Vec3 pos) {
        // Starting at MAX_VALUE makes the first colony always win the first comparison. Because
        // the test is strict, ties keep the colony seen earlier.
        IColony best = null;
        double bestDist = Double.MAX_VALUE;
        for (IColony c : IColonyManager.getInstance().getColonies(level)) {
            // This is the squared distance from the centre of the colony's centre block. Squaring
            // keeps the same ordering as true distance without a square root.
            double d = Vec3.m_82512_(c.getCenter()).m_82557_(pos);
            if (d < bestDist) { bestDist = d; best = c; }
        }
        return best;
    }

    private static String fmt(BlockPos pos) {
        // A null position prints "?" so one bad order does not break the listing.
        return pos == null ? "?" : pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * Unlike the other handlers, info works without a player, for example from the console, and
     * needs no op. Without a player it shows only the config sections.
     */
    private static int info(CommandSourceStack src) {
        ServerPlayer player = src.m_230896_();
        BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;

        StringBuilder sb = new StringBuilder();
        sb.append("==== BelvaRel ====\n");
        // The URL and model appear only when backendConfigured reports true. The echo-mode suffix
        // is appended either way.
        sb.append("后端: ").append(cfg.backendConfigured() ? cfg.apiUrl.get() + " / " + cfg.model.get() : "未配置")
                .append(cfg.debugEchoMode.get() ? "（自测回声模式）" : "").append('\n');
        sb.append("预设: ").append(cfg.preset.get())
                .append("  maxTokens=").append(cfg.effectiveMaxTokens())
                .append("  进提示词轮数=").append(cfg.effectiveHistoryMaxTurns())
                .append("  保留轮数=").append(cfg.historyKeepTurns.get()).append('\n');
        sb.append("说话规则: ").append(cfg.writingRules.get())
                .append("（实际生效 ").append(PromptBuilder.resolvedRulesName()).append("）").append('\n');
        sb.append("行动: ").append(cfg.actionsEnabled.get() ? "开" : "关")
                .append("  白名单=").append(String.join(",", cfg.actionTypes.get())).append('\n');
        sb.append("对话: 半径=").append(cfg.chatRadius.get())
                .append("  最多接话=").append(cfg.maxResponders.get())
                .append("  冷却=").append(cfg.perColonistCooldownSec.get()).append("s\n");
        sb.append("闲聊: ").append(cfg.npcChatEnabled.get() ? "开" : "关")
                .append("  触发/投递半径=").append(cfg.npcChatHearRadius.get())
                .append("  配对距离=").append(cfg.npcChatPairRadius.get())
                .append("  扫描=").append(cfg.npcChatScanIntervalSec.get()).append("s")
                .append("  全服冷却=").append(cfg.npcChatGlobalCooldownSec.get()).append("s").append('\n');
        sb.append("行动: ").append(cfg.actionsEnabled.get() ? "开" : "关").append('\n');

        if (player != null) {
            ServerLevel level = (ServerLevel) player.m_9236_();
            Vec3 pos = player.m_20182_();
            // The nearby count uses the NPC-chat hear radius, not chatRadius. It is squared to
            // compare against squared distances, so r=16 gives r2=256.
            double r = cfg.npcChatHearRadius.get();
            double r2 = r * r;

            WorldSnapshot world = WorldSnapshot.of(level, player.m_20183_());
            sb.append("世界: ").append(world.toPromptLine()).append('\n');

            // 原始时间数据，便于和上面的世界快照对照排查
            long dayTime = level.m_46468_();
            // floorMod folds the accumulated day time into 0..23999, even for negative values. For
            // example, 30000 becomes 6000 and -1000 becomes 23000.
            sb.append("原始: dayTime=").append(Math.floorMod(dayTime, 24000L))
                    .append("  gameTime=").append(level.m_46467_())
                    .append("  isDay=").append(level.m_46461_()).append('\n');

            // total counts every citizen of every colony in this level, whether loaded or not.
            // nearby, idle and asleep count only loaded entities within r.
            int nearby = 0, idle = 0, asleep = 0, total = 0;
            for (IColony colony : IColonyManager.getInstance().getColonies(level)) {
                for (ICitizenData c : colony.getCitizenManager().getCitizens()) {
                    total++;
                    Optional<AbstractEntityCitizen> e = c.getEntity();
                    // Citizens without a loaded entity have no position, so they count toward
                    // total but never toward nearby.
                    if (e.isEmpty()) continue;
                    if (e.get().m_20182_().m_82557_(pos) > r2) continue;
                    nearby++;
                    // Sleeping citizens are counted once as asleep and skipped, so they are never
                    // also counted as idle.
                    if (c.isAsleep()) { asleep++; continue; }
                    if (c.getJobStatus() == JobStatus.IDLE || c.isIdleAtJob()) idle++;
                }
            }
            // The radius is truncated for display, so 16.9 shows as 16.
            sb.append("附近 ").append((int) r).append(" 格内: 殖民者 ").append(nearby)
                    .append(" 名（空闲 ").append(idle).append("，睡觉 ").append(asleep).append("）\n");

            AiStateStore store = AiStateStore.get(level);
            int withPersona = 0, withHistory = 0;
            // The counts cover every AiState in the store across all colonies, not just citizens
            // near the player.
            for (AiState s : store.all()) {
                if (s.hasPersonality()) withPersona++;
                if (!s.history().isEmpty()) withHistory++;
            }
            sb.append("侧车: 共 ").append(store.size()).append(" 条（已有性格 ").append(withPersona)
                    .append("，有对话记录 ").append(withHistory).append("）；本殖民地殖民者总数 ").append(total);
        }
        return ok(src, sb.toString());
    }

    /** 找目标殖民者：有名字按名字（精确优先，其次包含匹配）；无名字取实体已加载、距玩家最近者。 */
    private static ICitizenData findTarget(ServerLevel level, ServerPlayer player, String name) {
        List<ICitizenData> all = new ArrayList<>();
        for (IColony colony : IColonyManager.getInstance().getColonies(level)) {
            for (ICitizenData c : colony.getCitizenManager().getCitizens()) all.add(c);
        }

        // With no name, only citizens whose entity is loaded are kept, so the result is always
        // someone actually present, or null if nobody is.
        if (name == null || name.isBlank()) {
            all.removeIf(c -> c.getEntity().isEmpty());
            return nearestTo(all, player);
        }
        List<ICitizenData> exact = new ArrayList<>();
        List<ICitizenData> loose = new ArrayList<>();
        for (ICitizenData c : all) {
            String n = c.getName();
            if (n == null) continue;
            // An exact match beats a substring match. Loose matching works in both directions and
            // is case-sensitive, so the query "Ann" matches "Anna", and the query "Anna Smith"
            // also matches a citizen named "Anna".
            if (n.equals(name)) exact.add(c);
            else if (n.contains(name) || name.contains(n)) loose.add(c);
        }
        // If several citizens share the exact name, the closest loaded one is chosen.
        if (!exact.isEmpty()) return nearestTo(exact, player);
        return loose.isEmpty() ? null : nearestTo(loose, player);
    }

    /** 候选中离玩家最近者；实体未加载的按无穷远算，列表为空时返回 null。 */
    private static ICitizenData nearestTo(List<ICitizenData> candidates, ServerPlayer player) {
        ICitizenData best = null;
        double bestD2 = Double.MAX_VALUE;
        for (ICitizenData c : candidates) {
            Optional<AbstractEntityCitizen> e = c.getEntity();
            // Unloaded citizens score MAX_VALUE. The best == null test still picks the first
            // candidate, so a name match with no loaded entity is returned rather than null.
            double d2 = e.isEmpty() ? Double.MAX_VALUE : e.get().m_20182_().m_82557_(player.m_20182_());
            if (best == null || d2 < bestD2) { best = c; bestD2 = d2; }
        }
        return best;
    }

    /** 清空某位殖民者的性格与对话记录，下次说话时重新生成。name 为 "all" 则清空全部。 */
    private static int repersona(CommandSourceStack src, String name) {
        if (!requireOp(src)) return 0;
        ServerPlayer player = src.m_230896_();
        if (player == null) return fail(src, "该命令需要由玩家执行。");
        ServerLevel level = (ServerLevel) player.m_9236_();
        AiStateStore store = AiStateStore.get(level);

        // equalsIgnoreCase accepts "ALL" and the like, and it returns false for a null name, which
        // then falls through to the nearest-citizen lookup.
        if ("all".equalsIgnoreCase(name)) {
            int cleared = 0;
            for (AiState st : store.all()) {
                // States without a personality are skipped completely, so any history they hold is
                // left in place and not counted.
                if (!st.hasPersonality()) continue;
                st.setPersonality("", "");
                st.setHistorySummary("");
                st.history().clear();
                cleared++;
            }
            // The AiState objects were changed in place, and the store is touched once after the
            // loop, even when cleared is 0.
            store.touch();
            BelvaRel.LOGGER.info("[BelvaRel] 已清空全部 {} 份性格，等待按需重新生成", cleared);
            return ok(src, "已清空全部 " + cleared + " 份性格与对话记录。之后玩家遇到谁，谁才重新生成（每人 1 次请求，分散发生）。");
        }

        ICitizenData target = findTarget(level, player, name);
        if (target == null) {
            return fail(src, (name == null || name.isBlank())
                    ? "附近没有已加载的殖民者。"
                    : "没找到名字包含「" + name + "」的殖民者。");
        }
        // getOrCreate makes a new record for a citizen with none yet. The turn count is read
        // before clearing so the message can report how many were removed.
        AiState state = store.getOrCreate(target.getUUID(), target.getName());
        int turns = state.history().size();
        state.setPersonality("", "");
        state.setHistorySummary("");
        state.history().clear();
        store.touch();
        BelvaRel.LOGGER.info("[BelvaRel] 重生成性格: {}（已清空 {} 条对话记录）", target.getName(), turns);
        return ok(src, "已清空 " + target.getName() + " 的性格与 " + turns
                + " 条对话记录。下次和他说话时会重新生成性格（约 1 次请求）。");
    }

    /** 查看殖民者的性格与对话记录。name 为空则查距玩家最近者。 */
    private static int persona(CommandSourceStack src, String name) {
        if (!requireOp(src)) return 0;
        ServerPlayer player = src.m_230896_();
        if (player == null) return fail(src, "该命令需要由玩家执行。");
        ServerLevel level = (ServerLevel) player.m_9236_();
        AiStateStore store = AiStateStore.get(level);

        ICitizenData target = findTarget(level, player, name);
        if (target == null) {
            return fail(src, (name == null || name.isBlank())
                    ? "附近没有已加载的殖民者。"
                    : "没找到名字包含「" + name + "」的殖民者。");
        }
        // get is used instead of getOrCreate, so viewing a persona never creates a record, and the
        // null case is reported below.
        AiState state = store.get(target.getUUID());

        StringBuilder sb = new StringBuilder();
        sb.append("==== ").append(target.getName()).append(" ====\n");
        sb.append("UUID: ").append(target.getUUID()).append('\n');
        if (state == null) {
            sb.append("尚无侧车记录（还没和任何人说过话）。");
        } else {
            sb.append("性格: ").append(state.hasPersonality() ? state.personality() : "（尚未生成）").append('\n');
            sb.append("历史: ").append(state.history().size()).append(" 条");
            if (!state.historySummary().isBlank()) {
                sb.append("  摘要: ").append(state.historySummary());
            }
            sb.append('\n');
            // Only the last six turns are printed. For example, 10 turns gives from=4 and prints
            // indices 4 to 9, while 3 turns gives from=0 and prints all of them.
            int from = Math.max(0, state.history().size() - 6);
            for (int i = from; i < state.history().size(); i++) {
                AiState.Turn t = state.history().get(i);
                // Player turns show a fixed label. Other turns use their recorded speaker and fall
                // back to the target's name when the speaker is missing or blank.
                String who = "player".equals(t.role()) ? "玩家"
                        : (t.speaker() != null && !t.speaker().isBlank() ? t.speaker() : target.getName());
                sb.append("  ").append(who).append("：").append(t.text()).append('\n');
            }
        }
        return ok(src, sb.toString());
    }

    private static int ok(CommandSourceStack src, String text) {
        // The text is supplied lazily, and false keeps the feedback from being broadcast to other
        // operators.
        src.m_288197_(() -> Component.m_237113_(text), false);
        // Newlines are replaced with '|' so multi-line output stays on a single log line.
        BelvaRel.LOGGER.info("[BelvaRel] 命令输出: {}", text.replace('\n', '|'));
        return 1;
    }

    private static int fail(CommandSourceStack src, String text) {
        // Failures go to the source's error channel, and the 0 returned from here becomes the
        // command's result.
        src.m_81352_(Component.m_237113_(text));
        BelvaRel.LOGGER.info("[BelvaRel] 命令失败: {}", text);
        return 0;
    }
}
