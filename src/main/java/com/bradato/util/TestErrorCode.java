package com.bradato.util;

import com.bradato.sdk.error.ErrorCode;

/**
 * Subclass of ErrorCode to be used by test cases in order to generate errors
 * without conflicting with codes for live code. 
 * 
 */
public class TestErrorCode extends ErrorCode {

    private static final long serialVersionUID = 3016671364129689377L;
    
    public TestErrorCode() {
        // The code is the current time in milliseconds, so instances created in the same
        // millisecond share a code.
        super("TEST", System.currentTimeMillis());
    }
    protected TestErrorCode(String category, long code) {
        super(category, code);
    }

}
