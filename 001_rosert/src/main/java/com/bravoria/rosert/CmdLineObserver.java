/*
 * Implements a text debugger console on an observer pipe. It reads characters into commands, runs
 * each command against the RequestListener, and prints run-time events filtered by a log bit mask.
 * read() collects characters up to a line end or ';', and doCmd() resolves the command word by
 * unambiguous prefix and dispatches to a doCmd* helper. Commands that need the application set
 * state to DOING_CMD and block in doCmd() until result() restores AVAILABLE and notifies;
 * inspection runs as scripts or temporary daemons that write directly to this observer and end
 * with result(). The event callbacks share a circular list of outstanding MsgInfo entries headed
 * by msgInfo, so a delivered message can be printed together with the port it was sent from.
 */
package com.bravoria.rosert;

import java.io.IOException;

/**
 * Keeps per-session state: the decoder, the command state used by the doCmd/result handshake, the
 * log filter and the head of the outstanding-message ring.
 */
class CmdLineObserver extends Observer
{
	
	// ****************************************************************************
	// constants
	// ****************************************************************************
	
	private static class Cmd
	{
		/**
		 * Pairs a command code with one spelling; several entries can share a code, which is how
		 * '?' and 'printstats' act as aliases.
		 */
		private static class CmdDesc
		{
			public CmdDesc(int cmd, String cmdStr)
			{
				this.cmd = cmd;
				this.cmdStr = cmdStr;
			}
			private final int cmd;
			private final String cmdStr;
		}
		/**
		 * Command codes used as switch labels in doCmd; getCmd can only return codes that appear
		 * in the commands table.
		 */
		private static final int ATTACH = 0;
		private static final int CLOSE = 1;
		private static final int CONTINUE = 2;
		private static final int DETACH = 3;
		private static final int EXIT = 4;
		private static final int HELP = 5;
		private static final int INFO = 6;
		private static final int LOG = 7;
		private static final int NEWTASKS = 8;
		private static final int STATS = 9;
		private static final int STEP = 10;
		private static final int STOP = 11;
		private static final int SYSTEM = 12;
		private static final int TASKS = 13;
		private static final int UNWIRED = 14;
		/**
		 * getCmd checks every entry for a spelling that starts with the typed word, so adding a
		 * spelling changes which abbreviations are ambiguous: 's' now matches stats, step, stop
		 * and system, while 'ste' selects step alone.
		 */
		private static final CmdDesc [] commands =
		{
			new CmdDesc(ATTACH, "attach"),
			new CmdDesc(CLOSE, "close"),
			new CmdDesc(CONTINUE, "continue"),
			new CmdDesc(DETACH, "detach"),
			new CmdDesc(EXIT, "exit"),
			new CmdDesc(HELP, "help"),
			new CmdDesc(HELP, "?"),
			new CmdDesc(INFO, "info"),
			new CmdDesc(LOG, "log"),
			new CmdDesc(NEWTASKS, "newtasks"),
			new CmdDesc(STATS, "stats"),
			new CmdDesc(STATS, "printstats"),
			new CmdDesc(STEP, "step"),
			new CmdDesc(STOP, "stop"),
			new CmdDesc(SYSTEM, "system"),
			new CmdDesc(TASKS, "tasks"),
			new CmdDesc(UNWIRED, "unwired")
		};
		/**
		 * Printed verbatim by the help command, with CR LF line ends like the rest of the console
		 * output.
		 */
		private static final String helpScreen =
			"\r\n  ?                      Alias for 'help'." +
			"\r\n  attach <taskName>      Pay attention to task <taskName>." +
			"\r\n  close                  Close this session but continue to run the application." +
			"\r\n  continue               Step forever." +
			"\r\n  detach <taskName>      Don't pay attention to task <taskName>." +
			"\r\n  exit                   Exit the application." +
			"\r\n  help                   Print this help information." +
			"\r\n  info <capsulePath>     Show information about capsule specified by" +
			"\r\n                         <capsulePath> (default: / = the supercapsule)." +
			"\r\n  log [-]<category>      Log UML-RT primitives." +
			"\r\n                         <category>: none, frame, timer, communication," +
			"\r\n                                     unwired, observability, stdout," +
			"\r\n                                     exceptions, all" +
			"\r\n                         Prefix '-': Turns the logging of <category> off." +
			"\r\n  newtasks <mode>        Set the mode for newly created tasks." +
			"\r\n                         <mode>: attached, detached" +
			"\r\n  printstats <taskName>  Print statistics for task <taskName>." +
			"\r\n  stats <taskName>       Alias for 'printstats'." +
			"\r\n  step [<n>]             Deliver <n> (default: 1) messages." +
			"\r\n  stop                   Alias for 'step 0'." +
			"\r\n  system [<capsulePath> [<depth>]]" +
			"\r\n                         List all the active capsules in the system" +
			"\r\n                         starting with capsule given by <capsulePath>" +
			"\r\n                         (default: / = the supercapsule)" +
			"\r\n                         to <depth> (default: 0 = all) levels down." +
			"\r\n  tasks                  Print list of tasks." +
			"\r\n  unwired                Show all registered unwired ports." +
			"\r\n" +
			"\r\n  Unambiguous abbreviations are permitted for all commands." +
			"\r\n  Multiple commands must be separated by semicolons (;)." +
			"\r\n";
	}
	
	/**
	 * Handshake between the reading thread in doCmd and result(): DOING_CMD means a request is
	 * outstanding and doCmd must wait, and result() sets AVAILABLE again.
	 */
	private static class State
	{
		private static final int AVAILABLE = 0;
		private static final int DOING_CMD = 1;
	}
	
	/**
	 * Bits of logFilter, one for each category the log command can switch; ALL is the OR of the
	 * seven bits, 0x01+0x02+0x04+0x08+0x10+0x20+0x40 = 0x7f.
	 */
	private static class LogCategory
	{
		private static final byte COMMUNICATION = 0x01;
		private static final byte FRAME = 0x02;
		private static final byte TIMER = 0x04;
		private static final byte UNWIRED = 0x08;
		private static final byte OBSERVABILITY = 0x10;
		private static final byte EXCEPTIONS = 0x20;
		private static final byte STDOUT = 0x40;
		private static final byte NONE = 0x00;
		private static final byte ALL = 0x7f;
	}

	/**
	 * Kinds recorded in MsgInfo.method for the event that created the entry.
	 */
	private static final int METHOD_SEND = 0;
	private static final int METHOD_INVOKE = 1;
	private static final int METHOD_INVOKED_REPLY = 2;
	
	// ****************************************************************************
	// constructors
	// ****************************************************************************
	
	CmdLineObserver(RequestListener req, ObserverPipe pipe) throws Exception
	{
		// The prompt is chosen from the current run status before it is first written, so a
		// session opened while running starts with the '*' form.
		super(req, pipe);
		
		selectPrompt(req.getRunStatus());
		write("\r\nAcme Rose RealTime Java Target Run Time System");
		write("\r\nRelease 6.6.3026.0");
		write("\r\nCopyright (c) 2000-2001 Acme Corp");
		write("\r\n");
		write(prompt);
	}

	// ****************************************************************************
	// attributes
	// ****************************************************************************
	
