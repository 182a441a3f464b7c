package br.com.galmetec.gesconsys.helpers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a QR code image (PNG) with the given content, using ZXing for the encoding.
 */
public class QRCodeHelper {

	private static final Logger logger = LoggerFactory.getLogger(QRCodeHelper.class);

	private static final int TAMANHO = 200;

	/**
	 * Encodes content into a PNG file at outputPath, replacing any file there. Returns false, after
	 * logging, when the content is empty or the image cannot be encoded or written.
	 */
	public boolean generateQRCode(String content, String outputPath) {
		if (content == null || content.isEmpty()) {
			return false;
		}
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, TAMANHO, TAMANHO,
					Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 1));
			MatrixToImageWriter.writeToPath(matrix, "PNG", Paths.get(outputPath));
			return true;
		} catch (WriterException | IOException exc) {
			logger.error("generateQRCode", exc);
			return false;
		}
	}
}
