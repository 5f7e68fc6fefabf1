/*
 * Patches info.jbcs.minecraft.chisel.ItemChisel and ContainerChisel so that several of their
 * methods call static hooks in TotalUtilities. In onBlockStartBreak, a canChangeWorld check can
 * force an early return of 0. The method a(Lwm;Laab;Lsq;)Lwm; gains a setChiselUID call and an
 * isSingleStack jump. In b(Lsq;)V, a stretch of instructions is replaced by a setChiselOnSlot
 * call. ContainerChisel also gets a new a(IIILsq;)Lwm; method. Method matching does not check the
 * class, so both branches in visitMethod apply to either class.
 */
package com.brisavio.totalutilities.asm;

import com.brisavio.totalutilities.common.TotalUtilities;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class ChiselTransformer implements ITransformerModule {

    @Override
    public boolean shouldModify(String crudeName, String srgName)
    {
        return srgName.equals("info.jbcs.minecraft.chisel.ItemChisel")
                || srgName.equals("info.jbcs.minecraft.chisel.ContainerChisel");
    }

    @Override
    public ClassVisitor getCVisitor(final String crudeName, final String srgName, ClassWriter writer)
    {
        return new ClassVisitor(Opcodes.ASM4, writer)
        {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
            {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if ("onBlockStartBreak".equals(name) || ("a".equals(name) && "(Lwm;Laab;Lsq;)Lwm;".equals(desc)))
                {
                    return new GeneratorItemChisel(mv, access, name, desc);
                } else if ("b".equals(name) && "(Lsq;)V".equals(desc))
                    return new GeneratorChiselContainer(mv, access, name, desc);
                return mv;
            }

            @Override
            public void visitEnd()
            {
                if (srgName.equals("info.jbcs.minecraft.chisel.ContainerChisel"))
                {
                    MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC, "a", "(IIILsq;)Lwm;", null, null);
                    Label label0 = new Label();
                    Label label1 = new Label();
                    Label label2 = new Label();
                    mv.visitLocalVariable("this", "Linfo/jbcs/minecraft/chisel/ContainerChisel;", null, label0, label2, 0);
                    mv.visitLocalVariable("par1", "I", null, label0, label2, 1);
                    mv.visitLocalVariable("par2", "I", null, label0, label2, 2);
                    mv.visitLocalVariable("par3", "I", null, label0, label2, 3);
                    mv.visitLocalVariable("par4EntityPlayer", "Lsq;", null, label0, label2, 4);
                    mv.visitLabel(label0);
                    mv.visitVarInsn(Opcodes.ILOAD, 1);
                    mv.visitVarInsn(Opcodes.ILOAD, 2);
                    mv.visitVarInsn(Opcodes.ILOAD, 3);
                    mv.visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'),
                            "shouldOverrideSlotClick", "(III)Z");
                    // If shouldOverrideSlotClick(par1, par2, par3) returns true, the method
                    // returns null at once. Otherwise it falls through to label1 and passes all
                    // four arguments to the a(IIILsq;)Lwm; of tj through INVOKESPECIAL.
                    mv.visitJumpInsn(Opcodes.IFEQ, label1);
                    mv.visitInsn(Opcodes.ACONST_NULL);
                    mv.visitInsn(Opcodes.ARETURN);
                    mv.visitLabel(label1);
                    // Full frame for label1, which only the IFEQ jump reaches: the same five
                    // locals the method starts with and an empty stack.
                    mv.visitFrame(Opcodes.F_NEW, 5, new Object[]{"info/jbcs/minecraft/chisel/ContainerChisel", Opcodes.INTEGER, Opcodes.INTEGER, Opcodes.INTEGER, "sq"}, 0, null);
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitVarInsn(Opcodes.ILOAD, 1);
                    mv.visitVarInsn(Opcodes.ILOAD, 2);
                    mv.visitVarInsn(Opcodes.ILOAD, 3);
                    mv.visitVarInsn(Opcodes.ALOAD, 4);
                    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "tj", "a", "(IIILsq;)Lwm;");
                    mv.visitInsn(Opcodes.ARETURN);
                    mv.visitLabel(label2);
                    mv.visitMaxs(4, 1);
                    mv.visitEnd();
                }
                super.visitEnd();
            }
        };
    }

    /**
     * Serves both ItemChisel methods. methodName decides which patch applies, and patched keeps
     * each method to a single insertion.
     */
    private class GeneratorItemChisel extends GeneratorAdapter {
        private final String methodName;
        private final Label ifLabel;
        private boolean patched = false;
        private int counter = 0;

        protected GeneratorItemChisel(MethodVisitor mv, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mv, access, name, desc);
            ifLabel = new Label();
            methodName = name;
        }

        @Override
        public void visitLabel(Label label)
        {
            // In method a, the second label is emitted as ifLabel, so the isSingleStack jump lands
            // where that label stood. Trace for labels L0, L1, L2: the output is L0, the inserted
            // checks, ifLabel, then L2.
            super.visitLabel("a".equals(methodName) && counter == 1 ? ifLabel : label);
            counter++;
            if ("a".equals(methodName) && !patched) // inserted once, after the method's first label
            {
                Label l = new Label();
                visitVarInsn(Opcodes.ALOAD, 2);
                visitFieldInsn(Opcodes.GETFIELD, "aab", "I", "Z");
                visitJumpInsn(Opcodes.IFNE, l);
                visitVarInsn(Opcodes.ALOAD, 1);
                visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "setChiselUID", "(Lwm;)V");
                // super.visitLabel is used here because this class's visitLabel would increase
                // counter and, with patched still false, insert the checks again from inside
                // itself.
                super.visitLabel(l);

                visitVarInsn(Opcodes.ALOAD, 1);
                visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "isSingleStack", "(Lwm;)Z");
                // When isSingleStack returns false, control jumps to ifLabel and skips the code up
                // to the original second label.
                visitJumpInsn(Opcodes.IFEQ, ifLabel);
                patched = true;
            }
        }

        @Override
        public void visitVarInsn(int opcode, int var)
        {
            if ("onBlockStartBreak".equals(methodName) && opcode == Opcodes.ALOAD && var == 6 && !patched) // insert a check for totalutilities.canChangeWorld
            {
                // At the first ALOAD 6, local 6 is loaded one extra time for canChangeWorld. A
                // false result returns 0, and a true result jumps to l, where the ALOAD 6 written
                // below still runs.
                Label l = new Label();
                super.visitVarInsn(opcode, var);
                super.visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'),
                        "canChangeWorld", "(Lnet/minecraft/world/World;)Z");
                super.visitJumpInsn(Opcodes.IFNE, l);
                super.visitInsn(Opcodes.ICONST_0);
                super.visitInsn(Opcodes.IRETURN);
                super.visitLabel(l);
                patched = true;
            }
            super.visitVarInsn(opcode, var);
        }
    }

    /**
     * Counts labels in b(Lsq;)V. Filtering is active only while the count is exactly 7, that is,
     * from the seventh label until the eighth.
     */
    private class GeneratorChiselContainer extends GeneratorAdapter {
        private int counter = 0;

        protected GeneratorChiselContainer(MethodVisitor mv, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

        // After the seventh label, the original instructions are dropped and replaced by a setChiselOnSlot call.
        @Override
        public void visitLabel(Label label)
        {
            super.visitLabel(label);
            counter++;
            if (counter == 7)
            {
                // These calls go to super directly, so the inserted setChiselOnSlot sequence gets
                // past the filtering overrides below.
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitFieldInsn(Opcodes.GETFIELD, "info/jbcs/minecraft/chisel/ContainerChisel", "playerInventory", "Lso;");
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitFieldInsn(Opcodes.GETFIELD, "info/jbcs/minecraft/chisel/ContainerChisel", "chisel", "Lwm;");
                super.visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "setChiselOnSlot", "(Lso;Lwm;)V");
            }
        }

        /**
         * Only zero-operand, local-variable and field instructions are filtered. Method calls,
         * jumps, constants and other kinds in that stretch still pass through, and copying resumes
         * in full once an eighth label arrives.
         */
        @Override
        public void visitInsn(int opcode)
        {
            if (counter != 7) {
                super.visitInsn(opcode);
            }
        }

        @Override
        public void visitVarInsn(int opcode, int meta)
        {
            if (counter != 7) {
                super.visitVarInsn(opcode, meta);
            }
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc)
        {
            if (counter != 7) {
                super.visitFieldInsn(opcode, owner, name, desc);
            }
        }
    }
}
