/*
 * Copies the given messages into a public list and prints them one per line. ErrorUtils adds a
 * fallback so the list it builds has an entry.
 */
package io.jalvarex.utility.rest;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A server error as a list of messages, never empty.
 */
public class ServerError {

    public final List<String> errors;

    public ServerError(String error) {
        this(Collections.singletonList(error));
    }

    ServerError(List<String> errors) {
        this.errors = new ArrayList<>(errors);
    }

    @Override
    public String toString() {
        return TextUtils.join("\n", errors);
    }
}
