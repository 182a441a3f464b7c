// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.kernel.pdf;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class PdfReader implements Closeable {

    private final byte[] bytes;

    public PdfReader(InputStream is) throws IOException {
        this.bytes = is.readAllBytes();
    }

    public PdfReader(String filename) throws IOException {
        this.bytes = Files.readAllBytes(Path.of(filename));
    }

    public long getFileLength() {
        return bytes.length;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public void close() {
        // the bytes were read whole; nothing stays open
    }
}
