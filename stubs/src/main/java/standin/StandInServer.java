// Stand-in for a Bukkit server, not a Minecraft server: it loads a plug-in from its plugin.yml,
// runs its ticks and tasks, keeps worlds of empty chunks and players, and takes commands from a console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, PluginManager, BukkitScheduler {

    // Where what senders are sent goes; the console prints it.
    public Consumer<String> out = System.out::println;
    private final File pluginsFolder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.accept(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private volatile long currentTick;
    private boolean running = true;

    public StandInServer(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        StandInServer server = new StandInServer(new File("plugins"));
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            long start = System.currentTimeMillis();
            for (String line; (line = lines.poll()) != null; ) {
                try {
                    server.console(line);
                } catch (RuntimeException e) {
                    server.out.accept("Error: " + e);
                }
            }
            server.tick();
            Thread.sleep(Math.max(0, start + 50 - System.currentTimeMillis()));
        }
    }

    // Loads the plug-in that plugin.yml in this class loader names, as from plugins/, and enables it.
    public void load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugins.add(plugin);
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
    }

    // One console line: move <player> <world> <x> <z>, as <player> <command> [args], stop, or <command> [args].
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "move" -> move(words[1], words[2], Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "as" -> dispatch(players.get(words[1]), words[2], Arrays.copyOfRange(words, 3, words.length));
            case "stop" -> running = false;
            default -> dispatch(console, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private void dispatch(CommandSender sender, String label, String[] args) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) {
                // The boolean result is dropped and no alias, permission or usage from plugin.yml
                // is applied; Bukkit checks the permission and sends the usage message when the
                // executor returns false.
                command.execute(sender, label, args);
                return;
            }
        }
        sender.sendMessage("Unknown command: " + label);
    }

    private void move(String playerName, String worldName, double x, double z) {
        StandInPlayer player = players.computeIfAbsent(playerName, StandInPlayer::new);
        // Worlds exist only once a move names them, and moving loads no chunks; a Bukkit server
        // loads its worlds at startup and itself keeps chunks around players loaded.
        player.location = new Location(worlds.computeIfAbsent(worldName, StandInWorld::new), x, z);
        fire(new PlayerMoveEvent(player));
    }

    private void fire(Object event) {
        handlers.forEach((method, listener) -> {
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    // A failing handler stops the dispatch and reaches the caller; Bukkit logs the
                    // exception and calls the remaining handlers.
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    // Runs one tick: each task that is due, on this thread.
    public void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.next > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.next += task.period;
            } else {
                tasks.remove(task);
            }
            task.runnable.run();
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                // Keyed by method, so a second listener of the same class replaces the first, and
                // priorities are ignored; Bukkit keeps both and orders them by priority.
                handlers.put(method, listener);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Here a period of zero or less means one run; Bukkit repeats a period of zero every tick
        // and runs only negative periods once.
        Task scheduled = new Task(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return new BukkitTask() {
        };
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public String getVersion() {
        return "1.0 (stand-in)";
    }

    @Override
    public String getName() {
        return "StandInServer";
    }

    private static final class Task implements BukkitTask {

        private final Runnable runnable;
        private final long period;
        private long next;

        private Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }

    private final class StandInPlayer implements Player {

        private final String name;
        private Location location;

        private StandInPlayer(String name) {
            this.name = name;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public void sendMessage(String message) {
            out.accept("[" + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission check fails for a player here, whatever the permission's default or
            // operator status would give on Bukkit.
            return false;
        }
    }

    private final class StandInWorld implements World {

        private final String name;
        private final Map<List<Integer>, StandInChunk> chunks = new HashMap<>();

        private StandInWorld(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Chunk getChunkAt(int x, int z) {
            StandInChunk chunk = chunks.computeIfAbsent(List.of(x, z), key -> new StandInChunk(this, x, z));
            chunk.load(true);
            return chunk;
        }

        @Override
        public Chunk[] getLoadedChunks() {
            return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
        }

        @Override
        public List<Player> getPlayers() {
            return players.values().stream().filter(player -> player.location.getWorld() == this).map(Player.class::cast).toList();
        }

        @Override
        public List<Entity> getEntities() {
            return new ArrayList<>(getPlayers());
        }
    }

    private final class StandInChunk implements Chunk {

        private final StandInWorld world;
        private final int x;
        private final int z;
        private boolean loaded;

        private StandInChunk(StandInWorld world, int x, int z) {
            this.world = world;
            this.x = x;
            this.z = z;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public boolean load(boolean generate) {
            // generate is ignored: every chunk loads, whereas Bukkit's load(false) fails for a
            // chunk not yet generated.
            loaded = true;
            return true;
        }

        @Override
        public boolean unload() {
            fire(new ChunkUnloadEvent(this));
            loaded = false;
            return true;
        }

        @Override
        public Entity[] getEntities() {
            return world.getPlayers().stream()
                    .filter(player -> player.getLocation().getBlockX() >> 4 == x && player.getLocation().getBlockZ() >> 4 == z)
                    .toArray(Entity[]::new);
        }

        @Override
        public BlockState[] getTileEntities() {
            // Always empty: no chunk here has tile entities.
            return new BlockState[0];
        }
    }
}
