package com.bradato.examples.udf;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.fields.UserDefinedField;
import com.bradato.sdk.server.udf.ArgumentInfo;
import com.bradato.sdk.server.udf.InputValue;
import com.bradato.sdk.server.udf.OutputValue;
import com.bradato.sdk.server.udf.UserDefinedFieldContext;
import com.bradato.sdk.server.udf.UserDefinedFieldEvaluator;

/**
 * An evaluator for a UDF that will parse its input to an integer using a given radix if provided.
 *
 * This evaluator demonstrates the use of extra configurable parameters of the UDF
 */
public class RadixParseInteger implements UserDefinedFieldEvaluator {

    /**
     * This default only holds until configure overwrites it with the parameter value.
     */
    int radix = 10;

    public void configure(final UserDefinedFieldContext context,
            final UserDefinedField input, final ArgumentInfo[] args) {
        if (args.length != 1) {
            throw new IllegalArgumentException("Expected 1 argument");
        }
        if (args[0].getType() != SchemaField.Type.STRING) {
            throw new IllegalArgumentException("Expected string argument");
        }
        // Extra "radix" parameter of the UDF, defaulting to 10
        radix = input.getParameter("radix", 10);
    }

    public void evaluate(final OutputValue output, final InputValue[] args) {
        for (int i = 0; i < args[0].size(); i++) {
            try {
                // parseInt also throws for a radix outside 2..36 and for values beyond int range.
                // A bad radix parameter therefore silently drops every value. Example: "ff" with
                // radix 16 gives 255.
                output.addInteger(Integer.parseInt(args[0].getString(i), radix));
            } catch (final NumberFormatException e) {
                // If we didn't parse, just skip to the next value
            }
        }
    }
}
