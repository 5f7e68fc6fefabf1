// Stand-in for Minecraft 1.5.2's NetHandler: handles a connection's packets.
package net.minecraft.network.packet;

public abstract class NetHandler {
}
