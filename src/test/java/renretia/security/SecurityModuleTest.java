/*
 * Checks the module as a whole. Without a type no user is set, even when access rules exist. The
 * tests also cover the current-user resource's JSON, the encryptor that is bound only when a
 * password is given, the contributed login script and styles, and role sorting.
 */
package renretia.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;
import com.google.inject.Key;

import org.junit.Test;

import renretia.crypto.TextEncryptor;
import renretia.example.ExampleHost;
import renretia.model.auth.Role;
import renretia.model.auth.User;
import renretia.security.util.UserUtils;
import renretia.web.ResourceAggregator;
import renretia.web.ResourceType;

public class SecurityModuleTest {

    @Test
    public void withoutTypeSecurityIsOffAndTheCurrentUserResourceAnswersNoUser() throws Exception {
        // The access block allows only Admins, yet the page answers 200 with no user, so without a
        // type the rules are not applied.
        try (TestHost host = new TestHost("<webservice-enabled>true</webservice-enabled><access><allow>Admins</allow></access>")) {
            assertEquals("200 no user", host.get("/pages/home", "FOO\\bob"));
            // 204 is the empty answer that follows from the resource returning null.
            assertEquals("204", host.get("/renretia/security/current-user", "FOO\\bob"));
        }
    }

    @Test
    public void theCurrentUserResourceGivesTheUserAsJson() throws Exception {
        // FOO and bob are both found in the id FOO\bob, so both groups become roles. Sorting
        // ignores case, which puts bar before Foo.
        try (TestHost host = new TestHost("<type>generic</type><webservice-enabled>true</webservice-enabled><mappings>"
                + "<user-to-group-enabled>true</user-to-group-enabled><groups><Foo>FOO</Foo><bar>bob</bar></groups></mappings>")) {
            assertEquals("200 {\"id\":\"FOO\\\\bob\",\"name\":\"bob\",\"domain\":\"FOO\",\"roles\":[\"bar\",\"Foo\"]}",
                    host.get("/renretia/security/current-user", "FOO\\bob"));
        }
    }

    @Test
    public void aPasswordBindsAnEncryptorThatDecryptsWhatItEncrypts() throws Exception {
        TextEncryptor encryptor = ExampleHost.createInjector(TestHost.fig("<type>generic</type><password>key</password>")).getInstance(TextEncryptor.class);
        String encrypted = encryptor.encrypt("text");
        assertNotEquals("text", encrypted);
        assertEquals("text", encryptor.decrypt(encrypted));

        // An empty password leaves TextEncryptor unbound, so getExistingBinding returns null.
        Injector withoutPassword = ExampleHost.createInjector(TestHost.fig("<type>generic</type><password></password>"));
        assertNull(withoutPassword.getExistingBinding(Key.get(TextEncryptor.class)));
    }

    @Test
    public void theLoginScriptStylesAndSettingsAreContributed() {
        ResourceAggregator aggregator = new ResourceAggregator();
        new SecurityWebResourcesModule().contribute(aggregator);
        assertTrue(aggregator.getBundle(ResourceType.JS).contains("form.login-form"));
        String css = aggregator.getBundle(ResourceType.CSS);
        // The variable @login-form-width must be defined before the rule that uses it, and the
        // index comparison checks that order.
        assertTrue(css.indexOf("@login-form-width:") >= 0 && css.indexOf("@login-form-width:") < css.indexOf("width: @login-form-width"));
    }

    @Test
    public void rolesAreSortedCaseInsensitivelyOnACopy() {
        User user = new User("bob", "bob", null);
        for (String name : new String[]{"beta", "Alpha", "gamma"}) {
            user.addRole(new Role(name));
        }
        assertEquals("[Alpha, beta, gamma]", TestHost.names(UserUtils.getRolesSorted(user)).toString());
        // The user's own list keeps insertion order, so getRolesSorted sorted a copy.
        assertEquals("[beta, Alpha, gamma]", TestHost.names(user.getRoles()).toString());
    }
}
