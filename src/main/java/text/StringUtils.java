/*
 * Static CharSequence helpers for trimming whitespace and searching with optional case folding.
 */
package text;

public final class StringUtils {
    private StringUtils() {
    }

    /** Drops leading and trailing whitespace. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        // Both ends close in on each other, so "  ab " gives start 2 and end 4, which is "ab".
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        // All-whitespace or empty text leaves start equal to end, giving an empty sequence.
        return text.subSequence(start, end);
    }

    /** Returns the index of other in text from startIndex, or -1 when it is absent. */
    public static int indexOf(CharSequence text, String other, int startIndex, boolean ignoreCase) {
        String s = text.toString();
        if (!ignoreCase) return s.indexOf(other, startIndex);
        // When other is longer than the text, the bound is negative and the loop never runs, so
        // the result is -1.
        for (int i = Math.max(startIndex, 0); i <= s.length() - other.length(); i++) {
            if (s.regionMatches(true, i, other, 0, other.length())) return i;
        }
        return -1;
    }
}
