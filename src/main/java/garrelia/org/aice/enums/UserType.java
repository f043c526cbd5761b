/*
 * Values of AuthenticationDTO's type; USER is the only constant.
 */
package garrelia.org.aice.enums;

public enum UserType {
    USER
}
