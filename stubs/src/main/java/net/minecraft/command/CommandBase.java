// Stand-in for Minecraft 1.5.2's CommandBase. Permission levels are not modelled: any sender may run
// a command unless the command says otherwise.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;

public abstract class CommandBase implements ICommand {
    @Override
    public String getCommandUsage(ICommandSender sender) {
        return "/" + getCommandName();
    }

    @Override
    public List getCommandAliases() {
        return null;
    }

    @Override
    public boolean canCommandSenderUseCommand(ICommandSender sender) {
        return true;
    }

    @Override
    public List addTabCompletionOptions(ICommandSender sender, String[] args) {
        return null;
    }

    @Override
    public boolean isUsernameIndex(String[] args, int index) {
        return false;
    }

    public static EntityPlayerMP getCommandSenderAsPlayer(ICommandSender sender) {
        if (sender instanceof EntityPlayerMP) {
            return (EntityPlayerMP) sender;
        }
        throw new PlayerNotFoundException("You must specify which player you wish to perform this action on.");
    }

    public static List getListOfStringsMatchingLastWord(String[] args, String... options) {
        List matching = new ArrayList();
        for (String option : options) {
            if (option.regionMatches(true, 0, args[args.length - 1], 0, args[args.length - 1].length())) {
                matching.add(option);
            }
        }
        return matching;
    }
}
