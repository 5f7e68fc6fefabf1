/*
 * Unit tests that drive TotalUtilitiesTransformer and VanillaTransformer directly, without FML.
 * build writes a class with ASM's ClassWriter, a transformer rewrites it, and code reads the
 * chosen method back through a tree ClassNode as strings for the asserts. Most tests check only
 * that a hook call or field read appears. The tests that compare whole lists pin the full
 * rewritten body, so any change to a module's emitted instructions shows up there. build and
 * transform are package-private because CoremodIT uses build to write a bundled class file.
 */
package com.brisavio.totalutilities.asm;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Each test builds a small class with a target name of a module, passes it through the
 * transformer as FML does and reads the method back as a list of instructions: "owner.name" for
 * calls and fields, the constant for LDC, "opcode operand" for variables and int pushes, and the
 * opcode otherwise. Labels and frames are left out.
 */
public class TransformerModulesTest {

    /**
     * The internal name of TotalUtilities plus a dot, so HOOK + "isOp" equals what text gives for
     * a call to or field of that class.
     */
    private static final String HOOK = "com/brisavio/totalutilities/common/TotalUtilities.";

    /** A class with one public method (none when method is null): body, then a return of 0 or null. */
    static byte[] build(String srgName, String method, String desc, Consumer<MethodVisitor> body) {
        // COMPUTE_MAXS fills in the stack and local sizes, so the visitMaxs(0, 0) below is only a
        // placeholder; no stack map frames are computed.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // Class files use slash-separated internal names, hence the replace; the class extends
        // Object and implements nothing.
        writer.visit(V1_6, ACC_PUBLIC, srgName.replace('.', '/'), null, "java/lang/Object", null);
        if (method != null) {
            MethodVisitor mv = writer.visitMethod(ACC_PUBLIC, method, desc, null, null);
            mv.visitCode();
            body.accept(mv);
            Type result = Type.getReturnType(desc);
            // The sorts ARRAY and OBJECT are the last two value sorts, so any reference result
            // gets ACONST_NULL. Examples: "()V" pushes nothing and ends in RETURN, "()I" gives
            // ICONST_0 and IRETURN, and "(IIILsq;)Lwm;" gives ACONST_NULL and ARETURN.
            if (result.getSort() >= Type.ARRAY)
                mv.visitInsn(ACONST_NULL);
            else if (result.getSort() != Type.VOID)
                mv.visitInsn(ICONST_0);
            // getOpcode turns IRETURN into the return opcode of the result type, RETURN for void.
            mv.visitInsn(result.getOpcode(IRETURN));
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        writer.visitEnd();
        return writer.toByteArray();
    }

    /**
     * Bare opcodes with no operands; insns() with nothing gives an empty body.
     */
    private static Consumer<MethodVisitor> insns(final int... opcodes) {
        return mv -> {
            for (int opcode : opcodes)
                mv.visitInsn(opcode);
        };
    }

    /** count loads of the local var, each popped */
    private static Consumer<MethodVisitor> loads(final int var, final int count) {
        // Each load is popped at once so the stack is empty again when build adds the return.
        return mv -> {
            for (int i = 0; i < count; i++) {
                mv.visitVarInsn(ALOAD, var);
                mv.visitInsn(POP);
            }
        };
    }

    /** each constant loaded and popped */
    private static Consumer<MethodVisitor> ldc(final Object... constants) {
        // Popping after each constant keeps the stack balanced; constants go out in the order
        // given, so ldc(1.5F, 2.5F) puts 1.5 first.
        return mv -> {
            for (Object constant : constants) {
                mv.visitLdcInsn(constant);
                mv.visitInsn(POP);
            }
        };
    }

    /** count jumps of the opcode, on zeros or nulls, all to the return */
    private static Consumer<MethodVisitor> jumps(final int opcode, final int count) {
        // Every jump targets the one label placed before build's return. Null tests get
        // ACONST_NULL, and the two-operand int compares get a second ICONST_0. For example,
        // jumps(IF_ICMPGE, 3) emits ICONST_0, ICONST_0 and IF_ICMPGE three times.
        return mv -> {
            Label end = new Label();
            for (int i = 0; i < count; i++) {
                mv.visitInsn(opcode == IFNULL || opcode == IFNONNULL ? ACONST_NULL : ICONST_0);
                if (opcode >= IF_ICMPEQ && opcode <= IF_ICMPLE)
                    mv.visitInsn(ICONST_0);
                mv.visitJumpInsn(opcode, end);
            }
            mv.visitLabel(end);
        };
    }

    static byte[] transform(byte[] bytes) {
        // The class name is taken from the bytes and given as both names, which is how the tests
        // here reach each module.
        String name = new ClassReader(bytes).getClassName().replace('/', '.');
        return new TotalUtilitiesTransformer().transform(name, name, bytes);
    }

    private static List<String> patch(String srgName, String method, String desc, Consumer<MethodVisitor> body) {
        // Returns null when the rewritten class has lost the method.
        return code(transform(build(srgName, method, desc, body)), method);
    }

    /** The instructions of the method, or null when the class has no such method. */
    private static List<String> code(byte[] bytes, String method) {
        ClassNode node = new ClassNode();
        // Flags 0 keep line numbers and frames in the tree; they are dropped when the list is
        // built.
        new ClassReader(bytes).accept(node, 0);
        for (MethodNode m : node.methods) {
            if (m.name.equals(method)) {
                List<String> code = new ArrayList<String>();
                for (AbstractInsnNode insn : m.instructions)
                    if (insn.getOpcode() >= 0)
                        code.add(text(insn));
                return code;
            }
        }
        // Null lets a test assert that the transformer removed the method.
        return null;
    }

    /**
     * Examples: a call gives "java/util/HashMap.get", LDC 0.22F gives "0.22", ALOAD 0 gives "25 0"
     * and BIPUSH 20 gives "16 20". Any other kind of node gives its opcode number alone.
     */
    private static String text(AbstractInsnNode insn) {
        if (insn instanceof MethodInsnNode)
            return ((MethodInsnNode) insn).owner + "." + ((MethodInsnNode) insn).name;
        if (insn instanceof FieldInsnNode)
            return ((FieldInsnNode) insn).owner + "." + ((FieldInsnNode) insn).name;
        if (insn instanceof LdcInsnNode)
            return String.valueOf(((LdcInsnNode) insn).cst);
        if (insn instanceof VarInsnNode)
            return insn.getOpcode() + " " + ((VarInsnNode) insn).var;
        if (insn instanceof IntInsnNode)
            return insn.getOpcode() + " " + ((IntInsnNode) insn).operand;
        return String.valueOf(insn.getOpcode());
    }

    @Test
    public void vanillaTransformerHooksTheFourGameClasses() {
        // Each game class is built with just the instructions its hook is placed against, and only
        // the hook's presence is checked.
        VanillaTransformer vanilla = new VanillaTransformer();
        // zw: the world check goes before the first ALOAD
        assertTrue(code(vanilla.transform("zw", "zw", build("zw", "a", "()V", loads(0, 1))), "a").contains(HOOK + "canChangeWorld"));
        // abw: the break hook goes before the second GETSTATIC
        byte[] breaking = build("abw", "a", "(IIIII)Z", mv -> {
            for (int i = 0; i < 2; i++) {
                mv.visitFieldInsn(GETSTATIC, "abw", "f", "I");
                mv.visitInsn(POP);
            }
        });
        assertTrue(code(vanilla.transform("abw", "abw", breaking), "a").contains(HOOK + "onPlayerBreakBlock"));
        // wm: the body is replaced; the local variable table needs an entry for slot 10
        byte[] placing = build("wm", "a", "(Lsq;Laab;IIIIFFF)Z", mv -> {
            Label start = new Label();
            mv.visitLabel(start);
            for (int i = 0; i <= 10; i++)
                mv.visitLocalVariable("local" + i, "I", null, start, start, i);
        });
        assertTrue(code(vanilla.transform("wm", "wm", placing), "a").contains(HOOK + "canPlayerPlaceBlock"));
        // sq: the call to tj.a is followed by a jump and a label
        byte[] tick = build("sq", "l_", "()V", mv -> {
            Label label = new Label();
            mv.visitInsn(ACONST_NULL);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, "tj", "a", "(Lsq;)Z", false);
            mv.visitJumpInsn(IFNE, label);
            mv.visitLabel(label);
        });
        assertTrue(code(vanilla.transform("sq", "sq", tick), "l_").contains(HOOK + "shouldCloseScreen"));
    }

