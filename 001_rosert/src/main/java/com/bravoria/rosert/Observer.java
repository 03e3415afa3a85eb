package com.bravoria.rosert;

import java.util.Hashtable;

/**
 * Base of the debug observers. One observer serves one session over an ObserverPipe: run() reads
 * on the finder's thread, write() hands text to an ObserverWriter on a thread of its own, and the
 * observer gets the application's events as an EventListener. Code here never calls req while it
 * holds its own monitor or a daemon's, because the application calls its listeners while holding
 * its own.
 */
abstract class Observer implements EventListener, Runnable
{
	// ****************************************************************************
	// constructors
	// ****************************************************************************

	Observer(RequestListener req, ObserverPipe pipe)
	{
		this.req = req;
		this.pipe = pipe;
		writer = new ObserverWriter(pipe);
		new Thread(writer).start();
	}

	// ****************************************************************************
	// attributes
	// ****************************************************************************

	protected final RequestListener req;
	protected ObserverPipe pipe;
	/**
	 * Input not yet decoded. On entry to read() it holds the character that the finder peeked.
	 */
	protected final StringBuffer inBuffer = new StringBuffer();
	/**
	 * Cleared by close(); a failing read after that is the normal end of the session.
	 */
	protected volatile boolean running = true;
	/**
	 * Ring of the daemons; after findDaemon(n) succeeds it is the daemon numbered n.
	 */
	protected Daemon daemons;
	private final ObserverWriter writer;

	// ****************************************************************************
	// session
	// ****************************************************************************

	/**
	 * Reads the session's input until it ends.
	 */
	protected abstract void read() throws Exception;

	/**
	 * Registers the observer, takes the character the finder only peeked and reads until the
	 * session ends. Any exception ends the session quietly.
	 */
	public void run()
	{
		try
		{
			req.openSession(this);
			req.addEventListener(this);
			inBuffer.append(pipe.read());
			read();
		}
		catch (Exception e) {}
		finally
		{
			close();
		}
	}

	/**
	 * Queues text for the writer's thread; the caller never waits for the pipe.
	 */
	protected void write(String s)
	{
		writer.write(s.toCharArray());
	}

	/**
	 * Ends the session. The listeners are removed on every call, since the application's stop
	 * loops until none is left; the writer and the pipe are closed once.
	 */
	public void close()
	{
		boolean wasRunning;
		Daemon first;
		synchronized (this)
		{
			wasRunning = running;
			running = false;
			first = daemons;
			notifyAll();	// a reader waiting for a result that will not come
		}
		for (Daemon d = first; d != null; d = (d.next == first) ? null : d.next)
			req.delEventListener(d);
		req.delEventListener(this);
		if (wasRunning)
		{
			writer.close();
			pipe.close();
		}
	}

	public void closeSession()
	{
		close();
	}

	// ****************************************************************************
	// daemons
	// ****************************************************************************

	/**
	 * Makes the daemon numbered daemonNr the head of the ring.
	 * @return false if there is no such daemon
	 */
	synchronized boolean findDaemon(int daemonNr)
	{
		Daemon d = daemons;
		if (d == null)
			return false;
		do
		{
			if (d.daemonNr == daemonNr)
			{
				daemons = d;
				return true;
			}
			d = d.next;
		} while (d != daemons);
		return false;
	}

	void addDaemon(Daemon d)
	{
		synchronized (this)
		{
			if (daemons == null)
				d.next = d;
			else
			{
				d.next = daemons.next;
				daemons.next = d;
			}
			daemons = d;
		}
		req.addEventListener(d);
	}

	boolean delDaemon(int daemonNr)
	{
		Daemon d;
		synchronized (this)
		{
			if (!findDaemon(daemonNr))
				return false;
			d = daemons;
			Daemon prev = d;
			while (prev.next != d)
				prev = prev.next;
			prev.next = d.next;
			daemons = (d.next == d) ? null : d.next;
		}
		req.delEventListener(d);
		return true;
	}

	// ****************************************************************************
	// names
	// ****************************************************************************

	/**
	 * States and choice points of a capsule as its rtDescribeBehavior tells them; a choice point
	 * is kept under its negated id.
	 */
	private static final class StateTable implements Capsule.BehaviorInfo
	{
		private final Hashtable names = new Hashtable();
		private final Hashtable parents = new Hashtable();

