/*
 * Holds the token and error fields of a login result.
 */
package cn.ac.alvario.model;

public class LoginResultModel {
    public String access_token;
    public String token_type;
    public long expires_in;
    public String refresh_token;
    public String error;
    public String error_description;

    /**
     * Returning an empty string keeps tokens out of logs and string concatenation.
     */
    @Override
    public String toString() {
        return "";
    }
}
