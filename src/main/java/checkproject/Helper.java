/*
 * Static helpers for cutting file extensions, testing strings for null or empty, escaping XML text
 * and reading lines with optional trimming and blank skipping.
 */
package checkproject;

import java.io.IOException;

public class Helper {

    public static String stripExtension(String name) {
        int pos = name.lastIndexOf('.');
        // With no dot the name is returned unchanged; "x.tar.gz" gives "x.tar".
        return pos < 0 ? name : name.substring(0, pos);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String xmlEscapeText(String s) {
        // The ampersand is replaced first, so the ampersands of the entities added later are not
        // escaped again: "<&" becomes "&lt;&amp;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Returns the next line, or null at the end. With trim the line is trimmed, and with
     * skipEmptyLines lines that are then empty are skipped.
     */
    public static String readNonEmptyLine(BufferedLineReader reader, boolean skipEmptyLines, boolean trim)
            throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            if (trim) {
                line = line.trim();
            }
            // Without skipEmptyLines the first line read is returned even when it is empty.
            if (!skipEmptyLines || !line.isEmpty()) {
                return line;
            }
        }
        return null;
    }
}
