/*
 * Answers GET security/current-user with the user that the injected SecurityProvider gives, as a
 * JSON map. The roles come from UserUtils.getRolesSorted, and each one is written by its display
 * name.
 */
package renretia.security.service.rest;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import renretia.model.auth.Role;
import renretia.model.auth.User;
import renretia.security.SecurityProvider;
import renretia.security.util.UserUtils;

/**
 * The current user as JSON: id, name, domain and roles, the roles in display order. Without a user
 * the answer is empty.
 */
@Path("security/current-user")
public class CurrentUserResource {

    @Inject
    private SecurityProvider securityProvider;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> getCurrentUser() {
        User user = securityProvider.getUser();
        if (user == null) {
            // A null return gives an empty 204 answer, which SecurityModuleTest expects when no
            // user is set.
            return null;
        }

        List<String> roles = new ArrayList<String>();
        for (Role role : UserUtils.getRolesSorted(user)) {
            roles.add(role.getName().getDisplay());
        }

        // LinkedHashMap keeps the keys in the order id, name, domain, roles, and the JSON answer
        // follows that order.
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", user.getId());
        json.put("name", user.getName());
        json.put("domain", user.getDomain());
        json.put("roles", roles);
        return json;
    }
}
