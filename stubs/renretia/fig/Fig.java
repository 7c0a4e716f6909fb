// Stand-in for the host framework's Fig: reads each configuration root from <root>.xml through a class loader.
package renretia.fig;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

public class Fig {

    private final ClassLoader loader;

    private Fig(ClassLoader loader) {
        this.loader = loader;
    }

    public static Fig getInstance(ClassLoader loader) {
        return new Fig(loader);
    }

    /**
     * The first name is the root, read from root.xml; the others walk its nested blocks. Null when absent.
     */
    public Config get(String... path) {
        URL url = loader.getResource(path[0] + ".xml");
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            Config root = new Config(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), null);
            return root.extension(Arrays.copyOfRange(path, 1, path.length));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read configuration " + url, e);
        }
    }
}
