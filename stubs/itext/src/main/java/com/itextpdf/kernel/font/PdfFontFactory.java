// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.font;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public final class PdfFontFactory {

    static final PdfFont HELVETICA = new PdfFont(Standard14Fonts.FontName.HELVETICA);

    private static final Map<String, String> REGISTERED = new ConcurrentHashMap<>();

    public enum EmbeddingStrategy {
        PREFER_EMBEDDED
    }

    private PdfFontFactory() {
    }

    /** Makes the font file at path known under alias. */
    public static void register(String path, String alias) {
        REGISTERED.put(alias.toLowerCase(Locale.ROOT), path);
    }

    /**
     * Reads the TrueType file registered under fontName. The text is shown through the font's
     * Unicode map, which covers Cp1252.
     */
    public static PdfFont createRegisteredFont(String fontName, String encoding, EmbeddingStrategy embeddingStrategy)
            throws IOException {
        String path = REGISTERED.get(fontName.toLowerCase(Locale.ROOT));
        if (path == null) {
            throw new IOException("Font not registered: " + fontName);
        }
        return new PdfFont(Files.readAllBytes(Path.of(path)));
    }
}
