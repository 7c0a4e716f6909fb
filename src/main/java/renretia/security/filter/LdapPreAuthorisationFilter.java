package renretia.security.filter;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.DefaultDirObjectFactory;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;

import renretia.cachalot.Cache;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.model.auth.AnonymousUser;
import renretia.model.auth.Role;
import renretia.model.auth.User;
import renretia.security.SecurityModule;
import renretia.security.SecurityProvider;

/**
 * Providing  an implementation of the {@link PreAuthorisationFilter} interface for LDAP.
 * <p/>
 * This filter looks up the directory entry of the authenticated user and maps the Groups in its
 * 'memberOf' attribute to Roles, which are added to the user.
 */
@Singleton
public class LdapPreAuthorisationFilter
        extends PreAuthorisationFilter
        implements LdapConfiguration {

    private static final Logger logger = LoggerFactory.getLogger( LdapPreAuthorisationFilter.class );

    /*
     * LDAP configuration properties
     */
    public static final String CONF_LDAP_PROVIDER = "provider";
    public static final String SECURITY_LDAP_USER = "user";
    public static final String SECURITY_LDAP_URL = "url";
    public static final String SECURITY_LDAP_PASSWORD = "password";
    public static final String USER_SEARCH_BASE = "user-search-base";
    public static final String USER_SEARCH_FILTER = "user-search-filter";

    protected Config securityConfig;

    protected String userSearchBase;
    protected String userSearchFilter;
    protected String ldapUrl;
    protected String ldapUser;
    protected String ldapPassword;
    /**
     * This lock guards all of process, so role lookups from concurrent requests run one at a time
     * on this singleton.
     */
    private Object lock = new Object();

    @Inject
    private SecurityProvider securityProvider;

    /**
     * Guice uses this constructor, which reads the security > ldap > provider block. The Config
     * constructor lets a subclass supply a block directly.
     */
    @Inject
    protected LdapPreAuthorisationFilter( Fig fig ) {
        this( fig.get( SecurityModule.CONF_SECURITY, CONF_LDAP, CONF_LDAP_PROVIDER ) );
    }

    protected LdapPreAuthorisationFilter( Config securityConfig ) {
        this.securityConfig = securityConfig;
    }

    /**
     * Reads the LDAP settings from the security configuration.
     */
    @Override
    public void init() {
        // With no provider block, all connection and search fields stay null.
        if ( securityConfig != null ) {
            ldapUrl = securityConfig.value( SECURITY_LDAP_URL ).as_string();
            ldapUser = securityConfig.value( SECURITY_LDAP_USER ).as_string();
            ldapPassword = securityConfig.value( SECURITY_LDAP_PASSWORD ).as_string();
            userSearchBase = securityConfig.value( USER_SEARCH_BASE ).as_string();
            userSearchFilter = securityConfig.value( USER_SEARCH_FILTER ).as_string();
        }

        logger.info( "Using LDAP pre-authorisation filter to obtain roles for the authenticated user." );
    }

    public void process( HttpServletRequest request, HttpServletResponse response ) {
        synchronized ( lock ) {
            if ( securityProvider != null && securityProvider.getUser() != null && !( securityProvider.getUser() instanceof AnonymousUser ) ) {

                User user = securityProvider.getUser();
                List<Role> roles = getRolesForUser( user );

                // getRolesForUser never returns null; every path yields a list, possibly empty.
                roles.forEach( user::addRole );
            }
        }
    }

    // User must be authenticated at this point.
    @Cache( name = "ldap-role-cache",
            maxElementsInMemory = 10000,
            timeToLiveSeconds = 3600 )
    protected List<Role> getRolesForUser( User user ) {

        // Annotated for caching in 'ldap-role-cache', up to 10000 entries for 3600 seconds, so a
        // group change may take up to an hour to appear. An unknown user, no memberOf values, or a
        // NamingException all give an empty list.
        try {
            String username = user.getName();

            DirContextOperations userData = retrieveUser( username );

            if ( userData == null ) {
                logger.debug( "Unable to find directory entry for user {} - returning empty list of roles", username );
                return new ArrayList<>();
            }

            // memberOf holds group distinguished names. getStringAttributes returns null when the
            // attribute is absent.
            String[] groups = userData.getStringAttributes( "memberOf" );

            if ( groups == null ) {
                logger.debug( "No values for 'memberOf' attribute for user {}", username );
                return Collections.emptyList();
            }

            if ( logger.isTraceEnabled() ) {
                logger.trace( "'memberOf' attribute values for {}: {}", username, Arrays.asList( groups ) );
            }

            List<Role> roles = new ArrayList<Role>( groups.length );

            for ( String group : groups ) {
                roles.add( mapGroupToRole( group ) );
            }

            return roles;
        }
        catch ( NamingException e ) {
            logger.error( "Error when looking up groups from Active Directory for user {}", user.getName(), e );
            return Collections.emptyList();
        }
    }

    protected DirContextOperations retrieveUser( String username ) throws NamingException {

        // The context is opened outside the try, so a connection failure escapes as Spring's
        // unchecked LDAP exception instead of returning null.
        DirContext ctx = getContext();

        try {
            SearchControls searchCtls = new SearchControls();
            searchCtls.setSearchScope( SearchControls.SUBTREE_SCOPE );

            // The filter refers to the user name as {0}, e.g. (sAMAccountName={0}), and Spring
            // substitutes it escaped.
            // No match or more than one match makes Spring throw, and the catch below turns both
            // into null.
            return SpringSecurityLdapTemplate.searchForSingleEntryInternal( ctx, searchCtls, userSearchBase, userSearchFilter, new Object[]{username} );

        }
        catch ( Exception e ) {
            logger.error( "Failed to locate directory entry for authenticated user: {}", username, e );
            return null;
        }
        finally {
            // Closing in finally returns the connection to the JNDI pool even when the search
            // fails.
            LdapUtils.closeContext( ctx );
        }
    }

    protected DirContext getContext() {

        Hashtable<String, String> env = new Hashtable<String, String>();

        env.put( Context.SECURITY_AUTHENTICATION, "simple" );
        env.put( Context.SECURITY_PRINCIPAL, ldapUser );
        env.put( Context.PROVIDER_URL, ldapUrl );
        env.put( Context.SECURITY_CREDENTIALS, ldapPassword );
        env.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
        // Spring's object factory makes search results come back as DirContextOperations.
        env.put( Context.OBJECT_FACTORIES, DefaultDirObjectFactory.class.getName() );

        // Enable connection pooling
        env.put( "com.sun.jndi.ldap.connect.pool", "true" );

        try {
            return new InitialLdapContext( env, null );
        }
        catch ( NamingException e ) {
            throw LdapUtils.convertLdapException( e );
        }
    }

    /**
     * Maps a group distinguished name from the directory to a {@link Role}.
     * <p/>
     * The value of the most specific RDN of the group name is passed through {@link #formatGroupName(String)}
     * before the Role is created.
     *
     * @param groupName The distinguished name of a group the user is a member of
     * @return A {@link Role} object for the group, or an empty Role if the name is missing or invalid
     */
    public Role mapGroupToRole( final String groupName ) {

        if ( groupName != null ) {

            try {
                // LdapName indexes RDNs right to left, so size()-1 is the leftmost, most specific
                // one. For example, CN=Admins,OU=Groups,DC=example,DC=com gives Admins.
                LdapName ldapName = new LdapName( groupName );
                String formattedName = (String) ldapName.getRdn( ldapName.size() - 1 ).getValue();

                logger.trace( "Format group name {} ==> {}", groupName, formattedName );
                return new Role( formatGroupName( formattedName ) );

            }
            catch ( InvalidNameException e ) {
                logger.error( "Group name {} was invalid", groupName, e );
            }
        }

        // If we get here, something went wrong
        logger.warn( "Returning empty role" );
        // A null or invalid name still yields a Role, so the list has one entry per memberOf
        // value.
        return new Role();
    }

    // Override this in the app component to format role names into something else.
    protected String formatGroupName( String groupName ) {
        return groupName;
    }

    @Override
    public void destroy() {
        // here for interface
    }

}
