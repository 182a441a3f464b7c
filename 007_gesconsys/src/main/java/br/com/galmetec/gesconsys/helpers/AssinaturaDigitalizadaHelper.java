/*
 * Places a scanned signature image on the last page of a PDF as a stamp annotation and returns the
 * new PDF bytes. It also offers Java2D helpers to resize, scale and encode BufferedImage objects.
 * renderDigitalSign shrinks the image to at most 260 points wide, centres it at the caller's lly
 * height and draws it into a form XObject that serves as the stamp's appearance.
 */
package br.com.galmetec.gesconsys.helpers;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.annot.PdfStampAnnotation;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssinaturaDigitalizadaHelper {

	private Logger logger = LoggerFactory.getLogger(AssinaturaDigitalizadaHelper.class);

	public byte[] renderDigitalSign(InputStream istream, String signedFile, float lly) throws IOException {		
		
		logger.debug("Iniciando renderDigitalSign...");

		final PdfReader reader = new PdfReader(istream);
		// An empty PDF stream or a missing image path returns null rather than throwing, and the
		// reader is closed on each early exit.
		if (reader.getFileLength() == 0) {
			reader.close();
			return null;
		}

		if (signedFile == null || signedFile.isEmpty()) {
			reader.close();
			return null;
		}

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		PdfDocument pdfDoc = null;
		try {
		pdfDoc = new PdfDocument(reader, new PdfWriter(baos));

		// Page numbers are 1-based, so the page count is the index of the last page.
		int pageNbr = pdfDoc.getNumberOfPages();
		Rectangle pageSize = pdfDoc.getPage(pageNbr).getPageSize();
		
		ImageData img = ImageDataFactory.create(signedFile);
		float w = img.getWidth();
		float h = img.getHeight();
		
		// Reduz a imagem proporcionalmente até caber na largura máxima
		while (w > 260) {
			w = w - (w * 0.025f);
			h = h - (h * 0.025f);
		}

		// On a 595-wide page, a 257.7-wide image gets an llx of about 168.6.
		float llx = (pageSize.getWidth() - w) / 2;
		final Rectangle location = new Rectangle(llx, lly, w, h);
		
		PdfStampAnnotation stamp = new PdfStampAnnotation(location).
									setStampName(new PdfName("Assinatura Digitalizada"));
		
		// The XObject box matches the stamp rectangle, so the image fills the annotation.
		PdfFormXObject xObj = new PdfFormXObject(new Rectangle(w, h));
		PdfCanvas canvas = new PdfCanvas(xObj, pdfDoc);
		canvas.addImageFittedIntoRectangle(img, new Rectangle(0, 0, w, h), false);
		
		stamp.setNormalAppearance(xObj.getPdfObject());
		// Locked
		stamp.setFlag(128);
		// LockedContents
		stamp.setFlag(512);
		// ReadOnly
		stamp.setFlag(64);
		// Print
		stamp.setFlag(4);
		
		pdfDoc.getPage(pageNbr).addAnnotation(stamp);		

		// Closing writes the finished PDF into baos, so the bytes are only complete after this
		// call.
		pdfDoc.close();
		} finally {
			if (pdfDoc != null && !pdfDoc.isClosed()) {
				pdfDoc.close();
			}
			reader.close();
		}
		
		return baos.toByteArray();
	}	
	
	BufferedImage resizeImage(final BufferedImage originalImage, final int targetWidth, final int targetHeight) throws IOException {
	    
	    // TYPE_INT_RGB drops alpha, and the image is stretched to the target size whatever its
	    // aspect ratio.
	    final BufferedImage resizedImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
	    final Graphics2D g2D = resizedImage.createGraphics();
	    g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	    g2D.drawImage(originalImage, 0, 0, targetWidth, targetHeight, null);
	    g2D.dispose();
	    
	    return resizedImage;
	}
	
	public BufferedImage scale(BufferedImage sbi, int imageType, int dWidth, int dHeight, double fWidth, double fHeight) {

	    BufferedImage dbi = null;
	    // A null source yields null. The destination size does not depend on the scale factors, so
	    // the result may be cropped or left with unpainted margins.
	    if(sbi != null) {
	        dbi = new BufferedImage(dWidth, dHeight, imageType);
	        Graphics2D g = dbi.createGraphics();
	        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	        AffineTransform at = AffineTransform.getScaleInstance(fWidth, fHeight);
	        g.drawRenderedImage(sbi, at);
	        g.dispose();
	    }
	    return dbi;
	}

	public byte[] toByteArrayImage(BufferedImage bi, String format) throws IOException {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    
	    // If ImageIO has no writer for the format, nothing is written and the array is empty.
	    ImageIO.write(bi, format, baos);
	    return baos.toByteArray();	    
	}			

}
