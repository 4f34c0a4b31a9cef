package rs.tp.msharpchat.util;

import java.util.regex.Pattern;

/**
 * Tells CMS text that carries HTML markup from plain text.
 */
public class HtmlDetector {

    // an opening, closing or self-closing tag, or a character entity
    private static final Pattern HTML_PATTERN = Pattern.compile(
            "(<\\s*[a-zA-Z][^>]*>)|(<\\s*/\\s*[a-zA-Z][^>]*>)|(&[a-zA-Z]+;|&#[0-9]+;)");

    public static boolean isHtml(String inText) {
        return inText != null && HTML_PATTERN.matcher(inText).find();
    }

    /**
     * Non-breaking spaces (entity or character) become plain spaces, so the rendered text wraps.
     */
    public static String replaceSpaces(String inText) {
        if (inText == null) {
            return null;
        }
        return inText.replaceAll("(?i)&nbsp;", " ").replace('\u00a0', ' ');
    }
}
