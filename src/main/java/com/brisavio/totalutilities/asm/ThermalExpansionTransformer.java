package com.brisavio.totalutilities.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class ThermalExpansionTransformer implements ITransformerModule {


    @Override
    public boolean shouldModify(String crudeName, String srgName) {
        return srgName.equals("thermalexpansion.block.conduit.TileConduitLiquid");
    }

    @Override
    public ClassVisitor getCVisitor(final String crudeName, final String srgName,
                                    final ClassWriter writer) {

        return new ClassVisitor(Opcodes.ASM4, writer) {

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc,
                                             String signature, String[] exceptions) {

                MethodVisitor mv = super.visitMethod(access, name, desc, signature,
                                                     exceptions);

                // The name and the descriptor must both match; any other overload passes through
                // untouched.
                if (name.equals("transferLiquid") && desc.equals("(II)I")) {
                    return new GeneratorLiquiduct(mv, access, name, desc);
                } else {
                    return mv;
                }
            }

        };
    }


    /**
     * Generator which makes Liquiduct skip the transfer when the grid tank holds no liquid
     */
    private class GeneratorLiquiduct extends GeneratorAdapter {

        /**
         * Ensures only the first IFEQ in the method gets the extra check.
         */
        private boolean patched = false;

        protected GeneratorLiquiduct(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
        }


        @Override
        public void visitJumpInsn(int opcode, Label label) {
            // The original jump is kept and emitted first, so the inserted code runs only when it
            // falls through.
            super.visitJumpInsn(opcode, label);

            if (opcode == Opcodes.IFEQ && !patched) {
                // Reads this.myGrid.myTank, calls getLiquid, and jumps to the same target as the
                // IFEQ when the result is null. Example: a zero value takes the original jump,
                // while a nonzero value with an empty tank now takes it too.
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitFieldInsn(Opcodes.GETFIELD, "thermalexpansion/block/conduit/TileConduitLiquid",
                                     "myGrid", "Lthermalexpansion/block/conduit/GridLiquid;");
                super.visitFieldInsn(Opcodes.GETFIELD, "thermalexpansion/block/conduit/GridLiquid", "myTank",
                                     "Lthermalexpansion/block/conduit/LiquidTankGrid;");
                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "thermalexpansion/block/conduit/LiquidTankGrid",
                                      "getLiquid", "()Lnet/minecraftforge/liquids/LiquidStack;");
                super.visitJumpInsn(Opcodes.IFNULL, label);
                patched = true;
            }
        }


    }

}
