package com.bradato;

import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.SearchFieldValue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Assert;

/**
 * JUnit assert class that makes it easier to perform assertions on individual documents in tests.
 * 
 * @deprecated use the version from sdk instead.
 */
@Deprecated
public class DocumentAssert extends com.bradato.sdk.test.DocumentAssert {

    /**
     * Asserts that a document either does not have a field, or has a single value for the field, and obtains the value.
     * 
     * @param doc document to check
     * @param field field to check
     * @return either the single field value or null if the document doesn't contain the field.
     */
    public static IngestFieldValue assertSingleValueOrNull(IngestDocument doc, String field) {
        // The document must be non-null. A missing field yields null rather than failing.
        return assertSingleValueOrNull(doc.getField(field));
    }
    
    /**
     * Asserts that a document either does not have a field, or has a single value for the field, and obtains the value.
     * 
     * @param f field to check
     * @return either the single field value or null if the field is null.
     */
    public static IngestFieldValue assertSingleValueOrNull(IngestField f) {
        return f != null ? assertSingleValue(f) : null; // Just check for 1 values (if not null).
    }
    
    
    /**
     * Asserts that a document has a single value for a field, and obtains that value.
     * 
     * @param doc document to check
     * @param field field to check
     * @return the single field value
     */
    public static IngestFieldValue assertSingleValue(IngestDocument doc, String field) {
        return assertSingleValue(doc.getField(field));
    }
    
    /**
     * Asserts that a field has a single value, and obtains that value.
     * 
     * @param f field to check
     * @return the single field value
     */
    public static IngestFieldValue assertSingleValue(IngestField f) {
        Assert.assertNotNull(f);
        // Fails on both zero and multiple values. The field's toString is included in the message
        // to show what was actually present.
        Assert.assertEquals("Expected single value field, was: " + f, 1L, f.size()); //Just check for 1 values.
        return f.getFirstValue();                
    }
    
    /**
     * Asserts that a document has a single value for a field, and obtains that value.
     * 
     * @param doc document to check
     * @param field field to check
     * @return the single field value
     */
    public static SearchFieldValue assertSingleValue(SearchDocument doc, String field) {
        return assertSingleValue(doc.getField(field));
    }
    
    /**
     * Asserts that a field has a single value, and obtains that value.
     * 
     * @param f field to check
     * @return the single field value
     */
    public static SearchFieldValue assertSingleValue(SearchField f) {
        Assert.assertNotNull(f);
        Assert.assertEquals("Expected single value field, was: " + f, 1L, f.size()); //Just check for 1 values.
        return f.getFirstValue();                
    }

    /**
     * Asserts that the field contains a single value, and that value contains the expected substring.
     * 
     * @param doc document
     * @param field field to check
     * @param value value that the field must contain
     */
    public static void assertFieldValueContains(SearchDocument doc, String field, String value) {
        SearchField f = doc.getField(field);
        Assert.assertNotNull(f);
        // Also checks that the field returned for the name really carries that name.
        Assert.assertEquals(field, f.getName());
        Assert.assertEquals("Expected 1 value, was: " + f, 1L, f.size()); //Just check for 1 values.
        // A substring check on the string form, not an equality check.
        Assert.assertTrue(f.getFirstValue().stringValue().contains(value));
    }
    
    /**
     * Asserts that the field contains a single value, and that value contains the expected substring.
     * 
     * @param doc document
     * @param field field to check
     * @param value value that the field must contain
     */
    public static void assertFieldValueContains(IngestDocument doc, String field, String value) {
        IngestField f = doc.getField(field);
        Assert.assertNotNull(f);
        Assert.assertEquals(field, f.getName());
        Assert.assertEquals("Expected 1 value, was: " + f, 1L, f.size()); //Just check for 1 values.
        Assert.assertTrue(f.getFirstValue().stringValue().contains(value));
    }

    /**
     * Asserts that the field contains a single value that matches the expected value.
     * 
     * @param doc document to check
     * @param field field to check
     * @param value expected value
     */
    public static void assertFieldValue(SearchDocument doc, String field, Object value) {
        SearchField f = doc.getField(field);
        // A null expected value means the field must be absent, not present with a null value.
        if (value == null) {
            Assert.assertNull(f);
        } else {
            Assert.assertNotNull(f);
            Assert.assertEquals(field, f.getName());
            Assert.assertEquals("Expected 1 value, was: " + f, 1L, f.size()); //Just check for 1 values.
            // The comparison goes through assertValueEquals, so numeric tolerance and field-value
            // unwrapping apply here.
            assertValueEquals(value, f.getFirstValue().getValue());
        }
    }

    /**
     * Asserts that the field contains a single value that matches the expected value.
     * 
     * @param doc document to check
     * @param field field to check
     * @param value expected value
     */
    public static void assertFieldValue(IngestDocument doc, String field, Object value) {
        IngestField f = doc.getField(field);
        if (value == null) {
            Assert.assertNull(f);
        } else {
            Assert.assertNotNull(f);
            Assert.assertEquals(field, f.getName());
            Assert.assertEquals("Expected 1 value, was: " + f, 1L, f.size()); //Just check for 1 values.
            assertValueEquals(value, f.getFirstValue().getValue());
        }
    }

