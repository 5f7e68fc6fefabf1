// Stand-in for Minecraft 1.5.2's Item: items by id in itemsList (an item's id is 256 + the id it is
// made with), the vanilla items the project names, and an item for every block.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class Item {
    public static final Item[] itemsList = new Item[32000];
    public static final Item diamond = new Item(8).setUnlocalizedName("diamond");
    public static final Item swordWood = new ItemSword(12, EnumToolMaterial.WOOD).setUnlocalizedName("swordWood");

    static {
        // Every id below 4096 that no block or item holds gets a plain block, so any such id can
        // be placed.
        for (int id = 1; id < Block.blocksList.length; id++) {
            if (Block.blocksList[id] == null && itemsList[id] == null) {
                new Block(id, "block" + id, false);
            }
        }
    }

    public final int itemID;
    protected int maxStackSize = 64;
    private String unlocalizedName;

    public Item(int id) {
        itemID = 256 + id;
        // The game prints a conflict if this slot is taken; here it is overwritten.
        itemsList[itemID] = this;
    }

    public Item setUnlocalizedName(String name) {
        unlocalizedName = "item." + name;
        return this;
    }

    public String getUnlocalizedName() {
        return unlocalizedName;
    }

    public int getItemStackLimit() {
        return maxStackSize;
    }

    /** The block metadata that a stack with this damage places. */
    public int getMetadata(int damage) {
        return 0;
    }

    public boolean onItemUse(ItemStack stack, EntityPlayer player, World world, int x, int y, int z, int side, float hitX, float hitY,
            float hitZ) {
        return false;
    }
}
