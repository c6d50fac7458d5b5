/*
 * Registers the Aspose.Words license from the classpath resource /Aspose.Total.Java.lic. A
 * volatile flag with double-checked locking makes later calls return without locking once it has
 * succeeded.
 */
package de.dalredor.EVAClient.helpers;

import com.aspose.words.License;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AsposeLicenseInit {

    /**
     * Becomes true only after setLicense succeeds; while it stays false, each call tries again.
     */
    private static volatile boolean wordsIsLicensed;

    public static void words(Logger logger) {
        if(!wordsIsLicensed) {
            synchronized(AsposeLicenseInit.class) {
                // Checked again under the lock, so two threads that both passed the first check do
                // not both load the license.
                if(!wordsIsLicensed) {
                    long before = System.currentTimeMillis();
                    logger.log(Level.CONFIG, "Initialisiere Dritthersteller-Lizenz Aspose.Words");
                    InputStream is = null;
                    try {
                        is = AsposeLicenseInit.class.getResourceAsStream("/Aspose.Total.Java.lic");
                        // A missing resource gives null without an exception: the flag stays false
                        // and the finally block logs a warning.
                        if(is != null) {
                            License lic = new License();
                            lic.setLicense(is);
                            wordsIsLicensed = true;
                        }
                    } catch(Exception e) {
                        logger.log(Level.WARNING, e.getMessage(), e);
                    } finally {
                        if(is != null) {
                            try {
                                is.close();
                            } catch(IOException e) {
                                // ignore
                            }
                        }
                        // Reached after success, after failure and after a caught exception alike.
                        if(wordsIsLicensed) {
                            logger.log(Level.CONFIG, "Dritthersteller-Lizenze Aspose.Words wurde initialisiert (" + (System.currentTimeMillis() - before) + " ms)");
                        } else {
                            logger.log(Level.WARNING, "Dritthersteller-Lizenze Aspose.Words wurde nicht initialisiert");
                        }
                    }
                }
            }
        }
    }

}
