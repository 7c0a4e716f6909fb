/*
 * Registers three servlet filters with Guice. They apply to the page-request pattern plus
 * SECURE_URL_PATTERNS and are added in this order: authentication, pre-authorisation,
 * authorisation. Each wrapper holds an injected set of member filters of one kind. It calls init
 * on each member at start-up and destroy on shutdown, and runs the members one after another for
 * every matching request. The authentication and authorisation wrappers stop at the first member
 * that returns false or throws, and answer 401 or 403 instead of continuing the chain. The
 * pre-authorisation wrapper runs every member and always continues.
 */
package renretia.security;

import com.google.inject.Inject;
import com.google.inject.servlet.ServletModule;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.http.RequestPathPatterns;
import renretia.security.filter.AuthenticationFilter;
import renretia.security.filter.AuthorisationFilter;
import renretia.security.filter.PreAuthorisationFilter;

public class SecurityFilterExecutionModule extends ServletModule {

    private static final Logger logger = LoggerFactory.getLogger(SecurityFilterExecutionModule.class);

    /**
     * Extra URL patterns guarded alongside the configured page-request pattern: every JSP, and
     * everything under /renretia/.
     */
    public static final String[] SECURE_URL_PATTERNS = new String[]{"*.jsp", "/renretia/*"};

    private RequestPathPatterns requestPathPatterns;

    public SecurityFilterExecutionModule(RequestPathPatterns requestPathPatterns) {
        this.requestPathPatterns = requestPathPatterns;
    }

    @Override
    protected void configureServlets() {
        logger.info("Registering authentication filters...");
        Filter authenticationExecutionFilter = new AuthenticationExecutionFilter();
        // All three registrations use the same patterns, so a matching request meets all three
        // wrappers. Guice servlet applies filters in registration order, so the later two run only
        // after authentication has let the request through.
        filter(requestPathPatterns.getPageRequestsPattern(), SECURE_URL_PATTERNS).through(authenticationExecutionFilter);

        logger.info("Registering pre-authorisation filters...");
        Filter preAuthorisationExecutionFilter = new PreAuthorisationExecutionFilter();
        filter(requestPathPatterns.getPageRequestsPattern(), SECURE_URL_PATTERNS).through(preAuthorisationExecutionFilter);

        logger.info("Registering authorisation filters...");
        Filter authorisationExecutionFilter = new AuthorisationExecutionFilter();
        filter(requestPathPatterns.getPageRequestsPattern(), SECURE_URL_PATTERNS).through(authorisationExecutionFilter);
    }

    public class AuthenticationExecutionFilter implements Filter {

        /**
         * Filled by Guice injection, and used by init, doFilter and destroy. Its iteration order
         * decides which member runs first, and an empty set lets every request pass.
         */
        @Inject
        private Set<AuthenticationFilter> authFilters;

        @Override
        public void init(FilterConfig filterConfig) throws ServletException {
            logger.info("Initialising authentication filters...");
            // An exception thrown by a member's init is not caught here, so members later in the
            // iteration are left uninitialised.
            Iterator<AuthenticationFilter> i = authFilters.iterator();
            while (i.hasNext()) {
                AuthenticationFilter auth = i.next();
                auth.init();
                logger.info("> Authentication filter [{}] initialised", auth.getClass().getSimpleName());
            }
        }

        @Override
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
            Iterator<AuthenticationFilter> i = authFilters.iterator();

            // Starts true, so an empty set passes the request. The loop condition stops at the
            // first failure: with three members where the second returns false, the third is never
            // called.
            boolean success = true;

            // Clears any user before the first member runs, so each request starts with no user
            // set in SecurityContext.
            SecurityContext.setUser(null);
            while (i.hasNext() && success) {
                AuthenticationFilter filter = i.next();
                if (logger.isTraceEnabled()) {
                    logger.trace("Filtering with [{}]", filter.getClass().getName());
                }
                try {

                    success = filter.filter((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
                } catch (Exception e) {
                    logger.error("Failed to invoke filter", e);
                    // A throwing member counts as a failed check, so the request is denied rather
                    // than passed on.
                    success = false;
                }
            }

            // The chain continues only when every member passed. Otherwise the response ends with
            // 401, and later filters and the servlet never run.
            if (success) {
                filterChain.doFilter(servletRequest, servletResponse);
            } else {
                logger.error("Authentication chain failed - returning 401");
                ((HttpServletResponse) servletResponse).sendError(401);
            }

        }

        @Override
        public void destroy() {
            Iterator<AuthenticationFilter> i = authFilters.iterator();
            while (i.hasNext()) {
                // Calls destroy on every member, in the set's iteration order.
                i.next().destroy();
            }
        }
    }

    /**
     * Uses the same stop-at-first-failure loop as the authentication wrapper, but a denial yields
     * 403, and the SecurityContext user is not reset here.
     */
    public class AuthorisationExecutionFilter implements Filter {

        @Inject
        private Set<AuthorisationFilter> authFilters;

        @Override
        public void init(FilterConfig filterConfig) throws ServletException {
            Iterator<AuthorisationFilter> i = authFilters.iterator();
            while (i.hasNext()) {
                AuthorisationFilter auth = i.next();
                auth.init();
                logger.info("> Authorisation filter  [{}] initialised!", auth.getClass().getSimpleName());
            }
        }

        @Override
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
            Iterator<AuthorisationFilter> i = authFilters.iterator();

            boolean success = true;

            while (i.hasNext() && success) {
                AuthorisationFilter filter = i.next();
                if (logger.isTraceEnabled()) {
                    logger.trace("Filtering with [{}]", filter.getClass().getName());
                }
                try {
                    success = filter.filter((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
                } catch (Exception e) {
                    logger.error("Failed to invoke filter", e);
                    success = false;
                }
            }

            if (success) {
                filterChain.doFilter(servletRequest, servletResponse);
            } else {
                logger.error("Authorisation chain failed - returning 403");
                ((HttpServletResponse) servletResponse).sendError(403);
            }
        }

        @Override
        public void destroy() {
            Iterator<AuthorisationFilter> i = authFilters.iterator();
            while (i.hasNext()) {
                i.next().destroy();
            }
        }
    }

    /**
     * Runs each member only for its effects: the return value of filter is discarded and
     * exceptions are only logged, so this stage never blocks a request.
     */
    public class PreAuthorisationExecutionFilter implements Filter {

        @Inject
        private Set<PreAuthorisationFilter> authFilters;

        @Override
        public void init(FilterConfig filterConfig) throws ServletException {
            Iterator<PreAuthorisationFilter> i = authFilters.iterator();
            while (i.hasNext()) {
                PreAuthorisationFilter auth = i.next();
                auth.init();
                logger.info("> Pre-authorisation filter [{}] initialised!", auth.getClass().getSimpleName());
            }
        }

        @Override
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
            Iterator<PreAuthorisationFilter> i = authFilters.iterator();

            while (i.hasNext()) {
                PreAuthorisationFilter filter = i.next();
                if (logger.isTraceEnabled()) {
                    logger.trace("Filtering with [{}]", filter.getClass().getName());
                }
                try {
                    filter.filter((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
                } catch (Exception e) {
                    logger.error("Failed to invoke filter", e);
                }
            }

            // Reached for every request, even when every member threw.
            filterChain.doFilter(servletRequest, servletResponse);
        }

        @Override
        public void destroy() {
            Iterator<PreAuthorisationFilter> i = authFilters.iterator();
            while (i.hasNext()) {
                i.next().destroy();
            }
        }
    }

}
