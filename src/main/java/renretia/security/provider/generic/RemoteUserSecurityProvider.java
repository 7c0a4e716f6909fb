package renretia.security.provider.generic;

import renretia.model.auth.User;
import renretia.security.SecurityContext;
import renretia.security.SecurityProvider;

/**
 * Gives the user that {@link renretia.security.filter.RemoteUserFilter} put in the
 * {@link SecurityContext} for the current request.
 */
public class RemoteUserSecurityProvider implements SecurityProvider {

    @Override
    public User getUser() {
        return SecurityContext.getUser();
    }
}
