// Stand-in for org.bukkit.World (the server API): a flat world, solid up to y = 63 with its surface
// material on top and air above, whose blocks can be changed, and which keeps track of loaded chunks.
// Like a real server, it refuses to be read from an asynchronous task.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;

public class World {
    private final String name;
    private final Material surface;
    private final Map<List<Integer>, Material> changed = new ConcurrentHashMap<>();
    private final Set<List<Integer>> loadedChunks = ConcurrentHashMap.newKeySet();

    public World(String name, Material surface) {
        this.name = name;
        this.surface = surface;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /**
     * Blocks are read here whether or not their chunk is loaded, and reading loads no chunk,
     * whereas a real world loads the chunk to read it.
     */
    public Material getType(int x, int y, int z) {
        // The scheduler gives this name to the threads of asynchronous tasks.
        if (Thread.currentThread().getName().equals("async task")) throw new IllegalStateException("Asynchronous world access");
        return changed.getOrDefault(List.of(x, y, z), y > 63 ? Material.AIR : y == 63 ? surface : Material.STONE);
    }

    public void setType(int x, int y, int z, Material type) {
        changed.put(List.of(x, y, z), type);
    }

    /** The y of the highest block at x, z that is not air. */
    public int getHighestBlockYAt(int x, int z) {
        int y = changed.keySet().stream().filter(k -> k.get(0) == x && k.get(2) == z)
                .mapToInt(k -> k.get(1)).reduce(63, Math::max);
        while (getType(x, y, z) == Material.AIR) y--;
        return y;
    }

    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(List.of(x, z));
    }

    public void loadChunk(int x, int z) {
        loadedChunks.add(List.of(x, z));
    }
}
