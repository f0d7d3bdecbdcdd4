/*
 * Registers a type used inside an operation's body as an import of the classifier that owns the
 * operation, either right away or later as a TypeResolver.
 */
package uml.java.reverser.asm;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;

public class MethodBodyTypesResolver implements TypeResolver{	
	private Operation op;
	
	public MethodBodyTypesResolver(Operation op) {
		this.op = op;
	}
	
	public void setType(org.eclipse.uml2.uml.Type type) {
		addBodyType(op, type);
	}
	
	/**
	 * Nothing happens when the operation's owner is not a Classifier, and the type is never
	 * attached to the operation itself.
	 */
	public static void addBodyType(Operation op, org.eclipse.uml2.uml.Type type) {
		Element owner = op.getOwner();
				
		if(owner instanceof Classifier) {
			Classifier importer = (Classifier) owner;			
			AsmBytecodeReverser.addImport(importer, type);
		}					
	}
}
