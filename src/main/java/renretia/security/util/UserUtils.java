/*
 * Returns a user's roles as a new list sorted alphabetically by display name, ignoring case.
 */
package renretia.security.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import renretia.model.auth.Role;
import renretia.model.auth.User;

public class UserUtils {

    public static final List<Role> getRolesSorted(User user) {

        // Sorting a copy leaves the user's own role collection in its order.
        List<Role> roles = new ArrayList<Role>(user.getRoles());
        Collections.sort(roles, new Comparator<Role>() {

            @Override
            public int compare(Role o1, Role o2) {
                // Lowercasing both names puts "admin" before "Editor".
                return o1.getName().getDisplay().toLowerCase().compareTo(o2.getName().getDisplay().toLowerCase());
            }
        });

        return roles;
    }
}
