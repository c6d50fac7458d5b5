/*
 * Stand-in for the TI directory service VZD (Verzeichnisdienst der Telematikinfrastruktur), which can't
 * be had: an in-memory LDAP server of the UnboundID LDAP SDK on 127.0.0.1, base "dc=data,dc=vzd",
 * loaded from an LDIF file (demo: stubs/vzd/demo.ldif). No schema checks, so the VZD's own attributes
 * (specialization, domainID, ...) are taken as they are. Entries with the attributes the client reads:
 * sn, givenName, cn, displayName, specialization, streetAddress, postalCode, localityName, domainID, mail.
 *
 * Start:  java -cp target/EVAClient.jar de.dalredor.standin.vzd.VZDStandIn [ldif [port]]
 * (defaults stubs/vzd/demo.ldif and 10389); it prints the URL to put into ^PRM("VZD","URL"), e.g.
 * ldap://127.0.0.1:10389/dc=data,dc=vzd, and runs until stopped. Tests call start(ldif, 0) (free port).
 */
package de.dalredor.standin.vzd;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;

import java.net.InetAddress;

public final class VZDStandIn {

    public static final String BASE_DN = "dc=data,dc=vzd";

    private VZDStandIn() {
    }

    /** Starts the directory with the entries of the LDIF file on 127.0.0.1 and the port (0: a free one). */
    public static InMemoryDirectoryServer start(final String ldif, final int port) throws LDAPException {
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("VZD", InetAddress.getLoopbackAddress(), port, null));
        final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldif);
        server.startListening();
        return server;
    }

    /** The URL for ^PRM("VZD","URL"). */
    public static String url(final InMemoryDirectoryServer server) {
        return "ldap://127.0.0.1:" + server.getListenPort() + "/" + BASE_DN;
    }

    public static void main(final String[] args) throws LDAPException {
        final InMemoryDirectoryServer server = start(args.length > 0 ? args[0] : "stubs/vzd/demo.ldif",
                args.length > 1 ? Integer.parseInt(args[1]) : 10389);
        System.out.println("VZD-Stand-in: " + url(server) + " (" + server.countEntries() + " Einträge)");
    }
}
