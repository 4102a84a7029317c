/*
 * Stand-in for FTDI's D2xx USB driver device (not served by any registry here): an open FTDI
 * device kept in memory. Whoever plays the handset puts bytes in with input and answer and reads
 * what the library wrote with output.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.Queue;

public class FT_Device {
	/** An answer becomes readable this long after the write it answers. */
	private static final long ANSWER_DELAY_MS = 50;

	private boolean open = true;
	private final ArrayDeque<Byte> received = new ArrayDeque<Byte>();
	private final Queue<byte[]> answers = new LinkedList<byte[]>();
	private final LinkedList<byte[]> due = new LinkedList<byte[]>();
	private final LinkedList<Long> dueTimes = new LinkedList<Long>();
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();

	public synchronized boolean isOpen() {
		return open;
	}

	public synchronized void close() {
		open = false;
	}

	public synchronized int write(byte[] data, int length) {
		if (!open) {
			return -1;
		}
		written.write(data, 0, length);
		byte[] answer = answers.poll();
		if (answer != null) {
			due.add(answer);
			dueTimes.add(System.currentTimeMillis() + ANSWER_DELAY_MS);
		}
		return length;
	}

	public synchronized int getQueueStatus() {
		while (!dueTimes.isEmpty() && dueTimes.getFirst() <= System.currentTimeMillis()) {
			dueTimes.removeFirst();
			add(due.removeFirst());
		}
		return received.size();
	}

	public synchronized int read(byte[] data, int length) {
		int count = 0;
		while (count < length && !received.isEmpty()) {
			data[count++] = received.poll();
		}
		return count;
	}

	/** Bytes the handset sends now. */
	public synchronized void input(byte[] data) {
		add(data);
	}

	/** Bytes the handset sends in reply to the next write. */
	public synchronized void answer(byte[] data) {
		answers.offer(data);
	}

	/** Every byte written so far. */
	public synchronized byte[] output() {
		return written.toByteArray();
	}

	private void add(byte[] data) {
		for (byte b : data) {
			received.add(b);
		}
	}
}
