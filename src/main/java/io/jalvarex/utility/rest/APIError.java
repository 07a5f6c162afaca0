package io.jalvarex.utility.rest;

/**
 * A server error as text: the message, and every error joined for a toast.
 */
public class APIError {

    private final String message;
    private final String errors;

    APIError(String message, String errors) {
        this.message = message;
        this.errors = errors;
    }

    public String getMessage() {
        return message;
    }

    public String getErrors() {
        return errors;
    }
}
