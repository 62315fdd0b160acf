/*
 * Holds server settings mapped by Gson from snake_case JSON keys: certificate bytes and file name,
 * two address and port pairs, a host name and a SIM PDN. The getters replace null with an empty
 * value or "No file", except for the ports, while isValid checks the raw fields.
 */
package app.meter.log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerConfig {

    @SerializedName("certificatedata")
    @Expose
    private byte[] certificateData;

    @SerializedName("certificate_file_name")
    @Expose
    private String certificateFileName;

    @SerializedName("ip_address_one")
    @Expose
    private String ipAddressOne;

    @SerializedName("port_one")
    @Expose
    private Integer portOne;

    @SerializedName("ip_address_two")
    @Expose
    private String ipAddressTwo;

    @SerializedName("port_two")
    @Expose
    private Integer portTwo;

    @SerializedName("server_host_name")
    private String serverHostName;

    @SerializedName("sim_pdn")
    private String simPdn;

    public byte[] getCertificateData() {
        // Gives an empty array rather than null when no certificate data was set.
        return certificateData == null ? new byte[0] : certificateData;
    }

    public String getCertificateFileName() {
        return certificateFileName == null ? "No file" : certificateFileName;
    }

    public String getIpAddressOne() {
        return ipAddressOne == null ? "" : ipAddressOne;
    }

    public String getIpAddressTwo() {
        return ipAddressTwo == null ? "" : ipAddressTwo;
    }

    /**
     * May return null when the key was absent, unlike the string getters.
     */
    public Integer getPortOne() {
        return portOne;
    }

    public Integer getPortTwo() {
        return portTwo;
    }

    public String getServerHostName() {
        return serverHostName == null ? "" : serverHostName;
    }

    public String getSimCdn() {
        return simPdn == null ? "" : simPdn;
    }

    public boolean isValid() {
        boolean validCertFile = false;
        boolean validIpAddressAndPort1 = false;
        boolean validIpAddressAndPort2 = false;

        // The certificate must be exactly 64 bytes long and must have a non-empty file name.
        if ((certificateData != null) && (certificateData.length == 64)) {
            if (certificateFileName != null && !certificateFileName.isEmpty()) {
                validCertFile = true;
            }
        }

        if (ipAddressOne != null && !ipAddressOne.isEmpty()) {
            // Both bounds are inclusive, so ports 0 and 65535 pass while 70000 fails.
            if (portOne != null && inRange(portOne, 0, 65535)) {
                validIpAddressAndPort1 = true;
            }
        }

        if (ipAddressTwo != null && !ipAddressTwo.isEmpty()) {
            if (portTwo != null && inRange(portTwo, 0, 65535)) {
                validIpAddressAndPort2 = true;
            }
        }

        // A certificate file of valid size is mandatory, and at least one IP address and port have to be valid
        return validCertFile && (validIpAddressAndPort1 || validIpAddressAndPort2);
    }

    private boolean inRange(final int n, final int min, final int max) {
        return min <= n && n <= max;
    }
}
