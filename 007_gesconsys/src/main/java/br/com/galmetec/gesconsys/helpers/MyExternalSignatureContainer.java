package br.com.galmetec.gesconsys.helpers;

import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfString;
import com.itextpdf.signatures.ExternalBlankSignatureContainer;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.PdfSigner;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

/**
 * Embeds a signature computed elsewhere, built from the hash and signature value given to the
 * six-argument constructor.
 */
public class MyExternalSignatureContainer extends ExternalBlankSignatureContainer {

	/**
	 * The PKCS#7 signer.
	 */
	protected PdfPKCS7 signer;

	protected Certificate[] chain;

	/**
	 * The document hash.
	 */
	protected byte[] hash;
	protected byte[] signature;
	
	protected InputStream rangeStream;
	
	/**
	 * Creates an external signature container.
	 *
	 * @param filter
	 *            the filter
	 * @param subFilter
	 *            the sub_filter
	 */
	public MyExternalSignatureContainer(PdfName filter, PdfName subFilter) {
		super(filter, subFilter);
	}

	/**
	 * Creates an external signature container.
	 *
	 * @param filter
	 *            the filter
	 * @param subFilter
	 *            the sub_filter
	 * @param signer
	 *            the PKCS#7 signer
	 * @param chain
	 *            the certificate chain
	 * @param hash
	 *            the document hash
	 * @param signature
	 *            the external signature value
	 */
	public MyExternalSignatureContainer(PdfName filter, PdfName subFilter, PdfPKCS7 signer,
			Certificate[] chain, byte[] hash, byte[] signature) {
		this(filter, subFilter);
		this.signer = signer;
		this.chain = chain;
		this.hash = hash;
		this.signature = signature;
	}

	public InputStream getRangeStream() {
		return rangeStream;
	}

	/**
	 * Needs signer, hash and signature set, which only the six-argument constructor does. data is
	 * not hashed here, so the stored hash must already cover the same byte ranges.
	 */
	@Override
	public byte[] sign(InputStream data) throws GeneralSecurityException {
		// The external value is declared as RSA, so it must come from an RSA key.
		String encryptAlg = "RSA";
		signer.setExternalDigest(signature, null, encryptAlg);
		byte[] encodedSig = signer.getEncodedPKCS7(hash, PdfSigner.CryptoStandard.CMS, null, null, null);		
		// If the encoded CMS is longer than 8192 bytes, arraycopy throws.
		byte[] paddedSig = new byte[8192];
		System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
		PdfDictionary dic = new PdfDictionary();	
		dic.put(PdfName.Contents, new PdfString(paddedSig).setHexWriting(true));
		this.modifySigningDictionary(dic);	

		// Kept only so the caller can read the signed ranges later.
		rangeStream = data;
		return encodedSig;
	}
}
