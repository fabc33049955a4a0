/*
 * Batches byte records into a fixed pool of reusable buffers and sends them through a SocketWriter
 * on a daemon sender thread. addData fills the buffer at the head of the free queue, and when a
 * record does not fit, it moves that buffer to the full queue. The sender takes full buffers, or
 * after flushTimeout seconds with no full buffer, takes a non-empty head buffer; it writes the
 * buffer and returns it to the free queue. Collector's monitor guards the head buffer between the
 * two threads, and only the sender thread applies new settings by rebuilding both queues and the
 * writer.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import com.sydalia.ifweb.Collection.Filters.pssFilter.I4WebFilterConfiguration;
import com.sydalia.ifweb.Collection.Filters.pssFilter.Utils;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Collector implements ICollector {

	/**
	 * The data array is allocated lazily on first use, and freeBytes reads the current
	 * queueBufSize, so addData copies only what fits.
	 */
	private class Buffer {
		byte [] data = null;
		int length = 0;
		
		int freeBytes() {
			return queueBufSize - length;
		}
		
		void allocIfNeeded() {
			if (data == null)
				data = new byte[queueBufSize];
		}
	}
	
	private class DataSender implements Runnable {

		public void run() {
				
			try {
			Utils.logger.info("FilterDataSender Thread starting");

			Buffer b;
			Thread currentThread = Thread.currentThread();

			while (!currentThread.isInterrupted()) {
				if (newSettings != null)
					updateSettings();
				// The timeout bounds the wait, so pending settings and partly filled buffers are
				// still handled when no buffer fills up.
				b = (Buffer) fullBuffers.poll(flushTimeout, TimeUnit.SECONDS);
				if (b == null) {
					// The lock is needed because addData appends to this same head buffer;
					// removing it from the free queue under the lock stops further appends.
					synchronized (Collector.this) {
						b = (Buffer) freeBuffers.peek();
						if (b == null || b.length == 0)
							continue;
						freeBuffers.remove();
					}
				}
				
				writer.write(b.data,b.length);
				// Resetting length before re-queueing lets the buffer be reused without
				// reallocating its array.
				b.length = 0;
				freeBuffers.add(b);
			}
			
			}
			catch (InterruptedException e) {
				Utils.logger.info("FilterDataSender Thread exiting");
			}
		}
		
	}
	
	private int queueBufNum;
	private int queueBufSize;
	private int flushTimeout;
	private ConcurrentLinkedQueue freeBuffers;
	private LinkedBlockingQueue fullBuffers;
	private SocketWriter writer;
	private Thread dataSender;
	
	private I4WebFilterConfiguration.CollectorSettings settings;
	private I4WebFilterConfiguration.CollectorSettings newSettings;

	public void start(I4WebFilterConfiguration.CollectorSettings settings) {
		this.settings = settings;
		init(settings);
		writer = new SocketWriter(
			settings.collectorPortFile,
			settings.getCollectorPortFile(),
			settings.reconnectLongTimeout,
			settings.reconnectShortTimeout,
			settings.shortReconnectTries);

		dataSender = new Thread(new DataSender(), "FilterDataSender");
		dataSender.setDaemon(true);
		dataSender.start();
	}

	private synchronized void updateSettings() {
		// Passing the same settings object again only clears the pending request and rebuilds
		// nothing.
		if (settings == newSettings) {
			newSettings = null;
			return;
		}
		init(newSettings);

		writer.disconnect();
		writer = new SocketWriter(
			newSettings.collectorPortFile,
			newSettings.getCollectorPortFile(),
			newSettings.reconnectLongTimeout,
			newSettings.reconnectShortTimeout,
			newSettings.shortReconnectTries);	
	
		settings = newSettings;	
		newSettings = null;		
	}	
	
	/**
	 * Before the first start, the settings start the collector at once; after that, they are left
	 * for the sender thread to apply.
	 */
	public synchronized void setNewSettings(I4WebFilterConfiguration.CollectorSettings settings) {
		if (dataSender == null)
			start(settings);
		else
			newSettings = settings;
	}
	
	public synchronized void stop() {
		if (dataSender != null) {
			dataSender.interrupt();
			try {
				// waiting on this collector releases it, for the sender may need it to see the interrupt
				while (dataSender.isAlive())
					wait(100);
			}
			catch (InterruptedException e) {
			}
			dataSender = null;
			writer.disconnect();
		}	
	}	
	
	private void init(I4WebFilterConfiguration.CollectorSettings settings) {
		queueBufNum = settings.queueBufNum;
		queueBufSize = settings.queueBufSize;
		flushTimeout = settings.flushTimeout;
		freeBuffers = new ConcurrentLinkedQueue();
		fullBuffers = new LinkedBlockingQueue();

		for (int i = 0; i < queueBufNum; ++i)
			freeBuffers.add(new Buffer());
	}
	
	public synchronized boolean isConnected() {
		return (writer != null && writer.isConnected());
	}

	public synchronized int getPort() {
		return (writer == null ? -1 : writer.getPort());
	}

	public synchronized String getLastError() {
		return (writer == null ? null : writer.getLastError());
	}
	
	public synchronized void addData(byte[] data) throws Exception {
		if (dataSender == null)
			throw new Exception("Collector is not started");
		Buffer b = (Buffer) freeBuffers.peek();
		if (b == null) {
			Utils.logger.severe("Collector: no more free buffers available, dropping data.");
			return;
		}

		b.allocIfNeeded();
		
		// Example with queueBufSize 1000: if the head buffer holds 900 bytes and 200 arrive, the
		// head goes to the full queue and the call repeats on the next free buffer. A 1200-byte
		// record never fits even an empty buffer and is dropped.
		if (b.freeBytes() < data.length) {
			if (b.length == 0) {
				Utils.logger.severe("Collector: received data is bigger than the buffer, dropping data.");
				return;
			}	
			freeBuffers.poll();
			fullBuffers.add(b);
			addData(data);
			return;
		}
		
		System.arraycopy(data,0,b.data,b.length,data.length);
		b.length += data.length;
		if( Utils.bDebug ) {
			Utils.logger.fine("Added the following data to the buffer: " + new String(data));
		}
	}

	public I4WebFilterConfiguration.CollectorSettings getSettings() {
		return settings;
	}

	public static void main(String[] args) throws Exception {
	}
}
