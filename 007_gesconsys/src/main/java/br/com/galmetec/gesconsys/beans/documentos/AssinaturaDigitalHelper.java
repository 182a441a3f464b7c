/*
 * Stamps a verification footer with a QR code, plus name blocks, onto a PDF, then signs it with a
 * detached PKCS#7 signature in two phases so the private key need not be held by this object.
 * emptySignature draws the footers and reserves a signature field with a blank container. It then
 * hashes the covered bytes, builds the signed-attribute bytes to be signed, and saves the prepared
 * PDF to a temporary file. localSign signs those bytes with a local key, or setSignatureBytes
 * accepts a signature made elsewhere; createSignature then reopens the temporary file, embeds the
 * signature in the field and deletes the file. The calls must run in that order on one instance,
 * because the fields carry the state between them; getCertKeys is a separate loader for a PKCS#12
 * keystore.
 */
package br.com.galmetec.gesconsys.beans.documentos;

import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinatura;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinaturaItem;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.helpers.MyExternalBlankSignatureContainer;
import br.com.galmetec.gesconsys.helpers.MyExternalSignatureContainer;
import br.com.galmetec.gesconsys.helpers.QRCodeHelper;
import br.com.galmetec.gesconsys.utils.UUIDGenerator;

import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.StampingProperties;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.VerticalAlignment;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.PdfSignatureAppearance;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.PrivateKeySignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.hibernate.cfg.Environment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state of one signing run in its fields, so an instance should prepare and finish one
 * document before starting another.
 */
public class AssinaturaDigitalHelper {

	private Logger logger;
	/**
	 * SHA-256 digest computed in emptySignature and handed to the signature container in
	 * createSignature.
	 */
	private byte[] hash;
	/**
	 * Signed-attribute bytes that localSign, or an external signer, must sign.
	 */
	private byte[] signHash;
	/**
	 * PKCS#7 builder created without a private key; it keeps the chain and signing date between
	 * emptySignature and createSignature.
	 */
	private PdfPKCS7 signer;
	/**
	 * Raw signature over signHash, filled by localSign or setSignatureBytes.
	 */
	private byte[] signatureBytes;
	/**
	 * Path of the temporary prepared PDF that createSignature reads and then deletes.
	 */
	private String preSignedDoc;
	
	public AssinaturaDigitalHelper()
	{
		super();
		this.logger = LoggerFactory.getLogger(AssinaturaDigitalHelper.class); 
	}

	/**
	 * Null until emptySignature has prepared a document.
	 */
	public byte[] getSignHash() 
	{
		return signHash;
	}

	public byte[] getSignatureBytes() 
	{
		return this.signatureBytes;
	}

	/**
	 * Alternative to localSign for a signature produced outside this class over getSignHash's
	 * bytes; createSignature embeds whatever is set here.
	 */
	public void setSignatureBytes(byte[] signatureBytes) 
	{
		this.signatureBytes = signatureBytes;
	}

	/**
	 * Returns the entries under the keys Alias, PublicKey, PrivateKey and X509Certificate, using
	 * the store password as the key password. Each alias overwrites the same keys, so with several
	 * aliases the last one wins; an empty store yields an empty map.
	 */
	public Map<String, Object> getCertKeys(InputStream certStream, String password) throws Exception
	{
        HashMap<String, Object> keyPair = new HashMap<>();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(certStream, password.toCharArray());
        Enumeration<String> keyStoreAliasEnum = keyStore.aliases();
        String alias = null;
        while (keyStoreAliasEnum.hasMoreElements()) 
        { 
        	alias = keyStoreAliasEnum.nextElement();
        	if (password != null)
        	{
	            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
	            X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
	            PublicKey publicKey = x509Certificate.getPublicKey();
	            keyPair.put("Alias", alias);
	            keyPair.put("PublicKey", publicKey);
	            keyPair.put("PrivateKey", privateKey);
	            keyPair.put("X509Certificate", x509Certificate);
        	}
        }
        
        return keyPair;
	}	