	private CmdLineObserver.Decoder decoder = new Decoder();
	/**
	 * Read and written under this object's monitor, because doCmd waits on that monitor and
	 * result() notifies it.
	 */
	private int state = State.AVAILABLE;
	/**
	 * Starts empty, so no events are printed until a log command sets a category.
	 */
	private byte logFilter = LogCategory.NONE;
	/**
	 * Any node of the circular list of outstanding messages, or null when there are none; guarded
	 * by this object's monitor.
	 */
	private MsgInfo msgInfo;
	/**
	 * Static, so every CmdLineObserver instance shares and overwrites the same prompt.
	 */
	private static String prompt = "\r\nRTS Debug ->";

	// ****************************************************************************
	// Private functions
	// ****************************************************************************
	
	private class Decoder extends Observer.Decoder
	{
		/**
		 * Reads the next string, with an empty prefix, from the buffer last loaded by getCmd.
		 */
		String getStr() throws Exception
		{
			consume("");
			return lowGetStr(0);
		}

		int getCmd(String str, Cmd.CmdDesc [] tab, String prefix) 
		  throws CommandAmbiguousException, CommandUnknownException, Exception
		{
			// getCmd loads the whole input line into the decoder. The doCmd* helpers then read
			// their arguments from the same decoder, so getCmd must run first for each line.
			bufStr = str;
			bufStrUsed = 0;
			consume(prefix);
			String s = lowGetStr(0);
			int cmd = -1;
			// Every entry is checked, so a second match throws even if the first match was exact.
			// Example: 'c' matches close and continue and is ambiguous, while 'co' matches only
			// continue and yields CONTINUE.
			for (int i = 0; i < tab.length; ++i)
			{
				if (tab[i].cmdStr.startsWith(s))
				{
					if (cmd != -1)
						throw new CommandAmbiguousException(s);
					cmd = tab[i].cmd;
				}
			}
			// An input with no match at all, such as 'x', throws CommandUnknownException with that
			// word as its message.
			if (cmd == -1)
				throw new CommandUnknownException(s);
			return cmd;
		}
	}
	
	/**
	 * Reads commands from the input stream while the observer is running.
	 */
	protected void read() throws Exception
	{
		// The character already in inBuffer is taken as the terminator after which a prompt is
		// written; the buffer is then emptied to hold command text.
		final char retCh = inBuffer.charAt(0);
		inBuffer.setLength(0);

		while (running)
		{
			char ch;
			try
			{
				// While running, an IOException is passed on; once running is false, the exception
				// only ends the loop quietly.
				ch = pipe.read();
			}
			catch (IOException e)
			{
				if (running)
					throw e;	// re-throw exception
				else
					break;	// just forget about it
			}
			// Example with retCh '\r' and the input "step 2;tasks\r\n": ';' runs step 2 with no
			// prompt, '\r' runs tasks and writes the prompt, and '\n' finds an empty buffer, which
			// doCmd ignores, so no prompt is written.
			switch (ch)
			{
				case '\r':
				case '\n':
				case ';':
					// Do the command you've just received,
					// then ...
					doCmd();
					// The buffer is cleared only after doCmd returns, and doCmd can block until
					// result(), so no further characters are read while a command is outstanding.
					inBuffer.setLength(0);

					// send a prompt if the command has returned.
					if (ch == retCh)
						write(prompt);
					break;
				default:
					inBuffer.append(ch);
					break;
			}
		}
	}

	/**
	 * Executes commands read from the stream
	 */
	private void doCmd()
	{
		// Runs one buffered command. Commands that send a request to req first set DOING_CMD, and
		// the wait at the end holds this thread until result() is called.
		String s;
		
		// Check for empty command
		if (inBuffer.length() == 0)
			return;

		// Parse the incoming string according to the
		// commands descriptor table.
		int cmd;
		try
		{
			cmd = decoder.getCmd(inBuffer.toString(), Cmd.commands, "");
		}
		catch (Decoder.CommandAmbiguousException e)
		{
			write("Error: The command '"
				+ e.getMessage()
				+ "' is ambiguous. Try 'help'.\n");
			return;
		}
		catch (Decoder.CommandUnknownException e)
		{
			write("Error: The command '"
				+ e.getMessage()
				+ "' is unknown. Try 'help'.\n");
			return;
		}
		catch (Exception e)
		{
			// Any other decoder error ends the command without output.
			return;
		}
		
		// Execute the command
		switch (cmd)
		{
			// close sends no request, so state stays AVAILABLE and doCmd does not wait.
			case Cmd.CLOSE:
				close();
				break;

			case Cmd.EXIT:
				// State is set before the request, so a result() that arrives before the wait
				// below has already restored AVAILABLE; the wait is then skipped rather than
				// missed.
				synchronized (this)
				{
					state = State.DOING_CMD;
				}
				req.exitApp(this);
				break;

			case Cmd.ATTACH:
				doCmdAttach();
				break;

			case Cmd.DETACH:
				doCmdDetach();
				break;

			case Cmd.NEWTASKS:
				doCmdNewTasks();
				break;

			case Cmd.TASKS:
				synchronized (this)
				{
					state = State.DOING_CMD;
				}
				req.deliver(this, new TaskLister());
				break;

			case Cmd.HELP:
				write(Cmd.helpScreen);
				break;

			case Cmd.CONTINUE:
				synchronized (this)
				{
					state = State.DOING_CMD;
				}
				req.cont(this);
				break;

			case Cmd.STOP:
				synchronized (this)
				{
					state = State.DOING_CMD;
				}
				req.step(this, 0);
				break;

			case Cmd.STEP:
				doCmdStep();
				break;

			case Cmd.INFO:
				doCmdInfo();
				break;

			case Cmd.STATS:
				doCmdStats();
				break;

			case Cmd.LOG:
				doCmdLog();
				break;

			case Cmd.SYSTEM:
				doCmdSystem();
				break;

			case Cmd.UNWIRED:
				synchronized (this)
				{
					state = State.DOING_CMD;
				}
				req.deliver(this, new UnwiredLister());
				break;

			default:
				s = "This command is not implemented.\n";
				write(s);
				break;
		}
		
		// Wait for the termination of commands from daemons
		synchronized (this)
		{
			// A single wait, not a loop, ended by the notify in result(). Commands that failed
			// their argument checks never set DOING_CMD and pass straight through.
			if (state != State.AVAILABLE)
			{
				try
				{
					this.wait();
				}
				catch (InterruptedException exc) {}
			}
		}
	}

	private void doCmdInfo()
	{
		// No argument and '/' both become the empty path, which the help text calls the
		// supercapsule.
		String strPath = decoder.getStr(/*default*/ "");
		if (strPath.equals("/"))
			strPath = "";
		
		synchronized (this)
		{
			state = State.DOING_CMD;
		}
		// The daemon reports back through result(), which releases the wait in doCmd.
		new InfoDaemon(req, this).addCapsule(strPath, false);
	}
	
	private void doCmdSystem()
	{
		// The defaults are path '/' and depth 0. SystemDaemon.handle subtracts one from depth, so
		// 0 becomes -1, never reaches 0 while recursing, and every level is listed.
		String strPath = decoder.getStr(/*default*/ "/");
		int depth = decoder.getInt("", /*default*/ 0);
		if (strPath.equals("/"))
			strPath = "";
		
		synchronized (this)
		{
			state = State.DOING_CMD;
		}
		new SystemDaemon(req, strPath, this, depth).addCapsule(strPath, false);
	}
	
