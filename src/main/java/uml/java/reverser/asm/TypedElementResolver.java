/*
 * Sets the type of a UML typed element and imports that type into the classifier that owns the
 * element, either directly or later as a TypeResolver.
 */
package uml.java.reverser.asm;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.TypedElement;

class TypedElementResolver implements TypeResolver {
	private TypedElement typedElement;
	
	public TypedElementResolver(TypedElement typedElement) {
		this.typedElement = typedElement;
	}

	public void setType(org.eclipse.uml2.uml.Type type) {
		TypedElementResolver.setType(typedElement, type);
	}
	
	public static void setType(TypedElement typedElement, org.eclipse.uml2.uml.Type type) {
		typedElement.setType(type);
		// Primitive types are set on the element but never imported, and an owner that is not a
		// Classifier gets no import either.
		if(type instanceof org.eclipse.uml2.uml.PrimitiveType)
			return;
		Element owner =  typedElement.getOwner();
		
		if(owner instanceof Classifier) {
			Classifier importer = (Classifier)owner;			
			AsmBytecodeReverser.addImport(importer, type);
		}
	}
}
