/*
 * Sends string messages over a shared BytesWriter from one background thread, using two queues.
 * Urgent messages are always taken first. The pending queue holds at most one normal message,
 * because enqueue refuses a second one. sendChunked frames a message into chunks with a length
 * prefix and per-chunk headers; for non-urgent chunks it blocks the caller on the sendThread
 * monitor, which the send thread notifies whenever both queues are empty. A Timer sends a framed
 * keep-alive after more than three seconds without a write, and stop ends both the thread and the
 * timer and discards queued messages.
 */
package com.pelnerio.norlevan.whiteboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.pelnerio.norlevan.wb.net.BytesWriter;

public class MessageSender {

	class SendThread extends Thread
	{
		public void run()
		{   
			try 
			{
				while(true)
				{	
					String msg = null;
					// Urgent messages are checked first on every pass, so a run of them delays the
					// pending message.
					if(queues.urgentMessages.size() != 0)
					{
						synchronized(queues)
						{
							msg = queues.urgentMessages.remove(0);
						}
					}
					
					if(msg != null)
					{
						writeMessage(msg);
						// The keep-alive task measures idle time from this timestamp.
						lastSentTime = System.currentTimeMillis();
					}
					else if(queues.pendingMessages.size() == 0)
					{	
						// With both queues empty, this notifies any waiter on the thread, then
						// waits for wakeSender. The queues are checked again under the lock, so a
						// message enqueued meanwhile is not left waiting for the next wake-up.
						synchronized(this)
						{
							notify();
							if(queues.urgentMessages.size() == 0 && queues.pendingMessages.size() == 0)
								wait();
						}
					}
					else
					{
						synchronized(queues)
						{
							msg = queues.pendingMessages.remove(0);
						}
						
						writeMessage(msg);
						lastSentTime = System.currentTimeMillis();
					}
				}
			} 
			catch (InterruptedException e) 
			{
				// An interrupt, as sent by stop, ends the thread at its next wait.
				return;		
			}		
		}
	}

	private class MessageQueues
	{
		/**
		 * Holds at most one message; enqueue returns false rather than add a second.
		 */
		private List<String> pendingMessages;	
		private List<String> urgentMessages;		
		
		private MessageQueues()
		{
			pendingMessages = new ArrayList<String>();
			urgentMessages = new ArrayList<String>();
		}
	}

	private SendThread sendThread;
	private MessageQueues queues;
	private BytesWriter output;
	private Timer keepAliveTimer;
	private TimerTask keepAliveTask;
	private long lastSentTime;

	public MessageSender(BytesWriter output)
	{
		sendThread = new SendThread();		
		queues = new MessageQueues();
		this.output = output;
		keepAliveTimer = new Timer();
		this.keepAliveTask = new TimerTask()
		{
			@Override
			public void run() 
			{
				long idleTime = System.currentTimeMillis() - lastSentTime;
				// The task runs every 3000 ms, starting 3000 ms after construction; a write 1 s
				// before a tick makes that tick skip the keep-alive.
				if(idleTime > 3000)
				{
					sendChunked("SF>", true);
				}
			}		
		};
		this.lastSentTime = System.currentTimeMillis();
		keepAliveTimer.schedule(keepAliveTask, 3000, 3000);
	}

	public SendThread getSendThread()
	{
		return sendThread;	
	}

	/**
	 * Returns false only for a non-urgent message while one is already pending, and then queues
	 * nothing; urgent messages are always accepted.
	 */
	public synchronized boolean enqueue(String msg, boolean urgent)
	{
		synchronized(queues)
		{
			if(urgent)
			{
				queues.urgentMessages.add(msg);
			}
			else
			{
				if(queues.pendingMessages.size() != 0)
				{
					return false;
				}
				else
				{
					queues.pendingMessages.add(msg);
				}
			}
		}
		
		wakeSender();
		
		return true;
	}

	public void wakeSender()
	{
		// The send thread is started lazily by the first wake-up.
		if(sendThread.getState() == Thread.State.NEW)
		{
			sendThread.start();	
		}

		synchronized(sendThread)
		{
			sendThread.notify();
		}	
	}

	public void stop()
	{
		// Interrupts the thread, cancels the keep-alive, and clears both queues; any messages
		// still queued are dropped unsent.
		sendThread.interrupt();
		if(keepAliveTask != null)
		{
			keepAliveTask.cancel();
			keepAliveTask = null;
		}
		
		if(keepAliveTimer != null)
		{
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}
		
		queues.pendingMessages.clear();
		queues.urgentMessages.clear();
		System.gc();
	}

	private byte[] toBytes(String msg)
	{
		// Keeps only the low 8 bits of each char, e.g. 'é' (0xE9) stays 0xE9, but '€' (0x20AC)
		// becomes 0xAC.
		byte[] bytes = new byte[msg.length()];
		for(int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte)msg.charAt(i);
		}
		
		return bytes;
	}

	private void writeMessage(String msg)
	{
		synchronized(output)
		{
			output.write(toBytes(msg));
		}
	}

	protected void sendChunked(String message, boolean urgent) 
	{
		// The length is prefixed as four big-endian byte-chars; for example, 300 becomes 0, 0, 1,
		// 44, and a 3-char message is sent as 7 chars.
		int total = message.length();		
		char[] totalLenghtChar = new char[4]; 
		for(int i = totalLenghtChar.length-1; i >= 0; i--)
		{
			totalLenghtChar[i] =  (char) (0xff & total);				
			total >>= 8;
		}

		message = String.valueOf(totalLenghtChar) + message;
		String markingId = "SF" + String.valueOf(System.currentTimeMillis());
		while(message.length() > 0)
		{
			// Chunks hold up to 10240 chars; each gets a 3-char header and the shared markingId,
			// which lets the receiver group the chunks.
			int count = Math.min(10240, message.length());
			String chunk = message.substring(0, count);
			message = message.substring(count);
			
			char[] headChar = new char[3];
			headChar[2] = (char)(0xff & count);
			count >>= 8;
			headChar[1] = (char)(0xff & count);
			count >>= 8;
			// The top bit is set, bits 3–6 carry the id length and bits 0–2 carry count bits
			// 16–18; with a 15-char id and count 10240 the header is 0xF8, 0x28, 0x00.
			headChar[0] = (char)((count & 7) | (0x80 | ((markingId.length() & 0xf) << 3)));
			chunk = String.valueOf(headChar) + markingId + chunk;
			// A non-urgent chunk waits, as sendPacket does, until the pending one has been sent.
			while(!enqueue(chunk, urgent))
			{
				synchronized(sendThread)
				{
					try
					{
						sendThread.wait();
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}
	}
}
