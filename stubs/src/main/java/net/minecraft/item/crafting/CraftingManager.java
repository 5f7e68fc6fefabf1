// Stand-in for Minecraft 1.5.2's CraftingManager: the list of crafting recipes; addRecipe reads the
// pattern rows and the character-to-ingredient pairs that follow them.
package net.minecraft.item.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public class CraftingManager {
    private static final CraftingManager instance = new CraftingManager();
    private final List recipes = new ArrayList();

    public static CraftingManager getInstance() {
        return instance;
    }

    public List getRecipeList() {
        return recipes;
    }

    public ShapedRecipes addRecipe(ItemStack output, Object... input) {
        List<String> rows = new ArrayList<String>();
        int i = 0;
        // Only separate String rows are read; Minecraft's addRecipe also accepts all the rows as
        // one String[].
        while (input[i] instanceof String) {
            rows.add((String) input[i++]);
        }
        Map<Character, ItemStack> ingredients = new HashMap<Character, ItemStack>();
        for (; i < input.length; i += 2) {
            Object o = input[i + 1];
            ingredients.put((Character) input[i], o instanceof Item ? new ItemStack((Item) o)
                    : o instanceof Block ? new ItemStack(((Block) o).blockID, 1, 32767) : (ItemStack) o);
        }
        int width = rows.get(0).length();
        ItemStack[] items = new ItemStack[width * rows.size()];
        for (int k = 0; k < items.length; k++) {
            items[k] = ingredients.get(rows.get(k / width).charAt(k % width));
        }
        ShapedRecipes recipe = new ShapedRecipes(items, output);
        recipes.add(recipe);
        return recipe;
    }
}
