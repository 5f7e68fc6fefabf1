// Stand-in for Minecraft 1.5.2's Block: blocks by id in blocksList, those the project names and (see
// Item) a plain block for every other id below 4096.
package net.minecraft.block;

import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.world.World;

public class Block {
    public static final Block[] blocksList = new Block[4096];
    public static final Block glass = new Block(20, "glass", false);
    public static final Block tallGrass = new Block(31, "tallgrass", true);
    public static final Block deadBush = new Block(32, "deadbush", true);
    public static final Block snow = new Block(78, "snow", true);
    public static final Block vine = new Block(106, "vine", true);

    public final int blockID;
    private final String unlocalizedName;
    private final boolean replaceable;

    /** Registers the block under its id, with its item, as a mod's or the game's block does. */
    public Block(int id, String name, boolean replaceable) {
        blockID = id;
        unlocalizedName = "tile." + name;
        this.replaceable = replaceable;
        // An occupied id is overwritten here; Minecraft throws instead.
        blocksList[id] = this;
        Item.itemsList[id] = new ItemBlock(id - 256);
    }

    public String getUnlocalizedName() {
        return unlocalizedName;
    }

    public boolean isBlockReplaceable(World world, int x, int y, int z) {
        return replaceable;
    }
}
