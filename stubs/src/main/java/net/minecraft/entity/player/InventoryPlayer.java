// Stand-in for Minecraft 1.5.2's InventoryPlayer: the main inventory and the held slot.
package net.minecraft.entity.player;

import net.minecraft.item.ItemStack;

public class InventoryPlayer {
    public ItemStack[] mainInventory = new ItemStack[36];
    public int currentItem;
    public boolean inventoryChanged;

    /**
     * This gives 36 here; Minecraft's also counts the four armor slots, giving 40.
     */
    public int getSizeInventory() {
        return mainInventory.length;
    }

    public ItemStack getStackInSlot(int slot) {
        return mainInventory[slot];
    }

    public void setInventorySlotContents(int slot, ItemStack stack) {
        mainInventory[slot] = stack;
    }

    public ItemStack getCurrentItem() {
        return mainInventory[currentItem];
    }

    public void onInventoryChanged() {
        inventoryChanged = true;
    }
}
