// Stand-in for Minecraft 1.5.2's INetworkManager: a network connection.
package net.minecraft.network;

public interface INetworkManager {
}
