// Stand-in example of a dedicated Minecraft 1.5.2 server with FML: sets up the server in a folder
// with two worlds and the mods present, loads Total Utilities as FML does, then runs lines from
// standard input until "stop" or the end of input:
//   /command args                           the console runs a command
//   <player> /command args                  the player runs a command (joining first if not online)
//   <player> place <id>:<meta> <x> <y> <z> <side>   the player uses a stack of that block there
//   <player> break <x> <y> <z>              the player breaks the block there
//   <player> world <name>                   the player moves to that world
package net.minecraft.server.dedicated;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.common.DimensionManager;

public class DedicatedServer extends MinecraftServer {
    public static final String MOD_CLASS = "com.brisavio.totalutilities.common.TotalUtilities";
    public static final String[] MODS = { "IC2", "AdvancedSolarPanel", "IC2CA", "GraviSuite" };
    public final Object mod;

    /** Starts the server in the folder, with the given mods present beside Total Utilities. */
    public DedicatedServer(File folder, String... mods) throws ReflectiveOperationException {
        super(folder, true, "world");
        // Only worlds 0 and 2 exist here; the game's dedicated server loads 0, -1 and 1.
        DimensionManager.setWorld(0, new World("world", 0));
        DimensionManager.setWorld(2, new World("minerar", 2));
        mod = Loader.loadMod(MOD_CLASS, false, mods);
        String modid = mod.getClass().getAnnotation(Mod.class).modid();
        Loader.fire(mod, Mod.PreInit.class, new FMLPreInitializationEvent(getFile("config/" + modid + ".cfg")));
        Loader.fire(mod, Mod.Init.class, new FMLInitializationEvent());
        Loader.fire(mod, Mod.PostInit.class, new FMLPostInitializationEvent());
        Loader.fire(mod, Mod.ServerStarting.class, new FMLServerStartingEvent(this));
    }

    /** The online player of that name, who joins in the world "world" if not online. */
    public EntityPlayerMP join(String name) {
        EntityPlayerMP player = getConfigurationManager().getPlayerForUsername(name);
        if (player == null) {
            player = new EntityPlayerMP(this, DimensionManager.getWorld(0), name);
            getConfigurationManager().playerLoggedIn(player);
        }
        return player;
    }

    public void runLine(String line) {
        if (line.startsWith("/")) {
            getCommandManager().executeCommand(this, line);
            return;
        }
        String[] words = line.split(" +");
        EntityPlayerMP player = join(words[0]);
        if (words.length > 1 && words[1].startsWith("/")) {
            getCommandManager().executeCommand(player, line.substring(line.indexOf('/')));
        } else if (words.length == 7 && words[1].equals("place")) {
            String[] block = words[2].split(":");
            ItemStack stack = new ItemStack(Integer.parseInt(block[0]), 64, Integer.parseInt(block[1]));
            player.inventory.setInventorySlotContents(player.inventory.currentItem, stack);
            stack.tryPlaceItemIntoWorld(player, player.worldObj, Integer.parseInt(words[3]), Integer.parseInt(words[4]),
                    Integer.parseInt(words[5]), Integer.parseInt(words[6]), 0.5F, 0.5F, 0.5F);
        } else if (words.length == 5 && words[1].equals("break")) {
            player.theItemInWorldManager.tryHarvestBlock(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
        } else if (words.length == 3 && words[1].equals("world")) {
            for (World world : DimensionManager.getWorlds()) {
                if (world.getWorldInfo().getWorldName().equals(words[2])) {
                    player.travelToDimension(world.provider.dimensionId);
                }
            }
        } else {
            System.out.println("Unknown line: " + line);
        }
    }

    /** Stops the mod. */
    public void stop() throws ReflectiveOperationException {
        Loader.fire(mod, Mod.ServerStopping.class, new FMLServerStoppingEvent());
    }

    public static void main(String[] args) throws Exception {
        DedicatedServer server = new DedicatedServer(new File(args.length > 0 ? args[0] : "."), MODS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.trim().isEmpty()) {
                server.runLine(line.trim());
            }
        }
        server.stop();
    }
}