		StateTable(Capsule capsule)
		{
			capsule.rtDescribeBehavior(this);
		}

		public void includeState(int id, String name, int parent)
		{
			names.put(Integer.valueOf(id), name);
			parents.put(Integer.valueOf(id), Integer.valueOf(parent));
		}

		public void excludeState(int id)
		{
			names.remove(Integer.valueOf(id));
		}

		public void includeChoicePoint(int id, String name, int parent)
		{
			includeState(-id, name, parent);
		}

		public void excludeChoicePoint(int id)
		{
			excludeState(-id);
		}

		String name(int id)
		{
			return (String)names.get(Integer.valueOf(id));
		}

		int parent(int id)
		{
			Integer p = (Integer)parents.get(Integer.valueOf(id));
			return (p == null) ? 0 : p.intValue();
		}

		/**
		 * Names from TOP down joined by ':', e.g. "TOP:idle"; an unknown id gives its number.
		 */
		String path(int id)
		{
			String name = name(id);
			if (name == null)
				return Integer.toString(id);
			int parent = parent(id);
			return (parent > 0 && parent != id) ? path(parent) + ":" + name : name;
		}

		/**
		 * The state named by a path as path() writes it, with or without a leading ':', or by
		 * its number; 0 if there is none.
		 */
		int find(String path)
		{
			if (path.startsWith(":"))
				path = path.substring(1);
			try
			{
				int id = Integer.parseInt(path);
				return (name(id) != null) ? id : 0;
			}
			catch (NumberFormatException e) {}
			for (java.util.Enumeration e = names.keys(); e.hasMoreElements(); )
			{
				int id = ((Integer)e.nextElement()).intValue();
				if (id > 0 && path(id).equals(path))
					return id;
			}
			return 0;
		}
	}

	static String getStateName(Capsule capsule, int state)
	{
		String name = new StateTable(capsule).name(state);
		return (name == null) ? Integer.toString(state) : name;
	}

	/**
	 * State path of a state, or of a choice point given by its negated id.
	 */
	static String getPath(Capsule capsule, int state)
	{
		return (capsule == null) ? Integer.toString(state) : new StateTable(capsule).path(state);
	}

	private static final String[] priorityNames =
	{
		"Synchronous", "System", "Panic", "High", "General", "Low", "Background"
	};
	private static final Priority[] priorities =
	{
		Priority.Synchronous, Priority.System, Priority.Panic, Priority.High,
		Priority.General, Priority.Low, Priority.Background
	};

	static String getPriorityName(Priority priority)
	{
		return priorityNames[priority.value];
	}

	/**
	 * @return the priority of that name ("" is General), or null for an unknown name
	 */
	static Priority getPriority(String name)
	{
		if (name.equals(""))
			return Priority.General;
		for (int i = 0; i < priorityNames.length; ++i)
			if (priorityNames[i].equals(name))
				return priorities[i];
		return null;
	}

	// ****************************************************************************
	// events: nothing by default
	// ****************************************************************************

	public void result(int status) {}
	public void incarnate(long id, Capsule parent, Capsule child, int roleId, int index) {}
	public void destroy(long id, Capsule parent, Capsule child, int roleId, int index) {}
	public void plugIn(long id, Capsule parent, Capsule child, int roleId, int index) {}
	public void unplug(long id, Capsule parent, Capsule child, int roleId, int index) {}
	public void deliver(long id, Capsule.Message msg) {}
	public void notDeliver(long id, Capsule.Message msg) {}
	public void send(long id, ProtocolRole port, int index, Capsule.Message msg) {}
	public void invoke(long id, ProtocolRole port, int index, Capsule.Message msg) {}
	public void reply(long id, ProtocolRole port, int index, Capsule.Message msg) {}
	public void history(int state, int substate) {}
	public void exitEnd(long id, Capsule capsule, int stateID) {}
	public void invokedReply(long id, ProtocolRole port, int index, Capsule.Message msg) {}
	public void transitionEnd(long id, Capsule capsule) {}
	public void leaveChoicePoint(long id, Capsule capsule, int branchSelectCode, String selectName) {}
	public void enterBegin(long id, Capsule capsule, int stateID, int level) {}
	public void exitBegin(long id, Capsule capsule, int stateID) {}
	public void transitionBegin(long id, Capsule capsule) {}
	public void enterEnd(long id, Capsule capsule, int stateID, int level) {}
	public void runStatus(int status, EventListener listener) {}
	public void taskAttached(String threadName) {}
	public void taskDetached(String threadName) {}
	public void unhandledMsg(long id, Capsule.Message message) {}
	public void logOutput(Log.Base base, String str) {}
	public void cancelTimer(long id, Timing.Base base) {}
	public void exception(ProtocolRole port, Exception e) {}
	public void exception(Capsule part, Exception e) {}
	public void initialize(long id, Capsule part, Capsule.Message message) {}
	public void chainBegin(long id, Capsule part, int index, String transitionName) {}
	public void registerSAP(long id, ProtocolRole port, String layer) {}
	public void registerSPP(long id, ProtocolRole port, String layer) {}
	public void deregisterSAP(long id, ProtocolRole port, String layer) {}
	public void deregisterSPP(long id, ProtocolRole port, String layer) {}
	public void resizeSAP(long id, ProtocolRole port, String layer, int oldCardinality) {}
	public void resizeSPP(long id, ProtocolRole port, String layer, int oldCardinality) {}

