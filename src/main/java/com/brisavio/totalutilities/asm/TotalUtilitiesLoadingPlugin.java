package com.brisavio.totalutilities.asm;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.util.Map;

/**
 * Named by the FMLCorePlugin entry of the jar manifest; FML creates it and then the transformers
 * it names. Nothing else is asked of FML.
 */
public class TotalUtilitiesLoadingPlugin implements IFMLLoadingPlugin {

    @Override
    @Deprecated
    public String[] getLibraryRequestClass() {
        // Null requests no libraries.
        return null;
    }

    @Override
    public String[] getASMTransformerClass() {
        // CoremodIT asserts exactly these two transformers in this order. A name added here is
        // created by FML through a no-argument constructor.
        return new String[] { TotalUtilitiesTransformer.class.getName(), VanillaTransformer.class.getName() };
    }

    @Override
    public String getModContainerClass() {
        return null;
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data) {
    }
}
