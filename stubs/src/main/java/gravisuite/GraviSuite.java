// Stand-in for GraviSuite's main class: the static item fields that RecipeHandler reads.
package gravisuite;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public class GraviSuite {
    /**
     * Ids are fixed here; GraviSuite itself reads its item ids from its config file.
     */
    public static Item graviChestPlate = new Item(29944).setUnlocalizedName("graviChestPlate");
    public static Item ultimateLappack = new Item(29945).setUnlocalizedName("ultimateLappack");
    public static Item itemSimpleItem = new Item(29946).setUnlocalizedName("itemSimpleItem");
    public static ItemStack superConductor = new ItemStack(itemSimpleItem.itemID, 1, 0);
    public static ItemStack coolingCore = new ItemStack(itemSimpleItem.itemID, 1, 1);
    public static ItemStack gravitationEngine = new ItemStack(itemSimpleItem.itemID, 1, 2);
}
