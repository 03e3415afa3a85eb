/*
 * Extends Application so that its event callbacks record what just happened in a per-thread
 * ThreadInfo and then call an empty static hook (breakEffect, breakPortEvent, breakStructure,
 * breakNewController, breakInHelperThread), where a debugger can stop and read the record back as
 * strings through the debug* methods. Breakpoints live in static BreakVectors indexed by state
 * vertex, chain id or port id, and each slot holds BreakTest objects that decide whether the
 * current capsule and event match. Port tests for an instance id are also kept in
 * pendingInstanceBreakpoints, so they are attached when a capsule with that id is incarnated and
 * detached when it is destroyed. Stepping uses two limits: a shared one that step, debugSuspend
 * and debugResume set and runControl hands to the calling thread, and a per-thread one that
 * setState reads to mark a stop as StepEnd. Instance ids are slash-separated role paths built by
 * ThreadInfo.appendId and resolved again by findCapsule.
 */
package com.bravoria.rosert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the instrumented application class used when debugging. It overrides
 * the event() methods of Application in order to report state changes, port
 * events and structural changes, and to support breakpoints, stepping and
 * tracing. The main method sets up the application together with an
 * instrumentation helper controller.
 */
public final class InstrumentedApplication extends Application
{
    /**
     * Decides whether a breakpoint matches. The capsule argument is the capsule the event happens
     * in; data is a PortTestData for port tests, the transition name for transition tests, and
     * null for state tests.
     */
    private interface BreakTest
    {
        public boolean appliesTo(Capsule capsule, Object data);
    }

    /**
     * Holds breakpoint tests grouped by an integer slot (a vertex, chain id or port id), so a hit
     * check scans only the tests for that one id. The methods synchronize on the vector, so an add
     * or remove made on one thread is seen whole by includes on another.
     */
    private static final class BreakVector
    {
        /**
         * Null until the first add and again after the last test is removed; otherwise its length
         * is one past the highest slot that holds a set, because emptied sets are nulled and a
         * trailing null slot is trimmed.
         */
        private Set[] tests = null;

        BreakVector()
        {
        }

        /**
         * Grows the array to slot + 1 slots when needed; slot k holds the tests for state, vertex
         * or port id k. Adding a test equal to one already in the slot keeps the existing one,
         * because HashSet.add does not replace.
         */
        synchronized void add(BreakTest test, int slot)
        {
            Set[] vector = tests;
            if(vector == null)
            {
                // On the first add the array is sized just large enough to reach this slot.
                tests = vector = new Set[slot + 1];
            }
            else
            {
                int n = vector.length;
                if(slot >= n)
                {
                    // Copies the n existing slots into a longer array; e.g. length 3 and slot 5
                    // give a new array of length 6 whose slots 3 to 5 start empty.
                    System.arraycopy(vector, 0, tests = vector = new Set[slot + 1], 0, n);
                }
            }

            Set set = vector[slot];
            if(set == null)
            {
                set = new HashSet(1);
                vector[slot] = set;
            }

            set.add(test);
        }

        /**
         * A slot of 0 or below never matches, even if a test was added under it. Returns true at
         * the first test in the slot that applies.
         */
        synchronized boolean includes(int slot, Capsule capsule, Object data)
        {
            Set[] vector = tests;
            // An id past the end of the array has no tests, so it returns false instead of
            // indexing out of range.
            if(vector == null || slot <= 0 || slot >= vector.length)
                return false;

            Set set = vector[slot];
            if(set == null || set.isEmpty())
                return false;

            for(Iterator iterator = set.iterator(); iterator.hasNext();)
            {
                BreakTest test = (BreakTest)iterator.next();
                if(test.appliesTo(capsule, data))
                    return true;
            }

            return false;
        }

        synchronized void remove(BreakTest test, int slot)
        {
            Set[] vector = tests;
            if(vector == null)
                return;

            int n = vector.length;
            if(slot >= n)
                return;

            Set set = vector[slot];
            if(set == null)
                return;

            // set.remove relies on the test's equals, so for a PortTest only instance id, port
            // name and direction have to match the stored test.
            if(!set.remove(test))
                return;

            if(!set.isEmpty())
                return;

            vector[slot] = null;

            // Clearing a slot other than the last leaves the length unchanged, and the last slot
            // stays non-null.
            if(slot != n - 1)
                return;

            // Shrink the vector down to the last non-empty slot.
            for(int i = slot; ; --i)
            {
                // Walks down from the removed slot to the nearest lower slot that still holds a
                // set. E.g. with length 5, removing slot 4 while slots 3 and 2 are empty and slot
                // 1 is not yields an array of length 2. Reaching 0 means every lower slot is
                // empty, so the field returns to null.
                if(i == 0)
                {
                    tests = null;
                    return;
                }
                if(vector[i - 1] != null)
                {
                    System.arraycopy(vector, 0, tests = new Set[i], 0, i);
                    return;
                }
            }
        }
    }

    /**
     * Leading character of the getFrameInfo string, naming the structural change that
     * eventDestroy, eventIncarnate, eventPlugIn or eventUnplug reported.
     */
    private interface FrameEvent
    {
        public static final char Destroy = 'D';
        public static final char Incarnate = 'I';
        public static final char Plugin = 'P';
        public static final char Unplug = 'U';
    }

    /**
     * Event that main queues on the helper controller; its handle calls the empty
     * breakInHelperThread hook so the debugger can stop in that controller's thread.
     */
    private static final class HelperAnnouncement extends Controller.Event
    {
        HelperAnnouncement()
        {
        }

        void handle()
        {
            breakInHelperThread();
        }
    }

    /**
     * Breakpoint remembered by instance id, so it can be attached whenever a capsule with that id
     * is incarnated and detached when it is destroyed. createRealBreakTest returns null on success
     * or an error message.
     */
    private interface IPendingBreakTest
    {
        public String createRealBreakTest();

        public void removeRealBreakTest();
    }

    /**
     * Appends one ';multiplicity/name' entry per call to the shared buffer; getFrameInfo calls it
     * directly for capsule roles and, as a PortList, for the ports that rtEnumeratePorts hands it.
     * E.g. a port of cardinality 3 named p appends ';3/p'.
     */
    private static final class InfoCollector implements Capsule.PortList
    {
        private final StringBuffer buffer;

        InfoCollector(StringBuffer buffer)
        {
            super();
            this.buffer = buffer;
        }

        void add(int multiplicity, String name)
        {
            buffer.append(';');
            buffer.append(multiplicity);
            buffer.append('/');
            buffer.append(name);
        }

        // Implements Capsule.PortList.add(ProtocolRole)
        public void add(ProtocolRole role)
        {
            add(role.cardinality(), role.rtGetPortName());
        }
    }

    /**
     * Where in a state machine step the thread is, written into getSuspendInfo. Upper-case letters
     * mark the point before an entry, exit, transition or receive, and lower-case letters the
     * point after an entry, exit or transition.
     */
    private interface Location
    {
        public static final char AfterEntry = 'i';
        public static final char AfterExit = 'x';
        public static final char AfterTransition = 't';
        public static final char BeforeEntry = 'I';
        public static final char BeforeExit = 'X';
        public static final char BeforeReceive = 'R';
        public static final char BeforeTransition = 'T';
    }

    /**
     * Sent by registerController. Its handle runs getInfo on the thread that handles it, so the
     * controller is stored in that thread's ThreadInfo, where getApplication and debugInject read
     * it later.
     */
    private static final class NewControllerEvent extends Controller.Event
    {
        private final Controller controller;

        NewControllerEvent(Controller controller)
        {
            this.controller = controller;
        }

        void handle()
        {
            getInfo().newController(controller);
        }
    }

    /**
     * Port test kept in pendingInstanceBreakpoints. It holds no port (the super constructor gets
     * null), so it can outlive the capsule; realTest is the installed PortTest bound to an actual
     * port, set by createRealBreakTest or by the copying constructor.
     */
    private static final class PendingPortTest extends PortTest implements IPendingBreakTest
    {
        private PortTest realTest = null;

        /**
         * This form needs a non-null realTest. It copies realTest's instance, port, ranges,
         * signals and direction, so a later incarnation with the same id can install it again.
         */
        PendingPortTest(PortTest realTest)
        {
            this(realTest.instanceId, realTest.portName, realTest.portRanges, realTest.signalNames, realTest.direction);
            this.realTest = realTest;
        }