	/**
	 * Called when an asynchronous command finishes. Prints a line for each listed failure code and
	 * nothing for OK or an unlisted code, then sets AVAILABLE and notifies the thread waiting in
	 * doCmd.
	 */
	public void result(int code)
	{
		switch (code)
		{
			case EventListener.Result.OK:
				break;
			case EventListener.Result.FAIL:
				write("\r\nRequest failed.");
				write("\r\n");
				break;
			case EventListener.Result.FAIL_NO_SUCH_CAPSULE:
				write("\r\nNo such capsule.");
				write("\r\n");
				break;
			case EventListener.Result.FAIL_TASK_ALREADY_ATTACHED:
				write("\r\nTask already attached.");
				write("\r\n");
				break;
			case EventListener.Result.FAIL_TASK_ALREADY_DETACHED:
				write("\r\nTask already detached.");
				write("\r\n");
				break;
			case EventListener.Result.FAIL_NO_SUCH_TASK:
				write("\r\nNo such task.");
				write("\r\n");
				break;
			case EventListener.Result.FAIL_BAD_STEP_NR:
				write("\r\nThe number of messages to deliver must be >= 0.");
				write("\r\n");
				break;
		}
		// This runs after the output above, so the prompt that read() writes once doCmd returns
		// follows the command's text.
		synchronized (this)
		{
			state = State.AVAILABLE;
			notify();
		}
	}
	
	private void doCmdStep()
	{
		int n;
		// No argument means one message, and 'step 3' steps three. Negative numbers go to req.step
		// unchanged; result() prints the FAIL_BAD_STEP_NR text if that code comes back.
		String s = decoder.getStr(/*default*/ "");
		if (s.equals(""))
			n = 1;
		else
		{
			try
			{
				n = Integer.parseInt(s);
			}
			catch (NumberFormatException e)
			{
				write("\r\nexpecting: step <n>\r\n");
				return;
			}
		}
		synchronized (this)
		{
			state = State.DOING_CMD;
		}
		req.step(this, n);
	}
	
	private void doCmdLog()
	{
		boolean on2off = false;
		String cat = decoder.getStr(/*default*/ "");
		if (cat.equals(""))
		{
			write("\r\nexpecting: log [-]<category>\r\n");
			return;
		}
		// A leading '-' switches the category off, so 'log -timer' clears the TIMER bit.
		if (cat.charAt(0) == '-')
		{
			on2off = true;
			cat = cat.substring(1);
		}
		if (!on2off)
		{
			// Categories are matched as prefixes in this order, and their first letters all
			// differ, so one letter is enough: 'c' is communication and 's' is stdout. 'none' and
			// 'all' replace the whole mask, and the others OR in one bit; for example, log c then
			// log f gives 0x01|0x02 = 0x03.
			if ("none".startsWith(cat))
			{
				logFilter = LogCategory.NONE;
			}
			else if ("communication".startsWith(cat))
			{
				logFilter |= LogCategory.COMMUNICATION;
			}
			else if ("frame".startsWith(cat))
			{
				logFilter |= LogCategory.FRAME;
			}
			else if ("timer".startsWith(cat))
			{
				logFilter |= LogCategory.TIMER;
			}
			else if ("unwired".startsWith(cat))
			{
				logFilter |= LogCategory.UNWIRED;
			}
			else if ("observability".startsWith(cat))
			{
				logFilter |= LogCategory.OBSERVABILITY;
			}
			else if ("exceptions".startsWith(cat))
			{
				logFilter |= LogCategory.EXCEPTIONS;
			}
			else if ("stdout".startsWith(cat))
			{
				logFilter |= LogCategory.STDOUT;
			}
			else if ("all".startsWith(cat))
			{
				logFilter = LogCategory.ALL;
			}
			else
				write("\r\nexpecting: log [-]<category>\r\n");
		}
		else	// on2off == true
		{
			// '-none' changes nothing, and '-all' clears every bit. A bare '-' leaves cat empty,
			// which "none" matches, so it also changes nothing. Example: with a mask of 0x03, 'log
			// -c' gives 0x03 & ~0x01 = 0x02.
			if ("none".startsWith(cat))
			{
			}
			else if ("communication".startsWith(cat))
			{
				logFilter &= ~LogCategory.COMMUNICATION;
			}
			else if ("frame".startsWith(cat))
			{
				logFilter &= ~LogCategory.FRAME;
			}
			else if ("timer".startsWith(cat))
			{
				logFilter &= ~LogCategory.TIMER;
			}
			else if ("unwired".startsWith(cat))
			{
				logFilter &= ~LogCategory.UNWIRED;
			}
			else if ("observability".startsWith(cat))
			{
				logFilter &= ~LogCategory.OBSERVABILITY;
			}
			else if ("exceptions".startsWith(cat))
			{
				logFilter &= ~LogCategory.EXCEPTIONS;
			}
			else if ("stdout".startsWith(cat))
			{
				logFilter &= ~LogCategory.STDOUT;
			}
			else if ("all".startsWith(cat))
			{
				logFilter = LogCategory.NONE;
			}
			else
				write("\r\nexpecting: log [-]<category>\r\n");
		}
	}
	
	private void doCmdAttach()
	{
		// An empty name prints the usage text and returns before DOING_CMD is set, so doCmd does
		// not wait.
		String s = decoder.getStr(/*default*/ "");
		if (s.equals(""))
		{
			write("\r\nexpecting: attach <taskName>\r\n");
			return;
		}
		synchronized (this)
		{
			state = State.DOING_CMD;
		}
		req.attachTask(this, s);
	}
	
	private void doCmdStats()
	{
		String s = decoder.getStr(/*default*/ "");
		if (s.equals(""))
		{
			write("\r\nexpecting: stats <taskName>\r\n");
			return;
		}
		synchronized (this)
		{
			state = State.DOING_CMD;
		}
		// StatsPrinter reports through result(): OK after printing, or FAIL_NO_SUCH_TASK.
		req.deliver(this, new StatsPrinter(s));
	}
	
	private void doCmdDetach()
	{
		String s = decoder.getStr(/*default*/ "");
		if (s.equals(""))
		{
			write("\r\nexpecting: detach <taskName>\r\n");
			return;
		}
		synchronized (this)
		{
			state = State.DOING_CMD;
		}
		req.detachTask(this, s);
	}
	
	private void doCmdNewTasks()
	{
		String s = decoder.getStr(/*default*/ "");
		if (s.equals(""))
		{
			write("\r\nexpecting: newtasks <mode>\r\n");
			return;
		}
		// This check comes after the empty test because every string starts with "". 'a' picks
		// attached, which passes false, and 'd' picks detached, which passes true.
		if ("attached".startsWith(s))
		{
			synchronized (this)
			{
				state = State.DOING_CMD;
			}
			req.newTasks(this, false);
		}
		else if ("detached".startsWith(s))
		{
			synchronized (this)
			{
				state = State.DOING_CMD;
			}
			req.newTasks(this, true);
		}
		else
		{
			// An unmatched mode prints the usage text without setting DOING_CMD.
			write("\r\nexpecting: newtasks <mode>\r\n");
		}
	}

	// ****************************************************************************
	// overrides of class Observer
	// ****************************************************************************

