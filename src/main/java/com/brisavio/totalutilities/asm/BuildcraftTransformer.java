/*
 * Patches three classes so that some of their arithmetic reads static double fields of
 * TotalUtilities at run time. The class visitor picks a method adapter by method name alone:
 * entityEntered and readjustSpeed get GeneratorGoldPipe, addEnergy gets EngineVisitor and
 * func_70316_g gets GeneratorLaserPower, in whichever of the three matched classes declares them.
 * Each static double is narrowed with D2F before use, because the patched code works on floats.
 */
package com.brisavio.totalutilities.asm;

import com.brisavio.totalutilities.common.TotalUtilities;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class BuildcraftTransformer implements ITransformerModule {

    @Override
    public boolean shouldModify(String crudeName, String srgName)
    {
        return srgName.equals("buildcraft.transport.pipes.PipeItemsGold") ||
                srgName.equals("buildcraft.energy.Engine") ||
                srgName.equals("buildcraft.silicon.TileLaser");
    }

    @Override
    public ClassVisitor getCVisitor(String crudeName, String srgName, ClassWriter writer)
    {
        return new ClassVisitor(Opcodes.ASM4, writer)
        {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
            {
                // The adapters wrap the writer's own method visitor, and returning it as is copies
                // every other method unchanged.
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if ("entityEntered".equals(name)
                        || "readjustSpeed".equals(name))
                    return new GeneratorGoldPipe(mv, access, name, desc);
                else if ("addEnergy".equals(name))
                    return new EngineVisitor(mv);
                else if ("func_70316_g".equals(name))
                    return new GeneratorLaserPower(mv, access, name, desc);
                return mv;
            }
        };
    }

    private class GeneratorGoldPipe extends GeneratorAdapter {

        protected GeneratorGoldPipe(MethodVisitor mv, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

        /**
         * Every LDC in the two methods is kept and then scaled. With a pushed constant of 2.0 and
         * a goldPipeSpeed of 1.5, the stack ends up holding 3.0.
         */
        @Override
        public void visitLdcInsn(Object cst)
        {
            super.visitLdcInsn(cst);
            // The speed is pushed and converted with D2F before the FMUL, so the multiply takes
            // the constant and the speed.
            super.visitFieldInsn(Opcodes.GETSTATIC, TotalUtilities.class.getName().replace('.', '/'), "goldPipeSpeed", "D");
            super.visitInsn(Opcodes.D2F);
            super.visitInsn(Opcodes.FMUL);
        }
    }

    /**
     * The superclass gets a null delegate, so any visit not overridden here is dropped. Only what
     * visitCode writes to target reaches the writer, and that includes the new body's own
     * visitMaxs and visitEnd.
     */
    private class EngineVisitor extends MethodVisitor {
        private final MethodVisitor target;

        public EngineVisitor(MethodVisitor mv)
        {
            super(Opcodes.ASM4, null); //passing null to prevent ugly method doubly called visits
            target = mv;
        }

        // Replaces the body with: energy += addition, capped at maxEnergy.
        @Override
        public void visitCode()
        {
            target.visitCode();

            Label label0 = new Label();
            Label label4 = new Label();
            Label label2 = new Label();
            target.visitLocalVariable("this", "Lbuildcraft/energy/Engine;", null, label0, label2, 0);
            target.visitLocalVariable("addition", "F", null, label0, label2, 1);
            target.visitLabel(label0);

            target.visitVarInsn(Opcodes.ALOAD, 0);
            // DUP keeps a second reference to this, so PUTFIELD still has its object after
            // GETFIELD has used the first one.
            target.visitInsn(Opcodes.DUP);
            target.visitFieldInsn(Opcodes.GETFIELD, "buildcraft/energy/Engine", "energy", "F");
            target.visitVarInsn(Opcodes.FLOAD, 1);
            target.visitInsn(Opcodes.FADD);
            target.visitFieldInsn(Opcodes.PUTFIELD, "buildcraft/energy/Engine", "energy", "F");

            Label label3 = new Label();
            target.visitLabel(label3);
            target.visitVarInsn(Opcodes.ALOAD, 0);
            target.visitFieldInsn(Opcodes.GETFIELD, "buildcraft/energy/Engine", "energy", "F");
            target.visitVarInsn(Opcodes.ALOAD, 0);
            target.visitFieldInsn(Opcodes.GETFIELD, "buildcraft/energy/Engine", "maxEnergy", "I");
            target.visitInsn(Opcodes.I2F);
            // FCMPL pushes 1 only when energy is above maxEnergy, and IFLE skips the cap in every
            // other case. For example, energy 90 plus an addition of 20 gives 110 against a
            // maxEnergy of 100, so the jump is not taken and energy becomes 100.
            target.visitInsn(Opcodes.FCMPL);

            target.visitJumpInsn(Opcodes.IFLE, label4);

            Label label5 = new Label();
            target.visitLabel(label5);
            target.visitVarInsn(Opcodes.ALOAD, 0);
            target.visitVarInsn(Opcodes.ALOAD, 0);
            target.visitFieldInsn(Opcodes.GETFIELD, "buildcraft/energy/Engine", "maxEnergy", "I");
            target.visitInsn(Opcodes.I2F);
            target.visitFieldInsn(Opcodes.PUTFIELD, "buildcraft/energy/Engine", "energy", "F");
            target.visitLabel(label4);
            // Both the IFLE jump and the fall-through from the cap arrive here with the locals
            // this and the float argument and an empty stack, which this full frame declares.
            target.visitFrame(Opcodes.F_NEW, 2, new Object[]{"buildcraft/energy/Engine", Opcodes.FLOAT}, 0, new Object[]{});
            target.visitInsn(Opcodes.RETURN);
            target.visitLabel(label2);
            target.visitMaxs(2, 1);
            target.visitEnd();
        }
    }

    private class GeneratorLaserPower extends GeneratorAdapter {
        /**
         * Set after the first substitution, so any later 4.0 constants in func_70316_g stay as
         * they are.
         */
        private boolean patched = false;

        protected GeneratorLaserPower(MethodVisitor mv, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

        @Override
        public void visitLdcInsn(Object cst)
        {
            // Only a Float constant equal to 4.0 is replaced: laserPower is loaded and narrowed
            // instead of the LDC. A laserPower of 2.5 therefore leaves 2.5 on the stack where 4.0
            // would have been.
            if (!patched && cst instanceof Float && cst.equals(4.0F))
            {
                super.visitFieldInsn(Opcodes.GETSTATIC, TotalUtilities.class.getName().replace('.', '/'), "laserPower", "D");
                super.visitInsn(Opcodes.D2F);
                patched = true;
            } else
                super.visitLdcInsn(cst);
        }
    }
}