	/**
	 * Phase one of signing. It returns without preparing anything when the chain is empty or its
	 * first certificate has no usable common name. Otherwise it stamps the footers and reserves
	 * the field, then stores hash, signer and signHash and writes the prepared PDF to
	 * preSignedDoc.
	 */
	public void emptySignature(byte[] pdfBytes, String siglaEmpresa, java.security.cert.Certificate[] chain, String tahomaFileName,
			String helveticaFileName, AssinaturaDigitalItem assinaturaItem, String webAppCtx, ModeloAssinatura modelo, Boolean allPagesQrcode) throws IOException, GeneralSecurityException
	{
        if (chain == null || chain.length == 0)
        	return;
        X509Certificate cert = (X509Certificate)chain[0];
        String firstName = this.extractFirstName(cert);
        if (firstName == null)
        	return;
		  //Nome do arquivo temporário pré-assinado
        StringBuilder fileSignName = new StringBuilder();
        // The name is tmpdir + "signed_" + siglaEmpresa + "_" + a random UUID + ".pdf", so
        // concurrent runs for the same company do not collide.
        fileSignName.append(Environment.getProperties().getProperty("java.io.tmpdir"));
        fileSignName.append(File.separator);
        fileSignName.append("signed_");
        fileSignName.append(siglaEmpresa).append("_");
        fileSignName.append(UUIDGenerator.generateType4UUID().toString()).append(".pdf");
        this.preSignedDoc = fileSignName.toString();
        ByteArrayOutputStream baos= new ByteArrayOutputStream();
        PdfReader reader = new PdfReader(new ByteArrayInputStream(pdfBytes));
        PdfDocument pdfDoc = new PdfDocument(reader, new PdfWriter(baos));
        if (pdfDoc.getNumberOfPages() == 0)
        {
            pdfDoc.close();
            return;
        }
        // Registration is global to PdfFontFactory; the Tahoma file is required because signFont
        // is created from it next.
        PdfFontFactory.register(tahomaFileName, "tahoma");
        // Helvetica is optional: it is registered only when the repository has the font file.
        if (helveticaFileName != null)
        	PdfFontFactory.register(helveticaFileName, "helvetica");
        PdfFont signFont = PdfFontFactory.createRegisteredFont("tahoma", "Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
		// The orientation is compared with the Character 'V'; a null model or orientation means
		// horizontal.
		boolean rotateVertical = (modelo != null && modelo.getOrientacao() != null && modelo.getOrientacao().equals('V'));
        
        //Seleciona a página que terá a assinatura padrão
        int pg, pagesNumber = pdfDoc.getNumberOfPages(); 
        // The signature page defaults to the last page and is replaced only by an in-range item
        // page: for a 3-page document, page 2 is used, but 0 or 5 fall back to page 3.
        int pageNbr = pagesNumber;
        // Page sizes are captured now so renderSignature can position the field on the signer's
        // re-read copy.
        HashMap<Integer, Rectangle> pageSizeMap = new HashMap<>();
        for (pg = 1; pg <= pagesNumber; pg++)
        	pageSizeMap.put(pg, pdfDoc.getPage(pg).getPageSize());
        if (assinaturaItem.getPagina() != null && assinaturaItem.getPagina() > 0 && assinaturaItem.getPagina() <= pdfDoc.getNumberOfPages())
        	pageNbr = assinaturaItem.getPagina();
        String publicUrl = webAppCtx + "/pages/verificarAssinatura.xhtml";
        Document docto = new Document(pdfDoc);
        // Either every page gets the verification footer or only the chosen signature page does.
        if (allPagesQrcode)
        {
	        for (int idx = 1; idx <= pdfDoc.getNumberOfPages(); idx++)
	        {
	        	PdfPage pageItem = pdfDoc.getPage(idx);
	        	this.generateValidationText(pdfDoc, pageItem, assinaturaItem, publicUrl, modelo); 
	        }
        }
        else
        {
        	this.generateValidationText(pdfDoc, pdfDoc.getPage(pageNbr), assinaturaItem, publicUrl, modelo);
        }
        // The name and role blocks always go on the last page, whatever page the signature uses.
        this.generateContentText(pdfDoc, pdfDoc.getPage(pagesNumber), webAppCtx, modelo);
        // Closing the layout Document finishes the stamped PDF in baos; the signer needs those
        // complete bytes, so it re-reads them into a fresh stream.
        docto.close();
        //Obtem stream para assinatura pontual
        reader = new PdfReader(new ByteArrayInputStream(baos.toByteArray()));
        baos = new ByteArrayOutputStream();
        PdfSigner pdfSigner = new PdfSigner(reader, baos, new StampingProperties());
        this.renderSignature(pageSizeMap, pageNbr, cert, firstName, siglaEmpresa, modelo, pdfSigner, signFont, rotateVertical);
        pdfDoc.close();

        MyExternalBlankSignatureContainer external = new MyExternalBlankSignatureContainer(PdfName.Adobe_PPKLite, PdfName.Adbe_pkcs7_detached);
        // The blank container leaves 8192 bytes in the field for the signature that
        // createSignature writes later.
        pdfSigner.signExternalContainer(external, 8192);

        String hashAlgorithm = "SHA-256";
        MessageDigest digest = MessageDigest.getInstance(hashAlgorithm);
        
        // The digest covers exactly the bytes that the container's getRangeStream returns after
        // the field was reserved.
        this.hash = digest.digest(IOUtils.toByteArray(external.getRangeStream()));
        // No private key is given, so this object only assembles the CMS structure; the signing
        // date set next is the one that ends up signed.
        this.signer = new PdfPKCS7(null, chain, hashAlgorithm, null, null, false);
        this.signer.setSignDate(Calendar.getInstance());
        // These authenticated attributes embed the document hash, and they are what localSign
        // signs.
        byte[] sh = signer.getAuthenticatedAttributeBytes(hash, PdfSigner.CryptoStandard.CMS, null, null);
        this.signHash = sh;
        // Writing to disk lets createSignature run later, once the signature bytes arrive.
        FileUtils.writeByteArrayToFile(new File(this.preSignedDoc), baos.toByteArray());
        baos.close();
	}
	
	/**
	 * Signs signHash, so emptySignature must run first. The chain argument is not used. A failure
	 * is logged and thrown, and signatureBytes keeps its previous value.
	 */
	public void localSign(PrivateKey pk, java.security.cert.Certificate[] chain) throws GeneralSecurityException
	{
        // iText's PrivateKeySignature digests signHash with SHA-256 before signing, using the "BC"
        // provider, which must be registered.
        PrivateKeySignature signature = new PrivateKeySignature(pk, "SHA256", "BC");
        try 
        {
        	signatureBytes = signature.sign(signHash);
        } 
        catch (GeneralSecurityException e) 
        {
        	this.logger.error("GenSecExc", e);
        	throw e;
		}
	}

	/**
	 * Phase two: returns null when the chain is empty or no prepared file exists. It fills the
	 * field named "signature", the name renderSignature gave it, with the stored signer, hash and
	 * signature bytes.
	 */
	public byte[] createSignature(java.security.cert.Certificate[] chain) throws IOException, GeneralSecurityException
	{
        if (chain == null || chain.length == 0)
        	return null;
        if (this.preSignedDoc == null || this.preSignedDoc.isEmpty())
    		return null;
        PdfReader reader = new PdfReader(this.preSignedDoc);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
        PdfSigner pdfSigner = new PdfSigner(reader, baos, new StampingProperties());
        MyExternalSignatureContainer external = new MyExternalSignatureContainer(PdfName.Adobe_PPKLite, PdfName.Adbe_pkcs7_detached, this.signer, chain, this.hash, this.signatureBytes);
        PdfSigner.signDeferred(pdfSigner.getDocument(), "signature", baos, external);
        }
        finally
        {
        	reader.close();
        }
        // The temporary file is removed only when signing returned normally; on an exception it
        // stays on disk.
        new File(this.preSignedDoc).delete();
        return baos.toByteArray();
	}	

