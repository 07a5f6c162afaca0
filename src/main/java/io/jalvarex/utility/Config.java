/*
 * Constants for the rest of the app: the server base address and web pages, the SharedPreferences
 * file and key names, JSON key names for requests and responses, relative API paths, and page flag
 * codes. The preference names have package access, so only classes in this package such as AppData
 * and Helper can use them. API paths are written relative to BASE_URL, which ends in a slash, so
 * they are joined without a leading slash.
 */
package io.jalvarex.utility;

public class Config {
    //*************************************************************************
    // Server API URL
    public final static String BASE_URL = "https://crm.example/api/";

    //*************************************************************************
    // TERM URL
    public static final String TERM_URL = "https://portal.example/terms";
    public static final String URL_FAQ = "https://faq.example/faq";
    /**
     * Key name for a first-run flag; it is not one of the package-private preference keys below.
     */
    public static final String KEY_FIRST_FLAG = "isFirst";

    //*************************************************************************
    // Shared pref constants
    static final String MyPREFERENCES = "MyPrefs";

    /**
     * Under this key AppData keeps the UserData JSON.
     */
    static final String PREF_KEY_UserData = "user_data";
    /**
     * Holds the current user's default Twilio number as a plain string.
     */
    static final String PREF_KEY_TwilioPhone = "twilio_phone";

    //*************************************************************************
    // API keys
    public final static String API_REQ_KEY_GRANT_TYPE = "grant_type";
    public final static String API_REQ_KEY_USERNAME = "username";
    public final static String API_REQ_KEY_PASSWORD = "password";

    public final static String API_REQ_KEY_EMAIL = "email";
    public final static String API_REQ_KEY_NAME = "name";
    public final static String API_REQ_KEY_COMPANY = "company";
    public final static String API_REQ_KEY_FAVORITE = "favorited";
    /**
     * The constant's name is spelled differently from its value; callers must use the constant,
     * whose value is "archived".
     */
    public final static String API_REQ_KEY_ARCHIEVE = "archived";

    /**
     * Names of the objects that wrap request bodies, such as a lead or task payload.
     */
    public static final String API_REQ_KEY_INSTANCE = "instance";
    public static final String API_REQ_KEY_LEAD = "lead";
    public static final String API_REQ_KEY_ACCOUNT = "account";
    public static final String API_REQ_KEY_TASK = "task";
    public static final String API_REQ_KEY_USER = "user";

    //**********************************************************************************************
    // API response keys

    public final static String API_RES_KEY_Message = "message";
    /**
     * Key under which the server returns its error details, next to message for a plain text
     * reply.
     */
    public final static String API_RES_KEY_Error = "errors";
    public final static String API_RES_KEY_User = "user";



    //**********************************************************************************************
    // API paths
    public final static String ENDPOINT = "resources/";
    public final static String ENDPOINT_Authentication = "token/";

    public final static String ENDPOINT_SMS = "sms_logs";
    public final static String ENDPOINT_SEND_SMS = "mass_sms_logs/";
    public final static String ENDPOINT_EMAIL = "email_logs";
    public final static String ENDPOINT_USERS = "users/";
    public final static String ENDPOINT_LEAD = "leads/";
    /**
     * The {id} placeholder must be filled with the record id before the request is made; the same
     * holds for the task and instance update paths.
     */
    public final static String ENDPOINT_LEAD_UPDATE = "leads/{id}";
    public final static String ENDPOINT_ACCOUNT = "accounts/";
    public final static String ENDPOINT_USER = "users/me/";
    public final static String ENDPOINT_TASK = "tasks/";
    public final static String ENDPOINT_TASK_UPDATE = "tasks/{id}";
    public static final String ENDPOINT_WORKFLOW = "workflows/";
    public static final String ENDPOINT_INSTANCE = "instances/";
    public static final String ENDPOINT_INSTANCE_UPDATE = "instances/{id}";
    public static final String ENDPOINT_STAGE = "stages/";
    public static final String ENDPOINT_TOUCH_POINTS = "touchpoints";
    public static final String ENDPOINT_NOTE = "notes/";
    public static final String ENDPOINT_TEMPLATES = "templates";
    public static final String ENDPOINT_LEGAL_EULA = "legal_documents/eula";

    //***************************************************
    // Page flags
    public static final int PAGE_FLAG_NONE = 0;
    /**
     * Three distinct int codes; compare against these constants rather than their numbers.
     */
    public static final int PAGE_FLAG_FILTER = 100;
    public static final int PAGE_FLAG_ADDED = 200;
}
