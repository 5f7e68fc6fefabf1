/*
 * Adds null guards to writeTicketToPacket in codechicken.chunkloader.PlayerChunkViewerTracker as
 * its instructions stream through. visitVarInsn writes the three checks just ahead of the method's
 * first load or store of a local. visitInsn places their shared jump target in front of a RETURN.
 * The two overrides communicate only through ifLabel and patched, so the label has to be created
 * by visitVarInsn before visitInsn meets a RETURN.
 */
package com.brisavio.totalutilities.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class ChickenChunksTransformer implements ITransformerModule {

    @Override
    public boolean shouldModify(String crudeName, String srgName)
    {
        return srgName.equals("codechicken.chunkloader.PlayerChunkViewerTracker");
    }

    @Override
    public ClassVisitor getCVisitor(String crudeName, String srgName, ClassWriter writer) {
        return new ClassVisitor(Opcodes.ASM4, writer) {

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (name.equals("writeTicketToPacket"))
                    return new GeneratorTicketToPacket(mv, access, name, desc);
                return mv;
            }
        };
    }

    private class GeneratorTicketToPacket extends GeneratorAdapter {
        /**
         * Turns true once the guard is written, which keeps the guard to a single copy ahead of
         * the first local-variable instruction.
         */
        private boolean patched = false;
        /**
         * The jump target for all three IFNULL checks. It stays null until the first visitVarInsn
         * call creates it.
         */
        private Label ifLabel;

        protected GeneratorTicketToPacket(MethodVisitor mv, int access, String name, String desc)
        {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

        // Skips to the return when manager, manager.ticketIDs or the ticket's entry is null.
        @Override
        public void visitVarInsn(int opcode, int var)
        {
            if (!patched)
            {
                ifLabel = new Label();

                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitFieldInsn(Opcodes.GETFIELD, "codechicken/chunkloader/PlayerChunkViewerTracker", "manager", "Lcodechicken/chunkloader/PlayerChunkViewerManager;");
                super.visitJumpInsn(Opcodes.IFNULL, ifLabel);
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitFieldInsn(Opcodes.GETFIELD, "codechicken/chunkloader/PlayerChunkViewerTracker", "manager", "Lcodechicken/chunkloader/PlayerChunkViewerManager;");
                super.visitFieldInsn(Opcodes.GETFIELD, "codechicken/chunkloader/PlayerChunkViewerManager", "ticketIDs", "Ljava/util/HashMap;");
                super.visitJumpInsn(Opcodes.IFNULL, ifLabel);
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitFieldInsn(Opcodes.GETFIELD, "codechicken/chunkloader/PlayerChunkViewerTracker", "manager", "Lcodechicken/chunkloader/PlayerChunkViewerManager;");
                super.visitFieldInsn(Opcodes.GETFIELD, "codechicken/chunkloader/PlayerChunkViewerManager", "ticketIDs", "Ljava/util/HashMap;");
                super.visitVarInsn(Opcodes.ALOAD, 2);
                // Local 2 is the lookup key. HashMap.get returns null both for a missing key and
                // for a key mapped to null, so either case takes the jump.
                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/HashMap", "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
                super.visitJumpInsn(Opcodes.IFNULL, ifLabel);

                patched = true;
            }
            super.visitVarInsn(opcode, var);
        }

        @Override
        public void visitInsn(int opcode)
        {
            // With the label in front of the RETURN, a failed check leaves the method without
            // running the original body. The label is only emitted if a RETURN follows the guard.
            if (opcode == Opcodes.RETURN)
                super.visitLabel(ifLabel);
            super.visitInsn(opcode);
        }
    }
}
