/*
 * Stand-in for Aspose.Words (com.aspose.words.License), which is commercial and not available.
 * Own code written from the EVA-Client's callers, not the vendor's code.
 *
 * License always refuses: setLicense reads nothing and throws, so the caller's licence check stays in
 * force (AsposeLicenseInit logs the refusal and stays unlicensed). No key is made or accepted.
 */
package com.aspose.words;

import java.io.InputStream;

public class License {

    /** Always refuses: throws an IllegalStateException (an Exception, as the caller catches it). */
    public void setLicense(InputStream stream) throws Exception {
        throw new IllegalStateException(
                "Aspose.Words ist nicht vorhanden (Platzhalter): die Lizenz wird nicht angenommen.");
    }
}
