package apk.install;

/**
 * The Wi-Fi network the device config asks the player to join: name, key and security type
 * (for example "WPA2", "WPA3", "OPEN").
 */
public final class InstallConfig {
    public final String ssid;
    public final String passphrase;
    public final String security;

    public InstallConfig(String ssid, String passphrase, String security) {
        this.ssid = ssid;
        this.passphrase = passphrase;
        this.security = security;
    }
}
