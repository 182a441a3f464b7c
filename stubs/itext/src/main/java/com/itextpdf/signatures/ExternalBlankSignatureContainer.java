// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.signatures;

import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfName;

import java.io.InputStream;
import java.security.GeneralSecurityException;

/** Leaves the reserved signature space empty, to be filled later with signDeferred. */
public class ExternalBlankSignatureContainer implements IExternalSignatureContainer {

    private final PdfName filter;
    private final PdfName subFilter;

    public ExternalBlankSignatureContainer(PdfName filter, PdfName subFilter) {
        this.filter = filter;
        this.subFilter = subFilter;
    }

    @Override
    public byte[] sign(InputStream data) throws GeneralSecurityException {
        return new byte[0];
    }

    @Override
    public void modifySigningDictionary(PdfDictionary signDic) {
        signDic.put(PdfName.Filter, filter);
        signDic.put(PdfName.SubFilter, subFilter);
    }
}
