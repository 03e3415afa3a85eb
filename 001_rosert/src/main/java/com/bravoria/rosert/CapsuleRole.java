package com.bravoria.rosert;

/**
 *  Capsule role; immutable descriptor for a capsule "part".
 */
public final class CapsuleRole {
    static public class MissingClassError extends java.lang.Error {
        public MissingClassError(String name) {
            super("Capsule role refers to non-existent class " + name);
        }
    }
    /** Role cardinality; 0, 1, 16, -1 etc
     */
    final int cardinality;
    /**
     * Bit layout is described below; e.g. role id 5, optional and substitutable gives (5 << 3) | 4
     * | 1 = 45.
     */
    private final int properties;
    /** Capsule role defaultClass attribute */
    final Class defaultClass;
    /** Shift of the role id within the properties */
    public static final int IdShift = 3;
    /** Kind value of a role that is neither optional nor plugin */
    public static final int KindFixed = 0;
    /** Kind value of an optional role */
    public static final int KindOptional = 1;
    /** Kind value of a plugin role */
    public static final int KindPlugIn = 2;
    /** Role substitutable attribute is false */
    public static final int NotSubstitutable = 0;
    /** Role substitutable attribute is true */
    public static final int Substitutable = 4;
    //  bit 1-0: 00 (fixed), 01 (optional), 10 (plugin)
    //  bit 2: 1 (substitutable), 0 (not substitutable)
    //  bits from 3 up: role id
    private static final int MaskKind = 3, MaskSubstitutable = 4;

    /**
     *  Construct capsule role descriptor.
     *  @param name               defaultClass class name
     *  @param cardinality        capsule role cardinality; 0, 1, 16, -1 etc
     *  @param properties         bitmask combining role properties
     *  @exception MissingClassError defaultClass class does not exist
     */
    public CapsuleRole(String name, int cardinality, int properties)
        throws MissingClassError {
        this.cardinality = cardinality;
        this.properties = properties;
        try {
            // Failure becomes an Error because the final defaultClass field must be assigned or
            // construction must fail.
            defaultClass = Class.forName(name);
        }
        catch(ClassNotFoundException e) {
            throw new MissingClassError(name);
        }
    }
    
    /**
     *  Return role id.
     */
    public final int getId() {
        // The unsigned shift drops the kind and substitutable bits; 45 gives 5.
        return properties >>> IdShift;
    }

    /**
     *  Return true iff non-optional, non plug-in.
     */
    public final boolean isFixed() {
        // Kind value 3 matches no constant, so with it isFixed, isOptional and isPlugIn are all
        // false.
        return (properties & MaskKind) == KindFixed;
    }
    
    /**
     *  Return true iff role is optional.
     */
    public final boolean isOptional() {
        return (properties & MaskKind) == KindOptional;
    }
    
    /**
     *  Return true iff role is of plug-in kind.
     */
    public final boolean isPlugIn() {
        return (properties & MaskKind) == KindPlugIn;
    }
    
    /**
     *  Return true iff role is substitutable.
     */
    public final boolean isSubstitutable() {
        return (properties & MaskSubstitutable) != 0;
    }
}
