// Stand-in host (not Minecraft or Forge): a single-player game in a console that loads a mod and a world file.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.minecraft.ChatFormatting;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public final class Host {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final PrintStream out;
    private final Path worldFile;
    private final IntegratedServer server = new IntegratedServer();
    private final ServerLevel level;
    private final ServerPlayer player;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private volatile boolean stopped;

    /** Builds the game on the calling thread, which becomes the game (server + client) thread. */
    public Host(String modClass, Path worldFile, Path gameDir, PrintStream out) {
        this.out = out;
        this.worldFile = worldFile;
        String prop = System.getProperty("belvarel.gameDir");
        if (prop == null) {
            System.setProperty("belvarel.gameDir", gameDir.toString());
        } else if (!Path.of(prop).toAbsolutePath().equals(gameDir.toAbsolutePath())) {
            LOGGER.warn("belvarel.gameDir={} differs from the game dir {}", prop, gameDir);
        }
        server.setServerThread(Thread.currentThread());
        JsonObject world = readWorld();
        String name = world.has("name") ? world.get("name").getAsString() : "world";
        level = new ServerLevel(server, gameDir.resolve("saves").resolve(name).resolve("data"));
        server.setOverworld(level);
        level.setTime(world.get("gameTime").getAsLong(), world.get("dayTime").getAsLong());
        JsonObject p = world.getAsJsonObject("player");
        String playerName = p.get("name").getAsString();
        player = new ServerPlayer(level, new Vec3(0, 0, 0), Component.m_237113_(playerName),
                p.has("permission") ? p.get("permission").getAsInt() : 4, this::toClient);
        server.setOwner(player.m_36316_());

        constructMod(modClass);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        applyWorld(world);
        ClientSide.init(this);
        level.m_6907_().add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private static void constructMod(String modClass) {
        try {
            Class<?> cls = Class.forName(modClass);
            Mod mod = cls.getAnnotation(Mod.class);
            if (mod == null) {
                throw new IllegalArgumentException(modClass + " has no @Mod");
            }
            ModLoadingContext.get().setActiveMod(mod.value());
            cls.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct mod " + modClass, e);
        }
    }

    private JsonObject readWorld() {
        try {
            return JsonParser.parseString(Files.readString(worldFile, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Weather, player position and colonies from the world file (start and :reload). */
    private void applyWorld(JsonObject world) {
        level.setWeather(world.has("raining") && world.get("raining").getAsBoolean(),
                world.has("thundering") && world.get("thundering").getAsBoolean());
        JsonArray pos = world.getAsJsonObject("player").getAsJsonArray("pos");
        player.m_6034_(pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble());
        Colonies.apply(world.has("colonies") ? world.getAsJsonArray("colonies") : new JsonArray(), level);
    }

    /** Messages to the player reach the client on the game thread. */
    private void toClient(Component msg) {
        server.execute(() -> ClientSide.deliver(msg));
    }

    /** One console line: chat, /command, :wait N, :reload, :quit, else a client command. */
    public void line(String input) {
        String s = input.strip();
        if (s.isEmpty() || stopped) {
            return;
        }
        if (s.startsWith(":")) {
            String[] w = s.split("\\s+");
            switch (w[0]) {
                case ":wait" -> {
                    int n = w.length > 1 && w[1].matches("\\d{1,7}") ? Integer.parseInt(w[1]) : -1;
                    if (n < 0) {
                        print("[host] usage: :wait N");
                    }
                    for (int i = 0; i < n; i++) {
                        tick();
                    }
                }
                case ":reload" -> applyWorld(readWorld());
                case ":quit" -> stop();
                default -> {
                    if (!ClientSide.command(s)) {
                        print("[host] unknown console command: " + w[0]);
                    }
                }
            }
            return;
        }
        // as the chat screen does: spaces normalized, at most 256 characters
        String msg = StringUtils.left(StringUtils.normalizeSpace(s), 256);
        if (msg.startsWith("/")) {
            runCommand(player, msg.substring(1));
            return;
        }
        ServerChatEvent event = new ServerChatEvent(player, msg, Component.m_237113_(msg));
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            for (ServerPlayer p : level.m_6907_()) {
                p.m_213846_(Component.m_237113_("<" + player.m_7755_().getString() + "> ").m_7220_(event.getMessage()));
            }
        }
    }

    /** One tick: queued tasks, server tick START, clock +1, server tick END, client tick. */
    public void tick() {
        server.runAllTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        level.tickTime();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        // The client tick runs on the same thread right after the server tick. In the game, the
        // integrated server ticks on its own thread beside the client.
        ClientSide.tick();
    }

    /** Saves the world's data and unloads the mod (listeners, configs), so a new Host starts clean. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        server.runAllTasks();
        level.m_8895_().m_78151_();
        ((EventBus) MinecraftForge.EVENT_BUS).clear();
        ((EventBus) FMLJavaModLoadingContext.get().getModEventBus()).clear();
        ModLoadingContext.get().reset();
    }

    public boolean stopped() {
        return stopped;
    }

    /** Runs a command (without '/') as the player; errors are told to the player as the game does. */
    public int runCommand(ServerPlayer p, String command) {
        CommandSourceStack source = new CommandSourceStack(p);
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237110_(e.getKey(), e.getArgs()));
            String in = e.getInput();
            int c = Math.min(e.getCursor(), in.length());
            // The context line stays plain gray here. The game also colours the input after the
            // cursor and the here marker red, and lets the line be clicked to suggest the command
            // again.
            source.m_81352_(Component.m_237113_((c > 10 ? "..." : "") + in.substring(Math.max(0, c - 10), c))
                    .m_7220_(Component.m_237113_(in.substring(c)))
                    .m_7220_(Component.m_237115_("command.context.here"))
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.m_81352_(Component.m_237115_("command.failed"));
            return 0;
        }
    }

    public IntegratedServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public ServerLevel level() {
        return level;
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    /** args: [modClass] [--world FILE] [--game-dir DIR]; stdin lines are console input; 20 ticks a second. */
    public static void main(String[] args) throws Exception {
        String modClass = "com.belvarel.BelvaRel";
        Path world = Path.of("stubs/world.json");
        Path gameDir = Path.of(System.getProperty("belvarel.gameDir", "run"));
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--world" -> world = Path.of(args[++i]);
                case "--game-dir" -> gameDir = Path.of(args[++i]);
                default -> modClass = args[i];
            }
        }
        System.setProperty("belvarel.gameDir", gameDir.toString());
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(stdout);
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Host host = new Host(modClass, world, gameDir, stdout);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) {
                    input.add(l);
                }
            } catch (IOException e) {
                LOGGER.warn("console input closed: {}", e.toString());
            }
            input.add(":quit");
        }, "Console input");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!host.stopped()) {
            for (String l; !host.stopped() && (l = input.poll()) != null; ) {
                host.line(l);
            }
            if (host.stopped()) {
                break;
            }
            host.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } else {
                // When a tick runs late, the schedule restarts from now, so the lost time is
                // dropped at once. The game's server loop instead runs the missed ticks back to
                // back to catch up, and skips ticks only when it is far behind.
                next = System.nanoTime();
            }
        }
        System.exit(0);
    }
}
