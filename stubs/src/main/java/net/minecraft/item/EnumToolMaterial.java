// Stand-in for Minecraft 1.5.2's EnumToolMaterial: the materials of the tools the project names.
package net.minecraft.item;

public enum EnumToolMaterial {
    WOOD
}
