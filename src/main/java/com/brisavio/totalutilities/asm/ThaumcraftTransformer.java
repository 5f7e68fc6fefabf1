/*
 * Rewrites eight Thaumcraft classes as they load. shouldModify chooses the classes by exact
 * srgName. getCVisitor wraps the ClassWriter in a visitor that adds one interface to the workbench
 * tile, hands selected methods to the generator classes below, and appends new methods when the
 * class ends. Each generator is a GeneratorAdapter that sits between the reader and the writer's
 * method visitor and watches the instruction stream. Four of the five insert a call to
 * TotalUtilities.isStackWeird or canChangeWorld at a point chosen by counting jumps or labels, so
 * they depend on the exact bytecode layout of the target methods.
 */
package com.brisavio.totalutilities.asm;

import com.brisavio.totalutilities.common.TotalUtilities;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class ThaumcraftTransformer implements ITransformerModule {

    /**
     * The match is an exact comparison on the dotted srgName, so nested classes of these types are
     * not selected, and crudeName is never consulted.
     */
    @Override
    public boolean shouldModify(String crudeName, String srgName) {
        return srgName.equals("thaumcraft.common.entities.golems.EntityGolemBase") ||
               srgName.equals("thaumcraft.common.lib.Utils") ||
               srgName.equals("thaumcraft.common.tiles.TileMagicWorkbench") ||
               srgName.equals("thaumcraft.common.items.wands.ItemWandExcavation") ||
               srgName.equals("thaumcraft.common.entities.projectile.EntityFrostShard") ||
               srgName.equals("thaumcraft.common.items.wands.ItemWandTrade") ||
               srgName.equals("thaumcraft.common.items.ItemPortableHole") ||
               srgName.equals("thaumcraft.common.tiles.TileOwned");
    }

    @Override
    public ClassVisitor getCVisitor(final String crudeName, final String srgName,
                                    final ClassWriter writer) {
        // Every event that is not overridden here goes straight to the writer unchanged.
        return new ClassVisitor(Opcodes.ASM4, writer) {

            @Override
            public void visit(int version, int access, String theName, String signature,
                              String superName, String[] interfaces) {

                String[] newInterfaces = null;
                // theName arrives in internal slash form, unlike the dotted srgName used
                // everywhere else in this class.
                boolean isMagicWorkbench = theName.equals("thaumcraft/common/tiles/TileMagicWorkbench");

                if (isMagicWorkbench) {
                    int length = interfaces.length;
                    // The array is one slot longer than the original. With two existing
                    // interfaces, newInterfaces has length 3 and index 2 receives ISidedInventory.
                    newInterfaces = new String[length + 1];
                    System.arraycopy(interfaces, 0, newInterfaces, 0, length);
                    newInterfaces[length] = "net/minecraft/inventory/ISidedInventory";
                }

                super.visit(version, access, theName, signature, superName, isMagicWorkbench ?
                            newInterfaces : interfaces);
            }


            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String signature, String[] exceptions) {
                // The writer's method visitor is created first for every method, so every method
                // is kept; a generator only wraps it and adds its own instructions around the
                // forwarded ones.
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

                // Only this method is matched on its descriptor as well as its name; the other
                // branches match on name and class alone, so every overload with those names is
                // wrapped.
                if ("mergeItemStackIntoInventory".equals(name) &&
                        "(Lnet/minecraft/item/ItemStack;Lnet/minecraft/inventory/IInventory;IZZ)Z".equals(desc) &&
                        srgName.equals("thaumcraft.common.lib.Utils")) {
                    return new GeneratorThaumUtils(mv, access, name, desc);
                } else if ("onUsingItemTick".equals(name) &&
                           srgName.equals("thaumcraft.common.items.wands.ItemWandExcavation")) {
                    return new GeneratorExcavationWand(mv, access, name, desc);
                } else if ("func_70071_h_".equals(name) &&
                           srgName.equals("thaumcraft.common.entities.projectile.EntityFrostShard")) {
                    return new GeneratorFrostShard(mv, access, name, desc);
                } else if ("onItemUseFirst".equals(name) &&
                           (srgName.equals("thaumcraft.common.items.wands.ItemWandTrade") ||
                            srgName.equals("thaumcraft.common.items.ItemPortableHole"))) {
                    // Both classes get the same generator, which reads local slot 3 as a World in
                    // either class.
                    return new GeneratorTradeWand(mv, access, name, desc);
                } else if ("<init>".equals(name) &&
                           srgName.equals("thaumcraft.common.tiles.TileOwned")) {
                    // Every constructor of TileOwned is wrapped, whatever its descriptor.
                    return new GeneratorTileOwned(mv, access, name, desc);
                } else {
                    return mv;
                }
            }

            @Override
            public void visitEnd() {
                if (srgName.equals("thaumcraft.common.entities.golems.EntityGolemBase")) {
                    // Appends func_71027_c(I)V, whose body only returns and ignores its int
                    // argument.
                    MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC, "func_71027_c", "(I)V", null, null);

                    Label startLabel = new Label();
                    Label endLabel = new Label();

                    mv.visitLocalVariable("this", "Lthaumcraft/common/entities/golems/EntityGolemBase;", null, startLabel, endLabel, 0);
                    mv.visitLocalVariable("par1", "I", null, startLabel, endLabel, 1);

                    mv.visitLabel(startLabel);
                    mv.visitInsn(Opcodes.RETURN);
                    mv.visitLabel(endLabel);
                    // The writer is built with COMPUTE_MAXS, so these stack and local sizes are
                    // recomputed and need not be exact.
                    mv.visitMaxs(2, 1);
                    mv.visitEnd();
                } else if (srgName.equals("thaumcraft.common.tiles.TileMagicWorkbench")) {
                    // The workbench gained an extra interface in visit; the three methods appended
                    // here give the class bodies under those names.
                    MethodVisitor mv1 = super.visitMethod(Opcodes.ACC_PUBLIC, "func_94128_d", "(I)[I", null, null);

                    Label startLabel1 = new Label();
                    Label endLabel1 = new Label();

                    mv1.visitLocalVariable("this", "Lthaumcraft/common/tiles/TileMagicWorkbench;", null, startLabel1, endLabel1, 0);
                    mv1.visitLocalVariable("par1", "I", null, startLabel1, endLabel1, 1);

                    mv1.visitLabel(startLabel1);
                    mv1.visitInsn(Opcodes.ICONST_0);
                    mv1.visitVarInsn(Opcodes.NEWARRAY, Opcodes.T_INT);
                    mv1.visitInsn(Opcodes.ARETURN);
                    mv1.visitLabel(endLabel1);
                    mv1.visitMaxs(2, 1);
                    mv1.visitEnd();

                    // Returns 0, which is false for a Z result, for all arguments.
                    MethodVisitor mv2 = super.visitMethod(Opcodes.ACC_PUBLIC, "func_102007_a", "(ILnet/minecraft/item/ItemStack;I)Z", null, null);

                    Label startLabel2 = new Label();
                    Label endLabel2 = new Label();

                    mv2.visitLocalVariable("this", "Lthaumcraft/common/tiles/TileMagicWorkbench;", null, startLabel2, endLabel2, 0);
                    mv2.visitLocalVariable("i", "I", null, startLabel2, endLabel2, 1);
                    mv2.visitLocalVariable("itemstack", "Lnet/minecraft/item/ItemStack;", null, startLabel2, endLabel2, 2);
                    mv2.visitLocalVariable("j", "I", null, startLabel2, endLabel2, 3);

                    mv2.visitLabel(startLabel2);
                    mv2.visitInsn(Opcodes.ICONST_0);
                    mv2.visitInsn(Opcodes.IRETURN);
                    mv2.visitLabel(endLabel2);
                    mv2.visitMaxs(4, 1);
                    mv2.visitEnd();

                    // Built the same way as func_102007_a and also returns false for all
                    // arguments.
                    MethodVisitor mv3 = super.visitMethod(Opcodes.ACC_PUBLIC, "func_102008_b", "(ILnet/minecraft/item/ItemStack;I)Z", null, null);

                    Label startLabel3 = new Label();
                    Label endLabel3 = new Label();

                    mv3.visitLocalVariable("this", "Lthaumcraft/common/tiles/TileMagicWorkbench;", null, startLabel3, endLabel3, 0);
                    mv3.visitLocalVariable("i", "I", null, startLabel3, endLabel3, 1);
                    mv3.visitLocalVariable("itemstack", "Lnet/minecraft/item/ItemStack;", null, startLabel3, endLabel3, 2);
                    mv3.visitLocalVariable("j", "I", null, startLabel3, endLabel3, 3);

                    mv3.visitLabel(startLabel3);
                    mv3.visitInsn(Opcodes.ICONST_0);
                    mv3.visitInsn(Opcodes.IRETURN);
                    mv3.visitLabel(endLabel3);
                    mv3.visitMaxs(4, 1);
                    mv3.visitEnd();
                }

                // Comes last so the appended methods are written before the class is closed.
                super.visitEnd();
            }

        };
    }


    /**
     * Generator which makes Thaumcraft's mergeItemStackIntoInventory skip stacks reported as weird
     */
    private class GeneratorThaumUtils extends GeneratorAdapter {

        /**
         * Only the first IFNONNULL in the method is rewritten; later ones pass through unchanged.
         */
        private boolean patched = false;

        protected GeneratorThaumUtils(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
        }


        @Override
        public void visitJumpInsn(int opcode, Label label) {
            // The original "jump if non-null" becomes: if the value is null, fall through as
            // before; otherwise jump to the original target only when isStackWeird returns false.
            // Example: a non-null value with a weird stack skips the jump and runs the same path
            // the null case took.
            if (opcode == Opcodes.IFNONNULL && !patched) {

                Label ifLabel = new Label();
                super.visitJumpInsn(Opcodes.IFNULL, ifLabel);

                // Slot 0 is handed to a call whose descriptor takes an ItemStack.
                this.visitVarInsn(Opcodes.ALOAD, 0);
                this.visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "isStackWeird",
                                     "(Lnet/minecraft/item/ItemStack;)Z");
                super.visitJumpInsn(Opcodes.IFEQ, label);

                // ifLabel marks the original fall-through point, so the null case lands exactly
                // where it did before.
                this.visitLabel(ifLabel);
                patched = true;
            } else {
                super.visitJumpInsn(opcode, label);
            }
        }

    }

    /**
     * Generator which adds a check to Excavation Wand to see if can't be used in a world
     */
    private class GeneratorExcavationWand extends GeneratorAdapter {

        /**
         * Counts the IFLT jumps seen so far in this method.
         */
        private int counter = 0;

        protected GeneratorExcavationWand(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
            // The original jump is emitted first, so the inserted check runs only when that jump
            // falls through.
            super.visitJumpInsn(opcode, label);

            if (opcode == Opcodes.IFLT) {
                counter++;

                // Only the third IFLT receives the check. When canChangeWorld returns false for
                // the world of the entity in slot 2, the code jumps to that IFLT's target.
                if (counter == 3) {
                    super.visitVarInsn(Opcodes.ALOAD, 2);
                    super.visitFieldInsn(Opcodes.GETFIELD, "net/minecraft/entity/Entity", "field_70170_p", "Lnet/minecraft/world/World;");
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "canChangeWorld",
                                          "(Lnet/minecraft/world/World;)Z");
                    super.visitJumpInsn(Opcodes.IFEQ, label);

                }
            }
        }

    }

    /**
     * Generator which adds a check to Frost Shard to see if can't be used in a world
     */
    private class GeneratorFrostShard extends GeneratorAdapter {

        /**
         * Target of the skip that begins after the 156th label and ends right after the 157th.
         */
        private final Label ifLabel;
        private boolean patched = false;
        /**
         * Counts only the labels that arrive from the input method; the labels this class emits go
         * through super and are not counted.
         */
        private int counter = 0;

        protected GeneratorFrostShard(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
            ifLabel = new Label();
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
            super.visitJumpInsn(opcode, label);

            // After the first IFGT falls through, a false result from canChangeWorld for this
            // entity's world also jumps to that IFGT's target.
            if (opcode == Opcodes.IFGT && !patched) {
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitFieldInsn(Opcodes.GETFIELD, "net/minecraft/entity/Entity", "field_70170_p", "Lnet/minecraft/world/World;");
                super.visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "canChangeWorld",
                                      "(Lnet/minecraft/world/World;)Z");
                super.visitJumpInsn(Opcodes.IFEQ, label);
                patched = true;
            }
        }


        @Override
        public void visitLabel(Label label) {
            super.visitLabel(label);
            counter++;

            // Code between the 156th and 157th label is skipped when the world can't be changed
            if (counter == 156) {
                // This check runs just after the 156th label has been emitted and jumps to ifLabel
                // when the world can't be changed.
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitFieldInsn(Opcodes.GETFIELD, "net/minecraft/entity/Entity", "field_70170_p", "Lnet/minecraft/world/World;");
                super.visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "canChangeWorld",
                                      "(Lnet/minecraft/world/World;)Z");
                super.visitJumpInsn(Opcodes.IFEQ, ifLabel);
                super.visitLabel(new Label());
            } else if (counter == 157) {
                // Placing ifLabel right after the 157th label makes the skip land at the start of
                // the code that follows that label.
                super.visitLabel(ifLabel);
            }
        }

    }

    /**
     * Generator which adds a check to Trade Wand to see if can't be used in a world
     */
    private class GeneratorTradeWand extends GeneratorAdapter {

        /**
         * The check is inserted only once, just before the first local-variable load or store the
         * method contains.
         */
        private boolean patched = false;

        protected GeneratorTradeWand(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
        }


        @Override
        public void visitVarInsn(int opcode, int var) {
            if (!patched) {

                Label ifLabel = new Label();
                // If canChangeWorld returns false for slot 3, IFNE is not taken and the method
                // returns 0 (false) before its original body runs; if it returns true, the jump
                // skips the early return.
                super.visitVarInsn(Opcodes.ALOAD, 3);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "canChangeWorld",
                                      "(Lnet/minecraft/world/World;)Z");
                super.visitJumpInsn(Opcodes.IFNE, ifLabel);

                this.visitInsn(Opcodes.ICONST_0);
                this.visitInsn(Opcodes.IRETURN);
                this.visitLabel(ifLabel);

                patched = true;
            }

            super.visitVarInsn(opcode, var);
        }
    }

    /**
     * Generator which replaces Tile Owned ICONST_0 instructions with ICONST_1
     */
    private class GeneratorTileOwned extends GeneratorAdapter {

        protected GeneratorTileOwned(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

        @Override
        public void visitInsn(int opcode) {
            // Every ICONST_0 in the constructor becomes ICONST_1, not only those stored into
            // fields; any 0 pushed for a call argument or local also becomes 1.
            super.visitInsn(opcode == Opcodes.ICONST_0 ? Opcodes.ICONST_1 : opcode);
        }
    }

}
