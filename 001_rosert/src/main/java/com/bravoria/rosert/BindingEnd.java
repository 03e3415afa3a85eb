/*
 * Pairs a ProtocolRole port with an index. Both are fixed at construction.
 */
package com.bravoria.rosert;

public final class BindingEnd {
    final int          index;
    final ProtocolRole port;

    public BindingEnd(ProtocolRole port, int index) {
        this.port = port;
        this.index = index;
    }
}
