/*
 * Callback run each time the billing service connection is established.
 */
package net.dalrovia.kunai.billing;

public interface SupportedAndBound {
    public void goOn();
}
