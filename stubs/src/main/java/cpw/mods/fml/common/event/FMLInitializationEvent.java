// Stand-in for FML 1.5.2's FMLInitializationEvent.
package cpw.mods.fml.common.event;

public class FMLInitializationEvent {
}
