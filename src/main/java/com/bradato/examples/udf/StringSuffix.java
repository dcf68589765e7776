/*
 * Implements a user-defined field that takes a string argument and an integer length and emits the
 * last that many characters of each string. configure checks that there are exactly two arguments
 * of those types before evaluate runs.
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
 * Select suffix of string based on given number
 */
public class StringSuffix implements UserDefinedFieldEvaluator{
    public StringSuffix(){
        // Public default constructor
    }

    public void configure(final UserDefinedFieldContext context, final UserDefinedField udf, final ArgumentInfo[] args){
        if (args.length != 2){
            throw new IllegalArgumentException("Expected 2 arguments");
        }

        if (args[0].getType() != SchemaField.Type.STRING){
            throw new IllegalArgumentException("Expected first argument to be a String");
        }

        if (args[1].getType() != SchemaField.Type.INTEGER){
            throw new IllegalArgumentException("Expected second argument to be an integer");
        }
    }

    public void evaluate(final OutputValue output, final InputValue[] inputs){
        int suffixLength = 0;
        // The length is used only when the integer argument holds exactly one value; an empty or
        // multi-valued argument leaves it at 0, which yields empty suffixes.
        if (inputs[1].size() == 1){
            // A number of zero or greater
            suffixLength = Math.max(inputs[1].getInteger(0), 0);
        }

        for (int i = 0; i < inputs[0].size(); i++){
            final String str = inputs[0].getString(i);
            // Example: with length 3, "bradato" gives "ato" while "ab" is returned whole; negative
            // lengths were already clamped to 0 above.
            if (suffixLength < str.length()){
                final String suffixStr = str.substring(str.length()-suffixLength);
                output.addString(suffixStr);
            } else {
                // It covers the whole string, so give them the whole string
                output.addString(str);
            }
        }

    }
}
