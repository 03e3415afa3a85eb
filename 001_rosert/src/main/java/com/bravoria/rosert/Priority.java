package com.bravoria.rosert;

/**
	A class whose objects embody message transfer time priorities. In the message transmission
	queue, higher priorities
	are delivered first, superceding lower priority messages even if they were sent earlier; messages with the
	same priority are delivered in their sending order.
**/

public final class Priority {
    /**
     * Values run from 0 to 6, and LEVELS is their count. A lower value is delivered sooner, so
     * Synchronous and System precede Panic.
     */
    static final int SYNCHRONOUS = 0;
    
    static final int LEVELS = 7;
    

    /**
     * Private, so only the seven constants below can exist.
     */
    private Priority(int v) {value = v;}

    // for synchronous port handling
    final static Priority Synchronous = new Priority (SYNCHRONOUS);

    // for internal event handling
    final static Priority System = new Priority (1);

    /** the highest priority **/
    public final static Priority Panic = new Priority (2);
    /** the very high priority **/
    public final static Priority High = new Priority (3);
    /** the high priority **/
    public final static Priority General = new Priority (4);
    /** the low priority **/
    public final static Priority Low = new Priority (5);
    /** the lowest priority **/
    public final static Priority Background = new Priority (6);

    final int  value;

}
