// Stand-in for FML 1.5.2's PacketDispatcher: with no network here, it keeps what it sends for each
// player.
package cpw.mods.fml.common.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.packet.Packet;

public class PacketDispatcher {
    private static final Map<Player, List<Packet>> sent = new HashMap<Player, List<Packet>>();

    public static synchronized void sendPacketToPlayer(Packet packet, Player player) {
        packetsSentTo(player).add(packet);
    }

    public static synchronized List<Packet> packetsSentTo(Player player) {
        if (!sent.containsKey(player)) {
            sent.put(player, new ArrayList<Packet>());
        }
        return sent.get(player);
    }
}
