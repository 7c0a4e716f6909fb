package renretia.security.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.auth.User;
import renretia.security.SecurityContext;
import renretia.security.util.RemoteUserUtil;

/**
 * An implementation of {@link renretia.security.filter.AuthenticationFilter} that used the
 * {@link javax.servlet.http.HttpServletRequest#getRemoteUser()} to add {@link renretia.model.auth.User}'s to the {@link SecurityContext}
 * <p/>
 * The security.xml will need to have the following configuration, either at the top level (to cascade everywhere),
 * or at the authentication level:
 * <pre>
 * &lt;security&gt;
 * ...
 * &lt;authentication&gt;
 *        &lt;filter&gt;
 *            &lt;name&gt;remote-user&lt;/name&gt;
 *            &lt;class&gt;renretia.security.filter.RemoteUserFilter&lt;/class&gt;
 *        &lt;/filter&gt;
 *    &lt;/authentication&gt;
 * ...
 * &lt;/security&gt;
 * </pre>
 */
public class RemoteUserFilter implements AuthenticationFilter {

    private static final Logger logger = LoggerFactory.getLogger(RemoteUserFilter.class);

    @Override
    public void init() {
        logger.info("Using RemoteUserFilter to add Users (from HttpServletRequest RemoteUser attribute) to SecurityContext");
    }

    @Override
    public boolean filter(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // The context user is replaced only when it is missing or not equal to the remote user. An
        // equal user already in the context is kept as the same object.
        if (SecurityContext.getUser() == null ||
                !SecurityContext.getUser().equals(RemoteUserUtil.getUser(request))) {

            final User user = RemoteUserUtil.getUser(request);
            if (user != null) {
                SecurityContext.setUser(user);

                // The query string is appended only when trace logging is on, because the path is
                // used only in that log line.
                String path = request.getRequestURL().toString();
                if (logger.isTraceEnabled()) {
                    if (request.getQueryString() != null) {
                        path += "?" + request.getQueryString();
                    }
                    logger.trace("Added user [{}] to SecurityContext for  [{}]", user.getId(), path);
                }
            } else {
                // No remote user on this request, so clear any previously set user
                SecurityContext.setUser(null);
            }
        }

        return true;
    }

    @Override
    public void destroy() {
    }
}
