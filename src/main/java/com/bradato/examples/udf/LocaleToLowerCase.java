package com.bradato.examples.udf;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.fields.UserDefinedField;
import com.bradato.sdk.server.udf.ArgumentInfo;
import com.bradato.sdk.server.udf.InputValue;
import com.bradato.sdk.server.udf.OutputValue;
import com.bradato.sdk.server.udf.UserDefinedFieldContext;
import com.bradato.sdk.server.udf.UserDefinedFieldEvaluator;

import java.util.Locale;

/**
 * An evaluator for a UDF that will translate its input to lower case using the context's locale,
 * defaulting to English.
 */
public class LocaleToLowerCase implements UserDefinedFieldEvaluator {

    Locale locale;

    public void configure(final UserDefinedFieldContext context,
            final UserDefinedField input, final ArgumentInfo[] args) {
        // default to English if there's no locale
        locale = context.getLocale() != null ? context.getLocale() : Locale.ENGLISH;

        // locale is assigned before these checks, so it stays set even if configure throws.
        if (args.length != 1) {
            throw new IllegalArgumentException("expected 1 argument");
        }
        if (args[0].getType() != SchemaField.Type.STRING) {
            throw new IllegalArgumentException("Expected string argument");
        }
    }

    public void evaluate(final OutputValue output, final InputValue[] args) {
        for (int i = 0; i < args[0].size(); i++) {
            // Relies on configure having set locale. Lowering depends on the locale, e.g. the
            // Turkish locale maps "I" to a dotless i.
            output.addString(args[0].getString(i).toLowerCase(locale));
        }
    }
}
