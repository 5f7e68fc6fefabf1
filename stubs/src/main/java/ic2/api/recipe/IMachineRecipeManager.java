// Stand-in for IC2's machine recipe API: a machine's recipes, input to output.
package ic2.api.recipe;

import java.util.Map;

import net.minecraft.item.ItemStack;

public interface IMachineRecipeManager<V> {
    void addRecipe(ItemStack input, V output);

    Map<ItemStack, V> getRecipes();
}
