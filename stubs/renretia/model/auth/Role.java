// Stand-in for the host framework's Role: a named role, equal by name; the empty Role has the name "".
package renretia.model.auth;

import java.util.Objects;

public class Role {

    private final Name name;

    public Role() {
        this("");
    }

    public Role(String name) {
        this.name = new Name(name);
    }

    public Name getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Role && Objects.equals(name.display, ((Role) o).name.display);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name.display);
    }

    public static class Name {

        private final String display;

        Name(String display) {
            this.display = display;
        }

        public String getDisplay() {
            return display;
        }
    }
}
