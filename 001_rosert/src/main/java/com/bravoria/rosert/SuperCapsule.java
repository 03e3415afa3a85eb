/*
 * Defines the root capsule that starts the application capsule. On signal 1 of port 0 in state 1
 * it asks its timer for a timeout after 0 ms and enters ready (state 2). When that timeout arrives
 * on port 2, it incarnates applicationClass into its single application role through the frame
 * port and enters running (state 3). The remaining overrides describe its states, that one role
 * and the frame and timer ports to the runtime.
 */
package com.bravoria.rosert;

/**
    This class represents the internal representation of the "root" application capsule.
**/

public class SuperCapsule extends Capsule {

    /**
     * The concrete class comes from applicationClass when incarnating, not from the generic class
     * name given here.
     */
    protected static final CapsuleRole application = new CapsuleRole ("com.bravoria.rosert.Capsule", 1, 5);
    
    protected Frame.Base frame;


    /**
     * Only the class is stored. No instance exists until the ready-state timeout runs
     * rtTransition1_go.
     */
    SuperCapsule(Class applicationCapsuleClass) {
        applicationClass = applicationCapsuleClass;
    }

    protected void rtTransition0_init () {
        // Even a zero delay goes through the timer, so the application is incarnated from a later
        // timeout message, not inside the init transition. A null request is treated as fatal.
        if (timer.informIn (0L)==null)
            throw new UnrecoverableError ("SuperCapsule failed start timer");
    }

    protected void rtTransition1_go () {
        try {
            // Any failure is rethrown as UnrecoverableError, an Error that passes handlers
            // catching only Exception.
            frame.incarnate (application, applicationClass);
        } catch (Exception e) {
            throw new UnrecoverableError ("SuperCapsule: failed to incarnate top application capsule: " + e);
        }
    }

    protected void rtDescribeBehavior (BehaviorInfo bi) {
        super.rtDescribeBehavior (bi);            
        // Ready and running are states 2 and 3, the ids that the two chains enter.
        bi.includeState (2, "ready", 1);
        bi.includeState (3, "running", 1);
    }

    protected int rtGetStateCount () {
        return 3;
    }
    
    protected int rtGetStateDepth () {
        return 1;
    }

    /**
     * Runs on signal 1 of port 0 in state 1 and ends in ready.
     */
    protected void chain0_init () {
        rtChainBegin (1, "init");
        rtTransitionBegin ();
        rtTransition0_init ();
        rtTransitionEnd ();
        rtEnterState (2);
    }

    protected void chain1_go () {
        rtChainBegin (2, "go");
        rtExitState ();
        rtTransitionBegin ();
        rtTransition1_go ();
        rtTransitionEnd ();
        rtEnterState (3);
    }


    /**
     * Dispatch is by state, then port, then signal. Port 2 is the timer, whose timeout is signal
     * 1. Empty defaults fall through into later cases. That is harmless because a message reaching
     * them has already failed its signal==1 test. Unhandled messages in states 2 and 3 are retried
     * as state 1.
     */
    public void rtBehavior (final int signal, final int port, int state) {
        L1: while (true) {
            switch (state) {
                case 1: {
                    switch (port) {
                        case 0: {
                            switch (signal) {
                                case 1: {
                                    chain0_init ();
                                    break L1;
                                }
                                default: {
                                    rtUnexpectedMessage ();
                                    break L1;
                                }
                            }
                        }
                        default: {
                            rtUnexpectedMessage ();
                            break L1;
                        }
                    }
                }
                case 2: {
                    switch (port) {
                        case 0: {
                            switch (signal) {
                                // Signal 1 of port 0 is taken and ignored here, so init never runs
                                // twice.
                                case 1: {
                                    break L1;
                                }
                                default: {
                                }
                            }
                        }
                        case 2: {
                            switch (signal) {
                                case Timing.Base.rti_timeout: {
                                    chain1_go ();
                                    break L1;
                                }
                                default: {
                                }
                            }
                        }
                        default: {
                        }
                    }
                    // Example: signal 2 on port 0 in state 2 passes through the empty defaults,
                    // sets state 1, and then hits rtUnexpectedMessage in case 1.
                    state = 1; continue L1;
                }
                case 3: {
                    switch (port) {
                        case 0: {
                            switch (signal) {
                                case 1: {
                                    break L1;
                                }
                                default: {
                                }
                            }
                        }
                        default: {
                        }
                    }
                    // A further timer timeout in running matches nothing here, so after the retry
                    // as state 1 it is reported as unexpected.
                    state = 1; continue L1;
                }
                default: {
                    // State ids outside 1 to 3 are reported, not retried.
                    rtUnexpectedState ();
                    break L1;
                }
            }
        }
    }

    protected CapsuleRole rtGetCapsuleRole (int roleId) {
        switch (roleId) {
            case 0: return application;
            default: return super.rtGetCapsuleRole (roleId);
        }
    }
    protected String rtGetCapsuleRoleName (int roleId) {
        switch (roleId) {
            case 0: return "application";
            default: return super.rtGetCapsuleRoleName (roleId);
        }
    }

    protected int rtGetConnectorCount (int roleId) {
        switch (roleId) {
            case 0: return 0;
            default: return super.rtGetConnectorCount (roleId);
        }
    }
    protected int rtGetCapsuleRoleCount () {
        return 1;
    }

    protected void rtPreparePorts () {
        super.rtPreparePorts ();
        // Both ports get cardinality 1. The init transition dereferences timer, so it relies on
        // this method having run first.
        frame = new Frame.Base (this, 1, 582);
        timer = new Timing.Base (this, 1, 1094);
    }

    protected void rtEnumeratePorts (PortList pl) {
        super.rtEnumeratePorts (pl);
        pl.add (frame);
        pl.add (timer);
    }

    /**
     * rtBehavior expects timer messages on port 2, the id named "timer" here.
     */
    protected String rtGetPortName (int portId) {
        switch (portId) {
            case 1: return "frame";
            case 2: return "timer";
            default: return super.rtGetPortName (portId);
        }
    }

    protected void rtEnumerateAttributes (AttributeList staticAttrs, ExtendedAttributeList dynamicAttrs) {
        super.rtEnumerateAttributes (staticAttrs, dynamicAttrs);
        // applicationClass is replaced by whatever add returns, so the attribute list can supply
        // the class to incarnate.
        applicationClass = (Class)staticAttrs.add ("applicationClass", applicationClass);
    }

    private Class applicationClass;
    protected Timing.Base timer;
}
