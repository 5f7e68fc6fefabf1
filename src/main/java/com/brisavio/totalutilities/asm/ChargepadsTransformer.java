/*
 * Rewrites one method of myrathi.ic2.chargepads.x, chosen by the name b together with the
 * descriptor (Laab;III)V. Any other method, including another b with a different descriptor, is
 * copied unchanged. The new body passes the first argument and the three ints to i(III)Z and then
 * returns.
 */
package com.brisavio.totalutilities.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class ChargepadsTransformer implements ITransformerModule {

    @Override
    public boolean shouldModify(String crudeName, String srgName)
    {
        return srgName.equals("myrathi.ic2.chargepads.x");
    }

    @Override
    public ClassVisitor getCVisitor(String crudeName, String srgName, ClassWriter writer)
    {
        return new ClassVisitor(Opcodes.ASM4, writer)
        {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
            {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if ("b".equals(name) && "(Laab;III)V".equals(desc))
                {
                    return new ChargepadExplosionMethodVisitor(mv);
                }
                return mv;
            }
        };
    }

    /**
     * The null delegate in the superclass means the original body's instructions, local variables
     * and frames all go nowhere. visitCode writes a complete replacement, ending with visitMaxs
     * and visitEnd, straight to target.
     */
    private class ChargepadExplosionMethodVisitor extends MethodVisitor {
        private final MethodVisitor target;

        public ChargepadExplosionMethodVisitor(MethodVisitor mv)
        {
            super(Opcodes.ASM4, null);
            target = mv;
        }

        // Replaces the body with a single call to the world's i(x, y, z).
        @Override
        public void visitCode()
        {
            target.visitCode();

            Label label0 = new Label();
            Label label1 = new Label();
            // Each local variable entry spans label0 to label1, which covers the whole new body.
            // Slots 1 to 4 follow the parameter order of the descriptor.
            target.visitLocalVariable("this", "Lmyrathi/ic2/chargepads/x;", null, label0, label1, 0);
            target.visitLocalVariable("paramaab", "Laab;", null, label0, label1, 1);
            target.visitLocalVariable("paramInt1", "I", null, label0, label1, 2);
            target.visitLocalVariable("paramInt2", "I", null, label0, label1, 3);
            target.visitLocalVariable("paramInt3", "I", null, label0, label1, 4);

            target.visitLabel(label0);
            target.visitVarInsn(Opcodes.ALOAD, 1);
            target.visitVarInsn(Opcodes.ILOAD, 2);
            target.visitVarInsn(Opcodes.ILOAD, 3);
            target.visitVarInsn(Opcodes.ILOAD, 4);
            target.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "aab", "i", "(III)Z");
            // The boolean returned by i is left on the operand stack, and RETURN ends the void
            // method without using it.
            target.visitInsn(Opcodes.RETURN);
            target.visitLabel(label1);
            target.visitMaxs(5, 1);
            target.visitEnd();
        }
    }
}
