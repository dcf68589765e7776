/*
 * Checks SerializationTestUtil's round trips through JAXB, XStream and Java serialization with
 * small beans, and checks that XMLSerializer refuses to read a type it does not allow. Bean must
 * come back equal and as a new object. HalfBean carries a field that JAXB skips, so its JAXB round
 * trip must fail while the other checks pass.
 */
package com.bradato.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import com.bradato.util.XMLSerializer;
import com.thoughtworks.xstream.security.ForbiddenClassException;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Test;

public class SerializationTestUtilTest {

  @XmlRootElement
  public static class Bean implements Serializable {
    private static final long serialVersionUID = 1L;
    public String name;
    public int count;

    @Override
    public boolean equals(Object o) {
      // Equality uses count and name only; a bean whose name is null cannot be compared this way.
      return o instanceof Bean && ((Bean) o).count == count && name.equals(((Bean) o).name);
    }

    @Override
    public int hashCode() {
      // Beans that are equal have the same count, so the hash agrees with equals.
      return count;
    }
  }

  /** Loses its count in JAXB: no accessor for it. */
  @XmlRootElement
  public static class HalfBean extends Bean {
    private static final long serialVersionUID = 1L;
    /**
     * JAXB does not write this field, so the copy it reads back has hidden at 0 instead of 3.
     */
    @javax.xml.bind.annotation.XmlTransient
    public int hidden;

    @Override
    public boolean equals(Object o) {
      return super.equals(o) && ((HalfBean) o).hidden == hidden;
    }
  }

  @Test
  public void jaxbXStreamAndJavaSerializationGiveAnEqualCopy() throws Exception {
    Bean bean = new Bean();
    // The accented character checks that the text encoding survives every round trip.
    bean.name = "b\u00e9an";
    bean.count = 7;
    Bean copy = SerializationTestUtil.checkSerialization(bean, true);
    assertEquals(bean, copy);
    assertNotSame(bean, copy);
  }

  @Test
  public void aFieldLostInJaxbFails() throws Exception {
    HalfBean bean = new HalfBean();
    bean.name = "half";
    bean.hidden = 3;
    // The first flag is false here and the other three true, and with these flags the check must
    // pass even though the JAXB copy loses hidden.
    SerializationTestUtil.checkSerialization(bean, false, true, true, true);
    try {
      // Checking JAXB on its own must reject the copy because hidden was lost.
      SerializationTestUtil.checkJaxb(bean, false);
      fail("JAXB lost a field without failing");
    } catch (AssertionError e) {
      // the XML of the copy differs
    }
  }

  @Test
  public void xmlNamingATypeOutsideThePlatformIsNotRead() throws Exception {
    String xml = "<org.apache.commons.lang.mutable.MutableBoolean><value>true</value></org.apache.commons.lang.mutable.MutableBoolean>";
    try {
      // fail is reached only if deserialize returns; the expected path is ForbiddenClassException
      // raised inside deserialize.
      fail("read " + XMLSerializer.getInstance().deserialize(xml));
    } catch (ForbiddenClassException e) {
      // the type is not allowed
    }
  }
}
