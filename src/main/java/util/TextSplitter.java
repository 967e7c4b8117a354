/*
 * Builds the list a text split returns when no separator is found.
 */
package util;

import java.util.Collections;
import java.util.List;

public final class TextSplitter {
    private TextSplitter() {
    }

    /** What a split gives when the text has no separator: a list holding the one string. */
    public static List listOf(String text) {
        // The list is immutable with size one.
        return Collections.singletonList(text);
    }
}
