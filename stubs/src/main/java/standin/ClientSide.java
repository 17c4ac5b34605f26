// Stand-in host part (not Minecraft or Forge): the console client: Minecraft, key mappings, chat delivery, screen commands.
package standin;

import com.ldtteam.blockui.BOScreen;
import com.ldtteam.blockui.Pane;
import com.ldtteam.blockui.controls.AbstractTextElement;
import com.ldtteam.blockui.controls.ButtonImage;
import com.ldtteam.blockui.controls.Text;
import com.ldtteam.blockui.controls.TextFieldVanilla;
import com.ldtteam.blockui.views.BOWindow;
import com.ldtteam.blockui.views.ScrollingContainer;
import com.ldtteam.blockui.views.View;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ClientSide {
    private static final List<KeyMapping> KEYS = new ArrayList<>();
    private static Host host;

    private ClientSide() {
    }

    /** The client of the host's game: Minecraft with the local player, then the mod's key mappings. */
    public static void init(Host h) {
        host = h;
        KEYS.clear();
        Pane.clearFocus();
        new Minecraft(h.server(), new LocalPlayer(h::player, h::print, cmd -> h.runCommand(h.player(), cmd)));
        FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterKeyMappingsEvent(KEYS));
    }

    /** One client tick: queued tasks, ClientTickEvent START, the open screen's tick, ClientTickEvent END. */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        mc.runAllTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (mc.f_91080_ != null) {
            mc.f_91080_.m_86600_();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** A message to the player: shown unless a ClientChatReceivedEvent listener cancels it. */
    public static void deliver(Component msg) {
        ClientChatReceivedEvent event = new ClientChatReceivedEvent(msg);
        MinecraftForge.EVENT_BUS.post(event);
        if (!event.isCanceled()) {
            host.print(event.getMessage().getString());
        }
    }

    public static boolean command(String line) {
        String[] w = line.strip().split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        Minecraft mc = Minecraft.m_91087_();
        Screen s = mc.f_91080_;
        switch (w[0]) {
            case ":esc" -> {
                if (s == null) {
                    mc.m_91152_(new PauseScreen(true));
                } else {
                    s.m_7933_(256, 0, 0);
                }
            }
            case ":close" -> key(s, 256);
            case ":enter" -> key(s, 257);
            case ":key" -> pressKey(s, rest);
            // The factory gets whatever screen is open, usually null in game, whereas in Forge the
            // mods list calls it with the mods list screen as the parent to return to.
            case ":mods" -> ModLoadingContext.get().getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class)
                    .ifPresentOrElse(f -> mc.m_91152_(f.screenFunction().apply(s)),
                            () -> say("no config screen registered"));
            case ":citizen" -> citizen(rest);
            case ":screen" -> show(s);
            case ":click" -> click(s, rest);
            case ":type" -> {
                String[] a = rest.split(" ", 2);
                type(s, a[0], a.length > 1 ? a[1] : "");
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void say(String text) {
        host.print("[client] " + text);
    }

    /** A key pressed while a screen is open (Escape 256, Enter 257). */
    private static void key(Screen s, int key) {
        if (s == null) {
            say("no screen open");
        } else {
            s.m_7933_(key, 0, 0);
        }
    }

    /** A bound key press: only in game (with a screen open, keys go to the screen). */
    private static void pressKey(Screen s, String name) {
        if (s != null) {
            say("a screen is open; keys go to it (:close first)");
            return;
        }
        for (KeyMapping k : KEYS) {
            if (k.m_90860_().equals(name)) {
                k.press();
                return;
            }
        }
        say("no key mapping " + name + "; registered: " + KEYS.stream().map(KeyMapping::m_90860_).toList());
    }

    /** MineColonies' citizen window for a citizen of the world, its name pane filled in. */
    private static void citizen(String name) {
        for (IColony colony : IColonyManager.getInstance().getColonies(host.level())) {
            for (ICitizenData c : colony.getCitizenManager().getCitizens()) {
                if (c.getName().equals(name)) {
                    BOWindow window = new BOWindow(new ResourceLocation("minecolonies", "gui/citizen/main.xml"));
                    ((Text) window.findPaneByID("name")).setText(Component.m_237113_(name));
                    window.open();
                    return;
                }
            }
        }
        say("no citizen named " + name);
    }

    /** The open screen: title, widgets (or panes) with index, kind, label, value; then what its render drew. */
    private static void show(Screen s) {
        if (s == null) {
            say("no screen open");
            return;
        }
        host.print("[screen] " + s.m_96636_().getString() + " (" + s.getClass().getSimpleName() + ")");
        if (s instanceof BOScreen bo) {
            List<Pane> panes = panes(bo.getWindow(), new ArrayList<>());
            for (int i = 0; i < panes.size(); i++) {
                Pane p = panes.get(i);
                host.print("  #" + i + (p.getID().isEmpty() ? "" : " " + p.getID()) + " " + kind(p, "com.ldtteam")
                        + describe(p) + (p.isEnabled() ? "" : " (disabled)") + (Pane.getFocus() == p ? " *focus" : ""));
            }
        } else {
            List<GuiEventListener> ws = s.m_6702_();
            for (int i = 0; i < ws.size(); i++) {
                GuiEventListener l = ws.get(i);
                host.print("  #" + i + " " + kind(l, "net.minecraft") + describe(l)
                        + (s.m_7222_() == l ? " *focus" : ""));
                if (l instanceof ObjectSelectionList<?> list) {
                    for (int j = 0; j < list.m_6702_().size(); j++) {
                        host.print("    #" + i + "." + j + " entry \"" + list.m_6702_().get(j).m_142172_().getString() + "\"");
                    }
                }
            }
        }
        GuiGraphics g = new GuiGraphics();
        // Render gets the mouse at (-1, -1), off every widget, so nothing draws in its hovered
        // state; in the game render gets the real cursor position.
        s.m_88315_(g, -1, -1, 0f);
        host.print("  drawn:");
        g.drawn().stream().filter(d -> !d.isEmpty()).forEach(d -> host.print("    " + d));
    }

    private static List<Pane> panes(View view, List<Pane> out) {
        for (Pane p : view.getChildren()) {
            out.add(p);
            if (p instanceof View v) {
                panes(v, out);
            }
        }
        return out;
    }

    /** The stand-in class an element is (or extends), e.g. the mod's own EditBox subclass shows as EditBox. */
    private static String kind(Object o, String pkg) {
        Class<?> c = o.getClass();
        while (c.getSuperclass() != null && !c.getName().startsWith(pkg)) {
            c = c.getSuperclass();
        }
        return c == Object.class ? o.getClass().getSimpleName() : c.getSimpleName();
    }

    private static String describe(Object o) {
        if (o instanceof EditBox e) {
            GuiGraphics g = new GuiGraphics();
            e.m_88315_(g, -1, -1, 0f); // shows the formatter's output (e.g. a masked key)
            return " = \"" + (g.drawn().isEmpty() ? "" : g.drawn().get(0)) + "\"" + (e.f_93623_ ? "" : " (inactive)");
        }
        if (o instanceof AbstractWidget w) {
            return " \"" + w.m_6035_().getString() + "\"" + (w instanceof Checkbox c ? (c.m_93840_() ? " [x]" : " [ ]") : "")
                    + (w.f_93623_ ? "" : " (inactive)") + (w.f_93624_ ? "" : " (hidden)");
        }
        if (o instanceof ObjectSelectionList<?> list) {
            return " (" + list.m_6702_().size() + " entries)";
        }
        if (o instanceof TextFieldVanilla t) {
            return " = \"" + t.getText() + "\"";
        }
        if (o instanceof ButtonImage b) {
            return " image " + b.getImage() + ("".equals(b.getTextAsString()) ? "" : " \"" + b.getTextAsString() + "\"");
        }
        if (o instanceof AbstractTextElement t) {
            return " \"" + t.getTextAsString() + "\"";
        }
        if (o instanceof ScrollingContainer c) {
            return " (" + c.getChildren().size() + " rows, height " + c.getContentHeight() + ")";
        }
        return "";
    }

    /** Finds a widget by index ("3", or "3.1" for a list entry) or a pane by index or id. */
    private static Object target(Screen s, String x) {
        if (s == null) {
            say("no screen open");
            return null;
        }
        List<?> all = s instanceof BOScreen bo ? panes(bo.getWindow(), new ArrayList<>()) : s.m_6702_();
        String head = x.contains(".") ? x.substring(0, x.indexOf('.')) : x;
        Object t = null;
        if (head.matches("\\d+") && Integer.parseInt(head) < all.size()) {
            t = all.get(Integer.parseInt(head));
        } else if (s instanceof BOScreen bo && !x.isEmpty()) {
            t = bo.getWindow().findPaneByID(x);
        }
        if (t == null) {
            say("no widget " + x + " (see :screen)");
        }
        return t;
    }

    private static void click(Screen s, String x) {
        Object t = target(s, x);
        boolean done;
        if (t instanceof ObjectSelectionList<?> list && x.contains(".")) {
            int j = Integer.parseInt(x.substring(x.indexOf('.') + 1));
            done = j < list.m_6702_().size() && list.clickRow(j);
        } else if (t instanceof AbstractWidget w) {
            // The click goes straight to the widget at its centre with button 0, not through the
            // screen, so unlike a click in the game it does not make the widget the screen's
            // focused child.
            done = w.m_6375_(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0, 0);
        } else if (t instanceof Pane p) {
            done = p.click(p.getX() + p.getWidth() / 2.0, p.getY() + p.getHeight() / 2.0);
        } else {
            return;
        }
        if (!done) {
            say("click on " + x + " not taken (inactive, disabled or not clickable)");
        }
    }

    /** Sets the text of an edit box or text field, as clicking it and typing would. */
    private static void type(Screen s, String x, String text) {
        Object t = target(s, x);
        if (t instanceof EditBox e && e.f_93623_) {
            // The whole text replaces the value in one setValue call, whereas typing in the game
            // inserts one character at a time through charTyped.
            s.m_7522_(e);
            e.m_94144_(text);
            if (!e.m_94155_().equals(text)) {
                say("the field kept \"" + e.m_94155_() + "\"");
            }
        } else if (t instanceof TextFieldVanilla f && f.isEnabled()) {
            f.setFocus();
            f.setText(text);
        } else if (t != null) {
            say(x + " takes no text now");
        }
    }
}
