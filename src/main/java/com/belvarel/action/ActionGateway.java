/*
 * Turns an action intent from a citizen's reply into a change in the colony. execute drops intents
 * when actions are switched off or the type is not whitelisted, then either parks the intent per
 * player until allowPending is called or hands it straight to run. run checks the rolling hourly
 * cap against doneTimes, dispatches on the normalised type to one handler, records the time of
 * each success, logs the result and sends the player a hint. The pending map and doneTimes are
 * plain unsynchronised collections used by both paths. The static helpers read the colony's
 * building manager for prompts and commands.
 */
package com.belvarel.action;

import com.belvarel.BelvaRel;
import com.belvarel.chat.ReplyDispatcher;
import com.belvarel.config.BelvaRelConfig;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.IAssignsJob;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * 行动网关：把居民回复里的 action 变成殖民地里真实的操作。
 *
 * 规则见配置 actions 段：总开关、白名单、滚动一小时的次数上限、可选的玩家确认。
 * 结果（完成或被拒的原因）都经 actionHint 告诉玩家并记日志。只在服务器主线程调用。
 */
public final class ActionGateway {

    /** 当前实例，构造时赋值。 */
    public static ActionGateway INSTANCE;

    /** 一小时的游戏 tick 数。 */
    private static final long HOUR_TICKS = 72_000L;

    /** 已完成行动的游戏时间。 */
    private final Deque<Long> doneTimes = new ArrayDeque<>();
    /** 每位玩家（按名字）待确认的行动。 */
    private final Map<String, Pending> pending = new HashMap<>();

    /** 建成建筑的显示名和等级。 */
    public record BuildingInfo(String name, int level) {
    }

    /**
     * Holds the level and citizen from the original call so allowPending can run the intent later
     * without them. There is one entry per player name, and a newer request replaces the older
     * one.
     */
    private record Pending(ServerLevel level, ICitizenData citizen, ActionIntent intent) {
    }

    /**
     * done marks success. When done is false, text is the bare reason, which run prefixes with the
     * citizen's name and the action label.
     */
    private record Outcome(boolean done, String text) {
    }

    public ActionGateway() {
        // Each construction overwrites INSTANCE, so the most recently built gateway is the one
        // reached through it.
        INSTANCE = this;
    }

    /** 执行一个行动意图；关闭或不在白名单时什么也不做，需要确认时先挂起。异常不外抛。 */
    public void execute(ServerLevel level, ServerPlayer player, ICitizenData citizen, ActionIntent intent) {
        // Any exception below, including one from config lookups or citizen access, is logged as a
        // warning and swallowed, so a bad intent cannot break reply handling.
        try {
            BelvaRelConfig cfg = BelvaRelConfig.INSTANCE;
            // A null or blank intent, or the feature being switched off, returns silently with no
            // hint and no log line.
            if (intent == null || intent.isBlank() || !cfg.actionsEnabled.get()) {
                return;
            }
            String type = typeOf(intent);
            // Whitelist entries are stripped and compared case-insensitively with the already
            // lower-cased type, so "SEND_MESSAGE" and " send_message " both pass. A type missing
            // from the list is only logged; the player is told nothing.
            if (cfg.actionTypes.get().stream().noneMatch(t -> t.strip().equalsIgnoreCase(type))) {
                BelvaRel.LOGGER.info("[BelvaRel] 行动 {} 不在白名单内，已忽略（{}）", type, citizen.getName());
                return;
            }
            // Confirmation is skipped once the cap is already reached. The intent goes straight to
            // run, which refuses it with the cap message instead of asking the player to approve
            // something that would fail.
            if (cfg.actionRequireConfirm.get() && !capReached(level.m_46467_())) {
                // Keyed by player name, so a second request made before approval replaces the
                // first. The hint carries the summary from describe, e.g. 取物资「面包」 ×2.
                pending.put(keyOf(player), new Pending(level, citizen, intent));
                ReplyDispatcher.actionHint(player, citizen.getName() + " 想要" + describe(intent)
                        + "，输入 /belvarel allow 允许执行");
                return;
            }
            run(level, player, citizen, intent);
        } catch (Exception e) {
            BelvaRel.LOGGER.warn("[BelvaRel] 处理行动失败: {}", e.toString());
        }
    }

