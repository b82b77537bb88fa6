/*
 * Base type for parse results whose string form is always the subclass's display text, with static
 * helpers that join non-empty values into a newline-separated block.
 */
package com.quarinor.speaker.productiontest.wifi;

public abstract class ParsedResult {

    private final ParsedResultType type;

    protected ParsedResult(ParsedResultType type) {
            this.type = type;
        }

    public final ParsedResultType getType() {
            return type;
        }

    public abstract String getDisplayResult();

    @Override
    public final String toString() {
            return getDisplayResult();
        }

    /**
     * Null and empty values are skipped, and a newline goes only between values; for example {"a",
     * null, "", "b"} appended to an empty builder gives "a\nb".
     */
    public static void maybeAppend(String value, StringBuilder result) {
            if (value != null && !value.isEmpty()) {
                if (result.length() > 0) {
                    // Don't add a newline before the first value
                    result.append('\n');
                }
                result.append(value);
            }
        }

    public static void maybeAppend(String[] values, StringBuilder result) {
            if (values != null) {
                for (String value : values) {
                    maybeAppend(value, result);
                }
            }
        }
}
