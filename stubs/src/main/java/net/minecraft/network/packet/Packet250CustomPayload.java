// Stand-in for Minecraft 1.5.2's Packet250CustomPayload: a mod's packet on a named channel.
package net.minecraft.network.packet;

public class Packet250CustomPayload extends Packet {
    public String channel;
    public int length;
    public byte[] data;

    public Packet250CustomPayload(String channel, byte[] data) {
        this.channel = channel;
        this.data = data;
        // The game also rejects data over 32767 bytes.
        this.length = data != null ? data.length : 0;
    }
}
