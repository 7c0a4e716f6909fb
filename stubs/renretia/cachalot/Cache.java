// Stand-in for the host framework's cache annotation: names the cache of a method's results.
package renretia.cachalot;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Cache {

    String name();

    int maxElementsInMemory();

    int timeToLiveSeconds();
}
