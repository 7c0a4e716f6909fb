package renretia.security.filter;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Fig;
import renretia.fig.Value;
import renretia.model.auth.AnonymousUser;
import renretia.model.auth.User;
import renretia.security.SecurityModule;
import renretia.security.SecurityProvider;

/**
 * A pre-authorisation filter that is used to map the username of the authenticated user onto
 * a different value. This is intended for use with systems like Kerberos in situations where
 * the 'pre-authenticated' users are mapped onto short usernames whilst the actual usernames
 * within the underlying security infrastructure are of a completely different form. An
 * example of this are the Kerberos tickets for Windows Active Directory where short usernames
 * are mapped onto domain usernames.
 * <p/>
 * In order to map Kerberos usernames onto Active Directory usernames, or any arbitrary usernames
 * as the case may be, you can use the following declaration in controller.xml. A mapping of
 * FOO\alan would be mapped to alan@FOO.COM, and zaphod would be mapped to zaphod@GALAXY.COM
 *
 * <pre>
 * &lt;controller&gt;
 * ...
 *  &lt;security&gt;
 *      &lt;hints&gt;
 *          &lt;hint name="preauth"&gt;
 *              &lt;class&gt;renretia.security.filter.UserMappingFilter&lt;/class&gt;
 *              &lt;mappings&gt;
 *                  &lt;FOO&gt;alan@FOO.COM&lt;/FOO&gt;
 *                  &lt;zaphod&gt;zaphod@GALAXY.COM&lt;/zaphod&gt;
 *              &lt;/mappings&gt;
 *          &lt;/hint&gt;
 *      &lt;/hints&gt;
 *  &lt;/security&gt;
 *  ...
 *  &lt;/controller&gt;
 * </pre>
 */
@Singleton
public class UserMappingFilter extends PreAuthorisationFilter {

    private static final Logger logger = LoggerFactory.getLogger(UserMappingFilter.class);

    @Inject
    private SecurityProvider securityProvider;

    @Inject
    private Fig fig;

    private Map<String, Value> userMappings = null;

    @Override
    public void init() {
        // Keys under security/mappings/users are looked up with upper-cased input.
        userMappings = fig.get(SecurityModule.CONF_SECURITY, "mappings", "users").map(false);
    }

    public void process(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // A null mapping table, a missing user or an AnonymousUser leaves the name unchanged.
        if (userMappings != null &&
                securityProvider.getUser() != null &&
                !(securityProvider.getUser() instanceof AnonymousUser)) {

            User user = securityProvider.getUser();
            // The original name is kept only for the debug log.
            String oldName = user.getName();
            String userName = user.getName() != null ? user.getName().toUpperCase() : null;

            if (user.getName() != null && userMappings.containsKey(userName)) {
                user.setName(userMappings.get(userName).as_string());
            } else if (user.getDomain() != null && userMappings.containsKey(user.getDomain().toUpperCase())) {
                user.setName(userMappings.get(user.getDomain().toUpperCase()).as_string());
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Mapped user [" + oldName + "] to [" + user.getName() + "]");
            }
        }

    }

    @Override
    public void destroy() {
    }
}