    /** 执行玩家待确认的行动，返回给玩家的反馈文案。 */
    public String allowPending(ServerPlayer player) {
        // remove rather than get, so an approved action runs once and a repeated allow reports
        // that nothing is pending.
        Pending p = pending.remove(keyOf(player));
        if (p == null) {
            return "当前没有等待确认的行动。";
        }
        // run checks the cap again at approval time and sends its own hint, so the returned text
        // only says whether the action went through.
        Outcome o = run(p.level(), player, p.citizen(), p.intent());
        return o.done() ? "已允许并执行。" : "已允许，但未能执行。";
    }

    /** 已建成的建筑，按位置，带显示名和等级。 */
    public static Map<BlockPos, BuildingInfo> builtBuildings(IColony colony) {
        // LinkedHashMap keeps the building manager's iteration order, which buildingNamesForPrompt
        // relies on for its joined line.
        Map<BlockPos, BuildingInfo> out = new LinkedHashMap<>();
        for (IBuilding b : buildings(colony)) {
            if (b.isBuilt()) {
                out.put(b.getPosition(), new BuildingInfo(nameOf(b), b.getBuildingLevel()));
            }
        }
        return out;
    }

    /** 有工单的建筑数。 */
    public static int underConstruction(IColony colony) {
        // Counts every building with a work order, built or not, so an unbuilt building with a
        // pending order is included.
        return (int) buildings(colony).stream().filter(IBuilding::hasWorkOrder).count();
    }

    /** 一行已建成建筑的名字和等级，供提示词用。 */
    public static String buildingNamesForPrompt(IColony colony) {
        // Entries are joined with 、, e.g. 市政厅（1 级）、仓库（1 级). A colony with no built buildings
        // yields an empty string.
        return builtBuildings(colony).values().stream()
                .map(i -> i.name() + "（" + i.level() + " 级）").collect(Collectors.joining("、"));
    }

    /** 每座已建成的建筑一行：名字、等级/最高等级、位置。 */
    public static List<String> buildingListForCommand(IColony colony) {
        List<String> lines = new ArrayList<>();
        for (IBuilding b : buildings(colony)) {
            if (!b.isBuilt()) {
                continue;
            }
            BlockPos p = b.getPosition();
            // Produces lines such as 市政厅  1/5 级  @0,64,0, using the three coordinate components of
            // getPosition() in order.
            StringBuilder sb = new StringBuilder(nameOf(b)).append("  ").append(b.getBuildingLevel())
                    .append('/').append(b.getMaxBuildingLevel()).append(" 级")
                    .append("  @").append(p.m_123341_()).append(',').append(p.m_123342_()).append(',').append(p.m_123343_());
            lines.add(sb.toString());
        }
        return lines;
    }

