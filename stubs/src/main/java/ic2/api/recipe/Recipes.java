// Stand-in for IC2's recipe registry: advanced crafting recipes go to the crafting list, and the
// compressor keeps an input-to-output map.
package ic2.api.recipe;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;

public class Recipes {
    public static ICraftingRecipeManager advRecipes = new ICraftingRecipeManager() {
        @Override
        public void addRecipe(ItemStack output, Object... input) {
            CraftingManager.getInstance().addRecipe(output, input);
        }
    };

    public static IMachineRecipeManager<ItemStack> compressor = new IMachineRecipeManager<ItemStack>() {
        private final Map<ItemStack, ItemStack> recipes = new HashMap<ItemStack, ItemStack>();

        @Override
        public void addRecipe(ItemStack input, ItemStack output) {
            recipes.put(input, output);
        }

        @Override
        public Map<ItemStack, ItemStack> getRecipes() {
            return recipes;
        }
    };
}
