package renretia.example;

import com.google.inject.AbstractModule;
import com.google.inject.Binding;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.servlet.GuiceFilter;
import com.google.inject.spi.Element;
import com.google.inject.spi.Elements;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.guice.JerseyServletModule;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.ws.rs.Path;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Fig;
import renretia.fig.annotation.Configure;
import renretia.security.SecurityModule;
import renretia.security.SecurityWebResourcesModule;
import renretia.web.ResourceAggregator;
import renretia.web.ResourceType;

/**
 * The host's part, as the web framework that loads the security module does it: reads the
 * configuration with Fig, fills the module's @Configure field, creates the injector, runs
 * GuiceFilter in Jetty behind the container's own BASIC authentication, serves the bound JAX-RS
 * resources under /renretia/* and collects the module's web resources. The main method starts it
 * with the example configuration, beside the directory stand-in.
 */
public class ExampleHost {

    private static final Logger logger = LoggerFactory.getLogger(ExampleHost.class);

    public static void main(String[] args) throws Exception {
        Fig fig = Fig.getInstance(ExampleHost.class.getClassLoader());
        startDirectory(URI.create(fig.get("security", "ldap", "ad").value("url").as_string()).getPort());

        ResourceAggregator aggregator = new ResourceAggregator();
        new SecurityWebResourcesModule().contribute(aggregator);
        logger.info("Web resources: {} characters of script, {} of styles", aggregator.getBundle(ResourceType.JS).length(),
                aggregator.getBundle(ResourceType.CSS).length());

        start(createInjector(fig), Integer.getInteger("port", 8080)).join();
    }

    /**
     * The injector of the security module configured from fig, with Fig bound, the JAX-RS
     * resources served, and the caller's own modules.
     */
    public static Injector createInjector(Fig fig, Module... modules) throws IllegalAccessException {
        SecurityModule securityModule = new SecurityModule();
        for (Field field : SecurityModule.class.getDeclaredFields()) {
            Configure configure = field.getAnnotation(Configure.class);
            if (configure != null) {
                field.setAccessible(true);
                field.set(securityModule, fig.get(configure.with()));
            }
        }

        List<Module> all = new ArrayList<Module>(Arrays.asList(securityModule, new AbstractModule() {
            @Override
            protected void configure() {
                bind(Fig.class).toInstance(fig);
            }
        }));
        all.addAll(Arrays.asList(modules));

        // Jersey refuses to start without a resource, so it serves /renretia/* only when one is bound.
        for (Element element : Elements.getElements(all)) {
            if (element instanceof Binding && ((Binding<?>) element).getKey().getTypeLiteral().getRawType().isAnnotationPresent(Path.class)) {
                all.add(new JerseyServletModule() {
                    @Override
                    protected void configureServlets() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put(JSONConfiguration.FEATURE_POJO_MAPPING, "true");
                        params.put(ResourceConfig.FEATURE_DISABLE_WADL, "true");
                        serve("/renretia/*").with(GuiceContainer.class, params);
                    }
                });
                break;
            }
        }
        return Guice.createInjector(all);
    }

    /**
     * Jetty on localhost with GuiceFilter on every path. /renretia/* asks for BASIC authentication
     * over the users of realm.properties; elsewhere credentials are taken when given.
     */
    public static Server start(Injector injector, int port) throws Exception {
        Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH);
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec("/renretia/*");
        mapping.setConstraint(constraint);

        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setAuthenticator(new BasicAuthenticator());
        security.setLoginService(new HashLoginService("security", ExampleHost.class.getResource("/realm.properties").toString()));
        security.addConstraintMapping(mapping);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
        context.setSecurityHandler(security);
        context.addFilter(new FilterHolder(injector.getInstance(GuiceFilter.class)), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(DefaultServlet.class, "/");

        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * The directory stand-in: UnboundID's in-memory server on localhost, loaded from
     * stubs/directory.ldif. Port 0 takes a free one.
     */
    public static InMemoryDirectoryServer startDirectory(int port) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        // sAMAccountName and memberOf are not in the standard schema.
        config.setSchema(null);

        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, new LDIFReader(ExampleHost.class.getResourceAsStream("/directory.ldif")));
        server.startListening();
        return server;
    }
}
