/*
 * Holds app-wide string constants: a status label, an organizer name and a support contact.
 */
package io.jalvarex;

public class AppConstants {
    public static final String LOCAL_STATUS = "clickhook";
    public static final String ORGANIZER_GOGROW= "ClickHook";
    public static final String CONTACT_US_EMAIL = "help@company.example";
}
