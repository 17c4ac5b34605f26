/*
 * Exercises ActionGateway through execute on a colony loaded from the WORLD JSON below. Every
 * action is spoken by citizen 1. Assertions read either the player inventory, the colony state, or
 * the console output printed since the from mark. The two tests share one game and one gateway, so
 * reset restores the config, moves time forward an hour to clear the cap window and moves from to
 * the end of the output.
 */
package com.belvarel.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvarel.TestGame;
import com.belvarel.config.BelvaRelConfig;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ActionGateway 的规则与效果：在宿主加载的测试殖民地上经 execute 执行。 */
class ActionGatewayTest {
    /**
     * Citizen 1 has the builder job and citizen 2 has none. The warehouse holds 70 logs, 5 bread,
     * and 1 cobblestone slab stored before 9 cobblestone. The residence is already at its max
     * level 3, and the cook building is level 0.
     */
    private static final String WORLD = """
            {"name": "t", "gameTime": 0, "dayTime": 0, "player": {"name": "Steve", "pos": [0, 64, 0]},
             "colonies": [{"id": 1, "name": "测试村", "center": [0, 64, 0],
              "citizens": [{"id": 1, "name": "阿明", "job": "builder", "pos": [1, 64, 1]},
                           {"id": 2, "name": "阿花", "female": true, "pos": [2, 64, 2]}],
              "buildings": [{"type": "townhall", "pos": [0, 64, 0]},
                            {"type": "builder", "pos": [5, 64, 0], "job": "builder"},
                            {"type": "warehouse", "pos": [-5, 64, 0]},
                            {"type": "farmer", "pos": [0, 64, 5], "job": "farmer", "vacancies": 1},
                            {"type": "residence", "level": 3, "maxLevel": 3, "pos": [0, 64, -5]},
                            {"type": "cook", "level": 0, "pos": [9, 64, 9]}],
              "warehouse": [{"item": "minecraft:oak_log", "count": 70}, {"item": "minecraft:bread", "count": 5},
                            {"item": "minecraft:cobblestone_slab", "count": 1}, {"item": "minecraft:cobblestone", "count": 9}]}]}
            """;

    private static TestGame game;
    private static int from;
    private static IColony colony;
    private static BelvaRelConfig cfg;

    @BeforeAll
    static void start() throws Exception {
        // TestGame loads the world from a file path, so the JSON is written to a temporary file
        // first.
        Path world = Files.createTempFile("world", ".json");
        Files.writeString(world, WORLD);
        game = new TestGame(world);
        colony = IColonyManager.getInstance().getColonies(game.host.level()).get(0);
        cfg = BelvaRelConfig.INSTANCE;
    }

    @BeforeEach
    void reset() {
        cfg.actionsEnabled.set(true);
        cfg.actionTypes.set(List.of("send_message", "fetch_resource", "request_repair", "request_upgrade", "assign_job"));
        // A cap of 100 keeps ordinary tests clear of the limit. Only the cap test lowers it.
        cfg.actionMaxPerHour.set(100);
        cfg.actionRequireConfirm.set(false);
        // Advancing a full HOUR_TICKS makes capReached drop every success left by an earlier test.
        nextHour();
        from = game.output().length();
    }

