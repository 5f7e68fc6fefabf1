/*
 * Generates the method in visitEnd, once every original member has been passed through to the
 * writer. Its local variable table, single RETURN and maximums are written directly to the new
 * method visitor, and nothing already in the class is altered.
 */
package com.brisavio.totalutilities.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Adds an empty a(World, int, int, int, Random) method to BlockMarbleIce.
 */
public class ChiselModifiedTransformer implements ITransformerModule {

    @Override
    public boolean shouldModify(String crudeName, String srgName)
    {
        return srgName.equals("info.jbcs.minecraft.chisel.BlockMarbleIce");
    }

    @Override
    public ClassVisitor getCVisitor(String crudeName, String srgName, ClassWriter writer)
    {
        return new ClassVisitor(Opcodes.ASM4, writer) {
            @Override
            public void visitEnd()
            {
                MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC, "a", "(Laab;IIILjava/util/Random;)V", null, null);
                Label label0 = new Label();
                Label label1 = new Label();
                // The local variable entries run from label0 to label1, which is the whole
                // one-instruction body.
                mv.visitLocalVariable("this", "Linfo/jbcs/minecraft/chisel/BlockMarbleIce;", null, label0, label1, 0);
                mv.visitLocalVariable("par1", "I", null, label0, label1, 1);
                mv.visitLocalVariable("par2", "I", null, label0, label1, 2);
                mv.visitLocalVariable("par3", "I", null, label0, label1, 3);
                mv.visitLocalVariable("par4", "Ljava/util/Random;", null, label0, label1, 4);
                mv.visitLabel(label0);
                // With RETURN as its only instruction, the method ignores all five of its
                // arguments.
                mv.visitInsn(Opcodes.RETURN);
                mv.visitLabel(label1);
                mv.visitMaxs(4, 1);
                mv.visitEnd();
            }
        };
    }
}
