package com.bravoria.rosert;

/**
    This class defines the <TT>Timing</TT> protocol / port implementation. Timing is a bindable protocol
    that has one inbound signal <TT>timeout</TT>. Timing objects also implement timing signal services. 
    Unlike the standard signaling communication where the destination is determined by the message sender, 
    timing message senders <I>generate</I> the message, and each timing message is <I>requested</I> 
    on the receiver's side, effectively specifying the delivery destination.
    
    <p>
    Capsule receivers can request timing signals to be delivered at fixed times (either absolute "somewhere in the future", or relative "some amount of time from now") or periodic. In all cases, the sender can specify the message priority and an arbitrary "payload" parameter to be propagated (transparently) to the ensuing 
    non-null <TT>timeout</TT> message.
**/
public final class Timing {


    /**
        The protocol role (for capsule use).
    **/
    public static final class Base extends ProtocolRole {
        /**
         * Index of the only inbound signal; its payload is a java.lang.Object.
         */
        public static final int rti_timeout = 1;

        /**
            Nested class definition of the incoming signal.
        **/
        public static final class Descriptor extends ProtocolRole.Descriptor {
            public int rtGetInSignalCount () {return 1;}
            public String rtGetInSignalName (int index) {
                switch (index) {
                    case rti_timeout: return "timeout";
                    default: return super.rtGetInSignalName (index);
                }
            }
            public String rtGetInSignalType (int index) {
                switch (index) {
                    case rti_timeout: return "java.lang.Object";
                    default: return super.rtGetInSignalType (index);
                }
            }
        }

        /**
            Descriptor for timing receive-side.
        **/
        public static final Descriptor rtDescriptor = new Descriptor ();
        /**
            The head of a linked list of outstanding requests (maintained only for owner use)
        **/
        Request outstanding;

        /**
            Timing descriptor
        **/
        public ProtocolRole.Descriptor rtGetDescriptor () { return rtDescriptor; }

        protected static final int rtiLast_Timing = rti_timeout;
        
        public Base (Capsule owner, int cardinality, int flags) {
            super (owner, cardinality, flags);
        }
        /**
            Factory method absoluteTime - used to create new timing signal requests to be triggered at a specific (wall clock) time
            @param msec       the trigger time given in terms of milliseconds past Jan 1 1970 GMT.
            @return           the timing request
        **/
        public Request informAt (long msec) {
            // Overloads without them default to a null payload and General priority.
            return informAt (msec, null, Priority.General);
        }
        /**
            Factory method absoluteTime - used to create new timing signal requests to be triggered at a specific (wall clock) time
            @param msec       the trigger time given in terms of milliseconds past Jan 1 1970 GMT.
            @param message    the transparent object to be piggy-backed
            @return           the timing request
        **/
        public Request informAt (long msec, Object message) {
            return informAt (msec, message, Priority.General);
        }
        /**
            Factory method absoluteTime - used to create new timing signal requests to be triggered at a specific (wall clock) time
            @param msec       the trigger time given in terms of milliseconds past Jan 1 1970 GMT.
            @param message    the transparent object to be piggy-backed
            @param p          the priority level of the message
            @return           the timing request
        **/
        public Request informAt (long msec, Object message, Priority p) {
            // Repeat interval 0 marks a one-shot request.
            return new Request (this, msec, 0, message, p);
        }

