/*
 * Keeps one process-wide reconnection driver alive and sets each retry delay from a failure count
 * and flags. reconnect makes a new Reconnection when there is none or the old one has terminated,
 * and schedules an attempt. The state listener then counts failed attempts, reschedules with a
 * growing delay, shuts down after ten failures and resets the count when the driver terminates.
 * The `suspended` flag, set by pause or on a successful connection and cleared only by resume,
 * stops failure counting and new reconnects. The `reconnecting` flag is raised only around
 * reconnect's own scheduling to force a zero delay.
 */
package com.pelnerio.norlevan.messaging;

import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.messaging.Utils.XmppLogger;
import com.pelnerio.norlevan.util.NetworkUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ReconnectionManager {

	/**
	 * Created lazily by getInstance with double-checked locking on LOCK.
	 */
	private static ReconnectionManager instance;
	private final static Object LOCK = new Object();
	
	private Reconnection reconnection;
	
	// internal stats
	private AtomicInteger sequenceNumber;
	/**
	 * Created by the first clearFailures. Since reconnect calls clearFailures before the first
	 * Reconnection exists, the counter is set whenever `reconnection` is non-null. It also serves
	 * as the monitor for waitWhileMaxAttempts.
	 */
	private AtomicInteger failureCount;
	private AtomicBoolean enabled = new AtomicBoolean(false);
	/**
	 * Last delay in milliseconds. computeBackoff both reads and overwrites it.
	 */
	private int retryDelay = 1000; 
	private AtomicBoolean suspended = new AtomicBoolean(false);
	private AtomicBoolean reconnecting = new AtomicBoolean(false);
	
	public static ReconnectionManager getInstance() {
		if (instance == null) {
			synchronized(LOCK) {
				if (instance == null) {
					instance = new ReconnectionManager();
				}
			}
		}
		return instance;
	}
	private void initReconnection() {
		// Each new Reconnection gets the next sequence number, starting from 0.
		this.reconnection = new Reconnection(this.nextSequenceNumber());
		this.reconnection.setStateListener(new Reconnection.StateListener() {
			@Override
			public void onStateChanged(long tid, Reconnection.ReconnectionState state) {
				XmppLogger.log("XMPP - MyReconnectionManager", "Thread " + tid + " has name " + Thread.currentThread().getName() + " is " + state.name());
				switch(state) {
					case WAITING:
						XmppLogger.log("XMPP - MyReconnectionManager", "---------- waiting in:" + retryDelay);
						break;
					
					case CONNECTING :
						broadcastState(NetworkUtils.isNetworkAvailableWithToast(AppConfig.getAppContext(), false) ? "state_connecting" : "state_connecting_no_network");
						break;
					
					case CONNECTING_NOK :
						if (!suspended.get()) {
							// Failures are counted only while not suspended. At the tenth, the
							// driver is shut down instead of rescheduled.
							failureCount.incrementAndGet();
							if (isMaxAttemptsReached()) {
								cancelReconnection();
							}
							else {
								scheduleReconnect(computeBackoff());
							}
						}
						break;
						
					case TERMINATED :
						XmppLogger.log("XMPP - MyReconnectionManager", "thread terminated..." + suspended.get());
						// When not suspended, resetting the count also wakes a thread blocked in
						// waitWhileMaxAttempts.
						resetFailures(!suspended.get()); // will notify waiters only if not suspended
						break;
						
					case CONNECTED :
						// After a connection the manager stays suspended until resume.
						// computeBackoff then resets the next delay to 1000.
						suspended.set(true);
						computeBackoff();
						break;
						
					default :
						break;
				}
			}
		});
	}
	private void cancelReconnection() {
		if (this.reconnection != null && this.getState() != Reconnection.ReconnectionState.TERMINATED) {
			this.reconnection.shutdown();
		}
	}
	private void scheduleReconnect(int delay) {
		if (this.reconnection != null && this.getState() != Reconnection.ReconnectionState.TERMINATED) {
			this.reconnection.scheduleReconnect(delay);
		}
	}
	public synchronized void reconnect() {
				
		XmppLogger.log("XMPP - MyReconnectionManager", "RECONNECTION-MANAGER @reconnect with reconnection == null " + (reconnection==null));
		
		if (this.reconnection == null) {
			this.clearFailures();
			this.initReconnection();
			// The first attempt waits 2000 ms, because computeBackoff doubles the starting 1000.
			this.reconnection.scheduleReconnect(this.computeBackoff());
		}
		else {
						
			// Building this log message calls waitWhileMaxAttempts. When ten failures are reached,
			// it cancels the driver and can block up to 40 s while holding this object's lock.
			XmppLogger.log("XMPP - MyReconnectionManager", "RECONNECTION-MANAGER @reconnect isWait = " + waitWhileMaxAttempts());
			
			Reconnection.ReconnectionState state = this.getState();
			
			XmppLogger.log("XMPP - MyReconnectionManager", "RECONNECTION-MANAGER @reconnect with state = " + state);
					
			if (!suspended.get() && state != Reconnection.ReconnectionState.CONNECTED) {			
				if (state == Reconnection.ReconnectionState.TERMINATED) {
					this.initReconnection();
				}
				// With the flag up, computeBackoff returns 0, so the attempt is immediate and
				// retryDelay becomes 0. The next failure then waits MIN_RETRY_DELAY.
				reconnecting.set(true);
				this.scheduleReconnect(this.computeBackoff());
				reconnecting.set(false);
			}
		}
	}
	/**
	 * Suspending first keeps the shutdown's failure and termination callbacks from counting
	 * failures or notifying waiters.
	 */
	public void pause() {
		suspended.set(true);
		cancelReconnection();
	}
	public void resume() {
		suspended.set(false);
	}
	public void setEnabled(boolean value) {
		enabled.set(value);
	}
	public boolean isEnabled() { return enabled.get(); }
	
	// *********************************************************
	// ************************ UTILITIES **********************
	// *********************************************************
	private Reconnection.ReconnectionState getState() {
		return this.reconnection.getReconnectionState();
	}
	private int nextSequenceNumber() {
		// Lazily created on the first call.
		if (sequenceNumber == null) {
			sequenceNumber = new AtomicInteger(0);
		}
		return sequenceNumber.getAndIncrement();
	}
	private void clearFailures() {
		resetFailures(false);
	}
	private void resetFailures(boolean notifyWaiters) {
		if (failureCount == null) {
			failureCount = new AtomicInteger(0);
		}
		else {
			// Notification needs the counter's monitor, so the reset and the notify happen inside
			// it.
			synchronized (failureCount) {
				failureCount.set(0);
				if (notifyWaiters) {
					failureCount.notify();
				}
			}
		}
	}
	// 0 while reconnecting, the minimum delay when suspended, otherwise the previous delay doubled until it reaches 24s
	private int computeBackoff() {
		boolean isReconnecting = reconnecting.get();
		int maxDuration = 24000;
		int backoff = maxDuration;

		if (isReconnecting) {
			backoff = 0;
		}
		else if (!suspended.get()) {
			if (retryDelay < maxDuration) {
				// Example from 1000: 2000, 4000, 8000, 16000, 24000, then 24000 on.
				backoff = retryDelay == 0 ? MIN_RETRY_DELAY : Math.min(retryDelay*2, maxDuration);
			}
		}
		else {
			backoff = MIN_RETRY_DELAY;
		}
		return (retryDelay = backoff);
	}
	private final static int MIN_RETRY_DELAY = 1000;
	/**
	 * The limit is ten failed attempts.
	 */
	private synchronized boolean isMaxAttemptsReached() {
		boolean isMax = this.failureCount.get() >= 10;
		XmppLogger.log("XMPP - MyReconnectionManager", "RECONNECTION-MANAGER @isMAx?" + isMax + "," + this.failureCount.get());
		return isMax;
	}
	// when too many attempts failed, stops reconnecting and waits up to 40s for the failures to be reset
	private boolean waitWhileMaxAttempts() {
		synchronized(failureCount) {
			boolean isWaiting = isMaxAttemptsReached();
			XmppLogger.log("XMPP - MyReconnectionManager", "RE-MAN @waiting isWaiting = " + isWaiting);
			if (isWaiting) {
				this.cancelReconnection();
				try { 
                    long t0 = ChatUtils.getCurrentTime();
					// Returns early when resetFailures notifies with a true flag. An interrupt is
					// only printed.
					this.failureCount.wait(40000); 
					XmppLogger.log("XMPP - MyReconnectionManager", "RE-MAN @waiting in " + (ChatUtils.getCurrentTime()-t0));
                }
                catch (InterruptedException e) { e.printStackTrace(); }
			}
			return isWaiting;
		}
	}
	private void broadcastState(String state) {
		XmppLogger.log("XMPP - MyReconnectionManager", ">>>>>>>>>> broadcastConnectionState = " + state);
        // IMService delivers the connection-state string to listeners.
        IMService.broadcastConnectionState(state);
	}

}
