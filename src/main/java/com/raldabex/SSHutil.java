/*
 * Opens one authenticated SSH connection and uses it to copy local files to the server over SCP
 * and to run remote shell commands, returning their standard output as lines. connect must succeed
 * before put or execToStringArray, since both use the connection field it stores; disconnect
 * closes that connection and clears the field. Failures come back as null or false rather than as
 * exceptions, and they are logged only when Configuration.verboseLog is set.
 */
package com.raldabex;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.InteractiveCallback;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

public class SSHutil {
	/**
	 * Used as both the connect timeout and the key-exchange timeout, in milliseconds.
	 */
	private static final int CONNECTION_TIMEOUT = 30*1000;
	
	private String serverPassword = null;
	private Connection connection = null;
	
	/**
	 * Only a challenge with exactly one prompt is answered, with serverPassword; any other prompt
	 * count gets an array holding only nulls.
	 */
	private class authenticationCallback implements InteractiveCallback {
		@Override
		public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) {
			String ret[] = new String[numPrompts];
			if (numPrompts==1) ret[0] = serverPassword;
			return ret;
		}
	}

	/**
	 * Tries at most one login method and returns the connection, or null on any failure. A
	 * readable file at the password path selects publickey with that key; otherwise only password
	 * or keyboard-interactive can be chosen. With server methods {publickey, password} and a plain
	 * password, publickey is skipped and password login is tried.
	 */
	public Connection connect(String host, int port, String user, String password) throws Exception {
		try {
			connection = new Connection(host, port);
			connection.connect(null, CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
			String methods[] = connection.getRemainingAuthMethods(user);
			if (methods.length == 0) {
				if (!connection.authenticateWithNone(user)) {
					if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH password authentication failed [" + host + "]"); 
					try {
						connection.close();
					} catch (Exception e1) {}
					return null;
				}
				return connection;
			} else {
				// the password argument may also be the path of a readable private key file
				File pem = new File(password);
				boolean pemExists = pem.canRead(); 
				// Methods are checked in the server's order; the first one that fits is the only
				// one tried, and its result returns at once.
				for (int i=0; i<methods.length; i++) {
					if (methods[i].equalsIgnoreCase("publickey") && pemExists) {
						if (!connection.authenticateWithPublicKey(user, pem, null)) {
							if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH password authentication failed [" + host + "]"); 
							try {
								connection.close();
							} catch (Exception e1) {}
							return null;
						}
						return connection;
					} else if (methods[i].equalsIgnoreCase("password") && !pemExists) {
						if (!connection.authenticateWithPassword(user, password)) {
							if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH password authentication failed [" + host + "]");
							try {
								connection.close();
							} catch (Exception e1) {}
							return null;
						}
						return connection;
					} else if (methods[i].equalsIgnoreCase("keyboard-interactive") && !pemExists) {
						// Set before the callback exists, since the callback reads this field when
						// the server sends its challenge.
						serverPassword = new String(password);
						if (!connection.authenticateWithKeyboardInteractive(user, new authenticationCallback())) {
							if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH keyboard-interactive authentication failed [" + host + "]");
							try {
								connection.close();
							} catch (Exception e1) {}
							return null;
						}
						return connection;						
					}
				}
				// Reached when no listed method fits, such as a readable key file while the server
				// offers no publickey.
				if (Configuration.verboseLog) raldabex.errorLog("SSHutil - SSH authentication failed [" + host + "]");
				try {
					connection.close();
				} catch (Exception e1) {}
			}
		} catch (Exception e) {
			try {
				connection.close();
			} catch (Exception e2) {}
			if (Configuration.verboseLog) raldabex.errorLog("SSHutil - connection exception [" + host + "] - " + e.getLocalizedMessage());
		}
		return null;
	}
	
	public void disconnect() {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e2) {}
			connection = null;
		}
	}
	
	/**
	 * Returns true only when the bytes streamed equal the local file's length; a source outside
	 * the working directory returns false without contacting the server.
	 */
	public boolean put(String source, String dest) {
		SCPClient scp = null;
		InputStream is = null;
		OutputStream os = null;
		SCPOutputStream scpos = null;
		
		try {
			File sf = new File(source);
			// only files below the current working directory can be sent
			if (sf.getCanonicalPath().startsWith(new File(".").getCanonicalPath())) {
				// The last slash splits dest: "/tmp/a.txt" gives "a.txt" in "/tmp", "/a.txt" gives
				// "a.txt" in "/", and "a.txt" gets an empty directory.
				int sep = dest.lastIndexOf('/');
				byte[] buffer = new byte[8096];
				scp = connection.createSCPClient();
				if (sep > 0) {
					// SCP declares the size before the data, so the length taken here is what the
					// server expects to receive.
					scpos = scp.put(dest.substring(sep+1), sf.length(), dest.substring(0, sep), null);
				} else if (sep == 0) {
					scpos = scp.put(dest.substring(1), sf.length(), "/", null);
				} else {
					scpos = scp.put(dest.substring(sep+1), sf.length(), "", null);
				}
				os = new BufferedOutputStream(scpos);
				is = new BufferedInputStream(new FileInputStream(sf));
				int counter = 0;
				int total = 0;
				// counter starts at 0 so the loop is entered; a 0-byte read writes nothing, and -1
				// ends the loop.
				while (counter != -1) {
					if ((counter = is.read(buffer)) > 0) {
						os.write(buffer,0,counter);
						total += counter;
					}
				}
				os.flush();
				return (total == sf.length());
			}
		} catch (Exception e) {
			if (Configuration.verboseLog) raldabex.errorLog("SSHutil - put exception - " + e.getLocalizedMessage());
		} finally {
			try {
				is.close();
			} catch (Exception e) {}
			try {
				os.close();
			} catch (Exception e) {}
			try {
				scpos.close();
			} catch (Exception e) {}
		}
		return false;
	}
	
	/**
	 * Runs "cd path; command" in a new session, e.g. "cd /opt/x; ls", and returns the stdout lines
	 * without line endings, or null on an exception. timeoutSeconds bounds each separate wait, not
	 * the whole run.
	 */
	public String [] execToStringArray(String path, String command, int timeoutSeconds) {
		Session session = null;
		InputStreamReader stdout = null;
		InputStreamReader stderr = null;
		StringBuffer sb = new StringBuffer();
		int timeoutMillis = timeoutSeconds * 1000;
		Vector<String> lines = new Vector<String>();
		
		if (path != null) {
			sb.append("cd ");
			sb.append(path);
			sb.append("; ");
		}
		sb.append(command);
		
		try {
			session = connection.openSession();
			stdout = new InputStreamReader(session.getStdout(),"UTF-8");
			stderr = new InputStreamReader(session.getStderr(),"UTF-8");
			session.execCommand(sb.toString());
			String line;
			// Stdout is read to its end first; stderr is then read and dropped, so only stdout
			// lines are returned.
			while ((line = readOutLine(session, stdout, timeoutMillis)) != null) {
				lines.add(line);
			}
			while ((line = readErrLine(session, stderr, timeoutMillis)) != null) { }
			// wait for the exit status of the remote command
			session.waitForCondition(ChannelCondition.EXIT_STATUS, timeoutMillis);
			// The exit status is waited for but not checked.
			return lines.toArray(new String[lines.size()]);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				session.close();
			} catch (Exception e) {}
			try {
				stdout.close();
			} catch (Exception e) {}
			try {
				stderr.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Builds one line char by char and drops carriage returns, so "ab\r\ncd" followed by end of
	 * stream yields "ab", then "cd", then null. Null means end of stream or timeout with nothing
	 * read, or any error; otherwise the partial line is returned.
	 */
	private String readOutLine(Session session, InputStreamReader stdout, int timeoutMillis) {
		StringBuffer sb = new StringBuffer();
		int ch1;
		try {
			while (true) {
				// ready() skips the wait when characters are already buffered. Otherwise, only the
				// STDOUT_DATA bit in the returned set means new data rather than timeout or EOF.
				if (stdout.ready() || (session.waitForCondition(ChannelCondition.STDOUT_DATA, timeoutMillis) & ChannelCondition.STDOUT_DATA) != 0) {
					ch1 = stdout.read();
					switch (ch1) {
					case -1:
						return (sb.length() == 0) ? null : sb.toString();
					case '\r':
						break;
					case '\n':
						return sb.toString();
					default:
						sb.append((char)ch1);
					}
				} else {
					return (sb.length() == 0) ? null : sb.toString();			
				}
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Works like readOutLine, but on stderr and its STDERR_DATA condition.
	 */
	private String readErrLine(Session session, InputStreamReader stderr, int timeoutMillis) {
		StringBuffer sb = new StringBuffer();
		int ch2;
		try {
			while (true) {
				if (stderr.ready() || (session.waitForCondition(ChannelCondition.STDERR_DATA, timeoutMillis) & ChannelCondition.STDERR_DATA) != 0) {
					ch2 = stderr.read();
					switch (ch2) {
					case -1:
						return (sb.length() == 0) ? null : sb.toString();
					case '\r':
						break;
					case '\n':
						return sb.toString();
					default:
						sb.append((char)ch2);
					}
				} else {
					return (sb.length() == 0) ? null : sb.toString();			
				}
			}
		} catch (Exception e) {
			return null;
		}
	}
}
