// Stand-in for Minecraft 1.5.2's Container: an open inventory screen; mods' containers extend it.
package net.minecraft.inventory;

public class Container {
}
