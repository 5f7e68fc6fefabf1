/*
 * Rewrites three OpenBlocks methods at load time through ASM. shouldModify picks the classes, and
 * getCVisitor wraps writeSpawnData, getEntityFromCache and func_70316_g, matched by name alone, in
 * GeneratorAdapter subclasses that edit the instruction stream on its way to the ClassWriter. The
 * hang glider generator writes a fallback string when the glider has no player, and the trophy
 * handler generator removes a load and the printStackTrace calls. The trophy generator adds a null
 * check on trophyType. Each generator edits only the first or the n-th matching instruction,
 * tracked by its own flags or counter.
 */
package com.brisavio.totalutilities.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class OpenBlocksTransformer implements ITransformerModule
{
	@Override
	public boolean shouldModify(String crudeName, String srgName)
	{
		return srgName.contentEquals("openblocks.common.entity.EntityHangGlider") || srgName.contentEquals("openblocks.common.TrophyHandler") || srgName.contentEquals("openblocks.common.tileentity.TileEntityTrophy");
	}
	
	@Override
	public ClassVisitor getCVisitor(String crudeName, String srgName, ClassWriter writer) 
	{
		return new ClassVisitor(262144, writer) 
		{
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) 
			{
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Methods are matched by name in any of the three classes, so a method with the
				// same name in another selected class gets the same generator.
				if ("writeSpawnData".equals(name))
					return new GeneratorHangGlider(mv, access, name, desc);
				else if("getEntityFromCache".equals(name))
					return new GeneratorTrophyHandler(mv, access, name, desc);
				else if("func_70316_g".equals(name))
					return new GeneratorTrophy(mv, access, name, desc);
				else
					return mv;
			}
		};
	}
	
	/**
	 * In writeSpawnData, makes the first writeUTF write the string "null" when the glider's player
	 * field is null, instead of evaluating the original argument.
	 */
	private class GeneratorHangGlider extends GeneratorAdapter
	{
		private boolean patched1 = false;
		private boolean patched2 = false;
		private Label label1;
		private Label label2;

		protected GeneratorHangGlider(MethodVisitor mv, int access, String name, String desc)
		{
			super(Opcodes.ASM4, mv, access, name, desc);
		}

		@Override
		public void visitVarInsn(int opcode, int var)
		{
			// After the first ALOAD 0, the player field is read and tested, and null jumps to
			// label1. ALOAD 0 is then pushed again so the original code still finds this on the
			// stack.
			super.visitVarInsn(opcode, var);

			// Jump to the "null" fallback when the glider has no player
			if (opcode == Opcodes.ALOAD && var == 0 && !patched1)
			{
				super.visitFieldInsn(Opcodes.GETFIELD, "openblocks/common/entity/EntityHangGlider", "player", "Lnet/minecraft/entity/player/EntityPlayer;");
				super.visitJumpInsn(Opcodes.IFNULL, this.label1 = new Label());
				super.visitVarInsn(opcode, var);

				patched1 = true;
			}
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String desc)
		{
			// Write the string "null" instead of the player name when there is no player
			if (opcode == Opcodes.INVOKEINTERFACE && name.equals("writeUTF") && !patched2)
			{
				// Before the first writeUTF, the non-null path holds the output and its string,
				// and jumps past the fallback to label2. At label1 only the output is on the
				// stack, so "null" is pushed and both paths reach label2 with an output and a
				// String.
				super.visitJumpInsn(Opcodes.GOTO, this.label2 = new Label());
				super.visitLabel(label1);
				// These full frames declare locals this and a ByteArrayDataOutput, with the output
				// already on the stack, so the output must have been pushed before the first ALOAD
				// 0.
				super.visitFrame(-1, 2, new Object[]{"openblocks/common/entity/EntityHangGlider", "com/google/common/io/ByteArrayDataOutput"}, 1, new Object[]
				{"com/google/common/io/ByteArrayDataOutput"});
				super.visitLdcInsn("null");
				super.visitLabel(label2);
				super.visitFrame(-1, 2, new Object[]{"openblocks/common/entity/EntityHangGlider", "com/google/common/io/ByteArrayDataOutput"}, 2, new Object[]
				{"com/google/common/io/ByteArrayDataOutput", "java/lang/String"});
				
				patched2 = true;
			}

			super.visitMethodInsn(opcode, owner, name, desc);
		}
	}

	/**
	 * In getEntityFromCache, drops the fifth ALOAD 2 and every call named printStackTrace. The
	 * stack stays balanced only if that load is the receiver of such a call.
	 */
	private class GeneratorTrophyHandler extends GeneratorAdapter
	{
		private int counter = 0;

		protected GeneratorTrophyHandler(MethodVisitor mv, int access, String name, String desc)
		{
			super(Opcodes.ASM4, mv, access, name, desc);
		}

		@Override
		public void visitVarInsn(int opcode, int var)
		{
			if (opcode == Opcodes.ALOAD && var == 2)
			{
				if (++counter != 5)
					super.visitVarInsn(opcode, var);
			}
			else
				super.visitVarInsn(opcode, var);
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String desc)
		{
			// Matched by name alone, for any owner and descriptor.
			if (!name.equals("printStackTrace"))
				super.visitMethodInsn(opcode, owner, name, desc);
		}
	}

	/**
	 * In func_70316_g, after the first IFNE, adds a jump to the same target when this.trophyType
	 * is null. The code after that point then runs only when the original test fell through and a
	 * type is set.
	 */
	private class GeneratorTrophy extends GeneratorAdapter
	{
		private boolean patched = false;

		protected GeneratorTrophy(MethodVisitor mv, int access, String name, String desc)
		{
			super(Opcodes.ASM4, mv, access, name, desc);
		}

		@Override
		public void visitJumpInsn(int opcode, Label label)
		{
			super.visitJumpInsn(opcode, label);

			// Also skip the block when the trophy type is null
			if (opcode == Opcodes.IFNE && !patched)
			{
				super.visitVarInsn(Opcodes.ALOAD, 0);
				super.visitFieldInsn(Opcodes.GETFIELD, "openblocks/common/tileentity/TileEntityTrophy", "trophyType", "Lopenblocks/common/TrophyHandler$Trophy;");
				super.visitJumpInsn(Opcodes.IFNULL, label);
				patched = true;
			}
		}
	}
}
