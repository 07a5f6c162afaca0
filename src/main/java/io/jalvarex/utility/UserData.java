/*
 * Token response fields plus the user's email and password, saved as one JSON string by
 * AppData.saveUserInfo.
 */
package io.jalvarex.utility;

public class UserData {
    public String access_token = "";
    public String refresh_token = "";
    public String token_type = "";
    public int expires_in = 0;
    public String user_email = "";
    public String user_password = "";
}