    @Test
    public void advancedSolarPanelsAsksIsOpAfterTheThirdIfeq() {
        // Three IFEQ jumps give the patch a third one to follow.
        assertTrue(patch("advsolar.BlockAdvSolarPanel", "a", "(Laab;IIILsq;IFFF)Z", jumps(IFEQ, 3)).contains(HOOK + "isOp"));
    }

    @Test
    public void appliedEnergisticsCraftingTerminalSlotGetsAMethodReturningFalse() {
        // The built class has no methods, so the method read back was added whole by the
        // transformer.
        byte[] slot = transform(build("appeng.slot.SlotCraftingTerminal", null, null, null));
        assertEquals(asList("" + ICONST_0, "" + IRETURN), code(slot, "func_82869_a"));
    }

    @Test
    public void atumFireArrowChecksTheWorldAndGetsAnEmptyD() {
        byte[] arrow = transform(build("rebelkeithy.mods.atum.artifacts.arrow.EntityArrowFire", "l_", "()V", jumps(IFEQ, 3)));
        assertTrue(code(arrow, "l_").contains(HOOK + "canChangeWorld"));
        // The transformer adds d and gives it a body of a single RETURN.
        assertEquals(asList("" + RETURN), code(arrow, "d"));
    }

    @Test
    public void biblioCraftArmorStandGetsAMethodReturningTwo() {
        byte[] stand = transform(build("jds.bibliocraft.blocks.BlockArmorStand", null, null, null));
        assertEquals(asList("" + ICONST_2, "" + IRETURN), code(stand, "func_71915_e"));
    }

