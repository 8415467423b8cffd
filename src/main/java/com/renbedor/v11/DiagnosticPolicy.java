/*
 * The privacy and size rules of a diagnostic recording: which values may go into its files as
 * they are, the last scrub of free text, the problem categories and when a recording stops.
 */
package com.renbedor.v11;

import com.evvelin.xcertplay.DiagnosticRedactor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DiagnosticPolicy {
    /** A recording stops after ten minutes or at about 8 MB, as the page tells the user. */
    static final long MAX_ELAPSED_MS = 600_000L;
    static final long MAX_BYTES = 8L * 1024 * 1024;
    // Product tokens, versions, enum names and error codes; anything else may identify someone.
    static final Pattern SAFE_TOKEN = Pattern.compile("[A-Za-z0-9_.,+-]{1,48}");

    private DiagnosticPolicy() {}

    /**
     * Masks the install's own values once more, including the short ones the report's redactor
     * leaves for readability; names that identify nobody stay.
     */
    static String scrub(String text, Collection<String> extraSecrets) {
        ArrayList<String> values = new ArrayList<String>();
        for (String value : extraSecrets) {
            if (value == null) continue;
            String trimmed = value.trim();
            if (trimmed.length() >= 2 && !DiagnosticRedactor.INSTANCE.isGenericDeviceLabel(trimmed)) values.add(trimmed);
        }
        // Longer values first, so one that contains another is masked whole.
        Collections.sort(values, new Comparator<String>() {
            @Override public int compare(String first, String second) { return second.length() - first.length(); }
        });
        String out = text;
        for (String value : values) {
            out = Pattern.compile(Pattern.quote(value), Pattern.CASE_INSENSITIVE).matcher(out)
                    .replaceAll(Matcher.quoteReplacement("[secret]"));
        }
        return out;
    }

    /** A short token that is safe to record: "unknown" for null, "redacted" for free text. */
    static String token(Object value) {
        if (value == null) return "unknown";
        String text = value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        return SAFE_TOKEN.matcher(text).matches() ? text : "redacted";
    }

    /** The problem type when it is a category name, otherwise "other": no free text goes in. */
    static String category(String type) {
        return type != null && type.matches("[a-z_]{1,32}") ? type : "other";
    }

    static boolean shouldStop(long elapsedMs, long sessionBytes) {
        return elapsedMs >= MAX_ELAPSED_MS || sessionBytes >= MAX_BYTES;
    }
}
