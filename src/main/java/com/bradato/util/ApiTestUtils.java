package com.bradato.util;

import com.bradato.test.KernelTestUtils;

/**
 * Convenience class providing methods useful for test cases.  This class should only be used for 
 * JUnit tests.
 */
public class ApiTestUtils extends KernelTestUtils
{
	/**
	 * Initializes logging for API tests using the log4j-api-test.xml configuration.
	 */
	public static void initializeLogging()
	{
		// Delegates to KernelTestUtils with the API-specific configuration file.
		KernelTestUtils.initializeLogging("api", "log", "log4j-api-test.xml");
	}

}
