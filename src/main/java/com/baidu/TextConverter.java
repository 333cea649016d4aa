package com.baidu;

/**
 * Turns text into the form the speech output reads. Characters outside the basic plane (emoji)
 * have no sound of their own and are read as their name; a text made only of blanks and line
 * breaks is read as the names of those, since it would otherwise be silent.
 */
public final class TextConverter {
    private static final String SPACE = "\u7a7a\u683c";
    private static final String NEW_LINE = "\u6362\u884c";
    private static final String EMOJI = "\u8868\u60c5";

    public static String toSpeakable(String text) {
        if (text == null) {
            return "";
        }
        boolean blank = text.trim().length() == 0;
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            if (blank && codePoint == '\n') {
                sb.append(NEW_LINE);
            } else if (blank && codePoint == '\r') {
                // CR LF counts as one line break.
                if (i + 1 >= text.length() || text.charAt(i + 1) != '\n') {
                    sb.append(NEW_LINE);
                }
            } else if (blank) {
                sb.append(SPACE);
            } else if (Character.isSupplementaryCodePoint(codePoint)) {
                sb.append(EMOJI);
            } else {
                sb.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return sb.toString();
    }
}
