/*
 * Lists four connectivity states; the enum carries no fields or behavior.
 */
package apk.install;

public enum ConnectivityState
{ONLINE_VALIDATED, ONLINE_UNVALIDATED, CAPTIVE_PORTAL, OFFLINE;}