	/**
	 * Takes the first CN of the subject and keeps the part before the first colon, trimmed:
	 * "Name:123" gives "Name", while a CN without a colon is returned untrimmed. An encoding error
	 * is logged and gives null, which makes emptySignature return early.
	 */
	private String extractFirstName(X509Certificate cert)
	{
        try 
        {
        	X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
	        RDN cn = x500name.getRDNs(BCStyle.CN)[0];
	        String commonName = IETFUtils.valueToString(cn.getFirst().getValue());
	        if (commonName == null || commonName.isEmpty())
	        	throw new BusinessException("CommonName do certificado inválido.");
	        if (commonName.indexOf(":") == -1)
	        	return commonName;
	        String []cnData = commonName.split(":");
	        return cnData[0].trim();
        } 
        catch (CertificateEncodingException cenExc)
        {
        	this.logger.error("cenExc", cenExc);
        }
        
        return null;
	}

    /**
     * 25.4 mm is 72 points, so 10 mm gives about 28.35 points.
     */
    private static float millimetersToPoints(float value)
    {
        //1 inch = 25.4 mm = 72 points
        return (value / 25.4f) * 72f;
    }	

    /**
     * Inverse of millimetersToPoints; renderSignature uses the pair in round trips that cancel
     * out.
     */
    private static float pointsToMillimeters(float value)
    {
        //1 inch = 25.4 mm = 72 points
        return (value / 72f) * 25.4f;
    }	
    
