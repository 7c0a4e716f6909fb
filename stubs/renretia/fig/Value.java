// Stand-in for the host framework's Value: one configuration value.
package renretia.fig;

public class Value {

    private final String value;

    Value(String value) {
        this.value = value;
    }

    public String as_string() {
        return value;
    }

    public boolean as_boolean() {
        return Boolean.parseBoolean(value);
    }
}
