package com.bravoria.rosert;

/**
 * Exception thrown on attempting an invoke which is not allowed to cross threads.
 */
public class CrossThreadInvokeException extends Exception {
    public CrossThreadInvokeException(ProtocolRole port, int index) {
        // The message names the port and the index where the invoke crossed threads.
        super(port.rtGetPortName() + ": invoke crosses thread boundary at index " + index);
    }
}
