// Stand-in for Minecraft 1.5.2's CommandHandler: commands by name and alias; runs a command line
// for a sender and shows it the command's errors.
package net.minecraft.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CommandHandler {
    private final Map<String, ICommand> commandMap = new HashMap<String, ICommand>();

    public ICommand registerCommand(ICommand command) {
        commandMap.put(command.getCommandName(), command);
        if (command.getCommandAliases() != null) {
            for (Object alias : command.getCommandAliases()) {
                commandMap.put((String) alias, command);
            }
        }
        return command;
    }

    public int executeCommand(ICommandSender sender, String line) {
        // Unlike the game's handler, no player selector such as @a is expanded here, so
        // isUsernameIndex is never asked and each line runs at most once.
        String[] words = (line.startsWith("/") ? line.substring(1) : line).trim().split(" +");
        ICommand command = commandMap.get(words[0]);
        try {
            if (command == null) {
                throw new CommandException("Unknown command. Try /help for a list of commands.");
            }
            if (!command.canCommandSenderUseCommand(sender)) {
                throw new CommandException("You do not have permission to use this command.");
            }
            command.processCommand(sender, Arrays.copyOfRange(words, 1, words.length));
            return 1;
        } catch (CommandException e) {
            sender.sendChatToPlayer("\u00a7c" + e.getMessage());
        } catch (RuntimeException e) {
            sender.sendChatToPlayer("\u00a7cAn unknown error occurred while attempting to perform this command");
            e.printStackTrace();
        }
        return 0;
    }
}
