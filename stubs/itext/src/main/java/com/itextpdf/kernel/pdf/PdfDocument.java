// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.geom.PageSize;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * A PDF held by PDFBox: new (writer only), read (reader only) or stamped (reader and writer,
 * written out whole on close).
 */
public class PdfDocument implements Closeable {

    private final PDDocument pd;
    private final PdfWriter writer;
    private final byte[] source;
    private final boolean subsetFonts;
    private final List<PdfPage> pages = new ArrayList<>();
    private final List<PdfPage> addedPages = new ArrayList<>();
    private final List<Closeable> openStreams = new ArrayList<>();
    private final Map<String, List<IEventHandler>> handlers = new LinkedHashMap<>();
    private PageSize defaultPageSize = PageSize.A4;
    private boolean closed;

    public PdfDocument(PdfWriter writer) {
        this.pd = new PDDocument();
        this.writer = writer;
        this.source = null;
        this.subsetFonts = true;
    }

    public PdfDocument(PdfReader reader) throws IOException {
        this(reader, null, new StampingProperties());
    }

    public PdfDocument(PdfReader reader, PdfWriter writer) throws IOException {
        this(reader, writer, new StampingProperties());
    }

    /** In append mode fonts are embedded whole, as an incremental update cannot subset them. */
    public PdfDocument(PdfReader reader, PdfWriter writer, StampingProperties properties) throws IOException {
        this.source = reader.getBytes();
        this.pd = Loader.loadPDF(source);
        this.writer = writer;
        this.subsetFonts = !properties.isAppendMode();
        for (PDPage page : pd.getPages()) {
            pages.add(new PdfPage(this, page));
        }
    }

    public PDDocument getPdDocument() {
        return pd;
    }

    /** The bytes the document was read from, or null for a new document. */
    public byte[] getSourceBytes() {
        return source;
    }

    public boolean isSubsetFonts() {
        return subsetFonts;
    }

    public int getNumberOfPages() {
        return pages.size();
    }

    /** Pages count from 1. */
    public PdfPage getPage(int pageNum) {
        return pages.get(pageNum - 1);
    }

    public int getPageNumber(PdfPage page) {
        return pages.indexOf(page) + 1;
    }

    public PageSize getDefaultPageSize() {
        return defaultPageSize;
    }

    public void setDefaultPageSize(PageSize pageSize) {
        this.defaultPageSize = pageSize;
    }

    /** Appends a page of the default size. */
    public PdfPage addNewPage() {
        PDPage page = new PDPage(new PDRectangle(defaultPageSize.getX(), defaultPageSize.getY(),
                defaultPageSize.getWidth(), defaultPageSize.getHeight()));
        pd.addPage(page);
        PdfPage result = new PdfPage(this, page);
        pages.add(result);
        addedPages.add(result);
        return result;
    }

    /** END_PAGE handlers run for every added page, in order, when the document is closed. */
    public void addEventHandler(String type, IEventHandler handler) {
        handlers.computeIfAbsent(type, t -> new ArrayList<>()).add(handler);
    }

    /** A content stream writer that must be finished before the document is written. */
    public void registerStream(Closeable stream) {
        openStreams.add(stream);
    }

    /** Finishes every open content stream. */
    public void finishStreams() throws IOException {
        for (Closeable c : openStreams) {
            c.close();
        }
        openStreams.clear();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            for (PdfPage page : addedPages) {
                for (IEventHandler h : handlers.getOrDefault(PdfDocumentEvent.END_PAGE, List.of())) {
                    h.handleEvent(new PdfDocumentEvent(PdfDocumentEvent.END_PAGE, this, page));
                }
            }
            finishStreams();
            if (writer != null) {
                pd.save(writer.getOutputStream());
            }
            pd.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
