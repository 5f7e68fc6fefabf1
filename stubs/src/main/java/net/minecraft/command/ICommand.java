// Stand-in for Minecraft 1.5.2's ICommand: a command the server runs.
package net.minecraft.command;

import java.util.List;

/**
 * The game's interface also extends Comparable.
 */
public interface ICommand {
    String getCommandName();

    String getCommandUsage(ICommandSender sender);

    List getCommandAliases();

    void processCommand(ICommandSender sender, String[] args);

    boolean canCommandSenderUseCommand(ICommandSender sender);

    List addTabCompletionOptions(ICommandSender sender, String[] args);

    boolean isUsernameIndex(String[] args, int index);
}