    /** 看次数上限、按类型分派，结果告诉玩家并记日志。 */
    private Outcome run(ServerLevel level, ServerPlayer player, ICitizenData citizen, ActionIntent intent) {
        String type = typeOf(intent);
        // now is read once, so the cap check and the recorded time of a success use the same tick.
        long now = level.m_46467_();
        Outcome o;
        try {
            // The cap is checked here as well as in execute because allowPending can run an intent
            // approved long after execute saw it.
            if (capReached(now)) {
                o = refused("这一小时的行动次数已用完（上限 " + BelvaRelConfig.INSTANCE.actionMaxPerHour.get() + " 次）");
            } else {
                // type is stripped and lower-cased, so these cases match however the model
                // capitalised it. A whitelisted type with no case here falls to default and is
                // refused.
                o = switch (type) {
                    case "send_message" -> sendMessage(player, citizen, intent);
                    case "fetch_resource" -> fetchResource(player, citizen, intent);
                    case "request_repair" -> request(player, citizen, intent, false);
                    case "request_upgrade" -> request(player, citizen, intent, true);
                    case "assign_job" -> assignJob(citizen, intent);
                    default -> refused("不认识的行动类型 " + type);
                };
            }
        } catch (Exception e) {
            BelvaRel.LOGGER.warn("[BelvaRel] 执行行动 {} 出错: {}", type, e.toString());
            // A handler exception becomes a refusal, so the player still gets a hint and the
            // attempt does not count against the cap.
            o = refused("执行时出错");
        }
        if (o.done()) {
            // Only successes are recorded, so refusals never use up the hourly allowance.
            doneTimes.addLast(now);
        }
        // Refusals are prefixed, e.g. "<name> 没能取物资：仓库里没有「钻石」". Successes are shown exactly as the
        // handler wrote them.
        String text = o.done() ? o.text() : citizen.getName() + " 没能" + labelOf(type) + "：" + o.text();
        BelvaRel.LOGGER.info("[BelvaRel] 行动 {}（{}）{}：{}", type, citizen.getName(), o.done() ? "完成" : "被拒", o.text());
        ReplyDispatcher.actionHint(player, text);
        return o;
    }

    /** 滚动一小时内完成的行动是否已达上限。 */
    private boolean capReached(long now) {
        // Entries are appended in call order, so the oldest is at the front. Entries at least
        // HOUR_TICKS old are dropped from there. With a cap of 2 and successes at ticks 100 and
        // 200, at tick 72_100 the first entry goes and one more action is allowed. A cap of 0
        // refuses everything.
        while (!doneTimes.isEmpty() && now - doneTimes.peekFirst() >= HOUR_TICKS) {
            doneTimes.pollFirst();
        }
        return doneTimes.size() >= BelvaRelConfig.INSTANCE.actionMaxPerHour.get();
    }

    private static Outcome sendMessage(ServerPlayer player, ICitizenData citizen, ActionIntent intent) {
        // note takes priority over target, so a reply that only filled target still has something
        // to relay.
        String text = !blank(intent.note()) ? intent.note() : intent.target();
        if (blank(text)) {
            return refused("没有要转告的话");
        }
        ReplyDispatcher.colonistWhispers(player, citizen.getName(), text.strip());
        return done(citizen.getName() + " 悄悄对你说了一句话");
    }

    /** 从最近的仓库取至多 count 个目标物品给玩家。 */
    private static Outcome fetchResource(ServerPlayer player, ICitizenData citizen, ActionIntent intent) {
        if (blank(intent.target())) {
            return refused("没说要取什么");
        }
        IColony colony = citizen.getColony();
        // The search starts from the citizen's last known position and falls back to the colony
        // centre when there is none.
        BlockPos from = citizen.getLastPosition() != null ? citizen.getLastPosition() : colony.getCenter();
        IBuilding warehouse = colony.getBuildingManager().getClosestWarehouseInColony(from);
        if (warehouse == null) {
            return refused("殖民地还没有仓库");
        }
        String target = intent.target().strip();
        // A count of zero or below is treated as one.
        int want = Math.max(1, intent.count());
        int got = 0;
        String itemKey = null;
        String itemName = null;
        // 有显示名或 id 全等的物品时只取它，没有才按包含匹配。
        boolean loose = warehouse.getHandlers().stream().noneMatch(h -> IntStream.range(0, h.getSlots())
                .anyMatch(i -> matchesItem(h.getStackInSlot(i), target, false)));
        for (IItemHandler h : warehouse.getHandlers()) {
            // The loop stops filling once want items have been taken. Later handlers are still
            // visited, but each inner loop exits at once.
            for (int i = 0; i < h.getSlots() && got < want; i++) {
                ItemStack s = h.getStackInSlot(i);
                // 第一次匹配后只取同一种物品。
                if (s.m_41619_() || (itemKey == null ? !matchesItem(s, target, loose) : !itemKey.equals(s.m_41778_()))) {
                    continue;
                }
                // extractItem can return fewer items than requested, so got advances by what
                // actually came out, and later matching slots keep being drained until want is
                // reached.
                ItemStack out = h.extractItem(i, want - got, false);
                if (out.m_41619_()) {
                    continue;
                }
                // Pinning itemKey on the first extraction means a loose target such as 台阶 cannot
                // gather two different kinds of item.
                itemKey = out.m_41778_();
                itemName = out.m_41786_().getString();
                got += out.m_41613_();
                ItemHandlerHelper.giveItemToPlayer(player, out);
            }
        }
        if (got == 0) {
            return refused("仓库里没有「" + target + "」");
        }
        // A shortfall still counts as success: asking for 2 when only 1 matches gives ×1 with the
        // 库存只有这些 note.
        return done(citizen.getName() + " 从仓库取来 " + itemName + " ×" + got
                + (got < want ? "（库存只有这些）" : "") + "，已放进你的背包");
    }

