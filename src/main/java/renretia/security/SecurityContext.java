package renretia.security;

import renretia.model.auth.User;

/**
 * Holds the user of the request that the current thread serves. Authentication sets it on each
 * request; a user equal to the request's remote user is kept as it is.
 */
public class SecurityContext {

    private static final ThreadLocal<User> currentUser = new ThreadLocal<User>();

    public static User getUser() {
        return currentUser.get();
    }

    public static void setUser(User user) {
        currentUser.set(user);
    }
}
