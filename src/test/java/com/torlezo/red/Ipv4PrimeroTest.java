/*
 * Checks that Ipv4Primero reorders the system's answers to put IPv4 first, and that it fails with
 * UnknownHostException for a name the system can't resolve.
 */
package com.torlezo.red;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/** The system answers from src/test/resources/hosts, IPv6 first. */
public class Ipv4PrimeroTest {

    @Test
    public void ponePrimeroLasIpv4YFallaComoUnknownHost() throws Exception {
        // Guards the premise: without reordering, the IPv6 loopback comes first.
        assertEquals("0:0:0:0:0:0:0:1", InetAddress.getAllByName("doble.prueba")[0].getHostAddress());
        List<InetAddress> direcciones = Ipv4Primero.INSTANCE.lookup("doble.prueba");
        // The IPv4 addresses lead, .1 before .2, and the IPv6 one moves to the end.
        assertEquals("127.0.0.1", direcciones.get(0).getHostAddress());
        assertEquals("127.0.0.2", direcciones.get(1).getHostAddress());
        assertEquals("0:0:0:0:0:0:0:1", direcciones.get(2).getHostAddress());
        assertThrows(UnknownHostException.class, () -> Ipv4Primero.INSTANCE.lookup("nadie.prueba"));
    }
}
