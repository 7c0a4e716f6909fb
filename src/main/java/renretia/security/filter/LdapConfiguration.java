/*
 * Holds the shared keys for the ldap section and its enabled flag.
 */
package renretia.security.filter;

public interface LdapConfiguration {

    public static final String CONF_LDAP = "ldap";
    public static final String CONF_ENABLED = "enabled";

}
