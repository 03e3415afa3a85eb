/*
 * Receives an object's attributes by name, one add overload per value type. Each add returns a
 * value of the same type.
 */
package com.bravoria.rosert;

public interface AttributeList {
    public boolean add(String name, boolean value);
    public Object  add(String name, Object value);
    public short   add(String name, short value);
    public long    add(String name, long value);
    public int     add(String name, int value);
    public char    add(String name, char value);
    public byte    add(String name, byte value);
}
