/*
 * Stamps a caption onto an image and re-encodes it into memory. The map-based execute unpacks the
 * stamp parameters, drops latitude and longitude whenever a zone is given, turns the km values
 * into strings, and passes everything to the positional execute. That method reads the image,
 * draws a translucent box sized by which optional lines are present, writes the caption lines into
 * it, and encodes the result in the requested format. It returns null if the image cannot be
 * decoded or an IOException occurs.
 */
package br.com.lanlarex.gesconsys.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class ImageStamper {

	/**
	 * Casts each map value to its expected type, so a value of another type under these keys
	 * throws ClassCastException.
	 */
	public ByteArrayOutputStream execute (final InputStream image, String extensao, final Map<String, Object> stampParams) {
		LocalDateTime dataHora = (LocalDateTime)stampParams.get("data");
		
		String zona = (String)stampParams.get("zona");
		String coordX = (String)stampParams.get("coordX");
		String coordY = (String)stampParams.get("coordY");
		
		BigDecimal latitude = null;
		BigDecimal longitude = null;
		latitude = (BigDecimal)stampParams.get("latitude");
		longitude = (BigDecimal)stampParams.get("longitude");
		// A non-empty zone means the caption shows zone and X/Y coordinates, so latitude and
		// longitude are cleared and never reach the caption.
		if (zona != null && !zona.isEmpty()) {
			latitude = null;
			longitude = null;
		}
		String rodovia = (String)stampParams.get("rodovia");
		String trecho = (String)stampParams.get("trecho");
		String kmInicial = null;
		String kmFinal = null;
		// Km values may arrive as strings or as other objects such as numbers; non-strings are
		// stored through toString().
		Object paramVal = stampParams.get("kmInicial");
		if (paramVal != null) {		
			if (paramVal instanceof String) 
				kmInicial = (String)stampParams.get("kmInicial");
			else
				kmInicial = (paramVal.toString());
		}
		paramVal = stampParams.get("kmFinal");
		if (paramVal != null) {
			if (paramVal instanceof String) 
				kmFinal = (String)stampParams.get("kmFinal");
			else
				kmFinal = (paramVal.toString());
		}
		
		return execute(image, extensao, dataHora, zona, coordX, coordY, latitude != null ? latitude.toString() : null, 
				longitude != null ? longitude.toString() : null, rodovia, trecho, kmInicial, kmFinal);
	}
	
	public ByteArrayOutputStream execute(final InputStream image, String extensao, LocalDateTime dataHora, final String zona, final String coordenadaX, 
			final String coordenadaY, final String latitude, final String longitude, final String rodovia, final String trecho, final String kmInicial, final String kmFinal) {
		try {		
			BufferedImage buffImg = ImageIO.read(image);
			// ImageIO.read returns null when no installed reader accepts the stream, so nothing is
			// drawn and no output is produced.
			if (buffImg == null) { 
				log.error("Erro lendo imagem (ImageIO.read, bufferedImage)");
				return null;
			}
			Graphics graphics = buffImg.getGraphics();
			graphics.setColor(Color.DARK_GRAY);
			
			Font font = new Font("Arial", Font.PLAIN, 25);
			graphics.setFont(font);		
			// Grows 100 per optional line: with km pair, trecho and date all present it is 400;
			// with none it stays 100.
			int yPos = 100; 
			if (kmInicial != null && kmFinal != null) yPos += 100;
			if (trecho != null) yPos += 100;
			if (dataHora != null) yPos += 100;
			
			// Box width is at least 500 px and widens to fit the trecho text, measured with the
			// same font used for drawing.
			int maxWidth = 500;
			if (trecho != null) {
				FontMetrics metrics = graphics.getFontMetrics(font);
				maxWidth = Math.max(maxWidth, metrics.stringWidth("Trecho: " + trecho));				
			}
			// The box ends 14 px from the right edge, since its width is maxWidth + 2.
			int xIni = (buffImg.getWidth() - maxWidth ) - 16; //qtd para igualar + o tamanho da caixa retangular
			graphics.setColor(new Color(192, 192, 192, 53));
			// With yPos 400 the box starts at y 220 and is 315 px tall; with yPos 100 it starts at
			// y -80 and is 15 px tall.
			graphics.fillRect(xIni, yPos - 180, maxWidth + 2, yPos - 85); 
			graphics.setColor(new Color(192, 192, 192, 53));
			graphics.drawRoundRect(xIni, yPos - 180, maxWidth + 2, yPos - 85, 5, 5);
			graphics.setColor(new Color(229, 185, 23, 255));

			// Text is drawn at height - (yPos - heightPos), so the first line lands at y =
			// original yPos - 120 + 5: 285 when yPos was 400.
			yPos = buffImg.getHeight() - (yPos - 120);
			int heightPos = 5;
			StringBuilder localTxt = new StringBuilder();
			if (rodovia != null && !rodovia.isEmpty())
				localTxt.append(rodovia);
			if (kmInicial != null) {
				if (!localTxt.isEmpty()) localTxt.append(" - ");
				localTxt.append("Km ").append(kmInicial);
			}
			// Appended even when kmInicial is null, giving text such as "ao Km 12" without a
			// starting km.
			if (kmFinal != null) localTxt.append(" ao Km ").append(kmFinal);
			
			if (!localTxt.isEmpty()) {
				graphics.drawString(localTxt.toString(), xIni + 4, buffImg.getHeight() - (yPos - heightPos));
				yPos = yPos + 11;
				heightPos = heightPos + 35;
			}
				
			if (zona != null && !zona.isEmpty()) {
				graphics.drawString(String.format("Zona: %s / X: %s ,Y: %s", zona, coordenadaX != null ? coordenadaX : "", coordenadaY != null ? coordenadaY : ""), xIni + 4, buffImg.getHeight() - (yPos - heightPos));
				yPos = yPos + 11;
				heightPos = heightPos + 35;
			}
			else{
				// With no zone the lat/lng line is always drawn, using empty strings when either
				// value is null.
				graphics.drawString(String.format("Lat: %s / Lng: %s", latitude != null ? latitude : "",  longitude != null ? longitude : ""), xIni + 4, buffImg.getHeight() - (yPos - heightPos));
				yPos = yPos + 11;
				heightPos = heightPos + 35;
			}
			if (trecho != null) {	
				graphics.drawString("Trecho:" + trecho, xIni + 4, buffImg.getHeight() - (yPos - heightPos));
				yPos = yPos + 11;
			}
			if (dataHora != null) {
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"); 		
				// Uses yPos alone, without heightPos, so this line's offset differs from the lines
				// above.
				graphics.drawString("Data: " + formatter.format(dataHora), xIni + 4, buffImg.getHeight() - yPos);
			}
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			//jfif é gravado como jpeg
			ImageIO.write(buffImg, extensao.equals("jfif") ? "jpeg" : extensao, outputStream);
			// Unknown format names make ImageIO.write return false without throwing, so the
			// returned stream may be empty.
			return outputStream;
			
		} catch (IOException ioExc) {
			log.error("IOExc:", ioExc);
		} 
		return null;
	}

}
