// Stand-in for the host framework's RequestPathPatterns: the servlet patterns of the application's configuration.
package renretia.http;

import renretia.fig.Fig;

public class RequestPathPatterns {

    private final Fig fig;

    public RequestPathPatterns(Fig fig) {
        this.fig = fig;
    }

    /**
     * The servlet pattern of page requests, application.xml's page-requests-pattern.
     */
    public String getPageRequestsPattern() {
        return fig.get("application").value("page-requests-pattern").as_string();
    }
}
