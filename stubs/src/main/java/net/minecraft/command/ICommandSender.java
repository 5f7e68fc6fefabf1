// Stand-in for Minecraft 1.5.2's ICommandSender: who runs a command and gets its replies.
package net.minecraft.command;

/**
 * The game's interface also asks for permission, translation and position.
 */
public interface ICommandSender {
    String getCommandSenderName();

    void sendChatToPlayer(String message);
}
