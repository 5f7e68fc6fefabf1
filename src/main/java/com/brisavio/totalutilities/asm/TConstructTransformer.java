/*
 * Rewrites the bytecode of a fixed set of Tinkers' Construct classes as they are loaded, using
 * ASM. shouldModify picks the classes by dotted name, and getCVisitor wraps the supplied
 * ClassWriter in a visitor. That visitor drops two methods, replaces the crafting station's
 * interface list, and sends chosen methods through small GeneratorAdapter subclasses that splice
 * extra instructions in. It also appends three stub methods before the class ends. Each generator
 * patches at the first or Nth matching instruction or label, using a patched flag or a counter,
 * and one instance serves one method. The smeltery container patch depends on a field that
 * getCVisitor adds straight to the writer.
 */
package com.brisavio.totalutilities.asm;

import com.brisavio.totalutilities.common.TotalUtilities;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;

public class TConstructTransformer implements ITransformerModule {

    /**
     * Only srgName is compared, in dotted form, and crudeName is ignored; getCVisitor's later
     * tests must use names from this same list or they never see the class.
     */
    @Override
    public boolean shouldModify(String crudeName, String srgName) {
        return srgName.equals("mods.tinker.tconstruct.library.tools.ToolCore") ||
               srgName.equals("mods.tinker.tconstruct.landmine.block.BlockLandmine") ||
               srgName.equals("mods.tinker.tconstruct.blocks.logic.CraftingStationLogic") ||
               srgName.equals("mods.tinker.tconstruct.items.tools.Battleaxe") ||
               srgName.equals("mods.tinker.tconstruct.items.tools.Excavator") ||
               srgName.equals("mods.tinker.tconstruct.items.tools.Hammer") ||
               srgName.equals("mods.tinker.tconstruct.items.tools.Scythe") ||
               srgName.equals("mods.tinker.tconstruct.items.tools.LumberAxe") ||
               srgName.equals("mods.tinker.tconstruct.plugins.minefactoryreloaded.harvestables.HarvestableOreBerry") ||
               srgName.equals("mods.tinker.tconstruct.library.blocks.InventoryLogic") ||
               srgName.equals("mods.tinker.tconstruct.inventory.SmelteryContainer") ||
               srgName.equals("mods.tinker.tconstruct.blocks.logic.SmelteryDrainLogic") ||
               srgName.equals("mods.tinker.tconstruct.blocks.fluid.LiquidMetalFlowing");
    }

