/*
 * Checks that the scanned-signature stamp goes only on the last page of a two-page A4 PDF. It
 * checks the stamp's subtype, flags, shrunk width, horizontal centring, the bottom offset passed
 * in, and that its appearance holds an image XObject. It also checks that an empty image path
 * makes the helper return null instead of a PDF.
 */
package br.com.galmetec.gesconsys.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scanned signature lands on the last page as a locked, printed stamp, shrunk to 260 points wide. */
class AssinaturaDigitalizadaHelperTest {

    @Test
    void stampsShrunkImageCentredOnLastPage(@TempDir Path dir) throws Exception {
        Path png = dir.resolve("assinatura.png");
        // A blank 300 by 100 RGB image is enough, since only the stamp's geometry and appearance
        // are checked, not its pixels.
        ImageIO.write(new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        byte[] pdf;
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Two pages let the test show that page 0 stays untouched and only the last page gets
            // the stamp.
            doc.addPage(new PDPage(PDRectangle.A4));
            doc.addPage(new PDPage(PDRectangle.A4));
            doc.save(out);
            pdf = out.toByteArray();
        }
        AssinaturaDigitalizadaHelper helper = new AssinaturaDigitalizadaHelper();

        // The third argument is the stamp's lower-left y, as the assertion on its bottom edge
        // confirms.
        byte[] stamped = helper.renderDigitalSign(new ByteArrayInputStream(pdf), png.toString(), 100f);

        try (PDDocument doc = Loader.loadPDF(stamped)) {
            assertEquals(0, doc.getPage(0).getAnnotations().size());
            PDAnnotation stamp = doc.getPage(1).getAnnotations().get(0);
            assertEquals("Stamp", stamp.getSubtype());
            // The flags are compared as one combined bit value, so changing any single flag in the
            // helper fails here.
            assertEquals(708, stamp.getAnnotationFlags());
            PDRectangle r = stamp.getRectangle();
            assertEquals(257.7f, r.getWidth(), 0.1f);
            // Centring means equal margins: with A4 about 595.3 points wide and the stamp about
            // 257.7, the left edge sits near (595.3 - 257.7) / 2 ≈ 168.8.
            assertEquals((PDRectangle.A4.getWidth() - r.getWidth()) / 2, r.getLowerLeftX(), 0.1f);
            assertEquals(100f, r.getLowerLeftY(), 0.01f);
            PDResources res = stamp.getNormalAppearanceStream().getResources();
            assertTrue(res.getXObject(res.getXObjectNames().iterator().next()) instanceof PDImageXObject);
        }
        assertNull(helper.renderDigitalSign(new ByteArrayInputStream(pdf), "", 100f));
    }
}