        PendingPortTest(String instanceId, String portName, int[] portRanges, String[] signalNames, char direction)
        {
            super(instanceId, portName, portRanges, null, signalNames, direction);
        }

        /**
         * Looks up the instance and port now and installs the test, a trace (UNKNOWN direction) in
         * traceBreakpoints and any other in portBreakpoints. Returns the error text, or null on
         * success.
         */
        public String createRealBreakTest()
        {
            try
            {
                // createAndAddPortTest also records a PendingPortTest for the same instance, port
                // and direction. When called from installPendingBreakpoints, that set already
                // holds an equal entry, so the add leaves the set it is iterating unchanged. Only
                // debugInstallTraceBreakpoint installs UNKNOWN-direction tests, hence the choice
                // of vector.
                realTest = InstrumentedApplication.createAndAddPortTest(null, instanceId, portName, portRanges, signalNames, direction, direction == SignalDirection.UNKNOWN ? InstrumentedApplication.traceBreakpoints : InstrumentedApplication.portBreakpoints);
            }
            catch(IllegalArgumentException e)
            {
                if(InstrumentedApplication.DEBUG)
                    e.printStackTrace();
                return e.getLocalizedMessage();
            }

            return null;
        }

        /**
         * Equality and hashing go through realTest once it is set and through the PortTest fields
         * otherwise. Both compare only instance id, port name and direction, so a probe built with
         * null ranges and signals, as debugRemovePortBreakpoint builds one, still finds the stored
         * entry.
         */
        public boolean equals(Object o)
        {
            if(realTest != null)
                return realTest.equals(o);

            return (super.equals(o));
        }

        public int hashCode()
        {
            if(realTest != null)
                return realTest.hashCode();

            return super.hashCode();
        }

        public void removeRealBreakTest()
        {
            if(realTest == null)
                return;

            BreakVector vector;
            if(realTest.direction == SignalDirection.UNKNOWN)
                vector = traceBreakpoints;
            else
                vector = portBreakpoints;

            // Every PortTest used as realTest was built with a looked-up port, so this id is the
            // slot the test was added under.
            vector.remove(realTest, realTest.port.rtGetId());
        }
    }

    /**
     * PortList visitor that remembers a port whose name equals the wanted one. If several match,
     * the last one enumerated wins; found stays null when none does.
     */
    private static final class PortFinder implements Capsule.PortList
    {
        private final String name;
        ProtocolRole found = null;

        PortFinder(String name)
        {
            this.name = name;
        }

        // Implements Capsule.PortList.add(ProtocolRole)
        public void add(ProtocolRole role)
        {
            if(role.rtGetPortName().equals(name))
                found = role;
        }
    }

    /**
     * Matches a port event of one capsule instance on one named port, optionally limited by
     * direction, index ranges and signal names. port is the bound ProtocolRole whose id served as
     * the vector slot; it plays no part in matching, equality or hashing.
     */
    private static class PortTest implements BreakTest
    {
        private final static int PRIME = 37;
        final String instanceId;
        final char direction;
        final ProtocolRole port;
        final String portName;
        /**
         * Flat list of inclusive index pairs {low0, high0, low1, high1, ...} from decodeRanges;
         * null accepts every index.
         */
        final int[] portRanges;
        /**
         * Null accepts any signal.
         */
        final String[] signalNames;

        PortTest(String instanceId, String portName, int[] portRanges, ProtocolRole port, String[] signalNames, char direction)
        {
            this.direction = direction;
            this.instanceId = instanceId;
            this.port = port;
            this.portName = portName;
            this.portRanges = portRanges;
            this.signalNames = signalNames;
        }

        public boolean appliesTo(Capsule capsule, Object data)
        {
            if(!(data instanceof PortTestData))
                return false;

            PortTestData event = (PortTestData)data;

            // UNKNOWN, used by trace tests, accepts both directions.
            if(direction != SignalDirection.UNKNOWN && direction != event.direction)
                return false;
            // E.g. ranges {0, 2, 5, 5}: index 5 fails the first pair, passes the second and breaks
            // out; index 3 fails both, so i ends at 4 and the test does not apply.
            if(portRanges != null)
            {
                int index = event.portIndex;
                int i;
                for(i = 0; i < portRanges.length; i += 2)
                    if(portRanges[i] <= index && index <= portRanges[i + 1])
                        break;

                if(i >= portRanges.length)
                    return false;
            }

            if(!portName.equals(event.portName))
                return false;

            // getCapsuleId rebuilds the capsule's path by walking its parents, so this check runs
            // after the plain field comparisons.
            if(!instanceId.equals(ThreadInfo.getCapsuleId(capsule)))
                return false;

            if(signalNames == null)
                return true;

            String signalName = event.signalName;
            for(int i = 0; i < signalNames.length; ++i)
            {
                if(signalNames[i].equals(signalName))
                    return true;
            }

            return false;
        }

        /**
         * Ignores port, ranges and signals. A second install for the same instance, port and
         * direction with other ranges or signals therefore counts as a duplicate in BreakVector's
         * HashSet, which keeps the first test.
         */
        public boolean equals(Object o)
        {
            if(o == this)
                return true;

            if(!(o instanceof PortTest))
                return false;

            PortTest other = (PortTest)o;
            if(direction != other.direction || !instanceId.equals(other.instanceId))
                return false;

            return portName.equals(other.portName);
        }

        /**
         * Uses the same three fields as equals: PRIME times the XOR of the two string hashes, plus
         * the direction character.
         */
        public int hashCode()
        {
            int result = instanceId.hashCode() ^ portName.hashCode();
            result = PRIME * result + direction;
            return result;
        }
    }

    /**
     * Snapshot of one port event, built before the break tests run and passed to them as the data
     * argument.
     */
    private static final class PortTestData
    {
        final char direction;
        final int portIndex;
        final String portName;
        final String signalName;

        PortTestData(String portName, int portIndex, String signalName, char direction)
        {
            this.direction = direction;
            this.portIndex = portIndex;
            this.portName = portName;
            this.signalName = signalName;
        }
    }

    /**
     * Why the thread is at a hook: a matching breakpoint, the end of a step, or a plain report. It
     * is written into the port event and suspend strings.
     */
    private interface Reason
    {
        public static final char Breakpoint = 'B';
        public static final char Report = 'R';
        public static final char StepEnd = 'S';
    }

    /**
     * Direction of a port event; UNKNOWN marks trace tests, which accept either direction.
     */
    private interface SignalDirection
    {
        public static final char IN = 'I';
        public static final char OUT = 'O';
        public static final char UNKNOWN = '?';
    }

    /**
     * Matches any capsule that is an instance of the named class, subclasses included; the vertex
     * itself is the vector slot, so the test needs no data. Class.forName throws
     * ClassNotFoundException for an unknown name, and the install and remove methods then do
     * nothing.
     */
    private static final class StateTest implements BreakTest
    {
        private final Class targetClass;

        StateTest(String targetClassName) throws ClassNotFoundException
        {
            targetClass = Class.forName(targetClassName);
        }

        public boolean appliesTo(Capsule capsule, Object data)
        {
            return targetClass.isInstance(capsule);
        }

        public boolean equals(Object other)
        {
            if(other == this)
                return true;
            if(other instanceof StateTest)
            {
                StateTest that = (StateTest)other;
                return targetClass.equals(that.targetClass);
            }
            return false;
        }

        public int hashCode()
        {
            return targetClass.hashCode();
        }
    }

    /**
     * Step limits. NoLimit lets the thread run on; None makes the next before-exit, before-entry
     * or before-transition location report StepEnd; OneEffect turns into None when the current
     * entry, exit or transition ends; OneEvent is not changed by consumeStepEffect and lasts until
     * the next runControl.
     */
    private interface Step
    {
        public static final int NoLimit = -1;
        public static final int None = 0;
        public static final int OneEffect = 1;
        public static final int OneEvent = 2;
    }

    /**
     * Per-thread record of the last reported event, read back by the debug* getters on the same
     * thread. Each event method sets only the fields its event concerns, so the other fields keep
     * values from earlier events.
     */
    private static final class ThreadInfo
    {
        /**
         * Shared by all threads; class names compared against rtGetClassName by isFiltered.
         */
        private static final Set filteredClasses = Collections.synchronizedSet(new HashSet());

        static void addFilteredClass(String className)
        {
            filteredClasses.add(className);
        }

