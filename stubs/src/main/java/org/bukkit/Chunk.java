// Stand-in for the Bukkit API, not Bukkit's code: only what ChunkManager and bStats call.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public interface Chunk {

    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    boolean load(boolean generate);

    boolean unload();

    Entity[] getEntities();

    BlockState[] getTileEntities();
}
