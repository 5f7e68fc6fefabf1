/*
 * Patches three Atum classes at load time by routing methods on their names. "l_" goes to
 * GeneratorAtumArrow, destroyBlocksInAABB (in any letter case) gets a body that returns 0, and "a"
 * with descriptor (Lmg;)V or any spawn method goes to GeneratorInformPlayers. For EntityArrowFire,
 * visitEnd also appends an empty public method d(I)V. Method matching is not tied to a particular
 * class, so any of the three classes declaring such a method is patched. The adapters find their
 * insertion points by counting IFEQ or IFNE jumps, so they depend on the current instruction
 * order.
 */
package com.brisavio.totalutilities.asm;

import com.brisavio.totalutilities.common.TotalUtilities;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class AtumTransformer implements ITransformerModule
{
    @Override
    public boolean shouldModify(String notch_name, String name)
    {
        return name.equals("rebelkeithy.mods.atum.artifacts.arrow.EntityArrowFire")
                || name.equals("rebelkeithy.mods.atum.entities.EntityPharaoh")
                || name.equals("rebelkeithy.mods.atum.cursedchest.TileEntityPharaohChest");
    }

    @Override
    public ClassVisitor getCVisitor(final String notch_name, final String name, ClassWriter cw)
    {
        return new ClassVisitor(Opcodes.ASM4, cw)
        {
            @Override
            public MethodVisitor visitMethod(int access, String mName, String desc, String signature, String[] exceptions)
            {
                MethodVisitor mVisitor = super.visitMethod(access, mName, desc, signature, exceptions);

                if("l_".equals(mName))
                    return new GeneratorAtumArrow(mVisitor, access, mName, desc);

                if("destroyBlocksInAABB".equalsIgnoreCase(mName))
                    return new PharaohDestroyBlocksMethodVisitor(mVisitor);

                // && binds tighter than ||, so spawn matches with any descriptor while "a" needs
                // the exact one.
                if("a".equals(mName) && "(Lmg;)V".equals(desc) || "spawn".equals(mName))
                    return new GeneratorInformPlayers(mVisitor, access, mName, desc, mName);

                return mVisitor;
            }

            @Override
            public void visitEnd()
            {
                if(name.equals("rebelkeithy.mods.atum.artifacts.arrow.EntityArrowFire"))
                {
                    // Appended after all original methods; its body is a bare RETURN, so a call to
                    // d with any int does nothing.
                    MethodVisitor mVisitor = super.visitMethod(Opcodes.ACC_PUBLIC, "d", "(I)V", null, null);

                    Label l0 = new Label();
                    Label l1 = new Label();

                    mVisitor.visitLabel(l0);
                    mVisitor.visitInsn(Opcodes.RETURN);
                    mVisitor.visitLabel(l1);
                    mVisitor.visitLocalVariable("this", "Lrebelkeithy/mods/atum/artifacts/arrow/EntityArrowFire;", null, l0, l1, 0);
                    mVisitor.visitLocalVariable("par1", "I", null, l0, l1, 1);
                    mVisitor.visitMaxs(2, 1);
                    mVisitor.visitEnd();
                }

                super.visitEnd();
            }
        };

    }

    private class GeneratorAtumArrow extends GeneratorAdapter
    {
        /**
         * Counts IFEQ jumps until the third one, where the check is inserted.
         */
        private int count;
        private boolean patched = false;

        protected GeneratorAtumArrow(MethodVisitor mVisitor, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mVisitor, access, name, desc);
        }

        @Override
        public void visitJumpInsn(int opcode, Label label)
        {
            super.visitJumpInsn(opcode, label);
            if(opcode == Opcodes.IFEQ && !patched)
            {
                count++;
                // After the third IFEQ, loads field q of this and asks
                // TotalUtilities.canChangeWorld. A false answer jumps to the same target as that
                // IFEQ. patched then stops any further counting.
                if(count == 3)
                {
                    // Skip ahead when the world may not be changed
                    visitVarInsn(Opcodes.ALOAD, 0);
                    visitFieldInsn(Opcodes.GETFIELD, "rebelkeithy/mods/atum/artifacts/arrow/EntityArrowFire", "q", "Laab;");
                    visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "canChangeWorld", "(Laab;)Z");
                    super.visitJumpInsn(Opcodes.IFEQ, label);
                    patched = true;
                }
            }
        }
    }

    private class PharaohDestroyBlocksMethodVisitor extends MethodVisitor
    {
        private final MethodVisitor target;

        public PharaohDestroyBlocksMethodVisitor(MethodVisitor mv)
        {
            // The null delegate drops the original destroyBlocksInAABB instructions. Only what
            // visitCode writes to target survives.
            super(Opcodes.ASM4, null);
            this.target = mv;
        }

        @Override
        public void visitCode()
        {
            target.visitCode();

            Label startLabel = new Label();
            Label endLabel = new Label();

            target.visitLocalVariable("this", "Lrebelkeithy/mods/atum/entities/EntityPharaoh;", null, startLabel, endLabel, 0);
            // Debug entries for this and the Laab-style parameter span the whole new body from
            // startLabel to endLabel.
            target.visitLocalVariable("par1AxisAlignedBB", "Laqx;", null, startLabel, endLabel, 1);
            target.visitLabel(startLabel);
            target.visitInsn(Opcodes.ICONST_0);
            target.visitInsn(Opcodes.IRETURN);
            target.visitLabel(endLabel);

            target.visitMaxs(2, 1);
            // visitEnd must be sent here, because the real one later goes to the null delegate.
            target.visitEnd();
        }
    }

    private class GeneratorInformPlayers extends GeneratorAdapter
    {
        /**
         * Kept so visitJumpInsn can pick the IFNE count that triggers the insertion for this
         * method.
         */
        private final String mName;
        private int counter = 0;

        protected GeneratorInformPlayers(MethodVisitor mVisitor, int access, String name, String desc, String mName)
        {
            super(Opcodes.ASM4, mVisitor, access, name, desc);
            this.mName = mName;
        }

        @Override
        public void visitJumpInsn(int opcode, Label label)
        {
            super.visitJumpInsn(opcode, label);
            if(opcode == Opcodes.IFNE)
            {
                counter++;
                // For "a" the first IFNE triggers, for spawn the fourth. The counter keeps rising
                // afterwards, so neither count matches a second time.
                if(("a".equals(mName) && counter == 1) || ("spawn".equals(mName) && counter == 4))
                {
                    // Reads TotalUtilities.dummyAppEngBool. When it is false, the added IFEQ takes
                    // the same branch as the original IFNE, skipping the code that follows.
                    super.visitFieldInsn(Opcodes.GETSTATIC, TotalUtilities.class.getName().replace('.', '/'), "dummyAppEngBool", "Z");
                    super.visitJumpInsn(Opcodes.IFEQ, label);
                }

            }
        }
    }
}
