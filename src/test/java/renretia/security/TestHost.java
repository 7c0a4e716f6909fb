package renretia.security;

import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.servlet.ServletModule;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import renretia.example.ExampleHost;
import renretia.fig.Fig;
import renretia.model.auth.Role;
import renretia.model.auth.User;
import renretia.security.util.UserUtils;

/**
 * The example host with a security.xml of the test's own, and a page servlet at the end of the
 * chain that answers with the user that the bound SecurityProvider gives, its roles sorted.
 */
public class TestHost implements AutoCloseable {

    public final Injector injector;
    private final Server server;

    public TestHost(String security, Module... modules) throws Exception {
        List<Module> all = new ArrayList<Module>(Arrays.asList(modules));
        all.add(new ServletModule() {
            @Override
            protected void configureServlets() {
                serve("/pages/*").with(EndOfChain.class);
            }
        });
        injector = ExampleHost.createInjector(fig(security), all.toArray(new Module[0]));
        server = ExampleHost.start(injector, 0);
    }

    /**
     * Fig over a security.xml that holds the given blocks.
     */
    public static Fig fig(String security) throws IOException {
        Path dir = Files.createTempDirectory("security");
        Files.writeString(dir.resolve("security.xml"), "<security>" + security + "</security>");
        return Fig.getInstance(new URLClassLoader(new URL[]{dir.toUri().toURL()}, null));
    }

    /**
     * GET as the user of realm.properties, or without credentials when user is null: the status,
     * and the body of a successful answer.
     */
    public String get(String path, String user) throws IOException {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        if (user != null) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes(StandardCharsets.UTF_8)));
        }
        int status = connection.getResponseCode();
        if (status >= 300) {
            return String.valueOf(status);
        }
        try (InputStream in = connection.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return body.isEmpty() ? String.valueOf(status) : status + " " + body;
        }
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    /**
     * The display names of the roles, in their order.
     */
    public static List<String> names(Iterable<Role> roles) {
        List<String> names = new ArrayList<String>();
        for (Role role : roles) {
            names.add(role.getName().getDisplay());
        }
        return names;
    }

    @Singleton
    public static class EndOfChain extends HttpServlet {

        @Inject
        private SecurityProvider securityProvider;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            User user = securityProvider.getUser();
            response.getWriter().print(user == null ? "no user" : user.getId() + " " + user.getName() + " " + user.getDomain() + " " + names(UserUtils.getRolesSorted(user)));
        }
    }
}
