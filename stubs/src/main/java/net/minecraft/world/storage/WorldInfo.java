// Stand-in for Minecraft 1.5.2's WorldInfo: the world's save name.
package net.minecraft.world.storage;

public class WorldInfo {
    private final String levelName;

    public WorldInfo(String levelName) {
        this.levelName = levelName;
    }

    public String getWorldName() {
        return levelName;
    }
}