    @Test
    void eachActionTypeActsOnTheColony() {
        int bread = carried("item.minecraft.bread");
        // Takes 66 of the 70 logs. The bread request's count 0 is raised to 1, and 钻石 matches
        // nothing.
        act("fetch_resource", "橡木原木", 66, null);
        act("fetch_resource", "minecraft:bread", 0, null);
        act("fetch_resource", "钻石", 1, null);
        assertEquals(66, carried("item.minecraft.oak_log"));
        assertEquals(bread + 1, carried("item.minecraft.bread"));
        var stock = colony.getBuildingManager().getClosestWarehouseInColony(new BlockPos(0, 64, 0)).getHandlers().get(0);
        // After 66 logs and 1 bread are taken, the first two warehouse slots together hold 4.
        assertEquals(4, stock.getStackInSlot(0).m_41613_() + stock.getStackInSlot(1).m_41613_());
        said("仓库里没有「钻石」");
        act("fetch_resource", "圆石", 1, null); // 全等的优先于排在前面的「圆石台阶」
        // Only one slab exists, so asking for 2 succeeds with ×1. The exact 圆石台阶 request that
        // follows then finds nothing.
        act("fetch_resource", "台阶", 2, null); // 没有全等的才按包含匹配
        act("fetch_resource", "圆石台阶", 1, null);
        assertEquals(1, carried("item.minecraft.cobblestone"));
        assertEquals(1, carried("item.minecraft.cobblestone_slab"));
        said("仓库里没有「圆石台阶」");

        act("send_message", "", 0, "晚饭好了");
        said("«阿明»（低声）晚饭好了");

        act("request_repair", "仓库", 0, null);
        // The second repair of the same warehouse is refused because the first left a work order.
        act("request_repair", "仓库", 0, null);
        act("request_upgrade", "市政厅", 0, null);
        act("request_upgrade", "住宅", 0, null);
        said("仓库 已经有工单了", "住宅 已是最高等级（3 级）");
        // The count is 3: the warehouse repair, the town hall upgrade, and the order for the
        // level-0 building.
        assertEquals(3, ActionGateway.underConstruction(colony)); // 还有未建成餐厅的工单
        List<String> built = ActionGateway.buildingListForCommand(colony);
        // The level-0 cook building is unbuilt and therefore missing from the list.
        assertTrue(built.contains("市政厅  1/5 级  @0,64,0") && built.stream().noneMatch(l -> l.startsWith("餐厅")), built.toString());
        // Moves the mark so only the orders command's output is checked.
        from = game.output().length();
        game.run("/belvarel orders");
        said("REPAIR  仓库  等级 1→1  @-5,64,0  待认领");

        // The speaker already has a job, so jobless citizen 2 goes to the farm's one vacancy. The
        // second call then finds nobody left.
        act("assign_job", "农场", 0, null);
        act("assign_job", "", 0, null);
        ICitizenData hua = colony.getCitizenManager().getCivilian(2);
        assertEquals("com.minecolonies.job.farmer", hua.getJob().getJobRegistryEntry().getTranslationKey());
        assertEquals(new BlockPos(0, 64, 5), hua.getWorkBuilding().getPosition());
        said("阿花 被安排到 农场 当农夫", "没有闲着的人手");
    }

    @Test
    void whitelistHourlyCapAndConfirmation() {
        cfg.actionsEnabled.set(false);
        act("send_message", "", 0, "关着");
        cfg.actionsEnabled.set(true);
        cfg.actionTypes.set(List.of("send_message"));
        act("fetch_resource", "面包", 1, null);
        // Disabled and non-whitelisted intents print nothing at all.
        assertEquals("", output());
        act("SEND_MESSAGE", "", 0, "大小写无所谓");
        said("大小写无所谓");

        cfg.actionMaxPerHour.set(2);
        // The earlier 大小写无所谓 success counts toward the cap of 2, so 第二句 is the second action and
        // 第三句 is refused.
        act("send_message", "", 0, "第二句");
        act("send_message", "", 0, "第三句");
        assertFalse(output().contains("第三句"));
        said("这一小时的行动次数已用完（上限 2 次）");
        nextHour();
        act("send_message", "", 0, "过了一小时");
        said("过了一小时");

        cfg.actionTypes.set(List.of("fetch_resource"));
        cfg.actionRequireConfirm.set(true);
        int bread = carried("item.minecraft.bread");
        // With confirmation on, no bread moves until allow is run.
        act("fetch_resource", "面包", 2, null);
        said("阿明 想要取物资「面包」 ×2，输入 /belvarel allow 允许执行");
        assertEquals(bread, carried("item.minecraft.bread"));
        String allowed = game.run("/belvarel allow");
        assertEquals(bread + 2, carried("item.minecraft.bread"));
        // split yields exactly two parts only when the phrase appears once, which shows
        // allowPending did not repeat run's hint.
        assertEquals(2, allowed.split("阿明 从仓库取来 面包 ×2").length, allowed); // 结果只说一次
        said("已允许并执行。");
        // The pending entry was removed by the first allow.
        game.run("/belvarel allow");
        said("当前没有等待确认的行动。");
    }

    private static void act(String type, String target, int count, String note) {
        ICitizenData ming = colony.getCitizenManager().getCivilian(1);
        ActionGateway.INSTANCE.execute(game.host.level(), game.host.player(), ming, new ActionIntent(type, target, count, note));
    }

    private static void nextHour() {
        ServerLevel level = game.host.level();
        // Adds exactly 72_000, the gateway's hour, and passes the second time value through
        // unchanged.
        level.setTime(level.m_46467_() + 72_000, level.m_46468_());
    }

    private static int carried(String descriptionId) {
        // Sums stack sizes across the whole player inventory for every stack whose m_41778_() key
        // matches.
        return game.host.player().inventory.stream().filter(s -> s.m_41778_().equals(descriptionId))
                .mapToInt(ItemStack::m_41613_).sum();
    }

    private static String output() {
        return game.output().substring(from);
    }

    private static void said(String... parts) {
        for (String part : parts) {
            assertTrue(output().contains(part), output());
        }
    }
}
