/*
 * Patches one class, chosen by its exact name. The visitor copies each method unchanged except
 * onArmorTickUpdate. Its GeneratorGraviChestPlateBoost follows the first float LDC with a read of
 * the static graviSuiteBoost field and an FMUL, so the method uses the configured multiple of its
 * original constant.
 */
package com.brisavio.totalutilities.asm;

import com.brisavio.totalutilities.common.TotalUtilities;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Scales the GraviSuite chestplate's boost by graviSuiteBoost.
 */
public class GraviSuiteTransformer implements ITransformerModule {

    @Override
    public boolean shouldModify(String crudeName, String srgName)
    {
        return srgName.equals("gravisuite.ItemGraviChestPlate");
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
                if ("onArmorTickUpdate".equals(name))
                    return new GeneratorGraviChestPlateBoost(mv, access, name, desc);
                return mv;
            }
        };
    }

    private class GeneratorGraviChestPlateBoost extends GeneratorAdapter {
        /**
         * A new generator is made for each visited method, so this flag limits the patch to the
         * first float constant within one method.
         */
        private boolean patched = false;

        protected GeneratorGraviChestPlateBoost(MethodVisitor mv, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

        @Override
        public void visitLdcInsn(Object cst)
        {
            // The original constant is emitted first so the FMUL finds it on the stack; for 1.5F
            // and a graviSuiteBoost of 2.0 the method goes on with 3.0F, and any later float
            // constant is left alone.
            super.visitLdcInsn(cst);
            // The first float constant is kept and then multiplied by graviSuiteBoost
            if (!patched && cst instanceof Float)
            {
                // The descriptor F must match the float field TotalUtilities.graviSuiteBoost,
                // which CommonProxy.loadConfiguration fills by narrowing the configuration's
                // double.
                visitFieldInsn(Opcodes.GETSTATIC, TotalUtilities.class.getName().replace('.', '/'), "graviSuiteBoost", "F");
                visitInsn(Opcodes.FMUL);
                patched = true;
            }
        }
    }
}
