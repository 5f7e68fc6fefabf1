/*
 * Rewrites two Railcraft methods at load time via ASM. For setupChunks of the world anchor,
 * GeneratorWorldAnchor drops a run of instructions found by counting ICONST_4/ISHR and ALOAD 0
 * events, and removes sentinel field accesses. It also pushes 0 in place of getMaxSentinelChunks
 * and redirects getChunksBetween to getChunksAround. For func_74189_g of the GUI,
 * GeneratorGuiAnchor swaps the first pearls field read for a fixed string. Both depend on the
 * exact instruction order of the target methods.
 */
package com.brisavio.totalutilities.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class RailcraftTransformer implements ITransformerModule
{
    @Override
    public boolean shouldModify(String crudeName, String srgName)
    {
        return srgName.equals("mods.railcraft.common.blocks.machine.alpha.TileAnchorWorld")
                || srgName.equals("mods.railcraft.client.gui.GuiWorldAnchor");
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
                // Matched by name in either selected class.
                if (name.equals("setupChunks"))
                    return new GeneratorWorldAnchor(mv, access, name, desc);
                else if (name.equals("func_74189_g"))
                    return new GeneratorGuiAnchor(mv, access, name, desc);
                else
                    return mv;
            }
        };
    }

    private class GeneratorWorldAnchor extends GeneratorAdapter
    {
        /**
         * Counts ALOAD 0 loads. While it is 7 to 9, every var instruction is dropped, including
         * loads and stores of other locals that fall between them.
         */
        private int counter = 0;
        /**
         * Counts ICONST_4 and ISHR. While it is 5 to 8, plain instructions are dropped. It is
         * bumped before the check, so the fifth such instruction is itself dropped and the ninth
         * is kept.
         */
        private int counter1 = 0;

        protected GeneratorWorldAnchor(MethodVisitor mv, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

        @Override
        public void visitInsn(int opcode)
        {
            // Outside the dropped window, every ICONST_1 in the method is emitted as ICONST_0, not
            // only those near the removed code.
            if (opcode == Opcodes.ICONST_4 || opcode == Opcodes.ISHR)
                counter1++;

            // Drop the sentinel-related instructions and turn ICONST_1 into ICONST_0
            if (counter1 < 5 || counter1 > 8)
                super.visitInsn(opcode == Opcodes.ICONST_1 ? Opcodes.ICONST_0 : opcode);
        }
        
        @Override
        public void visitVarInsn(int opcode, int meta)
        {
            if (opcode == Opcodes.ALOAD && meta == 0)
                counter++;

            if (counter < 7 || counter > 9)
                super.visitVarInsn(opcode, meta);
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc)
        {
            // Any access to xSentinel or zSentinel is dropped whatever its opcode, so its receiver
            // and value must be removed by the other filters for the stack to balance.
            if (!(name.equals("xSentinel") || name.equals("zSentinel")))
                super.visitFieldInsn(opcode, owner, name, desc);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc)
        {
            // getMaxSentinelChunks calls become ICONST_0, which stands in for the int result.
            // getChunksBetween calls are renamed to getChunksAround with descriptor
            // (III)Ljava/util/Set;, so the stack must then hold exactly three ints as arguments.
            if (name.equals("getMaxSentinelChunks"))
            {
                super.visitInsn(Opcodes.ICONST_0);
            }
            else
                super.visitMethodInsn(opcode, owner, name.equals("getChunksBetween") ? "getChunksAround" : name, name.equals("getChunksBetween") ? "(III)Ljava/util/Set;" : desc);
        }
    }

    /**
     * Emits the constant "Iridium Plate" in place of the first GETSTATIC of a field named pearls
     * in func_74189_g, so whatever used that value now receives a String.
     */
    private class GeneratorGuiAnchor extends GeneratorAdapter
    {
        private boolean patched = false;

        protected GeneratorGuiAnchor(MethodVisitor mv, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc)
        {
            // Show "Iridium Plate" in place of the pearls label
            if (opcode == Opcodes.GETSTATIC && "pearls".equals(name) && !patched)
            {
                super.visitLdcInsn("Iridium Plate");

                patched = true;
            }
            else
                super.visitFieldInsn(opcode, owner, name, desc);
        }
    }
}
