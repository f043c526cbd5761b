/*
 * Payment methods, of which CASH is the only constant.
 */
package garrelia.org.aice.enums;

public enum PaymentMethod {
    CASH
}