        /**
            Factory method runningTime - used to create new timing signal requests to be triggered periodically (and indefinitely) at the specified interval
            @param msec       the repeat interval in milliseconds
            @return           the timing request
        **/
        public Request informEvery (long msec) {
            return informEvery (msec, null, Priority.General);
        }
        /**
            Factory method runningTime - used to create new timing signal requests to be triggered periodically (and indefinitely) at the specified interval
            @param msec       the repeat interval in milliseconds
            @param message    the transparent object to be piggy-backed
            @return           the timing request
        **/
        public Request informEvery (long msec, Object message) {
            return informEvery (msec, message, Priority.General);
        }
        /**
            Factory method runningTime - used to create new timing signal requests to be triggered periodically (and indefinitely) at the specified interval
            @param msec       the repeat interval in milliseconds
            @param message    the transparent object to be piggy-backed
            @param p          the priority level of the message
            @return           the timing request
        **/
        public Request informEvery (long msec, Object message, Priority p) {
            // First expiry is one interval from now: 500 ms asked at time T fires at T+500, then
            // T+1000 and onward.
            return new Request (this, (System.currentTimeMillis()+msec), msec, message, p);
        }
        /**
            Factory method relativeTime - used to create new timing signal requests to be triggered once at the specified delta from now.
            @param msec       the delay from now in milliseconds
            @return           the timing request
        **/
        public Request informIn (long msec) {
            return informIn (msec, null, Priority.General);
        }
        /**
            Factory method relativeTime - used to create new timing signal requests to be triggered once at the specified delta from now.
            @param msec       the delay from now in milliseconds
            @param message    the transparent object to be piggy-backed
            @return           the timing request
        **/
        public Request informIn (long msec, Object message) {
            return informIn (msec, message, Priority.General);
        }
        /**
            Factory method relativeTime - used to create new timing signal requests to be triggered once at the specified delta from now.
            @param msec       the delay from now in milliseconds
            @param message    the transparent object to be piggy-backed
            @param p          the priority level of the message
            @return           the timing request
        **/
        public Request informIn (long msec, Object message, Priority p) {
            // One-shot at now plus msec; informIn(0) is due at once.
            return new Request (this, (System.currentTimeMillis()+msec), 0, message, p);
        }
        /**
            Timing.cancel (request) -- cancels a messages already requested 
            @param request      the request to cancel
        **/   
        public boolean cancelTimer (Request request) {
            // False if the request already fired or was cancelled; only a real cancellation is
            // reported to the application.
            if (!request.cancel ()) return false;
            rtGetOwner ().rtGetController ().getApplication ().eventCancelTimer (this);
            return true;
        }

        /**
            Creates the incoming timeout signal.
            @return             the incoming signal
        **/
        public InSignal timeout () {
            return new InSignal (rti_timeout);
        }

        /**
            Gets the number of missed repetitions for runningTime requests.
            @param request            the request
            @return             the number missed repetitions
        **/
        public int timeouts (Request request) {
            return request.timeouts ();
        }

        /**
         * cancel() unlinks the head each time, so the loop advances until the ring is empty. The
         * controller lock keeps handle() from firing a request while the list is emptied.
         */
        void unbind () {
            super.unbind ();
            if (outstanding != null) {
                Controller c = rtGetController ();
                synchronized (c) {
                    while (outstanding != null)
                        outstanding.cancel ();
                }
            }
        }
    }

    public static final class Request extends Controller.Event {
        /**
         * Requests of one port form a circular doubly linked ring headed by port.outstanding. A
         * new request is linked in before the head, at the tail. When the ring is empty it becomes
         * the head and links only to itself.
         */
        Request (Base port, long expireTime, long repeatInterval, Object message, Priority priority) {
            Controller c = controller = port.rtGetController ();
            this.expireTime = expireTime;
            this.repeatInterval = repeatInterval;
            this.message = new Capsule.Message (port, 0, Base.rti_timeout, priority, message, Capsule.Message.CanDefer);
            
            synchronized (c) {
                Request head = port.outstanding;
                if (head == null)
                    head = port.outstanding = prev = this;
                prev = head.prev;
                next = head;
                prev.next = this;
                head.prev = this;
                c.timeout (this);
            }
        }
        /**
         * message null marks a finished request. It is checked again under the lock because
         * handle() may clear it.
         */
        boolean cancel () {
            if (message == null)
                return false;
            synchronized (controller) {
                if (message == null)
                    return false;
                disconnect ();
                controller.untimeout (this);
                missedIntervals = 0;
                message = null;
            }
            return true;
        }
        /**
         * Unlinks from the ring. If this was the head, the head moves to next, or to null when
         * this was alone. Afterwards the request links only to itself.
         */
        void disconnect () {
            Base port = (Base)message.getPort ();
            if (port.outstanding == this)
                port.outstanding = this == next ? null : next;
            prev.next = next;
            next.prev = prev;
            next = prev = this;
        }

