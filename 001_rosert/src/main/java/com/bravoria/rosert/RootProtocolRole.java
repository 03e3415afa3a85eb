package com.bravoria.rosert;

/**
    This class represents the internal representation of the "root" bindable protocol of the
    ROOM virtual machine. Attached binding points (of any multiplicity) raise the signals
    <TT>rtBound</TT> and <TT>rtUnbound</TT> in respond to a capsule binding or unbinding respectively.
**/

public class RootProtocolRole extends ProtocolRole {
    /**
     * Signal indices start at 1. Protocols built on this one number their signals after
     * rtiLast_RootProtocolRole.
     */
    public static final int rti_rtBound = 1;
    public static final int rti_rtUnbound = 2;
    

    public static class Descriptor extends ProtocolRole.Descriptor {
        /**
         * The count of 2 covers indices 1 and 2; any other index is named by the superclass.
         */
        public int rtGetInSignalCount () {return rtiLast_RootProtocolRole;}
        public String rtGetInSignalName (int index) {
            switch (index) {
                case rti_rtBound: return "rtBound";
                case rti_rtUnbound: return "rtUnbound";
                default: return super.rtGetInSignalName (index);
            }
        }
    }
    
    public static final RootProtocolRole.Descriptor rtDescriptor = new RootProtocolRole.Descriptor ();

    /**
     * Last index used here, 2; subclass signals start at 3.
     */
    protected static final int rtiLast_RootProtocolRole = rti_rtUnbound;
    
    protected RootProtocolRole (Capsule owner, int cardinality, int flags) {
        super (owner, cardinality, flags);
    }

    public final InSignal rtBound () {
        return new InSignal (rti_rtBound);
    }
    public final InSignal rtUnbound () {
        return new InSignal (rti_rtUnbound);
    }

    public ProtocolRole.Descriptor rtGetDescriptor() {
        return rtDescriptor;
    }

    /**
     * After the base unbind, a wired port unbinds each index from the highest down to 0. A port
     * that is not wired but registered is deregistered instead.
     */
    final void unbind () {
        super.unbind ();
        if (isWired ()) {
            Controller c = rtGetController ();
            for (int i=cardinality (); --i>=0; )
                unbindAt (i, c);
        }
        else if (isRegistered ()) {
            deregister ();
        }
    }
}