    @Test
    public void buildcraftLaserReadsLaserPowerForItsFirstFourPointZero() {
        // The LDC 4.0 is gone from the list: laserPower is read in its place and converted with
        // D2F, so the field is a double and the constant becomes its value.
        assertEquals(asList(HOOK + "laserPower", "" + D2F, "" + POP, "" + RETURN),
                patch("buildcraft.silicon.TileLaser", "func_70316_g", "()V", ldc(4.0F)));
    }

    @Test
    public void buildcraftGoldPipeMultipliesEachConstantByGoldPipeSpeed() {
        // Here the 20.0 constant stays and is multiplied by goldPipeSpeed after D2F; 20.0 and a
        // goldPipeSpeed of 2.0 give 40.0.
        assertEquals(asList("20.0", HOOK + "goldPipeSpeed", "" + D2F, "" + FMUL, "" + POP, "" + RETURN),
                patch("buildcraft.transport.pipes.PipeItemsGold", "readjustSpeed", "()V", ldc(20.0F)));
    }

    @Test
    public void chargepadsExplosionBodyIsReplacedByAWorldCall() {
        // The original ALOAD 0, POP is gone: the new body passes parameter 1 and the three ints to
        // aab.i and returns.
        assertEquals(asList(ALOAD + " 1", ILOAD + " 2", ILOAD + " 3", ILOAD + " 4", "aab.i", "" + RETURN),
                patch("myrathi.ic2.chargepads.x", "b", "(Laab;III)V", loads(0, 1)));
    }

    @Test
    public void chickenChunksTicketWriteChecksTheManagerFirst() {
        List<String> code = patch("codechicken.chunkloader.PlayerChunkViewerTracker", "writeTicketToPacket",
                "(Ljava/lang/Object;Ljava/lang/Object;)V", loads(0, 1));
        // Index 1 is the instruction right after the first one, so the manager field must be read
        // near the top, before the rest of the method.
        assertEquals("codechicken/chunkloader/PlayerChunkViewerTracker.manager", code.get(1));
        assertTrue(code.contains("java/util/HashMap.get"));
    }

    @Test
    public void chiselModifiedMarbleIceGetsAnEmptyA() {
        byte[] ice = transform(build("info.jbcs.minecraft.chisel.BlockMarbleIce", null, null, null));
        assertEquals(asList("" + RETURN), code(ice, "a"));
    }

    @Test
    public void comboArmorsExoQuantumLegsScaleTheirJumpBoost() {
        // The 0.22 stays and is multiplied by quantumLeggingsBoost with no conversion, so that
        // field is a float.
        assertEquals(asList("0.22", HOOK + "quantumLeggingsBoost", "" + FMUL, "" + POP, "" + RETURN),
                patch("ic2ca.common.ItemArmorExoQuantumLegs", "onArmorTickUpdate", "()V", ldc(0.22F)));
    }

    @Test
    public void enderStorageSkipsPartOfHWhenQIsNull() {
        // Eight loads of slot 0 give the patch the spot it needs within h.
        List<String> code = patch("codechicken.enderstorage.common.TileFrequencyOwner", "h", "()V", loads(0, 8));
        assertTrue(code.contains("codechicken/enderstorage/common/TileFrequencyOwner.q"));
    }