	public void runStatus(int status, EventListener cause)
	{
		// The prompt is rebuilt on every status change, but the status line is printed only when
		// the observability category is on.
		selectPrompt(status);
		if ((logFilter & LogCategory.OBSERVABILITY) != 0)
		{
			write("\r\nCurrent run status is ");
			switch (status)
			{
				case EventListener.RunStatus.STOPPED:
					write("stopped.\r\n");
					break;
				case EventListener.RunStatus.STEPPING:
					write("stepping.\r\n");
					break;
				case EventListener.RunStatus.RUNNING:
					write("running.\r\n");
					break;
				case EventListener.RunStatus.HALTED:
					write("halted.\r\n");
					break;
				default:
					write("unknown.\r\n");
					break;
			}
		}
	}

	/**
	 * Prints a delivered message if its category is on, then drops its entry from the outstanding
	 * list whether or not anything was printed.
	 */
	public void deliver(long messageId, Capsule.Message msg)
	{
		// Calculate the new prompt if single step
		if (req.getRunStatus() == EventListener.RunStatus.STEPPING)
		{
			// While stepping, the prompt shows how many messages remain, in the same form
			// selectPrompt builds.
			prompt = "\r\nRTS Debug " + req.getNrMsgsToStep() + ">";
		}

		// Get info about the message
		MsgInfo info = findMsg(msg);
		
		// Print the event
		ProtocolRole port = msg.getPort();
		// Timer messages are filtered by TIMER and printed without a sender. Other messages use
		// COMMUNICATION and show the sending port when send, invoke or reply recorded one.
		if (port instanceof Timing.Base)
		{
			if ((logFilter & LogCategory.TIMER) != 0)
			{
				write("\r\n\r\nmessage:  ");
				printMsg(messageId, msg, null);
			}
		}
		else
		{
			if ((logFilter & LogCategory.COMMUNICATION) != 0)
			{
				write("\r\n\r\nmessage:  ");
				printMsg(messageId, msg, info);
			}
		}
		
		// Remove the message info from the list
		if (info != null)
		{
			synchronized (this)
			{
				// remove() returns the next node, or null when this was the last one, and any node
				// of the ring can serve as head, so this keeps msgInfo valid.
				msgInfo = info.remove();
			}
		}
	}

	/**
	 * Logged only when the observability category is on, as is taskDetached.
	 */
	public void taskAttached(String taskName)
	{
		if ((logFilter & LogCategory.OBSERVABILITY) != 0)
		{
			String s = "\r\nTask "
			  + taskName
			  + " attached.\r\n";
			write(s);
		}
	}

	public void taskDetached(String taskName)
	{
		if ((logFilter & LogCategory.OBSERVABILITY) != 0)
		{
			String s = "\r\nTask "
			  + taskName
			  + " detached.\r\n";
			write(s);
		}
	}

	private void selectPrompt(int status)
	{
		StringBuffer s = new StringBuffer(20);
		s.append("\r\nRTS Debug ");
		// Stepping shows the messages left to step, e.g. "RTS Debug 3>"; running shows '*' and
		// every other status '-'.
		if (status == EventListener.RunStatus.STEPPING)
		{
			s.append(req.getNrMsgsToStep());
		}
		else if (status == EventListener.RunStatus.RUNNING)
			s.append('*');
		else
			s.append('-');
		s.append('>');
		prompt = s.toString();
	}

	/**
	 * Script that numbers the tasks reported by the controller's enumerate, writing a blank line
	 * before the first.
	 */
	private class TaskLister implements Controller.List, RequestListener.Script
	{
		public void add(String name, Controller controller, boolean isSuspended)
		{
			if (index == 0)
				write("\r\n");
			write(Integer.toString(index));
			write("  ");
			write(name);
			write("  \t");
			write(isSuspended ? "de" : "at");
			write("tached\r\n");
			index += 1;
		}
	
		public void handle(Capsule capsule)
		{
			// Reports OK after enumerating, which releases the wait in doCmd.
			Controller c = capsule.rtGetController();
			c.enumerate(this);
			result(EventListener.Result.OK);
		}
		/**
		 * Each tasks command creates a new lister, so numbering starts again at 0.
		 */
		private int index = 0;
	}

	/**
	 * Base of the one-shot daemons used by info and system. It keeps the observer to write to and
	 * to report results through, and its closeSession does nothing.
	 */
	private abstract static class TemporaryDaemon extends Daemon
	{
		TemporaryDaemon(RequestListener req, CmdLineObserver obs)
		{
			super(req, 0);
			this.obs = obs;
		}

		public void closeSession() {}		// overridden
		protected final CmdLineObserver obs;
	}

	/**
	 * Script for the stats command that counts the queued messages of the named task for each
	 * priority.
	 */
	private class StatsPrinter implements RequestListener.Script
	{
		StatsPrinter(String taskName)
		{
			this.taskName = taskName;
		}
		public void handle(Capsule capsule)
		{
			Controller controller = capsule.rtGetController().findController(taskName);
			// An unknown task is reported as FAIL_NO_SUCH_TASK, and nothing else is printed.
			if (controller == null)
			{
				result(EventListener.Result.FAIL_NO_SUCH_TASK);
				return;
			}
			write("\r\n"
			  + taskName
			  + "\r\n"
			  + "  messages\t"
			  + "queued\r\n");
			// d holds each count so it can be printed and added to total; with 2 General and 1 Low
			// messages, the Total row shows 3.
			int total = 0, d;
			write("  Synchronous\t" + (d = Controller.DebugUtility.countQMsgs(controller, Priority.Synchronous)) + "\r\n");
			total += d;
			write("  System     \t" + (d = Controller.DebugUtility.countQMsgs(controller, Priority.System)) + "\r\n");
			total += d;
			write("  Panic      \t" + (d = Controller.DebugUtility.countQMsgs(controller, Priority.Panic)) + "\r\n");
			total += d;
			write("  High\u00A0      \t" + (d = Controller.DebugUtility.countQMsgs(controller, Priority.High)) + "\r\n");
			total += d;
			write("  General    \t" + (d = Controller.DebugUtility.countQMsgs(controller, Priority.General)) + "\r\n");
			total += d;
			write("  Low        \t" + (d = Controller.DebugUtility.countQMsgs(controller, Priority.Low)) + "\r\n");
			total += d;
			write("  Background \t" + (d = Controller.DebugUtility.countQMsgs(controller, Priority.Background)) + "\r\n");
			total += d;
			write("  Total      \t" + total + "\r\n");
			result(EventListener.Result.OK);
		}
		private String taskName;
	}
	
