// Stand-in for FML 1.5.2's Loader: which mods are present, and FML's part in loading a mod: the
// @Mod class is created, its @Mod.Instance and @SidedProxy fields are set, and its lifecycle methods
// are called with their events.
package cpw.mods.fml.common;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Loader {
    private static final Set<String> loadedMods = new HashSet<String>();

    public static boolean isModLoaded(String modid) {
        return loadedMods.contains(modid);
    }

    /** Creates the mod for the given side, with the other mods that are present beside it. */
    public static Object loadMod(String className, boolean client, String... otherMods) throws ReflectiveOperationException {
        Class<?> modClass = Class.forName(className);
        loadedMods.addAll(Arrays.asList(otherMods));
        loadedMods.add(modClass.getAnnotation(Mod.class).modid());
        Object mod = modClass.newInstance();
        for (Field field : modClass.getDeclaredFields()) {
            SidedProxy proxy = field.getAnnotation(SidedProxy.class);
            if (proxy != null) {
                field.set(mod, Class.forName(client ? proxy.clientSide() : proxy.serverSide()).newInstance());
            } else if (field.isAnnotationPresent(Mod.Instance.class)) {
                field.set(mod, mod);
            }
        }
        return mod;
    }

    /** Calls the mod's method that carries the lifecycle annotation, with the event. */
    public static void fire(Object mod, Class<? extends Annotation> phase, Object event) throws ReflectiveOperationException {
        for (Method method : mod.getClass().getMethods()) {
            if (method.isAnnotationPresent(phase)) {
                method.invoke(mod, event);
            }
        }
    }
}
