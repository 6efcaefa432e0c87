package org.norlevan.ngn.services;

/**
 * Every service is started once the engine starts and stopped when it stops.
 */
public interface ManagedService {
    boolean start();

    boolean stop();
}
