/*
 * Builds UML classifiers, packages and typed members in a given UML model from the class files
 * inside jar archives, parsed with ASM. Each public entry point first calls init, which stores the
 * model and a fresh resolver map in static fields that the static lookup helpers read. It then
 * parses each jar: a new ClassBuilder receives ASM's visit, visitField, visitMethod and visitEnd
 * events for each class. The builder creates or reuses classes, interfaces and enumerations in
 * nested packages, and queues references to types not yet in the model under their UML qualified
 * name. Defining a queued type later drains its queue; after all jars, resolveUnknown turns what
 * remains into placeholder interfaces.
 */
package uml.java.reverser.asm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.Assert;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.TypedElement;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.VisibilityKind;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import uml.java.reverser.BytecodeReverser;
import uml.java.reverser.ProgressTracing;

public class AsmBytecodeReverser implements BytecodeReverser {
  /**
   * Static so that static helpers such as getPackageByName can use it; init and parseJarFile set
   * it before any lookup.
   */
  private static Model model;

  /**
   * Replaced for each jar, so the attribute data it collects covers one jar only.
   */
  private ClassBuilder cv;

  /**
   * Assigned only by reverseJarFileCollection; the other entry points keep whatever an earlier
   * call left there, possibly null, which is why visit checks it.
   */
  private ProgressTracing pt;

  /**
   * Maps a UML qualified name such as "java::util::List" to the resolvers waiting for that type.
   * An entry may hold an empty list, because getTypeByName registers the key before any resolver
   * is added.
   */
  static HashMap<String, ArrayList<TypeResolver>> resolvers;

  /**
   * The artifact of the jar being parsed; visit records each classifier as one of its
   * manifestations.
   */
  private Artifact currentArtifact;

  public void reverseFolder(String jarsDirectory, Model model) {
    init(model);

    // Only direct children whose names end in ".jar" are read; subfolders are not descended into.
    for (File file: new File(jarsDirectory).listFiles()) {
      if (file.getName().endsWith(".jar"))
        parseJarFile(file.getPath(), model);
    }

    // Runs once after all jars, so a type defined in any later jar still replaces the queued
    // references before the leftovers become placeholders.
    resolveUnknown();
  }

  
  public void reverseJarFile(String jarFile, Model model) {
    init(model);
    parseJarFile(jarFile, model);
    
    resolveUnknown();
  }

  private void parseJarFile(String jarFile, Model model) {
    // A fresh builder for each jar starts with an empty list of classifier data, so addDataToModel
    // at the end adds only this jar's fields.
    cv = new ClassBuilder();
    AsmBytecodeReverser.model = model;

    String artifactName = new File(jarFile).getName();
    // One artifact per jar, owned by the model, named after the file and keeping the given path as
    // its file name.
    currentArtifact = UMLFactory.eINSTANCE.createArtifact();
    currentArtifact.setName(artifactName);
    currentArtifact.setPackage(model);
    currentArtifact.setFileName(jarFile);

    // Both streams are closed by try-with-resources even when reading an entry fails.
    try (FileInputStream fis = new FileInputStream(jarFile);
        JarInputStream zis = new JarInputStream(fis)) {
      ZipEntry ze;
      while ((ze = zis.getNextEntry()) != null) {
        String name = ze.getName();

        if (name.contains("/a/") || name.contains("/a.class") ||
            name.contains("/LicenseManager.class"))
          continue;

        // Only file entries ending in .class reach ASM; folders and resources are passed over.
        if (ze.isDirectory())
          continue;

        if (!name.endsWith(".class"))
          continue;

        // The same builder is reused for every class; visit resets its current classifier for each
        // one.
        parseClassFile(cv, zis, ze);
      } // while zis.getNextEntry()

      // Runs after every entry, so field types of classes defined anywhere in this jar are already
      // in the model and resolve at once instead of being queued.
      cv.addDataToModel();
    } catch (FileNotFoundException e) {
      System.err.println("РќРµ РЅР°Р№РґРµРЅ jar-С„Р°Р№Р»: " + jarFile);
    } catch (IOException e) {
      // Any other read failure also skips addDataToModel, so fields of classes already visited in
      // this jar get no attributes.
      e.printStackTrace();
    }
  }

