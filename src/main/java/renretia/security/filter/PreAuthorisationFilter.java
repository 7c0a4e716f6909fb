package renretia.security.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A filter of the pre-authorisation stage, which adds to the authenticated user, for example its
 * roles. Its work is done in process; the request goes on whatever it does.
 */
public abstract class PreAuthorisationFilter {

    public abstract void init();

    public void filter(HttpServletRequest request, HttpServletResponse response) throws Exception {
        process(request, response);
    }

    public abstract void process(HttpServletRequest request, HttpServletResponse response) throws Exception;

    public abstract void destroy();
}
