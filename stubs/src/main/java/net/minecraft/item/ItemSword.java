// Stand-in for Minecraft 1.5.2's ItemSword: a sword of a tool material.
package net.minecraft.item;

public class ItemSword extends Item {
    private final EnumToolMaterial toolMaterial;

    public ItemSword(int id, EnumToolMaterial material) {
        super(id);
        toolMaterial = material;
        // Unlike the game, no durability or weapon damage is set.
        maxStackSize = 1;
    }

    public String getToolMaterialName() {
        return toolMaterial.toString();
    }
}
