/*
 * Test helpers that check model and API classes against rules for XML binding, Java serialization
 * and management annotations. testSerialization marshals an object to XML with JAXB, reads it back
 * through a listener that walks each rebuilt object and rejects enum members without defaults,
 * then Java-serializes the original. checkForBadEnums writes out a WSDL definition, collects
 * binding input names and named restriction simple types, and requires each element typed with
 * such a simple type to carry a default from its value list. testAnnotations and
 * testJmxSerializable walk an API interface's methods, checking annotations and parameter and
 * return types. Static sets remember classes already examined, so results carry over between calls
 * and between test classes in one JVM.
 */
package com.bradato.admin;

import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.client.exposedapi.ExposedApi;
import com.bradato.sdk.client.exposedapi.jmx.JmxInvokable;
import com.bradato.sdk.client.exposedapi.jmx.JmxManageable;
import com.bradato.sdk.client.exposedapi.jmx.JmxReadable;
import com.bradato.sdk.client.exposedapi.jmx.JmxWritable;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.StringUtils;
import com.bradato.util.XMLUtils;
import com.ibm.wsdl.xml.WSDLWriterImpl;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Types;
import javax.wsdl.extensions.schema.Schema;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.SerializationUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility methods used for checking annotations in code that supports exposed APIs.
 * These methods should generally only be invoked from junit test classes.
 *
 */
public class ExposeApiTestUtils {

    /**
     * Classes visited by checkForSerializable; each is added before its checks run, so recursion
     * through a type that refers to itself ends, and a class that failed once is skipped on later
     * calls.
     */
    private static final Set<Class<?>> checked = new HashSet<>();

    /**
     * ensure that the object round trips through JAXB and is serializable
     */
    public static void testSerialization(Object o) throws Exception {
      Class<?> objectClazz = o.getClass();
      JAXBContext context = JAXBContext.newInstance(objectClazz);
      Marshaller marshaller = context.createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
      StringWriter out = new StringWriter();
      // The formatted XML is kept in the writer so the same text can be printed and then parsed
      // back.
      marshaller.marshal(o, out);
      System.out.println(out.toString());

      Unmarshaller unmarshal = context.createUnmarshaller();
      // The listener must be installed before unmarshalling so that it runs for every object the
      // unmarshaller builds.
      checkEnumsForNulls(unmarshal);

      // The resulting object is discarded; this call exists for the exceptions thrown by parsing
      // or by the listener's checks.
      unmarshal.unmarshal(new StringReader(out.toString()));

      // The cast fails if the object does not implement Serializable, and serialization fails if
      // any reachable non-transient field holds a non-serializable value.
      SerializationUtils.serialize((Serializable)o);
    }

    private static void checkEnumsForNulls(Unmarshaller unmarshal) {
        System.setSecurityManager(null);
        // afterUnmarshal runs once an object's properties have been filled from the XML, so the
        // enum check sees the values as read back rather than as constructed.
        unmarshal.setListener(new Unmarshaller.Listener() {

            @Override
            public void afterUnmarshal(Object target, Object parent) {
                checkEnumsForNulls(target);
                super.afterUnmarshal(target, parent);
            }
        });
    }


