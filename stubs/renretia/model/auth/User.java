// Stand-in for the host framework's User: id, name, domain and roles, equal by id.
package renretia.model.auth;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class User {

    private final String id;
    private String name;
    private String domain;
    private final Set<Role> roles = new LinkedHashSet<>();

    public User(String id, String name, String domain) {
        this.id = id;
        this.name = name;
        this.domain = domain;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public void addRole(Role role) {
        roles.add(role);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && Objects.equals(id, ((User) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
