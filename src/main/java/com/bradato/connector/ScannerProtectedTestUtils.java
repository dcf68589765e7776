/*
 * Lets any caller run validateConfiguration on a Scanner; Scanners that are not AbstractScanner
 * are passed over without a check.
 */
package com.bradato.connector;

import com.bradato.sdk.BradatoException;

public class ScannerProtectedTestUtils {

    public static void validateConfiguration(Scanner s) throws BradatoException{
        if (s instanceof AbstractScanner){
            ((AbstractScanner)s).validateConfiguration();
        }
    }

}
