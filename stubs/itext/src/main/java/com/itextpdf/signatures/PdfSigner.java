// Stand-in for the com.itextpdf API, written for this project over Apache PDFBox (see README): only what its callers use.
package com.itextpdf.signatures;

import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.StampingProperties;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.renderer.DrawContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.bouncycastle.util.encoders.Hex;

/**
 * Signs a PDF with PDFBox as an incremental update: the signature field gets the appearance
 * and dictionary entries set here, and the container passed in fills the reserved space.
 */
public class PdfSigner {

    public enum CryptoStandard {
        CMS, CADES
    }

    private final PdfDocument document;
    private final OutputStream out;
    private final PdfSignatureAppearance appearance = new PdfSignatureAppearance();
    /**
     * A fixed default here, even when the document already has a field of this name, whereas iText
     * picks the first unused name among Signature1, Signature2 and so on.
     */
    private String fieldName = "Signature1";

    public PdfSigner(PdfReader reader, OutputStream outputStream, StampingProperties properties) throws IOException {
        this.document = new PdfDocument(reader, null, properties.useAppendMode());
        this.out = outputStream;
    }

    public PdfDocument getDocument() {
        return document;
    }

    public PdfSignatureAppearance getSignatureAppearance() {
        return appearance;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Adds the signature field, reserves estimatedSize bytes for the container and writes the
     * document with what the container returns for the signed byte ranges.
     */
    public void signExternalContainer(IExternalSignatureContainer externalSignatureContainer, int estimatedSize)
            throws GeneralSecurityException, IOException {
        PDDocument pd = document.getPdDocument();
        PdfDictionary dic = new PdfDictionary();
        externalSignatureContainer.modifySigningDictionary(dic);
        COSDictionary entries = (COSDictionary) dic.getCosObject();
        PDSignature signature = new PDSignature();
        signature.setFilter(entries.getCOSName(COSName.FILTER));
        signature.setSubFilter(entries.getCOSName(COSName.SUB_FILTER));
        signature.setReason(appearance.reason);
        signature.setLocation(appearance.location);
        signature.setContactInfo(appearance.contact);
        // The signing time is always the moment of signing; this stub has no setter for it, unlike
        // iText's PdfSigner.
        signature.setSignDate(Calendar.getInstance());
        if (appearance.signatureCreator != null) {
            COSDictionary app = new COSDictionary();
            app.setName(COSName.NAME, appearance.signatureCreator);
            COSDictionary build = new COSDictionary();
            build.setItem(COSName.getPDFName("App"), app);
            signature.getCOSObject().setItem(COSName.getPDFName("Prop_Build"), build);
        }
        try (SignatureOptions options = new SignatureOptions()) {
            options.setPreferredSignatureSize(estimatedSize);
            if (appearance.pageRect != null) {
                options.setVisualSignature(new ByteArrayInputStream(visualTemplate()));
                options.setPage(appearance.pageNumber - 1);
            }
            pd.addSignature(signature, options);
            for (PDSignatureField field : pd.getSignatureFields()) {
                if (field.getSignature() != null && field.getSignature().getCOSObject() == signature.getCOSObject()) {
                    field.setPartialName(fieldName);
                }
            }
            document.finishStreams();
            ExternalSigningSupport support = pd.saveIncrementalForExternalSigning(out);
            byte[] ranges = support.getContent().readAllBytes();
            support.setSignature(externalSignatureContainer.sign(new ByteArrayInputStream(ranges)));
        }
        document.close();
    }

    /** A one-page PDF holding only the signature field and its appearance, as PDFBox takes it. */
    private byte[] visualTemplate() throws IOException {
        PDRectangle media = document.getPage(appearance.pageNumber).getPdPage().getMediaBox();
        Rectangle r = appearance.pageRect;
        try (PDDocument t = new PDDocument()) {
            PDPage page = new PDPage(media);
            t.addPage(page);
            PDAcroForm form = new PDAcroForm(t);
            t.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            field.setPartialName(fieldName);
            form.getFields().add(field);
            form.setSignaturesExist(true);
            form.setAppendOnly(true);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
            widget.setPage(page);
            page.setAnnotations(new java.util.ArrayList<>(List.of(widget)));
            PDAppearanceStream stream = new PDAppearanceStream(t);
            stream.setBBox(new PDRectangle(r.getWidth(), r.getHeight()));
            stream.setResources(new PDResources());
            try (PDPageContentStream cs = new PDPageContentStream(t, stream)) {
                // When neither layer2Text is set nor anything is drawn on getLayer2, the field
                // stays blank, whereas iText draws a default text built from the certificate,
                // date, reason and location.
                if (appearance.layer2 == null && appearance.layer2Text != null) {
                    PdfFont font = appearance.layer2Font != null ? appearance.layer2Font : PdfFont.getDefault();
                    PdfCanvas canvas = new PdfCanvas(appearance.getLayer2(), document);
                    // The text is drawn once at a fixed offset of 2,2 with the given size, without
                    // the wrapping or fitting into the rectangle that iText does.
                    new DrawContext(canvas.getContentStream(), document).text(font, appearance.layer2FontSize,
                            ColorConstants.BLACK, 2, 2, font.clean(appearance.layer2Text));
                }
                if (appearance.layer2 != null) {
                    document.finishStreams();
                    cs.drawForm(appearance.layer2.getPdForm());
                }
            }
            PDAppearanceDictionary ap = new PDAppearanceDictionary();
            ap.setNormalAppearance(stream);
            widget.setAppearance(ap);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            t.save(baos);
            return baos.toByteArray();
        }
    }

    /**
     * Fills the space a blank container reserved in the field fieldName with what the container
     * returns for the signed byte ranges, and writes the whole document to outs.
     */
    public static void signDeferred(PdfDocument document, String fieldName, OutputStream outs,
            IExternalSignatureContainer externalSignatureContainer) throws IOException, GeneralSecurityException {
        PDSignature signature = null;
        List<PDSignatureField> fields = document.getPdDocument().getSignatureFields();
        for (PDSignatureField field : fields) {
            if (fieldName.equals(field.getPartialName()) || fieldName.equals(field.getFullyQualifiedName())) {
                signature = field.getSignature();
            }
        }
        if (signature == null) {
            throw new IOException("No signature field named " + fieldName);
        }
        int[] range = signature.getByteRange();
        byte[] src = document.getSourceBytes();
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.write(src, range[0], range[1]);
        signed.write(src, range[2], range[3]);
        byte[] container = externalSignatureContainer.sign(new ByteArrayInputStream(signed.toByteArray()));
        byte[] hex = Hex.toHexString(container).toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
        int start = range[0] + range[1] + 1;
        int space = range[2] - 1 - start;
        if (hex.length > space) {
            throw new IOException("Not enough space reserved for the signature");
        }
        byte[] result = src.clone();
        for (int i = 0; i < space; i++) {
            result[start + i] = i < hex.length ? hex[i] : (byte) '0';
        }
        outs.write(result);
    }
}