	/**
	 * Draws a one-column table with the name and, if present, the role for each model item of type
	 * TXT that has a non-empty name. Each table is placed at that item's own position.
	 */
	private void generateContentText(PdfDocument pdfDocto, PdfPage page, String webAppCtx, ModeloAssinatura modelo)
	{
		boolean rotateVertical = false;
		Table tableFooter = null;
		for (ModeloAssinaturaItem itens : modelo.getItens())
		{
			if (itens.getTipo().equals("TXT"))
			{
				if (itens.getNome() != null && !itens.getNome().isEmpty())
				{
					if (!rotateVertical)
					{
						tableFooter = new Table(1);
				        tableFooter.setFixedLayout();
				        Cell cell = new Cell(1, 1);
			            cell.setBorder(Border.NO_BORDER);
			            cell.add(new Paragraph(itens.getNome().toString()).setFontSize(8));
			            tableFooter.addCell(cell); 
		        		if (itens.getCargo() != null)
		        		{
				            cell = new Cell(1, 1);
				            cell.setBorder(Border.NO_BORDER);
				            cell.add(new Paragraph(itens.getCargo().toString()).setFontSize(8));
				            tableFooter.addCell(cell); 
		        		}
				        tableFooter.setBorder(Border.NO_BORDER);
				        renderTableContent(pdfDocto, page, tableFooter, itens);					
					}
				}
			}
		}
	}
	
	private void generateValidationText(PdfDocument pdfDocto, PdfPage page, AssinaturaDigitalItem assinaturaItem, String webAppCtx, ModeloAssinatura modelo)
	{
        StringBuilder footerTxt = new StringBuilder();
        footerTxt.append("A autenticidade deste documento pode ser conferida no endereço ");
        footerTxt.append(webAppCtx).append(", informando o código de acesso ");
        // The id is zero-padded to six digits, so 42 prints as "000042".
        footerTxt.append(String.format("%06d", assinaturaItem.getId().getIdAssinatura()));
        footerTxt.append(" e código CRC ").append(assinaturaItem.getCodigoCrc());
        QRCodeHelper helper = new QRCodeHelper();
        StringBuilder qrCodeOutput = new StringBuilder();
        qrCodeOutput.append(Environment.getProperties().getProperty("java.io.tmpdir"));
        qrCodeOutput.append(File.separator);
        qrCodeOutput.append("qrcode-assinatura.png");
		boolean rotateVertical = (modelo != null && modelo.getOrientacao() != null && modelo.getOrientacao().equals('V'));
        try
        {
        	Image qrCode = null;
        	// The QR image always goes to the same temp file, which each call overwrites; if
        	// generation returns false the footer is drawn with text only.
        	if (helper.generateQRCode(webAppCtx, qrCodeOutput.toString()))
                qrCode = new Image(ImageDataFactory.create(qrCodeOutput.toString()));
            Table tableFooter = null;
            if (!rotateVertical)
            {
	            // In the 11-column grid, the QR code takes 2 columns and the text takes 9; with no
	            // QR the text cell simply starts the row.
	            tableFooter = new Table(11);
		        tableFooter.useAllAvailableWidth();
		        tableFooter.setFixedLayout();
		        // 14 mm is about 39.7 points.
		        tableFooter.setHeight(millimetersToPoints(14.0f)); 
		        if (qrCode != null)
		        {
		            Cell cell = new Cell(1, 2);
		            cell.setBorder(new SolidBorder(ColorConstants.GRAY, 0.25f));
		            cell.setTextAlignment(TextAlignment.CENTER);
		            cell.add(qrCode.setAutoScale(true));
		            tableFooter.addCell(cell);
		        }
	            Cell cell = new Cell(1, 9);
	            cell.setBorder(new SolidBorder(ColorConstants.GRAY, 0.25f));
	            cell.add(new Paragraph(footerTxt.toString()).setFontSize(8));
	            tableFooter.addCell(cell);
		        tableFooter.setBorder(Border.NO_BORDER);
		        renderTableVerify(pdfDocto, page, tableFooter, modelo.getItens(), rotateVertical);	        
            }
            else
            {
        		// In vertical mode, a narrow 7.5 mm column nearly as tall as the page holds the
        		// text rotated 90 degrees, with the QR code in a 20-point cell below it.
        		tableFooter = new Table(1);
	            tableFooter.setFixedLayout();
                tableFooter.setHeight(page.getPageSize().getHeight() - millimetersToPoints(10));
                tableFooter.setWidth(millimetersToPoints(7.5f));
	            Paragraph paragraph = new Paragraph(footerTxt.toString()).setFontSize(8); 
	            paragraph.setHorizontalAlignment(HorizontalAlignment.LEFT);
	            paragraph.setVerticalAlignment(VerticalAlignment.BOTTOM);
	            paragraph.setRotationAngle(Math.toRadians(90));
	            paragraph.setWidth(millimetersToPoints(250));
	            Cell cell = new Cell();
	            cell.setBorder(Border.NO_BORDER);
	            cell.setVerticalAlignment(VerticalAlignment.BOTTOM);
	            cell.add(paragraph);
	            tableFooter.addCell(cell);          
		        if (qrCode != null)
		        {
		            cell = new Cell();
		            cell.setBorder(Border.NO_BORDER);
		            cell.setVerticalAlignment(VerticalAlignment.BOTTOM);
		            cell.add(qrCode.setAutoScale(true));
		            cell.setHeight(20f);
		            tableFooter.addCell(cell);
		        }
		        renderTableVerify(pdfDocto, page, tableFooter, modelo.getItens(), rotateVertical);
            }
        }
        catch (IOException docExc)
        {
        	this.logger.error("DOC/IOExc", docExc);
        }
	}
	
