// Stand-in for the host framework's kinds of web resource.
package renretia.web;

public enum ResourceType {
    JS, CSS
}