        /**
         * Writes the capsule's id by recursing to the root first, and returns how deep the capsule
         * sits: 0 for the root, which writes nothing, 1 for its direct child, which writes only
         * '/', and 2 below that. E.g. root, child A, B at index 0 under A, C at index 2 under B
         * gives '/B/C.2': A leaves '/', B adds 'B' with no separator after a 1, and C adds '/C.2'.
         */
        static int appendId(StringBuffer buffer, Capsule capsule)
        {
            Capsule parent = capsule.parent;
            if(parent == null)
                return 0;

            int n = appendId(buffer, parent);
            switch(n)
            {
                case 0:
                    // The top-level child only contributes the leading separator.
                    buffer.append('/');
                    return 1;

                case 2:
                    buffer.append('/');
                    break;
            }

            buffer.append(Capsule.DebugUtility.getRoleName(capsule));

            int index = Capsule.DebugUtility.getIndex(capsule);
            // Index 0 is left out, so the first instance of a role is just its role name;
            // findCapsule reads a missing index as 0.
            if(index != 0)
            {
                buffer.append('.');
                buffer.append(index);
            }
            return 2;
        }

        static String getCapsuleId(Capsule capsule)
        {
            StringBuffer buffer = new StringBuffer();
            appendId(buffer, capsule);
            return buffer.toString();
        }

        /**
         * Capsule the last event was about; changed through setCapsule so the cached className
         * stays in step with it.
         */
        private Capsule capsule = null;
        private String className = null;
        private Controller controller = null;
        private char location = '?';
        private int portIndex = 0;
        private String portName = null;
        private Priority priority = null;
        private char reason = Reason.Report;
        /**
         * One of the FrameEvent characters; '\0' until the first structural event on this thread.
         */
        private char roleChange = '\0';
        private int roleIndex = 0;
        private Capsule roleInstance = null;
        private String roleName = null;
        private String signal = null;
        private char signalDirection = SignalDirection.UNKNOWN;
        private int sourceVertex = 0;
        private int stateId = 0;
        /**
         * This thread's step limit, set by runControl, step and debugResume and read by setState.
         */
        private int stepLimit = Step.None;
        private long time = 0;
        private String transitionName = null;

        ThreadInfo()
        {
        }

        /**
         * Called when an entry, exit or transition ends, before the after-location is recorded. A
         * OneEffect step is then used up, so the next before-location reports StepEnd; other
         * limits are left alone.
         */
        void consumeStepEffect()
        {
            if(stepLimit == Step.OneEffect)
                stepLimit = Step.None;
        }

        /**
         * Null when this thread has no controller yet, that is before a NewControllerEvent was
         * handled on it, or when the controller's application is not an InstrumentedApplication;
         * findCapsule then finds nothing, and step, debugSuspend and debugResume leave the shared
         * limit unchanged.
         */
        InstrumentedApplication getApplication()
        {
            if(controller != null)
            {
                Application app = controller.getApplication();
                if(app instanceof InstrumentedApplication)
                    return (InstrumentedApplication)app;
            }
            return null;
        }

        String getCapsuleId()
        {
            return getCapsuleId(capsule);
        }

        /**
         * Returns the Capsule's class name.
         */
        String getClassName()
        {
            if(className == null)
                className = capsule.rtGetClassName();
            return className;
        }

        Controller getController()
        {
            return controller;
        }

        String getControllerClassName()
        {
            return controller.getClass().getName();
        }

        String getControllerName()
        {
            return Controller.DebugUtility.getName(controller);
        }

        /**
         * Format: change character, id of the current capsule (the incarnator for structural
         * events), then ';' role name ';' index. For an incarnation it adds ';' class name, one
         * ';cardinality/name' per capsule role, a bare ';', then one ';cardinality/name' per port,
         * so after the last role two ';' in a row separate roles from ports.
         */
        String getFrameInfo()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(roleChange);
            appendId(buffer, capsule);
            buffer.append(';');
            buffer.append(roleName);
            buffer.append(';');
            buffer.append(roleIndex);
            if(roleChange == FrameEvent.Incarnate && roleInstance != null)
            {
                buffer.append(';');
                buffer.append(roleInstance.rtGetClassName());
                InfoCollector info = new InfoCollector(buffer);
                int n = roleInstance.rtGetCapsuleRoleCount();
                // Stops at the first role index without a CapsuleRole, so roles after it are not
                // listed.
                for(int i = 0; i < n; i++)
                {
                    CapsuleRole role = roleInstance.rtGetCapsuleRole(i);
                    if(role == null)
                        break;
                    info.add(role.cardinality, roleInstance.rtGetCapsuleRoleName(i));
                }
                buffer.append(';');
                roleInstance.rtEnumeratePorts(info);
            }
            // Cleared after reading, so only the first call after an incarnation writes the
            // detailed part.
            roleInstance = null;
            return buffer.toString();
        }