	// ****************************************************************************
	// Decoder
	// ****************************************************************************

	/**
	 * Reads fields from bufStr, starting at bufStrUsed.
	 */
	abstract static class Decoder
	{
		static class CommandAmbiguousException extends Exception
		{
			CommandAmbiguousException(String cmd)
			{
				super(cmd);
			}
		}

		static class CommandUnknownException extends Exception
		{
			CommandUnknownException(String cmd)
			{
				super(cmd);
			}
		}

		String bufStr = "";
		int bufStrUsed;

		/**
		 * The next string field in the syntax of the session.
		 */
		abstract String getStr() throws Exception;

		/**
		 * Skips s, which must stand at the read position.
		 */
		void consume(String s) throws Exception
		{
			if (!bufStr.startsWith(s, bufStrUsed))
				throw new Exception("expecting '" + s + "' at " + bufStrUsed);
			bufStrUsed += s.length();
		}

		/**
		 * With length > 0 the next length characters; with 0 the next blank-delimited word.
		 */
		String lowGetStr(int length) throws Exception
		{
			int end = bufStr.length();
			if (length > 0)
			{
				if (bufStrUsed + length > end)
					throw new Exception("string field too short");
				return bufStr.substring(bufStrUsed, bufStrUsed += length);
			}
			while (bufStrUsed < end && bufStr.charAt(bufStrUsed) <= ' ')
				++bufStrUsed;
			int start = bufStrUsed;
			while (bufStrUsed < end && bufStr.charAt(bufStrUsed) > ' ')
				++bufStrUsed;
			if (start == bufStrUsed)
				throw new Exception("word expected");
			return bufStr.substring(start, bufStrUsed);
		}

		int lowGetInt() throws Exception
		{
			int end = bufStr.length();
			while (bufStrUsed < end && bufStr.charAt(bufStrUsed) == ' ')
				++bufStrUsed;
			int start = bufStrUsed;
			if (bufStrUsed < end && bufStr.charAt(bufStrUsed) == '-')
				++bufStrUsed;
			int digits = bufStrUsed;
			while (bufStrUsed < end && Character.isDigit(bufStr.charAt(bufStrUsed)))
				++bufStrUsed;
			if (digits == bufStrUsed)
			{
				bufStrUsed = start;
				throw new Exception("number expected");
			}
			return Integer.parseInt(bufStr.substring(start, bufStrUsed));
		}

		/**
		 * @return the next string field, or def (at the same position) if there is none or it
		 *   is empty
		 */
		String getStr(String def)
		{
			int used = bufStrUsed;
			try
			{
				String s = getStr();
				if (!s.equals(""))
					return s;
			}
			catch (Exception e) {}
			bufStrUsed = used;
			return def;
		}

		int getInt(String prefix) throws Exception
		{
			consume(prefix);
			return lowGetInt();
		}

		int getInt(String prefix, int def)
		{
			int used = bufStrUsed;
			try
			{
				return getInt(prefix);
			}
			catch (Exception e)
			{
				bufStrUsed = used;
				return def;
			}
		}

