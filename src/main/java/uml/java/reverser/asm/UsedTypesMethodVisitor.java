/*
 * ASM method visitor that collects the types a method body refers to: operands of type
 * instructions, owners of static field accesses and static calls, caught exception types, class
 * constants and multi-dimensional array types. Each type name goes to addMethodUsedType. If the
 * UML type is already known, it is imported into the operation's owner right away. Otherwise a
 * MethodBodyTypesResolver for the operation is appended to AsmBytecodeReverser.resolvers under the
 * '::' form of the name.
 */
package uml.java.reverser.asm;

import java.util.ArrayList;

import org.eclipse.uml2.uml.Operation;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class UsedTypesMethodVisitor extends MethodVisitor{
	private Operation op;

	public UsedTypesMethodVisitor(Operation op) {
		super(Opcodes.ASM4);
		this.op = op;		
	}

	@Override
	public void visitTypeInsn(int opcode, String desc) {
		// Array descriptors such as '[Ljava/lang/String;' are parsed for their element type; other
		// operands are internal names like 'java/util/List' and are converted by getQName.
		if(desc.charAt(0) == '[') { // is array
			addAsmType(desc);
		} else {
			String typeName = AsmBytecodeReverser.getQName(desc);
			addMethodUsedType(typeName);
		}
		super.visitTypeInsn(opcode, desc);
	}
	
	@Override
	public void visitFieldInsn(int opcode, String owner, String name,String desc) {		
		// Only static field accesses record the owner class; instance field accesses add no type.
		if( opcode == Opcodes.GETSTATIC || opcode == Opcodes.PUTSTATIC) {	
			String typeName = AsmBytecodeReverser.getQName(owner);
			addMethodUsedType(typeName);
		}
		super.visitFieldInsn(opcode, owner, name, desc);
	}
	
	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc) {		
		if(opcode == Opcodes.INVOKESTATIC) {
			String typeName = AsmBytecodeReverser.getQName(owner);
			addMethodUsedType(typeName);
		}
		super.visitMethodInsn(opcode, owner, name, desc);
	}
	
	@Override
	public void visitMultiANewArrayInsn(String desc, int dims) {
		addAsmType(desc);
		super.visitMultiANewArrayInsn(desc, dims);
	}

	@Override
	public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
		if(type == null)
			return;
		String typeName = AsmBytecodeReverser.getQName(type);
		addMethodUsedType(typeName);
		super.visitTryCatchBlock(start, end, handler, type);
	}
	
	public void visitLdcInsn(Object cst) {
		if(cst instanceof Type) {
			Type type = (Type) cst;
			addAsmType(type.getDescriptor());
		}
	}

	/**
	 * Example: '[[Ljava/lang/String;' has sort ARRAY, and its element type has sort OBJECT, which
	 * gives 'java.lang.String'; '[I' has element sort INT and is ignored.
	 */
	private void addAsmType(String desc) {
		Type asmType = Type.getType(desc);
		int sort = asmType.getSort();

		if(sort == Type.ARRAY) {						
			asmType = asmType.getElementType();
			sort = asmType.getSort();
		}
		switch (sort) {
		case Type.OBJECT:			
			String typeName = asmType.getClassName();
			addMethodUsedType(typeName);
			break;
		case Type.METHOD:			
			typeName = asmType.getClassName();
			addMethodUsedType(typeName);
			break;
		default:
			break;
		}

	}
	private void addMethodUsedType(String typeName) {
		// getTypeByName takes the dotted name, while the pending list is keyed by the UML form,
		// for example 'java.lang.String' becomes 'java::lang::String'.
		String umlQName = typeName.replace(".", "::");
		org.eclipse.uml2.uml.Type umlType = AsmBytecodeReverser.getTypeByName(typeName);
		
		if(umlType == null) {
			ArrayList<TypeResolver> rss = AsmBytecodeReverser.resolvers.get(umlQName);
			
			if(rss == null) {
				rss = new ArrayList<TypeResolver>(); 
				AsmBytecodeReverser.resolvers.put(umlQName, rss);
			}
			
			rss.add(new MethodBodyTypesResolver(op));			
		} else {
			MethodBodyTypesResolver.addBodyType(op, umlType);
		}		
	}
}
