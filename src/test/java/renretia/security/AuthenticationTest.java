/*
 * Checks the authentication stage. The request's remote user becomes the user the page sees, split
 * at the backslash into domain and name. An authentication filter that throws ends the request
 * with 401.
 */
package renretia.security;

import static org.junit.Assert.assertEquals;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import renretia.security.filter.AuthenticationFilter;

public class AuthenticationTest {

    @Test
    public void theRemoteUserBecomesTheRequestsUser() throws Exception {
        try (TestHost host = new TestHost("<type>generic</type>")) {
            assertEquals("200 FOO\\bob bob FOO []", host.get("/pages/home", "FOO\\bob"));
            assertEquals("200 alice alice null []", host.get("/pages/home", "alice"));
            // There are no access rules here, so a request without a remote user still reaches the
            // page, which reports no user.
            assertEquals("200 no user", host.get("/pages/home", null));
        }
    }

    @Test
    public void aThrowingAuthenticationFilterEndsTheRequestWith401() throws Exception {
        AbstractModule throwing = new AbstractModule() {
            @Override
            protected void configure() {
                // This filter is added through the AuthenticationFilter set binder. Its exception
                // turns into a 401, not a server error, even though the remote user is present.
                Multibinder.newSetBinder(binder(), AuthenticationFilter.class).addBinding().toInstance(new AuthenticationFilter() {
                    public void init() {
                    }

                    public boolean filter(HttpServletRequest request, HttpServletResponse response) {
                        throw new IllegalStateException("refused");
                    }

                    public void destroy() {
                    }
                });
            }
        };
        try (TestHost host = new TestHost("<type>generic</type>", throwing)) {
            assertEquals("401", host.get("/pages/home", "FOO\\bob"));
        }
    }
}
