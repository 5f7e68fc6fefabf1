/*
 * Client-side proxy that reports the game's data directory and a lower-cased server name. The name
 * is the integrated server's world name in single player, otherwise the connected server's IP,
 * otherwise an empty string. Any exception is printed, and the name found so far is still
 * returned.
 */
package com.brisavio.totalutilities.client;

import com.brisavio.totalutilities.common.CommonProxy;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

public class ClientProxy extends CommonProxy {
	@Override
	public File getMinecraftDir() {
		return Minecraft.getMinecraft().mcDataDir;
	}

	@Override
	public String getServerName() {
		Minecraft minecraft = Minecraft.getMinecraft();
		String name = "";
		try {
			if (minecraft.isIntegratedServerRunning()) {
				name = minecraft.getIntegratedServer().getWorldName();
			} else {
				ServerData serverData = minecraft.getServerData();
				if(serverData != null) {
					name = serverData.serverIP;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return name.toLowerCase();
	}
}
