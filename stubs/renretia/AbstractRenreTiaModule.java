// Stand-in for the host framework's module base: a Guice module with a priority.
package renretia;

import com.google.inject.AbstractModule;

public abstract class AbstractRenreTiaModule extends AbstractModule implements RenreTiaModule {

    private final Priority priority;

    protected AbstractRenreTiaModule(Priority priority) {
        this.priority = priority;
    }
}
