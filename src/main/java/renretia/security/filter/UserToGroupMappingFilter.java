package renretia.security.filter;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Fig;
import renretia.fig.Value;
import renretia.model.auth.AnonymousUser;
import renretia.model.auth.Role;
import renretia.model.auth.User;
import renretia.security.SecurityModule;
import renretia.security.SecurityProvider;

/**
 * A pre-authorisation filter that is used to map users to groups (Roles) based on the {@link User} name
 *
 * In order to map Users to groups, you can use the following declaration in security.xml.
 * The key is the Group, the value is a regular expression to use to match against the {@link User}
 *
 * <pre>
 * &lt;security&gt;
 *   &lt;authorization&gt;
 *     &lt;hints&gt;
 *       &lt;hint&gt;
 *         &lt;tag&gt;preauth&lt;/tag&gt;
 *         &lt;class&gt;renretia.security.filter.UserToGroupMappingFilter&lt;/class&gt;
 *       &lt;/hint&gt;
 *       &lt;mappings&gt;
 *        &lt;groups&gt;
 *          &lt;!--e.g. a User with an id/name like xxxxx@hotmail.com will get assigned to the HotMail group--&gt;
 *          &lt;HotMail&gt;.*?@hotmail\.com&lt;/HotMail&gt;
 *          &lt;Gmail&gt;.*?@gmail\.com&lt;/Gmail&gt;
 *        &lt;/groups&gt;
 *      &lt;/mappings&gt;
 *     &lt;/hints&gt;
 *   &lt;/authorization&gt;
 * &lt;/security&gt;
 * </pre>
 */
@Singleton
public class UserToGroupMappingFilter extends PreAuthorisationFilter {

    private static final Logger logger = LoggerFactory.getLogger(UserToGroupMappingFilter.class);

    @Inject
    private SecurityProvider securityProvider;

    @Inject
    private Fig fig;

    private Map<String, Pattern> groupMappings = null;

    /**
     * Every pattern is compiled once at startup, so an invalid regular expression fails in init
     * rather than per request. The group names are used as role names exactly as written in
     * config.
     */
    @Override
    public void init() {

        logger.debug("Creating Group Patterns");

        groupMappings = new HashMap<String, Pattern>();
        Map<String, Value> groups = fig.get(SecurityModule.CONF_SECURITY, "mappings", "groups").map(false);

        for (Map.Entry<String, Value> mapping : groups.entrySet()) {
            logger.debug("\tGroup: {} > {}", mapping.getKey(), mapping.getValue().as_string());

            groupMappings.put(mapping.getKey(), Pattern.compile(mapping.getValue().as_string()));
        }

    }

    public void process(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        if (groupMappings != null &&
                securityProvider.getUser() != null &&
                !(securityProvider.getUser() instanceof AnonymousUser)) {

            User user = securityProvider.getUser();

            // Each group is tested on its own, so one user can receive several roles.
            for (Map.Entry<String, Pattern> mapping : groupMappings.entrySet()) {

                // find() looks for the pattern anywhere in the id, unlike String.matches. So
                // "admin" matches the id "sysadmin1" unless the pattern is anchored with ^ and $.
                // The user's id is tested, not the name.
                if (mapping.getValue().matcher(user.getId()).find()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Mapped user [" + user.getId() + "] to group [" + mapping.getKey() + "]");
                    }
                    user.addRole(new Role(mapping.getKey()));
                }
            }

        }

    }

    @Override
    public void destroy() {
    }
}
