/*
 * Builds an A4 PDF report for one demand and returns it as bytes. The report has a repeating
 * header with the company logo and a fixed title, a repeating footer with the requester and
 * request date, a table of the demand's main fields and, when histories are given, a table of the
 * history entries that have an attachment. executePDF drives the whole process. It fetches the
 * Tahoma font files for the company through GedService and stores the fonts in instance fields,
 * then calls createLogomarca, which reads CoreService settings, and createTableRodape, which reads
 * those font fields.
 */
package br.com.galmetec.gesconsys.reports.demandas;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.demanda.DemandaAnexo;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.reports.notificacoes.FooterPageEvent;
import br.com.galmetec.gesconsys.reports.notificacoes.HeaderPageEvent;

import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatorioComunicacaoPdf {

    private static Logger                           LOG                     = LoggerFactory.getLogger(RelatorioComunicacaoPdf.class);

    private CoreService                             coreService;

    private GedService                              gedService;

    /**
     * Regular body font, null until executePDF assigns it. It is reassigned on every call and read
     * by createTableRodape, so it must be set before the footer is built.
     */
    private PdfFont                                 cellFont                = null;
    
    private PdfFont                                 cellFontBd              = null;
    
    /**
     * Formats dates as two-digit day, two-digit month and four-digit year, separated by slashes;
     * it is shared by the history rows and the footer date.
     */
    private static DateTimeFormatter                dataFmt                 = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Construtor da classe.
     * 
     * @param coreService
     * @param gedService
     */
    public RelatorioComunicacaoPdf(CoreService coreService, GedService gedService) {
      this.coreService = coreService;
      this.gedService = gedService;
    }

    /**
     * Executa a geração do PDF.
     * 
     * @param demanda
     * @param historicos
     * @param arquivos
     * @param mapaGoogle
     * @return conteúdo do PDF, ou null se a demanda for nula ou houver erro de E/S
     */
    public byte[] executePDF(Demanda demanda, List<DemandaHistorico> historicos, List<DemandaAnexo> arquivos, byte[] mapaGoogle) {
      LOG.debug("FXD, gerando relatório comunicação...");

      if (demanda == null) {
        return null;
      }
      
      // Only demanda is null-checked, so getId() must return a key; its company id selects the
      // fonts and logo for this report.
      Integer idEmpresa = demanda.getId().getIdEmpresa();
      
      try {

        // The PDF is written to memory, and the bytes are complete only after doc.close() below.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PdfWriter writer = new PdfWriter(baos);
        PdfDocument pdfDocto = new PdfDocument(writer);
        pdfDocto.setDefaultPageSize(PageSize.A4);
        Document doc = new Document(pdfDocto);
        
        // Fonts come from the company's repository under /reports/fonts. Only IOException is
        // caught here, so any other exception from these lookups propagates to the caller.
        File tahomaFile = gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "tahoma.ttf");
        File tahomaBdFile = gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "tahomabd.ttf");
        // Registering each file under an alias lets createRegisteredFont look it up by that name
        // below.
        PdfFontFactory.register(tahomaFile.getPath(), "tahoma");
        PdfFontFactory.register(tahomaBdFile.getPath(), "tahomabd");
        
        // Cp1252 covers the accented Latin characters used in titles such as HISTÓRICO DE
        // COMUNICAÇÃO.
        cellFont = PdfFontFactory.createRegisteredFont("tahoma", "Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
        cellFontBd = PdfFontFactory.createRegisteredFont("tahomabd", "Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);

        // The logo may be null when the repository path is empty or the logo file does not exist.
        HeaderPageEvent headerHandler = new HeaderPageEvent(doc, createLogomarca(idEmpresa), "HISTÓRICO DE COMUNICAÇÃO");
        pdfDocto.addEventHandler("EndPdfPage", headerHandler);
        // createTableRodape reads the cellFont field, so the footer must be built only after the
        // fonts above are assigned. Moving this line above the createRegisteredFont calls would
        // build the footer with a null font.
        pdfDocto.addEventHandler("EndPdfPage", new FooterPageEvent(cellFont, doc, createTableRodape(demanda)));

        // The body starts below the header: a header table 60 points tall gives a top margin of
        // 80. The 79-point bottom margin leaves room for the 36-point footer table.
        float topMargin = 20f + headerHandler.getTableHeight();
        doc.setMargins(topMargin, 36, 79, 36);

        // Nine equal relative columns, so spans of 3+4+2, or 9 alone, fill exactly one row.
        Table table = new Table(UnitValue.createPercentArray(new float[]{1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f}));
        table.setWidth(UnitValue.createPercentValue(99));
        table.setFont(cellFont);
        table.setFontSize(9);

        Cell cell = null; 
        
        // The section title spans all nine columns with every border removed; the 20-point top
        // padding separates it from what is above.
        cell = new Cell(1, 9).add(new Paragraph("DEMANDA").setFont(cellFontBd)).setBorderBottom(Border.NO_BORDER).setBorderLeft(Border.NO_BORDER)
          .setBorderTop(Border.NO_BORDER).setPaddingTop(20f).setBorderRight(Border.NO_BORDER);
        cell.setTextAlignment(TextAlignment.CENTER);
        table.addCell(cell);

        // Each label row drops its bottom border and the value row below drops its top border, so
        // every label and its value read as one boxed cell.
        table.addCell(new Cell(1, 3).add(new Paragraph("Protocolo:").setFont(cellFont).setFontSize(7)).setBorderBottom(Border.NO_BORDER).setBorderRight(Border.NO_BORDER));
        table.addCell(new Cell(1, 4).add(new Paragraph("Rodovia").setFont(cellFont).setFontSize(7)).setBorderBottom(Border.NO_BORDER).setBorderRight(Border.NO_BORDER));
        table.addCell(new Cell(1, 2).add(new Paragraph("Revisão:").setFont(cellFont).setFontSize(7)).setBorderBottom(Border.NO_BORDER));

        table.addCell(new Cell(1, 3).add(new Paragraph((demanda.getNroProtocolo() != null) ? demanda.getNroProtocolo() : "")
          .setTextAlignment(TextAlignment.JUSTIFIED)).setBorderTop(Border.NO_BORDER));
        
        Rodovia rodovia = demanda.getRodovia();
        table.addCell(new Cell(1, 4).add(new Paragraph((rodovia != null) ? rodovia.getDescricaoCompleta() : "")
          .setTextAlignment(TextAlignment.JUSTIFIED)).setBorderTop(Border.NO_BORDER));
        
        // Version is converted to text only when present; otherwise the cell is left empty.
        table.addCell(new Cell(1, 2).add(new Paragraph((demanda.getId().getVersao() != null) ? demanda.getId().getVersao().toString()
          : "").setTextAlignment(TextAlignment.JUSTIFIED)).setBorderTop(Border.NO_BORDER));

        table.addCell(new Cell(1, 9).add(new Paragraph("Título/descrição:").setFont(cellFont).setFontSize(7)).setBorderBottom(Border.NO_BORDER));
        table.addCell(new Cell(1, 9).add(new Paragraph((demanda.getTitulo() != null) ? demanda.getTitulo() : "")
          .setTextAlignment(TextAlignment.JUSTIFIED)).setBorderTop(Border.NO_BORDER));

        table.addCell(new Cell(1, 9).add(new Paragraph("Observação:").setFont(cellFont).setFontSize(7)).setBorderBottom(Border.NO_BORDER));
        table.addCell(new Cell(1, 9).add(new Paragraph((demanda.getObservacoes() != null) ? demanda.getObservacoes() 
          : "").setTextAlignment(TextAlignment.JUSTIFIED)).setBorderTop(Border.NO_BORDER));

        doc.add(table);

        // The history table is added only for a non-empty list. If no entry has an attachment, it
        // still appears with just its title and column-heading rows.
        if ((historicos != null) && !historicos.isEmpty()) {
          // Ten columns, matching the row spans 1+3+5+1 used for date, responsible person,
          // description and revision.
          table = new Table(UnitValue.createPercentArray(new float[]{1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f}));
          table.setWidth(UnitValue.createPercentValue(99));
          table.setFont(cellFont);
          table.setFontSize(9);
  
          cell = new Cell(1, 10).add(new Paragraph("HISTÓRICO/COMUNICAÇÃO").setFont(cellFontBd)).setBorderBottom(Border.NO_BORDER)
            .setBorderLeft(Border.NO_BORDER).setBorderTop(Border.NO_BORDER).setBorderRight(Border.NO_BORDER).setPaddingTop(20f);
          cell.setTextAlignment(TextAlignment.CENTER);
          table.addCell(cell);
  
          table.addCell(new Cell(1, 1).add(new Paragraph("Data").setFontSize(7)).setTextAlignment(TextAlignment.CENTER));
          table.addCell(new Cell(1, 3).add(new Paragraph("Responsável").setFontSize(7)).setTextAlignment(TextAlignment.CENTER));
          table.addCell(new Cell(1, 5).add(new Paragraph("Descrição").setFontSize(7)).setTextAlignment(TextAlignment.CENTER));
          table.addCell(new Cell(1, 1).add(new Paragraph("Rev.").setFontSize(7)).setTextAlignment(TextAlignment.CENTER));
  
          for (DemandaHistorico img : historicos) {
  
            // apenas históricos com anexo entram no relatório
            Anexo anx = img.getAnexo();
            if (anx == null) {
              continue;
            }
  
            // Each row uses the history entry's own timestamp, formatted day/month/year.
            table.addCell(new Cell(1, 1)
                                .add(new Paragraph(dataFmt.format(img.getDatHorHistorico())).setFontSize(7))
                                .setTextAlignment(TextAlignment.CENTER));
            
  
            Usuario responsavel = img.getUsuario();
            table.addCell(new Cell(1, 3)
                                .add(new Paragraph((responsavel != null) ? responsavel.getNome() : "").setFontSize(7))
                                .setTextAlignment(TextAlignment.CENTER));
            
  
            table.addCell(new Cell(1, 5)
                                .add(new Paragraph((img.getDescricao() != null) ? img.getDescricao() : "").setFontSize(7))
                                .setTextAlignment(TextAlignment.CENTER));
  
            table.addCell(new Cell(1, 1)
                                .add(new Paragraph(img.getId().getVersao().toString()).setFontSize(7))
                                .setTextAlignment(TextAlignment.CENTER));
  
          }
          doc.add(table);
        }
        
        // Closing the document finishes the last page, which fires the EndPdfPage header and
        // footer handlers, and writes the PDF trailer; it must happen before the bytes are read.
        doc.close();
        baos.flush();

        LOG.debug("Documento finalizado, retornando stream PDF...");
    
        return baos.toByteArray();
        
      } catch (IOException ioExc) {
        // After logging, control falls through to return null, the documented result for an I/O
        // error.
        LOG.error("IOExc", ioExc);
      }

      return null;
    }

    /**
     * Carrega a logomarca da empresa a partir do diretório "img" do repositório.
     * 
     * @param idEmpresa
     * @return imagem da logomarca, ou null se o repositório ou o arquivo não existir
     * @throws IOException
     */
    private Image createLogomarca(Integer idEmpresa) throws IOException {
      
      // The repository root and the configured logo file name are both per company; the logo is
      // expected under the img folder of that root.
      String defPath = coreService.getRepoPath(idEmpresa);
      String logomarca = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_LOGOMARCA);
  
      // An empty or missing repository root means the header is built without a logo.
      if ((defPath == null) || defPath.isEmpty()) {
        return null;
      }
  
      StringBuilder logoFile = new StringBuilder();
      logoFile.append(defPath);
      logoFile.append(File.separator);
      logoFile.append("img");
      logoFile.append(File.separator);
      logoFile.append(logomarca);
      
      if (logoFile.length() == 0) {
        return null;
      }
  
      // The path joins root, img and the file name with the platform separator.
      Path path = Paths.get(logoFile.toString());
      File fileLogo = path.toFile();
      // A missing file also yields no logo instead of an exception.
      if (!fileLogo.exists()) {
        return null;
      }
  
      // The image is decoded and re-encoded so that ImageDataFactory gets bytes in a known format.
      // The format is jpg only when the full path contains "jpg": a path ending in .jpg is written
      // as jpg, while .gif or .jpeg is written as png.
      BufferedImage img = ImageIO.read(fileLogo);
      
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(img, (logoFile.toString().contains("jpg") ? "jpg" : "png"), baos);
      
      return new Image(ImageDataFactory.create(baos.toByteArray()));
    }

    /**
     * Monta a tabela do rodapé com requerente e data da solicitação.
     * 
     * @param demanda
     * @return tabela do rodapé
     * @throws IOException
     */
    private Table createTableRodape(Demanda demanda) throws IOException {

      // Twelve equal columns, split 9 and 3 between requester and date. The fixed 36-point height
      // keeps the footer inside the 79-point bottom margin that executePDF sets.
      Table table = new Table(UnitValue.createPercentArray(new float[]{1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f}));
      table.setWidth(UnitValue.createPercentValue(99));
      table.setFont(cellFont);
      table.setFontSize(8);
      table.setHeight(36);
  
      // Same label-over-value pattern as the body tables: labels lose their bottom border, values
      // lose their top border.
      table.addCell(new Cell(1, 9).add(new Paragraph("Requerente:").setFont(cellFont).setFontSize(7)).setBorderBottom(Border.NO_BORDER).setBorderRight(Border.NO_BORDER));
      table.addCell(new Cell(1, 3).add(new Paragraph("Data:").setFont(cellFont).setFontSize(7)).setBorderBottom(Border.NO_BORDER));
  
      table.addCell(new Cell(1, 9).add(new Paragraph((demanda.getRequerente() != null) ? demanda.getRequerente() : "")
                                                 .setFont(cellFont).setFontSize(7)).setBorderTop(Border.NO_BORDER).setBorderRight(Border.NO_BORDER));
  
      // The request date is formatted only when present; otherwise the cell is empty.
      table.addCell(new Cell(1, 3).add(new Paragraph((demanda.getDatHorSolicitacao() != null)
                                                                               ?  dataFmt.format(demanda.getDatHorSolicitacao()) : "")
                                                 .setFont(cellFont).setFontSize(7))
                                                 .setBorderTop(Border.NO_BORDER));
      return table;
    }
}
