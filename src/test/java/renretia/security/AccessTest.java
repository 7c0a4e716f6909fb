/*
 * Sends requests through a TestHost that has the same group mappings but a different access block
 * in each test, and checks which users reach /pages/home or /pages/admin. A request that gets
 * through answers 200 with id, name, domain and sorted roles. A refused one answers only 403.
 */
package renretia.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Role-based access; the roles come from the user-to-group mapping: FOO\bob has Foo and Domain,
 * BAR\carol has Bar and Domain, dave has none.
 */
public class AccessTest {

    private static TestHost host(String access) throws Exception {
        // The Java literals give the configured patterns ^FOO\\, ^BAR\\ and \\, regexes that match
        // a literal backslash. Domain therefore goes to every id with a domain part, and dave, who
        // has none, gets no role.
        return new TestHost("<type>generic</type><mappings><user-to-group-enabled>true</user-to-group-enabled><groups>"
                + "<Foo>^FOO\\\\</Foo><Bar>^BAR\\\\</Bar><Domain>\\\\</Domain></groups></mappings><access>" + access + "</access>");
    }

    @Test
    public void onlyTheAllowedRolesAndNoUserlessRequestGetThrough() throws Exception {
        try (TestHost host = host("<allow>Foo</allow>")) {
            assertEquals("200 FOO\\bob bob FOO [Domain, Foo]", host.get("/pages/home", "FOO\\bob"));
            assertEquals("403", host.get("/pages/home", "BAR\\carol"));
            // A request without a remote user has no roles, so an allow list refuses it.
            assertEquals("403", host.get("/pages/home", null));
        }
    }

    @Test
    public void anAllowOfStarOrNoneLetsEveryRoleIn() throws Exception {
        try (TestHost host = host("<allow>*</allow>")) {
            assertEquals("200 dave dave null []", host.get("/pages/home", "dave"));
        }
        // A block with only a deny list lets dave, who has no roles, through.
        try (TestHost host = host("<deny>Bar</deny>")) {
            assertEquals("200 dave dave null []", host.get("/pages/home", "dave"));
            assertEquals("403", host.get("/pages/home", "BAR\\carol"));
        }
    }

    @Test
    public void denyWinsOverAllow() throws Exception {
        // bob has Foo, which is allowed, and Domain, which is denied; the denial decides.
        try (TestHost host = host("<allow>Foo</allow><deny>Domain</deny>")) {
            assertEquals("403", host.get("/pages/home", "FOO\\bob"));
        }
    }

    @Test
    public void spacesAfterTheCommasOfAListAreNotPartOfTheRoleNames() throws Exception {
        try (TestHost host = host("<allow>Bar, Foo</allow><deny>Nobody, Bar</deny>")) {
            assertEquals("200 FOO\\bob bob FOO [Domain, Foo]", host.get("/pages/home", "FOO\\bob"));
            assertEquals("403", host.get("/pages/home", "BAR\\carol"));
        }
    }

    @Test
    public void aNestedBlockGuardsOnlyThePathsOfItsPattern() throws Exception {
        // The admin block's pattern covers /pages/admin, so only Foo passes there. The top-level
        // allow of Domain still refuses dave on /pages/home.
        try (TestHost host = host("<allow>Domain</allow><admin><pattern>/pages/admin.*</pattern><allow>Foo</allow></admin>")) {
            assertEquals("200 BAR\\carol carol BAR [Bar, Domain]", host.get("/pages/home", "BAR\\carol"));
            assertEquals("403", host.get("/pages/admin", "BAR\\carol"));
            assertEquals("200 FOO\\bob bob FOO [Domain, Foo]", host.get("/pages/admin", "FOO\\bob"));
            assertEquals("403", host.get("/pages/home", "dave"));
        }
    }
}
