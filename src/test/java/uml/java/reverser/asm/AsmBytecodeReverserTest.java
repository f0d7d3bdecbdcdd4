/*
 * Checks AsmBytecodeReverser end to end. Each test writes Java sources, compiles them for Java 8
 * into a fresh classes folder, jars a chosen subset of the classes and reverses the result into a
 * fresh model named M. It then finds elements by qualified name. Classes that are compiled but
 * left out of the jar show how referenced but undefined types appear, marked with the keywords
 * external and unknown. compile must run before jar, because jar reads from the classes folder
 * that the latest compile set.
 */
package uml.java.reverser.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Manifestation;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.VisibilityKind;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uml.java.reverser.ProgressTracing;

public class AsmBytecodeReverserTest {
  /**
   * Each test gets its own root for sources, classes and jars, which the rule deletes afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Reassigned by every compile call, so a jar built after a second compile sees only that call's
   * classes.
   */
  private File classes;
  private Model model;
  private AsmBytecodeReverser reverser = new AsmBytecodeReverser();

  @Before
  public void createModel() {
    model = UMLFactory.eINSTANCE.createModel();
    // The name M is why qualified names in the assertions start with M::.
    model.setName("M");
  }

  @Test
  public void reverseJarFileBuildsPackagesClassifiersAndMembers() throws IOException {
    // lib.Base and lib.Missing are compiled but never jarred, so the reverser only meets them as
    // references.
    compile("a/b/Shape.java", "package a.b; public interface Shape extends Named { lib.Base toBase(); }",
        "a/b/Named.java", "package a.b; public interface Named {}",
        "a/b/Color.java", "package a.b; public enum Color { RED }",
        "lib/Base.java", "package lib; public class Base {}",
        "lib/Missing.java", "package lib; public class Missing {}",
        "a/b/c/Square.java", "package a.b.c; public final class Square extends lib.Base implements a.b.Shape {"
            + " private int side; public static String[] tags; protected a.b.Color color; lib.Missing missing;"
            + " public Square(int side) {} public lib.Base toBase() { return this; }"
            + " public final int area(int scale, String unit) throws java.io.IOException { return 0; } }");
    // The order matters: Shape refers to Named before Named is defined, and both come before
    // Square.
    String jar = jar("shapes.jar", "a/b/Shape", "a/b/c/Square", "a/b/Named", "a/b/Color");

    reverser.reverseJarFile(jar, model);

    Interface shape = (Interface) member("a::b::Shape");
    Interface named = (Interface) member("a::b::Named");
    Enumeration color = (Enumeration) member("a::b::Color");
    org.eclipse.uml2.uml.Class square = (org.eclipse.uml2.uml.Class) member("a::b::c::Square");
    org.eclipse.uml2.uml.Class base = (org.eclipse.uml2.uml.Class) member("lib::Base");
    // Missing is only used as a field type and is expected as an Interface, while Base, used as a
    // superclass, is expected as a Class.
    Interface missing = (Interface) member("lib::Missing");

    assertTrue(square.isLeaf());
    assertEquals(Arrays.asList(base), square.getGenerals());
    assertEquals(Arrays.asList(shape), square.getImplementedInterfaces());
    assertEquals(Arrays.asList(named), shape.getGenerals());
    assertFalse("defined later in the jar", named.hasKeyword("external"));
    assertTrue(base.hasKeyword("external"));
    assertFalse(base.hasKeyword("unknown"));
    assertEquals(Arrays.asList("external", "unknown"), missing.getKeywords());
    // Queued by Shape before Square made lib.Base a placeholder: no second Base beside Missing.
    assertEquals(2, ((Package) member("lib")).getOwnedMembers().size());
    assertSame(base, shape.getOwnedOperation("toBase", null, null).getType());

    Property side = square.getOwnedAttribute("side", null);
    assertEquals("int", side.getType().getName());
    assertEquals(VisibilityKind.PRIVATE_LITERAL, side.getVisibility());
    Property tags = square.getOwnedAttribute("tags", null);
    assertTrue(tags.isStatic());
    // JDK types are also expected as elements under the model, here at M::java::lang.
    assertEquals("M::java::lang::String", tags.getType().getQualifiedName());
    assertSame(color, square.getOwnedAttribute("color", null).getType());
    assertEquals(VisibilityKind.PROTECTED_LITERAL, square.getOwnedAttribute("color", null).getVisibility());
    assertSame(missing, square.getOwnedAttribute("missing", null).getType());
    assertEquals(VisibilityKind.PACKAGE_LITERAL, square.getOwnedAttribute("missing", null).getVisibility());

    Operation constructor = square.getOwnedOperation("Square", null, null);
    // Parameters are named by position (p0, p1 and so on) rather than by their source names.
    assertEquals("p0", constructor.getOwnedParameters().get(0).getName());
    Operation area = square.getOwnedOperation("area", null, null);
    assertTrue(area.isLeaf());
    assertFalse(area.isStatic());
    assertEquals(VisibilityKind.PUBLIC_LITERAL, area.getVisibility());
    List<Parameter> params = area.getOwnedParameters();
    assertEquals("p0", params.get(0).getName());
    assertEquals("int", params.get(0).getType().getName());
    assertEquals("p1", params.get(1).getName());
    assertEquals("String", params.get(1).getType().getName());
    // The return value is expected as a third parameter with direction RETURN, after the two
    // inputs.
    assertEquals(ParameterDirectionKind.RETURN_LITERAL, params.get(2).getDirection());
    assertEquals("int", area.getType().getName());
    assertEquals("M::java::io::IOException", area.getRaisedExceptions().get(0).getQualifiedName());

    // The artifact is named by the jar's file name, while fileName keeps the full path.
    Artifact artifact = (Artifact) model.getOwnedMember("shapes.jar");
    assertEquals(jar, artifact.getFileName());
    // Only the four jarred classes are manifested; Base and Missing are absent even though they
    // are in the model.
    assertEquals(new HashSet<NamedElement>(Arrays.asList(shape, square, named, color)),
        manifested(artifact));
  }

