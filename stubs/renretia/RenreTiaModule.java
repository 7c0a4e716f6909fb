// Stand-in for the host framework's module type.
package renretia;

import com.google.inject.Module;

public interface RenreTiaModule extends Module {

    enum Priority {
        HIGH, MEDIUM
    }
}
