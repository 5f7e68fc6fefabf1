// Stand-in for FML 1.5.2's NetworkMod: a mod's network channels and their handlers.
package cpw.mods.fml.common.network;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NetworkMod {
    String[] channels();

    boolean clientSideRequired();

    boolean serverSideRequired();

    Class<? extends IPacketHandler> packetHandler();

    Class<? extends IConnectionHandler> connectionHandler();
}
