// Stand-in for FML 1.5.2's FMLPostInitializationEvent.
package cpw.mods.fml.common.event;

public class FMLPostInitializationEvent {
}
