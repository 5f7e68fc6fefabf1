/*
 * Entry point for the loader's class-transformer hook. For each loaded class, transform either
 * returns replacement bytes for seven fixed names or passes the bytes through the one module whose
 * package prefix matches the srgName. The constructor fills the prefix map once, and transform
 * only reads it.
 */
package com.brisavio.totalutilities.asm;

import cpw.mods.fml.relauncher.IClassTransformer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

public class TotalUtilitiesTransformer implements IClassTransformer {

    /**
     * Keys are dotted package prefixes tested with startsWith. None of them is a prefix of
     * another, so at most one key can match any class name, and HashMap iteration order does not
     * change the result.
     */
    private final Map<String, ITransformerModule> transformers;

    public TotalUtilitiesTransformer() {
        transformers = new HashMap<>();
        transformers.put("advsolar", new AdvancedSolarPanelsTransformer());
        transformers.put("appeng", new AppliedEnergisticsTransformer());
        transformers.put("rebelkeithy.mods.atum", new AtumTransformer());
        transformers.put("jds.bibliocraft", new BiblioCraftTransformer());
        transformers.put("buildcraft", new BuildcraftTransformer());
        transformers.put("myrathi.ic2.chargepads", new ChargepadsTransformer());
        transformers.put("codechicken.chunkloader", new ChickenChunksTransformer());
        transformers.put("info.jbcs.minecraft.chisel", new ChiselModifiedTransformer());
        transformers.put("ic2ca.common", new ComboArmorsTransformer());
        transformers.put("codechicken.enderstorage", new EnderStorageTransformer());
        transformers.put("eplus", new EPlusTransformer());
        transformers.put("extrautils", new ExtraUtilitiesTransformer());
        transformers.put("gravisuite", new GraviSuiteTransformer());
        transformers.put("ic2.core", new IC2ClassTransformer());
        transformers.put("powercrystals.minefactoryreloaded", new MineFactoryReloadedTransformer());
        transformers.put("openblocks.common", new OpenBlocksTransformer());
        transformers.put("mrtjp.projectred", new ProjectRedTransformer());
        transformers.put("mods.railcraft", new RailcraftTransformer());
        transformers.put("mods.tinker.tconstruct", new TConstructTransformer());
        transformers.put("thaumcraft.common", new ThaumcraftTransformer());
        transformers.put("thermalexpansion", new ThermalExpansionTransformer());
        transformers.put("twilightforest", new TwilightForestTransformer());
    }


    /**
     * The name argument is passed to modules as crudeName, while all matching here uses srgName.
     */
    public byte[] transform(String name, String srgName, byte[] bytes) {

        // These classes are replaced entirely by bundled versions
        if (srgName.equals("ic2.core.block.generator.tileentity.TileEntityReactorChamberElectric")) {
            // For these seven names, the incoming bytes are ignored and whatever
            // ASMUtils.getBytesFromClass returns for the short name is loaded instead.
            return ASMUtils.getBytesFromClass("TileEntityReactorChamberElectric");
        } else if (srgName.equals("ic2.core.block.generator.tileentity.TileEntityNuclearReactorElectric")) {
            return ASMUtils.getBytesFromClass("TileEntityNuclearReactorElectric");
        } else if (srgName.equals("mods.PrimitiveMobs.mobs.EntityPinkSlime")) {
            return ASMUtils.getBytesFromClass("EntityPinkSlime");
        } else if (srgName.equals("info.jbcs.minecraft.chisel.InventoryChiselSelection")) {
            return ASMUtils.getBytesFromClass("InventoryChiselSelection");
        } else if (srgName.equals("ic2.core.block.machine.tileentity.TileEntityCompressor")) {
            return ASMUtils.getBytesFromClass("TileEntityCompressor");
        } else if (srgName.equals("appeng.me.METhrottle")) {
            return ASMUtils.getBytesFromClass("METhrottle");
        } else if (srgName.equals("powercrystals.minefactoryreloaded.tile.machine.TileEntityDeepStorageUnit")) {
            return ASMUtils.getBytesFromClass("TileEntityDeepStorageUnit");
        }

        final Iterator<Map.Entry<String, ITransformerModule>> it = transformers.entrySet().iterator();

        while (it.hasNext()) {
            final Map.Entry<String, ITransformerModule> pair = it.next();

            // A class whose prefix matches but which the module rejects is returned unchanged,
            // because no other key can match it.
            if (srgName.startsWith(pair.getKey()) &&
                    pair.getValue().shouldModify(name, srgName)) {

                final ClassReader reader = new ClassReader(bytes);
                // COMPUTE_MAXS and COMPUTE_FRAMES make the writer recompute stack sizes, local
                // counts and frames, so modules can insert instructions or pass rough visitMaxs
                // values.
                final ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);

                final ClassVisitor cvisitor = pair.getValue().getCVisitor(name, srgName, writer);
                // EXPAND_FRAMES is needed because the GeneratorAdapter-based module visitors
                // accept only expanded frames.
                reader.accept(cvisitor, ClassReader.EXPAND_FRAMES);
                bytes = writer.toByteArray();


                FileOutputStream out = null;

                try {
                    // A copy of each transformed class is written to the working directory as
                    // srgName plus ".class", replacing any earlier file. Failures are only
                    // printed, and the transformed bytes are still returned.
                    out = new FileOutputStream(srgName + ".class");
                    out.write(bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


                // At most one module is applied to a class.
                break;
            }
        }

        return bytes;
    }

}
