// Stand-in for Minecraft 1.5.2's EnumChatFormatting: the chat codes the project uses.
package net.minecraft.util;

public enum EnumChatFormatting {
    /**
     * Only eight of Minecraft's formatting codes exist in this stub.
     */
    DARK_RED('4'), GOLD('6'), GRAY('7'), BLUE('9'), AQUA('b'), RED('c'), WHITE('f'), BOLD('l');

    private final char code;

    EnumChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
