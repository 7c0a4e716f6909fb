/*
 * Builds the Guice bindings for request security from the injected "security" config section. When
 * a type is set, it binds the directory helpers and an optional text encryptor. It then builds
 * three set bindings (authentication, pre-authorisation and authorisation filters) and installs
 * the execution module with the application's request paths. Without a type it binds a
 * SecurityProvider whose user is always null. The three configure helpers read the shared config
 * field, so they must only run after the null and type checks in configure.
 */
package renretia.security;

import com.google.inject.multibindings.Multibinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.crypto.BasicTextEncryptor;
import renretia.crypto.TextEncryptor;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fig.annotation.Configure;
import renretia.http.RequestPathPatterns;
import renretia.model.auth.User;
import renretia.security.filter.ActiveDirectoryPreAuthorisationFilter;
import renretia.security.filter.AdConfiguration;
import renretia.security.filter.AuthenticationFilter;
import renretia.security.filter.AuthorisationFilter;
import renretia.security.filter.DomainMappingFilter;
import renretia.security.filter.LdapConfiguration;
import renretia.security.filter.LdapPreAuthorisationFilter;
import renretia.security.filter.PreAuthorisationFilter;
import renretia.security.filter.RemoteUserFilter;
import renretia.security.filter.RoleBasedAuthorisationFilter;
import renretia.security.filter.UserMappingFilter;
import renretia.security.filter.UserToGroupMappingFilter;
import renretia.security.provider.generic.RemoteUserSecurityProvider;
import renretia.security.service.rest.CurrentUserResource;
import renretia.security.util.ActiveDirectoryUtils;
import renretia.security.util.LDAPUtils;
import renretia.util.FigUtils;

/**
 * Renretia Security Module
 * <p/>
 * Main security module for renretia
 */
