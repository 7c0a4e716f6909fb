package renretia.security.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A filter of the authorisation stage. Returning false, or throwing, ends the request with 403.
 */
public interface AuthorisationFilter {

    void init();

    boolean filter(HttpServletRequest request, HttpServletResponse response) throws Exception;

    void destroy();
}
