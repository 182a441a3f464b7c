// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.font;

import com.itextpdf.kernel.pdf.PdfDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * A font: either a TrueType program (measured with FontBox, embedded into each document that
 * draws with it) or the standard Helvetica.
 */
public class PdfFont {

    private final byte[] program;
    private final TrueTypeFont ttf;
    private final CmapLookup cmap;
    private final PDFont standard;
    private final Map<PDDocument, PDFont> loaded = new WeakHashMap<>();

    PdfFont(byte[] program) throws IOException {
        this.program = program;
        this.ttf = new TTFParser().parse(new RandomAccessReadBuffer(program));
        this.cmap = ttf.getUnicodeCmapLookup();
        this.standard = null;
    }

    PdfFont(Standard14Fonts.FontName name) {
        this.program = null;
        this.ttf = null;
        this.cmap = null;
        this.standard = new PDType1Font(name);
    }

    /** The font used where no element sets one. */
    public static PdfFont getDefault() {
        return PdfFontFactory.HELVETICA;
    }

    /** Width of text at the given size, in points. */
    public float getWidth(String text, float fontSize) {
        try {
            if (standard != null) {
                return standard.getStringWidth(text) / 1000f * fontSize;
            }
            float units = 0;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                units += ttf.getAdvanceWidth(cmap.getGlyphId(cp));
                i += Character.charCount(cp);
            }
            return units / ttf.getUnitsPerEm() * fontSize;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Height above the baseline, in points. */
    public float getAscent(float fontSize) {
        try {
            if (standard != null) {
                return standard.getFontDescriptor().getAscent() / 1000f * fontSize;
            }
            return (float) ttf.getHorizontalHeader().getAscender() / ttf.getUnitsPerEm() * fontSize;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Depth below the baseline, in points, as a positive number. */
    public float getDescent(float fontSize) {
        try {
            if (standard != null) {
                return -standard.getFontDescriptor().getDescent() / 1000f * fontSize;
            }
            return -(float) ttf.getHorizontalHeader().getDescender() / ttf.getUnitsPerEm() * fontSize;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The text with every character this font cannot show replaced by '?', and tabs by spaces. */
    public String clean(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\t') {
                cp = ' ';
            }
            String ch = new String(Character.toChars(cp));
            sb.append(canShow(cp, ch) ? ch : "?");
        }
        return sb.toString();
    }

    private boolean canShow(int cp, String ch) {
        if (Character.isISOControl(cp)) {
            return false;
        }
        if (standard == null) {
            return cmap.getGlyphId(cp) != 0;
        }
        try {
            standard.encode(ch);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** This font as loaded into the given document; TrueType programs are embedded. */
    public PDFont getPdFont(PdfDocument document) {
        if (standard != null) {
            return standard;
        }
        PDDocument pd = document.getPdDocument();
        return loaded.computeIfAbsent(pd, d -> {
            try {
                return PDType0Font.load(d, new ByteArrayInputStream(program), document.isSubsetFonts());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
