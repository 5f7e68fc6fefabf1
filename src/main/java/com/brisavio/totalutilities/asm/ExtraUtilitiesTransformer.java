/*
 * Rewrites the bytecode of two named classes. shouldModify picks the classes by name, and
 * getCVisitor wraps the class writer so that each method goes through a visitor. That visitor
 * drops func_71891_b, renames func_77648_a to onItemUseFirst, and sends getPotentialBlocks and
 * func_71847_b through adapters that splice static checks on TotalUtilities into the instruction
 * stream. Each adapter counts the instructions it sees and patches where a count reaches a fixed
 * value, so it depends on the exact layout of the target method.
 */
package com.brisavio.totalutilities.asm;

import com.brisavio.totalutilities.common.TotalUtilities;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class ExtraUtilitiesTransformer implements ITransformerModule {

	@Override
	public boolean shouldModify(String crudeName, String srgName) {
		// Only the name passed as srgName is tested; crudeName is ignored.
		return srgName.equals("extrautils.block.BlockCursedEarth") || srgName.equals("extrautils.item.ItemBuildersWand");
	}

	@Override
	public ClassVisitor getCVisitor(String crudeName, String srgName, ClassWriter cw) {
		return new ClassVisitor(Opcodes.ASM4,cw) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				if (name.equals("func_71891_b")) // drop this method entirely
					return null;
				
				// Only the name written to the output changes; the checks below still test the
				// original name.
				MethodVisitor r = super.visitMethod(access, "func_77648_a".equals(name) ? "onItemUseFirst" : name, desc, signature, exceptions);
				if (name.equals("getPotentialBlocks"))
					return new GeneratorBuildersWand(r, access, name, desc);
				else if (name.equals("func_71847_b"))
					return new GeneratorCursedEarth(r, access, name, desc);
				else
					return r;
			}
		};
	}
	
	private class GeneratorBuildersWand extends GeneratorAdapter
	{
		/**
		 * Counts the labels seen so far. Since the count only grows, the patch fires exactly once,
		 * when the 16th label arrives.
		 */
		private int counter = 0;
		protected GeneratorBuildersWand(MethodVisitor mv, int acc, String name, String desc) {
			super(Opcodes.ASM4, mv, acc, name, desc);
		}
		
		@Override
	    public void visitLabel(Label label) {
			counter ++;
			super.visitLabel(label);
			if (counter == 16)
			{
				// after the 16th label: return local 7 unless canBuildersWandBuild(local 8, local 9)
				Label ifLabel = new Label();
				visitVarInsn(Opcodes.ILOAD, 8);
		        visitVarInsn(Opcodes.ILOAD, 9);
		        visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "canBuildersWandBuild", "(II)Z");
		        visitJumpInsn(Opcodes.IFNE, ifLabel);
		        visitVarInsn(Opcodes.ALOAD, 7);
		        visitInsn(Opcodes.ARETURN);
		        // The label goes to super so this inserted label is not counted.
		        super.visitLabel(ifLabel);
			}
		}
	}
	
	private class GeneratorCursedEarth extends GeneratorAdapter
	{
		/**
		 * Separate counts of IF_ICMPGE and IFNE jumps. Each count triggers one patch, at the third
		 * and the fifth occurrence respectively.
		 */
		private int counter,counter1 = 0;
		protected GeneratorCursedEarth(MethodVisitor mv, int acc, String name, String desc) {
			super(Opcodes.ASM4, mv, acc, name, desc);
		}
		
		@Override
		public void visitJumpInsn(int opcode, Label label) {
			// The original jump is emitted first, so the patch sits on its fall-through path.
			super.visitJumpInsn(opcode, label);
			if (opcode == Opcodes.IF_ICMPGE)
			{
				counter ++;
				if (counter == 3) // patch after the third IF_ICMPGE
					visitPatch(label);
			}
			else if (opcode == Opcodes.IFNE)
			{
				counter1 ++;
				if (counter1 == 5) // patch after the fifth IFNE
					visitPatch(label);
			}
		}
		
		private void visitPatch(Label label)
		{
			// When canCursedEarthSpread is false, the IFEQ below branches to the same target as
			// the jump just emitted.
			visitFieldInsn(Opcodes.GETSTATIC, TotalUtilities.class.getName().replace('.', '/'), "canCursedEarthSpread", "Z");
        	// Calling super keeps the added jump out of the counting override.
        	super.visitJumpInsn(Opcodes.IFEQ, label);
		}
		
	}

}
