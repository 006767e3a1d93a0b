/*
 * An unchecked exception; IBMJCEFIPS stores one in SelfTest.failure when jar verification fails.
 */
package com.ibm.crypto.fips.provider;

public class FIPSRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FIPSRuntimeException() {
        super();
    }

    public FIPSRuntimeException(String message) {
        super(message);
    }
}
