/*
 * Blank external signature container that keeps the stream handed to sign. The caller can then
 * read the signed byte ranges through getRangeStream, which returns null until sign has run.
 * Producing the signature bytes is left to the parent.
 */
package br.com.galmetec.gesconsys.helpers;

import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.signatures.ExternalBlankSignatureContainer;

import java.io.InputStream;
import java.security.GeneralSecurityException;

public class MyExternalBlankSignatureContainer extends ExternalBlankSignatureContainer {

	private InputStream rangeStream;

	/**
	 * Creates an external signature container.
	 *
	 * @param filter
	 *            the filter
	 * @param subFilter
	 *            the sub_filter
	 */
	public MyExternalBlankSignatureContainer(PdfName filter, PdfName subFilter) {
		super(filter, subFilter);
	}

	public InputStream getRangeStream() {
		return rangeStream;
	}

	@Override
	public byte[] sign(InputStream data) throws GeneralSecurityException {		
		rangeStream = data;
		return super.sign(data);
	}
}
