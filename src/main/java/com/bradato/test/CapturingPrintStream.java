/*
 * Buffers everything printed to it in memory, so tests can read the output back as UTF-8 text,
 * discard it with clear, or echo it to standard output.
 */
package com.bradato.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Simple utility to hold the output written to the stream since the last clear. 
 *
 */
public class CapturingPrintStream extends PrintStream {

    public CapturingPrintStream() {
        super(new ByteArrayOutputStream());
    }

    public void clear() {
        // Replaces the inherited out field, so getText afterwards returns only later output.
        this.out = new ByteArrayOutputStream();
    }

    public String getText() {
        try {
            return ((ByteArrayOutputStream)out).toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("trouble with utf-8, this is bad");
        }
    }
    
    public void print() {
        System.out.print(getText());
    }
}
