package renretia.security.util;

import javax.servlet.http.HttpServletRequest;

import renretia.model.auth.User;

public class RemoteUserUtil {

    /**
     * The user of the request's remote user, or null without one. DOMAIN\name gives the domain
     * DOMAIN and the name 'name'; any other remote user is the name, with no domain. The id is the
     * remote user as given.
     */
    public static User getUser(HttpServletRequest request) {
        String remoteUser = request.getRemoteUser();
        if (remoteUser == null) {
            return null;
        }

        int separator = remoteUser.indexOf('\\');
        if (separator < 0) {
            return new User(remoteUser, remoteUser, null);
        }
        return new User(remoteUser, remoteUser.substring(separator + 1), remoteUser.substring(0, separator));
    }
}
