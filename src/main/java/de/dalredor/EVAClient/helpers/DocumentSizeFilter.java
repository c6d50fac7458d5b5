/*
 * Caps a text component's document at a fixed number of characters; the installer sets this filter
 * on the document, and every insert goes through replace, which cuts the new text to the room
 * left.
 */
package de.dalredor.EVAClient.helpers;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * Begrenzt die Länge des Textes einer Textkomponente.
 */
public class DocumentSizeFilter extends DocumentFilter {

    private final int maxCharacters;

    private DocumentSizeFilter(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    public static void installDocumentSizeFilter(JTextComponent textComponent, int maxCharacters) {
        ((AbstractDocument) textComponent.getDocument()).setDocumentFilter(new DocumentSizeFilter(maxCharacters));
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
        // An insert is a replace of zero characters, so one length check covers both.
        replace(fb, offset, 0, string, attr);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        if (text == null) {
            text = "";
        }
        // Room left once the replaced span is gone; e.g. limit 10, length 8, replacing 2 gives 4,
        // so "abcdef" is cut to "abcd".
        int allowed = maxCharacters - (fb.getDocument().getLength() - length);
        if (allowed > 0) {
            super.replace(fb, offset, length, text.length() > allowed ? text.substring(0, allowed) : text, attrs);
        } else if (length > 0) {
            // With no room, the replaced span is still removed.
            super.remove(fb, offset, length);
        }
    }
}