  @Test
  public void defaultPackageClassesLiveInTheModelItself() throws IOException {
    compile("Foo.java", "public class Foo extends Base implements Bar { Foo next; Baz baz; }",
        "Base.java", "public class Base {}", "Bar.java", "public interface Bar {}",
        "Baz.java", "public class Baz {}");

    // Base and Baz are left out of the jar. Baz is only a field type and is expected as an unknown
    // Interface at model level.
    reverser.reverseJarFile(jar("def.jar", "Foo", "Bar"), model);

    org.eclipse.uml2.uml.Class foo = (org.eclipse.uml2.uml.Class) model.getOwnedMember("Foo");
    assertEquals(Arrays.asList(model.getOwnedMember("Base")), foo.getGenerals());
    assertEquals(Arrays.asList(model.getOwnedMember("Bar")), foo.getImplementedInterfaces());
    assertSame(foo, foo.getOwnedAttribute("next", null).getType());
    assertSame(model.getOwnedMember("Baz"), foo.getOwnedAttribute("baz", null).getType());
    assertTrue(((Interface) model.getOwnedMember("Baz")).hasKeyword("unknown"));
  }

  @Test
  public void reverseJarFileCollectionResolvesAcrossJarsAndReportsProgress() throws IOException {
    // Records messages and step increments in call order, so the assertion checks interleaving as
    // well as content.
    List<String> steps = new ArrayList<String>();
    ProgressTracing pt = new ProgressTracing() {
      public void begin(String title, int totalWork) {}
      public void step(int worked) { steps.add("step " + worked); }
      public void outMessage(String message) { steps.add(message); }
      public void done() {}
    };

    // p.A's field type q.B is only defined in the second jar, so resolution has to reach across
    // jars.
    reverser.reverseJarFileCollection(twoJars("one.jar", "two.jar"), model, pt);

    assertUsesRealClass();
    // Each jar yields one parsing message followed by a step of 1, in list order.
    assertEquals(Arrays.asList("Parsing for: p.A", "step 1", "Parsing for: q.B", "step 1"), steps);
  }

  @Test
  public void reverseFolderParsesEveryJarAndSkipsOtherFiles() throws IOException {
    twoJars("dir/one.jar", "dir/two.jar");
    // A non-jar file placed beside the jars checks that the folder scan filters entries.
    Files.write(new File(tmp.getRoot(), "dir/notes.txt").toPath(), "not a jar".getBytes());

    reverser.reverseFolder(new File(tmp.getRoot(), "dir").getPath(), model);

    assertUsesRealClass();
    assertTrue(model.getOwnedMember("one.jar") instanceof Artifact);
    assertTrue(model.getOwnedMember("two.jar") instanceof Artifact);
    // getOwnedMember returns null when no member has that name.
    assertEquals(null, model.getOwnedMember("notes.txt"));
  }

  @Test
  public void methodBodyTypesBecomeImportsOfTheOwningClass() throws IOException {
    // Each type is used only inside the method body: a static call, a static field, an
    // instantiation, a catch clause and a two-dimensional array creation.
    compile("p/User.java", "package p; public class User { void run() {"
        + " Math.abs(1); Object o = System.out; o = new java.util.ArrayList();"
        + " try { o.hashCode(); } catch (IllegalStateException e) {} o = new java.util.Date[2][3]; } }");

    reverser.reverseJarFile(jar("user.jar", "p/User"), model);

    Set<String> imported = imports((Classifier) member("p::User"));
    // containsAll allows extra imports, and the message shows the full set when the assertion
    // fails.
    assertTrue(imported.toString(), imported.containsAll(Arrays.asList("M::java::lang::Math",
        "M::java::lang::System", "M::java::util::ArrayList", "M::java::lang::IllegalStateException",
        "M::java::util::Date")));
  }

