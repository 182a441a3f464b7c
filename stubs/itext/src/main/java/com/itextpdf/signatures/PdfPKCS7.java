// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.signatures;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * Builds a detached CMS SignedData around a signature computed elsewhere: the signed
 * attributes (content type, signing time, message digest) are produced here, signed outside,
 * and the external value is set back with setExternalDigest.
 */
public class PdfPKCS7 {

    /**
     * Only the certificate chain, the digest algorithm, the sign date and the external signature
     * are kept; nothing else given to the constructor or the setters reaches the encoded
     * container.
     */
    private final Certificate[] certChain;
    private final AlgorithmIdentifier digestAlgorithm;
    private Calendar signDate = Calendar.getInstance();
    private byte[] externalDigest;
    private String encryptionAlgorithm;

    /** privKey, provider and interfaceDigest are not used: the signature is always external. */
    public PdfPKCS7(PrivateKey privKey, Certificate[] certChain, String hashAlgorithm, String provider,
            Object interfaceDigest, boolean hasEncapContent) {
        this.certChain = certChain;
        this.digestAlgorithm = new DefaultDigestAlgorithmIdentifierFinder().find(hashAlgorithm);
    }

    public void setSignDate(Calendar signDate) {
        this.signDate = signDate;
    }

    /** The DER-encoded signed attributes for the document digest: the bytes to sign. */
    public byte[] getAuthenticatedAttributeBytes(byte[] secondDigest, PdfSigner.CryptoStandard sigtype,
            Collection<byte[]> ocsp, Collection<byte[]> crlBytes) {
        // sigtype, ocsp and crlBytes are ignored, so the set never varies with them, while iText
        // adds a signing-certificate attribute for CADES and revocation data when ocsp or crlBytes
        // are given.
        try {
            return attributes(secondDigest).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setExternalDigest(byte[] digest, byte[] rsaData, String digestEncryptionAlgorithm) {
        this.externalDigest = digest;
        this.encryptionAlgorithm = digestEncryptionAlgorithm;
    }

    /** The encoded CMS ContentInfo; the signing certificate is the first of the chain. */
    public byte[] getEncodedPKCS7(byte[] secondDigest, PdfSigner.CryptoStandard sigtype, Object tsaClient,
            Collection<byte[]> ocsp, Collection<byte[]> crlBytes) throws GeneralSecurityException {
        // tsaClient, ocsp and crlBytes are ignored, so no timestamp token is added as an unsigned
        // attribute, unlike iText, which asks a given TSA client for one.
        try {
            X509Certificate signing = (X509Certificate) certChain[0];
            ASN1EncodableVector certs = new ASN1EncodableVector();
            for (Certificate c : certChain) {
                certs.add(org.bouncycastle.asn1.x509.Certificate.getInstance(c.getEncoded()));
            }
            AlgorithmIdentifier encAlg = "RSA".equalsIgnoreCase(encryptionAlgorithm)
                    ? new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE)
                    : new org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder()
                            .find(digestName() + "with" + encryptionAlgorithm);
            SignerInfo si = new SignerInfo(
                    new SignerIdentifier(new IssuerAndSerialNumber(
                            X500Name.getInstance(signing.getIssuerX500Principal().getEncoded()), signing.getSerialNumber())),
                    digestAlgorithm, attributes(secondDigest), encAlg, new DEROctetString(externalDigest), null);
            SignedData sd = new SignedData(new DERSet(digestAlgorithm), new ContentInfo(CMSObjectIdentifiers.data, null),
                    new DERSet(certs), null, new DERSet(si));
            return new ContentInfo(CMSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    private String digestName() {
        return new org.bouncycastle.operator.DefaultAlgorithmNameFinder().getAlgorithmName(digestAlgorithm).replace("-", "");
    }

    private ASN1Set attributes(byte[] digest) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
        v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signDate.getTime()))));
        v.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
        return new DERSet(v);
    }
}
