/*
 * Builds an empty UML model named after the output file, fills it from jar bytecode and saves it
 * as a UML resource at the output path. The arguments choose the reverser entry point. A single
 * directory goes to reverseFolder, and a single other path goes to reverseJarFile. Any other
 * count, including none, goes to reverseJarFileCollection with console progress wrapped in begin
 * and done.
 */
package uml.java.reverser;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.resource.UMLResource;

import uml.java.reverser.asm.AsmBytecodeReverser;

/**
 * Example caller: reverses a folder of jars, one jar or several jars into a UML model and saves
 * it. Arguments: the output .uml file, then a folder, a jar or several jars.
 */
public class JarsToUmlExample {
  public static void main(String[] args) throws IOException {
    File output = new File(args[0]);
    Model model = UMLFactory.eINSTANCE.createModel();
    // Only a trailing .uml is stripped: out.uml gives the model name out, while out.xmi stays
    // out.xmi.
    model.setName(output.getName().replaceFirst("\\.uml$", ""));

    BytecodeReverser reverser = new AsmBytecodeReverser();
    // Every argument after the output path counts as an input, so a missing output argument fails
    // at args[0] above.
    List<String> jars = Arrays.asList(args).subList(1, args.length);
    if (jars.size() == 1 && new File(jars.get(0)).isDirectory()) {
      reverser.reverseFolder(jars.get(0), model);
    } else if (jars.size() == 1) {
      reverser.reverseJarFile(jars.get(0), model);
    } else {
      ProgressTracing pt = new ConsoleProgress();
      pt.begin("Reversing jars", jars.size());
      reverser.reverseJarFileCollection(jars, model, pt);
      pt.done();
    }

    ResourceSet resourceSet = new ResourceSetImpl();
    // Registering under the default extension lets createResource build a UML resource whatever
    // extension the output file has.
    resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
        .put(Resource.Factory.Registry.DEFAULT_EXTENSION, UMLResource.Factory.INSTANCE);
    Resource resource = resourceSet.createResource(URI.createFileURI(output.getAbsolutePath()));
    resource.getContents().add(model);
    resource.save(null);
    System.out.println("Model saved to " + output.getAbsolutePath());
  }

  /**
   * Prints to standard output, and step adds each increment to a running count shown against the
   * total from begin. For example, begin with 3 and then step(1) twice prints 1/3 and 2/3.
   */
  static class ConsoleProgress implements ProgressTracing {
    private int total;
    private int worked;

    public void begin(String title, int totalWork) {
      total = totalWork;
      System.out.println(title + " (" + totalWork + ")");
    }

    public void step(int increment) {
      worked += increment;
      System.out.println("Progress: " + worked + "/" + total);
    }

    public void outMessage(String message) {
      System.out.println(message);
    }

    public void done() {
      System.out.println("Done");
    }
  }
}
