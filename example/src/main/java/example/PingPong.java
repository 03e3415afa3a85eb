/*
 * Defines the two ends of one protocol: Base receives pong and sends ping, Conjugate receives ping
 * and sends pong, each carrying an Integer. A signal sent from one role arrives as the in-signal
 * with the same index on the other, so each role's out index equals the other's in index, and each
 * descriptor names the other as its conjugate. The ping and pong methods only build an OutSignal;
 * the caller sends it with send() or reply().
 */
package example;

import com.bravoria.rosert.*;

/** Protocol of the example: ping(Integer) from the Base role, pong(Integer) back from the Conjugate role. */
public final class PingPong {
    private PingPong() {}

    /** Base role (Pinger): in pong(Integer); out ping(Integer). */
    public static class Base extends RootProtocolRole {
        public static final int rti_pong = rtiLast_RootProtocolRole + 1;
        public static final int rto_ping = rtiLast_RootProtocolRole + 1; // = Conjugate.rti_ping

        public static class Descriptor extends RootProtocolRole.Descriptor {
            /**
             * Indices other than the protocol's own signal get their name and type from the root
             * descriptor.
             */
            public int rtGetInSignalCount() { return 3; }
            public String rtGetInSignalName(int i) { return i == rti_pong ? "pong" : super.rtGetInSignalName(i); }
            public String rtGetInSignalType(int i) { return i == rti_pong ? "java.lang.Integer" : super.rtGetInSignalType(i); }
            /**
             * Looked up at call time, so the two static descriptors can refer to each other
             * whichever class initializes first.
             */
            public ProtocolRole.Descriptor rtGetConjugate() { return Conjugate.rtDescriptor; }
        }
        public static final Descriptor rtDescriptor = new Descriptor();

        public Base(Capsule owner, int cardinality, int flags) { super(owner, cardinality, flags); }
        public ProtocolRole.Descriptor rtGetDescriptor() { return rtDescriptor; }
        public OutSignal ping(Integer n) { return new OutSignal(rto_ping, n); }
    }

    /** Conjugate role (Ponger): in ping(Integer); out pong(Integer). */
    public static class Conjugate extends RootProtocolRole {
        public static final int rti_ping = rtiLast_RootProtocolRole + 1;
        public static final int rto_pong = rtiLast_RootProtocolRole + 1; // = Base.rti_pong

        public static class Descriptor extends RootProtocolRole.Descriptor {
            public int rtGetInSignalCount() { return 3; }
            public String rtGetInSignalName(int i) { return i == rti_ping ? "ping" : super.rtGetInSignalName(i); }
            public String rtGetInSignalType(int i) { return i == rti_ping ? "java.lang.Integer" : super.rtGetInSignalType(i); }
            public ProtocolRole.Descriptor rtGetConjugate() { return Base.rtDescriptor; }
        }
        public static final Descriptor rtDescriptor = new Descriptor();

        public Conjugate(Capsule owner, int cardinality, int flags) { super(owner, cardinality, flags); }
        public ProtocolRole.Descriptor rtGetDescriptor() { return rtDescriptor; }
        public OutSignal pong(Integer n) { return new OutSignal(rto_pong, n); }
    }
}
