// Stand-in for Minecraft 1.20.1 (net.minecraft.client), not Minecraft itself: the console client (screen, tasks, player).
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

public class Minecraft {
    /** Scaled GUI size of an 854x480 window at GUI scale 2. */
    public static final int GUI_WIDTH = 427, GUI_HEIGHT = 240;
    private static Minecraft instance;

    public Screen f_91080_;
    public final LocalPlayer f_91074_;
    public final Font f_91062_ = new Font();
    private final IntegratedServer server;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(IntegratedServer server, LocalPlayer player) {
        this.server = server;
        this.f_91074_ = player;
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** getSingleplayerServer */
    public IntegratedServer m_91092_() {
        return server;
    }

    /** Queued from any thread, run on the next client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks (the client tick calls this first). */
    public void runAllTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) {
            r.run();
        }
    }

    /** setScreen: the old screen is removed, the new one sized and initialised. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        f_91080_ = screen;
        if (old != null && old != screen) {
            old.m_7861_();
        }
        if (screen != null) {
            screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }
}
