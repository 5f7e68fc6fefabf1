// Stand-in for Forge 1.5.2's ForgeSubscribe: marks an event handler method.
package net.minecraftforge.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Forge's priority and receiveCanceled options are absent in this stub.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ForgeSubscribe {
}
