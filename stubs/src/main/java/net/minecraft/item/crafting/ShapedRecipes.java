// Stand-in for Minecraft 1.5.2's ShapedRecipes: a grid of ingredients and its output.
package net.minecraft.item.crafting;

import net.minecraft.item.ItemStack;

public class ShapedRecipes implements IRecipe {
    public final ItemStack[] recipeItems;
    private final ItemStack recipeOutput;

    /**
     * Unlike the game's constructor, this keeps no width or height.
     */
    public ShapedRecipes(ItemStack[] items, ItemStack output) {
        recipeItems = items;
        recipeOutput = output;
    }

    @Override
    public ItemStack getRecipeOutput() {
        return recipeOutput;
    }
}