    /**
     * Field-value wrappers on the expected side are unwrapped recursively before comparing. Double
     * and Float allow a difference of 0.0001 but require the actual value to have the same boxed
     * type. Everything else uses equals, so Integer 5 against Long 5L fails.
     */
    private static void assertValueEquals(Object expected, Object actual) {
        if (expected instanceof IngestFieldValue) {
            assertValueEquals(((IngestFieldValue)expected).getValue(), actual);
        } else if (expected instanceof SearchFieldValue) {
            assertValueEquals(((SearchFieldValue)expected).getValue(), actual);
        } else if (expected instanceof Double) {
            double expectedValue = (Double)expected;
            // This type check comes before the cast, so a mismatched type fails as an assertion
            // rather than as a ClassCastException.
            Assert.assertTrue("expected double FieldValue", actual instanceof Double);
            Assert.assertEquals(expectedValue, ((Double)actual).doubleValue(), 0.0001);
        } else if (expected instanceof Float) {
            float expectedValue = (Float)expected;
            Assert.assertTrue("expected float FieldValue", actual instanceof Float);
            Assert.assertEquals(expectedValue, ((Float)actual).floatValue(), 0.0001);
        } else {
            Assert.assertEquals(expected, actual);
        }
    }
    
    /**
     * Asserts that the field contains exactly the expected list of values.
     * Expected values given as field values are compared by their underlying value.
     * 
     * @param doc document to check
     * @param field field to check
     * @param values values the field must contain, in order
     */
    public static void assertFieldValueList(IngestDocument doc, String field, Object... values) {
        assertFieldValueList(doc.getField(field), values);
    }
    
    /**
     * Asserts that the field contains exactly the expected list of values.
     * Expected values given as field values are compared by their underlying value.
     * 
     * @param f field to check
     * @param values values the field must contain, in order
     */
    public static void assertFieldValueList(IngestField f, Object... values) {
        // A null or empty values array means the field must be absent.
        if (values == null || values.length == 0) {
            Assert.assertNull(f);
        } else {
            Assert.assertNotNull(f);
            // The count is checked before the loop so that getValue(i) stays in range. Position i
            // is compared with values[i], so order matters.
            Assert.assertEquals("Expected " + values.length + " values, was: " + f, values.length, f.size());
            for (int i = 0; i < values.length; i++) {
                assertValueEquals(values[i], f.getValue(i).getValue());
            }
        }
    }
    

    /**
     * Asserts that the field contains exactly the expected list of values.
     * Expected values given as field values are compared by their underlying value.
     * 
     * @param doc document to check
     * @param field field to check
     * @param values values the field must contain, in order
     */
    public static void assertFieldValueList(SearchDocument doc, String field, Object... values) {
        assertFieldValueList(doc.getField(field), values);
    }
    
    /**
     * Asserts that the field contains exactly the expected list of values.
     * Expected values given as field values are compared by their underlying value.
     * 
     * @param f field to check
     * @param values values the field must contain, in order
     */
    public static void assertFieldValueList(SearchField f, Object... values) {
        if (values == null || values.length == 0) {
            Assert.assertNull(f);
        } else {
            Assert.assertNotNull(f);
            Assert.assertEquals("Expected " + values.length + " values, was: " + f, values.length, f.size());
            for (int i = 0; i < values.length; i++) {
                assertValueEquals(values[i], f.getValue(i).getValue());
            }
        }
    }
    
    
    /**
     * Asserts that the field contains exactly the expected values.
     * This works much like assertFieldValueList, except that it does not impose an
     * ordering on the elements of the value set.
     * @param <T> common type to compare all values
     * @param doc document to check
     * @param field field to check
     * @param values values the field must contain (in any order)
     */
    public static <T extends Object> void assertFieldValueSet(IngestDocument doc, String field, T... values) {
        assertFieldValueSet(doc.getField(field), values);
    }
    
   /**
     * @param f field to check
     * @param values values the field must contain
     */
    public static <T extends Object> void assertFieldValueSet(IngestField f, T... values) {
        // An empty values array means the field must be absent. A null array is not accepted,
        // since values.length is read directly.
        if (values.length == 0) {
            Assert.assertNull(f);
            return;
        }
        Assert.assertNotNull(f);
        
        // Size is checked first because the set comparison ignores repeats. For example, expected
        // (a) against values [a, a] passes the set check but fails here.
        Assert.assertEquals(values.length, f.size());
        
        // Compared with plain equals. Unlike the list variant, there is no unwrapping of field
        // values and no floating-point tolerance.
        Set<Object> expected = new HashSet<Object>(Arrays.asList(values));
        Set<Object> actual = new HashSet<Object>();
        for (Iterator<?> iterator = f.iterator(); iterator.hasNext(); ) {
            // Assumes the field iterator yields IngestFieldValue instances.
            IngestFieldValue v = (IngestFieldValue) iterator.next();
            actual.add(v.getValue());
        }
        Assert.assertEquals(expected, actual);
    } 
    
    /**
     * Asserts that the field contains exactly the expected values.
     * This works much like assertFieldValueList, except that it does not impose an
     * ordering on the elements of the value set.
     * @param <T> common type to compare all values
     * @param doc document to check
     * @param field field to check
     * @param values values the field must contain (in any order)
     */
    public static <T extends Object> void assertFieldValueSet(SearchDocument doc, String field, T... values) {
        assertFieldValueSet(doc.getField(field), values);
    }

   /**
     * @param f field to check
     * @param values values the field must contain
     */
    public static <T extends Object> void assertFieldValueSet(SearchField f, T... values) {
        if (values.length == 0) {
            Assert.assertNull(f);
            return;
        }
        Assert.assertNotNull(f);
        
        Assert.assertEquals(values.length, f.size());
        
        Set<Object> expected = new HashSet<Object>(Arrays.asList(values));
        Set<Object> actual = new HashSet<Object>();
        for (Iterator<?> iterator = f.iterator(); iterator.hasNext(); ) {
            SearchFieldValue v = (SearchFieldValue) iterator.next();
            actual.add(v.getValue());
        }
        Assert.assertEquals(expected, actual);
    }
}
