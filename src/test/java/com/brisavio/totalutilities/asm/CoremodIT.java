/*
 * Integration tests that need the packaged jar in target/, so they run only after packaging.
 * createTransformers mimics FML's startup: it reads the FMLCorePlugin attribute from the manifest,
 * loads that plugin through a class loader over the jar, and creates each transformer class the
 * plugin names, in order. The first test checks that list. The second plants a bundled class file
 * on the class path and checks what TotalUtilitiesTransformer returns for it and for a class whose
 * file is absent.
 */
package com.brisavio.totalutilities.asm;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cpw.mods.fml.relauncher.IClassTransformer;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.Test;

/**
 * Plays FML's coremod loader on the built jar: the FMLCorePlugin entry of its manifest names the
 * loading plugin, whose transformers are then created by name.
 */
public class CoremodIT {

    private static final File JAR = new File("target/TotalUtilities-2.1.jar");

    private static List<IClassTransformer> createTransformers() throws Exception {
        String pluginName;
        try (JarFile jar = new JarFile(JAR)) {
            // If the attribute is missing this is null, and Class.forName below then fails with a
            // NullPointerException.
            pluginName = jar.getManifest().getMainAttributes().getValue("FMLCorePlugin");
        }
        // URLClassLoader asks its parent first, so classes that are also on the test class path
        // come from there. The created objects are therefore instances of the very Class objects
        // the asserts name.
        ClassLoader loader = new URLClassLoader(new URL[] { JAR.toURI().toURL() }, CoremodIT.class.getClassLoader());
        // newInstance needs a public no-argument constructor on the plugin and on each
        // transformer.
        IFMLLoadingPlugin plugin = (IFMLLoadingPlugin) Class.forName(pluginName, true, loader).newInstance();
        List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();
        for (String name : plugin.getASMTransformerClass())
            transformers.add((IClassTransformer) Class.forName(name, true, loader).newInstance());
        return transformers;
    }

    @Test
    public void loadingPluginOfTheManifestNamesBothTransformers() throws Exception {
        List<Class<?>> created = new ArrayList<Class<?>>();
        for (IClassTransformer transformer : createTransformers())
            created.add(transformer.getClass());
        // Order matters: index 0 must be TotalUtilitiesTransformer, which the next test takes with
        // get(0).
        assertEquals(asList(TotalUtilitiesTransformer.class, VanillaTransformer.class), created);
    }

    @Test
    public void bundledClassFileAnswersItsClassAndAnAbsentOneFailsNamingIt() throws Exception {
        // This directory holds the compiled test classes and is on the class path, so a file
        // written under it is found by ASMUtils through getResourceAsStream.
        File testClasses = new File(CoremodIT.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File bundled = new File(testClasses, "bundled/METhrottle.class");
        // A class with no methods; only its bytes matter, because they must come back exactly.
        byte[] throttle = TransformerModulesTest.build("appeng.me.METhrottle", null, null, null);
        bundled.getParentFile().mkdirs();
        Files.write(bundled.toPath(), throttle);
        IClassTransformer transformer = createTransformers().get(0);
        try {
            // The input is an empty array, so equal output proves the result came from the bundled
            // file and not from the bytes passed in.
            assertArrayEquals(throttle, transformer.transform("appeng.me.METhrottle", "appeng.me.METhrottle", new byte[0]));
        } finally {
            // The file is deleted in finally, so it is gone even when the assert fails and later
            // runs still see it absent.
            bundled.delete();
        }
        try {
            // No bundled file exists for this name, so the transformer must throw rather than
            // return.
            transformer.transform("mods.PrimitiveMobs.mobs.EntityPinkSlime", "mods.PrimitiveMobs.mobs.EntityPinkSlime", new byte[0]);
            fail("an absent bundled file was answered");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("EntityPinkSlime.class"));
        }
    }
}
