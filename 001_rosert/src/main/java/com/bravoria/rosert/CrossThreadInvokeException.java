package com.bravoria.rosert;

/**
 * Exception thrown on attempting an invoke which is not allowed to cross threads.
 */
public class CrossThreadInvokeException extends Exception {
    public CrossThreadInvokeException(ProtocolRole sap, int target_sat_index) {
        // The message names the port and the index where the invoke crossed threads.
        super(sap.rtGetPortName() + ": invoke crosses thread boundary at index " + target_sat_index);
    }
}
