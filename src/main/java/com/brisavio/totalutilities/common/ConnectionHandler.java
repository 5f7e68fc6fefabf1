/*
 * Of the six callbacks only connectionReceived returns a value; the other five have empty bodies.
 */
package com.brisavio.totalutilities.common;

import cpw.mods.fml.common.network.IConnectionHandler;
import cpw.mods.fml.common.network.Player;

import net.minecraft.network.INetworkManager;
import net.minecraft.network.NetLoginHandler;
import net.minecraft.network.packet.NetHandler;
import net.minecraft.network.packet.Packet1Login;
import net.minecraft.server.MinecraftServer;

/**
 * The connection callbacks FML asks of a @NetworkMod: every connection is accepted and nothing
 * more is done.
 */
public class ConnectionHandler implements IConnectionHandler {
    @Override
    public void playerLoggedIn(Player player, NetHandler netHandler, INetworkManager manager) {
    }

    @Override
    public String connectionReceived(NetLoginHandler netHandler, INetworkManager manager) {
        // A null return lets the login go on; FML takes a non-null string as the reason for
        // refusing the player.
        return null;
    }

    /**
     * This overload runs on a client joining a remote server by host and port; the next one runs
     * when a client joins an integrated server.
     */
    @Override
    public void connectionOpened(NetHandler netClientHandler, String server, int port, INetworkManager manager) {
    }

    @Override
    public void connectionOpened(NetHandler netClientHandler, MinecraftServer server, INetworkManager manager) {
    }

    @Override
    public void connectionClosed(INetworkManager manager) {
    }

    @Override
    public void clientLoggedIn(NetHandler clientHandler, INetworkManager manager, Packet1Login login) {
    }
}
