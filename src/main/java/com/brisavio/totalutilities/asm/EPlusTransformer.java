/*
 * Picks out Enchanting Plus container classes and rewrites one method in each. The ClassVisitor
 * passes every method straight to the writer and wraps only func_75144_a in GeneratorSlotClick.
 * That generator puts a call to a static TotalUtilities hook in front of the body and leaves the
 * body as it was. Every other member of the class is copied as read.
 */
package com.brisavio.totalutilities.asm;

import com.brisavio.totalutilities.common.TotalUtilities;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Gives the slot clicks of Enchanting Plus containers the guard of the cropnalyzer and chisel
 * containers.
 */
public class EPlusTransformer implements ITransformerModule {

    @Override
    public boolean shouldModify(String crudeName, String srgName)
    {
        // The simple name is the text after the last dot, so
        // "eplus.inventory.ContainerEnchantTable" gives "ContainerEnchantTable" and matches, while
        // "eplus.inventory.TileEnchantTable" is refused.
        return srgName.startsWith("eplus.") && srgName.substring(srgName.lastIndexOf('.') + 1).startsWith("Container");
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
                // The match is by name alone, so the descriptor is not checked and every method
                // named func_75144_a in the class gets the guard.
                if ("func_75144_a".equals(name))
                    return new GeneratorSlotClick(mv, access, name, desc);
                return mv;
            }
        };
    }

    private class GeneratorSlotClick extends GeneratorAdapter {

        protected GeneratorSlotClick(MethodVisitor mv, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

        // Returns null at the start when shouldOverrideSlotClick says so; the body follows unchanged.
        @Override
        public void visitCode()
        {
            // The prologue is emitted after super.visitCode, so it sits at the very start of the
            // method, ahead of every original instruction.
            super.visitCode();
            Label label = new Label();
            // In this instance method slot 0 is this, and slots 1 to 3 are the first three
            // parameters. The hook's descriptor (III)Z takes them in that order and leaves a
            // boolean on the stack.
            super.visitVarInsn(Opcodes.ILOAD, 1);
            super.visitVarInsn(Opcodes.ILOAD, 2);
            super.visitVarInsn(Opcodes.ILOAD, 3);
            // The owner comes from the class literal, so it stays correct if TotalUtilities is
            // renamed or moved.
            super.visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "shouldOverrideSlotClick", "(III)Z");
            // IFEQ jumps on 0 (false) to the label placed just before the original code; the two
            // instructions after it run only on true.
            super.visitJumpInsn(Opcodes.IFEQ, label);
            super.visitInsn(Opcodes.ACONST_NULL);
            super.visitInsn(Opcodes.ARETURN);
            super.visitLabel(label);
        }
    }
}