	private static class InfoDaemon extends TemporaryDaemon
	{
  		/**
  		 * super.handle resolves the path given to addCapsule into capInfo. The method then prints
  		 * class, role, state, relay ports, end ports, parts and attributes, and ends with
  		 * result().
  		 */
  		public void handle(Capsule capsule)
  		{
  			// A path that indexes past an array is reported as FAIL_NO_SUCH_CAPSULE, "No such
  			// capsule", the same as a path that finds nothing.
  			try
  			{
  				super.handle(capsule);
  			}
  			catch (ArrayIndexOutOfBoundsException e)
  			{
  				obs.result(EventListener.Result.FAIL_NO_SUCH_CAPSULE);
  				return;
  			}
  			
  			// If no capsule, then report FAIL_NO_SUCH_CAPSULE
  			if (!capInfo.isPresent())
  			{
  				obs.result(EventListener.Result.FAIL_NO_SUCH_CAPSULE);
  				return;
  			}

  			// Parent class was okay, so we're gonna use the capInfo.
  			String roleName;

  			// At array depth 0 the target is the top capsule and is called root. Deeper, the role
  			// name is looked up in the capsule one level up, using the role id recorded there.
  			int arrayDepth = capInfo.getArrayDepth();
  			Capsule target = capInfo.getArrCapsule(arrayDepth);
    		if (arrayDepth == 0)
    			roleName = "root";
    		else
    			roleName =
    			  capInfo.getArrCapsule(arrayDepth-1).rtGetCapsuleRoleName(capInfo.getArrRole(arrayDepth-1).getId());

    		// Show the name of the capsule
   			obs.write("\r\nClassName: ");
   			obs.write(target.rtGetClassName());

    		// Show the 'role' of the capsule
   			obs.write("\r\nRoleName : ");
    		obs.write(roleName);

    		// Show the state of the capsule
   			obs.write("\r\nState    : ");
   			obs.write(Observer.getStateName(target, Capsule.DebugUtility.getCurrentState(target)));
   			
    		// Show the relay ports
     		int nRelays = target.rtGetRelayCount();
    		if (nRelays > 0)
    		{
   				obs.write("\r\n\r\nRelay Ports:");
    			for (int i = 0; i < nRelays; ++i)
    			{
    				showObject(i, target.rtGetRelayName(i), target.rtGetRelayCardinality(i));
    				// Protocol class names ending in '$Descriptor' lose that 11-character suffix,
    				// so 'Foo$Descriptor' is shown as 'Foo'.
    				String name = target.rtGetRelayProtocol(i).getClass().getName();
    				if (name.endsWith("$Descriptor"))
    					name = name.substring(0, name.length() - 11); 
   					obs.write(" (" + name + ")");
    			}
    		}

    		// Show the end ports
    		target.rtEnumeratePorts(new PortLister());
    		
    		// Show the parts
     		int nParts = target.rtGetCapsuleRoleCount();
   			// The heading is written only before the first part, so a capsule with no parts prints
   			// no Components section.
   			for (int i = 0; i < nParts; ++i)
   			{
   				if (i == 0)
   					obs.write("\r\n\r\nComponents:");
   				CapsuleRole r = target.rtGetCapsuleRole(i);
   				showObject(i, target.rtGetCapsuleRoleName(i), r.cardinality);
   			}
    		
    		// Show the instance attributes
   			target.rtEnumerateAttributes(new AttributeLister(), null);

   			// Attributes print their own heading on the first call. The final result() releases
   			// doCmd.
   			obs.write("\r\n");
 			obs.result(EventListener.Result.OK);
  		}
		InfoDaemon(RequestListener req, CmdLineObserver obs)
		{
			super(req, obs);
		}

		/**
		 * Writes one numbered line, with the cardinality in brackets only when it is not 1: index
		 * 2, name ports, cardinality 4 gives '2: ports [4]'.
		 */
		private void showObject(int index, String name, int cardinality)
		{
			obs.write("\r\n  ");
			obs.write(Integer.toString(index));
			obs.write(": ");
			obs.write(name);
			if (cardinality != 1)
			{
				obs.write(" [");
				obs.write(Integer.toString(cardinality));
				obs.write("]");
			}
		}

		/**
		 * Callback for rtEnumeratePorts. index belongs to each PortLister and starts at 0, so the
		 * End Ports heading appears once, and only if a port is reported.
		 */
		private class PortLister implements Capsule.PortList
		{
			public void add(ProtocolRole p)
			{
				if (index == 0)
					obs.write("\r\n\r\nEnd Ports:");
				showObject(index, p.rtGetPortName(), p.cardinality());
				++index;
				obs.write(" (");
				// 96 denotes public visibility
				if (p.visibility() == 96)
					obs.write("public ");
				else
					obs.write("protected ");
				// Wired takes precedence; an unwired port is shown as unregistered or with its
				// registered name.
				if (p.isWired())
					obs.write("wired");
				else if (!p.isRegistered())
					obs.write("unregistered");
				else
				{
					obs.write("registered as \"");
					obs.write(p.getRegisteredName());
					obs.write("\"");
				}
				obs.write(")");
			}
			private int index;
		}

		/**
		 * Callback for rtEnumerateAttributes. Each add writes one numbered line and returns the
		 * value it was given unchanged.
		 */
		private class AttributeLister implements AttributeList
		{
			public boolean add(String name, boolean value)
			{
				writeAttribute(index++, name, "boolean", String.valueOf(value));
				return value;
			}
			public byte add(String name, byte value)
			{
				writeAttribute(index++, name, "byte", Integer.toString(value));
				return value;
			}
			public char add(String name, char value)
			{
				writeAttribute(index++, name, "char", "'" + value + "'");
				return value;
			}
			public int add(String name, int value)
			{
				writeAttribute(index++, name, "int", Integer.toString(value));
				return value;
			}
			public long add(String name, long value)
			{
				writeAttribute(index++, name, "long", Long.toString(value));
				return value;
			}
			public short add(String name, short value)
			{
				writeAttribute(index++, name, "short", Integer.toString(value));
				return value;
			}
			public Object add(String name, Object value)
			{
				// A null object is shown with type java.lang.Object and value null. A String is
				// quoted, so abc appears as "abc" with type java.lang.String; any other object
				// uses toString.
				String typeName = "java.lang.Object";
				String valueRep = "null";
				if (value != null)
				{
					typeName = value.getClass().getName();
					if (value instanceof String)
						valueRep = "\"" + value + "\"";
					else
						valueRep = value.toString();
				}
				writeAttribute(index++, name, typeName, valueRep);
				return value;
			}
			private void writeAttribute(int index, String name, String type, String value)
			{
				if (index == 0)
					obs.write("\r\n\r\nAttributes:");
				obs.write("\r\n  ");
				obs.write(Integer.toString(index));
				obs.write(": ");
				obs.write(type);
				obs.write(" ");
				obs.write(name);
				obs.write(" = ");
				obs.write(value);
			}
			private int index;
		}
  	}
	
	/**
	 * One-shot daemon for the system command that prints the capsule tree under a path, down to a
	 * depth, one indented line per capsule.
	 */
	private static class SystemDaemon extends TemporaryDaemon
	{
		SystemDaemon(RequestListener req, String strPath, CmdLineObserver obs, int depth)
		{
			super(req, obs);
			this.depth = depth;
			this.strPath = strPath;
		}

		/**
		 * writes information about a capsule to the client.
		 * Assumes that the role has a valid capsule.
  		 */
  		private void printCapsule(Capsule parent, CapsuleRole role, int roleIndex, String path, boolean hasChildren, int indentLevel)
  		{
  			// If we haven't got a role, then this is the root capsule
  			String sRole;
  			Capsule cap;
  			// A null role marks the starting capsule, which is passed as parent itself. Otherwise
  			// the child is fetched by role id and index.
  			if (role == null)
  			{
  				sRole = "root";
  				cap = parent;
  			}
  			else
  			{
  				sRole = parent.rtGetCapsuleRoleName(role.getId());
  				cap = parent.getChild(role.getId(), roleIndex);
  			}

  			// Print the indents
  			for (int i = 0; i < indentLevel; ++i)
  				obs.write(". ");

  			// primary name
  			obs.write(sRole);

  			// class name
  			obs.write(" : ");
  			obs.write(cap.rtGetClassName());

  			// role
  			obs.write(" (");
  			// A role that is neither fixed, optional nor plug-in leaves the parentheses empty.
  			if (role == null)
  				obs.write("system,fixed");
  			else if (role.isFixed())
  				obs.write("fixed");
  			else if (role.isOptional())
  				obs.write("optional");
  			else if (role.isPlugIn())
  				obs.write("plug-in");
  			obs.write(") ");

  			// print state info
  			obs.write("<");
  			(new StatePrinter(obs, cap)).print();
  			obs.write("> ");

  			// secondary name
  			obs.write(path.equals("") ? "/" : path);

  			// is there more
  			if (hasChildren)
  				obs.write(" [...]");
  			obs.write("\r\n");
  		}

