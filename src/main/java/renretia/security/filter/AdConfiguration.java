/*
 * Holds the key "ad" for the Active Directory section inside ldap.
 */
package renretia.security.filter;

public interface AdConfiguration
    extends LdapConfiguration {

    public static final String CONF_AD = "ad";

}
