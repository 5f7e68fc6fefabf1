// Stand-in for Minecraft 1.5.2's ServerData: a multiplayer server's name and address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String serverName;
    public String serverIP;

    public ServerData(String serverName, String serverIP) {
        this.serverName = serverName;
        this.serverIP = serverIP;
    }
}
