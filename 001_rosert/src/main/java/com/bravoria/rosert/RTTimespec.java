/*
 * Holds a time as seconds plus nanoseconds, read from the wall clock at millisecond resolution.
 */
package com.bravoria.rosert;

public class RTTimespec {
    public long tv_sec, tv_nsec;

    public static RTTimespec getclock() { 
	long tmillisec = System.currentTimeMillis();
	long tsec = tmillisec / 1000;
	// For example, 1234 ms gives 1 s and 234000000 ns.
	long tnsec = (tmillisec % 1000) * 1000 * 1000;
	return new RTTimespec(tsec, tnsec);
    }

    public RTTimespec(long sec, long nsec) {
	tv_sec = sec;
	tv_nsec = nsec;
    }
}
