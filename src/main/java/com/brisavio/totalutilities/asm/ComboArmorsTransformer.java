package com.brisavio.totalutilities.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Gives IC2CA's exo quantum legs the jump boost scaling of IC2's quantum leggings.
 */
public class ComboArmorsTransformer implements ITransformerModule {

    @Override
    public boolean shouldModify(String crudeName, String srgName)
    {
        // Matches any class under ic2ca.common, subpackages included, whose name ends in
        // QuantumLegs, e.g. ic2ca.common.ItemArmorExoQuantumLegs.
        return srgName.startsWith("ic2ca.common.") && srgName.endsWith("QuantumLegs");
    }

    @Override
    public ClassVisitor getCVisitor(String crudeName, String srgName, ClassWriter writer)
    {
        return new ClassVisitor(Opcodes.ASM4, writer)
        {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
            {
                // Every method is still passed through to the writer. Only onArmorTickUpdate is
                // wrapped, whatever its descriptor.
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                // The first 0.22f is multiplied by quantumLeggingsBoost, as in IC2's leggings
                if ("onArmorTickUpdate".equals(name))
                    return new IC2ClassTransformer.GeneratorQuantumLeggingsBoost(mv, access, name, desc);
                return mv;
            }
        };
    }
}
