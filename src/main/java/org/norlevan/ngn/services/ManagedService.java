package org.norlevan.ngn.services;

/**
 * Every service reports running and ready as separate states.
 */
public interface ManagedService {
    boolean isRunning();

    boolean isReady();
}
