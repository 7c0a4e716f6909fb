// Stand-in for the host framework's FigUtils: the application's configuration is on the classpath.
package renretia.util;

public class FigUtils {

    public static ClassLoader getApplicationLoader() {
        return FigUtils.class.getClassLoader();
    }
}
