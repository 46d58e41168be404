/*
 * Resolves host names for OkHttp through the system resolver and returns every address with IPv4
 * entries placed before all others. A NullPointerException from the resolver is turned into an
 * UnknownHostException that keeps it as the cause. Any throwable is rethrown unchecked, so it
 * leaves the method even though the signature declares no exceptions.
 */
package com.torlezo.red;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import okhttp3.Dns;

/**
 * Resolución DNS con IPv4 primero.
 */
public final class Ipv4Primero implements Dns {
    public static final Ipv4Primero INSTANCE = new Ipv4Primero();

    private Ipv4Primero() {}

    @Override
    public List<InetAddress> lookup(String hostname) {
        try {
            List<InetAddress> all;
            try {
                all = ArraysKt.toList(InetAddress.getAllByName(hostname));
            } catch (NullPointerException broken) {
                UnknownHostException err = new UnknownHostException(
                        "Broken system behaviour for dns lookup of " + hostname);
                err.initCause(broken);
                throw err;
            }
            // Each IPv4 address maps to 0 and every other address to 1, and Kotlin's sortedWith is
            // stable. So [v6a, v4a, v6b, v4b] becomes [v4a, v4b, v6a, v6b].
            return CollectionsKt.sortedWith(all, (a, b) ->
                    ComparisonsKt.compareValues(!(a instanceof Inet4Address) ? 1 : 0, !(b instanceof Inet4Address) ? 1 : 0));
        } catch (Throwable thrown) {
            // Rethrows the same object, including the checked UnknownHostException.
            throw sneakyThrow(thrown);
        }
    }

    /** Relanza la excepción sin declararla en la firma. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so this throws the original throwable unchanged. The return
        // type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
