/*
 * Lists the server environments the app can work against, each with a base URL, an IP address and
 * a port kept as a string. Each also supplies a string resource id for display in a radio list,
 * and byUrl maps a stored URL back to its constant.
 */
package app.meter.log;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.activity.configure.dialog.RadioListDialog.RadioItem;

/**
 * Enum for various application workspaces types
 */
public enum WorkspaceType implements RadioItem {
    SonoWorkspace("https://server1.example", "203.0.113.10", "5000"),
    ReleaseSonoWorkspace("https://server2.example", "203.0.113.10", "5000"),
    DevelopmentSonoWorkspace("https://server3.example", "203.0.113.20", "5000"),
    NBIoTSonoWorkspace("https://server4.example", "203.0.113.30", "5000"),
    /**
     * Every constant uses the same port and two share an IP address, so the URL is the only value
     * that tells each workspace apart.
     */
    DeveloperSonoWorkspace("http://192.168.1.90:8080", "192.168.1.90", "5000");

    private final String url;
    private final String ipAddress;
    private final String port;


    WorkspaceType(String url, String ipAddress, String port) {
        this.url = url;
        this.ipAddress = ipAddress;
        this.port = port;
    }

    /**
     * Exact, case-sensitive match on the URL; returns null when nothing matches, a null argument
     * included.
     */
    public static WorkspaceType byUrl(String url) {
        for (WorkspaceType workspaceType : values()) {
            if (workspaceType.getUrl().equals(url))
                return workspaceType;
        }

        return null;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public int getLocalizedName() {
        switch (this) {
            case SonoWorkspace:
                return R.string.activity_login_select_server_standart;

            case ReleaseSonoWorkspace:
                return R.string.activity_login_select_server_release;

            case DevelopmentSonoWorkspace:
                return R.string.activity_login_select_server_development;

            case NBIoTSonoWorkspace:
                return R.string.activity_login_select_server_nbiot;

            case DeveloperSonoWorkspace:
                return R.string.activity_login_select_server_developer;

            // Not reached with the five current constants; it returns 0 rather than any label.
            default:
                return 0;
        }
    }

    public String getPort() {
        return port;
    }

    public String getUrl() {
        return url;
    }
}
