/*
 * shouldModify tests a class by its two names; getCVisitor returns a visitor chained to the given
 * ClassWriter.
 */
package com.brisavio.totalutilities.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

public interface ITransformerModule {

	boolean shouldModify(String crudeName,String srgName);
	ClassVisitor getCVisitor(String crudeName, String srgName, ClassWriter cw);

}
