// Stand-in for the host framework's Config: an element with child elements is a block, one with text only a value.
package renretia.fig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Config {

    private final Element element;
    private final Config parent;

    Config(Element element, Config parent) {
        this.element = element;
        this.parent = parent;
    }

    public boolean has(String name) {
        return child(name) != null;
    }

    /**
     * Never null: a missing value gives null from as_string() and false from as_boolean().
     */
    public Value value(String name) {
        Element child = child(name);
        return new Value(child == null || isBlock(child) ? null : child.getTextContent().trim());
    }

    public Collection<Value> values(boolean cascade) {
        return map(cascade).values();
    }

    /**
     * The block's own values; with cascade, the values of the enclosing blocks too, the nearest winning.
     */
    public Map<String, Value> map(boolean cascade) {
        Map<String, Value> map = cascade && parent != null ? parent.map(true) : new LinkedHashMap<>();
        for (Element child : children()) {
            if (!isBlock(child)) {
                map.put(child.getTagName(), new Value(child.getTextContent().trim()));
            }
        }
        return map;
    }

    /**
     * The nested block at the path, or null when absent.
     */
    public Config extension(String... path) {
        Config config = this;
        for (String name : path) {
            Element child = config.child(name);
            if (child == null || !isBlock(child)) {
                return null;
            }
            config = new Config(child, config);
        }
        return config;
    }

    public List<Config> extensions() {
        List<Config> extensions = new ArrayList<>();
        for (Element child : children()) {
            if (isBlock(child)) {
                extensions.add(new Config(child, this));
            }
        }
        return extensions;
    }

    public boolean has_extensions() {
        return !extensions().isEmpty();
    }

    private Element child(String name) {
        for (Element child : children()) {
            if (child.getTagName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    private List<Element> children() {
        List<Element> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static boolean isBlock(Element element) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return true;
            }
        }
        return false;
    }
}