    /**
     * Sets the field rectangle, page, reason, location and contact, and writes the signer text
     * into the layer-2 appearance.
     */
    private void renderSignature(Map<Integer, Rectangle> pageSizeMap, int pageNbr, X509Certificate cert, 
    		String firstName, String siglaEmpresa, ModeloAssinatura modelo, PdfSigner signer, PdfFont signFont, Boolean rotateVertical)
    {
        Rectangle pageSize = pageSizeMap.get(pageNbr);
        float llx = millimetersToPoints(25);
        // The millimetre round trip cancels out, so the default lower edge is 52 points above the
        // page bottom.
        float lly = pageSize.getHeight() - millimetersToPoints(pointsToMillimeters(pageSize.getHeight() - 52)); 
        if (modelo.getItens() != null && !modelo.getItens().isEmpty())
        {
            ModeloAssinaturaItem itemModelo = modelo.getItens().get(0); 
            if (itemModelo.getPosicaoHorizontal() != null)
            	llx = millimetersToPoints(itemModelo.getPosicaoHorizontalMm().floatValue());
            int qrCodeHeight = 50;
            if (itemModelo.getPosicaoVertical() != null)
            	lly = pageSize.getHeight() - millimetersToPoints(pointsToMillimeters(pageSize.getHeight()) - itemModelo.getPosicaoVerticalMm().floatValue()) + qrCodeHeight; 
        }
        // On an A4 page 595 points wide, the field is about 595 - 141.7 = 453.3 points wide and
        // 31.2 points tall.
        float wt = pageSize.getWidth() - millimetersToPoints(50);
        float ht = millimetersToPoints(11);
        // The vertical layout replaces the model position with a 15 mm strip near the right edge,
        // starting 22 mm from the bottom.
        if (rotateVertical)
        {
        	llx = pageSize.getWidth() - millimetersToPoints(10);
        	lly = millimetersToPoints(22);
        	wt = millimetersToPoints(15);
        	ht = pageSize.getHeight() - millimetersToPoints(50);
        }
        PdfSignatureAppearance sap = signer.getSignatureAppearance()
            .setReason("Minuta da correspondência assinada digitalmente")
            .setLocation(siglaEmpresa)
            .setReuseAppearance(false)
            .setCertificate(cert)
            .setSignatureCreator("GesconSys Application")
            .setContact(firstName)
            .setPageRect(new Rectangle(llx, lly, wt, ht))
            .setPageNumber(pageNbr);
        // createSignature looks the field up under this same name.
        signer.setFieldName("signature");
        StringBuilder signOutput = new StringBuilder();
        signOutput.append("Assinado digitalmente por ").append(firstName);
        signOutput.append(", em ");
	    DateTimeFormatter sdfDataHora = DateTimeFormatter.ofPattern("dd/MM/yyyy 'às' HH:mm");
        // The time is the server's local time when the field is prepared, not when the signature
        // is embedded.
        signOutput.append(sdfDataHora.format(LocalDateTime.now()));
        sap.setLayer2Text(signOutput.toString());
        sap.setLayer2Font(signFont);
        sap.setLayer2FontSize(8.f);
        PdfFormXObject xObject = sap.getLayer2();  
        PdfCanvas canvas = new PdfCanvas(xObject, signer.getDocument()); 
        // The canvas spans the page size, with the dimensions swapped for vertical mode so the
        // rotated text has room.
        Rectangle rect = new Rectangle(pageSize.getWidth(), pageSize.getHeight());
        if (rotateVertical)
        {
            rect = new Rectangle(pageSize.getHeight(), pageSize.getWidth());
        }
        Paragraph paragraph = new Paragraph(signOutput.toString());
        paragraph.setFont(signFont).setMargin(0);     
        paragraph.setFontColor(ColorConstants.BLACK);
        paragraph.setFontSize(8);
        Canvas layoutCanvas = new Canvas(canvas, rect);   
        // 1.57 radians is about 90 degrees, so the text reads upward along the strip.
        if (rotateVertical)
            layoutCanvas.showTextAligned(paragraph, 0.30f, 0.025f, pageNbr, TextAlignment.LEFT, VerticalAlignment.TOP, (float)1.57);
        else
        	layoutCanvas.showTextAligned(paragraph, 0f, 0f, TextAlignment.LEFT);
	    layoutCanvas.close();
    }

