package renretia.security.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An intercept authorisation filter which is run immediately before an attempt is made to deliver a page from
 * the system. An intercept filter uses the request URL to determine whether or not the user making the request
 * has sufficient privileges to access the resource and can either forward to an access denied page, resource not
 * found page or simply return <code>false</code> to indicate that processing should stop and the thread should return
 * to the caller.
 */
public abstract class InterceptAuthorisationFilter implements AuthorisationFilter {

    private static final Logger logger = LoggerFactory.getLogger(InterceptAuthorisationFilter.class);

    /**
     * The default ".*" matches every URI, so without init(String) every request goes to
     * filterRequest.
     */
    protected String pattern = ".*";

    public void init(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean filter(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        final String uri = request.getRequestURI();

        logger.trace("Filtering request to {} - comparing against access pattern {}", uri, pattern);

        // String.matches needs the whole URI to match, not just a part. A null URI skips the check
        // and the chain continues.
        if (uri != null && uri.matches(pattern)) {
            return filterRequest(request, response);
        } else {
            logger.trace("Request to {} does not match authorisation filter pattern of {} - proceeding with filter chain", uri, pattern);
            // Returning true means "continue the filter chain"; false stops processing.
            return true;
        }
    }

    protected abstract boolean filterRequest(HttpServletRequest request, HttpServletResponse response)
            throws Exception;

}