public class SecurityModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger( SecurityModule.class );

    /**
     * Keys read from the security section; CONF_SECURITY also names the section that other classes
     * fetch through Fig, for example the Active Directory filter.
     */
    public static final String CONF_SECURITY = "security";
    public static final String SECURITY_TYPE_PROPERTY = "type";
    public static final String SECURITY_MAPPINGS_DOMAIN_ENABLED = "domain-enabled";
    public static final String SECURITY_MAPPINGS_USER_ENABLED = "user-enabled";
    public static final String SECURITY_MAPPINGS_USER_TO_GROUP_ENABLED = "user-to-group-enabled";
    public static final String ENCRYPTION_PASSWORD = "password";
    public static final String WEB_SERVICE_ENABLED = "webservice-enabled";
    public static final String CONF_ACCESS = "access";

    /**
     * configure treats a null value as no security section, and then binds nothing at all but
     * still logs that the module loaded.
     */
    @Configure( with = CONF_SECURITY )
    private Config config;

    /**
     * Known values for the type key; toString lowercases the constant name, so GENERIC is compared
     * as "generic".
     */
    private enum Providers {
        GENERIC;

        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    public SecurityModule() {
        super( RenreTiaModule.Priority.HIGH );
    }

    @Override
    protected void configure() {
        if ( config != null ) {
            // The type key switches security on; every filter binding, the LDAPUtils binding and
            // the execution module depend on it.
            if ( config.has( SECURITY_TYPE_PROPERTY ) ) {
                bind( LDAPUtils.class );
                // An empty password is treated like a missing one, so in both cases no
                // TextEncryptor is bound.
                if ( config.has( ENCRYPTION_PASSWORD ) && config.value( ENCRYPTION_PASSWORD ).as_string().length() > 0 ) {
                    bind( TextEncryptor.class ).toInstance( new BasicTextEncryptor( config.value( ENCRYPTION_PASSWORD ).as_string() ) );
                    logger.info( "Text encryptor instantiated" );
                }

                configureAuthenticationFilters();
                configurePreAuthorisationFilters();
                configureAuthorisationFilters();

                // The request paths come from the application's own Fig instance rather than from
                // this module's config, and are handed to the installed execution module.
                RequestPathPatterns applicationPaths = new RequestPathPatterns( Fig.getInstance( FigUtils.getApplicationLoader() ) );
                install( new SecurityFilterExecutionModule( applicationPaths ) );
            }
            else {
                logger.warn( "Security Module not configured - Security is disabled!" );

                // Keeps SecurityProvider injectable while security is off; every caller gets a
                // null user from it.
                bind( SecurityProvider.class ).toInstance( new SecurityProvider() {
                    @Override
                    public User getUser() {
                        return null;
                    }
                } );
            }

            // Checked independently of the type key, so the current-user resource is bound even
            // when security is disabled.
            if ( config.has( WEB_SERVICE_ENABLED ) && config.value( WEB_SERVICE_ENABLED ).as_boolean() ) {
                bind( CurrentUserResource.class );
            }
        }

        logger.info( "Security Module loaded!" );
    }

    /**
     * Only a type equal to "generic" binds a SecurityProvider and the RemoteUserFilter, and the
     * match is case-sensitive; any other type leaves the authentication set empty and binds no
     * provider here.
     */
    private void configureAuthenticationFilters() {
        String type = config.value( SECURITY_TYPE_PROPERTY ).as_string();
        // Creating the set binder even when nothing is added still lets an empty set be injected.
        Multibinder<AuthenticationFilter> authenticationBinder = Multibinder.newSetBinder( binder(), AuthenticationFilter.class );

        if ( type.equals( Providers.GENERIC.toString() ) ) {
            logger.info( "Instantiating " + RemoteUserSecurityProvider.class.getName() );
            bind( SecurityProvider.class ).to( RemoteUserSecurityProvider.class );
            authenticationBinder.addBinding().to( RemoteUserFilter.class );
        }
    }

    /**
     * Each source is switched on independently, so Active Directory, LDAP and the three mapping
     * filters can all land in the same pre-authorisation set.
     */
    private void configurePreAuthorisationFilters() {
        Multibinder<PreAuthorisationFilter> preAuthorisationBinder = Multibinder.newSetBinder( binder(), PreAuthorisationFilter.class );

        // Both the ldap section and its ad child must exist; an ad section without enabled set to
        // true only logs that the filter is disabled.
        if ( config.extension( LdapConfiguration.CONF_LDAP ) != null && config.extension( LdapConfiguration.CONF_LDAP ).extension( AdConfiguration.CONF_AD ) != null ) {
            Config ad = config.extension( LdapConfiguration.CONF_LDAP, AdConfiguration.CONF_AD );

            if ( ad != null && ad.value( LdapConfiguration.CONF_ENABLED ).as_boolean() ) {
                logger.info( "Active Directory pre-authorisation filter enabled" );
                preAuthorisationBinder.addBinding().to( ActiveDirectoryPreAuthorisationFilter.class );
                // ActiveDirectoryUtils is bound only together with its filter, which injects it.
                bind( ActiveDirectoryUtils.class );
            }
            else {
                logger.info( "Active Directory pre-authorisation filter disabled" );
            }
        }

        // Same shape as the Active Directory check, but for the ldap.provider section, which
        // LdapPreAuthorisationFilter reads through Fig when it is constructed.
        if ( config.extension( LdapConfiguration.CONF_LDAP ) != null && config.extension( LdapConfiguration.CONF_LDAP ).extension( LdapPreAuthorisationFilter.CONF_LDAP_PROVIDER ) != null ) {
            Config provider = config.extension( LdapConfiguration.CONF_LDAP, LdapPreAuthorisationFilter.CONF_LDAP_PROVIDER );

            if ( provider != null && provider.value( LdapConfiguration.CONF_ENABLED ).as_boolean() ) {
                logger.info( "LDAP pre-authorisation filter enabled" );
                preAuthorisationBinder.addBinding().to( LdapPreAuthorisationFilter.class );
            }
            else {
                logger.info( "LDAP pre-authorisation filter disabled" );
            }
        }

        // Each mapping filter needs a mappings section holding its own flag set to true; a missing
        // section, a missing flag or false all leave that filter out.
        if ( config.extension( "mappings" ) != null && config.extension( "mappings" ).has( SECURITY_MAPPINGS_DOMAIN_ENABLED ) && config.extension( "mappings" ).value
                ( SECURITY_MAPPINGS_DOMAIN_ENABLED ).as_boolean() ) {
            logger.info( "DomainMappingFilter enabled" );
            preAuthorisationBinder.addBinding().to( DomainMappingFilter.class );
        }
        else {
            logger.info( "DomainMappingFilter disabled" );
        }
        if ( config.extension( "mappings" ) != null && config.extension( "mappings" ).has( SECURITY_MAPPINGS_USER_ENABLED ) && config.extension( "mappings" ).value
                ( SECURITY_MAPPINGS_USER_ENABLED ).as_boolean() ) {
            preAuthorisationBinder.addBinding().to( UserMappingFilter.class );
            logger.info( "UserMappingFilter enabled" );
        }
        else {
            logger.info( "UserMappingFilter disabled" );
        }
        if ( config.extension( "mappings" ) != null && config.extension( "mappings" ).has( SECURITY_MAPPINGS_USER_TO_GROUP_ENABLED ) && config.extension( "mappings" )
                .value
                        ( SECURITY_MAPPINGS_USER_TO_GROUP_ENABLED ).as_boolean() ) {
            preAuthorisationBinder.addBinding().to( UserToGroupMappingFilter.class );
            logger.info( "{} enabled", UserToGroupMappingFilter.class.getName() );
        }
        else {
            logger.info( "{} disabled", UserToGroupMappingFilter.class.getName() );
        }

    }

    /**
     * Filters are created here with their access section already set, and Guice member-injects
     * instances bound with toInstance, which is how their SecurityProvider field gets filled.
     */
    private void configureAuthorisationFilters() {

        Multibinder<AuthorisationFilter> authorisationBinder = Multibinder.newSetBinder( binder(), AuthorisationFilter.class );

        if ( config.extension( CONF_ACCESS ) != null ) {
            Config accessConfig = config.extension( CONF_ACCESS );
            logger.info( "RoleBasedAuthorisationFilter enabled" );

            // Values written directly under access (for example allow and pattern keys) make one
            // filter; an access section that holds only child sections skips this step.
            if ( !accessConfig.values( false ).isEmpty() ) {
                RoleBasedAuthorisationFilter rbAccess = new RoleBasedAuthorisationFilter();
                rbAccess.setAccessConfig( accessConfig );
                authorisationBinder.addBinding().toInstance( rbAccess );
            }

            if ( accessConfig.has_extensions() ) {
                // Each child section becomes a separate filter with its own rules, and children
                // with no values are skipped.
                for ( Config extConfig : config.extension( CONF_ACCESS ).extensions() ) {
                    if ( !extConfig.values( false ).isEmpty() ) {
                        RoleBasedAuthorisationFilter rb = new RoleBasedAuthorisationFilter();
                        rb.setAccessConfig( extConfig );
                        authorisationBinder.addBinding().toInstance( rb );
                    }
                }
            }
        }
        else {
            logger.info( "RoleBasedAuthorisationFilter disabled" );
        }
    }
}
