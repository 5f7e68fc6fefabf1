/*
 * Appends to jds.bibliocraft.blocks.BlockArmorStand a public no-argument method func_71915_e whose
 * body only returns the int 2. Nothing already in the class is rewritten, because the method is
 * generated in visitEnd, after every original member has passed through to the writer.
 */
package com.brisavio.totalutilities.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class BiblioCraftTransformer implements ITransformerModule {

    @Override
    public boolean shouldModify(String crudeName, String srgName)
    {
        return srgName.equals("jds.bibliocraft.blocks.BlockArmorStand");
    }

    @Override
    public ClassVisitor getCVisitor(String crudeName, String srgName, ClassWriter writer)
    {
        return new ClassVisitor(Opcodes.ASM4, writer)
        {
            @Override
            public void visitEnd()
            {
                MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC, "func_71915_e", "()I", null, null);
                Label label0 = new Label();
                Label label1 = new Label();
                mv.visitLocalVariable("this", "Ljds/bibliocraft/blocks/BlockArmorStand;", null, label0, label1, 0);
                mv.visitLabel(label0);
                mv.visitInsn(Opcodes.ICONST_2);
                mv.visitInsn(Opcodes.IRETURN);
                mv.visitLabel(label1);
                // One operand-stack slot holds the pushed constant and one local slot holds this.
                mv.visitMaxs(1, 1);
                mv.visitEnd();
            }
        };
    }
}
