package standin;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Paper server, which can't be had here. It loads the plugin jars of plugins/, ticks
 * 20 times a second, listens on the game port with a plain handler standing for the game protocol,
 * and plays the players and their clients. Each console line is a server command run as the console,
 * or one of: join NAME [op], perm NAME PERMISSION, quit NAME, as NAME COMMAND, tab NAME PARTIAL,
 * send NAME TEXT, pack NAME STATUS, wait TICKS, stop. Everything that reaches a player is printed on
 * one line, components as MiniMessage.
 */
public final class StandInServer implements Server {

    private final File folder;
    private final PrintStream out;
    private final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    private final Queue<Runnable> mainThread = new ConcurrentLinkedQueue<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Properties properties = new Properties();
    private final Scheduler scheduler = new Scheduler(this);
    private final Events events = new Events(this);
    private final Commands commands = new Commands();
    private final Network network = new Network(this);
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender consoleSender = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("[console] " + mini(message));
        }
    };
    private volatile long ticks;
    private long waitUntil;
    private boolean running = true;

    public StandInServer(File folder, InputStream in, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) console.add(line);
            } catch (IOException ignored) {
            }
            console.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
    }

    public static void main(String[] args) {
        new StandInServer(new File("."), System.in, System.out).run();
    }

    /** Runs until stop, or the end of the console's input. */
    public void run() {
        Bukkit.setServer(this);
        File settings = new File(folder, "server.properties");
        if (settings.isFile()) {
            try (Reader reader = java.nio.file.Files.newBufferedReader(settings.toPath())) {
                properties.load(reader);
            } catch (IOException e) {
                print("[server] server.properties could not be read (" + e + ")");
            }
        }
        network.bind(getIp(), getPort());
        loadPlugins();
        print("[server] Done, listening on " + getIp() + ":" + getPort());
        long next = System.nanoTime();
        while (running) {
            for (Runnable task; (task = mainThread.poll()) != null; ) task.run();
            while (running && ticks >= waitUntil && !console.isEmpty()) command(console.poll());
            scheduler.tick(ticks);
            ticks++;
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        // Plugins are disabled in load order here; Bukkit disables them in reverse.
        for (JavaPlugin plugin : plugins) disable(plugin);
        network.stop();
        print("[server] Stopped");
    }

    private void loadPlugins() {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        // Plugins load in file name order, and plugin.yml's depend, softdepend and loadbefore
        // entries are not read, unlike on Paper.
        Arrays.sort(jars);
        for (File jar : jars) {
            Map<?, ?> yml;
            try (JarFile file = new JarFile(jar)) {
                yml = new Yaml().load(file.getInputStream(file.getEntry("plugin.yml")));
            } catch (IOException | RuntimeException e) {
                print("[server] " + jar.getName() + " has no readable plugin.yml (" + e + ")");
                continue;
            }
            String name = String.valueOf(yml.get("name"));
            String version = String.valueOf(yml.get("version"));
            JavaPlugin plugin = null;
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                plugin = (JavaPlugin) loader.loadClass(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
                plugin.init(this, jar, new File(jar.getParentFile(), name), (PluginMeta) () -> version,
                        logger(name), lifecycle());
                print("[server] Enabling " + name + " v" + version);
                plugin.onEnable();
                plugins.add(plugin);
            } catch (Throwable e) {
                print("[server] Error enabling " + name + ": " + e);
                e.printStackTrace(out);
                if (plugin != null) disable(plugin);
            }
        }
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.onDisable();
        } catch (RuntimeException e) {
            print("[server] Error disabling a plugin: " + e);
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private LifecycleEventManager<JavaPlugin> lifecycle() {
        return new LifecycleEventManager<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> void registerEventHandler(LifecycleEventType<E> type, LifecycleEventHandler<? super E> handler) {
                // Only COMMANDS is handled, and its handler runs at once while the plugin enables;
                // Paper runs it later, once commands are being registered, and again on each
                // reload. Other event types are dropped here.
                if (type == LifecycleEvents.COMMANDS) handler.run((E) (ReloadableRegistrarEvent<Commands>) () -> commands);
            }
        };
    }

    private void command(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
                case "perm" -> player(words[1]).permissions.add(words[2]);
                case "quit" -> {
                    StandInPlayer player = player(words[1]);
                    events.call(new PlayerQuitEvent(player));
                    players.remove(player.getName().toLowerCase(Locale.ROOT));
                    print("[server] " + player.getName() + " left");
                }
                case "as" -> dispatch(player(words[1]), words[2]);
                case "tab" -> player(words[1]).print("tab: " + complete(player(words[1]), words[2]));
                case "send" -> player(words[1]).send(words.length > 2 ? words[2] : "");
                case "pack" -> player(words[1]).status(
                        PlayerResourcePackStatusEvent.Status.valueOf(words[2].toUpperCase(Locale.ROOT)));
                case "wait" -> waitUntil = ticks + Long.parseLong(words[1]);
                case "stop" -> running = false;
                default -> dispatch(consoleSender, line.strip());
            }
        } catch (RuntimeException e) {
            print("[server] " + line + ": " + e);
        }
    }

    private void join(String name, boolean op) {
        StandInPlayer player = new StandInPlayer(this, name, op);
        players.put(name.toLowerCase(Locale.ROOT), player);
        print("[server] " + name + " joined");
        events.call(new PlayerJoinEvent(player));
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException("no player named " + name);
        return player;
    }

    /** Runs a command line as the sender, as Brigadier would. */
    private void dispatch(CommandSender sender, String input) {
        CommandSourceStack source = () -> sender;
        String text = input.startsWith("/") ? input.substring(1) : input;
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<CommandSourceStack> node = walk(source, text, arguments);
        if (node == null || node.getCommand() == null) {
            sender.sendMessage(Component.text("Unknown or incomplete command: " + text, NamedTextColor.RED));
            return;
        }
        node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** The node the whole text leads to, the arguments parsed on the way; null when it leads nowhere. */
    private CommandNode<CommandSourceStack> walk(CommandSourceStack source, String text, Map<String, Object> arguments) {
        String[] first = text.split(" ", 2);
        CommandNode<CommandSourceStack> node = commands.root(first[0]);
        String rest = first.length > 1 ? first[1].stripLeading() : "";
        while (node != null && node.canUse(source) && !rest.isEmpty()) {
            CommandNode<CommandSourceStack> next = null;
            for (CommandNode<CommandSourceStack> child : node.getChildren()) {
                // The first usable child that takes the next word wins, with no backtracking;
                // Brigadier prefers a matching literal over argument nodes and tries each
                // candidate.
                String part = child.getType() == null ? rest.split(" ", 2)[0] : child.getType().take(rest);
                if (child.canUse(source) && (child.getType() != null || part.equals(child.getName()))) {
                    if (child.getType() != null) arguments.put(child.getName(), part);
                    rest = rest.substring(part.length()).stripLeading();
                    next = child;
                    break;
                }
            }
            node = next;
        }
        return node != null && node.canUse(source) ? node : null;
    }

    /** What a player would be offered for the last word of a partly typed command. */
    private List<String> complete(Player player, String text) {
        CommandSourceStack source = () -> player;
        int space = text.lastIndexOf(' ');
        Map<String, Object> arguments = new HashMap<>();
        // Text with no space gets no suggestions here, where a real client would be offered the
        // matching command names.
        CommandNode<CommandSourceStack> node = space < 0 ? null : walk(source, text.substring(0, space), arguments);
        List<String> offered = new ArrayList<>();
        if (node == null) return offered;
        String typed = text.substring(space + 1);
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child.getType() == null && child.getName().startsWith(typed)) offered.add(child.getName());
            if (child.getCustomSuggestions() != null) {
                offered.addAll(child.getCustomSuggestions().getSuggestions(new CommandContext<>(source, arguments),
                        new SuggestionsBuilder(text, space + 1)).join().getList());
            }
        }
        return offered;
    }

    /** Runs a task on the main thread at the start of the next tick. */
    void post(Runnable task) {
        mainThread.add(task);
    }

    long gameTime() {
        return ticks;
    }

    Events events() {
        return events;
    }

    void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    static String mini(Component component) {
        return MiniMessage.miniMessage().serialize(component);
    }

    /** Where SamePortHttp looks for the game's listener, as on a real server. */
    public StandInServer getServer() {
        return this;
    }

    public Network getConnection() {
        return network;
    }

    @Override
    public Events getPluginManager() {
        return events;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public Player getPlayer(java.util.UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public String getIp() {
        return properties.getProperty("server-ip", "127.0.0.1");
    }

    @Override
    public int getPort() {
        return Integer.parseInt(properties.getProperty("server-port", "25565").trim());
    }
}
