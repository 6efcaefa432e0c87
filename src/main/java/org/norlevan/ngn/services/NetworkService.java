/*
 * Declares the network queries the engine needs: a DNS server by type, the local address and
 * whether a network is available.
 */
package org.norlevan.ngn.services;

import org.norlevan.ngn.services.impl.NgnNetworkService;

public interface NetworkService extends ManagedService {
    String getDnsServer(NgnNetworkService.DNS_TYPE dns_type);

    String getLocalAddress(boolean dhcp);

    boolean isNetworkAvailable();
}
