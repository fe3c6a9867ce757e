// Stand-in for org.bukkit.Material (the server API): the materials Essentials999 names, and those of the flat worlds.
package org.bukkit;

public enum Material {
    /**
     * Only the materials named here exist, whereas the real enum holds every block and item.
     */
    AIR, STONE, GRASS_BLOCK, DIRT, SAND, GRAVEL, COBBLESTONE, OAK_PLANKS, BEDROCK, NETHERRACK, END_STONE,
    TERRACOTTA, CLAY, DEEPSLATE, SANDSTONE, MYCELIUM, PODZOL, SOUL_SAND, SOUL_SOIL, BASALT, BLACKSTONE,
    POLISHED_BLACKSTONE, QUARTZ_BLOCK, OBSIDIAN, COPPER_BLOCK, ENCHANTING_TABLE, BOOKSHELF,
    LAVA, WATER, CACTUS, FIRE, SOUL_FIRE, MAGMA_BLOCK, SWEET_BERRY_BUSH, COBWEB, POWDER_SNOW, WHITE_CARPET,
    OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES, DARK_OAK_LEAVES,
    RED_BED, GREEN_WOOL, RED_WOOL, BLACK_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    CLOCK, COMPASS, ENDER_PEARL, DIAMOND_SWORD;

    /** Whether a block of this material stops a player: not air, fluids, fire, plants, cobweb or items. */
    public boolean isSolid() {
        return switch (this) {
            case AIR, LAVA, WATER, FIRE, SOUL_FIRE, SWEET_BERRY_BUSH, COBWEB, POWDER_SNOW,
                    CLOCK, COMPASS, ENDER_PEARL, DIAMOND_SWORD -> false;
            default -> true;
        };
    }
}
