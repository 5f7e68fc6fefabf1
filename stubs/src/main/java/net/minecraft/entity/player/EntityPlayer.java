// Stand-in for Minecraft 1.5.2's EntityPlayer: name, inventory, open container, and chat, printed
// with the receiver's name.
package net.minecraft.entity.player;

import cpw.mods.fml.common.network.Player;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.EntityLiving;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public abstract class EntityPlayer extends EntityLiving implements ICommandSender, Player {
    public String username;
    public InventoryPlayer inventory = new InventoryPlayer();
    public Container inventoryContainer = new Container();
    public Container openContainer = inventoryContainer;

    public EntityPlayer(World world, String username) {
        super(world);
        this.username = username;
    }

    public ItemStack getHeldItem() {
        return inventory.getCurrentItem();
    }

    public void closeScreen() {
        openContainer = inventoryContainer;
    }

    public void addChatMessage(String message) {
        sendChatToPlayer(message);
    }

    @Override
    public String getCommandSenderName() {
        return username;
    }

    @Override
    public void sendChatToPlayer(String message) {
        // Printed to standard output with the player's name in brackets; Minecraft's server player
        // sends the line to its client instead.
        System.out.println("[" + username + "] " + message);
    }
}
