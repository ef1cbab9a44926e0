// Stand-in for the Bukkit API, not Bukkit's code: only what ChunkManager and bStats call.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {

    String getName();

    Chunk getChunkAt(int x, int z);

    Chunk[] getLoadedChunks();

    List<Player> getPlayers();

    List<Entity> getEntities();
}
