// Stand-in for the host framework's CollectionUtils.
package renretia.util;

import java.util.Collection;
import java.util.Collections;

public class CollectionUtils {

    /**
     * Whether the two collections share an element.
     */
    public static boolean intersect(Collection<?> a, Collection<?> b) {
        return !Collections.disjoint(a, b);
    }
}
