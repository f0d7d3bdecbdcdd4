/*
 * Single callback through which a UML type is handed to whatever needs it.
 */
package uml.java.reverser.asm;

import org.eclipse.uml2.uml.Type;

interface TypeResolver {
	public void setType(Type type);
}