    /**
     * Classes whose enum members have been scanned; only the first instance of each class is
     * inspected, and a class stays marked even if its scan threw.
     */
    private static final Set<Class<?>> alreadyCheckedForNulls = new HashSet<>();
    @SuppressWarnings("unchecked")
    private static void checkEnumsForNulls(Object target) {
        // The class is recorded before scanning so that a member whose type leads back to this
        // class returns here instead of recursing without end.
        if (alreadyCheckedForNulls.contains(target.getClass())) {
            return;
        }
        alreadyCheckedForNulls.add(target.getClass());

        // The accessor type chooses between scanning bean properties and scanning declared fields;
        // any other access type matches neither branch and the class is not checked.
        XmlAccessType accessType = getXmlAccessorType(target.getClass());
        if (accessType == XmlAccessType.PROPERTY) {
            System.err.printf("Scanning %s with %s \n", target.getClass().getName(), XmlAccessType.PROPERTY);
            // Properties lacking either a getter or a setter are skipped, which also drops the
            // read-only class property that comes from getClass.
            for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(target)) {
                //check for null reader/writers and exclude them from any validation checks.
                if (pd.getReadMethod() == null || pd.getWriteMethod() == null) {
                    continue;
                }
                Method m = pd.getReadMethod();
                //fields with XmlTransient should be excluded.
                if (m.getAnnotation(XmlTransient.class) != null) {
                    continue;
                }
                // An enum property passes only if its getter carries @XmlElement, that annotation
                // has a non-blank defaultValue, and the getter returns non-null on this instance.
                if (pd.getPropertyType().isEnum()) {
                    //for Enums, we require an @XmlElement with a non blank default value
                    //and a non null value for the variable.

                   XmlElement elem = m.getAnnotation(XmlElement.class);
                   if (elem == null) {
                       throw new RuntimeException(String.format("Class %s has enum property %s of type %s with no xmlElement declaration", target.getClass().getName(), pd.getName(), pd.getPropertyType().getName()));
                   }

                   if (StringUtils.isBlank(elem.defaultValue())) {
                       throw new RuntimeException(String.format("Class %s has enum property %s of type %s with no @XmlElement(defaultValue) specified", target.getClass().getName(), pd.getName(), pd.getPropertyType().getName()));
                   }
                   // The exception thrown for a null value is caught below and rethrown with the
                   // same message, so a failing getter is reported as a missing default as well.
                   try {
                       Object defaultClassValue = m.invoke(target);
                       if (defaultClassValue == null) {
                           throw new RuntimeException(String.format("Class %s has enum property %s of type %s with no default value for the variable", target.getClass().getName(), pd.getName(), pd.getPropertyType().getName()));
                       }
                   } catch (Exception e) {
                       throw new RuntimeException(String.format("Class %s has enum property %s of type %s with no default value for the variable", target.getClass().getName(), pd.getName(), pd.getPropertyType().getName()));
                   }


                   //recurse for any complex objects
                }
                else if (pd.getPropertyType().isPrimitive() || (pd.getPropertyType().getPackage() != null && pd.getPropertyType().getPackage().toString().contains("java"))) {
                    //do nothing.
                }
                else {
                    // Types that are neither enums, primitives nor from a package whose name
                    // contains "java" are treated as nested model types and scanned recursively.
                    System.err.printf("  Checking member type: %s.%s of type %s \n", target.getClass(), pd.getName(), pd.getPropertyType().getName());
                    try {
                        List<Object> toTest = new ArrayList<>();
                        Object next = m.invoke(target);
                        if (next != null)
                        {
                            toTest.add(next);
                        }
                        else {
                            // A null member is replaced by freshly built instances of its type, so
                            // that type's own defaults are still checked; for example an abstract
                            // Shape whose @XmlSeeAlso lists Circle and Square yields one Circle
                            // and one Square to scan.
                            make(pd.getPropertyType(), toTest);
                        }

                        for (Object o : toTest) {
                            checkEnumsForNulls(o);
                        }

                    } catch (Exception e) {
                        // Reflection failures are wrapped unchecked so they can leave the listener
                        // method, which declares no checked exceptions.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        else if (accessType == XmlAccessType.FIELD) {
            System.err.printf("Scanning %s with %s \n", target.getClass().getName(), XmlAccessType.FIELD);
            // Only fields declared on this class itself are scanned; inherited fields are not
            // visited.
            for (Field f : target.getClass().getDeclaredFields()) {
                //synthetic fields are not part of the model and are skipped
                if (f.isSynthetic()) {
                    continue;
                }
                if (f.getAnnotation(XmlTransient.class) != null) {
                    continue;
                }
                // Needed to read private fields, the usual case for field access binding.
                f.setAccessible(true);

                // Field-bound enums need only a non-null value; no @XmlElement or defaultValue is
                // required here, and the error thrown for null is caught and wrapped once more
                // below.
                if (f.getType().isEnum()) {
                    //for field variables simply check that this is not null.
                    try {
                        if (f.get(target) == null) {
                            throw new RuntimeException("can not be null " + target.getClass().getName() + "." + f.getName());
                        }
                    } catch (Exception e1) {
                       throw new RuntimeException(e1);
                    }
                }
                else if (f.getType().isPrimitive() || Class.class == f.getType() || Modifier.isFinal(f.getModifiers()) || (f.getType().getPackage() != null && f.getType().getPackage().toString().contains("java"))) {
                    //do nothing
                }
                else {
                    // Besides primitives and types from packages containing "java", fields of type
                    // Class and final fields are also left unscanned.
                    System.err.printf("  Checking member type: %s.%s of type %s \n", target.getClass(), f.getName(), f.getType().getName());
                    try {
                        List<Object> toTest = new ArrayList<>();
                        Object next = f.get(target);
                        if (next != null)
                        {
                            toTest.add(next);
                        }
                        else {
                            make(f.getType(), toTest);
                        }

                        for (Object o : toTest) {
                            checkEnumsForNulls(o);
                        }

                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

    }

    private static XmlAccessType getXmlAccessorType(Class<?> clazz) {
        XmlAccessorType type = clazz.getAnnotation(XmlAccessorType.class);
        if (type != null) {
            return type.value();
        }
        else if (clazz.getSuperclass() != null){
            return getXmlAccessorType(clazz.getSuperclass());
        }

        return XmlAccessType.PROPERTY;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void make(Class<?> clazz, Collection<Object> objects) {
        // Arrays are tested first because array classes report the abstract modifier and would
        // otherwise be handled as abstract types needing @XmlSeeAlso; an array of Foo yields Foo
        // instances.
        if (clazz.isArray()) {
            make(clazz.getComponentType(), objects);
        }
        else if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
            // For abstract types each @XmlSeeAlso entry is expanded recursively, so a listed
            // subclass that is itself abstract is expanded through its own annotation.
            XmlSeeAlso seeAlso = clazz.getAnnotation(XmlSeeAlso.class);
            if (seeAlso == null) {
                throw new RuntimeException("abstract class or interface with no XmlSeeAlso: " + clazz.getName());
            }

            for (Class<?> childClazz : seeAlso.value()) {
                System.err.println("    Checking seeAlso type: " + childClazz.getName());
                make(childClazz, objects);
            }
        }
        else {


            Constructor[] constructors = clazz.getDeclaredConstructors();


            // Every declared no-argument constructor, at any visibility, produces one instance; a
            // concrete class without one adds nothing to the list.
            for (int i=0; i < constructors.length; i++) {
                if (constructors[i].getParameterTypes().length == 0) {
                    constructors[i].setAccessible(true);
                    try {
                        objects.add(constructors[i].newInstance());
                    }
                    catch(Exception e) {
                        throw new RuntimeException("Error creating instance of " + clazz.getName(), e);
                    }
                }
            }
        }
    }

    /**
     * Returns a set, so operations sharing a name are counted once.
     */
    public static Set<String> findOperationNames(Binding b) {
        Set<String> names = new HashSet<>();
        List<BindingOperation> ops = b.getBindingOperations();
        for (BindingOperation op : ops) {
            names.add(op.getName());
        }

        return names;
    }


    @SuppressWarnings("unchecked")
    public static void checkForBadEnums(Definition def) {
        WSDLWriterImpl  writer = new WSDLWriterImpl();
        StringWriter sw = new StringWriter();
        try {
            // Writing and printing the definition is diagnostic only; any failure is printed and
            // the check continues.
            writer.writeWSDL(def, sw);
            System.err.println(XMLUtils.prettyPrint(XMLUtils.parse(sw.toString())));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        Types t = def.getTypes();
        for (Object next : t.getExtensibilityElements()) {
            // Each extensibility element in the types section is cast to a schema; any other kind
            // of element throws ClassCastException.
            Schema schema = (Schema) next;
            Element elem = schema.getElement();
            List<String> arguments = new ArrayList<>();
            // The argument list is rebuilt from all bindings for each schema, so every schema is
            // checked against the same names.
            findAllArguments(def.getBindings().values(), arguments);
            Map<String, List<String>> simpleTypes = new HashMap<>();
            findAllSimpleTypes(elem, simpleTypes);
            System.err.println(arguments);
            System.err.println(simpleTypes);
            checkEnums(elem, simpleTypes, arguments);
        }
    }

    /**
     * Collects the names of binding inputs, which checkEnums treats as complexType names whose
     * subtrees are not checked; bindings are cast without a check and operations without an input
     * are skipped.
     */
    private static void findAllArguments(Collection<?> values, List<String> arguments) {
        for (Binding binding : (Collection<Binding>)values) {
            for (BindingOperation op : binding.getBindingOperations()) {
                if (op.getBindingInput() != null) {
                    arguments.add(op.getBindingInput().getName());
                }
            }
        }
    }


    /**
     * Depth-first walk over the schema's elements; text and other non-element nodes fall through
     * the instanceof test and end recursion.
     */
    private static void checkEnums(Node node, Map<String, List<String>> simpleTypes, List<String> arguments) {
        if (node instanceof Element) {
            Element root = (Element)node;
            // A complexType named after a binding input is skipped together with all of its
            // children.
            if (root.getLocalName().equals("complexType") && arguments.contains(root.getAttribute("name"))) {
                return;
            }
            // Only elements whose type has the four-character "tns:" prefix are checked; for
            // type="tns:color" the lookup key becomes "color", and if color maps to [RED, GREEN]
            // then default="RED" passes while a missing default or "BLUE" throws.
            if (root.getLocalName().equals("element") && root.getAttribute("type").startsWith("tns:")) {

                String type = root.getAttribute("type").substring(4);
                if (simpleTypes.containsKey(type)) {
                    String defVal = root.getAttribute("default");
                    if (StringUtils.isBlank(defVal)) {
                        throw new IllegalStateException("enum with no default value: " + type);
                    }
                    if (!simpleTypes.get(type).contains(defVal)) {
                        throw new IllegalStateException("defaultValue " + defVal + " for property " + type + "  not found in " + simpleTypes.get(type));
                    }
                }
            }

            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node tmp = children.item(i);
                checkEnums(tmp, simpleTypes, arguments);
            }
        }
    }

    /**
     * Maps each named simpleType whose first child is a restriction to the value attributes of
     * that restriction's children, e.g. color with RED and GREEN enumerations becomes color ->
     * [RED, GREEN].
     */
    private static void findAllSimpleTypes(Node node, Map<String, List<String>> names) {
        if (node instanceof Element) {
            Element root = (Element)node;
            if (root.getLocalName().equals("simpleType") && root.getAttribute("name") != null) {
                if (root.getChildNodes().item(0).getLocalName().equals("restriction")){
                    List<String> vals = new ArrayList<>();
                    NodeList valueElems = root.getChildNodes().item(0).getChildNodes();
                    for (int i = 0; i < valueElems.getLength(); i++) {
                        vals.add(((Element)valueElems.item(i)).getAttribute("value"));
                    }

                    // A later simple type with the same name replaces the earlier entry.
                    names.put(root.getAttribute("name"), vals);
                }
            }

            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node tmp = children.item(i);
                findAllSimpleTypes(tmp, names);
            }
        }
    }

    /**
     * The API type must carry JmxManageable and each method it declares itself needs at least one
     * of the three member annotations; the return type and each parameter type then go through
     * checkForSerializable.
     */
    public static final void testAnnotations(Class<? extends ExposedApi> apiClazz) {
       checkForAnnotation(apiClazz, JmxManageable.class);
       for (Method m : apiClazz.getDeclaredMethods()) {

           checkForAnnotation(m, JmxReadable.class, JmxWritable.class, JmxInvokable.class);
           checkForSerializable(m.getReturnType(), m);
           for (Class<?> clazz : m.getParameterTypes()) {
               checkForSerializable(clazz, m);
           }
       }
    }

    /**
     * Primitives, abstract classes and interfaces pass at once, since interfaces carry the
     * abstract modifier; void passes as a primitive and array types pass as abstract.
     */
    private static void checkForSerializable(Class<?> clazz, Method m) {
        if (checked.contains(clazz)) {
            return;
        }

        checked.add(clazz);

        if (clazz.isPrimitive() || Modifier.isAbstract(clazz.getModifiers())) {
            return;
        }

        if (Serializable.class.isAssignableFrom(clazz)) {
            return;
        }

        // A non-serializable class under the project's own package prefix passes only if every
        // declared field type passes in turn; any other non-serializable class fails, naming the
        // method where it was reached.
        if (clazz.getName().startsWith("com.bradato")) {
            for (Field f : clazz.getDeclaredFields()) {
                checkForSerializable(f.getType(), m);
            }
        }
        else {
            throw new BradatoRuntimeException(PlatformError.CODE_ERROR, "Class %s is not Serializable which is required to be a part of an the ExposedApi: %s", clazz.getName(), m.toGenericString());
        }
    }
    /**
     * Returns as soon as any one of the listed annotations is present on the element, and throws
     * when none is.
     */
    private static void checkForAnnotation(AnnotatedElement elem, @SuppressWarnings("unchecked") Class<? extends Annotation> ...annotationClasses) {
       boolean found = false;
       for (Class<? extends Annotation> annotationClass : annotationClasses) {
           if (elem.getAnnotation(annotationClass) != null) {
               return;
           }
       }

       if (!found) {
           throw new BradatoRuntimeException(PlatformError.CODE_ERROR, "%s does not have all the necessary annotations to be an ExposedApi", elem.toString());
       }
    }

    /**
     * Uses getMethods, so inherited public methods are checked too, against the stricter rules of
     * checkSerializable.
     */
    public static final void testJmxSerializable(Class<? extends ExposedApi> clazz) {
        for (Method m : clazz.getMethods()) {
            checkSerializable(m.getReturnType());
            for (Class<?> tmp : m.getParameterTypes()) {
                checkSerializable(tmp);
            }
        }
    }

    /**
     * Classes that passed checkSerializable; a class is added only after all its fields pass, so
     * one that failed is examined again on the next call.
     */
    private static final Set<Class<?>> passedSerializationCheck = new HashSet<>();
    private static void checkSerializable(Class<?> clazz) {
        // Only one array level is unwrapped, so a String[] parameter is checked as String.
        if (clazz.isArray()) {
            clazz = clazz.getComponentType();
        }

        if (passedSerializationCheck.contains(clazz)) {
            return;
        }

        if (Void.class == clazz || void.class == clazz) {
            passedSerializationCheck.add(clazz);
            return;
        }

        else if (clazz.getName().startsWith("java.")) {
            passedSerializationCheck.add(clazz);
            return;
        }
        else if (clazz.isEnum() || clazz.isPrimitive() || clazz.isInterface()) {
            //enums, primitives and interfaces are accepted without further checks
            passedSerializationCheck.add(clazz);
            return;
        }

        // Any other class must implement Serializable, and then each instance field that Java
        // serialization would write must itself pass.
        if (!Serializable.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException("Class " + clazz.getName() + " is not java.io.Serializable!  This is required for JMX access to an exposed API");
        }
        for (Field f : clazz.getDeclaredFields()) {
            if (f.isEnumConstant()) {
                continue;
            }

            if (f.isSynthetic()) {
                //exclude any generated synthetic features
                continue;
            }

            // Transient fields are not written by Java serialization, so their types need not be
            // serializable.
            if (Modifier.isTransient(f.getModifiers())) {
                continue;
            }

            // Static fields are not part of an object's serialized state.
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }

            checkSerializable(f.getType());
        }

        // Recorded only after all fields pass, so later calls skip this class.
        passedSerializationCheck.add(clazz);

    }
}
