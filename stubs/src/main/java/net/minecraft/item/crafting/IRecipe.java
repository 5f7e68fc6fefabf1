// Stand-in for Minecraft 1.5.2's IRecipe: a crafting recipe and what it makes.
package net.minecraft.item.crafting;

import net.minecraft.item.ItemStack;

public interface IRecipe {
    ItemStack getRecipeOutput();
}