  		/**
  		 * Prints cap and, while depth is not 0, its children one level deeper with depth minus
  		 * one. Depth 1 prints only this capsule, depth 2 adds its children, and a negative depth
  		 * never reaches 0, so the whole tree prints.
  		 */
  		private void describeCapsule(Capsule parent, CapsuleRole parentRole, int parentItem, String path, int depth, int level)
  		{
  			Capsule cap;
  			if (parentRole == null)
  				cap = parent;
  			else
  				cap = parent.getChild(parentRole.getId(), parentItem);
  			
  			int numRoles = cap.rtGetCapsuleRoleCount();
  			
  			// determine hasChildren flag
  			boolean hasChildren = false;
  			// hasChildren is worked out only at the last level printed, where children are not
  			// shown, so such a line ends with '[...]'.
  			if (depth == 0)
  			fillOut: for (int i = 0; i < numRoles; ++i)
  			{
  				CapsuleRole role = cap.rtGetCapsuleRole(i);
  				for (int j = 0; j < role.cardinality; ++j)
  				{
  					if (cap.getChild(i, j) != null)
  					{
  						hasChildren = true;
  						break fillOut;
  					}
  				}
  			}

  			// print info on this capsule
  			printCapsule(parent, parentRole, parentItem, path, hasChildren, level);

  			// if depth == 0 return
  			if (depth == 0)
  				return;
  			
  			// if this capsule was a plug-in, then return
  			if (parentRole != null && parentRole.isPlugIn())
  				return;

  			// for all roles, print children
  			for (int i = 0; i < numRoles; ++i)
  			{
  				CapsuleRole role = cap.rtGetCapsuleRole(i);
  				for (int j = 0; j < role.cardinality; ++j)
  				{
  					if (cap.getChild(role.getId(), j) != null)
  					{
  						// A child path is the parent path, '/', the role id, and '.index' for
  						// indexes above 0: from '', role 2 gives '/2' at index 0 and '/2.3' at
  						// index 3.
  						StringBuffer buf = new StringBuffer(path.length() + 3 + 20 + 1);
  						buf.append(path);
  						buf.append("/");
  						buf.append(role.getId());
  						if (j > 0)
  						{
  							buf.append(".");
  							buf.append(j);
  						}
  						describeCapsule(cap, role, j, buf.toString(), depth - 1, level + 1);
  					}
  				}
  			}
  		}

		/**
		 * Resolves the path like InfoDaemon, with the same FAIL_NO_SUCH_CAPSULE reports, then
		 * describes the tree from the resolved capsule.
		 */
		public void handle(Capsule capsule)
		{
  			try
  			{
  				super.handle(capsule);	// call parent class method
  			}
  			catch (ArrayIndexOutOfBoundsException e)
  			{
  				obs.result(EventListener.Result.FAIL_NO_SUCH_CAPSULE);
  				return;
  			}

  			// Is there a valid capsule?
  			if (!capInfo.isPresent())
  			{
  				obs.result(EventListener.Result.FAIL_NO_SUCH_CAPSULE);	// no such capsule
  				return;
  			}
  			
  			// Describe the capsule on the stream
  			obs.write("\r\n");
  			// At array depth 0 the given capsule is the start and has no role. Otherwise the start
  			// is addressed by its holder capsule, role and index from capInfo.
  			int arrayDepth = capInfo.getArrayDepth();
  			if (arrayDepth == 0)
  				describeCapsule(capsule, null, -1, strPath, depth - 1, 0);
  			else
  				describeCapsule(
  				  capInfo.getArrCapsule(arrayDepth - 1),
  				  capInfo.getArrRole(arrayDepth - 1),
  				  capInfo.getArrIndex(arrayDepth - 1),
  				  strPath,
  				  depth - 1,
  				  0);
			obs.result(EventListener.Result.OK);
		}

		private int depth;
		
		private final String strPath;
		
		/**
		 * Writes the state names of a capsule, collected through rtDescribeBehavior callbacks.
		 */
		private static class StatePrinter implements Capsule.BehaviorInfo
		{
			// The target output device.
			private final CmdLineObserver output;
			// The capsule to print the state info about.
			private final Capsule capsule;
			// The state of the capsule.
			private int state;
			// The name of the state, set after call to rtDescribeBehavior.
			// null means not found.
			private String name;
			
			/**
			 * print overwrites state while it walks, and printCapsule creates a new StatePrinter
			 * for each capsule.
			 */
			public StatePrinter(CmdLineObserver output, Capsule capsule)
			{
				this.output = output;
				this.capsule = capsule;
				state = Capsule.DebugUtility.getCurrentState(capsule);
			}
			
			/**
			 * Each pass looks up the current id. On a match, includeState replaces the id with the
			 * value reported, and print recurses before writing, so names found later come out
			 * first. Example: id 5 named Inner with value 2, id 2 named Outer with value 0, and no
			 * id 0 gives ':Outer:Inner'.
			 */
			public void print()
			{
				// Fill data-member 'name'.
				name = null;
				capsule.rtDescribeBehavior(this);
				if (name != null)
				{
					String stateName = name;
					print();
					output.write(":");
					output.write(stateName);
				}
			}
			
			/* overridden */
			public void includeChoicePoint(int id, String name, int value) {}
			
			/* overridden */
			public void excludeChoicePoint(int id) {}
			
			/* overridden */
			public void includeState(int id, String name, int value)
			{
				if (id == state)
				{
					this.name = name;
					state = value;
				}
			}
			
			/* overridden */
			public void excludeState(int id)
			{
				// An excluded id clears the name, so that lookup ends the walk and writes nothing
				// for it.
				if (id == state)
					name = null;
			}
		}
	}
	
	/**
	 * Each outgoing message adds an entry that deliver, notDeliver or unhandledMsg later finds by
	 * message identity.
	 */
	public void send(long outId, ProtocolRole port, int index, Capsule.Message msg)
	{
		synchronized (this)
		{
			// Add new message info to the list of outstanding messages
			msgInfo = new MsgInfo(outId, port, index, msg, METHOD_SEND, msgInfo);
		}
	}

	public void invoke(long messageId, ProtocolRole port, int index, Capsule.Message msg)
	{
		synchronized (this)
		{
			// Add new message info to the list of outstanding messages
			msgInfo = new MsgInfo(messageId, port, index, msg, METHOD_INVOKE, msgInfo);
		}
	}

	/**
	 * The entry is built only to pass its port to printMsg as sender. It links to itself and is
	 * never added to msgInfo.
	 */
	public void invokedReply(long messageId, ProtocolRole port, int index, Capsule.Message msg)
	{
		// Make a new message info object
		MsgInfo info = new MsgInfo(messageId, port, index, msg, METHOD_INVOKED_REPLY, null);
			
		// Print the message
		if ((logFilter & LogCategory.COMMUNICATION) != 0)
		{
			write("\r\n\r\nmessage:  ");
			printMsg(messageId, msg, info);
		}
		
		// Remove the message info object; it was never in the list of outstanding messages
		if (info != null)
		{
			synchronized (this)
			{
				// remove() on this self-linked node unlinks it and returns null; msgInfo is
				// untouched.
				info.remove();
			}
		}
	}

