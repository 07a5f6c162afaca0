/*
 * Both public methods share readError, which parses the error body once and fills a list from its
 * errors array while choosing a message. They differ only in packing the result. APIError joins
 * the errors with newlines, or repeats the message when there are none. ServerError falls back to
 * the message, or to a status text when that is null too.
 */
package io.jalvarex.utility.rest;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.jalvarex.utility.Config;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Reads the server's JSON error body, {"message": "...", "errors": ["...", ...]}.
 */
public class ErrorUtils {

    public static APIError parseError(Response<?> response) {
        List<String> errors = new ArrayList<>();
        String message = readError(response, errors);
        // For {"errors": ["a", "b"]} with no message, the message is "a" and the errors are
        // "a\nb". For an unreadable body on a 500 response, both are "Error 500".
        return new APIError(message, errors.isEmpty() ? message : TextUtils.join("\n", errors));
    }

    public static ServerError parseErrorWithServerResponse(Response<?> response) {
        List<String> errors = new ArrayList<>();
        String message = readError(response, errors);
        if (errors.isEmpty()) {
            // message is null only for a successful response without errors, which then still gets
            // "Error" and its code, such as "Error 200".
            errors.add(message != null ? message : "Error " + response.code());
        }
        return new ServerError(errors);
    }

    /**
     * Adds the body's errors to the list and returns its message. Without one, the first error
     * stands in, or for a failed response its status code; a successful response gives null.
     */
    private static String readError(Response<?> response, List<String> errors) {
        JsonObject body = readErrorBody(response);
        String message = null;
        if (body != null) {
            JsonElement errorsElement = body.get(Config.API_RES_KEY_Error);
            if (errorsElement != null && errorsElement.isJsonArray()) {
                for (JsonElement error : errorsElement.getAsJsonArray()) {
                    errors.add(error.getAsString());
                }
            }
            JsonElement messageElement = body.get(Config.API_RES_KEY_Message);
            if (messageElement != null && messageElement.isJsonPrimitive()) {
                message = messageElement.getAsString();
            }
        }
        if (message == null && !errors.isEmpty()) {
            message = errors.get(0);
        }
        if (message == null && !response.isSuccessful()) {
            message = "Error " + response.code();
        }
        return message;
    }

    private static JsonObject readErrorBody(Response<?> response) {
        ResponseBody errorBody = response.errorBody();
        if (errorBody == null) {
            return null;
        }
        try {
            // string() consumes the body, so it is read once here. A read or parse failure, or
            // JSON that is not an object, counts as no body.
            JsonElement element = JsonParser.parseString(errorBody.string());
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
