/*
 * Checks the client side of the waypoint wipe. An op's /twaypoints on a started dedicated server
 * queues one custom-payload packet on the "totalUtilities" channel for each targeted player. The
 * mod's packet handler, working through a ClientProxy set as TotalUtilities.proxy, then deletes
 * this server's minimap point files. The server starts once for the class with "admin" in ops.txt,
 * so the tests share joined players and the sent-packet log. ClientProxy reads its folder and
 * server address from the Minecraft instance built just before it.
 */
package com.brisavio.totalutilities.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisavio.totalutilities.client.ClientProxy;

import cpw.mods.fml.common.network.IPacketHandler;
import cpw.mods.fml.common.network.NetworkMod;
import cpw.mods.fml.common.network.PacketDispatcher;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.packet.Packet;
import net.minecraft.network.packet.Packet250CustomPayload;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.World;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /twaypoints on the stand-in dedicated server (admin is an op), and its packet
 * played on a client through ClientProxy.
 */
public class ClientTest {
    private static final String TTC = "§7§l[§6§lTTC§7§l] ";
    private static DedicatedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // TestServer.folder takes alternating path and content arguments; here it writes ops.txt
        // holding "admin".
        server = TestServer.start(TestServer.folder("ops.txt", "admin"), DedicatedServer.MODS);
    }

    @Test
    public void clientProxyGivesTheDataFolderAndTheLowerCasedServerAddress() throws Exception {
        File dataDir = TestServer.folder();
        // The address is mixed-case so the second assertion can show that getServerName
        // lower-cases it.
        new Minecraft(dataDir).setServerData(new ServerData("name", "Play.Example.NET"));
        ClientProxy proxy = new ClientProxy();
        assertEquals(dataDir, proxy.getMinecraftDir());
        assertEquals("play.example.net", proxy.getServerName());
    }

    @Test
    public void waypointsPacketDeletesOnlyTheCurrentServersPointsOnTheClient() throws Exception {
        EntityPlayerMP player1 = server.join("player1");
        assertTrue(TestServer.run(server, "admin /twaypoints player1").contains("[admin] " + TTC + "§f§lWaypoints de §6§lplayer1 §f§lapagados."));
        // An unknown name gets an error and, as the size check below shows, queues no packet; only
        // player1's command sent one.
        assertTrue(TestServer.run(server, "admin /twaypoints nobody").contains("[admin] " + TTC + "§c§lPlayer não existe!"));
        List<Packet> sent = PacketDispatcher.packetsSentTo(player1);
        assertEquals(1, sent.size());
        Packet250CustomPayload packet = (Packet250CustomPayload) sent.get(0);
        assertEquals("totalUtilities", packet.channel);

        String points = "mods/rei_minimap/";
        // Five empty files. Only the first two match the server address, case-insensitively, with
        // a ".DIM<n>.points" suffix. The others use another host, a longer host sharing the
        // prefix, or another extension, so they must survive.
        File dataDir = TestServer.folder(points + "play.example.net.DIM0.points", "", points + "PLAY.EXAMPLE.NET.DIM-1.points", "",
                points + "other.server.DIM0.points", "", points + "play.example.network.DIM0.points", "", points + "play.example.net.txt", "");
        new Minecraft(dataDir).setServerData(new ServerData("name", "Play.Example.NET"));
        // The handler reaches client code through TotalUtilities.proxy, so the proxy is set before
        // any packet is handled.
        TotalUtilities.proxy = new ClientProxy();
        IPacketHandler handler = TotalUtilities.class.getAnnotation(NetworkMod.class).packetHandler().newInstance();
        // When the handler is given the server-side player it deletes nothing, and all five files
        // remain.
        handler.onPacketData(null, packet, player1);
        assertEquals(5, new File(dataDir, points).list().length);
        // Clears the captured output so the final check sees only what the client-side handling
        // printed.
        TestServer.printed();
        // With a client player, the two matching files go and the count 2 is printed to that
        // player.
        handler.onPacketData(null, packet, new EntityClientPlayerMP(new World("world", 0), "me"));
        String[] left = new File(dataDir, points).list();
        Arrays.sort(left);
        assertArrayEquals(new String[] { "other.server.DIM0.points", "play.example.net.txt", "play.example.network.DIM0.points" }, left);
        assertTrue(TestServer.printed().contains("[me] " + TTC + "§f§lWaypoints apagados: §6§l2§f§l."));
    }

    @Test
    public void onlyOpsSendAndNoNameSendsToEveryOnlinePlayer() {
        EntityPlayerMP admin = server.join("admin");
        EntityPlayerMP player2 = server.join("player2");
        // player2 is not an op, so the command queues nothing for admin.
        TestServer.run(server, "player2 /twaypoints admin");
        assertEquals(0, PacketDispatcher.packetsSentTo(admin).size());
        // With no name, both admin and player2 each get exactly one packet.
        TestServer.run(server, "admin /twaypoints");
        assertEquals(1, PacketDispatcher.packetsSentTo(admin).size());
        assertEquals(1, PacketDispatcher.packetsSentTo(player2).size());
    }
}
