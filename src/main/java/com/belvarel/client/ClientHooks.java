/*
 * Wires the mod's client-side entry points into Forge: a config screen factory for the mod list, a
 * key mapping, a button on the pause screen, a citizen window hook and a chat listener. Key
 * registration goes on the mod event bus, and the tick, screen and chat handlers go on the Forge
 * event bus. The key and the pause button both reach BackendConfigScreen through
 * openBackendConfig.
 */
package com.belvarel.client;

import com.belvarel.client.gui.BackendConfigScreen;
import com.belvarel.client.gui.DialogWindow;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * 客户端侧挂载点：配置界面、快捷键、暂停界面入口与市民窗口注入。
 */
public final class ClientHooks
{
    /** 打开配置界面的快捷键，默认不绑定按键。 */
    public static final KeyMapping CONFIG_KEY = new KeyMapping("key.belvarel.config",
        InputConstants.f_84822_.m_84873_(), "key.categories.belvarel");

    private ClientHooks()
    {
    }

    /** 注册 Config 界面工厂（Mods 列表中本 mod 的 Config 按钮）。 */
    public static void registerConfigScreen()
    {
        // The factory receives the mod list screen as parent and builds a new BackendConfigScreen
        // on each call.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
            () -> new ConfigScreenHandler.ConfigScreenFactory(parent -> new BackendConfigScreen(parent)));
    }

    /** 注册快捷键、暂停界面入口、市民窗口注入与聊天监听。 */
    public static void registerClientHooks()
    {
        // Key mappings must be registered through the mod bus event, unlike the game-time
        // listeners below.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(ClientHooks::onRegisterKeys);
        MinecraftForge.EVENT_BUS.addListener(ClientHooks::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(ClientHooks::onScreenInit);
        // The citizen window hook has its own tick listener and does not depend on this class's
        // tick handler.
        MinecraftForge.EVENT_BUS.addListener(CitizenWindowHooks::onClientTick);
        // 收到的聊天消息交给对话窗处理。
        MinecraftForge.EVENT_BUS.addListener(DialogWindow::onChatReceived);
    }

    private static void onRegisterKeys(final RegisterKeyMappingsEvent event)
    {
        event.register(CONFIG_KEY);
    }

    /** 游戏暂停界面：在最下方按钮之下追加配置入口。 */
    private static void onScreenInit(final ScreenEvent.Init.Post event)
    {
        final Screen screen = event.getScreen();
        if (!(screen instanceof PauseScreen))
        {
            return;
        }
        // 放在最靠下那个可见按钮的下方：扫已初始化的 widget，定位最大底边。
        int maxBottom = 0;
        // Only widgets whose flag is set count toward maxBottom, matching the existing note that
        // hidden buttons are skipped.
        for (final GuiEventListener l : event.getListenersList())
        {
            if (l instanceof AbstractWidget w && w.f_93624_)
            {
                maxBottom = Math.max(maxBottom, w.m_252907_() + w.m_93694_());
            }
        }
        // With screen height 240 and the lowest button ending at 200, y is 208; it is kept because
        // 208 is not above 216.
        int y = maxBottom > 0 ? maxBottom + 8 : screen.f_96544_ - 30;
        // If that lowest button ended at 212, y would be 220, above 216, so it drops to 210 and
        // the 20-pixel button ends 10 pixels from the bottom.
        if (y > screen.f_96544_ - 24)
        {
            y = screen.f_96544_ - 30; // 太靠下则退回紧贴底部
        }
        // The button is 200 wide and centred by starting 100 pixels left of the screen's middle.
        event.addListener(Button.m_253074_(Component.m_237115_("belvarel.config.entry"),
            b -> openBackendConfig())
            .m_252987_(screen.f_96543_ / 2 - 100, y, 200, 20).m_253136_());
    }

    private static void onClientTick(final TickEvent.ClientTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END)
        {
            return;
        }
        // The loop drains every queued press in one tick, opening the screen once per press.
        while (CONFIG_KEY.m_90859_())
        {
            openBackendConfig();
        }
    }

    /** 打开后端配置屏幕，以当前界面为父界面。 */
    public static void openBackendConfig()
    {
        final Minecraft mc = Minecraft.m_91087_();
        // The currently shown screen becomes the parent, so the config screen has something to
        // return to; this may be null in game.
        mc.m_91152_(new BackendConfigScreen(mc.f_91080_));
    }
}
