// Stand-in for Advanced Solar Panels' main class: the static item fields that RecipeHandler reads.
package advsolar;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public class AdvancedSolarPanel {
    public static Item itemAdvanced = new Item(30044).setUnlocalizedName("itemAdvanced");
    public static ItemStack itemIrradiantReinforcedPlate = new ItemStack(itemAdvanced.itemID, 1, 0);
    public static ItemStack itemIridiumIronPlate = new ItemStack(itemAdvanced.itemID, 1, 1);
}