		/**
		 * Starts decoding str: skips prefix and returns the index in tab of the word that
		 * follows, matched exactly.
		 */
		int getCmd(String str, String[] tab, String prefix) throws Exception
		{
			bufStr = str;
			bufStrUsed = 0;
			consume(prefix);
			String s = lowGetStr(0);
			for (int i = 0; i < tab.length; ++i)
				if (tab[i].equals(s))
					return i;
			throw new CommandUnknownException(s);
		}
	}

	// ****************************************************************************
	// Daemon
	// ****************************************************************************

	/**
	 * Watches the capsules named by paths and hands each event on to a hook, once for every
	 * watched capsule; the hooks filter for themselves. Paths are "/role[.index]/...", a role by
	 * its id or its name; "" is the super capsule.
	 */
	abstract static class Daemon implements EventListener, RequestListener.Script
	{
		Daemon(RequestListener req, int daemonNr)
		{
			this.req = req;
			this.daemonNr = daemonNr;
		}

		protected final RequestListener req;
		final int daemonNr;
		boolean shouldReport = true;
		boolean shouldHalt = false;
		/**
		 * Head of the watched capsules.
		 */
		CapInfo capInfo;
		/**
		 * Next in the observer's ring.
		 */
		Daemon next;

		/**
		 * A message on its way, as MSC daemons record it.
		 */
		static class MsgInfo
		{
			MsgInfo(ProtocolRole port, Capsule.Message msg, long time, int index, int method)
			{
				this.port = port;
				this.msg = msg;
				this.time = time;
				this.index = index;
				this.method = method;
			}

			final ProtocolRole port;	// the sender's, null for the system
			final Capsule.Message msg;
			final long time;
			final int index;
			final int method;	// 0 send or reply, 1 invoke, 2 invoked reply
			MsgInfo next;
		}

		/**
		 * A watched capsule: its path and, while it is present, the capsules on the way to it.
		 */
		static class CapInfo
		{
			CapInfo(String path, CapInfo next)
			{
				this.path = path;
				this.next = next;
			}

			final String path;
			CapInfo next;
			int chainOrigin = -1;
			String chainTransition;
			final PortInfo portInfo = new PortInfo();
			final StateInfo stateInfo = new StateInfo();
			ChainInfo chainInfo;
			private Capsule[] capsules = new Capsule[0];
			private CapsuleRole[] roles;
			private int[] indices;

			static class PortInfo
			{
				ProtocolRole port;
				int portIndex = -1;	// negative: every index
				String roleString;
			}

			static class ChainInfo
			{
				ChainInfo(String transition, int pos)
				{
					this.transition = transition;
					this.pos = pos;
				}

				final String transition;
				final int pos;	// 0 entry end, 1 exit begin, 2 transition begin, 3 transition end
			}

			/**
			 * The state the capsule is in and the state it is watched for.
			 */
			class StateInfo
			{
				int current;
				int target;
				String targetPath;

				int getCurrent()
				{
					return current;
				}

				int getTarget()
				{
					return (isPresent()) ? target : 0;
				}

				boolean arrived()
				{
					return getTarget() > 0 && current == target;
				}

				boolean within()
				{
					if (getTarget() <= 0)
						return false;
					StateTable table = new StateTable(getTargetCapsule());
					for (int s = current; s != 0; s = table.parent(s))
						if (s == target)
							return true;
					return false;
				}

				String getTargetPath()
				{
					return getPath(getTargetCapsule(), target);
				}

				/**
				 * @param state 0 for the current state, a negated id for a choice point
				 */
				String getCurrentPath(int state)
				{
					return getPath(getTargetCapsule(), (state == 0) ? current : state);
				}

				/**
				 * Takes the target from its path once the capsule is there.
				 */
				void resolve()
				{
					target = (targetPath == null || !isPresent()) ? 0 : new StateTable(getTargetCapsule()).find(targetPath);
				}
			}

			boolean isPresent()
			{
				return getTargetCapsule() != null;
			}

			Capsule getTargetCapsule()
			{
				Capsule[] c = capsules;
				return (c.length == 0) ? null : c[c.length - 1];
			}

			int getArrayDepth()
			{
				return capsules.length - 1;
			}

			Capsule getArrCapsule(int level)
			{
				return capsules[level];
			}

			CapsuleRole getArrRole(int level)
			{
				return roles[level];
			}

			int getArrIndex(int level)
			{
				return indices[level];
			}

			int getPresenceCount()
			{
				return isPresent() ? 1 : 0;
			}

			String getPresencePath(int i)
			{
				return path;
			}

