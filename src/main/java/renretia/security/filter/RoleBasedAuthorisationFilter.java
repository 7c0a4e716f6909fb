/*
 * Authorises a request by comparing the current user's roles with the allow and deny lists read
 * from one access config section. setAccessConfig must be called before init, which parses the
 * section.
 */
package renretia.security.filter;

import com.google.inject.Inject;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Value;
import renretia.model.auth.Role;
import renretia.model.auth.User;
import renretia.security.SecurityProvider;
import renretia.util.CollectionUtils;

public class RoleBasedAuthorisationFilter
        extends InterceptAuthorisationFilter {

    private static final Logger logger = LoggerFactory.getLogger( RoleBasedAuthorisationFilter.class );

    private Config accessConfig;

    private static final String CONF_ALLOW = "allow";
    private static final String CONF_PATTERN = "pattern";
    private static final String CONF_DENY = "deny";

    private static final String ALLOW_ALL = "*";

    private String allow;
    private String pattern;
    private String deny;

    /**
     * Stays true unless allow names specific roles; an allow that is missing, empty or "*" lets
     * any role through, subject to the deny list.
     */
    private boolean allRolesAllowed;

    private Set<Role> rolesAllowed;
    private Set<Role> rolesDenied;

    @Inject
    private SecurityProvider securityProvider;

    public RoleBasedAuthorisationFilter() {
        super();
    }

    public void setAccessConfig( Config accessConfig ) {
        this.accessConfig = accessConfig;
    }

    @Override
    public void init() {
        // Without an access section nothing is parsed and every field keeps its default.
        if ( accessConfig != null ) {
            Map<String, Value> map = accessConfig.map( true );

            if ( map.containsKey( CONF_ALLOW ) ) {
                allow = map.get( CONF_ALLOW ).as_string();
            }

            if ( map.containsKey( CONF_PATTERN ) ) {
                pattern = map.get( CONF_PATTERN ).as_string();
            }

            if ( map.containsKey( CONF_DENY ) ) {
                deny = map.get( CONF_DENY ).as_string();
            }

            // The pattern is passed to the parent's init only when one is configured.
            if ( pattern != null ) {
                super.init( pattern );
            }

            allRolesAllowed = true;

            if ( allow != null && !allow.isEmpty() ) {
                rolesAllowed = new HashSet<>();

                // For allow "admin, editor" this turns allRolesAllowed off and fills rolesAllowed
                // with admin and editor.
                if ( allow != null && !allow.trim().equals( ALLOW_ALL ) ) {
                    allRolesAllowed = false;
                    addRoles( allow, rolesAllowed );
                }
            }

            // Created whenever a section is present, so hasAccess can test the deny list even when
            // no deny key is configured.
            rolesDenied = new HashSet<>();
            if ( deny != null && !deny.isEmpty() ) {
                addRoles( deny, rolesDenied );
            }
        }
    }


    private void addRoles( String list, Set<Role> roles ) {

        // The list is split on commas and each name trimmed, so 'admin, editor' passes 'editor' to
        // Role.
        for ( String name : list.split( "," ) ) {
            roles.add( new Role( name.trim() ) );
        }
    }

    @Override
    public boolean filterRequest( HttpServletRequest request, HttpServletResponse response ) {

        // Returning false denies the request, so a missing provider or a missing user both count
        // as no access.
        if ( Objects.isNull( securityProvider ) ) {
            logger.warn( "No security provider - denying access" );
            return false;
        }

        if ( Objects.isNull( securityProvider.getUser() ) ) {
            logger.debug( "No authenticated user - denying access" );
            return false;
        }

        User user = securityProvider.getUser();

        boolean hasAccess = hasAccess( user );

        logger.trace( "User '{}' is {} access to protected resource" , user.getId(), hasAccess ? "GRANTED" : "DENIED" );

        return hasAccess;
    }

    /**
     * Deny wins over allow: with allow "admin, editor" and deny "guest", a user holding editor and
     * guest is refused. When all roles are allowed, rolesAllowed is never consulted, which is why
     * it may be null.
     */
    public boolean hasAccess( User user ) {

        return  (allRolesAllowed ||  CollectionUtils.intersect( user.getRoles(), rolesAllowed )) &&
                !CollectionUtils.intersect( user.getRoles(), rolesDenied );
    }

    @Override
    public void destroy() {
        // here for interface
    }

}
