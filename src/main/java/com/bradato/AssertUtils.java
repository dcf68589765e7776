package com.bradato;

import com.bradato.sdk.BradatoException;
import com.bradato.util.XMLSerializer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.ComparisonFailure;

/**
 * Various utility methods that supplement JUnit Assert class.
 *
 */
public class AssertUtils {

	private static final XMLSerializer serializer = XMLSerializer.getInstance();
	
	/**
	 * Passes only when expected is strictly less than actual, so equal values fail. The failure
	 * shows the relation it wanted against the one it found.
	 */
	public static void assertLessThan(String msg, long expected, long actual) {
		if (!(expected < actual)) {
			throw new ComparisonFailure(msg, String.format("%d < %d", expected, actual), 
					String.format("%d NOT < %d", expected, actual));
		}
	}
	
	public static void assertLessThan(long expected, long actual) {
		assertLessThan(null, expected, actual);
	}
	
	public static void assertLessThan(String msg, double expected, double actual) {
		// Any comparison with NaN is false, so a NaN on either side always fails.
		if (!(expected < actual)) {
			throw new ComparisonFailure(msg, String.format("%f < %f", expected, actual), 
					String.format("%f NOT < %f", expected, actual));
		}
	}
	
	public static void assertLessThan(double expected, double actual) {
		assertLessThan(null, expected, actual);
	}
	
	/**
	 * Null against non-null passes in either order. Two nulls fail. Otherwise the result rests on
	 * o1.equals(o2).
	 */
	public static void assertNotEquals(Object o1, Object o2) {
		if (o1 == null && o2 != null)
			return;
		if (o1 != null && o2 == null)
			return;
		if (o1 == null || o1.equals(o2)) {
			throw new ComparisonFailure(null, String.format("%s NOT EQUAL TO %s", o1, o2), String.format("%s EQUALS %s", o1, o2));
		}
	}

	/**
	 * The two set differences report missing and extra elements by name. The size check then
	 * catches repeats the sets collapse, e.g. [a, a] against [a] fails only there.
	 */
	public static <T> void assertCollectionEquals(Collection<T> expected, Collection<T> actual) {
		Set<T> ea = new HashSet<T>(expected);
		ea.removeAll(actual);
		if (ea.size() > 0)
			Assert.fail(String.format("Elements %s are missing from the expected set", ea.toString()));
		ea = new HashSet<T>(actual);
		ea.removeAll(expected);
		if (ea.size() > 0)
			Assert.fail(String.format("Elements %s were not expected", ea.toString()));
		if (expected.size() != actual.size())
			throw new ComparisonFailure("Collections are of different sizes: " + expected.size() + " != " + actual.size(), 
					expected.toString(), actual.toString());
	}

	public static <K,V> void assertMapEquals(Map<K,V> expected, Map<K,V> actual) {
		// Sizes are compared first, so the loop only has to look up expected keys to detect extra
		// keys in actual.
		if (expected.size() != actual.size())
			throw new ComparisonFailure("Maps are of different sizes", 
					expected.toString(), actual.toString());
		for (Map.Entry<K, V> expEntry : expected.entrySet()) {
			V actualVal = actual.get(expEntry.getKey());
			// A key mapped to null in actual is reported as not found, the same as an absent key.
			if (actualVal == null)
				throw new ComparisonFailure("At least one expected key [" + 
						expEntry.getKey().toString() + "] not found in map", 
						expected.toString(), actual.toString());
			Assert.assertEquals("At least one value different in maps.  One difference found in value for " + expEntry.getKey().toString(), 
					expEntry.getValue(), actualVal);
		}
	}
	
	
	/**
	 * Assert that the provided object is serializable by XMLSerializer.
	 * 
	 * @param bean object to serialize.  Must not be null.
	 * @return deserialized object.  Never null, if we're still running.
	 */
	public static <T> T assertSerializable(T bean) throws BradatoException {
		return assertSerializable(bean, true);
	}
	
	/**
	 * Assert that the provided object is serializable by XMLSerializer.
	 * 
	 * @param bean object to serialize.  Must not be null.
	 * @param testEquals if true, compare the original and deserialized objects using <code>equals()</code>
	 * @return deserialized object.  Never null, if we're still running.
	 */
	public static <T> T assertSerializable(T bean, boolean testEquals) throws BradatoException {
		// Round-trips the bean through the XML serializer. The bean must be non-null, because the
		// equality check and the error message both dereference it.
		try {
			String xml = serializer.serialize(bean);
			@SuppressWarnings("unchecked")
			T value = (T)serializer.deserialize(xml);
			if (testEquals && !bean.equals(value)) {
				// The XML is dumped before the assertion so that the failing serialized form is
				// visible in the output.
				System.err.println("Deserialized Object Does Not Equal Original:");
				System.err.println(xml);
				Assert.assertEquals("XStream", bean, value);
			}
			return value;
		} catch (ClassNotFoundException e) {
			Assert.fail(String.format("Could not serialize object of type %s: %s", bean.getClass(), e));
			// Assert.fail always throws. This line only satisfies the compiler's need for a return
			// or throw.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Assert that the actual string matches the expected regular expression pattern.
	 * 
	 * @param expectedRegex a regular expression compatible with that used by the 
	 * Pattern class.
	 * @param actualString string to be tested against the expected pattern
	 * @throws ComparisonFailure if the string does not match the expected pattern.
	 */
	public static void assertMatches(String expectedRegex, String actualString) {
        // String.matches needs the whole string to match, not just a substring.
        if (actualString.matches(expectedRegex)) {
            return;
        }

        throw new ComparisonFailure("string does not match expected regex", expectedRegex, actualString);
	}

}