			String getPresenceID(int i)
			{
				return isPresent() ? Integer.toHexString(System.identityHashCode(getTargetCapsule())) : "";
			}

			String getPresenceClass(int i)
			{
				return isPresent() ? getTargetCapsule().rtGetClassName() : "";
			}

			int getRoleCount()
			{
				return isPresent() ? getTargetCapsule().rtGetCapsuleRoleCount() : 0;
			}

			String getRoleName(int role)
			{
				return getTargetCapsule().rtGetCapsuleRoleName(role);
			}

			int getChildCount(int role)
			{
				Capsule c = getTargetCapsule();
				int count = 0;
				for (int i = c.rtGetCapsuleRole(role).cardinality; --i >= 0; )
					if (c.getChild(role, i) != null)
						++count;
				return count;
			}

			/**
			 * Follows the path down from the super capsule; a step that finds nothing, or a bad
			 * path, leaves the capsule absent.
			 * @return the capsule found, or null
			 */
			Capsule resolve(Capsule root)
			{
				String[] steps = path.equals("") || path.equals("/") ? new String[0] : path.substring(1).split("/", -1);
				Capsule[] c = new Capsule[steps.length + 1];
				roles = new CapsuleRole[steps.length];
				indices = new int[steps.length];
				c[0] = root;
				try
				{
					if (root == null || !path.startsWith("/") && !path.equals(""))
						throw new IllegalArgumentException(path);
					for (int i = 0; i < steps.length; ++i)
					{
						int dot = steps[i].indexOf('.');
						String role = (dot < 0) ? steps[i] : steps[i].substring(0, dot);
						indices[i] = (dot < 0) ? 0 : Integer.parseInt(steps[i].substring(dot + 1));
						roles[i] = c[i].rtGetCapsuleRole(roleId(c[i], role));
						c[i + 1] = c[i].getChild(roles[i].getId(), indices[i]);
						if (c[i + 1] == null)
							throw new IllegalArgumentException(path);
					}
				}
				catch (RuntimeException e)
				{
					c = new Capsule[0];
				}
				capsules = c;
				return getTargetCapsule();
			}

			private static int roleId(Capsule capsule, String role)
			{
				for (int i = capsule.rtGetCapsuleRoleCount(); --i >= 0; )
					if (role.equals(capsule.rtGetCapsuleRoleName(i)))
						return i;
				return Integer.parseInt(role);
			}

			/**
			 * The port of that name, or null.
			 */
			ProtocolRole findPort(final String name)
			{
				final ProtocolRole[] found = new ProtocolRole[1];
				if (isPresent() && name != null)
					getTargetCapsule().rtEnumeratePorts(new Capsule.PortList()
					{
						public void add(ProtocolRole p)
						{
							if (name.equals(p.rtGetPortName()))
								found[0] = p;
						}
					});
				return found[0];
			}
		}

		// ************************************************************************
		// watching
		// ************************************************************************

		/**
		 * Watches the capsule at path and has every watched capsule looked at again.
		 * @return true; a path that finds nothing leaves the capsule absent
		 */
		boolean addCapsule(String path, boolean notify)
		{
			findCapsule(path, true);
			req.deliver(this, this);
			return true;
		}

		/**
		 * @return false if the capsule at path is not watched
		 */
		boolean delCapsule(String path, boolean notify)
		{
			CapInfo ci;
			synchronized (this)
			{
				ci = findCapsule(path, false);
				if (ci == null)
					return false;
				if (ci == capInfo)
					capInfo = ci.next;
				else
				{
					CapInfo prev = capInfo;
					while (prev.next != ci)
						prev = prev.next;
					prev.next = ci.next;
				}
			}
			if (notify)
				doAbsence(0, ci);
			return true;
		}

		/**
		 * @param create add the entry when there is none
		 */
		synchronized CapInfo findCapsule(String path, boolean create)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				if (ci.path.equals(path))
					return ci;
			return create ? (capInfo = new CapInfo(path, capInfo)) : null;
		}

