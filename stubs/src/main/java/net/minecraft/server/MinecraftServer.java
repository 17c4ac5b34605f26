// Stand-in for Minecraft 1.20.1 (net.minecraft), not Minecraft itself: the server: its level and its task queue.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.server.level.ServerLevel;

public abstract class MinecraftServer implements Executor {
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ServerLevel overworld;
    private Thread serverThread = Thread.currentThread();

    /** overworld */
    public ServerLevel m_129783_() {
        return overworld;
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return List.of(overworld);
    }

    /** isSingleplayerOwner: the player who hosts this game on their own client. */
    public abstract boolean m_7779_(GameProfile profile);

    /** Runs at once on the server thread, else at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Host side: which thread is the server thread. */
    public void setServerThread(Thread thread) {
        serverThread = thread;
    }

    public void setOverworld(ServerLevel level) {
        overworld = level;
    }

    /** Host side: runs the queued tasks (also those they queue). */
    public void runAllTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) {
            r.run();
        }
    }
}
