package cm.chunkmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class ChunkManagerTest {

    /**
     * The registration and permission tests walk this list, so each name must be a command in
     * plugin.yml.
     */
    private static final List<String> COMMANDS = List.of("chunkstatus", "chunkreload", "optimizechunks", "chunkgc", "chunksummary");

    @TempDir
    File dir;
    private final List<String> out = new ArrayList<>();
    private StandInServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer(new File(dir, "plugins"));
        server.out = out::add;
        server.load(getClass().getClassLoader());
    }

    // Runs a console line, then ticks until a sender is sent something; gives it without colour codes.
    private String run(String line) throws InterruptedException {
        out.clear();
        server.console(line);
        // At most 100 rounds of 10 ms, about a second, giving scheduled or asynchronous replies
        // ticks to arrive; an immediate reply skips the loop.
        for (int i = 0; i < 100 && out.isEmpty(); i++) {
            Thread.sleep(10);
            server.tick();
        }
        // Drops each section sign together with the code character after it.
        return String.join("\n", out).replaceAll("\u00A7.", "");
    }

    @Test
    void enablingWritesTheDefaultConfigAndRegistersTheFiveCommands() throws Exception {
        assertTrue(new File(dir, "plugins/ChunkManager/config.yml").isFile());
        for (String command : COMMANDS) {
            String reply = run(command);
            assertFalse(reply.isEmpty() || reply.startsWith("Unknown command"), command);
        }
    }

    @Test
    void movingPreloadsTheChunksWithinTheRadiusAroundThePlayer() {
        // Block 100,-100 lies in chunk 6,-7 (100 >> 4 = 6, floor(-100 / 16) = -7); the default
        // radius 4 spans x 2..10 and z -11..-3, 9 × 9 = 81 chunks.
        server.console("move alice world 100 -100");
        Set<String> loaded = Arrays.stream(Bukkit.getWorlds().get(0).getLoadedChunks())
                .map(chunk -> chunk.getX() + "," + chunk.getZ()).collect(Collectors.toSet());
        assertEquals(81, loaded.size());
        assertTrue(loaded.containsAll(List.of("2,-11", "10,-3", "6,-7")));
    }

    @Test
    void chunkStatusShowsPlayersLoadedChunksAndRadius() throws Exception {
        server.console("move alice world 0 0");
        server.console("move bob world 16 0");
        String status = run("chunkstatus");
        // alice's chunk 0,0 covers x -4..4 and bob's chunk 1,0 covers x -3..5, so the union is 10
        // columns × 9 rows = 90.
        assertTrue(status.contains("Online players: 2\nTotal loaded chunks: 90\n"), status);
        assertTrue(status.contains("Dynamic radius: 4"), status);
        // Quick ticks and a normal heap of over 75 MB, far below 60% of the maximum, let the radius grow
        byte[] heap = new byte[100 << 20];
        for (int i = 0; i < 200; i++) {
            server.tick();
        }
        assertTrue(run("chunkstatus").contains("Dynamic radius: 5"), heap.length + " bytes held");
    }

    @Test
    void chunkReloadReadsTheChangedRadius() throws Exception {
        Path config = dir.toPath().resolve("plugins/ChunkManager/config.yml");
        // Relies on the default config holding exactly this text; otherwise nothing changes and
        // the radius check fails.
        Files.writeString(config, Files.readString(config).replace("chunk-loading-radius: 4", "chunk-loading-radius: 6"));
        assertEquals("Configuration reloaded.", run("chunkreload"));
        assertTrue(run("chunkstatus").contains("Dynamic radius: 6"));
    }

    @Test
    void optimizeChunksReportsAfterItsAsynchronousPart() throws Exception {
        server.console("move alice world 0 0");
        String report = run("optimizechunks");
        // (?s) lets .* cross lines; alice's 81 preloaded chunks are the only ones, and none is
        // expected to be unloaded.
        assertTrue(report.matches("(?s).*Unloaded chunks: 0\nCurrent memory usage: [\\d.]+ MB\nCurrent average tick time: [\\d.]+ ms.*"), report);
    }

    @Test
    void chunkGcReportsTheMemoryFreed() throws Exception {
        String report = run("chunkgc");
        Matcher values = Pattern.compile("before GC: ([\\d.]+) MB\nMemory after GC: ([\\d.]+) MB\nFreed memory: ([\\d.]+) MB").matcher(report);
        assertTrue(values.find(), report);
        double before = Double.parseDouble(values.group(1));
        double after = Double.parseDouble(values.group(2));
        // The numbers are parsed from rounded text, so the freed figure is matched within 0.02
        // rather than exactly.
        assertEquals(Math.abs(before - after), Double.parseDouble(values.group(3)), 0.02);
    }

    @Test
    void chunkSummaryGivesOneBlockPerWorld() throws Exception {
        server.console("move alice world 0 0");
        server.console("move bob world 160 0");
        server.console("move carol world_nether 0 0");
        String summary = run("chunksummary");
        assertTrue(summary.contains("World: world\nLoaded chunks: 162\nActive chunks: 2\nTotal entities: 2\nTotal tile entities: 0\n"
                + "Total players: 2\nTotal loaded entities: 2\nTotal tile entities in world: 0\n"), summary);
        assertTrue(summary.contains("World: world_nether\nLoaded chunks: 81\nActive chunks: 1\nTotal entities: 1\n"), summary);
    }

    @Test
    void aPlayerWithoutPermissionIsRefusedEachCommand() throws Exception {
        server.console("move alice world 0 0");
        for (String command : COMMANDS) {
            assertEquals("[alice] You do not have permission to use this command.", run("as alice " + command), command);
        }
    }
}
