/*
 * Runs reconnection attempts for the XMPP connection on its own looper thread and reports each
 * state change to an optional listener. The constructor starts the thread; onLooperPrepared then
 * creates the handler and signals ready, and both scheduleReconnect and shutdown block in
 * awaitReady until that has happened. scheduleReconnect posts connectTask after a delay, replacing
 * any pending attempt, and shutdown clears the queue and asks the looper to quit once idle.
 */
package com.pelnerio.norlevan.messaging;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.pelnerio.norlevan.AppConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * Reconnection thread. This thread wraps a handler that takes care of scheduling
 * and executing reconnection logic in background.
 */
public class Reconnection extends HandlerThread {

	private Handler handler;
	/**
	 * Volatile so the handler thread sees a listener set from another thread; cleared on
	 * termination.
	 */
	private volatile StateListener stateListener;

	public static enum ReconnectionState {
		STARTED, WAITING, CONNECTING, CONNECTING_NOK, CONNECTED, TERMINATED
	}

	private volatile ReconnectionState state;
	private AtomicBoolean ready = new AtomicBoolean(false);

	public interface StateListener {
		public void onStateChanged(long threadId, ReconnectionState state);
	}

	public Reconnection(int count) {
		super("XMPP Reconnection Thread " + count);
		// Started here, before any listener can be set, so STARTED is recorded without notifying
		// anyone.
		start();
	}

	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		handler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				final int FIN_MSG = 1;
				if (msg.what == FIN_MSG) {
					Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {

						@Override
						public boolean queueIdle() {
							// Runs once the queue has no pending work; returning false removes
							// this idle handler after its single run.
							handler.getLooper().quit();
							setState(ReconnectionState.TERMINATED);
							setStateListener(null);
							return false;
						}
					});
				}
			}
		};

		synchronized (ready) {
			ready.set(true);
			ready.notifyAll();
		}
	}

	@Override
	public synchronized void start() {
		super.start();
		setState(ReconnectionState.STARTED);
	}

	public void scheduleReconnect(int delay) {
		awaitReady();
		setState(ReconnectionState.WAITING);
		// Removing first keeps at most one attempt pending, so a repeated call moves its start to
		// now plus delay ms.
		handler.removeCallbacks(connectTask);
		handler.postDelayed(connectTask, delay);
	}

	public void shutdown() {
		awaitReady();
		// Cancels any pending connectTask before the quit message is sent.
		handler.removeCallbacksAndMessages(null);
		// quit the looper once its queue is idle.
		handler.sendEmptyMessage(1);
	}

	public ReconnectionState getReconnectionState() {
		return state;
	}

	public void setStateListener(StateListener stateListener) {
		this.stateListener = stateListener;
	}

	private void setState(ReconnectionState state) {
		this.state = state;
		// Reading the field once keeps a concurrent setStateListener(null) from clearing it
		// between the check and the call.
		StateListener listener = stateListener;
		if (listener != null) {
			// The id is the calling thread's: STARTED and WAITING come from callers, the connect
			// states from the handler thread.
			listener.onStateChanged(Thread.currentThread()
					.getId(), state);
		}
	}

	/**
	 * Waits until the handler exists. An interrupt does not end the wait; the interrupt flag is
	 * restored before returning.
	 */
	private void awaitReady() {
		synchronized (ready) {
			boolean interrupted = false;
			while (!ready.get()) {
				try {
					ready.wait();
				} catch (InterruptedException e) {
					interrupted = true;
					e.printStackTrace();
				}
			}
			ready.set(true); // force ready regardless.
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private Runnable connectTask = new Runnable() {
		@Override
		public void run() {
			// Connects and then logs in on IMService's shared connection; a missing connection, no
			// network or any exception ends in CONNECTING_NOK, and this task schedules no retry.
			setState(ReconnectionState.CONNECTING);
			// test network first
			if (com.pelnerio.norlevan.util.NetworkUtils.isNetworkAvailableWithToast(
					AppConfig.getAppContext(), false)) {
				try {
					if (IMService.getConnection() != null) {
						((XMPPTCPConnection) IMService.getConnection()).connect();
						((XMPPTCPConnection) IMService.getConnection()).login();
						com.pelnerio.norlevan.messaging.Utils.XmppLogger.log(
								"XMPP - MyReconnectionManager",
								"-------CONNECTED THEN AUTHENTICATED...ok");
						setState(ReconnectionState.CONNECTED);
					} else {
						setState(ReconnectionState.CONNECTING_NOK);
					}
				} catch (Exception e) {
					com.pelnerio.norlevan.messaging.Utils.XmppLogger.log(
							"XMPP - MyReconnectionManager",
							"---------- due to: " + e.getMessage());
					setState(ReconnectionState.CONNECTING_NOK);
					e.printStackTrace();
				}
			} else {
				com.pelnerio.norlevan.messaging.Utils.XmppLogger.log(
						"XMPP - MyReconnectionManager",
						"---------- due to no network available");
				setState(ReconnectionState.CONNECTING_NOK);
			}
		}
	};
}
