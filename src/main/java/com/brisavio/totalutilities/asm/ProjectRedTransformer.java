/*
 * Edits one method of ProjectRed's BlockGate, func_71862_a, as the class loads. After the method's
 * first IFNULL, GeneratorBlockGate reads local 6 as a TileGate, calls getType().getRenderBridge(),
 * and jumps to the same target when the result is null. Other methods are copied unchanged.
 */
package com.brisavio.totalutilities.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class ProjectRedTransformer implements ITransformerModule
{

	@Override
	public boolean shouldModify(String crudeName, String srgName)
	{
		return srgName.equals("mrtjp.projectred.multipart.wiring.gates.BlockGate");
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

				if ("func_71862_a".equals(name))
				{
					return new GeneratorBlockGate(mv, access, name, desc);
				}

				return mv;
			}
		};
	}

	private class GeneratorBlockGate extends GeneratorAdapter
	{
		private boolean patched = false;

		protected GeneratorBlockGate(MethodVisitor mv, int access, String name, String desc)
		{
			super(Opcodes.ASM4, mv, access, name, desc);
		}

		@Override
		public void visitJumpInsn(int opcode, Label label)
		{
			// The original jump goes first, so the added check runs only on its fall-through path.
			// Reusing its opcode and label sends both null cases to one place.
			super.visitJumpInsn(opcode, label);

			// Also skip when the gate type has no render bridge
			if (!patched && opcode == Opcodes.IFNULL)
			{
				// Local 6 must hold a TileGate at this point, and a null getType result would
				// throw NullPointerException at getRenderBridge.
				super.visitVarInsn(Opcodes.ALOAD, 6);
				super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "mrtjp/projectred/multipart/wiring/gates/TileGate", "getType", "()Lmrtjp/projectred/multipart/wiring/gates/EnumGate;");
				super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "mrtjp/projectred/multipart/wiring/gates/EnumGate", "getRenderBridge", "()Lmrtjp/projectred/multipart/wiring/gates/GateRenderBridge;");
				super.visitJumpInsn(opcode, label);

				patched = true;
			}
		}
	}
}
