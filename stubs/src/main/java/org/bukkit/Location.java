// Stand-in for the Bukkit API, not Bukkit's code: only what ChunkManager and bStats call.
package org.bukkit;

public class Location {

    private final World world;
    private final double x;
    private final double z;

    /**
     * Bukkit's constructors also take y.
     */
    public Location(World world, double x, double z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }
}
