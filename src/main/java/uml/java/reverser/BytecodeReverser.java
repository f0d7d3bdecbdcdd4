/*
 * Declares how a caller asks for the bytecode in jars to be reversed into a given UML model.
 */
package uml.java.reverser;

import org.eclipse.uml2.uml.Model;

public interface BytecodeReverser {
  public void reverseFolder(String jarsDirectory, Model model);
  
  public void reverseJarFile(String jarPath, Model model);
  
  public void reverseJarFileCollection(Iterable<String> jars, Model model, ProgressTracing pt);
}
