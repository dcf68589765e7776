package com.bradato.examples.udf;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.fields.UserDefinedField;
import com.bradato.sdk.server.udf.ArgumentInfo;
import com.bradato.sdk.server.udf.InputValue;
import com.bradato.sdk.server.udf.OutputValue;
import com.bradato.sdk.server.udf.UserDefinedFieldContext;
import com.bradato.sdk.server.udf.UserDefinedFieldEvaluator;

/**
 * An evaluator for a UDF that will accept two integer arrays and return the sum of each int from the first array with each int from the second.
 * If the arrays are A=(1,2,3) and B=(2,4) this would result in an array with values
 * (3,5,4,6,5,7).
 */
public class CartesianAddInteger implements UserDefinedFieldEvaluator {

    public void configure(final UserDefinedFieldContext context,
            final UserDefinedField input, final ArgumentInfo[] args) {
        // These checks let evaluate index args[0] and args[1] without testing their count or type.
        if (args.length != 2) {
            throw new IllegalArgumentException("2 arguments required");
        }
        if (args[0].getType() != SchemaField.Type.INTEGER) {
            throw new IllegalArgumentException("integer argument required");
        }
        if (args[1].getType() != SchemaField.Type.INTEGER) {
            throw new IllegalArgumentException("integer argument required");
        }
    }

    public void evaluate(final OutputValue output, final InputValue[] args) {
        // The first array drives the outer loop, which fixes the output order. The output holds
        // size(A) * size(B) values, e.g. 3 * 2 = 6, and is empty if either array is empty.
        for (int i = 0; i < args[0].size(); i++) {
            for (int j = 0; j < args[1].size(); j++) {
                output.addInteger(args[0].getInteger(i) + args[1].getInteger(j));
            }
        }
    }
}
