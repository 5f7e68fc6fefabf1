/*
 * Rewrites methods in a fixed set of MineFactoryReloaded classes as they load, using ASM visitor
 * chains. shouldModify picks the classes. getCVisitor wraps the ClassWriter in a ClassVisitor
 * whose visitMethod matches methods by name, and in most cases also by class. For each match it
 * puts one GeneratorAdapter subclass between the method's events and the writer's MethodVisitor.
 * Each generator edits the code by counting or flagging instructions as they stream past, so it
 * changes only the first or the n-th matching instruction and depends on the target method's
 * bytecode keeping its current layout. A fresh generator, with its own counters and flags, is
 * built for every matched method.
 */
package com.brisavio.totalutilities.asm;

import com.brisavio.totalutilities.common.TotalUtilities;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class MineFactoryReloadedTransformer implements ITransformerModule
{

	@Override
	public boolean shouldModify(String crudeName, String srgName)
	{
		// Only the dotted name in srgName is compared. A class must appear here to reach the class
		// checks in visitMethod below, so the two lists have to stay in step.
		return srgName.equals("powercrystals.minefactoryreloaded.block.BlockConveyor") || srgName.equals("powercrystals.minefactoryreloaded.block.BlockFactoryMachine") ||
				srgName.equals("powercrystals.minefactoryreloaded.item.ItemUpgrade") || srgName.equals("powercrystals.minefactoryreloaded.tile.machine.TileEntityFertilizer") ||
				srgName.equals("powercrystals.minefactoryreloaded.tile.machine.TileEntityHarvester") || srgName.equals("powercrystals.minefactoryreloaded.tile.machine.TileEntityPlanter")
				|| srgName.equals("powercrystals.minefactoryreloaded.modhelpers.ic2.HarvestableIC2Crop")
				|| srgName.equals("powercrystals.minefactoryreloaded.tile.base.TileEntityFactoryPowered")
				|| srgName.equals("powercrystals.minefactoryreloaded.block.BlockRedNetLogic");
	}

	@Override
	public ClassVisitor getCVisitor(String crudeName, String srgName, ClassWriter writer)
	{
		return new ClassVisitor(Opcodes.ASM4, writer)
		{
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
			{
				// super.visitMethod runs first so the writer always receives the method. An
				// adapter wraps the writer's visitor, and returning mv as is copies the method
				// unchanged.
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// getIdleTicksMax is matched on name alone, so it is rewritten in any listed class
				// that declares it, including TileEntityFactoryPowered. func_71869_a of both block
				// classes goes to one generator that branches on srgName.
				if (name.equals("func_71869_a") && (srgName.equals("powercrystals.minefactoryreloaded.block.BlockConveyor") || 
						srgName.equals("powercrystals.minefactoryreloaded.block.BlockFactoryMachine")))
					return new GeneratorConveyorBelt(mv, access, name, desc, srgName);
				else if(name.equals("getUpgradeLevel") && srgName.equals("powercrystals.minefactoryreloaded.item.ItemUpgrade"))
					return new GeneratorItemUpgrade(mv, access, name, desc);
				else if(name.equals("activateMachine") && (srgName.equals("powercrystals.minefactoryreloaded.tile.machine.TileEntityFertilizer") ||
						srgName.equals("powercrystals.minefactoryreloaded.tile.machine.TileEntityHarvester") || srgName.equals("powercrystals.minefactoryreloaded.tile.machine.TileEntityPlanter")))
					return new GeneratorActivateMachine(mv, access, name, desc, srgName);
				else if(name.equals("getIdleTicksMax"))
					return new GeneratorDelayMachine(mv, access, name, desc);
				else if(name.equals("canBeHarvested") && srgName.equals("powercrystals.minefactoryreloaded.modhelpers.ic2.HarvestableIC2Crop"))
					return new GeneratorIC2CropHelper(mv, access, name, desc);
				else if(name.equals("onBlockBroken") && srgName.equals("powercrystals.minefactoryreloaded.tile.base.TileEntityFactoryPowered"))
					return new GeneratorTileEntityFactoryPowered(mv, access, name, desc);
				else if(name.equals("func_71903_a") && srgName.equals("powercrystals.minefactoryreloaded.block.BlockRedNetLogic"))
					return new GeneratorRedNetController(mv, access, name, desc);
				else
					return mv;
			}
		};
	}

	private class GeneratorConveyorBelt extends GeneratorAdapter
	{
		private String srgName = "";

		/**
		 * Counts every jump seen in BlockFactoryMachine, and the hook is inserted after the
		 * fourth. Adding or removing a jump earlier in the target method moves the insertion
		 * point.
		 */
		private int counter = 0;
		/**
		 * Guards the BlockFactoryMachine branch, while patched1 guards the BlockConveyor branch,
		 * so each inserts its code at most once per method.
		 */
		private boolean patched = false;
		private boolean patched1 = false;

		protected GeneratorConveyorBelt(MethodVisitor mv, int access, String name, String desc, String srgName)
		{
			super(Opcodes.ASM4, mv, access, name, desc);

			this.srgName = srgName;
		}

		@Override
		public void visitJumpInsn(int opcode, Label label)
		{
			if (this.srgName.equals("powercrystals.minefactoryreloaded.block.BlockFactoryMachine"))
			{
				// The original jump is emitted first, so the inserted test runs only on its
				// fall-through path. Reusing its label sends both conditions to the same target.
				super.visitJumpInsn(opcode, label);

				counter++;

				// After the fourth jump, also skip the collision when TotalUtilities says so
				if (counter == 4 && !patched)
				{
					// Locals 1 to 4 must hold a World and three ints to match the descriptor
					// (Lnet/minecraft/world/World;III)Z, or the class fails verification.
					visitVarInsn(Opcodes.ALOAD, 1);
					visitVarInsn(Opcodes.ILOAD, 2);
					visitVarInsn(Opcodes.ILOAD, 3);
					visitVarInsn(Opcodes.ILOAD, 4);
					// The owner is the TotalUtilities class name with dots turned into slashes,
					// which is the internal form the JVM expects.
					this.visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "shouldTriggerCollidedWithBlock", "(Lnet/minecraft/world/World;III)Z");
					super.visitJumpInsn(Opcodes.IFEQ, label);
					patched = true;
				}
			}
			else
			{
				// Turn the first non-null check into "non-null and stack size > 0"
				if (opcode == Opcodes.IFNONNULL && !patched1)
				{
					// The original IFNONNULL jumped to label for any non-null value. Now a null
					// value branches to l, and a non-null one jumps to label only if the int field
					// on the stack returned by func_92059_d is greater than 0. For example, a
					// field value of 0 leaves IFGT untaken and falls to l, the same path as null.
					Label l = new Label();
					super.visitJumpInsn(Opcodes.IFNULL, l);
					// The CHECKCAST lets the verifier accept the EntityItem call. It throws
					// ClassCastException at run time if local 5 holds another type.
					visitVarInsn(Opcodes.ALOAD, 5);
					visitTypeInsn(Opcodes.CHECKCAST, "net/minecraft/entity/item/EntityItem");
					visitMethodInsn(Opcodes.INVOKEVIRTUAL, "net/minecraft/entity/item/EntityItem", "func_92059_d",
							"()Lnet/minecraft/item/ItemStack;");
					visitFieldInsn(Opcodes.GETFIELD, "net/minecraft/item/ItemStack", "field_77994_a", "I");
					super.visitJumpInsn(Opcodes.IFGT, label);
					// l sits just after the IFGT, so both the null case and the non-positive case
					// continue with the code that originally followed the IFNONNULL.
					this.visitLabel(l);
					patched1 = true;
				}
				else
					super.visitJumpInsn(opcode, label);
			}
		}
	}

	/**
	 * Only the first BIPUSH 10 in getUpgradeLevel is rewritten. Later BIPUSH 10 instructions and
	 * all other int pushes pass through as they are.
	 */
	private class GeneratorItemUpgrade extends GeneratorAdapter
	{
		private boolean patched = false;

		protected GeneratorItemUpgrade(MethodVisitor mv, int access, String name, String desc)
		{
			super(Opcodes.ASM4, mv, access, name, desc);
		}

		@Override
		public void visitIntInsn(int opcode, int operand)
		{
			// Replace the first constant 10 with 2
			if (!patched && opcode == Opcodes.BIPUSH && operand == 10)
			{
				// ICONST_2 pushes an int just like BIPUSH, so the stack shape is unchanged and
				// only the value becomes 2.
				super.visitInsn(Opcodes.ICONST_2);
				patched = true;
			}
			else
				super.visitIntInsn(opcode, operand);
		}
	}

	/**
	 * Inserts this.setIdleTicks(this.getIdleTicksMax()) just before one ICONST_1 in
	 * activateMachine. That is the first ICONST_1 in TileEntityFertilizer and the third in
	 * TileEntityHarvester and TileEntityPlanter.
	 */
	private class GeneratorActivateMachine extends GeneratorAdapter
	{
		private final String srgName;

		private int counter = 0;

		protected GeneratorActivateMachine(MethodVisitor mv, int access, String name, String desc, String srgName)
		{
			super(Opcodes.ASM4, mv, access, name, desc);

			this.srgName = srgName;
		}

		@Override
		public void visitInsn(int opcode)
		{
			// Every ICONST_1 counts, whatever it is used for, so a new true literal earlier in the
			// method shifts which one is targeted.
			if (opcode == Opcodes.ICONST_1)
			{
				counter++;

				// Reset the idle timer right before the chosen "return true"
				if ((counter == 1 && srgName.equals("powercrystals.minefactoryreloaded.tile.machine.TileEntityFertilizer")) ||
						(counter == 3 && (srgName.equals("powercrystals.minefactoryreloaded.tile.machine.TileEntityHarvester") || 
								srgName.equals("powercrystals.minefactoryreloaded.tile.machine.TileEntityPlanter"))))
				{
					// this is loaded twice: the inner load is used up by getIdleTicksMax, and the
					// outer one stays under its int result as the receiver of setIdleTicks.
					super.visitVarInsn(Opcodes.ALOAD, 0);
					super.visitVarInsn(Opcodes.ALOAD, 0);
					// Both calls use the patched class, in internal form, as owner, so each method
					// must resolve through that class.
					super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, srgName.replace('.', '/'), "getIdleTicksMax", "()I");
					super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, srgName.replace('.', '/'), "setIdleTicks", "(I)V");
				}
			}
			// The original ICONST_1 is always emitted after any inserted calls, which leave the
			// stack empty, so the value it pushes is unchanged.
			super.visitInsn(opcode);
		}
	}

	/**
	 * Replaces the first int constant in getIdleTicksMax with 20 * TotalUtilities.mfrDelay. The
	 * constant can be an ICONST_5 or a BIPUSH or SIPUSH of any value, and whichever comes first is
	 * replaced. Other ICONST values and LDC constants pass through. For example, mfrDelay = 3
	 * yields 60.
	 */
	private class GeneratorDelayMachine extends GeneratorAdapter
	{
		/**
		 * Shared by both overrides, so only one constant is replaced in the whole method.
		 */
		private boolean patched = false;

		protected GeneratorDelayMachine(MethodVisitor mv, int access, String name, String desc)
		{
			super(Opcodes.ASM4, mv, access, name, desc);
		}

		@Override
		public void visitInsn(int opcode)
		{
			// Replace the idle tick constant with 20 * TotalUtilities.mfrDelay
			if (!patched && opcode == Opcodes.ICONST_5)
			{
				// BIPUSH 20 and GETSTATIC leave two ints, and IMUL turns them into one, the same
				// single int the replaced constant pushed. The multiplication is int arithmetic
				// and wraps on overflow.
				super.visitIntInsn(Opcodes.BIPUSH, 20);
				super.visitFieldInsn(Opcodes.GETSTATIC, TotalUtilities.class.getName().replace('.', '/'), "mfrDelay", "I");
				super.visitInsn(Opcodes.IMUL);

				patched = true;
			}
			else
				super.visitInsn(opcode);
		}

		@Override
		public void visitIntInsn(int opcode, int operand)
		{
			// The original operand is discarded, so the old value has no effect on the result.
			if (!patched && (opcode == Opcodes.BIPUSH || opcode == Opcodes.SIPUSH))
			{
				super.visitIntInsn(Opcodes.BIPUSH, 20);
				super.visitFieldInsn(Opcodes.GETSTATIC, TotalUtilities.class.getName().replace('.', '/'), "mfrDelay", "I");
				super.visitInsn(Opcodes.IMUL);
				patched = true;
			}
			else
				super.visitIntInsn(opcode, operand);
		}
	}

	/**
	 * In canBeHarvested, after the first ASTORE to local 7, jumps to the target of the most recent
	 * IFNULL when getID() of that local is negative.
	 */
	private class GeneratorIC2CropHelper extends GeneratorAdapter
	{
		private boolean patched = false;
		/**
		 * Must already hold a label when ASTORE 7 arrives, because the inserted IFLT uses whatever
		 * this field holds at that moment.
		 */
		private Label ifLabel;

		protected GeneratorIC2CropHelper(MethodVisitor mv, int access, String name, String desc)
		{
			super(Opcodes.ASM4, mv, access, name, desc);
		}

		@Override
		public void visitJumpInsn(int opcode, Label label)
		{
			super.visitJumpInsn(opcode, label);

			if (opcode == Opcodes.IFNULL)
			{
				ifLabel = label;
			}
		}

		@Override
		public void visitVarInsn(int opcode, int var)
		{
			super.visitVarInsn(opcode, var);

			// Once the crop tile is stored, bail out when its ID is negative
			if (opcode == Opcodes.ASTORE && var == 7 && !patched)
			{
				// Local 7 must hold an ICropTile, as the INVOKEINTERFACE owner requires.
				super.visitVarInsn(Opcodes.ALOAD, 7);
				// getID returns a short, which is an int on the operand stack, so IFLT compares it
				// with 0 directly.
				super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "ic2/api/crops/ICropTile", "getID", "()S");
				super.visitJumpInsn(Opcodes.IFLT, ifLabel);
				patched = true;
			}
		}
	}

	/**
	 * Filters onBlockBroken. It drops the second ALOAD 0, every ICONST_0 and every PUTFIELD, and
	 * after each POP it stores false into _isAddedToIC2EnergyNet on this.
	 */
	private class GeneratorTileEntityFactoryPowered extends GeneratorAdapter
	{
		private int counter = 0;

		protected GeneratorTileEntityFactoryPowered(MethodVisitor mv, int access, String name, String desc)
		{
			super(Opcodes.ASM4, mv, access, name, desc);
		}

		@Override
		public void visitVarInsn(int opcode, int var)
		{
			// Because of short-circuiting, ++counter runs only for ALOAD 0, so counter counts just
			// those loads. The second one is swallowed and the rest pass.
			if (opcode != Opcodes.ALOAD || var != 0 || ++counter != 2)
				super.visitVarInsn(opcode, var);
		}

		@Override
		public void visitInsn(int opcode)
		{
			if (opcode != Opcodes.ICONST_0)
			{
				super.visitInsn(opcode);

				// After the discarded result, mark the tile as removed from the IC2 energy net
				if (opcode == Opcodes.POP)
				{
					// These instructions go straight to super, so the ICONST_0 and PUTFIELD
					// inserted here bypass this class's own filters.
					super.visitVarInsn(Opcodes.ALOAD, 0);
					super.visitInsn(Opcodes.ICONST_0);
					super.visitFieldInsn(Opcodes.PUTFIELD, "powercrystals/minefactoryreloaded/tile/base/TileEntityFactoryPowered",
							"_isAddedToIC2EnergyNet", "Z");
				}
			}
		}

		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String desc)
		{
			// Every PUTFIELD in the original method is dropped, whatever its field. Other field
			// opcodes pass.
			if (opcode != Opcodes.PUTFIELD)
				super.visitFieldInsn(opcode, owner, name, desc);
		}
	}

	/**
	 * In func_71903_a of BlockRedNetLogic, inserts a test just before the first ALOAD 5. It reads
	 * field_72995_K from the World in local 1 and returns 0 at once when that field is true.
	 */
	private class GeneratorRedNetController extends GeneratorAdapter
	{
		private boolean patched = false;

		protected GeneratorRedNetController(MethodVisitor mv, int access, String name, String desc)
		{
			super(Opcodes.ASM4, mv, access, name, desc);
		}

		@Override
		public void visitVarInsn(int opcode, int var)
		{
			// Return false early on the client side
			if (opcode == Opcodes.ALOAD && var == 5 && !patched)
			{
				Label label = new Label();

				// Since opcode is ALOAD here, this loads local 1, which must be a World.
				super.visitVarInsn(opcode, 1);
				super.visitFieldInsn(Opcodes.GETFIELD, "net/minecraft/world/World", "field_72995_K", "Z");
				// IFEQ skips the early return when the field is false. Otherwise ICONST_0 and
				// IRETURN end the method, which needs an int-like return type.
				super.visitJumpInsn(Opcodes.IFEQ, label);
				super.visitInsn(Opcodes.ICONST_0);
				super.visitInsn(Opcodes.IRETURN);
				super.visitLabel(label);

				patched = true;
			}
			// The original ALOAD 5 follows the inserted label, so the normal path runs as before.
			super.visitVarInsn(opcode, var);
		}
	}
}
