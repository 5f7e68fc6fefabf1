// Stand-in for Minecraft 1.5.2's PlayerNotFoundException.
package net.minecraft.command;

public class PlayerNotFoundException extends CommandException {
    public PlayerNotFoundException(String message) {
        super(message);
    }
}
