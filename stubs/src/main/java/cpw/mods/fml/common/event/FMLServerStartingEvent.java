// Stand-in for FML 1.5.2's FMLServerStartingEvent: the starting server, where mods add commands.
package cpw.mods.fml.common.event;

import net.minecraft.command.ICommand;
import net.minecraft.server.MinecraftServer;

public class FMLServerStartingEvent {
    private final MinecraftServer server;

    public FMLServerStartingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void registerServerCommand(ICommand command) {
        server.getCommandManager().registerCommand(command);
    }
}
