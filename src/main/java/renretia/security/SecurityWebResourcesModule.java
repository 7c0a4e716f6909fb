/*
 * Adds the security module's login-form script, its stylesheet and its settings stylesheet to the
 * shared resource aggregator, registered at medium priority.
 */
package renretia.security;

import renretia.RenreTiaModule;
import renretia.web.AbstractResourceProviderModule;
import renretia.web.ResourceAggregator;
import renretia.web.ResourceType;

public class SecurityWebResourcesModule extends AbstractResourceProviderModule {

    public SecurityWebResourcesModule() {
        super(RenreTiaModule.Priority.MEDIUM);
    }

    @Override
    public void contribute(ResourceAggregator aggregator) {
        aggregator.addResource("classpath:javascript/loginForm.js", ResourceType.JS);
        aggregator.addResource("classpath:styles/modules/security/security.less", ResourceType.CSS);

        // Unlike the two resources above, this settings path carries no classpath: prefix.
        aggregator.addComponentSettings("/styles/modules/security/security-settings.less");
    }

}
