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
 * Providing  an implementation of the {@link renretia.security.filter.PreAuthorisationFilter} interface for Active Directory.
 * This filter looks up the Groups of the current user in Active Directory and adds them to the user as Roles.
 */
@Singleton
public class ActiveDirectoryPreAuthorisationFilter
        extends PreAuthorisationFilter {


    private static final Logger logger = LoggerFactory.getLogger( ActiveDirectoryPreAuthorisationFilter.class );

    //Same as {@link renretia.security.filter.LdapPreAuthorisationFilter.SECURITY_LDAP_USER}
    public static final String SECURITY_LDAP_USER = "user";
    //Same as {@link renretia.security.filter.LdapPreAuthorisationFilter.SECURITY_LDAP_URL}
    public static final String SECURITY_LDAP_URL = "url";
    //Same as {@link renretia.security.filter.LdapPreAuthorisationFilter.SECURITY_LDAP_PASSWORD}
    public static final String SECURITY_LDAP_PASSWORD = "password";

    // Active Directory members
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
     * Reads the Active Directory settings from the security configuration.
     */
    @Override
    public void init() {
        // Reads from security > ldap > ad. If that block is absent, the utilities are given no
        // connection settings here.
        securityConfig = fig.get( SecurityModule.CONF_SECURITY, AdConfiguration.CONF_LDAP, AdConfiguration.CONF_AD );

        if ( securityConfig != null ) {
            String ldapUrl = securityConfig.value( SECURITY_LDAP_URL ).as_string();
            String ldapUser = securityConfig.value( SECURITY_LDAP_USER ).as_string();
            String ldapPassword = securityConfig.value( SECURITY_LDAP_PASSWORD ).as_string();

            activeDirectoryUtils.setLdapUrl( ldapUrl );
            activeDirectoryUtils.setLdapUser( ldapUser );
            activeDirectoryUtils.setLdapPassword( ldapPassword );

            // Set overrides for user/group attribute identifiers if configured
            if ( securityConfig.has( SECURITY_LDAP_AD_USER_ID_ATTRIBUTE ) && !securityConfig.value( SECURITY_LDAP_AD_USER_ID_ATTRIBUTE ).as_string().isEmpty() ) {
                activeDirectoryUtils.setUserAttributeFilter( securityConfig.value( SECURITY_LDAP_AD_USER_ID_ATTRIBUTE ).as_string() );
            }

            if ( securityConfig.has( SECURITY_LDAP_AD_GROUP_ATTRIBUTE ) && !securityConfig.value( SECURITY_LDAP_AD_GROUP_ATTRIBUTE ).as_string().isEmpty() ) {
                activeDirectoryUtils.setGroupAttribute( securityConfig.value( SECURITY_LDAP_AD_GROUP_ATTRIBUTE ).as_string() );
            }
        }

        logger.info( "Using ActiveDirectoryRoleFilter to obtain Roles for a given User in SecurityContext" );
    }

    /**
     * Adds the user's Active Directory groups as roles to the user held in SecurityContext.
     */
    public void process( HttpServletRequest request, HttpServletResponse response ) throws Exception {

        // Missing and anonymous users get no directory lookup.
        if ( SecurityContext.getUser() != null && !( SecurityContext.getUser() instanceof AnonymousUser ) ) {
            User user = SecurityContext.getUser();

            List<Role> roles = getRolesForUser( user );
            if ( roles != null ) {
                for ( Role role : roles ) {
                    user.addRole( role );
                }
            }
        }
    }


    /**
     * Pull back all roles for a given user (roles constitute groups in the context - should possibly be renamed)
     *
     * @param user The user object
     * @return List of {@link Role} objects, or {@code null} if Active Directory is not configured
     */
    private List<Role> getRolesForUser( User user ) {

        if ( securityConfig != null ) {

            // Search bases are read on every call rather than stored in init.
            String userSearchBase = securityConfig.value( SECURITY_LDAP_AD_USER_SEARCH_BASE ).as_string();
            String groupSearchBase = securityConfig.value( SECURITY_LDAP_AD_GROUP_SEARCH_BASE ).as_string();

            // The directory is searched by user name, not by id.
            return activeDirectoryUtils.getGroups( userSearchBase, user.getName(), groupSearchBase );
        }

        return null;
    }

    @Override
    public void destroy() {
        // here for interface
    }

}
