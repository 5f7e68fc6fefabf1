// Stand-in for IC2's item API: IC2's items by name; each name gets its own item the first time it is
// asked for.
package ic2.api.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public final class Items {
    private static final Map<String, Item> items = new HashMap<String, Item>();

    public static synchronized ItemStack getItem(String name) {
        if (!items.containsKey(name)) {
            items.put(name, new Item(29744 + items.size()).setUnlocalizedName(name));
        }
        return new ItemStack(items.get(name));
    }
}
