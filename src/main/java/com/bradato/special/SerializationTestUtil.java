package com.bradato.special;

import com.bradato.util.XMLSerializer;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.junit.Assert;

public class SerializationTestUtil {
    private static XStream xstream = null;

    static {
        xstream = new XStream();
        // NO_REFERENCES writes every occurrence of an object in full, so two graphs that share
        // objects differently still give the same XML in isSame; a cyclic graph cannot be written
        // in this mode.
        xstream.setMode(XStream.NO_REFERENCES);
    }

    /**
     * This check will try to serialize the given object with jaxb, xstream, and
     * java serialization
     *
     * @param obj existing object
     * @param testEquality should we also check for equality?
     * @return deserialized object
     * @throws Exception general exception on error
     */
    public static <T> T checkSerialization(T obj, boolean testEquality) throws Exception {
        return checkSerialization(obj, true, true, true, testEquality);
    }

    /**
     * Each enabled format round-trips the result of the previous one, in the order JAXB, XStream,
     * Java serialization, so the returned object has passed every enabled format. With all three
     * flags false the input is returned as is.
     */
    public static <T> T checkSerialization(T obj, boolean testJaxb, boolean testXStream, boolean testSerializable, boolean testEquality) throws Exception {
        Object o = obj;
        if (testJaxb) {
            o = checkJaxb(o, testEquality);
        }

        if (testXStream) {
            o = checkXStream(o, testEquality);
        }

        if (testSerializable) {
            o = checkSerializable(o, testEquality);
        }

        return (T) o;
    }

    /**
     * Check xstream serialization
     *
     * @param obj existing object
     * @param testEquality should equality be tested?
     * @return A newly deserialized object
     * @throws Exception general exception if error
     */
    public static final <T> T checkXStream(T obj, boolean testEquality) throws Exception {
        String xml = XMLSerializer.getInstance().serialize(obj);
        T obj2 = (T) XMLSerializer.getInstance().deserialize(xml);
        isSame(obj, obj2, "xstream", testEquality);
        return obj2;
    }

    /**
     * Check jaxb serialization
     *
     * @param obj existing object
     * @param testEquality should equality be checked?
     * @return newly deserialized object
     * @throws Exception general exception
     */
    public static final <T> T checkJaxb(Object obj, boolean testEquality) throws Exception {
        // The context is built from the runtime class of obj, so obj must not be null and that
        // class must be bindable by JAXB.
        JAXBContext context = JAXBContext.newInstance(obj.getClass());
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        Unmarshaller unmarshaller = context.createUnmarshaller();

        String xml1 = marshall(marshaller, obj);
        // Prints the formatted XML to stderr so a failing round trip can be inspected.
        System.err.println(xml1);
        T o2 = (T) unmarshall(unmarshaller, xml1);
        isSame(obj, o2, "jaxb", testEquality);
        return o2;
    }

    private static String marshall(final Marshaller marshaller, final Object obj) throws Exception {
        final StringWriter xml = new StringWriter();
        marshaller.marshal(obj, xml);
        return xml.toString();
    }

    private static Object unmarshall(final Unmarshaller unmarshaller, final String xml) throws Exception {
        return unmarshaller.unmarshal(new StringReader(xml));
    }

    /**
     * obj and everything it references must be Serializable, or writeObject throws.
     */
    public static final <T> T checkSerializable(Object obj, boolean testEquality) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(obj);

        byte[] bytes = bos.toByteArray();
        ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
        ObjectInputStream in = new ObjectInputStream(bin);
        T obj2 = (T) in.readObject();
        isSame(obj, obj2, "serializable", testEquality);

        return obj2;
    }

    /**
     * Comparing the XStream XML of both objects checks their field state even for classes without
     * equals. equals is asserted only when testEquality is set, and only after the XML matches.
     */
    private static void isSame(Object o1, Object o2, String type, boolean testEquality) {
        String xml1 = xstream.toXML(o1);
        String xml2 = xstream.toXML(o2);
        String msg = String.format("XML for %s does not match\n\n%s\n\n%s", type, xml1, xml2);
        Assert.assertEquals(msg, xml1, xml2);

        if (testEquality) {
            Assert.assertEquals(o1, o2);
        }
    }
}
