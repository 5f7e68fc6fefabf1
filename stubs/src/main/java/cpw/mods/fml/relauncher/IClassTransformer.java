// Stand-in for FML 1.5.2's class transformer interface: FML hands every class that loads to each
// registered transformer.
package cpw.mods.fml.relauncher;

public interface IClassTransformer {
    byte[] transform(String name, String transformedName, byte[] bytes);
}
