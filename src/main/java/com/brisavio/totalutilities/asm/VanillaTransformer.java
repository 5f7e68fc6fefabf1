/*
 * Rewrites the bytecode of four game classes as they load, hooking calls to TotalUtilities into
 * selected methods and returning every other class unchanged. Each matching class is read into an
 * ASM tree and its methods are checked by name and, in two cases, by descriptor. Instructions are
 * then either inserted at an anchor found by scanning, or, for one method, the whole body is
 * replaced. The patched tree is written back out with max stack and max locals recomputed. Each
 * patch depends on the exact instruction layout, local slots and member names used below, so a
 * change to a target class means reworking its matching code.
 */
package com.brisavio.totalutilities.asm;

import com.brisavio.totalutilities.common.TotalUtilities;

import cpw.mods.fml.relauncher.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Implements IClassTransformer, whose transform is called for each loaded class with its name and
 * raw bytes.
 */
public class VanillaTransformer implements IClassTransformer {
    @Override
    public byte[] transform(String name, String srgName, byte[] bytes) {
        if (name.equals("zw") || name.equals("abw") || name.equals("wm") || name.equals("sq")) {
            ClassNode classNode = new ClassNode();
            ClassReader classReader = new ClassReader(bytes);
            // Flags 0 keep the debug tables, including the local variable list that the wm patch
            // edits.
            classReader.accept(classNode, 0);

            for (MethodNode method : classNode.methods) {
                // Only the wm branch also checks the class name and descriptor; the abw branch
                // checks both as well, but in zw there is no descriptor check, so every method
                // named a there receives the patch.
                if ("a".equals(method.name)) {
                    if (name.equals("zw")) {
                        // Clears the list before the first ALOAD unless canChangeWorld allows the world
                        for (int i = 0; i < method.instructions.size(); i++) {
                            AbstractInsnNode node = method.instructions.get(i);
                            // The first ALOAD of any slot is the anchor. The break matters because
                            // the injected block, inserted before the anchor, itself contains an
                            // ALOAD at the next indexes the loop would visit.
                            if (node.getType() == AbstractInsnNode.VAR_INSN && node.getOpcode() == Opcodes.ALOAD) {
                                InsnList toInject = new InsnList();
                                LabelNode ifLabelNode = new LabelNode();

                                toInject.add(new VarInsnNode(Opcodes.ALOAD, 0));
                                toInject.add(new FieldInsnNode(Opcodes.GETFIELD, "zw", "k", "Laab;"));
                                toInject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "canChangeWorld",
                                                "(Laab;)Z"));

                                // IFNE jumps to the label when canChangeWorld returns non-zero,
                                // which skips the clear on field h. Both paths meet at the label
                                // placed just before the original ALOAD, so the original code runs
                                // either way.
                                toInject.add(new JumpInsnNode(Opcodes.IFNE, ifLabelNode));
                                toInject.add(new VarInsnNode(Opcodes.ALOAD, 0));
                                toInject.add(new FieldInsnNode(Opcodes.GETFIELD, "zw", "h", "Ljava/util/List;"));
                                toInject.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/List", "clear", "()V"));
                                toInject.add(ifLabelNode);
                                method.instructions.insertBefore(node, toInject);
                                break;
                            }
                        }
                    } else if ("(IIIII)Z".equals(method.desc) && "abw".equals(name)) {
                        // Builds the call onPlayerBreakBlock(this.e, local 12, local 2, local 13,
                        // local 8, local 9). The int locals are read by slot number, so at the
                        // insertion point they must hold ints, or the class fails verification.
                        InsnList toInject = new InsnList();
                        toInject.add(new VarInsnNode(Opcodes.ALOAD, 0));
                        toInject.add(new FieldInsnNode(Opcodes.GETFIELD, "abw", "e", "Laab;"));

                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 12));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 2));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 13));

                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 8));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 9));
                        // The hook returns void, so the operand stack is left as it was and the
                        // original GETSTATIC runs normally after it.
                        toInject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "onPlayerBreakBlock",
                                "(Laab;IIIII)V"));

                        // Inserted before the second GETSTATIC of the method
                        int counter = 0;
                        for (int j = 0; j < method.instructions.size(); j++) {
                            AbstractInsnNode insn = method.instructions.get(j);
                            // ++counter sits last in the condition, so only GETSTATIC field
                            // instructions are counted. For example, with GETSTATICs at indexes 5
                            // and 17, counter reaches 2 at 17 and the call is inserted there. With
                            // fewer than two, nothing is inserted.
                            if (insn.getType() == AbstractInsnNode.FIELD_INSN && insn.getOpcode() == Opcodes.GETSTATIC && ++counter == 2) {
                                method.instructions.insertBefore(insn, toInject);
                                break;
                            }
                        }
                    } else if ("(Lsq;Laab;IIIIFFF)Z".equals(method.desc) && "wm".equals(name)) {
                        // The debug entry at list position 10 (by position, not by slot) moves to
                        // slot 11, and oldBlockId takes slot 10 with the same scope. This matches
                        // the new body, which keeps the old value in slot 10 and the result in
                        // slot 11.
                        LabelNode start = method.localVariables.get(10).start;
                        LabelNode end = method.localVariables.get(10).end;
                        method.localVariables.get(10).index = 11;
                        method.localVariables.add(10, new LocalVariableNode("oldBlockId", "I", null, start, end, 10));

                        InsnList toInject = new InsnList();

                        toInject.add(new VarInsnNode(Opcodes.ALOAD, 2));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 3));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 4));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 5));

                        toInject.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "aab", "a", "(III)I"));
                        toInject.add(new VarInsnNode(Opcodes.ISTORE, 10));

                        toInject.add(new VarInsnNode(Opcodes.ALOAD, 0));
                        // b() on this yields a wk object, whose a method is then called with this
                        // followed by all nine parameters of the replaced method.
                        toInject.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "wm", "b", "()Lwk;"));

                        toInject.add(new VarInsnNode(Opcodes.ALOAD, 0));
                        toInject.add(new VarInsnNode(Opcodes.ALOAD, 1));
                        toInject.add(new VarInsnNode(Opcodes.ALOAD, 2));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 3));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 4));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 5));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 6));
                        toInject.add(new VarInsnNode(Opcodes.FLOAD, 7));
                        toInject.add(new VarInsnNode(Opcodes.FLOAD, 8));
                        toInject.add(new VarInsnNode(Opcodes.FLOAD, 9));

                        toInject.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "wk", "a", "(Lwm;Lsq;Laab;IIIIFFF)Z"));

                        // Slot 11 first holds the wk result, which goes in as the last argument of
                        // canPlayerPlaceBlock. The hook's return value then overwrites slot 11 and
                        // becomes the method's result.
                        toInject.add(new VarInsnNode(Opcodes.ISTORE, 11));
                        toInject.add(new VarInsnNode(Opcodes.ALOAD, 0));
                        toInject.add(new VarInsnNode(Opcodes.ALOAD, 1));
                        toInject.add(new VarInsnNode(Opcodes.ALOAD, 2));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 10));

                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 3));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 4));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 5));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 6));

                        toInject.add(new VarInsnNode(Opcodes.FLOAD, 7));
                        toInject.add(new VarInsnNode(Opcodes.FLOAD, 8));
                        toInject.add(new VarInsnNode(Opcodes.FLOAD, 9));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 11));

                        toInject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "canPlayerPlaceBlock",
                                "(Lwm;Lsq;Laab;IIIIIFFFZ)Z"));
                        toInject.add(new VarInsnNode(Opcodes.ISTORE, 11));
                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 11));

                        LabelNode ifLabelNode = new LabelNode();
                        // IFEQ skips the sq.a call when the hook returns false. On true, sq.a is
                        // called with the element of kf.E at index this.c and the constant 1.
                        toInject.add(new JumpInsnNode(Opcodes.IFEQ, ifLabelNode));

                        toInject.add(new VarInsnNode(Opcodes.ALOAD, 1));
                        toInject.add(new FieldInsnNode(Opcodes.GETSTATIC, "kf", "E", "[Lka;"));
                        toInject.add(new VarInsnNode(Opcodes.ALOAD, 0));
                        toInject.add(new FieldInsnNode(Opcodes.GETFIELD, "wm", "c", "I"));
                        toInject.add(new InsnNode(Opcodes.AALOAD));
                        toInject.add(new InsnNode(Opcodes.ICONST_1));
                        toInject.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "sq", "a", "(Lka;I)V"));

                        toInject.add(ifLabelNode);

                        // An explicit full frame is needed at this jump target because the writer
                        // uses COMPUTE_MAXS, which computes no frames. It lists 12 locals: this,
                        // the nine parameters, then the ints in slots 10 and 11, with an empty
                        // stack.
                        toInject.add(new FrameNode(Opcodes.F_NEW, 12, new Object[]{"wm", "sq", "aab", Opcodes.INTEGER, Opcodes.INTEGER, Opcodes.INTEGER, Opcodes.INTEGER, Opcodes.FLOAT, Opcodes.FLOAT, Opcodes.FLOAT, Opcodes.INTEGER, Opcodes.INTEGER},
                                0, new Object[]{}));

                        toInject.add(new VarInsnNode(Opcodes.ILOAD, 11));
                        toInject.add(new InsnNode(Opcodes.IRETURN));

                        // The original instructions are dropped; the method now always ends by
                        // returning slot 11.
                        method.instructions = toInject;
                    }
                } else if ("l_".equals(method.name) && name.equals("sq")) {
                    for (int i = 0; i < method.instructions.size(); i++) {
                        AbstractInsnNode node = method.instructions.get(i);
                        // Only the first INVOKEVIRTUAL of tj.a(Lsq;)Z in l_ is patched, because
                        // the loop breaks after it.
                        if (node.getType() == AbstractInsnNode.METHOD_INSN && node.getOpcode() == Opcodes.INVOKEVIRTUAL) {
                            MethodInsnNode mNode = (MethodInsnNode) node;
                            if ("tj".equals(mNode.owner) && "a".equals(mNode.name) && "(Lsq;)Z".equals(mNode.desc)) {
                                // The screen is also closed when shouldCloseScreen returns true
                                InsnList closeInject = new InsnList();
                                // The casts require that i+1 is the jump testing the call's result
                                // and that i+2 is a label. After the patch, a false result from
                                // tj.a jumps to that label. A true result calls
                                // shouldCloseScreen(this): if that returns false, the original
                                // jump, now IFEQ, goes to its old target; if it returns true,
                                // control falls through to the label.
                                closeInject.add(new JumpInsnNode(Opcodes.IFEQ, (LabelNode) method.instructions.get(i + 2)));
                                closeInject.add(new VarInsnNode(Opcodes.ALOAD, 0));
                                closeInject.add(new MethodInsnNode(Opcodes.INVOKESTATIC, TotalUtilities.class.getName().replace('.', '/'), "shouldCloseScreen",
                                                "(Lsq;)Z"));

                                ((JumpInsnNode) method.instructions.get(i + 1)).setOpcode(Opcodes.IFEQ);
                                // Indexes i+1 and i+2 are all read before this insertion, because
                                // inserting shifts every later index.
                                method.instructions.insertBefore(method.instructions.get(i + 1), closeInject);
                                break;
                            }
                        }
                    }
                }
            }

            // COMPUTE_MAXS recomputes max stack and max locals. This is needed because the
            // injected code deepens the stack and the wm body uses slot 11.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            classNode.accept(writer);
            return writer.toByteArray();
        }

        // Any class outside the four names gets back the same array it came in with.
        return bytes;
    }
}
