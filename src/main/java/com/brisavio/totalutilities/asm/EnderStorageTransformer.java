/*
 * Rewrites the method h of codechicken.enderstorage.common.TileFrequencyOwner while it streams
 * through, counting loads of local 0 to find where to add a guard. A call to q() with a jump on
 * its result goes in front of the third such load, and the jump target goes in front of the
 * eighth. The ifLabel field carries that target from one call to the other, and every other method
 * passes through unchanged.
 */
package com.brisavio.totalutilities.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class EnderStorageTransformer implements ITransformerModule {

    @Override
    public boolean shouldModify(String crudeName, String srgName)
    {
        return srgName.equals("codechicken.enderstorage.common.TileFrequencyOwner");
    }

    @Override
    public ClassVisitor getCVisitor(String crudeName, String srgName, ClassWriter writer)
    {
        return new ClassVisitor(Opcodes.ASM4, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
            {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (name.equals("h"))
                    return new GeneratorTileFrequencyOwner(mv, access, name, desc);
                return mv;
            }
        };
    }

    private class GeneratorTileFrequencyOwner extends GeneratorAdapter {
        /**
         * Counts only ALOAD 0 instructions; loads of any other local leave it unchanged.
         */
        private int counter = 0;
        private Label ifLabel;

        protected GeneratorTileFrequencyOwner(MethodVisitor mv, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

        // Skips the code between the third and eighth "aload 0" when q() returns null.
        @Override
        public void visitVarInsn(int opcode, int var)
        {
            if (opcode == Opcodes.ALOAD && var == 0)
            {
                counter++;
                if (counter == 3) {
                    super.visitVarInsn(opcode, var);
                    super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "codechicken/enderstorage/common/TileFrequencyOwner",
                            "q", "()Lapa;");
                    // The extra ALOAD 0 is used up by the q() call and IFNULL, so the original
                    // load written afterwards still leaves this on the stack as before.
                    super.visitJumpInsn(Opcodes.IFNULL, ifLabel = new Label());
                } else if (counter == 8) {
                    super.visitLabel(ifLabel);
                    // A full frame holding only this and an empty stack is declared at the target,
                    // and the eighth load then follows unchanged. The jump only gets a target if
                    // the method contains at least eight such loads.
                    super.visitFrame(-1, 1, new Object[]{"codechicken/enderstorage/common/TileFrequencyOwner"}, 0, null);
                }
            }
            super.visitVarInsn(opcode, var);
        }
    }
}
