/*
 * Adds a type to an operation's raised exceptions and imports it into the classifier that owns the
 * operation, either directly or later as a TypeResolver.
 */
package uml.java.reverser.asm;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Type;

public class OperationExceptionResolver implements TypeResolver{
	private Operation operation;

	public OperationExceptionResolver(Operation operation)  {
		this.operation = operation;
	}

	public void setType(Type umlType) {
		addExceptionType(operation, umlType);
	}

	public static void addExceptionType(Operation operation, Type exceptionType) {
		EList<Type> res = operation.getRaisedExceptions();
		// The exception is added even when the owner is not a Classifier; only the import depends
		// on the owner.
		res.add(exceptionType);
		Element owner = operation.getOwner();
				
		if(owner instanceof Classifier) {
			Classifier importer = (Classifier) owner;			
			AsmBytecodeReverser.addImport(importer, exceptionType);
		}					
	}
}