	/**
	 * Replies are recorded with METHOD_SEND, the same as send.
	 */
	public void reply(long messageId, ProtocolRole port, int index, Capsule.Message msg)
	{
		synchronized (this)
		{
			// Add new message info to the list of oustanding messages
			msgInfo = new MsgInfo(messageId, port, index, msg, METHOD_SEND, msgInfo);
		}
	}
	
	/**
	 * Drops the entry for a message that will not be delivered, without printing.
	 */
	public void notDeliver(long messageId, Capsule.Message msg)
	{
		// Get info about the message
		MsgInfo info = findMsg(msg);
		
		// Remove the message info from the list
		if (info != null)
		{
			synchronized (this)
			{
				msgInfo = info.remove();
			}
		}
	}
	
	/**
	 * Printed as role(class)[index]<state>.port of the timer's owner.
	 */
	public void cancelTimer(long messageId, Timing.Base timer)
	{
		if ((logFilter & LogCategory.TIMER) != 0)
		{
			Capsule owner = timer.rtGetOwner();
			write("\r\n\r\ncancel timer\r\n    ");
			write(Capsule.DebugUtility.getRoleName(owner));
			write("(");
			write(owner.rtGetClassName());
			write(")[");
			write(Integer.toString(Capsule.DebugUtility.getIndex(owner)));
			write("]<");
			write(Observer.getStateName(owner, Capsule.DebugUtility.getCurrentState(owner)));
			write(">.");
			write(timer.rtGetPortName());
			write("\r\n");
		}
	}
	
	/**
	 * Unlike deliver, this prints whatever logFilter holds.
	 */
	public void unhandledMsg(long messageId, Capsule.Message msg)
	{
		// Calculate the new prompt if single step
		if (req.getRunStatus() == EventListener.RunStatus.STEPPING)
		{
			prompt = "\r\nRTS Debug " + req.getNrMsgsToStep() + ">";
		}

		// Get info about the message
		MsgInfo info = findMsg(msg);
		
		// Print the event
		ProtocolRole port = msg.getPort();
		write("\r\n\r\nunhandled message:  ");
		if (port instanceof Timing.Base)
			printMsg(messageId, msg, null);
		else
			printMsg(messageId, msg, info);
		
		// Remove the message info from the list
		if (info != null)
		{
			synchronized (this)
			{
				msgInfo = info.remove();
			}
		}
	}
	
	/**
	 * Printed only when the exceptions category is on, showing the exception class, the port and
	 * the exception message.
	 */
	public void exception(ProtocolRole port, Exception exception)
	{
		if ((logFilter & LogCategory.EXCEPTIONS) != 0)
		{
			write("\r\n\r\nexception:  ("
			  + exception.getClass().getName()
			  + ")"
			  + "\r\n    port    ");
			printPort(port);
			write("\r\n    message "
				+ exception.getMessage()
				+ "\r\n");
		}
	}

	/**
	 * Same layout as the port form, but identifies the capsule instead of a port.
	 */
	public void exception(Capsule owner, Exception exception)
	{
		if ((logFilter & LogCategory.EXCEPTIONS) != 0)
		{
			write("\r\n\r\nexception:  ("
			  + exception.getClass().getName()
			  + ")"
			  + "\r\n    capsule ");
			printCapsule(owner);
			write("\r\n    message "
			  + exception.getMessage()
			  + "\r\n");
		}
	}

	/**
	 * After the inherited close, the outstanding list is emptied by removing entries until
	 * remove() returns null.
	 */
	public void close()
	{
		super.close();	// call the inherited close() method
		synchronized (this)
		{
			while (msgInfo != null)
				msgInfo = msgInfo.remove();
		}
	}

	/**
	 * The four frame events share the FRAME category and the printFrameEvent layout.
	 */
	public void incarnate(long messageId, Capsule owner, Capsule target, int opt, int index)
	{
		if ((logFilter & LogCategory.FRAME) != 0)
		{
			write("\r\n\r\nincarnate\r\n");
			printFrameEvent(messageId, owner, target, opt, index);
		}
	}

	public void destroy(long messageId, Capsule owner, Capsule target, int opt, int index)
	{
		if ((logFilter & LogCategory.FRAME) != 0)
		{
			write("\r\n\r\ndestroy\r\n");
			printFrameEvent(messageId, owner, target, opt, index);
		}
	}

	public void plugIn(long messageId, Capsule owner, Capsule target, int opt, int index)
	{
		if ((logFilter & LogCategory.FRAME) != 0)
		{
			write("\r\n\r\nplugIn\r\n");
			printFrameEvent(messageId, owner, target, opt, index);
		}
	}

	public void unplug(long messageId, Capsule owner, Capsule target, int opt, int index)
	{
		if ((logFilter & LogCategory.FRAME) != 0)
		{
			write("\r\n\r\nunplug\r\n");
			printFrameEvent(messageId, owner, target, opt, index);
		}
	}
	
	/**
	 * Inserts '\r' before each '\n' so output uses CR LF: 'a\nb' becomes 'a\r\nb'. The i++ inside
	 * insert and the ++len step past the added character, so the same '\n' is not handled twice.
	 */
	public void logOutput(Log.Base input, String logMessage)
	{
		if ((logFilter & LogCategory.STDOUT) != 0)
		{
			int i;
			StringBuffer buf = new StringBuffer(logMessage);
			int len = buf.length();
			for (i = 0; i < len; ++i)
			{
				if (buf.charAt(i) == '\n')
				{
					buf.insert(i++, "\r");
					++len;
				}
			}
			write(new String(buf));
		}
		
	}
	
	/**
	 * initialize messages use the communication category and show the target capsule instead of a
	 * port.
	 */
	public void initialize(long messageId, Capsule c, Capsule.Message msg)
	{
		// Calculate the new prompt if single step
		if (req.getRunStatus() == EventListener.RunStatus.STEPPING)
		{
			prompt = "\r\nRTS Debug " + req.getNrMsgsToStep() + ">";
		}
		
		// Print the event
		if ((logFilter & LogCategory.COMMUNICATION) != 0)
		{
			write("\r\n\r\nmessage:  ");
			printInitMsg(messageId, msg, c);
		}
	}

	/**
	 * SAP and SPP registration events are filtered by the unwired category.
	 */
	public void registerSAP(long messageId, ProtocolRole port, String foundName)
	{
		if ((logFilter & LogCategory.UNWIRED) != 0)
		{
			write("\r\n\r\nregistering SAP");
			printLayerEvent(messageId, port, foundName);
		}
	}

	public void registerSPP(long messageId, ProtocolRole port, String foundName)
	{
		if ((logFilter & LogCategory.UNWIRED) != 0)
		{
			write("\r\n\r\nregistering SPP");
			printLayerEvent(messageId, port, foundName);
		}
	}

	public void deregisterSAP(long messageId, ProtocolRole port, String foundName)
	{
		if ((logFilter & LogCategory.UNWIRED) != 0)
		{
			write("\r\n\r\nderegistering SAP");
			printLayerEvent(messageId, port, foundName);
		}
	}

