/*
 * Stand-in for Aspose.Words (com.aspose.words.Document), which is commercial and not available.
 * Own code written from the EVA-Client's callers, not the vendor's code.
 *
 * A plain stand-in with NO layout engine. It reads the whole stream and counts explicit page breaks
 * only: getPageCount() = 1 + the number of form feed characters (0x0C: a page break in plain text
 * and in the text of a binary .doc) + the number of RTF "\page" control words. Everything else
 * (page breaks from text running over a page, .docx/HTML page breaks) is not seen, so a document
 * without explicit page breaks counts as 1 page. (The caller, ArchivHelper.getNumPages, only uses
 * the number of pages.)
 */
package com.aspose.words;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Document {

    private final byte[] content;

    public Document(InputStream stream) throws IOException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        content = out.toByteArray();
    }

    /** 1 + explicit page breaks (form feeds, RTF \page); see the header. */
    public int getPageCount() {
        int pages = 1;
        for (int i = 0; i < content.length; i++) {
            byte b = content[i];
            if (b == 0x0C) {
                pages++;
            } else if (b == '\\' && isRtfPage(i)) {
                pages++;
            }
        }
        return pages;
    }

    /** "\page" not followed by a letter (so not \pagebb, \pard ...), and not an escaped "\\page". */
    private boolean isRtfPage(int i) {
        String word = "page";
        if (i > 0 && content[i - 1] == '\\') {
            return false;
        }
        for (int k = 0; k < word.length(); k++) {
            int p = i + 1 + k;
            if (p >= content.length || content[p] != word.charAt(k)) {
                return false;
            }
        }
        int after = i + 1 + word.length();
        return after >= content.length || !Character.isLetter((char) (content[after] & 0xFF));
    }
}
