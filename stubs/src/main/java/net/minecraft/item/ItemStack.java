// Stand-in for Minecraft 1.5.2's ItemStack: id, damage, size and tag; like the real one it does not
// override equals. Its placement is the one the coremod patches (VanillaTransformer, class wm).
package net.minecraft.item;

import java.lang.reflect.Method;
import java.util.Objects;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class ItemStack {
    public int stackSize;
    public int itemID;
    public NBTTagCompound stackTagCompound;
    private int itemDamage;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int size) {
        this(item.itemID, size, 0);
    }

    public ItemStack(int id, int size, int damage) {
        itemID = id;
        stackSize = size;
        itemDamage = damage;
    }

    public Item getItem() {
        return Item.itemsList[itemID];
    }

    public int getItemDamage() {
        return itemDamage;
    }

    public boolean isStackable() {
        // The game also counts a damaged damageable item as not stackable.
        return getItem().getItemStackLimit() > 1;
    }

    public boolean hasTagCompound() {
        return stackTagCompound != null;
    }

    public NBTTagCompound getTagCompound() {
        return stackTagCompound;
    }

    public void setTagCompound(NBTTagCompound tag) {
        stackTagCompound = tag;
    }

    public String getItemName() {
        return getItem().getUnlocalizedName();
    }

    /** No translations here: the display name is the unlocalized name. */
    public String getDisplayName() {
        // Unlike the game, a name in the tag's display compound is ignored.
        return getItemName();
    }

    /** Same item, damage, size and tag. */
    public static boolean areItemStacksEqual(ItemStack a, ItemStack b) {
        return a == null || b == null ? a == b
                : a.itemID == b.itemID && a.itemDamage == b.itemDamage && a.stackSize == b.stackSize
                        && Objects.equals(a.stackTagCompound, b.stackTagCompound);
    }

    /**
     * As patched by the coremod: the block id at x y z is read, the item is used, and
     * TotalUtilities.canPlayerPlaceBlock decides the result.
     */
    public boolean tryPlaceItemIntoWorld(EntityPlayer player, World world, int x, int y, int z, int side, float hitX, float hitY, float hitZ) {
        int oldBlockId = world.getBlockId(x, y, z);
        boolean placed = getItem().onItemUse(this, player, world, x, y, z, side, hitX, hitY, hitZ);
        return (Boolean) callHook("canPlayerPlaceBlock", this, player, world, oldBlockId, x, y, z, side, hitX, hitY, hitZ, placed);
    }

    /** The call that the coremod injects into a game class: a static hook of the mod, by name. */
    static Object callHook(String name, Object... args) {
        try {
            for (Method method : Class.forName("com.brisavio.totalutilities.common.TotalUtilities").getMethods()) {
                if (method.getName().equals(name)) {
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
