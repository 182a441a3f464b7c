// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.signatures;

import com.itextpdf.kernel.pdf.PdfDictionary;

import java.io.InputStream;
import java.security.GeneralSecurityException;

public interface IExternalSignatureContainer {

    /** Returns the encoded signature container for the signed byte ranges in data. */
    byte[] sign(InputStream data) throws GeneralSecurityException;

    /** Adds the entries this container needs to the signature dictionary. */
    void modifySigningDictionary(PdfDictionary signDic);
}
