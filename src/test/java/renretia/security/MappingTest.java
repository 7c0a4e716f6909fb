/*
 * Checks three mappings of the generic type, each switched on by its own enabled flag. Domains are
 * rewritten through a table with a fallback. Names are rewritten by name or by domain. A role is
 * added for each group whose pattern is found in the user id.
 */
package renretia.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MappingTest {

    private static String mappings(String enabled, String mappings) {
        // The enabled element name is used for both tags; for example, domain-enabled gives
        // <domain-enabled>true</domain-enabled>.
        return "<type>generic</type><mappings><" + enabled + ">true</" + enabled + ">" + mappings + "</mappings>";
    }

    @Test
    public void domainsAreMappedElseTheFallbackIsTaken() throws Exception {
        String domains = "<domain-fallback>OTHER</domain-fallback><domains><FOO>BAR</FOO></domains>";
        try (TestHost host = new TestHost(mappings("domain-enabled", domains))) {
            assertEquals("200 FOO\\bob bob BAR []", host.get("/pages/home", "FOO\\bob"));
            // foo\erin maps to BAR just as FOO does, so the domain lookup ignores case.
            assertEquals("200 foo\\erin erin BAR []", host.get("/pages/home", "foo\\erin"));
            assertEquals("200 BAR\\carol carol BAR []", host.get("/pages/home", "BAR\\carol"));
            // BAR stays BAR even though it is not a key, while dave, who has no domain, takes the
            // fallback OTHER.
            assertEquals("200 dave dave OTHER []", host.get("/pages/home", "dave"));
        }
    }

    @Test
    public void namesAreMappedByNameElseByDomain() throws Exception {
        String users = "<users><BOB>robert</BOB><BAR>barry</BAR></users>";
        try (TestHost host = new TestHost(mappings("user-enabled", users))) {
            // The key BOB matches bob whatever the case. carol has no entry, so her domain BAR is
            // looked up instead, which gives barry.
            assertEquals("200 FOO\\bob robert FOO []", host.get("/pages/home", "FOO\\bob"));
            assertEquals("200 BAR\\carol barry BAR []", host.get("/pages/home", "BAR\\carol"));
            assertEquals("200 dave dave null []", host.get("/pages/home", "dave"));
        }
    }

    @Test
    public void eachGroupWhosePatternIsFoundInTheIdBecomesARole() throws Exception {
        String groups = "<groups><FooStaff>^FOO\\\\</FooStaff><DomainUsers>\\\\</DomainUsers></groups>";
        try (TestHost host = new TestHost(mappings("user-to-group-enabled", groups))) {
            assertEquals("200 FOO\\bob bob FOO [DomainUsers, FooStaff]", host.get("/pages/home", "FOO\\bob"));
            assertEquals("200 BAR\\carol carol BAR [DomainUsers]", host.get("/pages/home", "BAR\\carol"));
            // The pattern \\ needs a backslash in the id, so dave matches no group. Roles print
            // sorted, DomainUsers before FooStaff.
            assertEquals("200 dave dave null []", host.get("/pages/home", "dave"));
        }
    }
}