    @Test
    public void ePlusContainerSlotClickReturnsNullWhenOverridden() {
        // Trace: the guard's three ILOADs, hook and IFEQ come first, and null is returned on true.
        // Then the original ALOAD 4, POP and build's ACONST_NULL, ARETURN follow. Slots 1 to 3 are
        // the three ints and slot 4 the fourth parameter.
        assertEquals(asList(ILOAD + " 1", ILOAD + " 2", ILOAD + " 3", HOOK + "shouldOverrideSlotClick", "" + IFEQ,
                "" + ACONST_NULL, "" + ARETURN, ALOAD + " 4", "" + POP, "" + ACONST_NULL, "" + ARETURN),
                patch("eplus.inventory.ContainerEnchantTable", "func_75144_a", "(IIILsq;)Lwm;", loads(4, 1)));
    }

    @Test
    public void extraUtilitiesCursedEarthSpreadsOnlyWhenAllowed() {
        assertTrue(patch("extrautils.block.BlockCursedEarth", "func_71847_b", "(Laab;IIILjava/util/Random;)V",
                jumps(IF_ICMPGE, 3)).contains(HOOK + "canCursedEarthSpread"));
    }

    @Test
    public void graviSuiteChestPlateScalesItsFirstFloatConstant() {
        assertEquals(asList("1.5", HOOK + "graviSuiteBoost", "" + FMUL, "" + POP, "2.5", "" + POP, "" + RETURN),
                patch("gravisuite.ItemGraviChestPlate", "onArmorTickUpdate", "()V", ldc(1.5F, 2.5F)));
    }

    @Test
    public void ic2CropnalyzerSlotClickIsReplacedByTheGuard() {
        List<String> code = patch("ic2.core.item.tool.ContainerCropnalyzer", "func_75144_a",
                "(IIILnet/minecraft/entity/player/EntityPlayer;)Lnet/minecraft/item/ItemStack;", loads(4, 1));
        assertTrue(code.contains(HOOK + "shouldOverrideSlotClick"));
        assertTrue(code.contains("net/minecraft/inventory/Container.func_75144_a"));
    }

    @Test
    public void mineFactoryReloadedIdleTicksFollowMfrDelay() {
        // The body's ICONST_5 is replaced by BIPUSH 20 and an IMUL with the int field mfrDelay;
        // the POP and build's ICONST_0, IRETURN remain.
        assertEquals(asList(BIPUSH + " 20", HOOK + "mfrDelay", "" + IMUL, "" + POP, "" + ICONST_0, "" + IRETURN),
                patch("powercrystals.minefactoryreloaded.tile.machine.TileEntityHarvester", "getIdleTicksMax", "()I",
                        insns(ICONST_5, POP)));
    }

    @Test
    public void openBlocksTrophyChecksItsTypeAfterTheFirstIfne() {
        assertTrue(patch("openblocks.common.tileentity.TileEntityTrophy", "func_70316_g", "()V", jumps(IFNE, 1))
                .contains("openblocks/common/tileentity/TileEntityTrophy.trophyType"));
    }

    @Test
    public void projectRedGateChecksItsRenderBridgeAfterTheFirstIfnull() {
        assertTrue(patch("mrtjp.projectred.multipart.wiring.gates.BlockGate", "func_71862_a",
                "(Laab;IIILjava/util/Random;)V", jumps(IFNULL, 1))
                .contains("mrtjp/projectred/multipart/wiring/gates/EnumGate.getRenderBridge"));
    }

    @Test
    public void railcraftAnchorScreenShowsIridiumPlateForPearls() {
        // The GETSTATIC of pearls is replaced by the constant string, and its POP stays.
        assertEquals(asList("Iridium Plate", "" + POP, "" + RETURN),
                patch("mods.railcraft.client.gui.GuiWorldAnchor", "func_74189_g", "()V", mv -> {
                    mv.visitFieldInsn(GETSTATIC, "mods/railcraft/client/gui/GuiWorldAnchor", "pearls", "Ljava/lang/String;");
                    mv.visitInsn(POP);
                }));
    }

