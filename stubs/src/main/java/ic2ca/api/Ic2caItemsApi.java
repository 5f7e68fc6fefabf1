// Stand-in for IC2 Combo Armors' item API: its items by name, made as IC2's stand-in makes IC2's.
package ic2ca.api;

import ic2.api.item.Items;

import net.minecraft.item.ItemStack;

public class Ic2caItemsApi {
    public static ItemStack getItemByName(String name) {
        return Items.getItem(name);
    }
}
