package renretia.security;

import renretia.model.auth.User;

/**
 * Gives the user of the current request, or null when there is none.
 */
public interface SecurityProvider {

    User getUser();
}
