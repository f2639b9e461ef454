package com.minenia.global.android.network.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Resolver the network uses in place of OkHttp's default one.
 */
public interface HttpDns {

    /**
     * Returns the addresses of hostname, or throws when it cannot be resolved.
     */
    List<InetAddress> lookup(String hostname) throws UnknownHostException;
}