        /**
         * Format: reason, direction and a priority digit as three leading characters, then the
         * capsule id, and ';'-separated port name, port index, milliseconds since the application
         * started, and signal name. E.g. a traced receive starts with 'RI' followed by the digit.
         */
        String getPortEventInfo()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(reason);
            buffer.append(signalDirection);
            buffer.append((char)('0' + priority.value));
            appendId(buffer, capsule);
            buffer.append(';');
            buffer.append(portName);
            buffer.append(';');
            buffer.append(portIndex);
            buffer.append(';');
            buffer.append(time);
            buffer.append(';');
            buffer.append(signal);
            return buffer.toString();
        }

        /**
         * Format: class name ';' id ';' then reason, location and state id run together; only
         * transition locations append ';' source vertex ';' transition name. E.g. a breakpoint
         * before entering vertex 4 ends in ';BI4'.
         */
        String getSuspendInfo()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(getClassName()).append(';');
            appendId(buffer, capsule);
            buffer.append(';');
            buffer.append(reason);
            buffer.append(location);
            buffer.append(stateId);
            switch(location)
            {
                case Location.BeforeTransition:
                case Location.AfterTransition:
                    buffer.append(';');
                    buffer.append(sourceVertex);
                    buffer.append(';');
                    buffer.append(transitionName);
                    break;
            }
            return buffer.toString();
        }

        /**
         * Needs setCapsule first; the class name is cached per capsule.
         */
        boolean isFiltered()
        {
            return filteredClasses.contains(getClassName());
        }

        /**
         * Runs on the thread that handles the NewControllerEvent, then calls the
         * breakNewController hook there.
         */
        void newController(Controller controller)
        {
            this.controller = controller;
            breakNewController();
        }

        /**
         * Clears the cached class name only when a different capsule arrives, so repeated events
         * on one capsule call rtGetClassName once.
         */
        void setCapsule(Capsule capsule)
        {
            if(this.capsule != capsule)
            {
                this.capsule = capsule;
                className = null;
            }
        }

        /**
         * Must follow setCapsule, because the role name is read from the current capsule using
         * roleId.
         */
        void setFrameEvent(int roleId, int index, char type, Capsule subCapsule)
        {
            roleChange = type;
            roleIndex = index;
            roleInstance = subCapsule;
            roleName = capsule.rtGetCapsuleRoleName(roleId);
        }

        /**
         * Takes the signal name from the receiving port's own descriptor and marks the location as
         * before-receive.
         */
        void setInEvent(char reason, ProtocolRole port, int index, Capsule.Message msg, long time)
        {
            ProtocolRole.Descriptor desc = port.rtGetDescriptor();

            this.location = Location.BeforeReceive;
            this.portIndex = index;
            this.portName = port.rtGetPortName();
            this.priority = msg.getPriority();
            this.reason = reason;
            this.signal = desc.rtGetInSignalName(msg.getSignal());
            this.signalDirection = SignalDirection.IN;
            this.time = time;
        }

        void setOutEvent(char reason, ProtocolRole port, int index, Capsule.Message msg, long time)
        {
            // The conjugate descriptor is used because a signal sent on this port is an in-signal
            // of the protocol's other side.
            ProtocolRole.Descriptor desc = port.rtGetDescriptor().rtGetConjugate();

            this.portIndex = index;
            this.portName = port.rtGetPortName();
            this.priority = msg.getPriority();
            this.reason = reason;
            this.signal = desc.rtGetInSignalName(msg.getSignal());
            this.signalDirection = SignalDirection.OUT;
            this.time = time;
        }

        /**
         * Chooses the reason for before-locations: a matching breakpoint for this location wins,
         * otherwise StepEnd if the thread's step limit is None, otherwise Report; every other
         * location gives Report. E.g. with no breakpoint and a OneEffect step used up at the
         * previous end, the next BeforeEntry gives StepEnd.
         */
        void setState(int stateId, char location)
        {
            this.location = location;
            this.stateId = stateId;

            switch(location)
            {
                case Location.BeforeExit:
                    if(exitBreakpoints.includes(stateId, capsule, null))
                        reason = Reason.Breakpoint;
                    else if(stepLimit == Step.None)
                        reason = Reason.StepEnd;
                    else
                        reason = Reason.Report;
                    break;
                case Location.BeforeEntry:
                    if(entryBreakpoints.includes(stateId, capsule, null))
                        reason = Reason.Breakpoint;
                    else if(stepLimit == Step.None)
                        reason = Reason.StepEnd;
                    else
                        reason = Reason.Report;
                    break;
                case Location.BeforeTransition:
                    // Transition breakpoints are looked up by the chain id and name stored earlier
                    // by setTransition, not by the stateId passed in.
                    if(transitionBreakpoints.includes(sourceVertex, capsule, transitionName))
                        reason = Reason.Breakpoint;
                    else if(stepLimit == Step.None)
                        reason = Reason.StepEnd;
                    else
                        reason = Reason.Report;
                    break;
                default:
                    reason = Reason.Report;
                    break;
            }
        }

        void setStepLimit(int stepLimit)
        {
            this.stepLimit = stepLimit;
        }

        /**
         * Called from eventChainBegin and eventLeaveChoicePoint, ahead of the eventTransitionBegin
         * that checks transition breakpoints.
         */
        void setTransition(int sourceVertex, String name)
        {
            this.sourceVertex = sourceVertex;
            this.transitionName = name;
        }
    }

    /**
     * Matches when the transition name passed as data equals the stored one and the capsule is an
     * instance of the class; the chain id is the vector slot. Data that is not an equal String
     * never matches.
     */
    private static final class TransitionTest implements BreakTest
    {
        private final Class targetClass;
        private final String transitionName;

        TransitionTest(String targetClassName, String transitionName) throws ClassNotFoundException
        {
            targetClass = Class.forName(targetClassName);
            this.transitionName = transitionName;
        }

        public boolean appliesTo(Capsule capsule, Object data)
        {
            if(transitionName.equals(data) && targetClass.isInstance(capsule))
                return true;

            return false;
        }

        public boolean equals(Object other)
        {
            if(other == this)
                return true;
            if(other instanceof TransitionTest)
            {
                TransitionTest that = (TransitionTest)other;
                if(transitionName.equals(that.transitionName))
                    return targetClass.equals(that.targetClass);
            }
            return false;
        }

        public int hashCode()
        {
            return targetClass.hashCode() ^ transitionName.hashCode();
        }
    }

    /**
     * Debugging flag, read from the "InstrumentedApplication.DEBUG" system property.
     */
    static final boolean DEBUG = Boolean.getBoolean("InstrumentedApplication.DEBUG");

    /**
     * StateTests keyed by vertex, checked by setState before a state is entered; exitBreakpoints
     * holds the same for leaving a state.
     */
    static final BreakVector entryBreakpoints = new BreakVector();

    private static final String ERROR_MSG__INVALID_SIGNAL_NAME = "Invalid signal name.";
    
    private static final String ERROR_MSG__NO_SUCH_CAPSULE_INSTANCE = "No such capsule instance.";
    
    private static final String ERROR_MSG__NO_SUCH_PORT = "No such port.";
    
    static final BreakVector exitBreakpoints = new BreakVector();

    /**
     * One id segment: '/', a role name without '/' or '.', and an optional '.' with a decimal
     * index. E.g. '/B/C.2' yields (B, no index) and then (C, 2).
     */
    private static final Pattern InstanceSegment = Pattern.compile("/([^/\\.]+)(?:\\.(\\d+))?");

    /**
     * ThreadLocal member. See {@linkplain java.lang.ThreadLocal}.
     */
    private static final ThreadLocal local = new ThreadLocal();

    /**
     * Map holding tuples of (KEY , VALUE) = (Thread, InstrumentedApplication.ThreadInfo).
     */
    private static final Map localMap = new WeakHashMap();

    /**
     * Guarded by its own lock, as are the sets in it: debug* calls and the controller threads that
     * incarnate or destroy capsules reach it at the same time.
     */
    private static final Map pendingInstanceBreakpoints = new HashMap();

    /**
     * PortTests for receive (IN) and send (OUT) breakpoints, keyed by port id. traceBreakpoints
     * holds the UNKNOWN-direction trace tests, and transitionBreakpoints holds TransitionTests
     * keyed by chain id.
     */
    static final BreakVector portBreakpoints = new BreakVector();

    static final BreakVector traceBreakpoints = new BreakVector();

    static final BreakVector transitionBreakpoints = new BreakVector();

    /**
     * Adds to the set for this instance id, creating it on first use; an equal test already there
     * is kept.
     */
    private static void addPendingBreakTest(String instanceId, IPendingBreakTest test)
    {
        synchronized(pendingInstanceBreakpoints)
        {
            Set set = (Set)pendingInstanceBreakpoints.get(instanceId);
            if(set == null)
            {
                set = new HashSet();
                pendingInstanceBreakpoints.put(instanceId, set);
            }

            set.add(test);
        }
    }

    /**
     * Empty hook called on a state-machine effect, so that a debugger can
     * place a breakpoint within the method body.
     */
    static void breakEffect()
    {
    }

    /**
     * Empty hook reached on the helper controller's thread through HelperAnnouncement, so that a
     * debugger can place a breakpoint within the method body.
     */
    static void breakInHelperThread()
    {
    }

    /**
     * Empty hook called when a new controller is announced to its thread, so
     * that a debugger can place a breakpoint within the method body.
     */
    static void breakNewController()
    {
    }

    /**
     * Empty hook called upon a traced or breaking port event, so that a
     * debugger can place a breakpoint within the method body.
     */
    static void breakPortEvent()
    {
    }

    /**
     * Empty hook called upon a structural event, so that a debugger can
     * place a breakpoint within the method body.
     */
    static void breakStructure()
    {
    }

    static PortTest createAndAddPortTest(Capsule capsule, String instanceId, String portName, int[] portRanges, String[] signalNames, char direction, BreakVector breakpoints)
        throws IllegalArgumentException
    {
        // Uses the given capsule or, when null, looks it up by id, and throws
        // IllegalArgumentException if the capsule or the named port is missing. On success the
        // test is added under the port's id and a matching pending copy is recorded, so
        // pendBreakpoints and installPendingBreakpoints can detach and reattach it across
        // destruction and incarnation.
        if(capsule == null)
            capsule = findCapsule(instanceId);
        if(capsule == null)
            throw new IllegalArgumentException(ERROR_MSG__NO_SUCH_CAPSULE_INSTANCE);

        ProtocolRole port = findPort(capsule, portName);
        if(port == null)
            throw new IllegalArgumentException(ERROR_MSG__NO_SUCH_PORT);

        PortTest test = new PortTest(instanceId, portName, portRanges, port, signalNames, direction);
        breakpoints.add(test, port.rtGetId());
        addPendingBreakTest(instanceId, new PendingPortTest(test));
        if(DEBUG)
            System.out.println("Sucessfully added port breakpoint");

        return test;
    }

    /**
     * Excludes capsules of the given class from being reported.
     * 
     * @param className
     */
    static void debugFilterClass(String className)
    {
        ThreadInfo.addFilteredClass(className);
    }

    static String debugGetClassName()
    {
        return getInfo().getClassName();
    }

    static String debugGetControllerClassName()
    {
        return getInfo().getControllerClassName();
    }

    static String debugGetControllerName()
    {
        return getInfo().getControllerName();
    }

    /**
     * @return the frame information obtained from the ThreadInfo instance. 
     */
    static String debugGetFrameInfo()
    {
        return getInfo().getFrameInfo();
    }

    /**
     * @param instanceId
     * @return the current state and class name of the instance, or an empty string if there is no such instance
     */
    static String debugGetInstanceInfo(String instanceId)
    {
        Capsule capsule = findCapsule(instanceId);
        if(capsule == null)
            return "";

        String className = capsule.rtGetClassName();
        StringBuffer buffer = new StringBuffer(className.length() + 10);
        buffer.append(Capsule.DebugUtility.getCurrentState(capsule));
        buffer.append('/');
        buffer.append(className);
        return buffer.toString();
    }

    static String debugGetInstanceName()
    {
        return getInfo().getCapsuleId();
    }

    /**
     * @return the port event information obtained from the ThreadInfo instance. 
     */
    static String debugGetPortEventInfo()
    {
        return getInfo().getPortEventInfo();
    }
    
    /**
     * @return the suspend information obtained from the ThreadInfo instance. 
     */
    static String debugGetSuspendInfo()
    {
        return getInfo().getSuspendInfo();
    }

    /**
     * Generates a port event and injects it into the underlying ROS-RT application.
     * If the named port is a relay port, the event is delivered to the ports
     * bound inside it. Otherwise the event is delivered to the capsule
     * instance's own port.
     * 
     * @param instanceId  The id of the configured instance.
     * @param portName  The name of the actual capsule instance's port.
     * @param portIndex  The encoded port index ranges.
     * @param signal  The name of the signal on a controllable message from the viewpoint of the receiver capsule.
     * @param priority  The normative priority for transmitting controllable port messages.
     * @param parameter  The signal parameters.
     */
    static String debugInject(String instanceId, String portName, String portIndex, String signal, int priority, String parameter)
    {
        if(DEBUG)
        {
            System.out.println("inject: " + "capsule=" + instanceId + ", " + "port=" + portName +
                    '[' + portIndex + ']' + ", " + "signal=" + signal + ", " +
                    "priority=" + priority + ", " + "data=" + parameter);
        }

        // Ranges are decoded first, so a malformed index string is reported even when the instance
        // is unknown.
        int[] range = decodeRanges(portIndex);
        if(range == null)
            return "Invalid port ranges.";

        Capsule capsule = findCapsule(instanceId);
        if(capsule == null)
            return ERROR_MSG__NO_SUCH_CAPSULE_INSTANCE;

        // The calling thread's controller, which is null on a thread that never handled a
        // NewControllerEvent.
        Controller source = getInfo().getController();
        ProtocolRole port = findPort(capsule, portName);

        if(port != null)
        {
            ProtocolRole.Descriptor desc = port.rtGetDescriptor();
            // Signal ids start at 1, so 0 from getInSignal means the name is not an in-signal of
            // this port's protocol.
            int signalId = getInSignal(desc, signal);
            if(signalId == 0)
                return ERROR_MSG__INVALID_SIGNAL_NAME;

            Priority p = decodePriority(priority);
            if(p == null)
                return "Invalid priority.";

            Controller target = capsule.rtGetController();

            // Each range is clipped to the port's last index. E.g. '0-1,3+' decodes to {0, 1, 3,
            // MAX_VALUE}; with cardinality 4 messages go to indices 0, 1 and 3. A low bound past
            // the end sends nothing.
            int k = port.cardinality();
            for(int i = 0; i < range.length; i += 2)
            {
                int a = range[i];
                int c = Math.min(range[i + 1], k - 1);
                for(; a <= c; ++a)
                    injectOne(source, target, port, a, signalId, p, parameter);
            }

            return "";
        }

        // No port has that name, so a relay port is tried; its messages go to whatever each index
        // is bound to.
        int index = findRelay(capsule, portName);
        if(index < 0)
            return ERROR_MSG__NO_SUCH_PORT;

        ProtocolRole.Descriptor desc = capsule.rtGetRelayProtocol(index);
        int signalId = getInSignal(desc, signal);
        if(signalId == 0)
            return ERROR_MSG__INVALID_SIGNAL_NAME;

        Priority prio = decodePriority(priority);
        if(prio == null)
            return "Invalid priority.";

        int k = capsule.rtGetRelayCardinality(index);
        Capsule parent = capsule.parent;
        int roleId = capsule.roleId;

        for(int i = 0; i < range.length; i += 2)
        {
            int a = range[i];
            int c = Math.min(range[i + 1], k - 1);
            for(; a <= c; ++a)
            {
                // Indices for which followIn returns no binding end are skipped; otherwise the
                // message goes to the end's port and index, on that port's controller.
                BindingEnd end = capsule.followIn(parent, roleId, index, a);
                if(end != null)
                    injectOne(source, end.port, end.index, signalId, prio, parameter);
            }
        }

        return "";
    }

    /**
     * Installs a port breakpoint, or records it as pending if the capsule instance does not exist yet.
     *  
     * @param instanceId  The id of the configured instance.
     * @param portName  The name of the actual capsule instance's port.
     * @param portIndex  The encoded port index ranges.
     * @param signal  The comma separated signal names, or null for any signal.
     * @param dir
     * @param breakpoints
     * @return an error message, or null on success
     */
    private static String debugInstallPortBreakpoint(String instanceId, String portName, String portIndex, String signal, char dir, BreakVector breakpoints)
    {
        if(DEBUG)
            System.out.println("enter debugInstallPortBreakpoint: id: " + instanceId + ", port:" + portName + ", portRanges=" 
                    + portIndex + ", signal=" + signal + ", direction=" + dir);

        // A null portIndex gives null ranges, which PortTest reads as every index; a null signal
        // gives null names, meaning any signal, and other text is split on commas.
        Capsule capsule = findCapsule(instanceId);
        int[] portRanges = decodeRanges(portIndex);
        String[] signalNames = (signal == null) ? null : signal.split(",");
        
        // With no such capsule yet, only a pending test is stored and no error is returned;
        // installPendingBreakpoints installs it when an instance with this id is incarnated.
        if(capsule == null)
        {
            if(DEBUG)
                System.out.println("Adding pending port breakpoint for " + instanceId);
            addPendingBreakTest(instanceId, new PendingPortTest(instanceId, portName, portRanges, signalNames, dir));
        }
        else
        {
            try
            {
                // The returned test is not needed here, because createAndAddPortTest has already
                // recorded the pending copy.
                createAndAddPortTest(capsule, instanceId, portName, portRanges, signalNames, dir, breakpoints);
            }
            catch(IllegalArgumentException e)
            {
                if(DEBUG)
                    e.printStackTrace();
                return e.getLocalizedMessage();
            }
        }

        return null;
    }

    static String debugInstallPortReceiveBreakpoint(String id, String portName, String portIndex, String signal)
    {
        return debugInstallPortBreakpoint(id, portName, portIndex, signal, SignalDirection.IN, portBreakpoints);
    }
    
    static String debugInstallPortSendBreakpoint(String id, String port, String portIndex, String signal)
    {
        return debugInstallPortBreakpoint(id, port, portIndex, signal, SignalDirection.OUT, portBreakpoints);
    }

    /**
     * An unknown class name is ignored without an error. The same StateTest may go into both the
     * entry and the exit vector under this vertex.
     */
    static void debugInstallStateBreakpoint(String className, int vertex, boolean entry, boolean exit)
    {
        BreakTest test;
        try
        {
            test = new StateTest(className);
        }
        catch(ClassNotFoundException e)
        {
            return;
        }
        if(entry)
            entryBreakpoints.add(test, vertex);
        if(exit)
            exitBreakpoints.add(test, vertex);
    }

    static String debugInstallTraceBreakpoint(String instanceId, String portName, String portIndex)
    {
        return debugInstallPortBreakpoint(instanceId, portName, portIndex, null, SignalDirection.UNKNOWN, traceBreakpoints);
    }

    /**
     * Keys the test by chain id; setTransition stores that id as sourceVertex, which setState uses
     * as the lookup slot.
     */
    static void debugInstallTransitionBreakpoint(String className, int chainId, String name)
    {
        BreakTest test;
        try
        {
            test = new TransitionTest(className, name);
        }
        catch(ClassNotFoundException e)
        {
            return;
        }
        transitionBreakpoints.add(test, chainId);
    }

    private static String debugRemovePortBreakpoint(String instanceId, String portName, char direction, BreakVector breakpoints)
    {
        // When the capsule does not exist, only the pending entry is removed; a destroyed
        // capsule's real test was already taken out by pendBreakpoints in eventDestroy. The probe
        // tests carry null ranges and signals because equality looks only at instance, port and
        // direction.
        Capsule capsule = findCapsule(instanceId);
        if(capsule == null)
        {
            removePendingTest(instanceId, new PendingPortTest(instanceId, portName, null, null, direction));
            return null;
        }
        ProtocolRole port = findPort(capsule, portName);
        if(port == null)
            return ERROR_MSG__NO_SUCH_PORT;

        PortTest test = new PortTest(instanceId, portName, null, port, null, direction);
        breakpoints.remove(test, port.rtGetId());

        // also remove any corresponding pending test (all tests are added as pending tests as well)
        removePendingTest(instanceId, new PendingPortTest(test));
        return null;
    }

    static String debugRemovePortReceiveBreakpoint(String instanceId, String port)
    {
        return debugRemovePortBreakpoint(instanceId, port, SignalDirection.IN, portBreakpoints);
    }

    static String debugRemovePortSendBreakpoint(String instanceId, String port)
    {
        return debugRemovePortBreakpoint(instanceId, port, SignalDirection.OUT, portBreakpoints);
    }

    /**
     * StateTest equality is by class, so a fresh test removes the one installed for the same class
     * and vertex.
     */
    static void debugRemoveStateBreakpoint(String className, int vertex, boolean entry, boolean exit)
    {
        BreakTest test;
        try
        {
            test = new StateTest(className);
        }
        catch(ClassNotFoundException e)
        {
            return;
        }
        if(entry)
            entryBreakpoints.remove(test, vertex);
        if(exit)
            exitBreakpoints.remove(test, vertex);
    }

    static String debugRemoveTraceBreakpoint(String instanceId, String portName)
    {
        return debugRemovePortBreakpoint(instanceId, portName, SignalDirection.UNKNOWN, traceBreakpoints);
    }

    /**
     * TransitionTest equality is by class and name, so a fresh test removes the one installed
     * under this chain id.
     */
    static void debugRemoveTransitionBreakpoint(String className, int chainId, String name)
    {
        BreakTest test;
        try
        {
            test = new TransitionTest(className, name);
        }
        catch(ClassNotFoundException e)
        {
            return;
        }
        transitionBreakpoints.remove(test, chainId);
    }

    /**
     * The shared limit becomes NoLimit, which runControl passes on without resetting, and every
     * thread registered in localMap gets NoLimit at once, so stopped threads need not wait for
     * their next runControl.
     */
    static void debugResume()
    {
        InstrumentedApplication app = getInfo().getApplication();
        if(app != null)
            app.stepLimit = Step.NoLimit;
        synchronized(localMap)
        {
            for(Iterator i = localMap.values().iterator(); i.hasNext();)
            {
                ThreadInfo data = (ThreadInfo)i.next();
                if(data != null)
                    data.setStepLimit(Step.NoLimit);
            }
        }
    }

    static void debugStepEffect()
    {
        step(Step.OneEffect);
    }

    static void debugStepEvent()
    {
        step(Step.OneEvent);
    }

    /**
     * Only the shared limit changes: each thread picks up None at its next runControl and then
     * reports StepEnd at its next before-location.
     */
    static void debugSuspend()
    {
        InstrumentedApplication app = getInfo().getApplication();
        if(app != null)
            app.stepLimit = Step.None;
    }

    /**
     * Maps 0 to 6 onto the Priority constants from Synchronous to Background; any other number
     * gives null, which debugInject reports as an invalid priority.
     */
    private static Priority decodePriority(int nPriority)
    {
        switch(nPriority)
        {
            case 0:
                return Priority.Synchronous;
            case 1:
                return Priority.System;
            case 2:
                return Priority.Panic;
            case 3:
                return Priority.High;
            case 4:
                return Priority.General;
            case 5:
                return Priority.Low;
            case 6:
                return Priority.Background;
            default:
                return null;
        }
    }

    /**
     * Parses one item into a low and a high bound appended to pairs: 'n+' gives n to
     * Integer.MAX_VALUE, 'a-b' gives a to b, and 'n' gives n to n. A '-' at position 0 is read as
     * a sign, so '-3' is the single value -3. An unparsable part returns false and adds nothing.
     */
    private static boolean decodeRange(Collection pairs, String text)
    {
        try
        {
            int i;
            Integer low;
            Integer high;

            if((i = text.length() - 1) > 0 && text.charAt(i) == '+')
            {
                low = Integer.valueOf(text.substring(0, i));
                // Open-ended range: debugInject clips it to the port's last index, and PortTest
                // accepts any index at or above low.
                high = new Integer(Integer.MAX_VALUE);
            }
            else if((i = text.indexOf('-')) > 0)
            {
                low = Integer.valueOf(text.substring(0, i));
                high = Integer.valueOf(text.substring(i + 1));
            }
            else
            {
                low = Integer.valueOf(text);
                high = low;
            }

            pairs.add(low);
            pairs.add(high);
            return true;
        }
        catch(NumberFormatException e)
        {
        }
        return false;
    }

    /**
     * Decodes comma-separated items in order; e.g. '1,3-5,7+' gives {1, 1, 3, 5, 7, MAX_VALUE}.
     * Returns null for null text or when any item fails, including the empty item left by a
     * leading, doubled or trailing comma.
     */
    private static int[] decodeRanges(String text)
    {
        if(text != null)
        {
            ArrayList pairs = new ArrayList();
            for(int offset = 0;;)
            {
                int comma = text.indexOf(',', offset);
                if(comma < 0)
                {
                    // The last item, after the final comma or the whole text when there is none,
                    // completes the array.
                    if(!decodeRange(pairs, text.substring(offset)))
                        break;

                    int limit = pairs.size();
                    int[] range = new int[limit];
                    for(int i = 0; i < limit; ++i)
                    {
                        range[i] = ((Integer)pairs.get(i)).intValue();
                    }

                    return range;
                }

                if(!decodeRange(pairs, text.substring(offset, comma)))
                    break;

                offset = comma + 1;
            }
        }

        return null;
    }

    /**
     * Returns the Capsule instance with this id,
     * or 'null' if no capsule exists with this id.
     * 
     * @param id  The capsule's id.
     * @return the Capsule instance with this id, or 'null' if no capsule exists with this id.
     */
    private static Capsule findCapsule(String id)
    {
        // Resolution starts at the super capsule's 'application' child at index 0, the capsule
        // whose id is '/', and follows one child per segment; e.g. '/B/C.2' takes child B at index
        // 0, then child C at index 2. The result is null when the thread has no
        // InstrumentedApplication or any step finds no child.
        InstrumentedApplication app = getInfo().getApplication();
        Capsule result = null;
        if(app != null)
        {
            result = app.getSuperCapsule();
            result = findChildOf(result, "application", 0);

            Matcher m = InstanceSegment.matcher(id);
            for (; result != null && m.find();)
            {
                String roleName = m.group(1);
                String indexString = m.group(2);
                int roleIndex = 0;
                if (indexString != null)
                    roleIndex = Integer.parseInt(indexString);
                result = findChildOf(result, roleName, roleIndex);
            }
        }
        return result;
    }

    /**
     * @param self  The Capsule whose children have to be checked.
     * @param childRoleName  The name of the child role.
     * @param roleIndex  The cardinal index of the Capsule instance within this CapsuleRole. 
     * @return the Capsule instance with this role name and cardinal id.
     */
    private static Capsule findChildOf(final Capsule self, final String childRoleName, final int roleIndex)
    {
        // Only the first role with the given name is considered; an index at or beyond its
        // cardinality, or a role index without a CapsuleRole, gives null.
        if (self == null || childRoleName == null || roleIndex < 0)
            return null;

        final int roleCount = self.rtGetCapsuleRoleCount();
        for (int i = 0; i < roleCount; ++i)
            if (childRoleName.equals(self.rtGetCapsuleRoleName(i)))
            {
                final CapsuleRole role = self.rtGetCapsuleRole(i);
                if (role == null || roleIndex >= role.cardinality)
                    return null;

                return self.getChild(i, roleIndex);
            }
        return null;
    }

    /**
     * Scans every port of the capsule; PortFinder keeps the last one with this name.
     */
    private static ProtocolRole findPort(Capsule capsule, String name)
    {
        PortFinder finder = new PortFinder(name);
        capsule.rtEnumeratePorts(finder);
        return finder.found;
    }

    /**
     * Returns the relay index with the name 'relayName'
     * or negative if the specified capsule instance does not have a relay with this name.
     * 
     * @param capsule  The actual capsule instance under consideration.
     * @param relayName  The name of the actual relay.
     * @return the relay index.
     */
    private static int findRelay(Capsule capsule, String relayName)
    {
        int n = capsule.rtGetRelayCount();
        for(int i = 0; i < n; ++i)
        {
            if(relayName.equals(capsule.rtGetRelayName(i)))
                return i;
        }
        return -1;
    }

    /**
     * Returns the ThreadInfo associated with the current thread.
     * Creates a new ThreadInfo if none is currently present.
     */
    static ThreadInfo getInfo()
    {
        // The ThreadLocal gives each thread its own ThreadInfo; the localMap entry is what lets
        // debugResume reach the infos of all threads. The WeakHashMap holds the thread keys
        // weakly.
        ThreadInfo result = (ThreadInfo)local.get();
        if(result == null)
        {
            result = new ThreadInfo();
            local.set(result);
            synchronized(localMap)
            {
                localMap.put(Thread.currentThread(), result);
            }
        }
        return result;
    }
    
    /**
     * Signal ids run from 1 to the in-signal count; the first id whose name matches is returned,
     * or 0 if none does.
     */
    private static int getInSignal(ProtocolRole.Descriptor desc, String name)
    {
        int count = desc.rtGetInSignalCount();
        for(int i = 1; i <= count; ++i)
            if(name.equals(desc.rtGetInSignalName(i)))
                return i;
        
        return 0;
    }
    
    private static final void injectOne(Controller source, Controller target, ProtocolRole port, int portIndex, int signal, Priority priority, Object data)
    {
        // Builds a message flagged CanDefer for the given port and index, and passes it to the
        // target controller's receive with the source controller.
        Capsule.Message message = new Capsule.Message(port, portIndex, signal, priority, data, Capsule.Message.CanDefer);
        target.receive(message, priority, source);
    }

    private static final void injectOne(Controller source, ProtocolRole port, int portIndex, int signal, Priority priority, Object data)
    {
        // Delivers to whichever controller owns the port.
        Controller target = port.rtGetController();
        injectOne(source, target, port, portIndex, signal, priority, data);
    }

    public static void main(String[] args)
    {
        InstrumentedApplication app = new InstrumentedApplication();
        
        // create the Instrumentation Helper controller's thread
        Controller helper = new Controller(app, "Instrumentation Helper");
        // The announcement is queued at Synchronous priority before the helper's thread starts, so
        // it is already waiting when that thread begins.
        helper.receive(new HelperAnnouncement(), Priority.Synchronous, app);
        new Thread(helper).start();
        
        try {
            app.run(args);
        } finally {
            // However run leaves (the usage text, an unknown class, the application's stop or an
            // error thrown by the model), the helper stops too, so the program ends.
            helper.abort(app);
        }
    }

    /**
     * Drops the instance's set once its last test is gone, so an id without pending tests has no
     * map entry.
     */
    private static void removePendingTest(String instanceId, IPendingBreakTest pendingTest)
    {
        synchronized(pendingInstanceBreakpoints)
        {
            Set set = (Set)pendingInstanceBreakpoints.get(instanceId);
            if(set != null && set.remove(pendingTest) && set.isEmpty())
                pendingInstanceBreakpoints.remove(instanceId);
        }
    }
    
    private static final boolean shouldBreak(ProtocolRole port, PortTestData data)
    {
        // The slot is the port id, and the capsule handed to the tests is the port's owner;
        // shouldTrace below does the same on the trace vector.
        return portBreakpoints.includes(port.rtGetId(), port.rtGetOwner(), data);
    }

    private static final boolean shouldTrace(ProtocolRole port, PortTestData data)
    {
        return traceBreakpoints.includes(port.rtGetId(), port.rtGetOwner(), data);
    }

    /**
     * Gives the calling thread the requested limit and sets the shared limit to None, so other
     * threads stop after their next runControl. E.g. after debugStepEffect the calling thread's
     * before-locations report Report until consumeStepEffect at the end of the current effect sets
     * None; the next one then reports StepEnd.
     */
    private static void step(int n)
    {
        ThreadInfo info = getInfo();
        info.setStepLimit(n);
        InstrumentedApplication app = info.getApplication();
        if(app != null)
            app.stepLimit = Step.None;
    }

    /**
     * Start of the application's clock; port event times are milliseconds since this instant.
     */
    private final long zeroTime = System.currentTimeMillis();

    /**
     * Registered controllers, changed only inside the synchronized register and deregister
     * methods.
     */
    private final Set controllers = new HashSet();

    /**
     * Shared limit guarded by this object's lock; runControl hands it to the thread it runs on and
     * resets it to None unless it is NoLimit.
     */
    private int stepLimit = Step.None;

    private InstrumentedApplication()
    {
        super();
        // Registering itself queues a NewControllerEvent, so the thread that handles it gets this
        // application as the controller in its ThreadInfo.
        registerController(this);
    }

    private void breakBeforeInEvent(Capsule.Message message)
    {
        // Read once on entry, so a trace report and a breakpoint report for the same message carry
        // the same timestamp.
        long time = getTimeStamp();
        ProtocolRole port = message.getPort();
        int portIndex = message.getPortIndex();
        if(DEBUG)
            System.out.println("enter breakBeforeInEvent: port=" + port.rtGetPortName() + ", index=" + portIndex);

        ThreadInfo info = null;
        PortTestData data = new PortTestData(port.rtGetPortName(), portIndex, port.rtGetDescriptor().rtGetInSignalName(message.getSignal()), SignalDirection.IN);
        // The trace check runs before the breakpoint check on the same data, so one message can
        // reach breakPortEvent twice, first with Report and then with Breakpoint. ThreadInfo is
        // fetched only when a test matches, and a filtered owner class returns before either hook.
        if(shouldTrace(port, data))
        {
            if(DEBUG)
                System.out.println("breakBeforeInEvent: tracing");
            info = getInfo();
            info.setCapsule(port.rtGetOwner());
            if(info.isFiltered())
                return;
            info.setInEvent(Reason.Report, port, portIndex, message, time);
            breakPortEvent();
        }

        if(shouldBreak(port, data))
        {
            if(info == null)
            {
                info = getInfo();
                info.setCapsule(port.rtGetOwner());
                if(info.isFiltered())
                    return;
            }
            if(DEBUG)
                System.out.println("breakBeforeInEvent: user breakpoint hit");
            info.setInEvent(Reason.Breakpoint, port, portIndex, message, time);
            breakPortEvent();
        }
    }

    /**
     * Same trace-then-break order as breakBeforeInEvent, for a message about to leave the port.
     * The signal name used for matching comes from the descriptor of the message's own port, while
     * setOutEvent reads it from the conjugate of the sending port's descriptor.
     */
    private void breakBeforeOutEvent(ProtocolRole port, int portIndex, Capsule.Message message)
    {
        long time = getTimeStamp();
        if(DEBUG)
            System.out.println("enter breakBeforeOutEvent: port=" + port.rtGetPortName() + ", index=" + portIndex);

        ThreadInfo info = null;
        PortTestData data = new PortTestData(port.rtGetPortName(), portIndex, message.getPort().rtGetDescriptor().rtGetInSignalName(message.getSignal()), SignalDirection.OUT);
        if(shouldTrace(port, data))
        {
            if(DEBUG)
                System.out.println("breakBeforeOutEvent: tracing");
            info = getInfo();
            info.setCapsule(port.rtGetOwner());
            if(info.isFiltered())
                return;
            info.setOutEvent(Reason.Report, port, portIndex, message, time);
            breakPortEvent();
        }

        if(shouldBreak(port, data))
        {
            if(info == null)
            {
                info = getInfo();
                info.setCapsule(port.rtGetOwner());
                if(info.isFiltered())
                    return;
            }
            if(DEBUG)
                System.out.println("breakBeforeOutEvent: user breakpoint hit");
            info.setOutEvent(Reason.Breakpoint, port, portIndex, message, time);
            breakPortEvent();
        }
    }

    /**
     * De-registers the provided controller from the registered controllers.
     * 
     * @param controller
     */
    synchronized void deregisterController(Controller controller)
    {
        controllers.remove(controller);
    }

    void eventCancelTimer(Timing.Base port)
    {
    }

    /**
     * Stores the chain id and name that the following eventTransitionBegin uses for transition
     * breakpoints; nothing is reported here.
     */
    void eventChainBegin(Capsule capsule, int chainId, String name)
    {
        ThreadInfo info = getInfo();
        info.setCapsule(capsule);
        info.setTransition(chainId, name);
    }

    void eventDeliver(Capsule.Message message)
    {
        this.breakBeforeInEvent(message);
    }

    void eventDeregisterSAP(ProtocolRole topSAP, String name)
    {

    }

    void eventDeregisterSPP(ProtocolRole topSPP, String name)
    {

    }

    /**
     * Detaches the destroyed instance's real tests first but keeps their pending entries, so a
     * later incarnation with the same id gets them back; the change is then reported with the
     * incarnator as the current capsule.
     */
    void eventDestroy(Capsule incarnator, Capsule incarnatee, int roleId, int index)
    {
        pendBreakpoints(ThreadInfo.getCapsuleId(incarnatee));

        ThreadInfo info = getInfo();
        info.setCapsule(incarnator);
        info.setFrameEvent(roleId, index, FrameEvent.Destroy, incarnatee);
        breakStructure();
    }

    /**
     * Vertex 1 is skipped here and in eventEnterEnd, so entering it is neither reported nor
     * checked against entry breakpoints. Filtered classes are skipped before setState, so they
     * never set a reason.
     */
    void eventEnterBegin(Capsule capsule, int vertex, int level)
    {
        if(vertex == 1)
            return;
        ThreadInfo info = getInfo();
        info.setCapsule(capsule);
        if(!info.isFiltered())
        {
            info.setState(vertex, Location.BeforeEntry);
            breakEffect();
        }
    }

    void eventEnterEnd(Capsule capsule, int vertex, int level)
    {
        if(vertex == 1)
            return;
        ThreadInfo info = getInfo();
        info.setCapsule(capsule);
        if(!info.isFiltered())
        {
            info.consumeStepEffect();
            info.setState(vertex, Location.AfterEntry);
            breakEffect();
        }
    }

    /**
     * Exceptions raised in a capsule go on to Application's handling, while the port variant below
     * ignores them.
     */
    void eventException(Capsule element, Exception condition)
    {
        super.eventException(element, condition);
    }

    void eventException(ProtocolRole element, Exception condition)
    {

    }

    void eventExitBegin(Capsule capsule, int vertex)
    {
        ThreadInfo info = getInfo();
        info.setCapsule(capsule);
        if(!info.isFiltered())
        {
            info.setState(vertex, Location.BeforeExit);
            breakEffect();
        }
    }

    void eventExitEnd(Capsule capsule, int vertex)
    {
        ThreadInfo info = getInfo();
        info.setCapsule(capsule);
        if(!info.isFiltered())
        {
            info.consumeStepEffect();
            info.setState(vertex, Location.AfterExit);
            breakEffect();
        }
    }

    /**
     * Pending port breakpoints for the new instance's id are installed before the structure hook,
     * so they are already in place when the debugger sees the incarnation.
     */
    void eventIncarnate(Capsule incarnator, Capsule incarnatee, int roleId, int index)
    {
        installPendingBreakpoints(ThreadInfo.getCapsuleId(incarnatee));

        ThreadInfo info = getInfo();
        info.setCapsule(incarnator);
        info.setFrameEvent(roleId, index, FrameEvent.Incarnate, incarnatee);
        breakStructure();
    }

    void eventInitialize(Capsule incarnatee, Capsule.Message message)
    {

    }

    /**
     * Invocations, invoked replies, replies and sends are all checked as outgoing events on the
     * sending port.
     */
    void eventInvoke(ProtocolRole port, int index, Capsule.Message message)
    {
        breakBeforeOutEvent(port, index, message);
    }

    void eventInvokedReply(ProtocolRole port, int index, Capsule.Message message)
    {
        breakBeforeOutEvent(port, index, message);
    }

    /**
     * Replaces the stored chain id and name, as eventChainBegin does.
     */
    void eventLeaveChoicePoint(Capsule capsule, int chainId, String name)
    {
        ThreadInfo info = getInfo();
        info.setCapsule(capsule);
        info.setTransition(chainId, name);
    }

    void eventNotDeliver(Capsule.Message message)
    {

    }

    void eventNotHandled(Capsule.Message message)
    {

    }

    /**
     * Plug-in and unplug are reported like incarnation but install or detach no breakpoints;
     * getFrameInfo adds the class and role lists only for Incarnate.
     */
    void eventPlugIn(Capsule incarnator, Capsule incarnatee, int roleId, int index)
    {
        ThreadInfo info = getInfo();
        info.setCapsule(incarnator);
        info.setFrameEvent(roleId, index, FrameEvent.Plugin, incarnatee);
        breakStructure();
    }

    void eventRegisterSAP(ProtocolRole topSAP, String name)
    {
        
    }

    void eventRegisterSPP(ProtocolRole topSPP, String name)
    {
        
    }

    void eventReply(ProtocolRole port, int index, Capsule.Message message)
    {
        breakBeforeOutEvent(port, index, message);
    }

    void eventResizeSAP(ProtocolRole topSAP, String name, int oldCardinality)
    {
        
    }

    void eventResizeSPP(ProtocolRole topSPP, String name, int oldCardinality)
    {
        
    }

    void eventSend(ProtocolRole port, int portIndex, Capsule.Message message)
    {
        breakBeforeOutEvent(port, portIndex, message);
    }

    /**
     * Reports before a transition with the capsule's current state as state id; getSuspendInfo
     * then appends the chain id and name from the last setTransition.
     */
    void eventTransitionBegin(Capsule capsule)
    {
        ThreadInfo info = getInfo();
        info.setCapsule(capsule);
        if(!info.isFiltered())
        {
            info.setState(Capsule.DebugUtility.getCurrentState(capsule), Location.BeforeTransition);
            breakEffect();
        }
    }

    void eventTransitionEnd(Capsule capsule)
    {
        ThreadInfo info = getInfo();
        info.setCapsule(capsule);
        if(!info.isFiltered())
        {
            info.consumeStepEffect();
            info.setState(Capsule.DebugUtility.getCurrentState(capsule), Location.AfterTransition);
            breakEffect();
        }
    }

    void eventUnplug(Capsule incarnator, Capsule incarnatee, int roleId, int index)
    {
        ThreadInfo info = getInfo();
        info.setCapsule(incarnator);
        info.setFrameEvent(roleId, index, FrameEvent.Unplug, incarnatee);
        breakStructure();
    }

    private long getTimeStamp()
    {
        return System.currentTimeMillis() - zeroTime;
    }

    /**
     * Creates a real test for each pending entry while holding the map's lock. The error text from
     * createRealBreakTest is dropped, so an entry whose port is missing simply stays pending.
     */
    private void installPendingBreakpoints(String instanceId)
    {
        synchronized(pendingInstanceBreakpoints)
        {
            Set set = (Set)pendingInstanceBreakpoints.get(instanceId);
            if(set == null)
            {
                if(DEBUG)
                    System.out.println("No pending tests for" + instanceId);
                return;
            }
            else
            {
                if(DEBUG)
                    System.out.println(set.size() + " pending tests" + " for " + instanceId);
            }

            for(Iterator i = set.iterator(); i.hasNext();)
            {
                IPendingBreakTest data = (IPendingBreakTest)i.next();
                data.createRealBreakTest();
            }
        }
    }

    /**
     * Detaches each installed test of the instance but keeps the pending set itself, unlike
     * removePendingTest.
     */
    private void pendBreakpoints(String instanceId)
    {
        synchronized(pendingInstanceBreakpoints)
        {
            Set set = (Set)pendingInstanceBreakpoints.get(instanceId);
            if(set == null)
                return;

            for(Iterator i = set.iterator(); i.hasNext();)
            {
                IPendingBreakTest data = (IPendingBreakTest)i.next();
                data.removeRealBreakTest();
            }
        }
    }

    /**
     * Registers a new controller and announces it to the controller's own
     * thread with a synchronous NewControllerEvent.
     * 
     * @param controller
     */
    synchronized void registerController(Controller controller)
    {
        controllers.add(controller);

        controller.receive(new NewControllerEvent(controller), Priority.Synchronous, this);
    }

    /**
     * Reads the shared limit under the lock and gives it to the calling thread's ThreadInfo; any
     * value other than NoLimit is reset to None in the same step. E.g. after debugSuspend or step
     * every call hands over None until debugResume sets NoLimit. Always returns true.
     */
    boolean runControl(Controller controller)
    {
        int n;
        synchronized(this)
        {
            n = stepLimit;
            if(n != Step.NoLimit)
                stepLimit = Step.None;
        }
        getInfo().setStepLimit(n);
        return true;
    }

}