		CapInfo findCapsule(Capsule capsule)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				if (capsule != null && ci.getTargetCapsule() == capsule)
					return ci;
			return null;
		}

		/**
		 * @param portPath "name" or "name:index"
		 * @return false if the port path is bad or the capsule is there without such a port
		 */
		boolean addPort(String capsulePath, String portPath)
		{
			int colon = portPath.indexOf(':');
			int index = -1;
			try
			{
				if (colon >= 0)
					index = Integer.parseInt(portPath.substring(colon + 1));
			}
			catch (NumberFormatException e)
			{
				return false;
			}
			CapInfo ci = findCapsule(capsulePath, true);
			synchronized (this)
			{
				String name = (colon < 0) ? portPath : portPath.substring(0, colon);
				ProtocolRole port = ci.findPort(name);
				if (ci.isPresent() && port == null)
					return false;
				ci.portInfo.roleString = name;
				ci.portInfo.port = port;
				ci.portInfo.portIndex = index;
			}
			req.deliver(this, this);
			return true;
		}

		synchronized boolean delPort(String capsulePath, String portPath)
		{
			CapInfo ci = findCapsule(capsulePath, false);
			int colon = portPath.indexOf(':');
			if (ci == null || !portPath.substring(0, (colon < 0) ? portPath.length() : colon).equals(ci.portInfo.roleString))
				return false;
			ci.portInfo.roleString = null;
			ci.portInfo.port = null;
			ci.portInfo.portIndex = -1;
			return true;
		}

		/**
		 * @return false if the capsule is there without such a state
		 */
		boolean addState(String capsulePath, String statePath)
		{
			CapInfo ci = findCapsule(capsulePath, true);
			synchronized (this)
			{
				if (ci.isPresent() && new StateTable(ci.getTargetCapsule()).find(statePath) == 0)
					return false;
				ci.stateInfo.targetPath = statePath;
				ci.stateInfo.resolve();
			}
			req.deliver(this, this);
			return true;
		}

		synchronized boolean delState(String capsulePath, String statePath)
		{
			CapInfo ci = findCapsule(capsulePath, false);
			if (ci == null || !statePath.equals(ci.stateInfo.targetPath))
				return false;
			ci.stateInfo.targetPath = null;
			ci.stateInfo.target = 0;
			ci.chainInfo = null;
			return true;
		}

		/**
		 * Watches the transition leaving the state originState, reported at position 0 (entry
		 * end) to 3 (transition end).
		 */
		boolean addChain(String capsulePath, String originState, String transition, int position)
		{
			if (position < 0 || position > 3 || !addState(capsulePath, originState))
				return false;
			findCapsule(capsulePath, false).chainInfo = new CapInfo.ChainInfo(transition, position);
			return true;
		}

		boolean delChain(String capsulePath, String originState, String transition, int position)
		{
			CapInfo ci = findCapsule(capsulePath, false);
			if (ci == null || ci.chainInfo == null || !ci.chainInfo.transition.equals(transition))
				return false;
			return delState(capsulePath, originState);
		}

		boolean injectMsg(boolean inwards, String signal, String priority, String data)
		{
			return false;
		}

		void accessVariable(String name, String value) {}

		boolean addVariable(String capsulePath, String varName)
		{
			return false;
		}

		/**
		 * Looks at every watched capsule again.
		 */
		void refresh()
		{
			req.deliver(this, this);
		}

		/**
		 * Runs on the application's thread: finds every watched capsule from the super capsule,
		 * then reports.
		 */
		public void handle(Capsule superCapsule)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				look(0, ci, superCapsule);
		}

		/**
		 * Finds the capsule of ci again from the super capsule.
		 */
		private void look(long time, CapInfo ci, Capsule root)
		{
			Capsule old = ci.getTargetCapsule();
			ci.resolve(root);
			found(time, ci, old);
		}

		/**
		 * Reports ci after it was found again: init when its capsule is newly there, doAbsence
		 * when it is gone, then action.
		 */
		private void found(long time, CapInfo ci, Capsule old)
		{
			Capsule now = ci.getTargetCapsule();
			if (now != null && now != old)
				init(ci, now);
			else if (now == null && old != null)
			{
				ci.portInfo.port = null;
				doAbsence(time, ci);
			}
			action(time, ci);
		}

		/**
		 * The structure under parent has changed: reports each watched capsule that came, went
		 * or is that parent.
		 */
		private void structure(long time, Capsule parent)
		{
			Capsule root = parent;
			while (root.parent != null)
				root = root.parent;
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
			{
				Capsule old = ci.getTargetCapsule();
				if (ci.resolve(root) != old || old == parent)
					found(time, ci, old);
			}
		}

		// ************************************************************************
		// hooks
		// ************************************************************************

		/**
		 * The capsule of capInfo has been found.
		 */
		public void init(CapInfo capInfo, Capsule capsule)
		{
			capInfo.stateInfo.current = Capsule.DebugUtility.getCurrentState(capsule);
			capInfo.stateInfo.resolve();
			capInfo.portInfo.port = capInfo.findPort(capInfo.portInfo.roleString);
		}

		protected void action(long time, CapInfo capInfo) {}
		protected void doPresence(long time, CapInfo capInfo) {}
		protected void doAbsence(long time, CapInfo capInfo) {}
		protected void doReference(long time, CapInfo capInfo) {}

		/**
		 * Tracks the current state; subclasses call this first.
		 */
		protected void enterEndV(CapInfo capInfo, long time, Capsule capsule, int state, int level)
		{
			if (capsule == capInfo.getTargetCapsule())
				capInfo.stateInfo.current = state;
		}

		protected void exitBeginV(CapInfo capInfo, long time, Capsule capsule, int state) {}
		protected void transitionBeginV(CapInfo capInfo, long time, Capsule capsule) {}
		protected void transitionEndV(CapInfo capInfo, long time, Capsule capsule) {}
		protected void chainBeginV(CapInfo capInfo, long time, Capsule capsule, int origin, String name) {}
		protected void leaveChoicePointV(CapInfo capInfo, long time, Capsule capsule, int origin, String name) {}
		protected void sendV(CapInfo capInfo, long time, ProtocolRole port, int index, Capsule.Message msg) {}
		protected void invokeV(CapInfo capInfo, long time, ProtocolRole port, int index, Capsule.Message msg) {}
		protected void replyV(CapInfo capInfo, long time, ProtocolRole port, int index, Capsule.Message msg) {}
		protected void invokedReplyV(CapInfo capInfo, long time, ProtocolRole port, int index, Capsule.Message msg) {}
		protected void deliverV(CapInfo capInfo, long time, Capsule.Message msg) {}
		protected void initializeV(CapInfo capInfo, long time, Capsule target, Capsule.Message msg) {}

		// ************************************************************************
		// events, handed on to the hooks
		// ************************************************************************

		public void incarnate(long id, Capsule parent, Capsule child, int roleId, int index)
		{
			structure(id, parent);
		}

		public void destroy(long id, Capsule parent, Capsule child, int roleId, int index)
		{
			structure(id, parent);
		}

		public void plugIn(long id, Capsule parent, Capsule child, int roleId, int index)
		{
			structure(id, parent);
		}

		public void unplug(long id, Capsule parent, Capsule child, int roleId, int index)
		{
			structure(id, parent);
		}

		public void deliver(long id, Capsule.Message msg)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				deliverV(ci, id, msg);
		}

		public void send(long id, ProtocolRole port, int index, Capsule.Message msg)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				sendV(ci, id, port, index, msg);
		}

		public void invoke(long id, ProtocolRole port, int index, Capsule.Message msg)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				invokeV(ci, id, port, index, msg);
		}

		public void reply(long id, ProtocolRole port, int index, Capsule.Message msg)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				replyV(ci, id, port, index, msg);
		}

		public void invokedReply(long id, ProtocolRole port, int index, Capsule.Message msg)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				invokedReplyV(ci, id, port, index, msg);
		}

		public void initialize(long id, Capsule part, Capsule.Message msg)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				initializeV(ci, id, part, msg);
		}

		public void enterEnd(long id, Capsule capsule, int stateID, int level)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				enterEndV(ci, id, capsule, stateID, level);
		}

		public void exitBegin(long id, Capsule capsule, int state)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				exitBeginV(ci, id, capsule, state);
		}

		public void exitEnd(long id, Capsule capsule, int state)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				if (capsule == ci.getTargetCapsule())
					ci.stateInfo.current = Capsule.DebugUtility.getCurrentState(capsule);
		}

		public void transitionBegin(long id, Capsule capsule)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				transitionBeginV(ci, id, capsule);
		}

		public void transitionEnd(long id, Capsule capsule)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				transitionEndV(ci, id, capsule);
		}

		public void chainBegin(long id, Capsule part, int origin, String name)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				chainBeginV(ci, id, part, origin, name);
		}

		public void leaveChoicePoint(long id, Capsule capsule, int code, String name)
		{
			for (CapInfo ci = capInfo; ci != null; ci = ci.next)
				leaveChoicePointV(ci, id, capsule, code, name);
		}

		public void result(int status) {}
		public void history(int state, int substate) {}
		public void enterBegin(long id, Capsule capsule, int stateID, int level) {}
		public void runStatus(int status, EventListener listener) {}
		public void taskAttached(String threadName) {}
		public void taskDetached(String threadName) {}
		public void notDeliver(long id, Capsule.Message message) {}
		public void unhandledMsg(long id, Capsule.Message message) {}
		public void logOutput(Log.Base base, String str) {}
		public void cancelTimer(long id, Timing.Base base) {}
		public void exception(ProtocolRole port, Exception e) {}
		public void exception(Capsule part, Exception e) {}
		public void registerSAP(long id, ProtocolRole port, String layer) {}
		public void registerSPP(long id, ProtocolRole port, String layer) {}
		public void deregisterSAP(long id, ProtocolRole port, String layer) {}
		public void deregisterSPP(long id, ProtocolRole port, String layer) {}
		public void resizeSAP(long id, ProtocolRole port, String layer, int oldCardinality) {}
		public void resizeSPP(long id, ProtocolRole port, String layer, int oldCardinality) {}
	}

	// ****************************************************************************
	// DaemonMSC
	// ****************************************************************************

	/**
	 * Follows the messages between the watched capsules: a message sent to one of them is
	 * recorded and reported when it is delivered.
	 */
	abstract static class DaemonMSC extends Daemon
	{
		DaemonMSC(RequestListener req, int daemonNr)
		{
			super(req, daemonNr);
		}

		/**
		 * Messages sent to a watched capsule and not yet delivered.
		 */
		private MsgInfo sent;

		protected abstract CapInfo hasCapsule(Capsule capsule);
		protected void deliverAction(MsgInfo msgInfo, long time) {}
		protected void initializeAction(MsgInfo msgInfo, Capsule target, long time) {}
		protected void chainAction(CapInfo capInfo, long time) {}

		private void record(long time, ProtocolRole port, int index, Capsule.Message msg, int method)
		{
			if (hasCapsule(msg.receiver) == null)
				return;
			MsgInfo mi = new MsgInfo(port, msg, time, index, method);
			synchronized (this)
			{
				mi.next = sent;
				sent = mi;
			}
		}

		/**
		 * Unlinks the record of msg.
		 * @return the record, or null
		 */
		private synchronized MsgInfo take(Capsule.Message msg)
		{
			MsgInfo prev = null;
			for (MsgInfo mi = sent; mi != null; prev = mi, mi = mi.next)
				if (mi.msg == msg)
				{
					if (prev == null)
						sent = mi.next;
					else
						prev.next = mi.next;
					return mi;
				}
			return null;
		}

		public void send(long id, ProtocolRole port, int index, Capsule.Message msg)
		{
			record(id, port, index, msg, 0);
		}

		public void reply(long id, ProtocolRole port, int index, Capsule.Message msg)
		{
			record(id, port, index, msg, 0);
		}

		public void invoke(long id, ProtocolRole port, int index, Capsule.Message msg)
		{
			record(id, port, index, msg, 1);
		}

		public void invokedReply(long id, ProtocolRole port, int index, Capsule.Message msg)
		{
			if (msg.getPort() != null && hasCapsule(msg.getPort().rtGetOwner()) != null)
				deliverAction(new MsgInfo(port, msg, id, index, 2), id);
		}

		public void deliver(long id, Capsule.Message msg)
		{
			MsgInfo mi = take(msg);
			if (msg.getPort() == null || hasCapsule(msg.getPort().rtGetOwner()) == null)
				return;
			deliverAction((mi != null) ? mi : new MsgInfo(null, msg, id, 0, 0), id);
		}

		public void notDeliver(long id, Capsule.Message msg)
		{
			take(msg);
		}

		public void initialize(long id, Capsule target, Capsule.Message msg)
		{
			initializeAction(new MsgInfo(null, msg, id, 0, 0), target, id);
		}

		public void chainBegin(long id, Capsule capsule, int origin, String name)
		{
			CapInfo ci = hasCapsule(capsule);
			if (ci == null)
				return;
			ci.chainOrigin = origin;
			ci.chainTransition = name;
			chainAction(ci, id);
		}
	}
}