  private void parseClassFile(ClassVisitor v, ZipInputStream zis, ZipEntry ze) {
    try {
      // ClassReader reads the stream to its end, and the jar stream ends at the end of the current
      // entry, so only this class's bytes are read and the stream stays positioned for
      // getNextEntry.
      ClassReader cr = new ClassReader(zis);

      // Flags 0 asks for a full parse, so method bodies reach the visitors that visitMethod
      // returns.
      cr.accept(v, 0);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void reverseJarFileCollection(Iterable<String> jarFiles, Model model, ProgressTracing pt) {
    // Stored so that ClassBuilder.visit can send a message for each class.
    this.pt = pt;
    init(model);

    for (String jarFile: jarFiles) {
      parseJarFile(jarFile, model);
      // One unit of work per jar; begin and done are left to the caller.
      pt.step(1);
    }

    resolveUnknown();
  }

  // Types that were never defined in the parsed jars become "unknown" external interfaces
  private void resolveUnknown() {
    for (Map.Entry<String, ArrayList<TypeResolver>> entry: resolvers.entrySet()) {
      String qName = entry.getKey();
      // lastIndexOf(':') finds the second colon of the last "::". For "java::util::List", colon-1
      // cuts before the first colon, giving package "java::util" and name "List". Without "::" the
      // package is "", the model itself.
      int colon = qName.lastIndexOf(':');
      String packageName = qName.substring(0, Math.max(colon - 1, 0));
      String typeName = qName.substring(colon + 1);
      String packageJavaName = packageName.replace("::", ".");
      // getPackageByName creates missing levels, so a placeholder may bring new packages into the
      // model.
      Package package_ = getPackageByName(packageJavaName);
      // A placeholder parent or interface made after the reference was queued is reused.
      Type type = (Type) package_.getOwnedMember(typeName);
      if (type == null) {
        Interface interface_ = package_.createOwnedInterface(typeName);
        interface_.addKeyword("external");
        interface_.addKeyword("unknown");
        type = interface_;
      }
      
      // Each waiting resolver receives the same type; each list is cleared and then the whole map,
      // so a second call finds nothing left.
      ArrayList<TypeResolver> waiters = entry.getValue();
      for (TypeResolver r: waiters)
        r.setType(type);
      waiters.clear();
    }
    
    resolvers.clear();
  }

  /**
   * Must run before any parsing: it replaces the resolver map, dropping references queued by an
   * earlier reversal of the same model.
   */
  private void init(Model model) {
    AsmBytecodeReverser.model = model;
    AsmBytecodeReverser.resolvers = new HashMap<String, ArrayList<TypeResolver>>();
  }

  /**
   * Walks or creates nested packages from the model root. "a.b" yields model::a::b, creating
   * missing levels along the way. "" (the default package) yields the model itself.
   */
  static Package getPackageByName(String qualifiedPackageName) {
    Package thePackage = model;

    String[] names = qualifiedPackageName.isEmpty() ? new String[0] :
        qualifiedPackageName.split("\\.");

    for (String n : names) {
      Package nestedPackage = thePackage.getNestedPackage(n);

      if (nestedPackage == null) {
        nestedPackage = thePackage.createNestedPackage(n);
      }

      thePackage = nestedPackage;
    }

    return thePackage;
  }

  /**
   * Primitive types such as "int" live at the model root and are reused by name; a non-primitive
   * member with that name fails the assertion.
   */
  static PrimitiveType getPrimitiveTypeByName(String primitiveTypeName) {
    Package thePackage = model;

    PrimitiveType primitiveType;

    NamedElement owned = thePackage.getOwnedMember(primitiveTypeName);
    if (owned == null) {
      primitiveType = thePackage.createOwnedPrimitiveType(primitiveTypeName);
    } else {
      Assert.isTrue(owned instanceof PrimitiveType, owned.getQualifiedName() +
          " is not PrimitiveType");
      primitiveType = (PrimitiveType) owned;
    }

    return primitiveType;
  }

  /**
   * Takes a dotted Java name and returns the type if the model already holds it. Otherwise it
   * returns null after making sure the resolver map has a key for the name, so the caller must add
   * its own resolver. The owner package is created as a side effect.
   */
  static Type getTypeByName(String qualifiedTypeName) {
    int dot = qualifiedTypeName.lastIndexOf('.');
    String typeName = qualifiedTypeName.substring(dot + 1);

    String ownerName = qualifiedTypeName.substring(0, Math.max(dot, 0));
    if (typeName.equals("a") && !ownerName.endsWith(".a"))
      ownerName = ownerName + ".a";

    Package ownerPackage = getPackageByName(ownerName);
    Type type = null;

    NamedElement owned = ownerPackage.getOwnedMember(typeName);
    if (owned == null) {
      // The key is the full dotted name with "::" in place of dots, matching the keys used by
      // setUMLType, visit and createMethod.
      String umlQName = qualifiedTypeName.replace(".", "::");

      if (!resolvers.containsKey(umlQName)) {
        ArrayList<TypeResolver> rs = new ArrayList<TypeResolver>();
        resolvers.put(umlQName, rs);
      }
    } else {
      Assert.isTrue(owned instanceof Type, owned.getQualifiedName() + " is not Type");

      type = (Type) owned;
    }

    return type;
  }

  // Sets the type right away if known, otherwise registers a resolver for later
  private Type setUMLType(TypedElement typedElement, String typeDesc)
  {
    // typeDesc is a JVM descriptor such as "Ljava/util/List;" or "I"; ASM's getClassName turns
    // these into "java.util.List" and "int".
    org.objectweb.asm.Type t = org.objectweb.asm.Type.getType(typeDesc);
    String typeName = null;
    Type resolved = null;
    
    int s = t.getSort();
    // Arrays are reduced to their element type and no multiplicity is set: "[[Ljava/lang/String;"
    // gives java.lang.String, and "[I" gives int.
    if (s == org.objectweb.asm.Type.ARRAY)
    {
      t = t.getElementType();

      s = t.getSort();
    }
    
    switch (s) {
      case org.objectweb.asm.Type.OBJECT:
        typeName = t.getClassName();
        resolved = getTypeByName(typeName);
        break;
      // A method type is never looked up, so resolved stays null and the element is queued under
      // its class name.
      case org.objectweb.asm.Type.METHOD:
        typeName = t.getClassName();
        break;
      // Every other sort, the primitives and void, maps to a primitive type at the model root.
      default:
        typeName = t.getClassName();
        resolved = getPrimitiveTypeByName(typeName);
        break;
    } // switch
    
  
    // Only object types missing from the model get here; the resolver sets the element's type
    // later, when visit defines the type or resolveUnknown makes a placeholder.
    if (resolved == null)
    {
      String umlQName = typeName.replace(".", "::");
      
      ArrayList<TypeResolver> rs = resolvers.get(umlQName);
      if (rs == null)
      {
        rs = new ArrayList<TypeResolver>();
        resolvers.put(umlQName, rs);
      }
      
      TypedElementResolver tr = new TypedElementResolver(typedElement);
      rs.add(tr);
    }
    else
    {
      TypedElementResolver.setType(typedElement, resolved);
    }
    
    // Null when the element was queued rather than typed.
    return resolved;
  }

  /**
   * ClassVisitor that ASM drives once per class of a jar. visit must come first and sets
   * curClassifier and curClassifierData, which visitField and visitMethod rely on; visitEnd files
   * the data and clears both.
   */
  class ClassBuilder extends ClassVisitor {
    /**
     * Fields of one classifier, held until addDataToModel turns them into attributes.
     */
    class ClassifierData {
      class AttributeData {
        int access;
        String name;
        String desc;
        String signature;
        Object value;

        public AttributeData(int access, String name, String desc, String signature, Object value) {
          this.access = access;
          this.name = name;
          this.desc = desc;
          this.signature = signature;
          this.value = value;
        }
      }

      public Classifier classifier;
      public Collection<AttributeData> attrData;

      public ClassifierData(Classifier classifier) {
        attrData = new LinkedList<AttributeData>();
        this.classifier = classifier;
      }
    }

    private Collection<ClassifierData> classifierDataCollection;
    private Classifier curClassifier;
    private ClassifierData curClassifierData;

    public ClassBuilder() {
      // No delegate visitor is given, so the inherited visit methods pass nothing on and
      // super.visitField returns null.
      super(Opcodes.ASM4);

      classifierDataCollection = new LinkedList<ClassifierData>();
      curClassifier = null;
      curClassifierData = null;
    }

    /**
     * name and superName are internal names with slashes; superName is null for java.lang.Object,
     * so no parent is added then.
     */
    public void visit(int version, int access, String name, String signature, String superName,
        String[] interfaces) {
      String classifierQName = getQName(name);
      String parentQName = superName == null ? null : getQName(superName);
      if (pt != null)
        pt.outMessage("Parsing for: " + classifierQName);

      // For "com/x/Foo": classifierQName is "com.x.Foo", dot is 5, classifierName is "Foo" and
      // ownerName is "com.x". A class in the default package has dot -1, its whole name as
      // classifierName and owner "".
      int dot = classifierQName.lastIndexOf('.');
      String classifierName = classifierQName.substring(dot + 1);

      String ownerName = classifierQName.substring(0, Math.max(dot, 0));

      // An enum carries ACC_ENUM; annotation types carry ACC_INTERFACE and so become interfaces;
      // everything else is a class.
      boolean isEnum = (access & Opcodes.ACC_ENUM) != 0;
      boolean isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
      boolean isClass = !isEnum && !isInterface;
      
      curClassifier = null;
      curClassifierData = null;
      
        Package ownerPackage = getPackageByName(ownerName);
        
        if (isClass)
        {
          curClassifier = createClass(access, classifierName, ownerPackage, signature, parentQName, interfaces);
        }
        if (isEnum)
        {
          curClassifier = createEnumeration(access, classifierName, ownerPackage, signature, parentQName, interfaces);
        }
        if (isInterface)
        {
          curClassifier = createInterface(access, classifierName, ownerPackage, signature, interfaces);
        }
        
        // Links the jar's artifact to each classifier the jar defines.
        currentArtifact.createManifestation("", curClassifier);
        
        // A placeholder made earlier as another type's parent or interface is reused by
        // createClass or createInterface, and loses its external mark once its own class file is
        // seen.
        if (curClassifier.hasKeyword("external"))
          curClassifier.removeKeyword("external");
        
        curClassifierData = new ClassifierData(curClassifier);

        // Hand the now-defined classifier to everything that was waiting for it
        String umlQName = classifierQName.replace(".", "::");
        // References queued before this class was reached now point to it, and its key is removed
        // so resolveUnknown will not replace it.
        ArrayList<TypeResolver> rss = resolvers.get(umlQName);
        if (rss != null)
        {
          for (TypeResolver rs: rss)
            rs.setType(curClassifier);
          
          rss.clear();
          resolvers.remove(umlQName);
        }
      
      super.visit(version, access, name, signature, superName, interfaces);
    }

    /**
     * Only records the field; the attribute itself is made in addDataToModel.
     */
    public FieldVisitor visitField(int access, String name, String desc, String signature,
        Object value) {
      ClassifierData.AttributeData ad =
          curClassifierData.new AttributeData(access, name, desc, signature, value);

      curClassifierData.attrData.add(ad);

      return super.visitField(access, name, desc, signature, value);
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature,
        String[] exceptions) {
	  
//	   Для конструкторов ставим имя класса
	  boolean isConstructor = name.equals("<init>");
	  // Static initializers keep the name "<clinit>".
	  final String opName = isConstructor ? curClassifier.getName() : name;


      Operation op = null;
      // Operations go straight onto the classifier made in visit, so visitMethod relies on visit
      // having run for this class.
      if (curClassifier instanceof org.eclipse.uml2.uml.Class)
      {
        org.eclipse.uml2.uml.Class class_ = (org.eclipse.uml2.uml.Class) curClassifier;
        op = class_.createOwnedOperation(opName, null, null, null);
      }
      else
        if (curClassifier instanceof Interface)
        {
          Interface interface_ = (Interface) curClassifier;
          op = interface_.createOwnedOperation(opName, null, null, null);
        }
      else
          if (curClassifier instanceof Enumeration)
          {
            Enumeration enum_ = (Enumeration) curClassifier;
            op = enum_.createOwnedOperation(opName, null, null, null);
          }
      
      // Defining a method also counts as defining the classifier.
      if (curClassifier.hasKeyword("external"))
        curClassifier.removeKeyword("external");
     
      createMethod(op, access, opName, desc, signature, exceptions);
    
      // ASM passes this method's body events to the returned visitor, which is given the
      // operation.
      return new UsedTypesMethodVisitor(op);
    }

    /**
     * The classifier data is kept for addDataToModel, which runs after the last class of the jar.
     */
    public void visitEnd() {
      curClassifier = null;
      classifierDataCollection.add(curClassifierData);
      curClassifierData = null;
      super.visitEnd();
    }

    private Enumeration createEnumeration(int access, String classifierName, Package curPackage, String signature, String parentQName, String[] interfaces) {

      Enumeration en = curPackage.createOwnedEnumeration(classifierName);

      en.setIsAbstract(false);

      en.setVisibility(getVisibilityKind(access));

      return en;
    }

    private Interface createInterface(int access, String interfaceName,
        Package ownerPackage, String signature, String[] parents) {
      boolean isFinal = isFinal(access);

      Interface in;
      
      // An existing interface with that name, such as an external or unknown placeholder, is
      // reused so references already pointing at it stay valid; a member of another kind fails the
      // assertion.
      NamedElement owned = ownerPackage.getOwnedMember(interfaceName);
      
      if (owned == null)
        in = ownerPackage.createOwnedInterface(interfaceName);
      else
      {
        Assert.isTrue(owned instanceof Interface, owned.getQualifiedName() + " is not interface");
        
        in = (Interface)owned;
      }
      
      // Interfaces are always abstract; a final flag becomes isLeaf.
      in.setIsAbstract(true);
      in.setIsLeaf(isFinal);
      in.setVisibility(getVisibilityKind(access));
      
      addInterfaceParents(in, parents);

      return in;
    }

    private void addInterfaceParents(Interface _interface, String[] parents) {
      // Parents are internal names such as "java/lang/Runnable"; missing ones become external
      // placeholder interfaces, and an element import is added only when the placeholder is
      // created here.
      for (String parentName: parents) {
        String parentQName = getQName(parentName);
      
        int dot = parentQName.lastIndexOf('.');
        String parentInterName = parentQName.substring(dot + 1);
        String parentOwnerName = parentQName.substring(0, Math.max(dot, 0));
        Package parentPackage = getPackageByName(parentOwnerName);
        Interface parent;
        
        NamedElement owned = parentPackage.getOwnedMember(parentInterName);
        if (owned == null)
        {
          parent = parentPackage.createOwnedInterface(parentInterName);
          if (!parent.hasKeyword("external"))
            parent.addKeyword("external");
        
          addImport(_interface, parent);
        }
        else
        {
          Assert.isTrue(owned instanceof Interface, parentQName + " is not interface");
          parent = (Interface)owned;
        }
        
        // One generalization per listed parent, whether the parent was reused or just created.
        _interface.createGeneralization(parent);
      }
    }

	private org.eclipse.uml2.uml.Class createClass(int access, String className,
			Package curPackage, String signature, String parentQName,
			String[] interfaces) {

		org.eclipse.uml2.uml.Class clazz;

		// Reuses a placeholder class made earlier as another class's parent, so generalizations
		// already pointing at it stay valid.
		NamedElement owned = curPackage.getOwnedMember(className);
		if (owned == null)
			clazz = curPackage.createOwnedClass(className, false);
		else {
			Assert.isTrue(owned instanceof org.eclipse.uml2.uml.Class,
					owned.getQualifiedName() + " is not class");
			clazz = (org.eclipse.uml2.uml.Class) owned;
		}

		// ACC_ABSTRACT sets isAbstract and ACC_FINAL sets isLeaf.
		clazz.setIsAbstract(isAbstract(access));
		clazz.setIsLeaf(isFinal(access));

		clazz.setVisibility(getVisibilityKind(access));

		if (parentQName != null)
			addClassParent(clazz, parentQName);

		addImplementedInterfaces(clazz, interfaces);

		return clazz;
	}

    /**
     * Every class but java.lang.Object, which has no superName, gets a generalization. Unknown
     * parents become "external" placeholder classes.
     */
    private void addClassParent(org.eclipse.uml2.uml.Class clazz, String parentQName) {
        int dot = parentQName.lastIndexOf('.');
        String parentClassName = parentQName.substring(dot + 1);
        String parentOwnerName = parentQName.substring(0, Math.max(dot, 0));
        Package parentPackage = getPackageByName(parentOwnerName);
        org.eclipse.uml2.uml.Class parent = null;
        
        NamedElement owned = parentPackage.getOwnedMember(parentClassName);
        if (owned == null)
        {
          parent = parentPackage.createOwnedClass(parentClassName, false);
          
          if (!parent.hasKeyword("external"))
            parent.addKeyword("external");
          
          addImport(clazz, parent);
        }
        else
        {
          // A member of the parent's name that is not a class fails the assertion.
          if (owned instanceof org.eclipse.uml2.uml.Class)
            parent = (org.eclipse.uml2.uml.Class)owned;
          else
            Assert.isTrue(false, parentQName + " is not class");
        }
        
        clazz.createGeneralization(parent);
    }

    /**
     * Uses the same lookup-or-placeholder scheme as addInterfaceParents, but links each interface
     * through an unnamed interface realization instead of a generalization.
     */
    private void addImplementedInterfaces(org.eclipse.uml2.uml.Class clazz, String[] interfaces) {
      for (String implementedName: interfaces) {
        String implementedQName = getQName(implementedName);
        
        int dot = implementedQName.lastIndexOf('.');
        String implementedInterName = implementedQName.substring(dot + 1);
        String implementedOwnerName = implementedQName.substring(0, Math.max(dot, 0));
        Package implementedPackage = getPackageByName(implementedOwnerName);
        Interface implemented;
        NamedElement owned = implementedPackage.getOwnedMember(implementedInterName);
        if (owned == null)
        {
          implemented = implementedPackage.createOwnedInterface(implementedInterName);
          if (!implemented.hasKeyword("external"))
            implemented.addKeyword("external");
          
          addImport(clazz, implemented);
        }
        else
        {
          Assert.isTrue(owned instanceof Interface, implementedQName + " is not interface");
          
          implemented = (Interface)owned;
        }
        
        clazz.createInterfaceRealization(null, implemented);
      }
    }

    /**
     * The attribute is created untyped in the classifier matching its kind, then typed or queued
     * by setUMLType.
     */
    private void createAttribute(ClassifierData.AttributeData ad, Classifier classifier) {
      String name = ad.name;
      String attrDesc = ad.desc;
      Property attr = null;

      int access = ad.access;

      Type umlType = null;
      
      if (classifier instanceof org.eclipse.uml2.uml.Class)
        attr = ((org.eclipse.uml2.uml.Class) classifier).createOwnedAttribute(name, umlType);
    else
        if (classifier instanceof Enumeration)
          attr = ((Enumeration) classifier).createOwnedAttribute(name, umlType);
        else
          if (classifier instanceof Interface)
            attr = ((Interface) classifier).createOwnedAttribute(name, umlType);

      umlType = setUMLType(attr, attrDesc);

      // Static, final and visibility come from the access flags stored by visitField.
      attr.setIsStatic(isStatic(access));
      attr.setIsLeaf(isFinal(access));

      attr.setVisibility(getVisibilityKind(access));
    }

    // Attributes are added only after all classes of the jar have been visited
    public void addDataToModel() {
      for (ClassifierData cd : classifierDataCollection) {
        Classifier classifier = cd.classifier;

        for (ClassifierData.AttributeData ad : cd.attrData)
          createAttribute(ad, classifier);
      }
    }
  }

  
  /**
   * Fills op from the method's access flags and JVM descriptor: "(ILjava/lang/String;)V" yields
   * parameter p0 of type int, parameter p1 of type java.lang.String and no return parameter.
   */
  private void createMethod(Operation op, int access, String mName, String desc, String signature,
      String[] exceptions) {
    op.setIsStatic(isStatic(access));
    op.setIsLeaf(isFinal(access));
    op.setIsAbstract(isAbstract(access));

    op.setVisibility(getVisibilityKind(access));


    org.objectweb.asm.Type asmReturnType = null;
    org.objectweb.asm.Type[] asmParamTypes = null;
    
    if (desc != null)
    {
      asmParamTypes = org.objectweb.asm.Type.getArgumentTypes(desc);

      int paramIndex = 0;
      for (org.objectweb.asm.Type paramType : asmParamTypes) {
        String paramTypeDesc = paramType.getDescriptor();
        
        // Descriptors carry no parameter names, so positional names p0, p1 and so on are used;
        // each is an in parameter typed or queued by setUMLType.
        Parameter param = op.createOwnedParameter("p" + paramIndex, null);
        param.setDirection(ParameterDirectionKind.IN_LITERAL);

        setUMLType(param, paramTypeDesc);

        ++paramIndex;
      }
      
      asmReturnType = org.objectweb.asm.Type.getReturnType(desc);
      // ASM returns its shared VOID_TYPE constant for a void descriptor, so the identity check
      // suffices; any other return type becomes an unnamed parameter with direction return.
      if (asmReturnType != org.objectweb.asm.Type.VOID_TYPE)
      {
        String returnTypeDesc = asmReturnType.getDescriptor();
          
        Parameter returnParam = op.createOwnedParameter(null, null);
        returnParam.setDirection(ParameterDirectionKind.RETURN_LITERAL);
  
        setUMLType(returnParam, returnTypeDesc);
      }
    
      
      // exceptions is null when the method declares none.
      if (exceptions != null)
        for (String ex: exceptions)
        {
          String typeName = getQName(ex);
          String umlQName = typeName.replace(".", "::");
      
          // Known exception types are added to the operation at once; unknown ones are queued with
          // a resolver that adds them later.
          Type umlType = getTypeByName(typeName);
          
          if (umlType == null)
          {
            ArrayList<TypeResolver> rss = resolvers.get(umlQName);
            if (rss == null)
            {
              rss = new ArrayList<TypeResolver>();
              resolvers.put(umlQName, rss);
            }
      
            rss.add(new OperationExceptionResolver(op));
          }
          else
            OperationExceptionResolver.addExceptionType(op, umlType);
        }
    }
  }
  
  /**
   * Adds an element import of imported to importer unless both share a namespace; getElementImport
   * with true creates the import only if it is absent, so repeated calls add no duplicates.
   */
  static void addImport(Namespace importer, PackageableElement imported) {
    Namespace nsImported = imported.getNamespace();
    Namespace nsImporter = importer.getNamespace();
    
    if (nsImported == nsImporter)
      return;
    
    ElementImport im = importer.getElementImport(imported, true);
    im.setImportedElement(imported);
  }

  /**
   * Turns an internal name into a dotted one: "java/util/List" becomes "java.util.List".
   */
  static String getQName(String name) {
    name = name.replace('/', '.');
    name = name.replace('\\', '.');

    return name;
  }

  /**
   * Drops the model name and the "::" after it: for model "M" and qualified name "M::p::C",
   * prefixLen is 3 and the result is "p::C".
   */
  static String getContextName(NamedElement pe) {
    String modelName = model.getName();
    int prefixLen = modelName.length() + 2;

    return pe.getQualifiedName().substring(prefixLen);
  }

  
  /**
   * Flags are checked in the order public, private, protected; with none of them set, as for
   * package-private members, the result is package visibility.
   */
  static VisibilityKind getVisibilityKind(int access) {
    if ((access & Opcodes.ACC_PUBLIC) != 0)
      return VisibilityKind.PUBLIC_LITERAL;
    if ((access & Opcodes.ACC_PRIVATE) != 0)
      return VisibilityKind.PRIVATE_LITERAL;
    if ((access & Opcodes.ACC_PROTECTED) != 0)
      return VisibilityKind.PROTECTED_LITERAL;

    return VisibilityKind.PACKAGE_LITERAL;
  }

  
  /**
   * isStatic, isAbstract and isFinal each test a single access flag bit.
   */
  private boolean isStatic(int access)
  {
    if ((access & Opcodes.ACC_STATIC) != 0)
      return true;
    
    return false;
  }
  
  
  private boolean isAbstract(int access)
  {
    if ((access & Opcodes.ACC_ABSTRACT) != 0)
      return true;
    
    return false;
  }

  
  private boolean isFinal(int access)
  {
    if ((access & Opcodes.ACC_FINAL) != 0)
      return true;
    
    return false;
  }
}
