// Stand-in for the host framework's ResourceAggregator: reads each resource from the classpath into its bundle.
package renretia.web;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

public class ResourceAggregator {

    private final Map<ResourceType, StringBuilder> bundles = new EnumMap<>(ResourceType.class);
    private final StringBuilder settings = new StringBuilder();

    public void addResource(String path, ResourceType type) {
        bundles.computeIfAbsent(type, t -> new StringBuilder()).append(read(path));
    }

    /**
     * Settings, such as style variables, come before the styles that use them.
     */
    public void addComponentSettings(String path) {
        settings.append(read(path));
    }

    public String getBundle(ResourceType type) {
        String bundle = bundles.getOrDefault(type, new StringBuilder()).toString();
        return type == ResourceType.CSS ? settings + bundle : bundle;
    }

    private static String read(String path) {
        String name = path.replaceFirst("^classpath:", "").replaceFirst("^/", "");
        try (InputStream in = ResourceAggregator.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalArgumentException("No resource " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\n";
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read resource " + path, e);
        }
    }
}
