package renretia.security.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A filter of the authentication stage. Returning false, or throwing, ends the request with 401.
 */
public interface AuthenticationFilter {

    void init();

    boolean filter(HttpServletRequest request, HttpServletResponse response) throws Exception;

    void destroy();
}
