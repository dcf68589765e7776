/*
 * STAND-IN for the search engine that evaluates user-defined fields, which is not part of this
 * module. Like the engine, it creates the evaluator by class name, configures it with the field's
 * parameters, the context's locale and the arguments' types, evaluates it on the argument values
 * and collects the output values. It indexes and searches nothing.
 */
package com.bradato.stubs;

import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.fields.UserDefinedField;
import com.bradato.sdk.server.udf.ArgumentInfo;
import com.bradato.sdk.server.udf.InputValue;
import com.bradato.sdk.server.udf.OutputValue;
import com.bradato.sdk.server.udf.UserDefinedFieldContext;
import com.bradato.sdk.server.udf.UserDefinedFieldEvaluator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Usage: UdfEngineStub CLASS [-param NAME=VALUE]... [-locale TAG] TYPE:VALUE,VALUE... ...
 * where TYPE is integer or string; the output values are printed one a line.
 */
public class UdfEngineStub implements UserDefinedFieldContext, UserDefinedField, OutputValue {

  private final Locale locale;
  private final Map<String, String> parameters;
  private final List<Object> output = new ArrayList<Object>();

  public UdfEngineStub(Locale locale, Map<String, String> parameters) {
    this.locale = locale;
    this.parameters = parameters;
  }

  /**
   * Creates, configures and evaluates the evaluator.
   *
   * @return the output values
   */
  public List<Object> evaluate(String evaluatorClass, Argument... args) throws Exception {
    UserDefinedFieldEvaluator evaluator = (UserDefinedFieldEvaluator) ReflectionUtils.newInstance(evaluatorClass);
    evaluator.configure(this, this, args);
    evaluator.evaluate(this, args);
    return output;
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public int getParameter(String name, int defaultValue) {
    String value = parameters.get(name);
    return value == null ? defaultValue : Integer.parseInt(value);
  }

  @Override
  public void addInteger(int value) {
    output.add(value);
  }

  @Override
  public void addString(String value) {
    output.add(value);
  }

  /**
   * One argument: its type and its values.
   */
  public static class Argument implements ArgumentInfo, InputValue {
    private final SchemaField.Type type;
    private final List<String> values = new ArrayList<String>();

    /**
     * @param spec TYPE:VALUE,VALUE... (TYPE integer or string; no values after the colon: none)
     */
    public Argument(String spec) {
      String[] typeAndValues = spec.split(":", 2);
      type = SchemaField.Type.valueOf(typeAndValues[0].toUpperCase(Locale.ROOT));
      if (typeAndValues.length == 2 && !typeAndValues[1].isEmpty()) {
        for (String value : typeAndValues[1].split(",")) {
          values.add(value);
        }
      }
    }

    @Override
    public SchemaField.Type getType() {
      return type;
    }

    @Override
    public int size() {
      return values.size();
    }

    @Override
    public int getInteger(int index) {
      return Integer.parseInt(values.get(index));
    }

    @Override
    public String getString(int index) {
      return values.get(index);
    }
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> parameters = new HashMap<String, String>();
    Locale locale = null;
    List<Argument> arguments = new ArrayList<Argument>();
    for (int i = 1; i < args.length; i++) {
      if (args[i].equals("-param")) {
        String[] kv = args[++i].split("=", 2);
        parameters.put(kv[0], kv[1]);
      } else if (args[i].equals("-locale")) {
        locale = Locale.forLanguageTag(args[++i]);
      } else {
        arguments.add(new Argument(args[i]));
      }
    }
    for (Object value : new UdfEngineStub(locale, parameters).evaluate(args[0], arguments.toArray(new Argument[0]))) {
      System.out.println(value);
    }
  }
}