    /** 为目标建筑提交维修或升级请求。 */
    private static Outcome request(ServerPlayer player, ICitizenData citizen, ActionIntent intent, boolean upgrade) {
        if (blank(intent.target())) {
            return refused("没说是哪座建筑");
        }
        IColony colony = citizen.getColony();
        IBuilding b = findBuilding(colony, intent.target().strip());
        if (b == null) {
            return refused("殖民地里没有「" + intent.target().strip() + "」");
        }
        String name = nameOf(b);
        int level = b.getBuildingLevel();
        // An existing work order blocks both repair and upgrade. This is also how a second
        // identical request gets turned away.
        if (b.hasWorkOrder()) {
            return refused(name + " 已经有工单了");
        }
        // Only repairs require a built building. An upgrade of a level-0 building is allowed and
        // reads 0→1.
        if (!upgrade && !b.isBuilt()) {
            return refused(name + " 还没建成");
        }
        if (upgrade && level >= b.getMaxBuildingLevel()) {
            return refused(name + " 已是最高等级（" + level + " 级）");
        }
        BlockPos builder = new BlockPos(0, 0, 0); // 原点：交给 MineColonies 分配建筑工
        if (upgrade) {
            b.requestUpgrade(player, builder);
        } else {
            b.requestRepair(builder);
        }
        // Success is judged by reading the building's work-order state back after the call, not by
        // anything the request call returns.
        if (!b.hasWorkOrder()) {
            return refused("MineColonies 没有接下 " + name + " 的请求");
        }
        // Upgrade text shows the step, e.g. 升级（1→2 级）.
        return done("已为 " + name + " 提交" + (upgrade ? "升级（" + level + "→" + (level + 1) + " 级）" : "维修") + "请求");
    }

    /** 把无业的成年居民（说话者优先）安排进有空缺的岗位；target 可指定建筑或职业。 */
    private static Outcome assignJob(ICitizenData speaker, ActionIntent intent) {
        IColony colony = speaker.getColony();
        // The speaker is used if unemployed. Otherwise the loop keeps the first unemployed adult
        // in the citizen manager's order and ignores any later ones.
        ICitizenData worker = unemployed(speaker) ? speaker : null;
        for (ICitizenData c : colony.getCitizenManager().getCitizens()) {
            if (worker == null && unemployed(c)) {
                worker = c;
            }
        }
        if (worker == null) {
            return refused("殖民地里没有闲着的人手");
        }
        String t = blank(intent.target()) ? null : intent.target().strip();
        for (IBuilding b : buildings(colony)) {
            if (!b.isBuilt()) {
                continue;
            }
            // Every job module of every built building is tried in order, and the first that
            // accepts the worker ends the search. With no target, the earliest vacancy in
            // iteration order wins.
            for (IAssignsJob module : b.getModulesByType(IAssignsJob.class)) {
                String key = module.getJobEntry().getTranslationKey();
                String job = Component.m_237115_(key).getString();
                // A module qualifies when there is no target, when the building or translated job
                // name overlaps the target, or when the job key ends with "." plus the lower-cased
                // target. For example, farmer matches com.minecolonies.job.farmer.
                boolean named = t == null || matches(nameOf(b), t) || matches(job, t)
                        || key.endsWith("." + t.toLowerCase(Locale.ROOT));
                // assignCitizen is only tried on modules that are not full. A false return moves
                // on to the next module.
                if (named && !module.isFull() && module.assignCitizen(worker)) {
                    return done(worker.getName() + " 被安排到 " + nameOf(b) + " 当" + job);
                }
            }
        }
        return refused(t == null ? "没有空缺的岗位" : "「" + t + "」没有空缺的岗位");
    }

