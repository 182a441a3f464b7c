// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf.canvas.parser.listener;

/** Asks the extractor to order the text by its position on the page. */
public class LocationTextExtractionStrategy {
}
