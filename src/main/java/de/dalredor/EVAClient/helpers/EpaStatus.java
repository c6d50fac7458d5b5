/*
 * Defines the ePA status values, each with a raw status key, a German display label and an icon
 * name. The enum also builds three static lookup maps: key to label, label back to key, and key to
 * a small icon from the "epa" icon context. Once Status is initialized, callers can translate
 * between stored keys, shown labels and icons without scanning the constants.
 */
package de.dalredor.EVAClient.helpers;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

public class EpaStatus {
    public enum Status {
        NO_STATUS("", "Kein Status", ""),
        CREATED("created", "Angelegt", ""),
        UPLOADED("uploaded", "Ist hochgeladen", "Hochladen"),
        DOWNLOADED("downloaded", "Ist heruntergeladen", "Runterladen"),

        NO_UPLOAD("noUpload", "Soll nicht hochgeladen werden", "NichtHochladen"),
        QUEUED("queued", "Soll hochgeladen werden", "InUploadSchlange"),
        QUEUEING_FAILED("queueingFailed", "Kann nicht Hochgeladen werden", "NichtInUploadSchlange"),
        UPLOAD_FAILED("uploadFailed", "Fehler beim Hochladen", "Fehler"),
        DOWNLOAD_FAILED("downloadFailed", "Fehler beim herunterladen", "Fehler"),
        METADATA_DOWNLOADED("metadataDownloaded", "", "");

        public final String status;
        public final String label;
        public final String iconName;

        /**
         * Caches values() once, because each call to values() returns a fresh copy of the array;
         * it also sizes the maps below.
         */
        public static final Status[] values = values();

        public static final Map<String, String> statusToLabelMap = new HashMap<>(values.length);
        public static final Map<String, String> labelToStatusMap = new HashMap<>(values.length);
        public static final Map<String, Icon> statusToIconMap = new HashMap<>(values.length);

        Status(final String status, final String label, final String iconName) {
            this.status = status;
            this.label = label;
            this.iconName = iconName;
        }

        static {
            // Static fields are initialized in textual order, so the maps above already exist when
            // this block fills them; it runs once, after every constant is built.
            EnumSet.allOf(Status.class).forEach(value -> {
                statusToLabelMap.put(value.status, value.label);
                // Every label is distinct, so no entry in the reverse map overwrites another.
                labelToStatusMap.put(value.label, value.status);
                // A blank icon name stores null instead of loading an icon, so NO_STATUS, CREATED
                // and METADATA_DOWNLOADED map to no icon.
                statusToIconMap.put(value.status, value.iconName.isBlank() ? null : Icons.getSmallImageIcon("epa", value.iconName));
            });
        }
    }
}
