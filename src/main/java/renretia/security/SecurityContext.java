package renretia.security;

import renretia.model.auth.User;

/**
 * Holds the user of the request that the current thread serves. Authentication sets it for every
 * request, so a user never carries over to the next request on the same thread.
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