	public void deregisterSPP(long messageId, ProtocolRole port, String foundName)
	{
		if ((logFilter & LogCategory.UNWIRED) != 0)
		{
			write("\r\n\r\nderegistering SPP");
			printLayerEvent(messageId, port, foundName);
		}
	}

	/**
	 * Shows the old cardinality that was passed in next to the port's current one.
	 */
	public void resizeSPP(long messageId, ProtocolRole port, String foundName, int oldCardinality)
	{
		if ((logFilter & LogCategory.UNWIRED) != 0)
		{
			write("\r\n\r\nresizing SPP: '"
			  + foundName + "'"
			  + " from "
			  + oldCardinality
			  + " to "
			  + port.cardinality()
			  + "\r\n    ");
			printPort(port);
			write("\r\n");
		}
	}

	public void resizeSAP(long messageId, ProtocolRole port, String foundName, int oldCardinality)
	{
		if ((logFilter & LogCategory.UNWIRED) != 0)
		{
			write("\r\n\r\nresizing SAP: '"
			  + foundName + "'"
			  + " from "
			  + oldCardinality
			  + " to "
			  + port.cardinality()
			  + "\r\n    ");
			printPort(port);
			write("\r\n");
		}
	}

	private void printPort(ProtocolRole port)
	{
		printCapsule(port.rtGetOwner());
		write(".");
		write(port.rtGetPortName());
	}

	/**
	 * Prints owner, then target, each as role(class)[index]<state>.
	 */
	private void printFrameEvent(long messageId, Capsule owner, Capsule target, int opt, int index)
	{
		write("    capsule ");
		printCapsule(owner);
		write("\r\n    target  ");
		printCapsule(target);
		write("\r\n");
	}

	/**
	 * Node of a circular, doubly linked list of messages sent but not yet delivered. It records
	 * the sending port, its index, and the owner's state at the time of sending.
	 */
	private static final class MsgInfo
	{
		/**
		 * Initiate the message info object and add it to the given list of
		 * outstanding messages.
		 * Also records the current state of the port's owner capsule.
		 */
		MsgInfo(
		  long messageId,
		  ProtocolRole port,
		  int index,
		  Capsule.Message msg,
		  int method,
		  MsgInfo headOfOutstandingMsgs)
		{
			this.port = port;
			this.portIndex = index;
			this.msg = msg;
			this.state = Capsule.DebugUtility.getCurrentState(port.rtGetOwner());
			this.method = method;
			// The first node links to itself. Later nodes go just before the given head, which is
			// the tail of the ring, and the caller then makes the new node the head.
			if (headOfOutstandingMsgs == null)
			{
				// Add the first ...
				this.next = this;
				this.prev = this;
			}
			else
			{
				// Append the object to he list
				this.next = headOfOutstandingMsgs;
				this.prev = headOfOutstandingMsgs.prev;
				headOfOutstandingMsgs.prev.next = this;
				headOfOutstandingMsgs.prev = this;
			}
		}
	
		/**
		 * remove info object from list of outstanding messages.
		 * @return the new head of the list.
		 */
		MsgInfo remove()
		{
			// next is null for a node outside any list, including one already removed, so a second
			// remove returns null and changes nothing.
			if (next == null)		// I am not in any list
				return null;
			if (next == this)		// I am the only one in the list
			{
				prev = null;
				next = null;
				return null;
			}
			// The successor is returned as the new head.
			MsgInfo h = next;
			next.prev = prev;
			prev.next = next;
			next = null;
			prev = null;
			return h;
		}
		
		long time;
		ProtocolRole port;
		int portIndex;
		Capsule.Message msg;
		int state;
		private int method;	// METHOD_SEND, METHOD_INVOKE, METHOD_INVOKED_REPLY

		// The next message info object in the list of outstanding messages.
		private MsgInfo next;
		// The previous message info object in the list of outstanding messages.
		private MsgInfo prev;
	}

	/**
	 * Search the list of outstanding messages for the given message.
	 * The message is stored in the 'msg'-attribute of the info object.
	 */
	private synchronized MsgInfo findMsg(Capsule.Message msg)
	{
		// Walks the ring once from the head, comparing by reference, and returns null if no entry
		// holds msg.
		if (msgInfo == null)
			return null;
		MsgInfo info = msgInfo;
		do
		{
			if (info.msg == msg)
					return info;
			info = info.next;
		} while (info != msgInfo);
		return null;
	}

	/**
	 * Prints the signal name from the port's descriptor, the receiving port and index, the sender
	 * when caller is given, and the data if there is any.
	 */
	private void printMsg(long time, Capsule.Message msg, MsgInfo caller)
	{
		ProtocolRole port;
		
		String sigName;
		int signal = msg.getSignal();
		Object data;
		
		port = msg.getPort();
		sigName = port.rtGetDescriptor().rtGetInSignalName(signal);
		data = msg.getData();
		
		write(sigName
		  + "\r\n    to    ");
		printPort(port);
		write("[" + msg.getPortIndex() + "]\r\n");
		if (caller != null)
		{
			write("    from  ");
			printPort(caller.port);
			write("[" + caller.portIndex + "]\r\n");
		}
		if (data != null)
			printData(data);
	}
	
	private void printInitMsg(long time, Capsule.Message msg, Capsule c)
	{
		Object data = msg.getData();
		write("initialize\r\n"
		  + "    to    ");
		printCapsule(c);
		write("\r\n");
		if (data != null)
			printData(data);
	}

	/**
	 * Format: role(class)[index]<state>.
	 */
	private void printCapsule(Capsule capsule)
	{
	  	write(Capsule.DebugUtility.getRoleName(capsule)	// capsule path
		  + "("
		  + capsule.rtGetClassName()	// capsule class name
	      + ")"
	      + "["
	      + Capsule.DebugUtility.getIndex(capsule)
	      + "]"
	      + "<"
	      + Observer.getStateName(capsule, Capsule.DebugUtility.getCurrentState(capsule))	// capsule state name
	      + ">");
	}
	
	private void printData(Object data)
	{
		write("    data  ("
			+ data.getClass().getName()
			+ ") "
			+ data.toString()
			+ "\r\n");
	}

	private void printLayerEvent(long messageId, ProtocolRole port, String foundName)
	{
		write(": '"
		  + foundName + "'"
		  + "\r\n    ");
		printPort(port);
		write("\r\n");
	}

	/**
	 * Script for the unwired command that prints every registered service with its SAPs and SPPs,
	 * then reports OK.
	 */
	private class UnwiredLister implements RequestListener.Script, LayerConnector.List
	{
		private final class UnwiredRegisteredLister implements LayerConnector.RegisteredList
		{
			public void addSAP(ProtocolRole p, String addr)
			{
				write("\r\n    SAP '"
				  + addr
				  + "':  ");
				printPort(p);
			}

			public void addSPP(ProtocolRole p, String addr)
			{
				write("\r\n    SPP '"
		  		  + addr
		  		  + "':  ");
		  		printPort(p);
			}
		}

		public void add(String name, LayerConnector connector)
		{
			write("Service: '"
	          + name
	          + "'");
			connector.enumerate(new UnwiredRegisteredLister());
			write("\r\n");
		}

		public void handle(Capsule capsule)
		{
			write("\r\n");
			// connectorEnumerate calls add for each service, and add lists that service's ports
			// through UnwiredRegisteredLister.
			capsule.rtGetController().getApplication().connectorEnumerate(this);
			result(EventListener.Result.OK);
		}
	}
}
