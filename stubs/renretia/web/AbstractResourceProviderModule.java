// Stand-in for the host framework's base of modules that contribute web resources.
package renretia.web;

import renretia.AbstractRenreTiaModule;

public abstract class AbstractResourceProviderModule extends AbstractRenreTiaModule {

    protected AbstractResourceProviderModule(Priority priority) {
        super(priority);
    }

    @Override
    protected void configure() {
    }

    public abstract void contribute(ResourceAggregator aggregator);
}