    @Test
    public void tConstructHammerChecksThePlayersWorldAndLiquidMetalSkipsTileEntities() {
        assertTrue(patch("mods.tinker.tconstruct.items.tools.Hammer", "onBlockStartBreak",
                "(Lnet/minecraft/item/ItemStack;IIILnet/minecraft/entity/player/EntityPlayer;)Z", loads(1, 1))
                .contains(HOOK + "canChangeWorld"));

        // Seven labels, each kept by a line number and followed by LDC of its number.
        ClassNode node = new ClassNode();
        // build gives the class a single method, and index 0 below relies on it being
        // flowIntoBlock.
        new ClassReader(transform(build("mods.tinker.tconstruct.blocks.fluid.LiquidMetalFlowing", "flowIntoBlock",
                "(Lnet/minecraft/world/World;IIII)V", mv -> {
                    for (int i = 1; i <= 7; i++) {
                        Label label = new Label();
                        mv.visitLabel(label);
                        mv.visitLineNumber(i, label);
                        mv.visitLdcInsn(i);
                        mv.visitInsn(POP);
                    }
                }))).accept(node, 0);
        AbstractInsnNode call = null;
        for (AbstractInsnNode insn : node.methods.get(0).instructions)
            if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).name.equals("func_72796_p"))
                call = insn;
        // getNext rather than next: the jump must follow the call with nothing, not even a label,
        // between them.
        JumpInsnNode jump = (JumpInsnNode) call.getNext();
        assertEquals(IFNONNULL, jump.getOpcode());
        assertEquals("6", text(next(jump)));
        assertEquals("7", text(next(jump.label)));
    }

    private static AbstractInsnNode next(AbstractInsnNode insn) {
        // Starts from the node after insn and skips labels, line numbers and frames until it
        // reaches a real instruction.
        do
            insn = insn.getNext();
        while (insn.getOpcode() < 0);
        return insn;
    }

    @Test
    public void thaumcraftOwnedTileConstantsBecomeTrue() {
        // The ICONST_0 in the constructor becomes ICONST_1; the POP and RETURN stay.
        assertEquals(asList("" + ICONST_1, "" + POP, "" + RETURN),
                patch("thaumcraft.common.tiles.TileOwned", "<init>", "()V", insns(ICONST_0, POP)));
    }

    @Test
    public void thermalExpansionLiquiductSkipsAnEmptyTank() {
        assertTrue(patch("thermalexpansion.block.conduit.TileConduitLiquid", "transferLiquid", "(II)I", jumps(IFEQ, 1))
                .contains("thermalexpansion/block/conduit/LiquidTankGrid.getLiquid"));
    }

    @Test
    public void twilightForestPortalLosesFunc71893a() {
        // The method is present in the built class, so null here means the transformer removed it.
        assertNull(patch("twilightforest.block.BlockTFPortal", "func_71893_a", "()V", insns()));
    }

    // A rewritten class can come out with equal bytes, so these check that the very array given
    // comes back.
    @Test
    public void classUnderARegisteredPrefixThatItsModuleRefusesComesOutUnchanged() {
        for (String prefix : new String[] { "advsolar", "appeng", "rebelkeithy.mods.atum", "jds.bibliocraft", "buildcraft",
                "myrathi.ic2.chargepads", "codechicken.chunkloader", "info.jbcs.minecraft.chisel", "ic2ca.common",
                "codechicken.enderstorage", "eplus", "extrautils", "gravisuite", "ic2.core", "powercrystals.minefactoryreloaded",
                "openblocks.common", "mrtjp.projectred", "mods.railcraft", "mods.tinker.tconstruct", "thaumcraft.common",
                "thermalexpansion", "twilightforest" }) {
            // The name Unlisted and a body of one IFEQ give no module a class or method it
            // patches, so each prefix's module must decline. The prefix is the assertion message.
            byte[] bytes = build(prefix + ".Unlisted", "func_75144_a", "()V", jumps(IFEQ, 1));
            assertSame(prefix, bytes, transform(bytes));
        }
    }

    @Test
    public void classUnderNoRegisteredPrefixComesOutUnchanged() {
        // A GraviSuite target name in another package; the game transformer keeps to its four classes.
        byte[] chestPlate = build("org.example.gravisuite.ItemGraviChestPlate", "onArmorTickUpdate", "()V", ldc(1.5F));
        assertSame(chestPlate, transform(chestPlate));
        // zx is not among the four classes VanillaTransformer handles, so the same array must come
        // back.
        byte[] game = build("zx", "a", "()V", loads(0, 1));
        assertSame(game, new VanillaTransformer().transform("zx", "zx", game));
    }
}
