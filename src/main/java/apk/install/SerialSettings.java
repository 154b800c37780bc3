package apk.install;

/**
 * Line settings of the inbound serial port; parity is lower-case text ("none", "even", ...).
 */
public final class SerialSettings {
    public final int baud;
    public final int dataBits;
    public final int stopBits;
    public final String parity;
    public final boolean logInbound;

    public SerialSettings(int baud, int dataBits, int stopBits, String parity, boolean logInbound) {
        this.baud = baud;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.logInbound = logInbound;
    }
}
