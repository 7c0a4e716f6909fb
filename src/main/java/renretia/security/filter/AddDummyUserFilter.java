package renretia.security.filter;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.security.Security;
import renretia.security.SecurityContext;
import renretia.security.util.RemoteUserUtil;

/**
 * A dummy Authentication Filter to add a RemoteUser to all HTTP requests.
 * <p/>
 * The security.xml will need to have the following configuration, either at the top level (to cascade everywhere),
 * or at the authentication level:
 * <pre>
 * &lt;security&gt;
 * ...
 * &lt;authentication&gt;
 *        &lt;filter&gt;
 *            &lt;name&gt;default-user&lt;/name&gt;
 *            &lt;class&gt;renretia.security.filter.AddDummyUserFilter&lt;/class&gt;
 *        &lt;/filter&gt;
 *    &lt;/authentication&gt;
 * ...
 * &lt;/security&gt;
 * </pre>
 */
@Singleton
public class AddDummyUserFilter implements AuthenticationFilter {

    private static final Logger logger = LoggerFactory.getLogger(AddDummyUserFilter.class);

    /**
     * This is a full property key in the injected security Properties, unlike the element names in
     * ActiveDirectoryRoleFilter.
     */
    public static final String SECURITY_LDAP_USER = "security.ldap.user";

    @Inject
    @Security
    private Properties securityProperties;

    @Override
    public void init() {
        logger.info("Configuring Filter to add a dummy user to all HTTP requests!");
    }

    @Override
    public boolean filter(final HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Create a wrapper around the HttpRequest
        SecurityContext.setUser(RemoteUserUtil.getUser(new HttpServletRequestWrapper(request) {

            // The configured security.ldap.user wins when present. Only when the properties are
            // missing or lack that key is the literal default returned.
            public String getRemoteUser() {
                String user = "DOMAIN\\MyUser";
                if (securityProperties != null && securityProperties.containsKey(SECURITY_LDAP_USER)) {
                    user = securityProperties.getProperty(SECURITY_LDAP_USER);
                }

                logger.debug("Adding " + user + " as RemoteUser to all HTTP requests!");
                return user;
            }

        }));
        // Always lets the filter chain continue.
        return true;
    }

    @Override
    public void destroy() {
    }
}
