/*
 * A stateless KioskSupport subtype, shared through its single INSTANCE.
 */
package apk.install;

import app.kiosk.support.KioskSupport;

public final class Empty extends KioskSupport {
    public static final Empty INSTANCE = new Empty();
}
