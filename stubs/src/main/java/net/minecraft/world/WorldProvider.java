// Stand-in for Minecraft 1.5.2's WorldProvider: the world's dimension id.
package net.minecraft.world;

public class WorldProvider {
    public int dimensionId;

    public WorldProvider(int dimensionId) {
        this.dimensionId = dimensionId;
    }
}
