/*
 * Starts ExampleHost's in-memory directory once for the class, on a free port. Each test builds a
 * TestHost whose ldap block turns on the Active Directory lookup, the memberOf provider, or both,
 * all pointing at that port. The tests check the roles of FOO\bob and BAR\carol as the page
 * reports them, and whether a rule that allows only Admins lets them in. The directory is shut
 * down after the last test.
 */
package renretia.security;

import static org.junit.Assert.assertEquals;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import renretia.example.ExampleHost;
import renretia.security.filter.ActiveDirectoryRoleFilter;
import renretia.security.filter.PreAuthorisationFilter;

/**
 * Roles from Active Directory groups and from LDAP memberOf, against the directory stand-in.
 */
public class DirectoryTest {

    /**
     * The ad block adds only the group search base; the connection and user search base come from
     * the shared part that ldap builds.
     */
    private static final String AD = "<group-search-base>ou=groups,dc=example,dc=com</group-search-base>";
    /**
     * {0} is filled in with the user being looked up.
     */
    private static final String PROVIDER = "<user-search-filter>(uid={0})</user-search-filter>";
    private static final String ONLY_ADMINS = "<access><allow>Admins</allow></access>";

    private static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void startDirectory() throws Exception {
        // Port 0 lets the server take a free port, which the tests read back with getListenPort.
        directory = ExampleHost.startDirectory(0);
    }

    @AfterClass
    public static void stopDirectory() {
        directory.shutDown(true);
    }

    /**
     * The ldap block with an enabled ad and provider block for the settings given, none for null.
     */
    private static String ldap(int port, String ad, String provider) {
        // Both blocks bind as the directory's admin entry and search for users under ou=users.
        String connection = "<enabled>true</enabled><url>ldap://localhost:" + port + "</url><user>cn=admin,dc=example,dc=com</user>"
                + "<password>secret</password><user-search-base>ou=users,dc=example,dc=com</user-search-base>";
        return "<type>generic</type><ldap>" + (ad == null ? "" : "<ad>" + connection + ad + "</ad>")
                + (provider == null ? "" : "<provider>" + connection + provider + "</provider>") + "</ldap>";
    }

    @Test
    public void activeDirectoryGroupsBecomeRolesThatTheAccessRulesSee() throws Exception {
        try (TestHost host = new TestHost(ldap(directory.getListenPort(), AD, null) + ONLY_ADMINS)) {
            assertEquals("200 FOO\\bob bob FOO [Admins, Users]", host.get("/pages/home", "FOO\\bob"));
            assertEquals("403", host.get("/pages/home", "BAR\\carol"));
        }
    }

    @Test
    public void ldapMemberOfGroupsBecomeRolesThatTheAccessRulesSee() throws Exception {
        try (TestHost host = new TestHost(ldap(directory.getListenPort(), null, PROVIDER) + ONLY_ADMINS)) {
            assertEquals("200 FOO\\bob bob FOO [Admins, Users]", host.get("/pages/home", "FOO\\bob"));
            assertEquals("403", host.get("/pages/home", "BAR\\carol"));
        }
    }

    @Test
    public void activeDirectoryRoleFilterBoundByACallerWorksTheSame() throws Exception {
        AbstractModule caller = new AbstractModule() {
            @Override
            protected void configure() {
                Multibinder.newSetBinder(binder(), PreAuthorisationFilter.class).addBinding().to(ActiveDirectoryRoleFilter.class);
            }
        };
        // Replacing every true with false disables the ad block. The roles can then come only from
        // the ActiveDirectoryRoleFilter that the caller binds as a pre-authorisation filter.
        // ONLY_ADMINS is appended after the replacement, so its rule is kept.
        try (TestHost host = new TestHost(ldap(directory.getListenPort(), AD, null).replace("true", "false") + ONLY_ADMINS, caller)) {
            assertEquals("200 FOO\\bob bob FOO [Admins, Users]", host.get("/pages/home", "FOO\\bob"));
        }
    }

    @Test
    public void theUserIdAndGroupAttributesCanBeSet() throws Exception {
        // uid is set as the user id attribute and description as the group attribute, so the roles
        // are the groups' description values rather than their cn.
        String attributes = AD + "<user-id-attribute>uid</user-id-attribute><group-attribute>description</group-attribute>";
        try (TestHost host = new TestHost(ldap(directory.getListenPort(), attributes, null))) {
            assertEquals("200 FOO\\bob bob FOO [administrators, users]", host.get("/pages/home", "FOO\\bob"));
        }
    }

    @Test
    public void aUserWithoutEntryOrGroupsGetsNoRolesAndPasses() throws Exception {
        // A user with no entry, or with no groups, gets no roles from either lookup, and without
        // an access block the request passes.
        try (TestHost host = new TestHost(ldap(directory.getListenPort(), AD, PROVIDER))) {
            assertEquals("200 alice alice null []", host.get("/pages/home", "alice"));
            assertEquals("200 dave dave null []", host.get("/pages/home", "dave"));
        }
    }

    @Test
    public void anUnreachableDirectoryLetsTheRequestGoOn() throws Exception {
        int closedPort;
        // Opening and closing a socket on port 0 yields a port that was free at that moment, so
        // nothing should answer there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (TestHost host = new TestHost(ldap(closedPort, AD, PROVIDER))) {
            // The failed lookup is logged and leaves the roles empty, and the request still
            // answers 200.
            assertEquals("200 FOO\\bob bob FOO []", host.get("/pages/home", "FOO\\bob"));
        }
    }
}
