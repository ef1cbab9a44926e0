/*
 * Keeps chunks around online players loaded: each player move queues the unloaded chunks within a
 * radius, and a repeating task loads a capped number of them per tick on the main thread. Other
 * repeating tasks release queued chunks that no player is within three chunks of, expire
 * timestamped cache entries, track an average tick interval and step the preload radius up or down
 * by tick time and heap use. The queue, the keep set and the cache are shared by the move and
 * unload listeners and by these tasks. Five admin commands report status, reload settings and
 * language text, force an unload pass, request garbage collection or summarise each world.
 */
package cm.chunkmanager;

import org.bstats.bukkit.Metrics;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class ChunkManager extends JavaPlugin implements Listener, TabCompleter {

    /**
     * Chunks waiting to be loaded; filled by preloadChunksAround and onChunkUnload, drained at
     * most maxChunksToLoad per tick by the loader task.
     */
    private final ConcurrentLinkedQueue<Chunk> chunkQueue = new ConcurrentLinkedQueue<>();
    /**
     * Chunks this plugin has queued and means to keep; membership stops a chunk from being queued
     * twice, and the unloader task walks this set to decide what to release.
     */
    private final Set<Chunk> chunksToKeepLoaded = ConcurrentHashMap.newKeySet();
    /**
     * Maps a chunk to the millisecond time it was loaded or unloaded, in insertion order;
     * re-putting an existing key keeps its original position.
     */
    private final Map<Chunk, Long> chunkCache = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Chunk, Long> eldest) {
            // Checked after every put, using the current maxCacheSize, so a reloaded limit applies
            // from the next insert; with a limit of 0 each new entry is evicted at once.
            return size() > maxCacheSize;
        }
    };
    /**
     * Formats with at most two decimals, so 51.0 prints as "51" and 3.14159 as "3.14".
     */
    private final DecimalFormat df = new DecimalFormat("#.##");
    private int cacheExpirationTime;
    private int maxChunksToLoad;
    private int dynamicRadius;
    private int maxCacheSize;
    /**
     * Start time for the first interval measured by the tick-time updater.
     */
    private long lastTickTime = System.currentTimeMillis();
    /**
     * Starts at 50 ms, the interval between ticks at 20 ticks per second, so the radius monitor
     * sees a neutral value before real samples build up.
     */
    private double averageTickTime = 50.0;
    private FileConfiguration lang;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml first so the reads in loadConfigValues find the keys.
        saveDefaultConfig();
        // Settings must be loaded before the tasks below start, since every task reads these
        // fields.
        loadConfigValues();
        loadLanguageFile();
        getServer().getPluginManager().registerEvents(this, this);
        // requireNonNull makes enabling fail if a command is missing from the plugin descriptor,
        // rather than failing later on first use.
        Objects.requireNonNull(this.getCommand("chunkstatus")).setExecutor(this);
        Objects.requireNonNull(this.getCommand("chunkstatus")).setTabCompleter(this);
        Objects.requireNonNull(this.getCommand("chunkreload")).setExecutor(this);
        Objects.requireNonNull(this.getCommand("chunkreload")).setTabCompleter(this);
        Objects.requireNonNull(this.getCommand("optimizechunks")).setExecutor(this);
        Objects.requireNonNull(this.getCommand("optimizechunks")).setTabCompleter(this);
        Objects.requireNonNull(this.getCommand("chunkgc")).setExecutor(this);
        Objects.requireNonNull(this.getCommand("chunkgc")).setTabCompleter(this);
        Objects.requireNonNull(this.getCommand("chunksummary")).setExecutor(this);
        Objects.requireNonNull(this.getCommand("chunksummary")).setTabCompleter(this);

        // Starting order does not matter between these tasks; each only touches the shared
        // collections from scheduled main-thread runs, apart from the brief async wrappers of the
        // commands.
        startChunkLoaderTask();
        startChunkUnloaderTask();
        startCacheCleanerTask();
        startTickTimeUpdater();
        startPerformanceMonitor();

        int pluginId = 22592;
        // Registers bStats metrics under this plugin id.
        new Metrics(this, pluginId);
    }

    private void loadConfigValues() {
        FileConfiguration config = getConfig();
        // getInt returns 0 for a missing key, which for max-chunks-to-load means the loader task
        // never loads anything.
        cacheExpirationTime = config.getInt("cache-expiration-time");
        maxChunksToLoad = config.getInt("max-chunks-to-load");
        dynamicRadius = config.getInt("chunk-loading-radius");
        maxCacheSize = config.getInt("max-cache-size");
        // Level.parse accepts names such as INFO or FINE and throws for an unknown name; a missing
        // key fails in requireNonNull.
        getLogger().setLevel(Level.parse(Objects.requireNonNull(config.getString("logging-level"))));
    }

    private void loadLanguageFile() {
        // Falls back to "en"; the file is read from the plugin jar at lang/<language>.yml, and a
        // language with no bundled file makes requireNonNull throw.
        String language = getConfig().getString("language", "en");
        lang = YamlConfiguration.loadConfiguration(Objects.requireNonNull(getTextResource("lang/" + language + ".yml")));
    }

    private String getLangMessage(String key) {
        // A key absent from the language file yields readable fallback text instead of null; &
        // colour codes are translated after lookup.
        return ChatColor.translateAlternateColorCodes('&', lang.getString(key, "Missing message for: " + key));
    }

    private String getLangMessage(String key, Map<String, String> placeholders) {
        String message = lang.getString(key, "Missing message for: " + key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Replaces every %key% occurrence, e.g. {"size": "12"} turns "Queue: %size%" into
            // "Queue: 12"; translation runs after substitution, so & codes inside values are also
            // coloured.
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Each of the five commands needs chunkmanager.admin; handled commands return true even
        // when denied so Bukkit does not print the usage text.
        if (command.getName().equalsIgnoreCase("chunkstatus")) {
            if (sender.hasPermission("chunkmanager.admin")) {
                displayChunkInfo(sender);
            } else {
                sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
            }
            return true;
        }
        if (command.getName().equalsIgnoreCase("chunkreload")) {
            if (sender.hasPermission("chunkmanager.admin")) {
                reloadConfigValues(sender);
            } else {
                sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
            }
            return true;
        }
        if (command.getName().equalsIgnoreCase("optimizechunks")) {
            if (sender.hasPermission("chunkmanager.admin")) {
                optimizeChunks(sender);
            } else {
                sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
            }
            return true;
        }
        if (command.getName().equalsIgnoreCase("chunkgc")) {
            if (sender.hasPermission("chunkmanager.admin")) {
                runChunkGC(sender);
            } else {
                sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
            }
            return true;
        }
        if (command.getName().equalsIgnoreCase("chunksummary")) {
            if (sender.hasPermission("chunkmanager.admin")) {
                generateChunkSummary(sender);
            } else {
                sender.sendMessage(ChatColor.RED + getLangMessage("no-permission"));
            }
            return true;
        }
        // Only reached for commands this plugin did not register to itself.
        return false;
    }

    private void reloadConfigValues(CommandSender sender) {
        // Re-reads config.yml from disk, then re-derives every field; this also resets
        // dynamicRadius to the configured value, discarding changes made by the performance
        // monitor.
        reloadConfig();
        loadConfigValues();
        // The confirmation below is read after the language reload, so it appears in the newly
        // chosen language.
        loadLanguageFile();
        sender.sendMessage(ChatColor.AQUA + getLangMessage("config-reloaded"));
        getLogger().info(getLangMessage("config-reloaded"));
    }

    private void displayChunkInfo(CommandSender sender) {
        int queueSize = chunkQueue.size();
        int loadedChunksSize = chunksToKeepLoaded.size();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        int totalLoadedChunks = getTotalLoadedChunks();
        double averageTickTime = getAverageTickTime();
        MemoryUsage memoryUsage = getMemoryUsage();
        int dynamicRadius = getDynamicRadius();

        sender.sendMessage(ChatColor.GRAY + "----- " + ChatColor.AQUA + "ChunkManager Info" + ChatColor.GRAY + " -----");
        // The values were captured above so every line reports one consistent moment.
        sender.sendMessage(ChatColor.AQUA + getLangMessage("chunks-in-queue", Collections.singletonMap("size", String.valueOf(queueSize))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("chunks-kept-loaded", Collections.singletonMap("size", String.valueOf(loadedChunksSize))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("online-players", Collections.singletonMap("count", String.valueOf(onlinePlayers))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("total-loaded-chunks", Collections.singletonMap("count", String.valueOf(totalLoadedChunks))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("average-tick-time", Collections.singletonMap("time", df.format(averageTickTime))));
        // Divides bytes by 1048576 to give MiB, e.g. 536870912 bytes shows as 512.
        sender.sendMessage(ChatColor.AQUA + getLangMessage("heap-memory-usage", Collections.singletonMap("usage", df.format(memoryUsage.getUsed() / 1048576.0))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("non-heap-memory-usage", Collections.singletonMap("usage", df.format(getNonHeapMemoryUsage().getUsed() / 1048576.0))));
        sender.sendMessage(ChatColor.AQUA + getLangMessage("dynamic-radius", Collections.singletonMap("radius", String.valueOf(dynamicRadius))));
        sender.sendMessage(ChatColor.GRAY + "---------------------------------");
    }

    private int getTotalLoadedChunks() {
        // Sums the loaded-chunk arrays of every world, including chunks this plugin never queued.
        return Bukkit.getWorlds().stream().mapToInt(world -> world.getLoadedChunks().length).sum();
    }

    private double getAverageTickTime() {
        return averageTickTime;
    }

    private MemoryUsage getMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    }

    private MemoryUsage getNonHeapMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
    }

    private void startTickTimeUpdater() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                // Runs every tick, so timeSpent is the wall-clock gap between consecutive runs,
                // about 50 ms at full speed.
                long timeSpent = currentTime - lastTickTime;
                // Moving average of the milliseconds between ticks
                averageTickTime = (averageTickTime * 19 + timeSpent) / 20.0;
                lastTickTime = currentTime;
            }
        }.runTaskTimer(ChunkManager.this, 1, 1);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Fires for every move event, including head turns, so the queue and cache checks below
        // run often.
        preloadChunksAround(player.getLocation());
    }

    private void preloadChunksAround(Location location) {
        int radius = getDynamicRadius();
        World world = location.getWorld();
        if (world == null) return;

        // Shifting right by 4 turns a block coordinate into a chunk coordinate, flooring
        // negatives: block 17 gives chunk 1 and block -1 gives chunk -1.
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;

        // Covers a square of (2r+1)^2 chunks; radius 3 checks 49 chunks.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                Chunk chunk = world.getChunkAt(centerX + x, centerZ + z);
                // Only a chunk that is unloaded and not already queued or kept is queued, so
                // repeated moves over the same area add nothing new.
                if (!chunk.isLoaded() && !chunkQueue.contains(chunk) && !chunksToKeepLoaded.contains(chunk)) {
                    chunkQueue.add(chunk);
                    chunksToKeepLoaded.add(chunk);
                } else if (chunkCache.containsKey(chunk)) {
                    chunkCache.remove(chunk);
                }
            }
        }
    }

    private int getDynamicRadius() {
        return dynamicRadius;
    }

    private void startChunkLoaderTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                int chunksLoaded = 0;
                // Caps the work per tick at maxChunksToLoad; with a cap of 8 and 20 queued chunks,
                // 8 are scheduled this tick and 12 stay queued.
                while (chunksLoaded < maxChunksToLoad && !chunkQueue.isEmpty()) {
                    Chunk chunk = chunkQueue.poll();
                    if (chunk != null) {
                        // Each load is scheduled as its own main-thread task, so the count below
                        // tracks scheduled loads, not completed ones.
                        Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                            try {
                                // Re-checked because the chunk may have loaded between queueing
                                // and this task running.
                                if (!chunk.isLoaded()) {
                                    // The true argument lets the chunk be generated if it does not
                                    // exist yet.
                                    chunk.load(true);
                                    // Records when the chunk was loaded; this put may evict the
                                    // oldest entry once the cache exceeds maxCacheSize.
                                    chunkCache.put(chunk, System.currentTimeMillis());
                                }
                            } catch (Exception e) {
                                getLogger().severe(getLangMessage("chunk-load-failed", Collections.singletonMap("chunk", chunk.toString())));
                            }
                        });
                        chunksLoaded++;
                    }
                }
            }
        }.runTaskTimer(ChunkManager.this, 1, 1);
    }

    private void startChunkUnloaderTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Iterates over a copy so removals below change the live set without affecting
                // this loop.
                Set<Chunk> loadedChunks = new HashSet<>(chunksToKeepLoaded);
                for (Chunk chunk : loadedChunks) {
                    boolean shouldUnload = true;
                    // A player within three chunks in either axis keeps the chunk, whatever the
                    // current dynamic radius.
                    for (Player player : chunk.getWorld().getPlayers()) {
                        if (isChunkNearby(chunk, player.getLocation())) {
                            shouldUnload = false;
                            break;
                        }
                    }
                    if (shouldUnload && chunk.isLoaded()) {
                        try {
                            // Removing from the keep set before unload() means that if
                            // ChunkUnloadEvent fires for this chunk, onChunkUnload caches it
                            // instead of queueing it again.
                            chunksToKeepLoaded.remove(chunk);
                            chunk.unload();
                        } catch (Exception e) {
                            getLogger().severe(getLangMessage("chunk-unload-failed", Collections.singletonMap("chunk", chunk.toString())));
                        }
                    }
                }
            }
        }.runTaskTimer(ChunkManager.this, 100L, 100L); // Check every 5 seconds
    }

    private void startCacheCleanerTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                // cacheExpirationTime is compared with millisecond differences, so it is in
                // milliseconds: with 60000, an entry stamped 70000 ms ago is removed.
                chunkCache.entrySet().removeIf(entry -> currentTime - entry.getValue() > cacheExpirationTime);
            }
        }.runTaskTimer(ChunkManager.this, 600L, 600L); // Clean cache every 30 seconds
    }

    private boolean isChunkNearby(Chunk chunk, Location playerLocation) {
        // Converts the player position to chunk coordinates the same way as preloadChunksAround.
        int playerX = playerLocation.getBlockX() >> 4;
        int playerZ = playerLocation.getBlockZ() >> 4;
        int chunkX = chunk.getX();
        int chunkZ = chunk.getZ();
        int distanceX = chunkX - playerX;
        int distanceZ = chunkZ - playerZ;
        // Tests a 7x7 chunk square centred on the player: a player in chunk 2 reaches chunks -1
        // through 5, so chunk 5 is nearby and chunk 6 is not.
        return distanceX >= -3 && distanceX <= 3 && distanceZ >= -3 && distanceZ <= 3;
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // A chunk still marked as kept is being unloaded by something other than this plugin's
        // unloader, so it is queued for loading again.
        if (chunksToKeepLoaded.contains(event.getChunk())) {
            // After this removal the chunk is queued but no longer kept, so the unloader task
            // ignores it and preloadChunksAround may queue it once more.
            chunksToKeepLoaded.remove(event.getChunk());
            chunkQueue.add(event.getChunk());
        } else if (!chunkCache.containsKey(event.getChunk())) {
            // Chunks not already cached get an unload timestamp; existing entries keep their first
            // time and position.
            chunkCache.put(event.getChunk(), System.currentTimeMillis());
        }
    }

    private void startPerformanceMonitor() {
        new BukkitRunnable() {
            @Override
            public void run() {
                adjustSettingsBasedOnPerformance();
            }
        }.runTaskTimer(ChunkManager.this, 200L, 200L); // Adjust settings every 10 seconds
    }

    private void adjustSettingsBasedOnPerformance() {
        double currentTickTime = getAverageTickTime();
        // Heap use as a percentage of the maximum heap, e.g. 3 GiB used of 4 GiB gives 75.
        double memoryUsage = getMemoryUsage().getUsed() * 100.0 / getMemoryUsage().getMax();

        // Adjust the radius based on tick time and memory usage
        if (currentTickTime > 50 || memoryUsage > 75) {
            // Performance is poor, reduce radius to improve performance
            if (dynamicRadius > 3) {
                // Lowers by one step per 10-second run and never below 3; a tick average of 52 ms
                // with radius 5 gives 4.
                dynamicRadius--;
                getLogger().info(getLangMessage("radius-reduced", Collections.singletonMap("radius", String.valueOf(dynamicRadius))));
            }
        } else if (currentTickTime < 40 && memoryUsage < 60) {
            // Performance is good, increase radius to load more chunks
            if (dynamicRadius < 6) {
                // Raises by one step only while tick time is under 40 ms and heap under 60%, and
                // never above 6; between the two bands the radius stays as it is.
                dynamicRadius++;
                getLogger().info(getLangMessage("radius-increased", Collections.singletonMap("radius", String.valueOf(dynamicRadius))));
            }
        }
    }

    private void optimizeChunks(CommandSender sender) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // The async wrapper only hands the work to the main thread, so the unload pass and
                // the chunk and player reads all run there.
                Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                    int unloadedChunks = 0;
                    Set<Chunk> loadedChunks = new HashSet<>(chunksToKeepLoaded);

                    // Applies the same nearby-player rule as the unloader task, but counts the
                    // chunks it releases for the report.
                    for (Chunk chunk : loadedChunks) {
                        boolean shouldUnload = true;
                        for (Player player : chunk.getWorld().getPlayers()) {
                            if (isChunkNearby(chunk, player.getLocation())) {
                                shouldUnload = false;
                                break;
                            }
                        }

                        // Chunks that are already unloaded stay in the keep set and are not
                        // counted.
                        if (shouldUnload && chunk.isLoaded()) {
                            try {
                                chunksToKeepLoaded.remove(chunk);
                                chunk.unload();
                                unloadedChunks++;
                            } catch (Exception e) {
                                getLogger().severe(getLangMessage("chunk-unload-failed", Collections.singletonMap("chunk", chunk.toString())));
                            }
                        }
                    }

                    // Calculate memory usage and other metrics
                    double memoryUsage = getMemoryUsage().getUsed() / 1048576.0;
                    double averageTickTime = getAverageTickTime();

                    // Create a map for placeholders
                    Map<String, String> placeholders = new HashMap<>();
                    // One placeholder map feeds all four messages below, each picking the keys its
                    // template names.
                    placeholders.put("unloaded_chunks", String.valueOf(unloadedChunks));
                    placeholders.put("memory_usage", df.format(memoryUsage));
                    placeholders.put("average_tick_time", df.format(averageTickTime));

                    // Send formatted message to the sender
                    sender.sendMessage(ChatColor.GRAY + "----- " + ChatColor.AQUA + "Chunk Optimization" + ChatColor.GRAY + " -----");
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("unloaded-chunks", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("current-memory-usage", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("current-average-tick-time", placeholders));
                    sender.sendMessage(ChatColor.GRAY + "---------------------------------");

                    // Log the optimization details
                    getLogger().info(getLangMessage("chunk-optimization-complete", placeholders));
                });
            }
        }.runTaskAsynchronously(ChunkManager.this);
    }

    private void runChunkGC(CommandSender sender) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Read on the async thread right before the collection request, so the figure is
                // not affected by it.
                double beforeGC = getMemoryUsage().getUsed() / 1048576.0; // Calculate before GC before calling System.gc()
                // System.gc() is only a request; the JVM may collect little or nothing.
                System.gc();
                Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                    // Read on the main thread in a later tick, so other allocation may also shift
                    // the figure.
                    double afterGC = getMemoryUsage().getUsed() / 1048576.0;
                    // Math.abs keeps the reported figure non-negative even when usage grew, e.g.
                    // 800 before and 820 after reports 20.
                    double freedMemory = Math.abs(beforeGC - afterGC);

                    // Create a map for placeholders
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("before_gc", df.format(beforeGC));
                    placeholders.put("after_gc", df.format(afterGC));
                    placeholders.put("freed_memory", df.format(freedMemory));

                    // Send formatted message to the sender
                    sender.sendMessage(ChatColor.GRAY + "----- " + ChatColor.AQUA + "Garbage Collection" + ChatColor.GRAY + " -----");
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("memory-before-gc", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("memory-after-gc", placeholders));
                    sender.sendMessage(ChatColor.AQUA + getLangMessage("freed-memory", placeholders));
                    sender.sendMessage(ChatColor.GRAY + "---------------------------------");

                    // Log the garbage collection process
                    getLogger().info(getLangMessage("garbage-collection-complete", placeholders));
                });
            }
        }.runTaskAsynchronously(ChunkManager.this);
    }

    private void generateChunkSummary(CommandSender sender) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // All world, chunk and entity reads run on the main thread; the async task only
                // schedules them.
                Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                    StringBuilder summary = new StringBuilder();

                    summary.append(ChatColor.GRAY).append("----- ").append(ChatColor.AQUA).append("Chunk Summary").append(ChatColor.GRAY).append(" -----\n");

                    for (World world : Bukkit.getWorlds()) {
                        summary.append(ChatColor.AQUA).append(getLangMessage("world-name", Collections.singletonMap("world", world.getName()))).append("\n");
                        summary.append(ChatColor.AQUA).append(getLangMessage("loaded-chunks", Collections.singletonMap("count", String.valueOf(world.getLoadedChunks().length)))).append("\n");

                        int totalEntities = 0;
                        int totalTileEntities = 0;
                        int activeChunks = 0;

                        // Walks each loaded chunk once to total entities and tile entities and to
                        // count chunks holding at least one of either.
                        for (Chunk chunk : world.getLoadedChunks()) {
                            int entitiesInChunk = chunk.getEntities().length;
                            int tileEntitiesInChunk = chunk.getTileEntities().length;

                            totalEntities += entitiesInChunk;
                            totalTileEntities += tileEntitiesInChunk;

                            if (entitiesInChunk > 0 || tileEntitiesInChunk > 0) {
                                activeChunks++;
                            }
                        }

                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("active_chunks", String.valueOf(activeChunks));
                        placeholders.put("total_entities", String.valueOf(totalEntities));
                        placeholders.put("total_tile_entities", String.valueOf(totalTileEntities));

                        summary.append(ChatColor.AQUA).append(getLangMessage("active-chunks", placeholders)).append("\n");
                        summary.append(ChatColor.AQUA).append(getLangMessage("total-entities", placeholders)).append("\n");
                        summary.append(ChatColor.AQUA).append(getLangMessage("total-tile-entities", placeholders)).append("\n");

                        int totalPlayers = world.getPlayers().size();
                        // Counts the world's entity list directly, which may differ from the
                        // per-chunk total above.
                        int totalLoadedEntities = world.getEntities().size();
                        // Sums tile entities over a fresh loaded-chunk array, so chunks loaded or
                        // unloaded since the loop above can change this total.
                        int totalTileEntitiesWorld = Arrays.stream(world.getLoadedChunks()).mapToInt(c -> c.getTileEntities().length).sum();

                        // Added to the same map, so these later messages see both the per-chunk
                        // and the world-wide values.
                        placeholders.put("total_players", String.valueOf(totalPlayers));
                        placeholders.put("total_loaded_entities", String.valueOf(totalLoadedEntities));
                        placeholders.put("total_tile_entities_world", String.valueOf(totalTileEntitiesWorld));

                        summary.append(ChatColor.AQUA).append(getLangMessage("total-players", placeholders)).append("\n");
                        summary.append(ChatColor.AQUA).append(getLangMessage("total-loaded-entities", placeholders)).append("\n");
                        summary.append(ChatColor.AQUA).append(getLangMessage("total-tile-entities-world", placeholders)).append("\n\n");
                    }

                    summary.append(ChatColor.GRAY).append("---------------------------------");
                    // The summary is sent as a single message with newline separators, not one
                    // line at a time.
                    sender.sendMessage(summary.toString());

                    getLogger().info(getLangMessage("chunk-summary-generated"));
                });
            }
        }.runTaskAsynchronously(ChunkManager.this);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning null lets Bukkit fall back to its default completion, the names of online
        // players.
        return null;
    }
}