    private static boolean unemployed(ICitizenData c) {
        // Children are never picked, even when jobless.
        return c.getJob() == null && !c.isChild();
    }

    /** 按显示名（全等优先）或类型 id 找建筑。 */
    private static IBuilding findBuilding(IColony colony, String target) {
        // An exact display-name match, or a raw display-name value ending in "." plus the
        // lower-cased target, is returned at once. Otherwise the first building whose name
        // overlaps the target is returned, or null if none does.
        IBuilding loose = null;
        for (IBuilding b : buildings(colony)) {
            String name = nameOf(b);
            if (name.equals(target) || b.getBuildingDisplayName().endsWith("." + target.toLowerCase(Locale.ROOT))) {
                return b;
            }
            if (loose == null && matches(name, target)) {
                loose = b;
            }
        }
        return loose;
    }

    /** 物品按显示名或 id（minecraft:oak_log、oak_log）全等匹配；loose 时显示名包含目标也算。 */
    private static boolean matchesItem(ItemStack s, String target, boolean loose) {
        // The target is normalised to key form: minecraft:oak_log becomes minecraft.oak_log and
        // Oak Log becomes oak_log. The stack key, which the tests read as item.minecraft.bread
        // style strings, may equal it or end with "." plus it.
        String id = target.toLowerCase(Locale.ROOT).replace(' ', '_').replace(':', '.');
        String key = s.m_41778_();
        String name = s.m_41786_().getString();
        // && binds tighter than ||, so the contains test applies only when loose is set.
        return name.equals(target) || key.equals(id) || key.endsWith("." + id) || loose && name.contains(target);
    }

    private static boolean matches(String name, String target) {
        // Overlap in either direction counts: target 仓库旁 matches name 仓库, and target 仓 matches it
        // too. An empty name is excluded because every string contains the empty string.
        return !name.isEmpty() && (name.contains(target) || target.contains(name));
    }

    private static Collection<IBuilding> buildings(IColony colony) {
        return colony.getBuildingManager().getBuildings().values();
    }

    private static String nameOf(IBuilding b) {
        return Component.m_237115_(b.getBuildingDisplayName()).getString();
    }

    private static String typeOf(ActionIntent intent) {
        // The whitelist check, run's switch, labelOf and describe all use this form, so they agree
        // on the spelling.
        return intent.type().strip().toLowerCase(Locale.ROOT);
    }

    private static String keyOf(ServerPlayer player) {
        // The confirmation map is keyed by the string from m_7755_(), so two players with the same
        // string would share one slot.
        return player.m_7755_().getString();
    }

    private static String labelOf(String type) {
        return switch (type) {
            case "send_message" -> "传话";
            case "fetch_resource" -> "取物资";
            case "request_repair" -> "请求维修";
            case "request_upgrade" -> "请求升级";
            case "assign_job" -> "安排工作";
            // Unknown types still get a readable label that includes the raw type.
            default -> "行动（" + type + "）";
        };
    }

    /** 待确认时的简述，如「取物资「橡木原木」 ×3」。 */
    private static String describe(ActionIntent intent) {
        String type = typeOf(intent);
        String target = blank(intent.target()) ? "" : "「" + intent.target().strip() + "」";
        // Only fetch_resource shows a count, raised to at least 1 just as fetchResource does, so
        // the summary matches what will be taken.
        return labelOf(type) + target + ("fetch_resource".equals(type) ? " ×" + Math.max(1, intent.count()) : "");
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static Outcome done(String text) {
        return new Outcome(true, text);
    }

    private static Outcome refused(String reason) {
        return new Outcome(false, reason);
    }
}
