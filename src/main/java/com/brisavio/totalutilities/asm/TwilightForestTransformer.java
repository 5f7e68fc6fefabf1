/*
 * Patches four Twilight Forest classes as they load. The class visitor removes every method named
 * func_71893_a and hands selected methods to replacement visitors. These add an EntityGolem
 * instanceof jump in the portal method, reduce the tree-effect methods to a bare return, drop
 * instructions in two label ranges of the Ur-Ghast's func_70097_a, and swap a field name in
 * doTantrumDamageEffects. Most matches are by method name alone, so any of the four classes with
 * such a method gets the same treatment.
 */
package com.brisavio.totalutilities.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class TwilightForestTransformer implements ITransformerModule {

	@Override
    public boolean shouldModify(String crudeName, String srgName) {
		return srgName.equals("twilightforest.block.BlockTFPortal") ||
               srgName.equals("twilightforest.block.BlockTFMazestone") ||
               srgName.equals("twilightforest.block.BlockTFMagicLogSpecial") ||
               srgName.equals("twilightforest.entity.EntityTFUrGhast");
	}

	@Override
    public ClassVisitor getCVisitor(final String crudeName, final String srgName,
                                    final ClassWriter writer) {
		return new ClassVisitor(Opcodes.ASM4, writer) {

        	@Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                    String signature, String[] exceptions) {
        		// Returning null makes the reader skip the method, so it is missing from the
        		// output of each of the four classes that has it.
        		if (name.equals("func_71893_a")) { // drop this method from the class

        			return null;
        		} else {
                    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

                    if ("sendEntityToDimension".equals(name)) {
                        return new GeneratorTwilightPortal(mv, access, name, desc);
                    } else if (name.equals("doTreeOfTimeEffect") || name.equals("doTreeOfTransformationEffect") ||
                               name.equals("doMinersTreeEffect") || name.equals("doSortingTreeEffect")) {
                        // TreeEffectVisitor receives no access or descriptor; its replacement body
                        // assumes a void method with the BlockTFMagicLogSpecial local layout.
                        return new TreeEffectVisitor(mv);
                    } else if (name.equals("func_70097_a") && srgName.equals("twilightforest.entity.EntityTFUrGhast")) {
                        return new GeneratorLogInfoUrGhast(mv, access, name, desc);
                    } else if (name.equals("doTantrumDamageEffects")) {
                        // This method is matched by name in all four classes, not only the
                        // Ur-Ghast.
                        return new GeneratorDamageSourceUrGhast(mv, access, name, desc);
                    } else {
                        return mv;
                    }
        		}

            }

        };
	}


    /**
     * Generator which makes Twilight Portal take the same branch for golems as after its first IFNE check
     */
    private class GeneratorTwilightPortal extends GeneratorAdapter {

        /**
         * Only the first IFNE gets the golem jump added after it.
         */
        private boolean patched = false;

        protected GeneratorTwilightPortal(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
        }


        @Override
        public void visitJumpInsn(int opcode, Label label) {
            super.visitJumpInsn(opcode, label);

            // When the first IFNE falls through, a slot-1 value that is an EntityGolem now also
            // jumps to that IFNE's target, so golems follow the branch its nonzero case takes.
            if (opcode == Opcodes.IFNE && !patched) {

                this.visitVarInsn(Opcodes.ALOAD, 1);
                this.visitTypeInsn(Opcodes.INSTANCEOF, "net/minecraft/entity/monster/EntityGolem");
                super.visitJumpInsn(Opcodes.IFNE, label);

                patched = true;
            }
        }

    }


	/**
     * Just replaces whole method with return
     */
    private class TreeEffectVisitor extends MethodVisitor {

        private final MethodVisitor target;


        public TreeEffectVisitor(MethodVisitor mv) {
            // With a null delegate, MethodVisitor's default methods do nothing. Every original
            // instruction, along with visitMaxs and visitEnd, is therefore discarded unless
            // overridden here.
            super(Opcodes.ASM4, null);
            this.target = mv;
        }

        @Override
        public void visitCode() {
            // Only visitCode reaches the writer. It emits a body of six declared locals and a
            // single RETURN, then closes the method itself.
            target.visitCode();

            Label startLabel = new Label();
            Label endLabel = new Label();

            target.visitLocalVariable("this", "Ltwilightforest/block/BlockTFMagicLogSpecial;", null, startLabel, endLabel, 0);
            target.visitLocalVariable("world", "Lnet/minecraft/world/World;", null, startLabel, endLabel, 1);
            target.visitLocalVariable("x", "I", null, startLabel, endLabel, 2);
            target.visitLocalVariable("y", "I", null, startLabel, endLabel, 3);
            target.visitLocalVariable("z", "I", null, startLabel, endLabel, 4);
            target.visitLocalVariable("rand", "Ljava/util/Random;", null, startLabel, endLabel, 5);

            target.visitLabel(startLabel);
            target.visitInsn(Opcodes.RETURN);
            target.visitLabel(endLabel);
            target.visitMaxs(6, 1);
            // The method is closed here; the reader's later visitEnd goes to the null delegate and
            // is dropped.
            target.visitEnd();
        }

    }


    /**
     * Drops the instructions following the 12th and 15th label
     */
    private class GeneratorLogInfoUrGhast extends GeneratorAdapter {

        /**
         * Holds how many labels have arrived so far; the filter is active while it equals 12 or
         * 15.
         */
        private int counter = 0;

        protected GeneratorLogInfoUrGhast(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

        @Override
        public void visitLabel(Label label) {
            // The count is raised before the label is forwarded, so the 12th and 15th labels
            // themselves are kept and only what follows them is filtered.
            counter++;
            super.visitLabel(label);
        }

        @Override
        public void visitFrame(int opcode, int nLocal, Object[] locals, int nStack, Object[] stack) {
            // Frames, constants, local, type, field, method and zero-operand instructions are
            // dropped in those ranges. Jumps, int and iinc instructions, switches, line numbers
            // and labels are not overridden, so they still pass.
            if (counter != 12 && counter != 15) {
                super.visitFrame(opcode, nLocal, locals, nStack, stack);
            }
        }

        @Override
        public void visitLdcInsn(Object cst) {
            if (counter != 12 && counter != 15) {
                super.visitLdcInsn(cst);
            }
        }

        @Override
        public void visitVarInsn(int opcode, int var) {
            if (counter != 12 && counter != 15) {
                super.visitVarInsn(opcode, var);
            }
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            if (counter != 12 && counter != 15) {
                super.visitTypeInsn(opcode, type);
            }
        }

        @Override
        public void visitInsn(int opcode) {
            if (counter != 12 && counter != 15) {
                super.visitInsn(opcode);
            }
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
            if (counter != 12 && counter != 15) {
                super.visitFieldInsn(opcode, owner, name, desc);
            }
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc) {
            if (counter != 12 && counter != 15) {
                super.visitMethodInsn(opcode, owner, name, desc);
            }
        }
    }


    /**
     * Replaces references to field_82728_o with field_76377_j
     */
    private class GeneratorDamageSourceUrGhast extends GeneratorAdapter {

        protected GeneratorDamageSourceUrGhast(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
            // The opcode, owner and descriptor stay unchanged, so the access resolves to
            // field_76377_j on the same owner, with the same type.
            super.visitFieldInsn(opcode, owner, name.equals("field_82728_o") ? "field_76377_j" : name, desc);
        }
    }

}
