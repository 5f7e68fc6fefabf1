// Test stand-in for Thaumcraft's arcane workbench screen: only its class name counts.
package thaumcraft.common.container;

import net.minecraft.inventory.Container;

public class ContainerArcaneWorkbench extends Container {
}