    @Override
    public ClassVisitor getCVisitor(final String crudeName, final String srgName, ClassWriter writer) {
    	if(srgName.equals("mods.tinker.tconstruct.inventory.SmelteryContainer")) {
    		// Written on the writer itself, not through the returned visitor, so the original
    		// class never sees it. GeneratorSmelteryContainer stores into this int field and reads
    		// it back.
    		FieldVisitor fv = writer.visitField(Opcodes.ACC_PRIVATE, "prevSmelteryInvSize", "I", null, null);
    		fv.visitEnd();
    	}
    	return new ClassVisitor(Opcodes.ASM4, writer) {
            
            @Override
            public void visit(int version, int access, String theName, String signature, String superName, String[] interfaces) {
                // The new array replaces the class's interface list rather than adding to it;
                // other classes pass their interfaces through unchanged. This compares the
                // slash-separated internal name, not srgName.
                super.visit(version, access, theName, signature, superName, theName.equals("mods/tinker/tconstruct/blocks/logic/CraftingStationLogic") ? new String[]{ "net/minecraft/inventory/ISidedInventory" } : interfaces);
            }
            
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                // These methods are stripped from the class entirely
                if (name.equals("func_77648_a") || name.equals("func_71869_a")) {
                    return null;
                }

                // The writer's method visitor is obtained first so each generator below forwards
                // its output, changed or not, into the rewritten class.
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                
                // Matched by name alone, in any transformed class.
                if(name.equals("canDropInventorySlot")) {
                	return new GeneratorCraftStationLogic(mv, access, name, desc);
                } else if(name.equals("onBlockStartBreak") && (srgName.equals("mods.tinker.tconstruct.items.tools.Battleaxe") ||
                       srgName.equals("mods.tinker.tconstruct.items.tools.Excavator") ||
                       srgName.equals("mods.tinker.tconstruct.items.tools.Hammer") ||
                       srgName.equals("mods.tinker.tconstruct.items.tools.Scythe") ||
                       srgName.equals("mods.tinker.tconstruct.items.tools.LumberAxe"))) {
                	return new GeneratorAreaBreaking(mv, access, name, desc, srgName);
                } else if(name.equals("getHarvestType") && desc.equals("()Lpowercrystals/minefactoryreloaded/api/HarvestType;")) {
                	return new GeneratorHarvestableOreBerry(mv, access, name, desc);
                } else if(name.equals("func_70301_a") && srgName.equals("mods.tinker.tconstruct.library.blocks.InventoryLogic")) {
                	return new GeneratorInventoryLogic(mv, access, name, desc);
                } else if((name.equals("<init>") || name.equals("func_82846_b")) && srgName.equals("mods.tinker.tconstruct.inventory.SmelteryContainer")) {
                	return new GeneratorSmelteryContainer(mv, access, name, desc);
                } else if(name.equals("fill") && desc.equals("(ILnet/minecraftforge/liquids/LiquidStack;Z)I")) {
                	return new GeneratorSmelteryDrain(mv, access, name, desc);
                } else if(name.contentEquals("flowIntoBlock") && srgName.equals("mods.tinker.tconstruct.blocks.fluid.LiquidMetalFlowing")) {
                	return new GeneratorLiquidMetalFlowing(mv, access, name, desc);
                } else if(name.equals("charge") && srgName.equals("mods.tinker.tconstruct.library.tools.ToolCore")) {
                	return new GeneratorToolCoreCharge(mv, access, name, desc);
                }else {
                    return mv;
                }
            }
            
            @Override
            public void visitEnd() {
                // Adds the ISidedInventory methods to the crafting station: no accessible slots, no insert, no extract
                if (srgName.equals("mods.tinker.tconstruct.blocks.logic.CraftingStationLogic")) {
                    // Emits a body equivalent to "return new int[0];": ICONST_0 supplies the array
                    // length and NEWARRAY T_INT builds the empty array.
                    MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC, "func_94128_d", "(I)[I", null, null);
                    Label startLabel = new Label();
                    Label endLabel = new Label();
                    mv.visitLocalVariable("this", "Lmods/tinker/tconstruct/blocks/logic/CraftingStationLogic;", null, startLabel, endLabel, 0);
                    mv.visitLocalVariable("par1", "I", null, startLabel, endLabel, 1);
                    mv.visitLabel(startLabel);
                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitVarInsn(Opcodes.NEWARRAY, Opcodes.T_INT);
                    mv.visitInsn(Opcodes.ARETURN);
                    mv.visitLabel(endLabel);
                    mv.visitMaxs(2, 1);
                    mv.visitEnd();
                    
                    // Both methods below take (int, ItemStack, int) and just push 0 and return it,
                    // which the JVM reads as false.
                    MethodVisitor mv2 = super.visitMethod(Opcodes.ACC_PUBLIC, "func_102007_a", "(ILnet/minecraft/item/ItemStack;I)Z", null, null);
                    Label startLabel2 = new Label();
                    Label endLabel2 = new Label();
                    mv2.visitLocalVariable("this", "Lmods/tinker/tconstruct/blocks/logic/CraftingStationLogic;", null, startLabel2, endLabel2, 0);
                    mv2.visitLocalVariable("i", "I", null, startLabel2, endLabel2, 1);
                    mv2.visitLocalVariable("itemstack", "Lnet/minecraft/item/ItemStack;", null, startLabel2, endLabel2, 2);
                    mv2.visitLocalVariable("j", "I", null, startLabel2, endLabel2, 3);
                    mv2.visitLabel(startLabel2);
                    mv2.visitInsn(Opcodes.ICONST_0);
                    mv2.visitInsn(Opcodes.IRETURN);
                    mv2.visitLabel(endLabel2);
                    mv2.visitMaxs(4, 1);
                    mv2.visitEnd();
                    
                    MethodVisitor mv3 = super.visitMethod(Opcodes.ACC_PUBLIC, "func_102008_b", "(ILnet/minecraft/item/ItemStack;I)Z", null, null);
                    Label startLabel3 = new Label();
                    Label endLabel3 = new Label();
                    mv3.visitLocalVariable("this", "Lmods/tinker/tconstruct/blocks/logic/CraftingStationLogic;", null, startLabel3, endLabel3, 0);
                    mv3.visitLocalVariable("i", "I", null, startLabel3, endLabel3, 1);
                    mv3.visitLocalVariable("itemstack", "Lnet/minecraft/item/ItemStack;", null, startLabel3, endLabel3, 2);
                    mv3.visitLocalVariable("j", "I", null, startLabel3, endLabel3, 3);
                    mv3.visitLabel(startLabel3);
                    mv3.visitInsn(Opcodes.ICONST_0);
                    mv3.visitInsn(Opcodes.IRETURN);
                    mv3.visitLabel(endLabel3);
                    mv3.visitMaxs(4, 1);
                    mv3.visitEnd();
                }
                // Must run after the three additions, since no method can be added once the class
                // is ended.
                super.visitEnd();
            }
        };
    }
    
    /**
     * Used for canDropInventorySlot, where the first byte-sized constant push becomes the constant
     * 0. Both instructions push one int, so the stack shape the rest of the method expects stays
     * the same.
     */
    private class GeneratorCraftStationLogic extends GeneratorAdapter{
    	private boolean patched = false;
    	
    	protected GeneratorCraftStationLogic(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
        }
    	
    	@Override
    	public void visitIntInsn(int opcode, int operand){
    		// Only BIPUSH is touched; SIPUSH and NEWARRAY also arrive here and pass through, as
    		// does every BIPUSH after the first.
    		if(opcode == Opcodes.BIPUSH && !patched) {
    			visitInsn(Opcodes.ICONST_0);
    			patched = true;
    		} else {
    			super.visitIntInsn(opcode, operand);
    		}
    	}
    }
    
    /**
     * The guard is placed before the method's first read of local 1, so it runs before the code
     * that uses that local.
     */
    private class GeneratorAreaBreaking extends GeneratorAdapter {
    	private String clazzName = "";
    	private boolean patched = false;
    	
        protected GeneratorAreaBreaking(MethodVisitor mv, int access, String name, String desc, String srgName) {
            super(Opcodes.ASM4, mv, access, name, desc);
            clazzName = srgName.replace('.', '/');
        }
        
        @Override
        public void visitVarInsn(int opcode, int meta) {
        	 // Return false early when the player's world may not be changed
        	 if (opcode == Opcodes.ALOAD && meta == 1 && !patched) {
                 Label label = new Label();
                 // Local slot 5 is read as an Entity and its World field is passed to
                 // canChangeWorld. A zero result returns 0 (false), and a nonzero result jumps to
                 // the label just before the original ALOAD 1.
                 super.visitVarInsn(opcode, 5);
                 super.visitFieldInsn(Opcodes.GETFIELD, "net/minecraft/entity/Entity", "field_70170_p", "Lnet/minecraft/world/World;");
                 super.visitMethodInsn(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "canChangeWorld", "(Lnet/minecraft/world/World;)Z");
                 super.visitJumpInsn(Opcodes.IFNE, label);
                 super.visitInsn(Opcodes.ICONST_0);
                 super.visitInsn(Opcodes.IRETURN);
                 super.visitLabel(label);
                 patched = true;
             }
             
             super.visitVarInsn(opcode, meta);
        }
    }
    
    /**
     * Every field access inside getHarvestType keeps its opcode, owner and descriptor but is
     * renamed to Normal. For example, a GETSTATIC of Owner.Foo becomes Owner.Normal.
     */
    private class GeneratorHarvestableOreBerry extends GeneratorAdapter {
        protected GeneratorHarvestableOreBerry(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
        }
        
        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
            super.visitFieldInsn(opcode, owner, "Normal", desc);
        }
    }
    
    /**
     * Splices a bounds check into func_70301_a right after its first field access, which is
     * expected to leave an array on the stack.
     */
    private class GeneratorInventoryLogic extends GeneratorAdapter {
    	private boolean patched = false;
        protected GeneratorInventoryLogic(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
        }
        
        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
            super.visitFieldInsn(opcode, owner, name, desc);
            // Return null when the requested slot is outside the inventory array
            if(!patched){
	            Label ifLabel;
	            // ARRAYLENGTH uses up the array reference. IF_ICMPGT then continues only when
	            // length > index: with length 3, index 2 passes, and index 3 falls through to
	            // return null.
	            super.visitInsn(Opcodes.ARRAYLENGTH);
	            super.visitVarInsn(Opcodes.ILOAD, 1);
	            super.visitJumpInsn(Opcodes.IF_ICMPGT, ifLabel = new Label());
	            super.visitInsn(Opcodes.ACONST_NULL);
	            super.visitInsn(Opcodes.ARETURN);
	            super.visitLabel(ifLabel);
	            // Reloads the field from local 0 because the check consumed the original
	            // reference. This rebuilds the original stack only when that first access was a
	            // read from this.
	            super.visitVarInsn(Opcodes.ALOAD, 0);
	            super.visitFieldInsn(opcode, owner, name, desc);
	            patched = true;
            }
        }
    }
    
    /**
     * One instance is made per method: the constructor gets the size snapshot and func_82846_b
     * gets the size comparison. Both overrides share one patched flag, so whichever match comes
     * first in a method is the only patch made there.
     */
    private class GeneratorSmelteryContainer extends GeneratorAdapter {
    	private boolean patched = false;
        
        protected GeneratorSmelteryContainer(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
            super.visitFieldInsn(opcode, owner, name, desc);
            // Right after the constructor assigns logic, saves logic.func_70302_i_() into
            // prevSmelteryInvSize. The two ALOAD 0s are the PUTFIELD target and the GETFIELD
            // source.
            if(!patched && opcode == Opcodes.PUTFIELD && "logic".equals(name)) {
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitFieldInsn(Opcodes.GETFIELD, owner, name, desc);
                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "mods/tinker/tconstruct/blocks/logic/SmelteryLogic", "func_70302_i_", "()I");
                super.visitFieldInsn(Opcodes.PUTFIELD, owner, "prevSmelteryInvSize", "I");
                patched = true;
            }
        }
        
        @Override
        public void visitJumpInsn(int opcode, Label label) {
        	super.visitJumpInsn(opcode, label);
        	// After the first IFNULL, compares the stored size with the current one. IF_ICMPNE
        	// jumps to the IFNULL's own target, so a changed size takes the null branch: stored 20
        	// and current 27 jump, while 27 and 27 fall through.
        	if(!patched && opcode == Opcodes.IFNULL) {
        		super.visitVarInsn(Opcodes.ALOAD, 0);
                super.visitFieldInsn(Opcodes.GETFIELD, "mods/tinker/tconstruct/inventory/SmelteryContainer", "prevSmelteryInvSize", "I");
        		super.visitVarInsn(Opcodes.ALOAD, 0);
		        super.visitFieldInsn(Opcodes.GETFIELD, "mods/tinker/tconstruct/inventory/SmelteryContainer", "logic", "Lmods/tinker/tconstruct/blocks/logic/SmelteryLogic;");
		        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "mods/tinker/tconstruct/blocks/logic/SmelteryLogic", "func_70302_i_", "()I");
        		super.visitJumpInsn(Opcodes.IF_ICMPNE, label);
        		patched = true;
        	}
        }
    }
    
    private class GeneratorSmelteryDrain extends GeneratorAdapter {
    	/**
    	 * Counts only IFEQ jumps; other jump opcodes and any IFEQ after the second pass through
    	 * unchanged.
    	 */
    	private int counter = 0;
        
        protected GeneratorSmelteryDrain(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

        
        @Override
        public void visitJumpInsn(int opcode, Label label) {
        	super.visitJumpInsn(opcode, label);
        	// After the second IFEQ, also require the tile entity at the master position to be a SmelteryDrainLogic
        	if(opcode == Opcodes.IFEQ){
        		counter++;
        		if(counter == 2){
        			super.visitVarInsn(Opcodes.ALOAD, 0);
        			super.visitFieldInsn(Opcodes.GETFIELD, "mods/tinker/tconstruct/blocks/logic/SmelteryDrainLogic", "field_70331_k", "Lnet/minecraft/world/World;");
        			super.visitVarInsn(Opcodes.ALOAD, 0);
        			super.visitFieldInsn(Opcodes.GETFIELD, "mods/tinker/tconstruct/blocks/logic/SmelteryDrainLogic", "master", "Lmods/tinker/tconstruct/library/util/CoordTuple;");
        			super.visitFieldInsn(Opcodes.GETFIELD, "mods/tinker/tconstruct/library/util/CoordTuple", "x", "I");
        			super.visitVarInsn(Opcodes.ALOAD, 0);
        			super.visitFieldInsn(Opcodes.GETFIELD, "mods/tinker/tconstruct/blocks/logic/SmelteryDrainLogic", "master", "Lmods/tinker/tconstruct/library/util/CoordTuple;");
        			super.visitFieldInsn(Opcodes.GETFIELD, "mods/tinker/tconstruct/library/util/CoordTuple", "y", "I");
        			super.visitVarInsn(Opcodes.ALOAD, 0);
        			super.visitFieldInsn(Opcodes.GETFIELD, "mods/tinker/tconstruct/blocks/logic/SmelteryDrainLogic", "master", "Lmods/tinker/tconstruct/library/util/CoordTuple;");
        			super.visitFieldInsn(Opcodes.GETFIELD, "mods/tinker/tconstruct/library/util/CoordTuple", "z", "I");
        			super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "net/minecraft/world/World", "func_72796_p", "(III)Lnet/minecraft/tileentity/TileEntity;");
        			// INSTANCEOF gives 0 for a null reference too, so the repeated IFEQ branches
        			// both when there is no tile entity at the master coordinates and when it is
        			// another type.
        			super.visitTypeInsn(Opcodes.INSTANCEOF, "mods/tinker/tconstruct/blocks/logic/SmelteryDrainLogic");
        			super.visitJumpInsn(opcode, label);
        		}
        	}
        }
    }
    
    private class GeneratorLiquidMetalFlowing extends GeneratorAdapter{
    	/**
    	 * counter numbers every label reaching this visitor. That includes labels the class reader
    	 * creates for line numbers and jump targets, so line-number debug info changes which label
    	 * is sixth.
    	 */
    	private int counter = 0;
    	private Label ifLabel;
    	
    	protected GeneratorLiquidMetalFlowing(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
        }

    	@Override
    	public void visitLabel(Label label){
    		counter++;
    		super.visitLabel(label);
    		// Skip the block between the sixth and seventh label when there is a tile entity at the target position
    		if(counter == 6){
	    		// 25 and 21 are the opcode values of ALOAD and ILOAD. Local 1 is passed as the
	    		// World and locals 2 to 4 as the x, y and z ints of func_72796_p.
	    		super.visitVarInsn(25, 1);
	            super.visitVarInsn(21, 2);
	            super.visitVarInsn(21, 3);
	            super.visitVarInsn(21, 4);
	            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "net/minecraft/world/World", "func_72796_p", "(III)Lnet/minecraft/tileentity/TileEntity;");
	            // 199 is IFNONNULL. The jump to ifLabel is taken when a tile entity is found, which
	            // skips the code that follows the sixth label.
	            super.visitJumpInsn(199, ifLabel = new Label());
	        } else if(counter == 7){
	        	// Placing ifLabel right after the seventh label makes the IFNONNULL jump skip
	        	// exactly the code between the sixth and seventh labels.
	        	super.visitLabel(ifLabel);
	        }
    	}
    }
    
    /**
     * Guards charge against a null object stored early in the method, patching only the first
     * ASTORE into local 6.
     */
    private class GeneratorToolCoreCharge extends GeneratorAdapter{
    	private boolean patched = false;
    	
    	protected GeneratorToolCoreCharge(MethodVisitor mv, int access, String name, String desc) {
            super(Opcodes.ASM4, mv, access, name, desc);
        }
    	
    	@Override
    	public void visitVarInsn(int opcode, int var) {
    		super.visitVarInsn(opcode, var);
    		// Return false when the value just stored in local 6 is null
    		if(opcode == Opcodes.ASTORE && var == 6 && !patched){
    			Label ifLabel;
    			super.visitVarInsn(Opcodes.ALOAD, var);
                // 199 is IFNONNULL: a non-null value jumps past the inserted return 0, so the
                // method goes on as before.
                super.visitJumpInsn(199, ifLabel = new Label());
                super.visitInsn(Opcodes.ICONST_0);
                super.visitInsn(Opcodes.IRETURN);
                super.visitLabel(ifLabel);
                patched = true;
    		}
    	}
    }
}
