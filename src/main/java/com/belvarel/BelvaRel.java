/*
 * Builds the mod's shared services once at load time and hooks them into the Forge event bus. One
 * AIClient is created per mod instance and handed to the personality service, history compressor,
 * chat router and idle scheduler, so they all share its two network threads and its record of an
 * endpoint that rejected the thinking fields. The personality service is also published through a
 * static field for code that holds no reference to it. Client-only setup runs only on the client
 * distribution, and a login listener sends a setup hint while no backend is configured.
 */
package com.belvarel;

import com.belvarel.action.ActionGateway;
import com.belvarel.ai.AIClient;
import com.belvarel.ai.PersonalityService;
import com.belvarel.chat.ChatRouter;
import com.belvarel.chat.ColonyEventTracker;
import com.belvarel.chat.IdleChatScheduler;
import com.belvarel.client.ClientHooks;
import com.belvarel.command.BelvaRelCommand;
import com.belvarel.config.BelvaRelConfig;
import com.belvarel.memory.HistoryCompressor;
import com.belvarel.state.AiStateStore;
import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * 程序入口。现在只做装配：AI 基础设施 + 各个事件监听器。
 */
@Mod(BelvaRel.MODID)
public class BelvaRel {
    public static final String MODID = "belvarel";
    public static final Logger LOGGER = LogUtils.getLogger();

    /** 全局共用的一份 AIClient。 */
    private final AIClient ai = new AIClient();

    /**
     * Set only in the constructor, so personality() returns null until the mod instance has been
     * built.
     */
    private static PersonalityService personalityService;

    /** 全局共享的性格服务。 */
    public static PersonalityService personality() {
        return personalityService;
    }

    public BelvaRel() {
        // 注册配置（类型 COMMON）
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, BelvaRelConfig.SPEC);

        // 装配
        PersonalityService personality = new PersonalityService(ai);
        HistoryCompressor compressor = new HistoryCompressor(ai);
        personalityService = personality;

        ActionGateway actionGateway = new ActionGateway();

        // 事件监听器
        MinecraftForge.EVENT_BUS.register(new ChatRouter(ai, personality, compressor, actionGateway));
        MinecraftForge.EVENT_BUS.register(new IdleChatScheduler(ai, personality, compressor));
        MinecraftForge.EVENT_BUS.register(new ColonyEventTracker());

        // 注册指令
        MinecraftForge.EVENT_BUS.addListener(BelvaRelCommand::register);
        // 首次连服未配置后端时，进服给个改配指引（按存档记一次，别每次进都响）
        MinecraftForge.EVENT_BUS.addListener(BelvaRel::onPlayerLogin);

        // 仅客户端：注册配置界面
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientHooks::registerConfigScreen);

        // 仅客户端：注册客户端钩子
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientHooks::registerClientHooks);

        LOGGER.info("[BelvaRel] 初始化完成");
    }

    /** 没配后端且本存档未提示过时，给进服玩家发一次配置提示。 */
    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (BelvaRelConfig.INSTANCE.backendConfigured()) return;
        AiStateStore store = AiStateStore.get(player.m_284548_());
        if (store.backendHintShown()) return;
        // The flag is set before the message goes out, so each store gives the hint at most once
        // even if later logins happen before the config is fixed; once a backend is configured the
        // method returns before touching the store.
        store.markBackendHintShown();
        player.m_213846_(Component.m_237115_("belvarel.config.hint.unconfigured"));
    }
}
