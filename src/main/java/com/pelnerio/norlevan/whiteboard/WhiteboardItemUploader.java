/*
 * Queues files for upload and sends them from one lazily started worker thread through a
 * MessageSender. enqueue puts an item on the image or document list and calls wakeWorker, which
 * starts the worker on first use and notifies the documentQueue monitor the worker sleeps on. The
 * worker takes any queued image before a document and reads the file in chunks. Each chunk becomes
 * one packet: a three-character length header, the target string from args[0], then the chunk.
 * Listener callbacks run on the worker thread, and failed items are collected in failedQueues.
 */
package com.pelnerio.norlevan.whiteboard;

import android.util.Log;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class WhiteboardItemUploader
{
	public enum WItemType
	{
		image, docUpload
	}
	public static class UploadItem
	{
		public int index;
		public String url;
		public String localPath;
		public WItemType type;
		public Object[] args;
		/**
		 * A no-op default, so uploadItem can call the listener without null checks.
		 */
		public UploadListener listener = new UploadListener()
		{
			@Override
			public void onSuccess(String localPath, int index, String url)
			{
			}

			@Override
			public void onFailure(String localPath, int index, String url)
			{
			}

			@Override
			public void onStart(String localPath, int index, String url)
			{
			}
		};

		public UploadItem(String localPath, int index, String url, WItemType type, Object[] args, UploadListener listener)
		{
			this.index = index;
			this.url = url;
			this.localPath = localPath;
			this.args = args;
			this.type = type;

			if (listener != null)
				this.listener = listener;
		}
	}

	public static interface UploadListener
	{
		public void onSuccess(String localPath, int index, String url);

		public void onFailure(String localPath, int index, String url);

		public void onStart(String localPath, int index, String url);
	}

	class UploadThread extends Thread
	{

		@Override
		public void run()
		{

			try
			{
				while (running)
				{
					UploadItem uitem = null;
					// Images are checked first on every pass, so documents wait until the image
					// queue is empty.
					if (queues.imageQueue.size() != 0)
					{
						synchronized (queues.imageQueue)
						{
							uitem = queues.imageQueue.remove(0);
						}
					}
					if (uitem != null)
						uploadItem(uitem, true);
					else
					{
						if (queues.documentQueue.size() == 0)
							synchronized (queues.documentQueue)
							{
								// Both queues are checked again under the lock before waiting, so
								// an item added after the earlier checks is not missed; wakeWorker
								// notifies under the same lock.
								if (queues.documentQueue.size() == 0 && queues.imageQueue.size() == 0)
									queues.documentQueue.wait();
							}
						else
						{
							synchronized (queues.documentQueue)
							{
								uitem = queues.documentQueue.remove(0);
							}
							uploadItem(uitem, false);
						}
					}
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private UploadThread worker;
	private MessageSender transport;
	private UploadQueues queues;
	private UploadQueues failedQueues;
	private UploadListener listener;
	/**
	 * Cleared only when sendPacket is interrupted.
	 */
	private boolean running = true;

	public WhiteboardItemUploader(MessageSender transport)
	{
		this.worker = new UploadThread();
		this.queues = new UploadQueues();
		this.failedQueues = new UploadQueues();
		this.transport = transport;
	}

	public void setListener(UploadListener listener)
	{
		this.listener = listener;
	}

	public void enqueue(String localPath, int pageIndex, String url, WItemType type, Object... args)
	{
		// The listener is captured per item, so a later setListener does not affect items already
		// queued.
		UploadItem uitem = new UploadItem(localPath, pageIndex, url, type, args, this.listener);
		synchronized (type == WItemType.image ? queues.imageQueue : queues.documentQueue)
		{
			if (type == WItemType.image)
				queues.imageQueue.add(uitem);
			else
				queues.documentQueue.add(uitem);
		}
		wakeWorker();
	}

	public void wakeWorker()
	{
		// A thread can be started only once, so it is started only while still NEW; after stop the
		// worker is not started again.
		if (worker.getState() == Thread.State.NEW)
			worker.start();
		synchronized (queues.documentQueue)
		{
			queues.documentQueue.notify();
		}
	}
	public void stop()
	{
		Log.e("WBItemUploader", "Stopping...");
		worker.interrupt();
		System.gc();
	}

	private void uploadItem(UploadItem item, boolean image)
	{
		if (item != null)
		{
			item.listener.onStart(item.localPath, item.index, item.url);
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(item.localPath);
				int length = fis.available();
				// The packet target comes from args[0], not from item.url, so enqueue needs at
				// least one String argument; without it the item fails and goes to failedQueues.
				String url = (String) item.args[0];
				while (length > 0)
				{
					// Each chunk holds at most 522240 bytes, or what remains if that is less.
					byte[] buf = new byte[Math.min(522240, length)];
					char[] chars = new char[buf.length];
					fis.read(buf);
					for (int i = 0; i < buf.length; i++)
						chars[i] = (char) buf[i];
					String imageStr = String.valueOf(chars);
					// the size is encoded in 19 bits (8 + 8 + 3 = 19)
					int size = imageStr.length();
					length -= size;
					char[] header = new char[3];
					// For example, a 1000-character chunk (0x3E8) with a 5-character target gives
					// header values 0xA8, 0x03 and 0xE8. The first packs the high bit, the target
					// length's low 4 bits and the size's top 3 bits.
					header[2] = (char) (size & 0xFF);
					size >>= 8;
					header[1] = (char) (size & 0xFF);
					size >>= 8;
					header[0] = (char) (0x80 | ((url.length() & 0xF) << 3) | (size & 0x7));
					String msg = String.valueOf(header) + url + imageStr;
					sendPacket(msg);
				}
				fis.close();
				item.listener.onSuccess(item.localPath, item.index, item.url);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// Failed items are kept by kind in failedQueues and reported through onFailure.
				if (image)
					this.failedQueues.imageQueue.add(item);
				else
					this.failedQueues.documentQueue.add(item);
				item.listener.onFailure(item.localPath, item.index, item.url);
			}
			finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (Exception closeEx)
					{
					}
				}
			}
		}
	}

	private void sendPacket(String msg)
	{
		// While the transport refuses the packet, the worker waits on the send thread's monitor
		// and retries after each notify.
		while (!transport.enqueue(msg, false))
		{
			MessageSender.SendThread sendThread = transport.getSendThread();
			synchronized (sendThread)
			{
				try
				{
					transport.getSendThread().wait();
				}
				catch (InterruptedException ex)
				{
					ex.printStackTrace();
					// Clearing running and restoring the interrupt flag end the worker loop once
					// uploadItem has caught this RuntimeException as a failure.
					running = false;
					Thread.currentThread().interrupt();
					throw new RuntimeException(ex);
				}
			}
		}
	}

	private static class UploadQueues
	{
		private List<UploadItem> documentQueue;
		private List<UploadItem> imageQueue;

		public UploadQueues()
		{
			this.documentQueue = new ArrayList<UploadItem>();
			this.imageQueue = new ArrayList<UploadItem>();
		}
	}
}
