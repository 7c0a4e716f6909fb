/*
 * Binds AddDummyUserFilter as an extra authentication filter, together with the security
 * Properties it reads. Then it checks the user that a request without a remote user receives.
 */
package renretia.security;

import static org.junit.Assert.assertEquals;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import java.util.Properties;

import org.junit.Test;

import renretia.security.filter.AddDummyUserFilter;
import renretia.security.filter.AuthenticationFilter;

public class AddDummyUserFilterTest {

    @Test
    public void everyRequestHasTheDummyUser() throws Exception {
        Properties properties = new Properties();
        AbstractModule caller = new AbstractModule() {
            @Override
            protected void configure() {
                Multibinder.newSetBinder(binder(), AuthenticationFilter.class).addBinding().to(AddDummyUserFilter.class);
                bind(Properties.class).annotatedWith(Security.class).toInstance(properties);
            }
        };
        try (TestHost host = new TestHost("<type>generic</type>", caller)) {
            // With the property unset, the filter supplies DOMAIN\MyUser. A value set between two
            // requests is picked up by the next request.
            assertEquals("200 DOMAIN\\MyUser MyUser DOMAIN []", host.get("/pages/home", null));
            properties.setProperty(AddDummyUserFilter.SECURITY_LDAP_USER, "BAR\\dummy");
            assertEquals("200 BAR\\dummy dummy BAR []", host.get("/pages/home", null));
        }
    }
}
