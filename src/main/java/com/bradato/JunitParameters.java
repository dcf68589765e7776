package com.bradato;

import java.util.LinkedList;

/**
 * JunitParameters provides additional functionality for storing Object arrays so that the add method can take a list of elements. 
 */
public class JunitParameters extends LinkedList<Object>{
public JunitParameters() {
	
}

/**
 * @param arg a single object, stored wrapped in a one-element array
 */
@Override
public boolean add(Object arg) {
	// Every list entry is an Object[] row, so a single argument is wrapped to keep rows uniform.
	Object[] args = {arg};
	return super.add(args);
}

public boolean add(Object... args) {
	return super.add(args);
}

}
