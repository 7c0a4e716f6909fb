package renretia.security.filter;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Fig;
import renretia.fig.Value;
import renretia.model.auth.AnonymousUser;
import renretia.model.auth.User;
import renretia.security.SecurityModule;
import renretia.security.SecurityProvider;

/**
 * A pre-authorisation filter that used for extracting the Domain from the Username and mapping it
 * to a new Domain
 * <p/>
 * Use example config:
 * <pre>
 * &lt;security&gt;
 * ...
 *
 * &lt;authorization&gt;
 *     &lt;hints&gt;
 *         &lt;hint&gt;
 *            &lt;tag&gt;preauth&lt;/tag&gt;
 *            &lt;filter class="renretia.security.filter.DomainMappingFilter"/&gt;
 *         &lt;/hint&gt;
 *         &lt;mappings&gt;
 *             &lt;domain-fallback&gt;DOMAIN_USER&lt;/domain-fallback&gt;
 *             &lt;domains&gt;
 *                 &lt;!-- e.g. will map DOMAIN1 to DOMAIN_USER --&gt;
 *                 &lt;DOMAIN1&gt;DOMAIN_USER&lt;/DOMAIN1&gt;
 *             &lt;/domains&gt;
 *         &lt;/mappings&gt;
 *     &lt;/hints&gt;
 * &lt;/authorization&gt;
 *
 * ...
 * &lt;/security&gt;
 * </pre>
 */
@Singleton
public class DomainMappingFilter extends PreAuthorisationFilter {

    private static final Logger logger = LoggerFactory.getLogger(DomainMappingFilter.class);

    public static final String PARAM_FALLBACK = "fallback";

    @Inject
    private SecurityProvider securityProvider;

    @Inject
    private Fig fig;

    private Map<String, Value> domainMappings = null;
    private String fallbackDomain = "";

    /**
     * Both lookups happen once at startup. The fallback is whatever domain-fallback holds.
     */
    @Override
    public void init() {
        fallbackDomain = fig.get(SecurityModule.CONF_SECURITY, "mappings").value("domain-fallback").as_string();
        domainMappings = fig.get(SecurityModule.CONF_SECURITY, "mappings", "domains").map(false);
    }

    public void process(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // A null domainMappings, a missing user or an AnonymousUser leaves the domain untouched.
        if (domainMappings != null &&
                securityProvider.getUser() != null &&
                !(securityProvider.getUser() instanceof AnonymousUser)) {

            User user = securityProvider.getUser();

            // Keys are matched against the upper-cased domain, so "domain1" and "DOMAIN1" both hit
            // a DOMAIN1 key. The upper-cased form is used for the lookup.
            if (user.getDomain() != null && domainMappings.containsKey(user.getDomain().toUpperCase())) {
                String domain = user.getDomain().toUpperCase();

                if (logger.isDebugEnabled()) {
                    logger.debug("Mapped domain for user [" + user.getId() + "] from [" + domain + "] to [" + domainMappings.get(domain).as_string() + "]");
                }
                user.setDomain(domainMappings.get(domain).as_string());

            } else {

                // Only use the fallback if the user's domain is not already one of the mapped target domains
                boolean map = true;
                // This check compares the domain to mapping targets exactly, with case, and does
                // not upper-case it. A user whose domain is null matches no target, so it always
                // gets the fallback.
                for (Value value : domainMappings.values()) {
                    if (value.as_string().equals(user.getDomain())) {
                        map = false;
                        break;
                    }
                }

                if (map) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Mapped domain for user [" + user.getId() + "] from [" + user.getDomain() + "] to fallback domain [" + fallbackDomain + "]");
                    }
                    user.setDomain(fallbackDomain);
                }
            }

        }

    }

    @Override
    public void destroy() {
    }
}
