/*
 * Sorts a file extension into image, document or PDF upload kinds by matching it against fixed
 * lists, ignoring case; null or empty input always yields false.
 */
package br.com.galmetec.gesconsys.utils.ged;

public class GedUtils {

    public static Boolean isUploadImage(String extensao) {
        if (extensao == null || extensao.isEmpty()) {
            return false;
        } else {
            // matches needs the whole string to fit, so "JPG" passes but ".jpg" fails.
            return extensao.toLowerCase().matches("(jpg|jpeg|gif|png|jfif|tif|tiff|bmp)");
        }
    }

    public static Boolean isUploadDocument(String extensao) {
        if (extensao == null || extensao.isEmpty()) {
            return false;
        } else {
            // Optional letters widen entries, so "xlsm?" takes xls and xlsm.
            return extensao.toLowerCase().matches(
                    "(xlsx?|xlsm?|xls|docx?|pptx?|ppt|dwg|rar|zip|csv|txt|xz|bzip2|gzip|tar|wim|7z|eml|msg|kml|kmz|html?)");
        }
    }

    public static Boolean isUploadPdf(String extensao) {
        if (extensao == null || extensao.isEmpty()) {
            return false;
        } else {
            return extensao.toLowerCase().matches("(pdf|pdfa)");
        }
    }
}
