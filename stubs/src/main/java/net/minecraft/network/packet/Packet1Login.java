// Stand-in for Minecraft 1.5.2's Packet1Login: the login packet.
package net.minecraft.network.packet;

public class Packet1Login extends Packet {
}
