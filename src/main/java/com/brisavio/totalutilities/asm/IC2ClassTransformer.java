/*
 * Patches the bytecode of ten named classes. shouldModify selects them by name, and getCVisitor
 * wraps the class writer; for each method it drops the method, passes it through unchanged, or
 * hands the writer's method visitor to one adapter. The GeneratorAdapter subclasses edit the
 * existing instruction stream, keying on the first or n-th occurrence of an opcode, constant or
 * label, so they rely on the exact layout of each target method. The MethodVisitor subclasses are
 * built on a null delegate: they discard the original body and write a complete replacement
 * straight to the writer when visitCode arrives.
 */
package com.brisavio.totalutilities.asm;

import com.brisavio.totalutilities.common.TotalUtilities;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class IC2ClassTransformer implements ITransformerModule {

	@Override
	public boolean shouldModify(String crudeName, String srgName) {
		return srgName.equals("ic2.core.ExplosionIC2")
				|| srgName.equals("ic2.core.EnergyNet") 
				|| srgName.equals("ic2.core.item.tool.EntityMiningLaser")
				|| srgName.equals("ic2.core.block.machine.tileentity.TileEntityMatter")
				|| srgName.equals("ic2.core.item.tool.ContainerCropnalyzer")
				|| srgName.equals("ic2.core.IC2")
				|| srgName.equals("ic2.core.block.wiring.TileEntityCable")
				|| srgName.equals("ic2.core.item.armor.ItemArmorQuantumSuit")
				|| srgName.equals("ic2.core.block.machine.tileentity.TileEntityStandardMachine")
				|| srgName.equals("ic2.core.block.invslot.InvSlotCharge");
	}

	@Override
	public ClassVisitor getCVisitor(String crudeName, final String srgName, ClassWriter cw) {
		return new ClassVisitor(Opcodes.ASM4,cw) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				// This test runs for every selected class, not just one.
				if (name.equals("onLivingSpecialSpawn"))
					return null; // drop onLivingSpecialSpawn entirely
				
				MethodVisitor r = super.visitMethod(access, name, desc, signature, exceptions);
				// The first matching branch wins. doExplosion, canMine and setOverclockRates match
				// by method name alone, so they apply in whichever selected class declares them;
				// the other branches also require a particular class name.
				if ("doExplosion".equals(name))
					return new GeneratorIC2Explosion(r, access, name, desc);
				else if (srgName.equals("ic2.core.EnergyNet") && (name.equals("emitEnergyFrom") || name.equals("discover") || name.equals("removeTileEntity")))
					return new GeneratorIC2EnergyNet(r, access, name, desc);
				else if (name.equals("canMine"))
					return new GeneratorIC2EntityMiningLaser(r, access, name, desc);
				else if (name.equals("injectEnergy") && srgName.equals("ic2.core.block.machine.tileentity.TileEntityMatter"))
					return new GeneratorIC2Mass(r, access, name, desc);
				else if (name.equals("func_75144_a") && srgName.equals("ic2.core.item.tool.ContainerCropnalyzer"))
					return new CropnalyzerMethodVisitor(r);
				else if ((name.equals("getConductionLoss") || name.equals("getConductorBreakdownEnergy")) && srgName.equals("ic2.core.block.wiring.TileEntityCable"))
					return new CableMethodVisitor(r,name);
				else if (name.equals("onArmorTickUpdate") && srgName.equals("ic2.core.item.armor.ItemArmorQuantumSuit"))
					return new GeneratorQuantumLeggingsBoost(r, access, name, desc);
				else if (name.equals("setOverclockRates"))
					return new GeneratorOverclock(r, access, name, desc);
				else if (name.equals("getItem") && srgName.equals("ic2.core.block.invslot.InvSlotCharge"))
					return new GeneratorInvSlotCharge(r, access, name, desc);
				else
					return r;
			}
		};
	}
	
	private class GeneratorIC2Explosion extends GeneratorAdapter
	{
		/**
		 * Set after the single injection so that later ALOADs pass through untouched.
		 */
		private boolean patched = false;
		protected GeneratorIC2Explosion(MethodVisitor mv, int acc, String name, String desc) {
			super(Opcodes.ASM4, mv, acc, name, desc);
		}
		
		@Override
	    public void visitVarInsn(int opcode, int var) {
			// Injects a guard before the first ALOAD of the method. If
			// canChangeWorld(this.worldObj) returns false, the method returns at once; otherwise
			// execution continues at the label into the original code. Because the guard uses a
			// bare RETURN, the target method must return void.
			if (opcode == Opcodes.ALOAD && !patched)
			{
				Label label = new Label();
				// This goes to super so the inserted ALOAD does not re-enter this override while
				// patched is still false.
				super.visitVarInsn(Opcodes.ALOAD, 0);
				//aload 0   this
		        visitFieldInsn(Opcodes.GETFIELD, "ic2/core/ExplosionIC2", "worldObj", "Lnet/minecraft/world/World;");
		        visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "canChangeWorld", "(Lnet/minecraft/world/World;)Z");
		        visitJumpInsn(Opcodes.IFNE, label);
		        visitInsn(Opcodes.RETURN);
		        visitLabel(label);
		        patched = true;
			}
			// The original instruction is always emitted; on the first ALOAD it comes after the
			// guard.
			super.visitVarInsn(opcode, var);
	    }
	}
	
	// drops instructions inside chosen label ranges of the EnergyNet methods
	private class GeneratorIC2EnergyNet extends GeneratorAdapter
	{
		/**
		 * Names which of the three routed methods this adapter edits; every filter below branches
		 * on it.
		 */
		private String mName;
		/**
		 * Counts the labels seen so far. A value of n means the current instructions follow the
		 * n-th label and come before the next one; for example, emitEnergyFrom drops most
		 * instructions while the count is 50.
		 */
		private int counter = 0;
		protected GeneratorIC2EnergyNet(MethodVisitor mv, int acc, String name, String desc) {
			super(Opcodes.ASM4, mv, acc, name, desc);
			mName = name;
		}
		
		@Override
	    public void visitLabel(Label label) {
			counter ++;
			super.visitLabel(label);
	    }
		
		@Override
	    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
			// Field instructions have the widest filter. removeTileEntity loses each GETSTATIC,
			// emitEnergyFrom loses every field access while the count is 2 or 50, and discover
			// loses those while the count is 62.
			if ((mName.equals("removeTileEntity") && opcode != Opcodes.GETSTATIC)
					|| (mName.equals("emitEnergyFrom") && counter != 2 && counter != 50)
					|| (mName.equals("discover") && counter != 62))
				super.visitFieldInsn(opcode, owner, name, desc);
	    }
		
		@Override
	    public void visitFrame(int opcode, int nLocal, Object[] local, int nStack, Object[] stack) {
			// The same filter repeats in the overrides below: removeTileEntity keeps everything,
			// emitEnergyFrom drops instructions while the count is 50, and discover drops them
			// while the count is 62. Labels, jumps and any visit not overridden here pass through
			// in every range.
			if ((mName.equals("removeTileEntity")) 
					|| (mName.equals("emitEnergyFrom") && counter != 50)
					|| (mName.equals("discover") && counter != 62))
				super.visitFrame(opcode, nLocal, local, nStack, stack);
	    }
		
		@Override
	    public void visitTypeInsn(int opcode, String desc) {
			if ((mName.equals("removeTileEntity")) 
					|| (mName.equals("emitEnergyFrom") && counter != 50)
					|| (mName.equals("discover") && counter != 62))
				super.visitTypeInsn(opcode, desc);
	    }
		
		@Override
	    public void visitInsn(int opcode) {
			if ((mName.equals("removeTileEntity")) 
					|| (mName.equals("emitEnergyFrom") && counter != 50)
					|| (mName.equals("discover") && counter != 62))
				super.visitInsn(opcode);
	    }
		
		@Override
	    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
			if ((mName.equals("removeTileEntity")) 
					|| (mName.equals("emitEnergyFrom") && counter != 50)
					|| (mName.equals("discover") && counter != 62))
			{
				// Even inside the kept ranges, calls named warning are removed in
				// removeTileEntity, and in emitEnergyFrom while the count is 2.
				if (name.equals("warning") && (mName.equals("removeTileEntity") || (mName.equals("emitEnergyFrom") && counter == 2)))
					return; // skip the warning calls
				
				super.visitMethodInsn(opcode, owner, name, desc);
			}
	    }
		
		@Override
	    public void visitLdcInsn(Object cst) {
			if ((mName.equals("removeTileEntity")) 
					|| (mName.equals("emitEnergyFrom") && counter != 50)
					|| (mName.equals("discover") && counter != 62))
				super.visitLdcInsn(cst);
	    }
		
		@Override
	    public void visitVarInsn(int opcode, int var) {
			if ((mName.equals("removeTileEntity")) 
					|| (mName.equals("emitEnergyFrom") && counter != 50)
					|| (mName.equals("discover") && counter != 62))
				super.visitVarInsn(opcode, var);
	    }
	}
	
	private class GeneratorIC2EntityMiningLaser extends GeneratorAdapter
	{
		private boolean patched = false;
		protected GeneratorIC2EntityMiningLaser(MethodVisitor mv, int acc, String name, String desc) {
			super(Opcodes.ASM4, mv, acc, name, desc);
		}
		
	    @Override
	    public void visitInsn(int opcode) {
	    	// replace the first ICONST_1 with canChangeWorld(this.worldObj)
	    	if (opcode == Opcodes.ICONST_1 && !patched)
	    	{
	    		visitVarInsn(Opcodes.ALOAD, 0);
	    		visitFieldInsn(Opcodes.GETFIELD, "ic2/core/item/tool/EntityMiningLaser", "field_70170_p", "Lnet/minecraft/world/World;");
	    		// canChangeWorld leaves one int on the stack, the same shape as the ICONST_1 it
	    		// stands in for, so the instructions that follow see no difference. Later
	    		// ICONST_1s pass through unchanged.
	    		visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "canChangeWorld", "(Lnet/minecraft/world/World;)Z");
	    		patched = true;
	    	}
	    	else
	    		super.visitInsn(opcode);
	    }
	}
	
	private class GeneratorIC2Mass extends GeneratorAdapter
	{
		private int counter = 0;
		protected GeneratorIC2Mass(MethodVisitor mv, int acc, String name, String desc) {
			super(Opcodes.ASM4, mv, acc, name, desc);
		}
		
	    @Override
	    public void visitVarInsn(int opcode, int var)
	    {
	    	// Counts loads of local 2. Only the second load is rewritten; the first passes through
	    	// as it is.
	    	if (opcode == Opcodes.ILOAD && var == 2)
	    	{
	    		counter ++;
	    		if (counter == 2)
	    		{
	    			// local 2 = (int) (local 2 * massEfficiency)
	    			super.visitVarInsn(opcode, var);
	    			visitInsn(Opcodes.I2D);
	    			visitFieldInsn(Opcodes.GETSTATIC, TotalUtilities.class.getName().replace('.', '/'), "massEfficiency", "D");
	    			visitInsn(Opcodes.DMUL);
	    			// Example: local 2 = 100 and massEfficiency 0.333 give 33.3, which D2I
	    			// truncates toward zero to 33.
	    			visitInsn(Opcodes.D2I);
	    			// The store, like the load that opens this sequence, goes to super so neither
	    			// one advances the counter.
	    			super.visitVarInsn(Opcodes.ISTORE, var);
	    		}
	    	}
	    	// The original load then reads the scaled value.
	    	super.visitVarInsn(opcode, var);
	    }
	}	
	
	private class CropnalyzerMethodVisitor extends MethodVisitor
	{
		private final MethodVisitor target;
		public CropnalyzerMethodVisitor(MethodVisitor mv)
		{
			// With a null delegate, every inherited visit does nothing, so no part of the original
			// body reaches the writer; only what visitCode sends to target is kept.
			super(Opcodes.ASM4,null);
			target = mv;
		}
		/**
		 * Writes the whole replacement body. If shouldOverrideSlotClick(slot, button, par3)
		 * returns true, the method returns null; otherwise it calls Container.func_75144_a with
		 * the same four arguments and returns that result.
		 */
		@Override
		public void visitCode()
		{
			target.visitCode();
			Label methodLabel = new Label();
			Label methodLabel1 = new Label();
			Label methodLabel2 = new Label();
			// These local-variable entries are debug information covering the whole new body, from
			// methodLabel to methodLabel2.
			target.visitLocalVariable("this", "Lic2/core/item/tool/ContainerCropnalyzer;", null, methodLabel, methodLabel2, 0);
			target.visitLocalVariable("slot", "I", null, methodLabel, methodLabel2, 1);
			target.visitLocalVariable("button", "I", null, methodLabel, methodLabel2, 2);
			target.visitLocalVariable("par3", "I", null, methodLabel, methodLabel2, 3);
			target.visitLocalVariable("entityPlayer", "Lnet/minecraft/entity/player/EntityPlayer;", null, methodLabel, methodLabel2, 4);
			
			target.visitLabel(methodLabel);
			target.visitVarInsn(Opcodes.ILOAD, 1);
	        target.visitVarInsn(Opcodes.ILOAD, 2);
	        target.visitVarInsn(Opcodes.ILOAD, 3);
	        target.visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "shouldOverrideSlotClick", "(III)Z");
	        // IFEQ skips the early return when the check yields false.
	        target.visitJumpInsn(Opcodes.IFEQ, methodLabel1);
	        target.visitInsn(Opcodes.ACONST_NULL);
			target.visitInsn(Opcodes.ARETURN);
			target.visitLabel(methodLabel1);
			// methodLabel1 is a jump target, so a full frame lists the five locals and an empty
			// stack.
			target.visitFrame(Opcodes.F_NEW, 5, new Object[] {"ic2/core/item/tool/ContainerCropnalyzer", Opcodes.INTEGER, Opcodes.INTEGER, Opcodes.INTEGER, "net/minecraft/entity/player/EntityPlayer"}, 0, null);
			target.visitVarInsn(Opcodes.ALOAD, 0);
			target.visitVarInsn(Opcodes.ILOAD, 1);
			target.visitVarInsn(Opcodes.ILOAD, 2);
			target.visitVarInsn(Opcodes.ILOAD, 3);
			target.visitVarInsn(Opcodes.ALOAD, 4);
			// INVOKESPECIAL calls the Container implementation directly rather than an override,
			// so the patched method does not call itself.
			target.visitMethodInsn(Opcodes.INVOKESPECIAL, "net/minecraft/inventory/Container", "func_75144_a", "(IIILnet/minecraft/entity/player/EntityPlayer;)Lnet/minecraft/item/ItemStack;");
			target.visitInsn(Opcodes.ARETURN);
			target.visitLabel(methodLabel2);
			target.visitMaxs(4, 1);
			// visitEnd is sent here because the original method's own visitEnd goes to the null
			// delegate.
			target.visitEnd();
		}
	}
	
	private class CableMethodVisitor extends MethodVisitor
	{
		private final MethodVisitor target;
		private final String methodName;
		public CableMethodVisitor(MethodVisitor mv,String name)
		{
			super(Opcodes.ASM4,null);
			target = mv;
			methodName = name;
		}
		/**
		 * Uses the same scheme as the cropnalyzer visitor: the original body is discarded, and
		 * this method writes a body that only returns a constant.
		 */
		@Override
		public void visitCode()
		{
			target.visitCode();
			Label methodLabel = new Label();
			Label methodLabel1 = new Label();
			target.visitLocalVariable("this", "Lic2/core/block/wiring/TileEntityCable;", null, methodLabel, methodLabel1, 0);
			target.visitLabel(methodLabel);
			// methodName can only be one of the two routed names, so the else branch always
			// handles getConductorBreakdownEnergy.
			if ("getConductionLoss".equals(methodName))
			{
				target.visitInsn(Opcodes.DCONST_0); //getConductionLoss return 0
				target.visitInsn(Opcodes.DRETURN);
			}
			else
			{
				target.visitIntInsn(Opcodes.SIPUSH,9001); //getConductorBreakdownEnergy return 9001
				target.visitInsn(Opcodes.IRETURN);
			}
			target.visitLabel(methodLabel1);
			target.visitMaxs(1, 1);
			target.visitEnd();
		}
	}
	
	static class GeneratorQuantumLeggingsBoost extends GeneratorAdapter
	{
		private boolean patched = false;
		protected GeneratorQuantumLeggingsBoost(MethodVisitor mv, int acc, String name, String desc) {
			super(Opcodes.ASM4, mv, acc, name, desc);
		}
		
		@Override
	    public void visitLdcInsn(Object cst) {
			super.visitLdcInsn(cst);
			// Float.equals compares exact bits, so only a constant stored as exactly 0.22f
			// matches; the literal is autoboxed to Float for the comparison.
			if (!patched && cst instanceof Float && cst.equals(0.22f)) //assume only first occurrence
			{
				// Multiplies the constant just pushed. For example, a quantumLeggingsBoost of 2.0
				// turns it into about 0.44.
				visitFieldInsn(Opcodes.GETSTATIC, TotalUtilities.class.getName().replace('.', '/'), "quantumLeggingsBoost", "F");
				visitInsn(Opcodes.FMUL);
				patched = true;
			}
		}
		
	}
	
	private class GeneratorOverclock extends GeneratorAdapter
	{
		private boolean patched = false;
		protected GeneratorOverclock(MethodVisitor mv, int acc, String name, String desc) {
			super(Opcodes.ASM4, mv, acc, name, desc);
		}
		
		@Override
		public void visitLdcInsn(Object cst)
		{
			// Swaps only the first double constant equal to 1.6 for 1.1; any later ones stay as
			// they are.
			if (!patched && cst instanceof Double && cst.equals(1.6d)) 
			{
				super.visitLdcInsn(new Double(1.1d));
				patched = true;
			}
			else
				super.visitLdcInsn(cst);
		}
	}
	
	private class GeneratorInvSlotCharge extends GeneratorAdapter
	{
		private boolean patched = false;
		protected GeneratorInvSlotCharge(MethodVisitor mv, int acc, String name, String desc) {
			super(Opcodes.ASM4, mv, acc, name, desc);
		}
		@Override
		public void visitJumpInsn(int opcode, Label label)
		{
			// INSTANCEOF turns the reference on the stack into 1 or 0, and IFNE branches on that
			// value. The jump is taken only for IElectricItem instances; null gives 0 and falls
			// through as it did before.
			if (opcode == Opcodes.IFNONNULL && !patched)
			{
				visitTypeInsn(Opcodes.INSTANCEOF, "ic2/api/item/IElectricItem");
				opcode = Opcodes.IFNE; // the first null check becomes an instanceof IElectricItem check
				patched = true;
			}
			super.visitJumpInsn(opcode, label);
		}
	}
	
	private class NuclearReactorMethodVisitor extends MethodVisitor
	{
		private final MethodVisitor target;
		private final String clazzName;
		/**
		 * name is a dotted class name; it is converted to the slash-separated internal form used
		 * in the descriptors and frames below.
		 */
		public NuclearReactorMethodVisitor(MethodVisitor mv,String name)
		{
			super(Opcodes.ASM4,null);
			target = mv;
			clazzName = name.replace('.', '/');
		}
		/**
		 * Writes a whole body that splits local 1 into packets of 512. It computes remnant = send
		 * % 512 and cycles = (send - remnant) / 512, posts one EnergyTileSourceEvent per cycle,
		 * and posts one more for a positive remnant. After each post it subtracts the event's
		 * amount from send, then returns what is left.
		 */
		@Override
		public void visitCode()
		{
			target.visitCode();
			Label methodLabel = new Label();
			Label methodLabel1 = new Label();
			Label methodLabel2 = new Label();
			Label methodLabel3 = new Label();
			Label methodLabel4 = new Label();
			Label methodLabel5 = new Label();
			Label methodLabel6 = new Label();
			Label methodLabel7 = new Label();
			Label methodLabel8 = new Label();
			Label methodLabel9 = new Label();
			Label methodLabel10 = new Label();
			Label methodLabel11 = new Label();
			Label methodLabel12 = new Label();
			Label methodLabel13 = new Label();
			// These local-variable entries are debug information only; slot 3 is named both cycles
			// and event, in different ranges.
			target.visitLocalVariable("this", "L" + clazzName + ";", null, methodLabel, methodLabel13, 0);
			target.visitLocalVariable("send", "I", null, methodLabel, methodLabel13, 1);
			target.visitLocalVariable("remnant", "I", null, methodLabel1, methodLabel13, 2);
			target.visitLocalVariable("cycles", "I", null, methodLabel2, methodLabel6, 3);
			target.visitLocalVariable("event", "Lic2/api/energy/event/EnergyTileSourceEvent;", null, methodLabel3, methodLabel5, 4);
			target.visitLocalVariable("event", "Lic2/api/energy/event/EnergyTileSourceEvent;", null, methodLabel8, methodLabel12, 3);
			target.visitLabel(methodLabel);
			
			// Classes whose name contains Chamber skip the scaling and send the raw value.
			if (!clazzName.contains("Chamber"))
			{
				// scale the output by IC2.energyGeneratorNuclear
				target.visitVarInsn(Opcodes.ILOAD, 1);
				target.visitFieldInsn(Opcodes.GETSTATIC, "ic2/core/IC2", "energyGeneratorNuclear", "I");
				target.visitInsn(Opcodes.IMUL);
				target.visitVarInsn(Opcodes.ISTORE, 1);
			}

			// Example: send 1300 gives remnant 1300 % 512 = 276 and cycles (1300 - 276) / 512 = 2,
			// so two 512 packets and one 276 packet are posted.
			target.visitVarInsn(Opcodes.ILOAD, 1);
			target.visitIntInsn(Opcodes.SIPUSH, 512);
			target.visitInsn(Opcodes.IREM);
			target.visitVarInsn(Opcodes.ISTORE, 2);
			target.visitJumpInsn(Opcodes.GOTO, methodLabel1);
			
			target.visitLabel(methodLabel1);
			target.visitVarInsn(Opcodes.ILOAD, 1);
			target.visitVarInsn(Opcodes.ILOAD, 2);
			target.visitInsn(Opcodes.ISUB);
			target.visitIntInsn(Opcodes.SIPUSH, 512);
			target.visitInsn(Opcodes.IDIV);
			target.visitVarInsn(Opcodes.ISTORE, 3);
			target.visitJumpInsn(Opcodes.GOTO, methodLabel2);
			
			target.visitLabel(methodLabel2);
			target.visitJumpInsn(Opcodes.GOTO, methodLabel11);
			
			// one full 512 packet per cycle
			target.visitLabel(methodLabel10);
			// methodLabel10 is the loop body, reached by the jump at the loop test, so it needs a
			// frame.
			target.visitFrame(Opcodes.F_NEW, 4, new Object[] {clazzName, Opcodes.INTEGER, Opcodes.INTEGER, Opcodes.INTEGER}, 0, null);
			target.visitTypeInsn(Opcodes.NEW, "ic2/api/energy/event/EnergyTileSourceEvent");
			target.visitInsn(Opcodes.DUP);
			target.visitVarInsn(Opcodes.ALOAD, 0);
			target.visitIntInsn(Opcodes.SIPUSH, 512);
			target.visitMethodInsn(Opcodes.INVOKESPECIAL, "ic2/api/energy/event/EnergyTileSourceEvent", "<init>", "(Lic2/api/energy/tile/IEnergySource;I)V");
			target.visitVarInsn(Opcodes.ISTORE, 4);
	        target.visitJumpInsn(Opcodes.GOTO, methodLabel3);

	        target.visitLabel(methodLabel3);
	        target.visitFieldInsn(Opcodes.GETSTATIC, "net/minecraftforge/common/MinecraftForge", "EVENT_BUS", "Lnet/minecraftforge/event/EventBus;");
	        target.visitVarInsn(Opcodes.ALOAD, 4);
	        target.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "net/minecraftforge/event/EventBus", "post", "(Lnet/minecraftforge/event/Event;)Z");
	        // The boolean returned by post is discarded; the event's amount field is read
	        // afterwards.
	        target.visitInsn(Opcodes.POP);
	        target.visitJumpInsn(Opcodes.GOTO, methodLabel4);
	        
	        target.visitLabel(methodLabel4);
	        target.visitVarInsn(Opcodes.ILOAD, 1);
	        target.visitVarInsn(Opcodes.ALOAD, 4);
	        // send is reduced by the event's amount field as read after posting, not by the 512
	        // that was requested.
	        target.visitFieldInsn(Opcodes.GETFIELD, "ic2/api/energy/event/EnergyTileSourceEvent", "amount", "I");
	        target.visitInsn(Opcodes.ISUB);
	        target.visitVarInsn(Opcodes.ISTORE, 1);
	        target.visitJumpInsn(Opcodes.GOTO, methodLabel5);
	        
	        target.visitLabel(methodLabel5);
	        // Counts the cycle down, then falls into the loop test.
	        target.visitIincInsn(3, -1);
	        
	        // Loop test: repeat while cycles > 0, then move on to the remnant step.
	        target.visitLabel(methodLabel11);
	        target.visitFrame(Opcodes.F_NEW, 4, new Object[] {clazzName, Opcodes.INTEGER, Opcodes.INTEGER, Opcodes.INTEGER}, 0, null);
	        // IREM keeps the sign of send, so a zero or negative send gives cycles <= 0 and
	        // remnant <= 0; no event is posted and send is returned unchanged.
	        target.visitVarInsn(Opcodes.ILOAD, 3);
	        target.visitJumpInsn(Opcodes.IFGT, methodLabel10);
	        target.visitJumpInsn(Opcodes.GOTO, methodLabel6);
	        
	        target.visitLabel(methodLabel6);
	        target.visitVarInsn(Opcodes.ILOAD, 2);
	        // The last packet is skipped when remnant is zero or less.
	        target.visitJumpInsn(Opcodes.IFLE, methodLabel12);
	        target.visitJumpInsn(Opcodes.GOTO, methodLabel7);
	        
	        // the remnant as a last packet
	        target.visitLabel(methodLabel7);
	        target.visitTypeInsn(Opcodes.NEW, "ic2/api/energy/event/EnergyTileSourceEvent");
            target.visitInsn(Opcodes.DUP);
            target.visitVarInsn(Opcodes.ALOAD, 0);
            target.visitIntInsn(Opcodes.ILOAD, 2); 
            target.visitMethodInsn(Opcodes.INVOKESPECIAL, "ic2/api/energy/event/EnergyTileSourceEvent", "<init>", "(Lic2/api/energy/tile/IEnergySource;I)V");
            target.visitVarInsn(Opcodes.ASTORE, 3);
            target.visitJumpInsn(Opcodes.GOTO, methodLabel8);
            
            target.visitLabel(methodLabel8);
            target.visitFieldInsn(Opcodes.GETSTATIC, "net/minecraftforge/common/MinecraftForge", "EVENT_BUS", "Lnet/minecraftforge/event/EventBus;");
            target.visitVarInsn(Opcodes.ALOAD, 3); 
            target.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "net/minecraftforge/event/EventBus", "post", "(Lnet/minecraftforge/event/Event;)Z");
            target.visitInsn(Opcodes.POP);
            target.visitJumpInsn(Opcodes.GOTO, methodLabel9);
            
            target.visitLabel(methodLabel9);
            target.visitVarInsn(Opcodes.ILOAD, 1);
            target.visitVarInsn(Opcodes.ALOAD, 3); 
            target.visitFieldInsn(Opcodes.GETFIELD, "ic2/api/energy/event/EnergyTileSourceEvent", "amount", "I");
            target.visitInsn(Opcodes.ISUB);
            target.visitVarInsn(Opcodes.ISTORE, 1);
            
            target.visitLabel(methodLabel12);
            // Frame for the join point after the remnant step, where only this, send and remnant
            // are live.
            target.visitFrame(Opcodes.F_NEW, 3, new Object[] {clazzName, Opcodes.INTEGER, Opcodes.INTEGER}, 0, null);
            target.visitVarInsn(Opcodes.ILOAD, 1);
            target.visitInsn(Opcodes.IRETURN);
            target.visitLabel(methodLabel13);
			target.visitMaxs(5, 1);
			// visitEnd is sent here because the delegate is null, so the original method's end
			// would never reach the writer.
			target.visitEnd();
		}
	}
}
