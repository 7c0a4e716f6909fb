package renretia.security.filter;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.model.auth.AnonymousUser;
import renretia.model.auth.Role;
import renretia.model.auth.User;
import renretia.security.SecurityContext;
import renretia.security.SecurityModule;
import renretia.security.util.ActiveDirectoryUtils;

/**
 * An extension of the {@link PreAuthorisationFilter} that uses the User name to query the
 * Active Directory Server for associated groups and adds those Groups as {@link renretia.model.auth.Role}'s
 * to the {@link User}.
 * <p/>
 * The security.xml will need to have the following configuration:
 * <pre>
 * &lt;security&gt;
 * ...
 * &lt;authentication&gt;
 *        &lt;filter&gt;
 *            &lt;name&gt;ad&lt;/name&gt;
 *            &lt;class&gt;renretia.security.filter.ActiveDirectoryRoleFilter&lt;/class&gt;
 *        &lt;/filter&gt;
 *    &lt;/authentication&gt;
 * ...
 *
 *   &lt;ldap&gt;
 *        &lt;ad&gt;
 *            &lt;--! The LDAP URL for your Active Directory Server e.g. ldap://localhost:636/ --!&gt;
 *            &lt;url&gt;REPLACE_ME&lt;/url&gt;
 *            &lt;--! The "DOMAIN\User" used to connect to the AD Server e.g. MyDomain\User --!&gt;
 *            &lt;user&gt;REPLACE_ME&lt;/user&gt;
 *            &lt;--! The password required to bind to the AD Server --!&gt;
 *            &lt;password&gt;REPLACE_ME&lt;/password&gt;
 *
 *            &lt;--! The AD User search base e.g. OU=,DC=example,DC=com --!&gt;
 *            &lt;user-search-base&gt;OU=,DC=example,DC=com&lt;/user-search-base&gt;
 *            &lt;--! The AD Group search base e.g. OU=,DC=example,DC=com --!&gt;
 *            &lt;group-search-base&gt;OU=,DC=example,DC=com&lt;/group-search-base&gt;
 *
 *            &lt;--! The attribute on the AD Object to use as the User Name e.g. sAMAccountName --!&gt;
 *            &lt;user-id-attribute&gt;sAMAccountName&lt;/user-id-attribute&gt;
 *            &lt;--! The attribute on the AD Group Object to use as the Group Role e.g. cn --!&gt;
 *            &lt;group-attribute&gt;cn&lt;/group-attribute&gt;
 *        &lt;/ad&gt;
 *    &lt;/ldap&gt;
 *
 * ...
 * &lt;/security&gt;
 * </pre>
 */
@Singleton
public class ActiveDirectoryRoleFilter extends PreAuthorisationFilter {

    private static final Logger logger = LoggerFactory.getLogger(ActiveDirectoryRoleFilter.class);

    /**
     * Each constant is a child element name under security/ldap/ad, not a full property path.
     */
    public static final String SECURITY_LDAP_USER = "user";
    public static final String SECURITY_LDAP_URL = "url";
    public static final String SECURITY_LDAP_PASSWORD = "password";
    public static final String SECURITY_LDAP_AD_USER_SEARCH_BASE = "user-search-base";
    public static final String SECURITY_LDAP_AD_GROUP_SEARCH_BASE = "group-search-base";
    public static final String SECURITY_LDAP_AD_USER_ID_ATTRIBUTE = "user-id-attribute";
    public static final String SECURITY_LDAP_AD_GROUP_ATTRIBUTE = "group-attribute";

    @Inject
    private ActiveDirectoryUtils activeDirectoryUtils;

    @Inject
    private Fig fig;

    private Config securityConfig;

    /**
     * Reads security/ldap/ad once at startup. Without that block nothing is set on
     * ActiveDirectoryUtils, and getRolesForUser returns null for every request.
     */
    @Override
    public void init() {
        securityConfig = fig.get(SecurityModule.CONF_SECURITY, AdConfiguration.CONF_LDAP, AdConfiguration.CONF_AD);

        if (securityConfig != null) {

            // Url, user and password are read whenever the block exists, with no presence check.
            String ldapUrl = securityConfig.value(SECURITY_LDAP_URL).as_string();
            String ldapUser = securityConfig.value(SECURITY_LDAP_USER).as_string();
            String ldapPassword = securityConfig.value(SECURITY_LDAP_PASSWORD).as_string();

            activeDirectoryUtils.setLdapUrl(ldapUrl);
            activeDirectoryUtils.setLdapUser(ldapUser);
            activeDirectoryUtils.setLdapPassword(ldapPassword);

            // The two attribute settings are optional. A missing or empty element leaves
            // ActiveDirectoryUtils with whatever value it already holds, so an empty tag never
            // overwrites it with "".
            if (securityConfig.has(SECURITY_LDAP_AD_USER_ID_ATTRIBUTE) &&
                    !securityConfig.value(SECURITY_LDAP_AD_USER_ID_ATTRIBUTE).as_string().isEmpty()) {
                activeDirectoryUtils.setUserAttributeFilter(securityConfig.value(SECURITY_LDAP_AD_USER_ID_ATTRIBUTE).as_string());
            }

            if (securityConfig.has(SECURITY_LDAP_AD_GROUP_ATTRIBUTE) &&
                    !securityConfig.value(SECURITY_LDAP_AD_GROUP_ATTRIBUTE).as_string().isEmpty()) {
                activeDirectoryUtils.setGroupAttribute(securityConfig.value(SECURITY_LDAP_AD_GROUP_ATTRIBUTE).as_string());
            }

        }
        logger.info("Using ActiveDirectoryRoleFilter to obtain Roles for a given User in SecurityContext");
    }

    public void process(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Anonymous users and requests with no user get no directory lookup.
        if (SecurityContext.getUser() != null &&
                !(SecurityContext.getUser() instanceof AnonymousUser)) {

            User user = SecurityContext.getUser();
            List<Role> roles = getRolesForUser(user);

            // No roles are returned when Active Directory is not configured
            if (roles != null) {
                // Roles from the directory are added to the roles the user already has; none
                // are removed.
                for (Role role : roles) {
                    user.addRole(role);
                }
            }

        }
    }

    /**
     * Returns null, not an empty list, when no security/ldap/ad block was configured. The search
     * bases are read from config on each call, and the user's name is the value searched for.
     */
    private List<Role> getRolesForUser(User user) {
        List<Role> roles = null;
        if (securityConfig != null) {
            String userSearchBase = securityConfig.value(SECURITY_LDAP_AD_USER_SEARCH_BASE).as_string();
            String groupSearchBase = securityConfig.value(SECURITY_LDAP_AD_GROUP_SEARCH_BASE).as_string();
            roles = activeDirectoryUtils.getGroups(userSearchBase, user.getName(), groupSearchBase);
        }
        return roles;
    }

    @Override
    public void destroy() {

    }
}
