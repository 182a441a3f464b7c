/*
 * Creates a self-signed RSA certificate and a one-page PDF in memory, then signs the PDF through
 * AssinaturaDigitalHelper in three calls that must come in order: emptySignature, then localSign,
 * then createSignature. The helper keeps the prepared document between calls, since the later two
 * receive no PDF. The signed bytes are reloaded with PDFBox, and the CMS signature is checked with
 * Bouncy Castle against the certificate's public key, along with the text drawn on the page. A
 * second test checks that localSign passes on the failure of a key that cannot sign.
 */
package br.com.galmetec.gesconsys.beans.documentos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinatura;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinaturaItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** A minute signed in the three deferred steps carries a CMS signature that verifies. */
class AssinaturaDigitalHelperTest {

    /**
     * TrueType font file handed to emptySignature; when it is absent the first test is skipped,
     * not failed.
     */
    private static final File FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    @Test
    void deferredSignatureVerifiesAndShowsValidationText() throws Exception {
        assumeTrue(FONT.exists(), "needs a TrueType font in place of Tahoma");
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name dn = new X500Name("CN=FULANO DE TAL:12345678900");
        // Issuer and subject are the same name, so the certificate is self-signed, with serial 10
        // and validity of one day (86,400,000 ms).
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
                BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86_400_000L), dn, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        Certificate[] chain = { cert };

        // A single text item of the signature model, placed 30mm from the top reference and
        // holding name and role.
        ModeloAssinaturaItem texto = new ModeloAssinaturaItem();
        texto.setTipo("TXT");
        texto.setNome("Fulano de Tal");
        texto.setCargo("Diretor");
        texto.setPosicaoVertical("30mm");
        ModeloAssinatura modelo = new ModeloAssinatura();
        modelo.setOrientacao('H');
        modelo.setItens(List.of(texto));
        AssinaturaDigitalItem item = new AssinaturaDigitalItem();
        // Access id 42 appears in the page text as "000042", padded to six digits, beside the CRC
        // value.
        item.getId().setIdAssinatura(42);
        item.setCodigoCrc("C0FFEE");

        AssinaturaDigitalHelper helper = new AssinaturaDigitalHelper();
        // Prepares the document with an empty signature field for company "EMP" and the given
        // chain, font, item, base address and model.
        helper.emptySignature(minuta(), "EMP", chain, FONT.getPath(), null, item, "https://gescon.local", modelo, false);
        helper.localSign(kp.getPrivate(), chain);
        byte[] signed = helper.createSignature(chain);

        try (PDDocument doc = Loader.loadPDF(signed)) {
            PDSignature sig = doc.getSignatureDictionaries().get(0);
            assertEquals("signature", doc.getSignatureFields().get(0).getPartialName());
            // The signed content is the byte range outside the Contents entry, and getContents
            // returns the CMS structure stored there.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(signed)), sig.getContents(signed));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            // Verifies the first signer against the certificate; this fails if the byte range or
            // the digest does not match.
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
            String text = new PDFTextStripper().getText(doc);
            // The validation text, the signer's name and the original body must all be extractable
            // after signing.
            assertTrue(text.contains("código de acesso 000042 e código CRC C0FFEE"), text);
            assertTrue(text.contains("Fulano de Tal"), text);
            assertTrue(text.contains("Corpo da minuta"), text);
        }
    }

    @Test
    void localSigningFailureIsThrown() throws Exception {
        // a key agreement key cannot sign
        KeyPair dh = KeyPairGenerator.getInstance("DH").generateKeyPair();
        AssinaturaDigitalHelper helper = new AssinaturaDigitalHelper();
        // An empty chain is enough, because the failure comes from the DH key before the chain is
        // used.
        assertThrows(GeneralSecurityException.class, () -> helper.localSign(dh.getPrivate(), new Certificate[0]));
    }

    /**
     * Builds a one-page PDF with a Helvetica text line at (72, 700), whose text is checked after
     * signing.
     */
    private static byte[] minuta() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(72, 700);
                cs.showText("Corpo da minuta");
                cs.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }
}
