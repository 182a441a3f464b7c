// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf.canvas.parser;

import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.canvas.parser.listener.LocationTextExtractionStrategy;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.text.PDFTextStripper;

public final class PdfTextExtractor {

    private PdfTextExtractor() {
    }

    /** The page's text in content-stream order. */
    public static String getTextFromPage(PdfPage page) {
        return extract(page, false);
    }

    /** The page's text ordered by position, top to bottom and left to right. */
    public static String getTextFromPage(PdfPage page, LocationTextExtractionStrategy strategy) {
        return extract(page, true);
    }

    private static String extract(PdfPage page, boolean sortByPosition) {
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            int n = page.getDocument().getPageNumber(page);
            stripper.setStartPage(n);
            stripper.setEndPage(n);
            stripper.setSortByPosition(sortByPosition);
            return stripper.getText(page.getDocument().getPdDocument());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