        /**
         * The message is taken under the lock but handled after it is released, so the lock is not
         * held during delivery.
         */
        void handle () {
            Controller.Event m;
            
            synchronized (controller) {
                if ((m = message) == null)
                    return;
            
                if (repeatInterval == 0) {
                    disconnect ();
                    message = null;
                } else {
                    long now = System.currentTimeMillis ();
                    // With expireTime 1000, interval 100 and now 1250, lapse is 3, the next expiry
                    // 1300 and timeouts() 2. The next expiry is always later than now.
                    long lapse = (now - expireTime)/repeatInterval + 1;
                    // Clamped so a very long delay does not overflow the int.
                    missedIntervals = lapse < 0x7fffffffL ? (int)lapse : 0x7fffffff;
                    expireTime += lapse * repeatInterval;
                
                    // Periodic requests are re-armed before the message is handled.
                    controller.timeout (this);
                }
            }
            m.handle ();
        }
        
        /**
         * Queues this request to the controller at its message priority.
         */
        void timeout () {
            controller.receive (this, message.getPriority (), controller);
        }

        /**
         * 0 when on time; -1 for a one-shot request or after cancel, since missedIntervals is then
         * 0.
         */
        int timeouts () {
            return missedIntervals-1;
        }
        
        /**
         * Index of this request in the List heap array, updated on every move so remove() needs no
         * search.
         */
        private int heapIndex;
        private long expireTime, repeatInterval;
        private int missedIntervals;
        private Controller controller;
        private Request next, prev;
        private Capsule.Message message;

        /**
         * Array binary heap ordered by earliest expireTime; children of slot i are at 2i+1 and
         * 2i+2.
         */
        static final class List {
            private Request[] requests;
            private int used;
            
            /**
             * used drops before each cancel. A remove() of that entry then finds its heapIndex not
             * below used and does nothing.
             */
            void cancelAll () {
                while (used > 0)
                    requests[--used].cancel ();
            }

            /**
             * Fires every request due at or before now, earliest first, and reports whether any
             * fired.
             */
            boolean expire (long now) {
                boolean hit = false;
                while (used > 0) {
                    Request f = requests[0];
                    if (f.expireTime > now) break;
                    remove (f);
                    f.timeout ();
                    hit = true;
                }
                return hit;
            }
            
            /**
             * 0 when empty.
             */
            long headTime () {
                return used <= 0 ? 0 : requests[0].expireTime;
            }
            
            /**
             * Grows by 32 slots when full. Returns true only when the new request becomes the
             * root, the earliest expiry. A request with an equal time does not rise above an
             * existing one.
             */
            boolean insert (Request f) {
                int sz = requests != null ? requests.length : 0;
            
                if (used >= sz) {
                    Request[] m = new Request[sz += 32];
                    if (used != 0)
                        System.arraycopy (requests, 0, m, 0, used);
                    requests = m;
                }

                requests[f.heapIndex = used++] = f;

                for (int ix = f.heapIndex; ix != 0; ) {
                    // Parent slot, e.g. slot 5 has parent 2.
                    int pr = (ix-1) >>> 1;
                    Request e = requests[pr];
                    if (f.expireTime >= e.expireTime)
                        return false;
                    requests[f.heapIndex = pr] = f;
                    requests[e.heapIndex = ix] = e;
                    ix = pr;
                }
                return true;
            }
            
            void remove (Request p) {
                int targ = p.heapIndex;
                // A request not held in this heap is ignored.
                if (targ >= used || requests[targ] != p) return;

                // The last entry fills the hole and then moves up or down to restore order.
                Request f = requests[--used];
                requests[f.heapIndex = targ] = f;
                
                // sift up first; only sift down if the moved entry did not rise
                boolean rose = false;
                while (targ != 0) {
                    int pr = (targ-1) >>> 1;
                    Request e = requests[pr];
                    if (f.expireTime >= e.expireTime)
                        break;
                    
                    requests[f.heapIndex = pr] = f;
                    requests[e.heapIndex = targ] = e;
                    targ = pr;
                    rose = true;
                }

                if (!rose) {
                    int cr;
                    // Takes the earlier child, the right one on ties, and stops once the moved
                    // entry is no later.
                    while ((cr = (targ << 1) + 1) < used) {
                        Request chi = requests[cr];
                        int crp = cr+1;
                        if (crp < used) {
                            Request alt = requests[crp];
                            if (alt.expireTime <= chi.expireTime) {
                                cr = crp; chi = alt;
                            }
                        }
                        if (f.expireTime <= chi.expireTime) break;
                        requests[f.heapIndex = cr] = f;
                        requests[chi.heapIndex = targ] = chi;
                        targ = cr; 
                    }
                }
            }
        }
    }

    /**
     * Timing only groups Base and Request and has no instances.
     */
    private Timing () {}
}
