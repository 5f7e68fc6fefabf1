/*
 * Rewrites one method of advsolar.BlockAdvSolarPanel as the class is loaded. getCVisitor wraps the
 * class writer and sends only the method named "a" with descriptor (Laab;IIILsq;IFFF)Z through
 * GeneratorQuantumGenerator; every other method passes through unchanged. That adapter watches the
 * instruction stream in order and counts labels and IFEQ jumps. At fixed counts it splices in an
 * operator check through TotalUtilities.isOp, and a branch that skips ahead when local 10 is a
 * TileEntityQGenerator. Because the insertion points are found by counting, they depend on the
 * target method keeping its current instruction order.
 */
package com.brisavio.totalutilities.asm;

import com.brisavio.totalutilities.common.TotalUtilities;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class AdvancedSolarPanelsTransformer implements ITransformerModule
{
    @Override
    public boolean shouldModify(String notch_name, String name)
    {
        // Matching uses the dotted class name only; notch_name is not consulted.
        return name.equals("advsolar.BlockAdvSolarPanel");
    }

    @Override
    public ClassVisitor getCVisitor(String notch_name, String name, ClassWriter cw)
    {
        return new ClassVisitor(Opcodes.ASM4, cw)
        {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
            {
                MethodVisitor mVisitor = super.visitMethod(access, name, desc, signature, exceptions);

                // Both name and descriptor must match, so any other overload of "a" is copied
                // unchanged.
                if("a".equals(name) && "(Laab;IIILsq;IFFF)Z".equals(desc))
                    return new GeneratorQuantumGenerator(mVisitor, access, name, desc);

                return mVisitor;
            }
        };
    }

    private class GeneratorQuantumGenerator extends GeneratorAdapter
    {
        /**
         * Counts the IFEQ jumps seen so far; the third one triggers the operator check.
         */
        private int counter = 0;
        /**
         * Counts every label visited; the ninth one triggers the type check.
         */
        private int counter1 = 0;
        /**
         * Holds the target of the most recent IFNULL jump, which the inserted type check branches
         * to. An IFNULL must therefore have been visited before the ninth label.
         */
        private Label ifLabel;

        protected GeneratorQuantumGenerator(MethodVisitor mVisitor, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mVisitor, access, name, desc);
        }

        @Override
        public void visitLabel(Label label)
        {
            counter1++;

            super.visitLabel(label);

            // The added code runs first in the ninth label's block. If local 10 is a
            // TileEntityQGenerator, it jumps to the recorded IFNULL target and skips what follows.
            if(counter1 == 9)
            {
                super.visitVarInsn(Opcodes.ALOAD, 10);
                super.visitTypeInsn(Opcodes.INSTANCEOF, "advsolar/TileEntityQGenerator");
                super.visitJumpInsn(Opcodes.IFNE, ifLabel);
            }
        }

        @Override
        public void visitJumpInsn(int opcode, Label label)
        {
            super.visitJumpInsn(opcode, label);

            if(opcode == Opcodes.IFEQ)
            {
                counter++;
                if(counter == 3)
                {
                    // A fresh label marks the fall-through point of the third IFEQ, where the
                    // added check begins.
                    super.visitLabel(new Label());

                    // Only ops get past this point
                    super.visitVarInsn(Opcodes.ALOAD, 5);
                    super.visitFieldInsn(Opcodes.GETFIELD, "sq", "bS", "Ljava/lang/String;");
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "isOp", "(Ljava/lang/String;)Z");

                    // Reuses the original IFEQ target. A false isOp result therefore takes the
                    // same path as the original condition failing.
                    super.visitJumpInsn(Opcodes.IFEQ, label);
                }
            }

            // Recorded after the jump is written, so the type check added at the ninth label can
            // branch to the same place.
            if(opcode == Opcodes.IFNULL)
                ifLabel = label;

        }

    }

    private class GeneratorSolarPanel extends GeneratorAdapter
    {
        private int counter = 0;

        protected GeneratorSolarPanel(MethodVisitor mVisitor, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mVisitor, access, name, desc);
        }

        @Override
        public void visitVarInsn(int opcode, int var)
        {
            counter++;
            if(counter != 2 )
            {
                super.visitVarInsn(opcode, var);
            }
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc)
        {
            if(opcode == Opcodes.INVOKESPECIAL)
            {
                super.visitMethodInsn(opcode, owner, name, desc);
            }
        }
    }
}
