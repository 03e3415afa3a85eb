package com.bravoria.rosert;

/**
 * Interface definition for an extended attribute list. An extended
 * attribute list contains also floating point values for an
 * associated name.
 */
public interface ExtendedAttributeList extends AttributeList {
    /**
     * Adds a floating point value to the set of values that an attribute
     * list contains along with its name.
     * @param name the name of the value.
     * @param value the value associated with the name.
     */
  
    double add(String name, double value);
    /**
     * Adds a floating point value to the set of values that an attribute
     * list contains along with its name.
     * @param name the name of the value.
     * @param value the value associated with the name.
     */
    float add(String name, float value);

}
