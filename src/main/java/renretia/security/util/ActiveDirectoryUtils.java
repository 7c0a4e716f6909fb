package renretia.security.util;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.auth.Role;

/**
 * Looks up the Active Directory groups of a user.
 */
public class ActiveDirectoryUtils extends LDAPUtils {

    private static final Logger logger = LoggerFactory.getLogger(ActiveDirectoryUtils.class);

    private String userAttributeFilter = "sAMAccountName";
    private String groupAttribute = "cn";

    public void setUserAttributeFilter(String userAttributeFilter) {
        this.userAttributeFilter = userAttributeFilter;
    }

    public void setGroupAttribute(String groupAttribute) {
        this.groupAttribute = groupAttribute;
    }

    /**
     * Finds the user's entry under userSearchBase by the user id attribute, then the groups under
     * groupSearchBase whose member is that entry. Each group's group attribute becomes a Role. A
     * user without an entry, or a directory that fails, gives no roles; a failure is logged.
     */
    public List<Role> getGroups(String userSearchBase, String userName, String groupSearchBase) {
        List<Role> roles = new ArrayList<Role>();
        DirContext ctx = null;
        try {
            ctx = getContext();
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            NamingEnumeration<SearchResult> users = ctx.search(userSearchBase, "(" + userAttributeFilter + "={0})", new Object[]{userName}, controls);
            if (!users.hasMore()) {
                logger.debug("No Active Directory entry for user {}", userName);
                return roles;
            }
            String userDn = users.next().getNameInNamespace();

            controls.setReturningAttributes(new String[]{groupAttribute});
            NamingEnumeration<SearchResult> groups = ctx.search(groupSearchBase, "(member={0})", new Object[]{userDn}, controls);
            while (groups.hasMore()) {
                Attribute name = groups.next().getAttributes().get(groupAttribute);
                if (name != null) {
                    roles.add(new Role(name.get().toString()));
                }
            }
        } catch (NamingException e) {
            logger.error("Failed to look up the Active Directory groups of user {}", userName, e);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    logger.debug("Failed to close the directory context", e);
                }
            }
        }
        return roles;
    }
}
