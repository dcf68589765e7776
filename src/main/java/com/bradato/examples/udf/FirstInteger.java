/*
 * Implements a user-defined field that emits one integer: the first value of the earliest argument
 * that has any values. configure only checks that each argument is an integer, and evaluate scans
 * the arguments in order.
 */
package com.bradato.examples.udf;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.fields.UserDefinedField;
import com.bradato.sdk.server.udf.ArgumentInfo;
import com.bradato.sdk.server.udf.InputValue;
import com.bradato.sdk.server.udf.OutputValue;
import com.bradato.sdk.server.udf.UserDefinedFieldContext;
import com.bradato.sdk.server.udf.UserDefinedFieldEvaluator;

/**
 * An evaluator for a UDF that will return the first integer of the first non-empty argument.
 */
public class FirstInteger implements UserDefinedFieldEvaluator {

    public void configure(final UserDefinedFieldContext context,
            final UserDefinedField input, final ArgumentInfo[] args) {
        // An empty argument list passes this check.
        for (final ArgumentInfo arg : args) {
            if (arg.getType() != SchemaField.Type.INTEGER) {
                throw new IllegalArgumentException("Expected integer argument");
            }
        }
    }

    public void evaluate(final OutputValue output, final InputValue[] args) {
        for (final InputValue arg : args) {
            if (arg.size() == 0) {
                continue;
            }
            output.addInteger(arg.getInteger(0));
            // Returning here limits the output to one value; if every argument is empty, nothing
            // is added.
            return;

        }
    }
}
