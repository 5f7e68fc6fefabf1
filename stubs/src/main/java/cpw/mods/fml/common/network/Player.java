// Stand-in for FML 1.5.2's Player: the network's view of a player (every EntityPlayer is one).
package cpw.mods.fml.common.network;

public interface Player {
}
