// Stand-in for FML 1.5.2's coremod loading plugin interface: FML creates the class named by a
// jar's FMLCorePlugin manifest entry and asks it for its transformers.
package cpw.mods.fml.relauncher;

import java.util.Map;

public interface IFMLLoadingPlugin {
    /** Deprecated in FML 1.5.2; libraries are now asked for elsewhere. */
    @Deprecated
    String[] getLibraryRequestClass();

    String[] getASMTransformerClass();

    String getModContainerClass();

    String getSetupClass();

    void injectData(Map<String, Object> data);
}
