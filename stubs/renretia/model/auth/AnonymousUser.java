// Stand-in for the host framework's AnonymousUser: the user of a request that nobody signed in to.
package renretia.model.auth;

public class AnonymousUser extends User {

    public AnonymousUser() {
        super("anonymous", "anonymous", null);
    }
}