    /**
     * Places the footer table in a fixed box: 10 mm from the left, 11 points from the bottom, the
     * page width less 72 points wide, and 50 points tall. The assinaturas argument does not affect
     * placement.
     */
    private static void renderTableVerify(PdfDocument pdfDoc, PdfPage page, Table table, List<ModeloAssinaturaItem> assinaturas, 
    		Boolean rotateVertical)
    {
        // newContentStreamBefore puts the footer beneath the page's existing content.
        PdfCanvas canvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);
        float llx = millimetersToPoints(10);
        float deltaY = 11f;
        float lly = deltaY;
        float width = page.getPageSize().getWidth() - (72);
        float height = 50f;
        if (rotateVertical)
        {
            // On a 595 x 842 page, this gives x = 572 and y = 62, with a box 545 wide and 792
            // tall.
            llx = page.getPageSize().getWidth() - 23f;
            lly = page.getPageSize().getHeight() - 780f;
            width = page.getPageSize().getHeight() - 50;
            height = page.getPageSize().getWidth() - 50;
	        Canvas aCanvas = new Canvas(canvas, new Rectangle(llx, lly, height, width));
	        aCanvas.add(table);
	        aCanvas.close();        	
        }
        else
        {
	        Canvas aCanvas = new Canvas(canvas, new Rectangle(llx, lly, width, height));
	        aCanvas.add(table);
	        aCanvas.close();
        }
    }

    /**
     * Places a name block in a box 22 mm tall whose lower edge is measured from the page top: the
     * item's vertical millimetres, or 11 points when unset.
     */
    private static void renderTableContent(PdfDocument pdfDoc, PdfPage page, Table table, ModeloAssinaturaItem assinatura)
    {
        PdfCanvas canvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);
        float llx = millimetersToPoints(10);
        float deltaY = 11f;
        if (assinatura != null)
        {
            if (assinatura.getPosicaoVertical() != null)
            	deltaY = millimetersToPoints(assinatura.getPosicaoVerticalMm().floatValue());
            if (assinatura.getPosicaoHorizontal() != null)
            	llx = millimetersToPoints(assinatura.getPosicaoHorizontalMm().floatValue());
        }
        // On an 842-point page, a vertical position of 50 mm gives 842 - 141.7 = 700.3 for the
        // lower edge.
        float lly = page.getPageSize().getHeight() - deltaY;
        float width = page.getPageSize().getWidth() - (72);
        float height = millimetersToPoints(22);
        Canvas aCanvas = new Canvas(canvas, new Rectangle(llx, lly, width, height));
        aCanvas.add(table);
        aCanvas.close();
    }

}
