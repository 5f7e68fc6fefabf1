/*
 * Patches several Applied Energistics classes as they are loaded. shouldModify selects nine class
 * names, and getCVisitor returns one class visitor that picks an adapter from the class name
 * captured from its argument and the method name. The adapters splice guards, stack copies or
 * early returns into existing bytecode; for printStackTrace the body is replaced outright. In
 * visitEnd, whole new methods are appended to SlotCraftingTerminal and BlockStorageMonitor before
 * the class is closed. Several adapters locate their insertion point by counting labels or jumps,
 * so they rely on the exact instruction order of the methods they patch.
 */
package com.brisavio.totalutilities.asm;

import com.brisavio.totalutilities.common.TotalUtilities;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class AppliedEnergisticsTransformer implements ITransformerModule
{
    @Override
    public boolean shouldModify(String notch_name, String name)
    {
        // Only these classes reach getCVisitor. Within them, a method must also match one of the
        // names checked in visitMethod before anything changes.
        return name.equals("appeng.common.registries.AppEngCellRegistry")
                || name.equals("appeng.slot.SlotFake")

                || name.equals("appeng.slot.SlotCraftingTerminal")
                || name.equals("appeng.common.base.AppEngMultiBlock")
                || name.equals("appeng.me.block.BlockStorageMonitor")
                || name.equals("appeng.common.grid.MEGridEvents")

                || name.equals("appeng.me.tile.TileStorageMonitor")
                || name.equals("appeng.api.exceptions.AppEngTileMissingException")
                || name.equals("appeng.me.AssemblerPatternInventory");
    }

    @Override
    public ClassVisitor getCVisitor(String notch_name, final String name, ClassWriter cw)
    {
        return new ClassVisitor(Opcodes.ASM4, cw)
        {
            // Runs after every original member has been visited, so methods added here land at the
            // end of the class in the same writer. super.visitEnd must stay last, because after it
            // the class is closed.
            @Override
            public void visitEnd()
            {
                MethodVisitor mv;

                //Add a method to the terminal slot that always returns false
                if(name.equals("appeng.slot.SlotCraftingTerminal"))
                {
                    // The body is only ICONST_0 then IRETURN, bracketed by l0 and l1 so that the
                    // debug entries for this and the player cover the whole method.
                    mv = super.visitMethod(Opcodes.ACC_PUBLIC, "func_82869_a", "(Lnet/minecraft/entity/player/EntityPlayer;)Z", null, null);

                    Label l0 = new Label();
                    Label l1 = new Label();

                    mv.visitLocalVariable("this", "Lappeng/slot/SlotCraftingTerminal;", null, l0, l1, 0);
                    mv.visitLocalVariable("par1EntityPlayer", "Lnet/minecraft/entity/player/EntityPlayer;", null, l0, l1, 1);
                    mv.visitLabel(l0);
                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitInsn(Opcodes.IRETURN);
                    mv.visitLabel(l1);
                    mv.visitMaxs(2, 1);
                    mv.visitEnd();
                }

                else if(name.equals("appeng.me.block.BlockStorageMonitor"))
                {
                    // Builds a complete onBlockActivated. On the server it fetches the tile at x,
                    // y, z. If that tile is a TileStorageMonitor, it wraps the click in a
                    // RIGHT_CLICK_BLOCK PlayerInteractEvent and passes it to the tile's
                    // onPlayerInteract. If the event is not cancelled, player.func_70093_af
                    // returns true and Platform.isWrench accepts the stack from func_71045_bC, the
                    // block's onBlockDismantle is called. Every path ends at l1 and returns true.
                    mv = super.visitMethod(Opcodes.ACC_PUBLIC, "onBlockActivated", "(Lnet/minecraft/world/World;IIILnet/minecraft/entity/player/EntityPlayer;I)Z", null, null);

                    Label l0 = new Label();
                    Label l1 = new Label();
                    Label l2 = new Label();

                    // Slots 7 and 8 hold the fetched tile and the event. These debug entries must
                    // line up with the ASTORE indices used further down.
                    mv.visitLocalVariable("this", "Lappeng/me/block/BlockStorageMonitor;", null, l0, l2, 0);
                    mv.visitLocalVariable("world", "Lnet/minecraft/world/World;", null, l0, l2, 1);
                    mv.visitLocalVariable("x", "I", null, l0, l2, 2);
                    mv.visitLocalVariable("y", "I", null, l0, l2, 3);
                    mv.visitLocalVariable("z", "I", null, l0, l2, 4);
                    mv.visitLocalVariable("player", "Lnet/minecraft/entity/player/EntityPlayer;", null, l0, l2, 5);
                    mv.visitLocalVariable("side", "I", null, l0, l2, 6);
                    mv.visitLocalVariable("tile", "Lnet/minecraft/tileentity/TileEntity;", null, l0, l2, 7);
                    mv.visitLocalVariable("evt", "Lnet/minecraftforge/event/entity/player/PlayerInteractEvent;", null, l0, l2, 8);
                    mv.visitLabel(l0);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "appeng/util/Platform", "isServer", "()Z");
                    // When Platform.isServer is false, all work is skipped and the method goes
                    // straight to returning true.
                    mv.visitJumpInsn(Opcodes.IFEQ, l1);
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitVarInsn(Opcodes.ILOAD, 2);
                    mv.visitVarInsn(Opcodes.ILOAD, 3);
                    mv.visitVarInsn(Opcodes.ILOAD, 4);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "net/minecraft/world/World", "func_72796_p", "(III)Lnet/minecraft/tileentity/TileEntity;");
                    mv.visitVarInsn(Opcodes.ASTORE, 7);
                    mv.visitLabel(new Label());
                    mv.visitVarInsn(Opcodes.ALOAD, 7);
                    mv.visitTypeInsn(Opcodes.INSTANCEOF, "appeng/me/tile/TileStorageMonitor");
                    // Any other tile type, and a null result, fails INSTANCEOF and also lands on
                    // l1.
                    mv.visitJumpInsn(Opcodes.IFEQ, l1);
                    mv.visitLabel(new Label());
                    mv.visitTypeInsn(Opcodes.NEW, "net/minecraftforge/event/entity/player/PlayerInteractEvent");
                    mv.visitInsn(Opcodes.DUP);
                    mv.visitVarInsn(Opcodes.ALOAD, 5);
                    mv.visitFieldInsn(Opcodes.GETSTATIC, "net/minecraftforge/event/entity/player/PlayerInteractEvent$Action", "RIGHT_CLICK_BLOCK", "Lnet/minecraftforge/event/entity/player/PlayerInteractEvent$Action;");
                    mv.visitVarInsn(Opcodes.ILOAD, 2);
                    mv.visitVarInsn(Opcodes.ILOAD, 3);
                    mv.visitVarInsn(Opcodes.ILOAD, 4);
                    mv.visitVarInsn(Opcodes.ILOAD, 6);
                    // Constructor arguments are the player, the RIGHT_CLICK_BLOCK action, x, y, z
                    // and side, in that order, matching the descriptor.
                    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "net/minecraftforge/event/entity/player/PlayerInteractEvent", "<init>", "(Lnet/minecraft/entity/player/EntityPlayer;Lnet/minecraftforge/event/entity/player/PlayerInteractEvent$Action;IIII)V");
                    mv.visitVarInsn(Opcodes.ASTORE, 8);
                    mv.visitLabel(new Label());
                    mv.visitVarInsn(Opcodes.ALOAD, 7);
                    mv.visitTypeInsn(Opcodes.CHECKCAST, "appeng/me/tile/TileStorageMonitor");
                    mv.visitVarInsn(Opcodes.ALOAD, 8);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "appeng/me/tile/TileStorageMonitor", "onPlayerInteract", "(Lnet/minecraftforge/event/entity/player/PlayerInteractEvent;)V");
                    mv.visitLabel(new Label());
                    mv.visitVarInsn(Opcodes.ALOAD, 8);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "net/minecraftforge/event/entity/player/PlayerInteractEvent", "isCanceled", "()Z");
                    // A cancelled event ends the method before the dismantle checks.
                    // GeneratorTileStorageMonitor makes the tile's onPlayerInteract cancel the
                    // event once it has called LocalizedChatMsg, so on that path this branch is
                    // taken.
                    mv.visitJumpInsn(Opcodes.IFNE, l1);
                    mv.visitVarInsn(Opcodes.ALOAD, 5);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "net/minecraft/entity/player/EntityPlayer", "func_70093_af", "()Z");
                    mv.visitJumpInsn(Opcodes.IFEQ, l1);
                    mv.visitVarInsn(Opcodes.ALOAD, 5);
                    mv.visitVarInsn(Opcodes.ALOAD, 5);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "net/minecraft/entity/player/EntityPlayer", "func_71045_bC", "()Lnet/minecraft/item/ItemStack;");
                    mv.visitVarInsn(Opcodes.ILOAD, 2);
                    mv.visitVarInsn(Opcodes.ILOAD, 3);
                    mv.visitVarInsn(Opcodes.ILOAD, 4);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "appeng/util/Platform", "isWrench", "(Lnet/minecraft/entity/player/EntityPlayer;Lnet/minecraft/item/ItemStack;III)Z");
                    // Both player checks must pass; either returning false jumps to l1 without
                    // dismantling.
                    mv.visitJumpInsn(Opcodes.IFEQ, l1);
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitVarInsn(Opcodes.ALOAD, 1);
                    mv.visitVarInsn(Opcodes.ILOAD, 2);
                    mv.visitVarInsn(Opcodes.ILOAD, 3);
                    mv.visitVarInsn(Opcodes.ILOAD, 4);
                    mv.visitVarInsn(Opcodes.ALOAD, 5);
                    mv.visitVarInsn(Opcodes.ILOAD, 6);
                    // After dismantling, control falls through to l1 like every other path.
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "appeng/me/block/BlockStorageMonitor", "onBlockDismantle", "(Lnet/minecraft/world/World;IIILnet/minecraft/entity/player/EntityPlayer;I)V");
                    mv.visitLabel(l1);
                    mv.visitInsn(Opcodes.ICONST_1);
                    mv.visitInsn(Opcodes.IRETURN);
                    mv.visitLabel(l2);
                    mv.visitMaxs(8, 1);
                    mv.visitEnd();
                }

                super.visitEnd();
            }

            @Override
            public MethodVisitor visitMethod(int access, String mName, String desc, String signature, String[] exceptions)
            {
                // The writer's own visitor is created first, so each adapter wraps it and
                // unmatched methods are copied as they are.
                MethodVisitor mVisitor = super.visitMethod(access, mName, desc, signature, exceptions);

                // isCell is matched by name alone, in whichever selected class declares it.
                if("isCell".equals(mName))
                    return new GeneratorHDSlot(mVisitor, access, mName, desc);

                // func_75215_d is likewise matched in every selected class, not only in SlotFake.
                if("func_75215_d".equals(mName))
                    return new GeneratorFakeSlot(mVisitor, access, mName, desc);

                // func_71903_a is patched only when the class being loaded is AppEngMultiBlock.
                if("func_71903_a".equals(mName))
                    if(name.equals("appeng.common.base.AppEngMultiBlock"))
                        return new GeneratorAppEngMultiBlock(mVisitor, access, mName, desc);

                // onPlayerInteract gets a different adapter in each of the two classes. In any
                // other class it falls through to the plain visitor at the end.
                if("onPlayerInteract".equals(mName))
                {
                    if (name.equals("appeng.common.grid.MEGridEvents"))
                        return new GeneratorMEGridEvents(mVisitor, access, mName, desc);
                    if(name.equals("appeng.me.tile.TileStorageMonitor"))
                        return new GeneratorTileStorageMonitor(mVisitor, access, mName, desc);
                }

                else if("printStackTrace".equals(mName))
                {
                    // The returned visitor discards the original printStackTrace body and writes
                    // one that returns at once.
                    if(name.equals("appeng.api.exceptions.AppEngTileMissingException"))
                        return new AppEngExcpetionVisitor(mVisitor);
                }

                else if("getRecipeOutput".equals(mName))
                {
                    if(name.equals("appeng.me.AssemblerPatternInventory"))
                        return new GeneratorAssemblerPatterInventory(mVisitor, access, mName, desc);
                }

                return mVisitor;
            }
        };
    }

    /**
     * At the second label of isCell, inserts a call to TotalUtilities.isSingleStack on local 0. A
     * true result jumps over the added early return into the original code. A false result emits
     * raw opcode 3 followed by IRETURN, ending the method there.
     */
    private class GeneratorHDSlot extends GeneratorAdapter
    {
        /**
         * Counts labels visited; only the second triggers the insertion.
         */
        private int counter = 0;

        protected GeneratorHDSlot(MethodVisitor mVisitor, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mVisitor, access, name, desc);
        }

        @Override
        public void visitLabel(Label label)
        {
            counter++;

            super.visitLabel(label);

            if(counter == 2)
            {
                Label ifLabel = new Label();
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "isSingleStack", "(Lnet/minecraft/item/ItemStack;)Z");

                super.visitJumpInsn(Opcodes.IFNE, ifLabel);
                super.visitInsn(3);
                super.visitInsn(Opcodes.IRETURN);
                // ifLabel sits just past the early return, so the original instructions that
                // follow are still reached on a true result.
                super.visitLabel(ifLabel);
            }
        }
    }

    /**
     * Rewrites the first ALOAD 1 of func_75215_d. The loaded ItemStack is tested, then reloaded
     * and, when non-null, replaced by the result of its func_77946_l. Code after the insertion
     * sees one ItemStack on the stack in both cases.
     */
    private class GeneratorFakeSlot extends GeneratorAdapter
    {
        /**
         * Set after the first rewrite, so later loads of local 1 in the same method are left
         * alone.
         */
        private boolean patched = false;

        protected GeneratorFakeSlot(MethodVisitor mVisitor, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mVisitor, access, name, desc);
        }

        @Override
        public void visitVarInsn(int opcode, int varIndex)
        {
            super.visitVarInsn(opcode, varIndex);

            // Use a copy of the stack unless it is null
            if(opcode == Opcodes.ALOAD && varIndex == 1 && !patched)
            {
                Label ifLabel1 = new Label();
                Label ifLabel2 = new Label();
                // IFNULL consumes the value the original ALOAD 1 pushed. Each branch therefore
                // reloads local 1 itself before meeting at ifLabel2.
                super.visitJumpInsn(Opcodes.IFNULL, ifLabel1);
                super.visitVarInsn(Opcodes.ALOAD, 1);
                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "net/minecraft/item/ItemStack", "func_77946_l", "()Lnet/minecraft/item/ItemStack;");
                super.visitJumpInsn(Opcodes.GOTO, ifLabel2);
                super.visitLabel(ifLabel1);
                // Expanded frames (type -1, Opcodes.F_NEW) list the locals this and the stack
                // argument. Below the value being tested, the operand stack is assumed to hold an
                // IInventory and an int (1 is Opcodes.INTEGER). The merge frame at ifLabel2 adds
                // the ItemStack on top.
                super.visitFrame(-1, 2, new Object[] {"appeng/slot/SlotFake", "net/minecraft/item/ItemStack"}, 2, new Object[] {"net/minecraft/inventory/IInventory", 1});
                super.visitVarInsn(Opcodes.ALOAD, 1);
                super.visitLabel(ifLabel2);
                super.visitFrame(-1, 2, new Object[] {"appeng/slot/SlotFake", "net/minecraft/item/ItemStack"}, 3, new Object[] {"net/minecraft/inventory/IInventory", 1, "net/minecraft/item/ItemStack"});

                patched = true;
            }
        }
    }

    /**
     * At the first label visited in MEGridEvents.onPlayerInteract, inserts a test of the static
     * boolean TotalUtilities.dummyAppEngBool. When it is false the method returns immediately;
     * when true it jumps to label1 and the original body runs.
     */
    private class GeneratorMEGridEvents extends GeneratorAdapter
    {
        /**
         * Ensures the guard is emitted only once, at the first label.
         */
        private boolean patched = false;

        protected GeneratorMEGridEvents(MethodVisitor mVisitor, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mVisitor, access, name, desc);
        }

        @Override
        public void visitLabel(Label label)
        {
            super.visitLabel(label);

            if(!patched)
            {
                Label label1 = new Label();
                super.visitFieldInsn(Opcodes.GETSTATIC, TotalUtilities.class.getName().replace('.', '/'), "dummyAppEngBool", "Z");
                super.visitJumpInsn(Opcodes.IFNE, label1);
                super.visitInsn(Opcodes.RETURN);
                super.visitLabel(label1);

                patched = true;
            }
        }
    }

    /**
     * In func_71903_a, after the twelfth IFEQ, adds a branch to that same IFEQ target. The branch
     * is taken when SubBlocks indexed by local 10 holds a BlockStorageMonitor. For such sub-blocks
     * the code between the jump and its target is skipped whatever the original condition was.
     */
    private class GeneratorAppEngMultiBlock extends GeneratorAdapter
    {
        /**
         * Counts IFEQ jumps; the insertion happens at exactly twelve and the count only rises, so
         * it happens once.
         */
        private int counter = 0;

        protected GeneratorAppEngMultiBlock(MethodVisitor mVisitor, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mVisitor, access, name, desc);
        }

        @Override
        public void visitJumpInsn(int opcode, Label label)
        {
            super.visitJumpInsn(opcode, label);

            if(opcode == Opcodes.IFEQ)
            {
                counter++;
                if(counter == 12)
                {
                    // Skip ahead when the sub block is a storage monitor
                    super.visitVarInsn(Opcodes.ALOAD, 0);
                    super.visitFieldInsn(Opcodes.GETFIELD, "appeng/common/base/AppEngMultiBlock", "SubBlocks", "[Lappeng/common/base/AppEngSubBlock;");
                    super.visitVarInsn(Opcodes.ILOAD, 10);
                    super.visitInsn(Opcodes.AALOAD);
                    super.visitTypeInsn(Opcodes.INSTANCEOF, "appeng/me/block/BlockStorageMonitor");
                    super.visitJumpInsn(Opcodes.IFNE, label);
                }
            }
        }
    }

    /**
     * In TileStorageMonitor.onPlayerInteract, right after the first call to any method named
     * LocalizedChatMsg, inserts setCanceled(true) on local 1, the PlayerInteractEvent argument.
     * The call is matched by name only, whatever its owner or descriptor.
     */
    private class GeneratorTileStorageMonitor extends GeneratorAdapter
    {
        private boolean patched = false;

        protected GeneratorTileStorageMonitor(MethodVisitor mVisitor, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mVisitor, access, name, desc);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc)
        {
            super.visitMethodInsn(opcode, owner, name, desc);

            // Checking after super writes the call places the cancel immediately behind it.
            // patched keeps further LocalizedChatMsg calls untouched.
            if(name.equals("LocalizedChatMsg") && !patched)
            {
                super.visitVarInsn(Opcodes.ALOAD, 1);
                super.visitInsn(Opcodes.ICONST_1);
                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "net/minecraftforge/event/entity/player/PlayerInteractEvent", "setCanceled", "(Z)V");

                patched = true;
            }
        }
    }

    /**
     * Replaces a method body outright. The superclass gets a null delegate, and visitCode writes a
     * lone RETURN plus a debug entry for this directly to target, then ends the method.
     */
    private class AppEngExcpetionVisitor extends MethodVisitor
    {
        private final MethodVisitor target;

        public AppEngExcpetionVisitor(MethodVisitor mv)
        {
            // With a null delegate, the inherited visit methods drop every original instruction,
            // and the later visitEnd as well.
            super(Opcodes.ASM4, null);
            this.target = mv;
        }

        @Override
        public void visitCode()
        {
            target.visitCode();

            Label l0 = new Label();
            Label l1 = new Label();

            target.visitLocalVariable("this", "Lappeng/api/exceptions/AppEngTileMissingException;", null, l0, l1, 0);
            target.visitLabel(l0);
            target.visitInsn(Opcodes.RETURN);
            target.visitLabel(l1);

            target.visitMaxs(1, 1);
            // visitEnd is called here because the real one only reaches the null delegate and
            // would never get to target.
            target.visitEnd();
        }
    }

    /**
     * In getRecipeOutput, right after the first expanded frame (type -1), inserts a guard on the
     * IRecipe in local 3. It calls func_77571_b on that recipe and returns null when the result is
     * null. A non-null result is consumed by IFNONNULL and jumps to label, where the original code
     * resumes with an unchanged stack.
     */
    private class GeneratorAssemblerPatterInventory extends GeneratorAdapter
    {
        private boolean patched = false;

        protected GeneratorAssemblerPatterInventory(MethodVisitor methodVisitor, int access, String name, String desc)
        {
            super(Opcodes.ASM4, methodVisitor, access, name, desc);
        }

        @Override
        public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack)
        {
            super.visitFrame(type, nLocal, local, nStack, stack);
            if(type == -1 && !patched)
            {
                Label label = new Label();

                super.visitVarInsn(Opcodes.ALOAD, 3);
                super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "net/minecraft/item/crafting/IRecipe", "func_77571_b", "()Lnet/minecraft/item/ItemStack;");
                super.visitJumpInsn(Opcodes.IFNONNULL, label);
                super.visitInsn(Opcodes.ACONST_NULL);
                super.visitInsn(Opcodes.ARETURN);
                super.visitLabel(label);

                patched = true;
            }
        }
    }
}
