package apk.install;

import java.util.Objects;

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

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof SerialSettings)) return false;
        SerialSettings o = (SerialSettings) other;
        return baud == o.baud && dataBits == o.dataBits && stopBits == o.stopBits
                && Objects.equals(parity, o.parity) && logInbound == o.logInbound;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(baud, dataBits, stopBits, parity, logInbound);
    }

    @Override
    public final String toString() {
        return "SerialSettings(baud=" + baud + ", dataBits=" + dataBits + ", stopBits=" + stopBits
                + ", parity=" + parity + ", logInbound=" + logInbound + ")";
    }
}
