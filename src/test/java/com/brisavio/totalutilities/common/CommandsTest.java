/*
 * Drives the mod's chat commands through TestServer.run and checks the text they print, the rank
 * files they write and the records they change. The shared folder makes "admin" an op and gives a
 * PLAYER.cfg allowing two of block 975 meta 3. Admin joins before any test runs. All tests share
 * one server, so each uses its own players and coordinates, keeping one test's placements away
 * from another's limits. A script line is "<player> <action>" to act as that player, or a bare
 * command to run it from the console, which prints as "[Server]".
 */
package com.brisavio.totalutilities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brisavio.totalutilities.common.limits.BlockData;
import com.brisavio.totalutilities.common.limits.LimitControl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.World;
import net.minecraftforge.common.DimensionManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommandsTest {
    private static final String TTC = "§7§l[§6§lTTC§7§l] ";
    private static File folder;
    private static DedicatedServer server;

    @BeforeClass
    public static void start() throws Exception {
        folder = TestServer.folder("ops.txt", "admin", "mods/limitControl/PLAYER.cfg", "975:3 2\n");
        server = TestServer.start(folder, DedicatedServer.MODS);
        server.join("admin");
    }

    /**
     * Runs the lines in order, then checks that the joined output contains the expected text; the
     * whole output becomes the failure message.
     */
    private static void assertPrinted(String expected, String... lines) {
        String printed = TestServer.run(server, lines);
        assertTrue(printed, printed.contains(expected));
    }

    @Test
    public void dimensionGivesThePlayersWorldNameAndId() {
        // "hugo world minerar" first moves hugo into the world named minerar, whose id the command
        // reports as 2.
        assertPrinted("[hugo] " + TTC + "§f§lVocê está na dim com nome §a§lminerar §f§lID: §a§l2", "hugo world minerar", "hugo /tudimension");
        // From the console the command needs a player name.
        assertPrinted("[Server] §cYou must specify which player", "/tudimension");
    }

    @Test
    public void limitShowsOwnOrAnothersLimitsAndChangesARanksFile() throws Exception {
        // iris places one block, so her own listing shows 1 placed against the PLAYER limit of 2.
        assertPrinted("[iris] §9tile.block975§b - Max: 2 / Colocados: 1", "iris place 975:3 0 64 0 1", "iris /totalLimit");
        assertPrinted("[admin] " + TTC + "§f§lOs Limites do player §6§liris são:", "admin /tlimit iris");
        assertPrinted("[iris] " + TTC + "§c§lVoce nao tem permissão.", "iris /totalLimit admin");
        assertPrinted("[admin] " + TTC + "§c§lPlayer não existente", "admin /totalLimit nobody");
        // "change" needs block id, meta, rank and limit; with only two numbers it asks for the
        // rest.
        assertPrinted("[admin] " + TTC + "§f§lVoce precisa especificar", "admin /totalLimit change 975 3");
        // The command name matches regardless of case, and rank 1 writes VIP.cfg with the single
        // line "975:3 6".
        assertPrinted("[admin] " + TTC + "§f§lLimites modificados com sucesso.", "admin /totallimit change 975 3 1 6");
        assertEquals("975:3 6\n", new String(Files.readAllBytes(new File(folder, "mods/limitControl/VIP.cfg").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void limitChangeRejectsBadBlocksRanksAndLimits() {
        // Each case breaks one field: block id 0, meta -1, rank 4 (past Staff at 3), rank -1 and
        // limit -1.
        for (String change : new String[] { "0 3 0 5", "975 -1 0 5", "975 3 4 5", "975 3 -1 5", "975 3 0 -1" }) {
            assertPrinted(TTC + "§f§lAlgo deu errado.", "admin /tlimit change " + change);
        }
        // A limit of 0 is accepted and then read back for rank 2.
        assertPrinted(TTC + "§f§lLimites modificados com sucesso.", "admin /tlimit change 975 3 2 0");
        assertEquals(0, LimitControl.getLimitForBlock("975:3", 2));
    }

    @Test
    public void rankGivesUsageRanksAndAPlayersRankAndSetsIt() {
        server.join("joao");
        // Run bare from the console, the command prints its usage.
        assertPrinted("[Server] " + TTC + "§f§lUse /totalRank <player username> <player rank>", "/totalRank");
        assertPrinted("[Server] 3 - Staff", "/trank ranks");
        assertPrinted(TTC + "§f§lO rank do player foi alterado com sucesso para §6§lVip+.", "/trank joao 2");
        assertPrinted(TTC + "§f§lRank do Player §a§ljoao §f§lé §6§lVip+.", "/totalrank joao");
        assertPrinted(TTC + "§c§lPlayer não existe!", "/trank nobody");
    }

    @Test
    public void resetDropsTheRecordsAndSetsTheBlocksToAir() {
        World world = DimensionManager.getWorld(0);
        // kiko places one block and lia two, each landing at y 65 above the clicked block.
        TestServer.run(server, "kiko place 975:3 0 64 50 1", "lia place 975:3 1 64 50 1", "lia place 975:3 2 64 50 1");
        BlockData unloaded = new BlockData(975, 3, 0, 65, 50, 7, "lia");
        // A hand-made record for lia goes straight into LimitControl, so her count includes an
        // entry that no placement in the world backs.
        LimitControl.addBlock(LimitControl.getPlayerData("lia", false), unloaded);
        // "all world lia" clears only lia's blocks in world. Her block at x 1 becomes air, kiko's
        // at x 0 stays, and her count falls to the 1 kept by the hand-made record.
        assertPrinted(TTC + "§f§lItens apagados da DIM: world", "admin /trst all world lia");
        assertEquals(0, world.getBlockId(1, 65, 50));
        assertEquals(975, world.getBlockId(0, 65, 50));
        assertEquals(1, LimitControl.getPlayerData("lia", false).getPlaced("975:3"));
        // Resetting by block and meta also clears kiko's block and drops its record, as the checks
        // below show.
        assertPrinted(TTC + "§f§lLimites redefinidos com sucesso para tile.block975.", "admin /tReset 975 3 world");
        // Removes the hand-made record again so it does not carry over into other tests.
        LimitControl.removeBlock(LimitControl.getPlayerData("lia", false), unloaded);
        assertEquals(0, world.getBlockId(0, 65, 50));
        assertNull(LimitControl.getBlockData("975:3:0:65:50:0"));
        // kiko is not an op.
        assertPrinted("[kiko] §cYou do not have permission to use this command.", "kiko /trst all world");
    }

    @Test
    public void setLimitSetsHowManyAPlayerHasPlaced() {
        server.join("mara");
        // Setting mara's count to 2 means her very first placement already meets the PLAYER limit
        // of 2.
        assertPrinted(TTC + "§f§lO player §6§lmara §f§lagora tem §6§l2 §f§lde §6§l975:3 §f§lcolocados.", "admin /tsetlimit mara 975 3 2");
        assertPrinted("Você atingiu seu limite para esse bloco", "mara place 975:3 0 64 60 1");
        // Too few arguments print the usage.
        assertPrinted(TTC + "§c§lUso incorreto do comando, use /totalSetLimit <player username> <blockId> <meta> <amount>.", "admin /totalSetLimit mara 975");
        assertPrinted(TTC + "§c§lPlayer não existe!", "admin /tsetlimit nobody 975 3 1");
    }

    @Test
    public void locationListsAPlayersLimitedBlocks() {
        // The listing shows block name, position (the placed block sits at y 65) and world name.
        assertPrinted("[nina] §9tile.block975§b - 0 65 70 - minerar", "nina world minerar", "nina place 975:3 0 64 70 1", "nina /tlocation");
        assertPrinted("[admin] §9tile.block975§b - 0 65 70 - minerar", "admin /tlocation nina");
        // admin has placed no limited block.
        assertPrinted("[admin] " + TTC + "§f§lNenhum bloco limitado encontrado.", "admin /tlocation");
        assertPrinted("[nina] " + TTC + "§c§lVoce nao tem permissão.", "nina /tlocation admin");
        assertPrinted("[admin] " + TTC + "§c§lPlayer não existe!", "admin /tlocation nobody");
    }
}
