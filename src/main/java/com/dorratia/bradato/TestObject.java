package com.dorratia.bradato;

/**
 * Its text reflects whichever loader defined this class, so it differs between loading contexts.
 */
public class TestObject
{
    // Describes the class loader that loaded this class
    @Override
    public String toString()
    {
        ClassLoader loader = getClass().getClassLoader();
        return loader.toString();
    }
}
