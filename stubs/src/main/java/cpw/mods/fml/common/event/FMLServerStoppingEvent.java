// Stand-in for FML 1.5.2's FMLServerStoppingEvent.
package cpw.mods.fml.common.event;

public class FMLServerStoppingEvent {
}
