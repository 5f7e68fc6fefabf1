// Stand-in for Minecraft 1.5.2's NetLoginHandler: the server's side of a login.
package net.minecraft.network;

import net.minecraft.network.packet.NetHandler;

public class NetLoginHandler extends NetHandler {
}
