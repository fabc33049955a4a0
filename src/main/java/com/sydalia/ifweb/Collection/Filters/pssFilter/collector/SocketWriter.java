package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import com.sydalia.ifweb.Collection.Filters.pssFilter.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;

public class SocketWriter {

	private final int LONG_RECONNECT_TIMEOUT;
	private final int SHORT_RECONNECT_TIMEOUT;
	private int shortReconnecTries;

	private int port = -1;
	private String portPath;
	private File portFile;
	private Socket socket;
	private OutputStream outputStream;
	private long lastAttempt;
	private int conncetTries;
	private String lastError;
	private String host = "127.0.0.1";
	
	public SocketWriter(String portPath, File portFile, int longReconnectTimeout, int shortReconnectTimeout, int shortReconnectRetries) {
		this.portPath = portPath;
		this.portFile = portFile;
		LONG_RECONNECT_TIMEOUT = longReconnectTimeout;
		SHORT_RECONNECT_TIMEOUT = shortReconnectTimeout;
		conncetTries = 0;
		shortReconnecTries = shortReconnectRetries;
	}
	
	private void connect() throws IOException, InterruptedException {

		long elapsedTime = System.currentTimeMillis() - lastAttempt;
		// Attempts are spaced in milliseconds. With shortReconnecTries 3, the first two attempts
		// wait the short timeout since the previous attempt and later attempts wait the long one.
		// lastAttempt starts at 0, so the very first attempt does not sleep.
		long timeout = (++conncetTries < shortReconnecTries ? SHORT_RECONNECT_TIMEOUT : LONG_RECONNECT_TIMEOUT);
		if (elapsedTime < timeout)
			Thread.sleep(timeout - elapsedTime);

		lastAttempt = System.currentTimeMillis();

		port = readPort(portFile);
		if (port != -1) {
			if( Utils.bDebug ) {
				Utils.logger.fine("Using collector port: " + port);
			}
			socket = new Socket(host, port);
			outputStream = socket.getOutputStream();
			conncetTries = 0;
		}
		else
			lastError = "Collector is down";
	}
	
	public void write(byte[] data, int length) throws InterruptedException {
		while (true) {
			try {
				// A missing port leaves socket null, so this loop keeps retrying; an interrupt
				// during the sleep ends write with InterruptedException.
				while (socket == null)
					connect();

				lastError = null;
				if( Utils.bDebug ) {
					Utils.logger.fine("Sending buffer...");
				}
				
				outputStream.write(data,0,length);
				if( Utils.bDebug ) {
					Utils.logger.fine("Sent the following buffer: " + new String(data,0,length) );
				}
				break;
			}
			catch (IOException e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				Utils.logger.severe(sw.toString());
				lastError = e.getMessage();
				// Nulling socket forces a reconnect on the next pass; an interrupted thread
				// returns without sending the data.
				disconnect();
				socket = null;
				outputStream = null;
				if (Thread.currentThread().isInterrupted())
					return;
			}
		}
	}
	
	public boolean isConnected() {
		return (socket != null);
	}
	
	public String getLastError() {
		return lastError;
	}

	public void disconnect() {
		if (socket != null)
			try {
				socket.close();
			}
			catch (IOException e) {
			}
	}

	public int getLongReconnectTimeout() {
		return LONG_RECONNECT_TIMEOUT;
	}

	public int getShortReconnectTimeout() {
		return SHORT_RECONNECT_TIMEOUT;
	}

	public int getShortReconnectTries() {
		return shortReconnecTries;
	}
	
	public int getPort() {
		return port;
	}

	public String getPortPath() {
		return portPath;
	}

	/**
	 * Returns -1 if the file is missing or empty, or if its first line is not an integer.
	 */
	private static int readPort(File path) {
		BufferedReader f = null;
		try {
			f = new BufferedReader(new FileReader(path));
			String portStr = f.readLine();
			if( portStr == null )
				return -1;
			return Integer.parseInt( portStr );
		}
		catch (Exception e) {
			if( Utils.bDebug ) {
				Utils.logger.fine("Error reading collector port: " + e.getMessage());
			}
			return -1;
		}
		finally {
			if (f != null) {
				try {
					f.close();
				} catch (IOException e) {}
			}
		}
	}
}