  @Test
  public void classLiteralInMethodBodyBecomesAnImport() throws IOException {
    compile("p/Lit.java", "package p; public class Lit { Object f() { return java.util.Map.class; } }");

    reverser.reverseJarFile(jar("lit.jar", "p/Lit"), model);

    assertTrue(imports((Classifier) member("p::Lit")).contains("M::java::util::Map"));
  }

  @Test
  public void missingJarIsReportedAndLeavesOnlyItsArtifact() {
    // The file is never created, so reading it must fail.
    String path = new File(tmp.getRoot(), "absent.jar").getPath();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream oldErr = System.err;
    // System.err is captured to check that the failure is reported; finally restores it even if
    // reverseJarFile throws.
    System.setErr(new PrintStream(err, true));
    try {
      reverser.reverseJarFile(path, model);
    } finally {
      System.setErr(oldErr);
    }

    assertTrue(err.toString().contains(path));
    // The artifact is still created and is the only element added to the model.
    assertEquals(1, model.getOwnedElements().size());
    assertTrue(model.getOwnedMember("absent.jar") instanceof Artifact);
  }

  /** Two jars: p.A in the first has a field of q.B, which only the second defines. */
  private List<String> twoJars(String first, String second) throws IOException {
    compile("p/A.java", "package p; public class A { q.B b; }", "q/B.java", "package q; public class B {}");
    return Arrays.asList(jar(first, "p/A"), jar(second, "q/B"));
  }

  /**
   * q.B must resolve to one real Class that is the type of p.A's field, not a separate
   * placeholder.
   */
  private void assertUsesRealClass() {
    org.eclipse.uml2.uml.Class a = (org.eclipse.uml2.uml.Class) member("p::A");
    NamedElement b = member("q::B");
    assertTrue(b instanceof org.eclipse.uml2.uml.Class);
    assertSame(b, a.getOwnedAttribute("b", null).getType());
  }

  /**
   * Paths are relative to the model and leave out M. For example, a::b::Shape walks nested
   * packages a and then b, and returns b's member Shape.
   */
  private NamedElement member(String path) {
    String[] names = path.split("::");
    Package p = model;
    for (int i = 0; i < names.length - 1; i++)
      p = p.getNestedPackage(names[i]);
    return p.getOwnedMember(names[names.length - 1]);
  }

  private static Set<NamedElement> manifested(Artifact artifact) {
    Set<NamedElement> result = new HashSet<NamedElement>();
    for (Manifestation m : artifact.getManifestations())
      result.add(m.getUtilizedElement());
    return result;
  }

  /**
   * Returns the qualified names of every element the classifier imports.
   */
  private static Set<String> imports(Classifier classifier) {
    Set<String> result = new HashSet<String>();
    for (ElementImport im : classifier.getElementImports())
      result.add(im.getImportedElement().getQualifiedName());
    return result;
  }

  /** Compiles pairs of source path and text for Java 8 into a fresh classes folder. */
  private void compile(String... pathsAndSources) throws IOException {
    File src = tmp.newFolder();
    classes = tmp.newFolder();
    List<File> files = new ArrayList<File>();
    // Arguments come in pairs of path and source, so an odd count runs past the array end.
    for (int i = 0; i < pathsAndSources.length; i += 2) {
      File file = new File(src, pathsAndSources[i]);
      // Creates the package directories that the source path names.
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), pathsAndSources[i + 1].getBytes(StandardCharsets.UTF_8));
      files.add(file);
    }
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null);
    // Fails the test when compilation fails. A null writer sends diagnostics to System.err, and
    // --release 8 pins the class file format.
    assertTrue(javac.getTask(null, fm, null, Arrays.asList("--release", "8", "-d", classes.getPath()),
        null, fm.getJavaFileObjectsFromFiles(files)).call());
  }

  /** Jars the named compiled classes, in the given order, at a path under the temporary folder. */
  private String jar(String path, String... classNames) throws IOException {
    File jar = new File(tmp.getRoot(), path);
    // Paths such as dir/one.jar need their parent folder to exist first.
    jar.getParentFile().mkdirs();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      for (String name : classNames) {
        // Entries keep the package path as their name, so the reverser sees the usual class file
        // layout.
        out.putNextEntry(new JarEntry(name + ".class"));
        out.write(Files.readAllBytes(new File(classes, name + ".class").toPath()));
      }
    }
    return jar.getPath();
  }
}
