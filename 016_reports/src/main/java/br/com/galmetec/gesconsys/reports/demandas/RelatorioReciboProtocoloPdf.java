/*
 * Builds an A4 protocol receipt for a Demanda as PDF bytes, using the iText layout API. executePDF
 * loads two Tahoma fonts from the company's GED repository into instance fields, then adds a
 * header table holding the logo from createLogomarca. After that it fills one two-column
 * label/value table section by section through the helper methods. The requester section is added
 * only when deveMostrarDadosRequerente accepts the demand, and the charge-acceptance declaration
 * only when aceitePagamento equals 1. The helpers must run after executePDF has set the font
 * fields, since every cell takes its font from them. A null demand or any failure inside the build
 * yields null instead of bytes.
 */
package br.com.galmetec.gesconsys.reports.demandas;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.ged.business.GedService;

import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;
import com.itextpdf.layout.properties.VerticalAlignment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatorioReciboProtocoloPdf {

    private static final Logger LOG = LoggerFactory.getLogger(RelatorioReciboProtocoloPdf.class);

    // Constantes para tipos de requerente
    private static final String TIPO_REQUERENTE_PF = "PF";
    /**
     * "PF" selects the natural-person labels and the CPF row; only "PJ" adds the CNPJ row, while
     * any other non-empty type still gets the legal-entity labels.
     */
    private static final String TIPO_REQUERENTE_PJ = "PJ";
    
    // Labels
    private static final String LABEL_PESSOA_FISICA = "Pessoa Física";
    private static final String LABEL_PESSOA_JURIDICA = "Pessoa Jurídica";
    
    // Tamanhos de CPF/CNPJ
    private static final int TAMANHO_CPF = 11;
    /**
     * These are the exact lengths that trigger masking; any other length, including a value that
     * already holds punctuation, is printed as given.
     */
    private static final int TAMANHO_CNPJ = 14;
    
    // Constantes para aceite de cobrança
    private static final int ACEITE_COBRANCA_SIM = 1;

    // Formatadores de data
    private static final DateTimeFormatter DATA_FMT = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * DateTimeFormatter is immutable, so one static instance serves every call; HH in the
     * date-time pattern means the 24-hour clock.
     */
    private static final DateTimeFormatter DATA_HORA_FMT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /**
     * Both services are supplied by the caller and used per company id: coreService for the
     * repository path and logo reference, gedService for the font files.
     */
    private final CoreService coreService;
    private final GedService gedService;

    /**
     * Set anew at the start of each executePDF run and read by criarCelulaComBorda and the section
     * headers, so those helpers depend on executePDF having loaded them; all calls on one instance
     * share these fields.
     */
    private PdfFont cellFont;
    private PdfFont cellFontBd;

    public RelatorioReciboProtocoloPdf(CoreService coreService, GedService gedService) {
        this.coreService = coreService;
        this.gedService = gedService;
    }

    /**
     * Returns the finished PDF bytes, or null when the demand is null or when any exception is
     * raised inside the try block, so callers must check for null instead of expecting an
     * exception.
     */
    public byte[] executePDF(Demanda demanda) {
        if (demanda == null) {
            LOG.warn("Tentativa de gerar recibo para demanda nula");
            return null;
        }

        // This line runs before the try, so a failure reading the id here is not turned into a
        // null result by the handlers below; the company id then selects the fonts, repository
        // path and logo.
        Integer idEmpresa = demanda.getId().getIdEmpresa();
        LOG.debug("Gerando recibo de protocolo para demanda {} (empresa: {})...", demanda.getId(), idEmpresa);

        try {
            // Output stays in memory; the writer feeds the PdfDocument, which feeds the layout
            // Document, and closing the outermost one flushes the other two.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PdfWriter writer = new PdfWriter(baos);
            PdfDocument pdfDocto = new PdfDocument(writer);
            pdfDocto.setDefaultPageSize(PageSize.A4);
            Document doc = new Document(pdfDocto);

            // Font files are fetched per company from the repository folder, and their paths are
            // registered under fixed aliases so createRegisteredFont can find them by name.
            File tahomaFile = gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "tahoma.ttf");
            File tahomaBdFile = gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "tahomabd.ttf");
            PdfFontFactory.register(tahomaFile.getPath(), "tahoma");
            PdfFontFactory.register(tahomaBdFile.getPath(), "tahomabd");

            // Cp1252 covers the accented Portuguese characters used in the labels, and
            // PREFER_EMBEDDED embeds the font when it can, so the receipt renders the same on
            // other machines.
            cellFont = PdfFontFactory.createRegisteredFont("tahoma", "Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
            cellFontBd = PdfFontFactory.createRegisteredFont("tahomabd", "Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);

            // Margens do documento [top, right, bottom, left]
            doc.setMargins(20f, 20f, 10f, 20f);
            
            // Tabela de cabeçalho com logomarca ajustada às margens da tabela principal
            Table headerTable = new Table(UnitValue.createPercentArray(new float[]{70f, 30f})); // 70% largura para espaço
            // The 70/30 split leaves an empty left cell so the logo sits in the right-hand 30
            // percent; the negative top margin lifts the header 5 points into the 20-point page
            // margin.
            headerTable.setWidth(UnitValue.createPercentValue(100));
            headerTable.setMarginBottom(0f);
            headerTable.setMarginTop(-5f); // Margem negativa para subir o cabeçalho
            
            // Célula vazia à esquerda (sem borda)
            Cell leftCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setHeight(35f);
            // Cells fill a row from left to right, so the empty cell must be added before the logo
            // cell.
            headerTable.addCell(leftCell);
            
            // Célula da logomarca à direita, com margens ajustadas à tabela principal
            Cell rightCell = new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setHorizontalAlignment(HorizontalAlignment.RIGHT)
                    .setVerticalAlignment(VerticalAlignment.TOP) // Alinhar ao topo
                    .setPadding(0f)
                    .setMargin(0f);
            
            // Adicionar logomarca
            Image logoImg = createLogomarca(idEmpresa);
            // createLogomarca returns null for a missing or unreadable logo; the else branch then
            // gives the right cell the same 35-point height as the left one, so the header row
            // keeps its size.
            if (logoImg != null) {
                // Almejamos 110 pontos de largura
                float originalWidth = logoImg.getImageWidth();
                float originalHeight = logoImg.getImageHeight();
                float targetWidth = 110f; // Largura desejada
                // Height uses the same factor to keep the aspect ratio; for example, a 220 x 80
                // image gives a factor of 0.5 and is drawn at 110 x 40 points.
                float scaleFactor = targetWidth / originalWidth;
                float targetHeight = originalHeight * scaleFactor;
                
                logoImg.setWidth(targetWidth);
                logoImg.setHeight(targetHeight);
                logoImg.setHorizontalAlignment(HorizontalAlignment.RIGHT);
                logoImg.setPaddingRight(0f); // Sem padding adicional
                logoImg.setMarginTop(-5f); // Margem negativa para subir
                
                rightCell.add(logoImg);
            } else {
                // Se não houver logo, garantir que a célula tenha altura para empurrar o cabeçalho
                rightCell.setHeight(35f);
            }
            
            headerTable.addCell(rightCell);
            
            doc.add(headerTable);

            // Tabela principal - usar 2 colunas para melhor layout (mesma largura do documento)
            // Primeira coluna para labels (35%), segunda para valores (65%)
            Table mainTable = new Table(UnitValue.createPercentArray(new float[]{35f, 65f}));
            // Every row in this table is either one cell spanning both columns or a label cell
            // followed by its value cell. Adding an odd number of cells within a section would
            // push every later label into the value column.
            mainTable.setWidth(UnitValue.createPercentValue(100)); // 100% da largura disponível (mesma do documento com margens)
            mainTable.setFont(cellFont);
            mainTable.setFontSize(10);
            mainTable.setHorizontalAlignment(HorizontalAlignment.CENTER);
            // The 1.5-point solid border frames the whole table, while the rows inside carry only
            // their own bottom borders.
            mainTable.setBorder(new SolidBorder(1.5f));
            mainTable.setMarginTop(10f);
            mainTable.setMarginBottom(10f);

            // Título principal (ocupa 2 colunas)
            Cell titleCell = new Cell(1, 2)
                    .add(new Paragraph("RECIBO DE PROTOCOLO DE FAIXA DE DOMÍNIO")
                            .setFont(cellFontBd)
                            .setFontSize(14)
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(new DeviceRgb(240, 240, 240))
                    .setPadding(12)
                    .setBorderBottom(new SolidBorder(1.0f));
            mainTable.addCell(titleCell);

            // Informações do protocolo (2 colunas na mesma linha)
            mainTable.addCell(criarCelulaComBorda("Nº Protocolo:", true));
            // A null protocol number or request time prints as an empty value cell instead of
            // being left out, so the label/value pair stays intact.
            mainTable.addCell(criarCelulaComBorda(demanda.getNroProtocolo() != null ? demanda.getNroProtocolo() : "", false));

            mainTable.addCell(criarCelulaComBorda("Data/Hora da Solicitação:", true));
            String dataHora = demanda.getDatHorSolicitacao() != null ? demanda.getDatHorSolicitacao().format(DATA_HORA_FMT) : "";
            mainTable.addCell(criarCelulaComBorda(dataHora, false));

            // Espaçamento
            mainTable.addCell(new Cell(1, 2).setHeight(10).setBorder(Border.NO_BORDER));

            // Seção: DADOS DO SOLICITANTE
            Cell solicitanteTitle = new Cell(1, 2)
                    .add(new Paragraph("DADOS DO SOLICITANTE")
                            .setFont(cellFontBd)
                            .setFontSize(12)
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(new DeviceRgb(245, 245, 245))
                    .setPadding(8)
                    .setBorderBottom(new SolidBorder(1.0f));
            mainTable.addCell(solicitanteTitle);

            // Always adds four cells, two label/value rows, which keeps the column pairing for the
            // next section.
            adicionarDadosSolicitanteComBorda(mainTable, demanda);

            // Espaçamento
            mainTable.addCell(new Cell(1, 2).setHeight(8).setBorder(Border.NO_BORDER));

            // Seção: DADOS DO REQUERENTE (apenas se a demanda foi aberta por outra parte)
            if (deveMostrarDadosRequerente(demanda)) {
                // Reached only when the indicator is the character '1'; otherwise this title, the
                // section rows and the trailing spacer are all skipped.
                Cell requerenteTitle = new Cell(1, 2)
                        .add(new Paragraph("DADOS DO REQUERENTE")
                                .setFont(cellFontBd)
                                .setFontSize(12)
                                .setTextAlignment(TextAlignment.CENTER))
                        .setBackgroundColor(new DeviceRgb(245, 245, 245))
                        .setPadding(8)
                        .setBorderBottom(new SolidBorder(1.0f));
                mainTable.addCell(requerenteTitle);

                // Adds three, two or one label/value rows, depending on the requester type.
                adicionarDadosRequerenteComBorda(mainTable, demanda);

                // Espaçamento
                mainTable.addCell(new Cell(1, 2).setHeight(8).setBorder(Border.NO_BORDER));
            }

            // Seção: DADOS DA DEMANDA
            Cell demandaTitle = new Cell(1, 2)
                    .add(new Paragraph("DADOS DA DEMANDA")
                            .setFont(cellFontBd)
                            .setFontSize(12)
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(new DeviceRgb(245, 245, 245))
                    .setPadding(8)
                    .setBorderBottom(new SolidBorder(1.0f));
            mainTable.addCell(demandaTitle);

            adicionarDadosDemandaComBorda(mainTable, demanda);

            // CAMPO: DECLARAÇÃO DE ACEITE DE COBRANÇA (só aparece se aceitePagamento == 1)
            if (demanda.getAceitePagamento() != null && demanda.getAceitePagamento() == ACEITE_COBRANCA_SIM) {
                // Espaçamento
                mainTable.addCell(new Cell(1, 2).setHeight(12).setBorder(Border.NO_BORDER));

                // Seção de título para a declaração
                Cell declaracaoTitle = new Cell(1, 2)
                        .add(new Paragraph("DECLARAÇÃO DE ACEITE DE COBRANÇA")
                                .setFont(cellFontBd)
                                .setFontSize(12)
                                .setTextAlignment(TextAlignment.CENTER))
                        .setBackgroundColor(new DeviceRgb(245, 245, 245))
                        .setPadding(8)
                        .setBorderBottom(new SolidBorder(1.0f));
                // The enclosing condition tests for null first, so comparing aceitePagamento with
                // the int constant never unboxes a null; any value other than 1 leaves out this
                // whole block.
                mainTable.addCell(declaracaoTitle);

                // Texto da declaração (ocupa 2 colunas)
                String declaracao = "Declaro estar ciente sobre a possibilidade de cobrança para análise desta demanda pela Concessionária Rodovia Modelo.";
                Cell declaracaoCell = new Cell(1, 2)
                        .add(new Paragraph(declaracao)
                                .setFont(cellFont)
                                .setFontSize(10)
                                .setTextAlignment(TextAlignment.JUSTIFIED))
                        .setPadding(12);
                // The declaration spans both columns, so it forms one full row and leaves the
                // pairing unchanged.
                mainTable.addCell(declaracaoCell);
            }

            doc.add(mainTable);
            // Closing the document finalizes the PDF and flushes it into the buffer; reading baos
            // before this would give an incomplete file.
            doc.close();

            return baos.toByteArray();

        } catch (IOException ioExc) {
            // I/O errors, such as reading a font file or re-encoding the logo, are logged with
            // their stack trace and turned into a null result.
            LOG.error("Erro de I/O ao gerar recibo de protocolo PDF para demanda {}", 
                    demanda != null ? demanda.getId() : "null", ioExc);
            return null;
        } catch (Exception e) {
            // Any other exception is logged the same way and also yields null, so no exception
            // escapes from the try block.
            LOG.error("Erro inesperado ao gerar recibo de protocolo PDF para demanda {}", 
                    demanda != null ? demanda.getId() : "null", e);
            return null;
        }
    }

    /**
     * Returns null, meaning no logo, when the repository path is null or empty, the file does not
     * exist or it cannot be read as an image, so the receipt is still made without the logo.
     */
    private Image createLogomarca(Integer idEmpresa) throws IOException {
        // Both values come from company-level configuration; the reference value is cast to
        // String, and a non-String value would raise ClassCastException, which executePDF catches
        // and turns into a null receipt.
        String defPath = coreService.getRepoPath(idEmpresa);
        String logomarca = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_LOGOMARCA);

        if (defPath == null || defPath.isEmpty()) {
            return null;
        }

        StringBuilder logoFile = new StringBuilder();
        // Builds the path as repository path, then "img", then the logo name, joined with the
        // platform separator.
        logoFile.append(defPath).append(File.separator).append("img").append(File.separator).append(logomarca);

        if (logoFile.length() == 0) {
            return null;
        }

        Path path = Paths.get(logoFile.toString());
        File fileLogo = path.toFile();

        // A missing file means no logo, not an error.
        if (!fileLogo.exists()) {
            return null;
        }

        BufferedImage img;
        try {
            // ImageIO.read returns null when no installed reader can decode the file, and the next
            // check treats that as no logo.
            img = ImageIO.read(fileLogo);
        } catch (IOException ioExc) {
            LOG.error("Erro ao ler a logomarca {}", fileLogo, ioExc);
            return null;
        }
        if (img == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The image is re-encoded before iText reads it: JPEG when the full path contains "jpg"
        // anywhere, PNG otherwise. A write failure is an IOException thrown to executePDF, which
        // then returns null for the whole receipt.
        ImageIO.write(img, logoFile.toString().contains("jpg") ? "jpg" : "png", baos);

        // The encoded bytes become iText image data; executePDF sizes and aligns the result.
        return new Image(ImageDataFactory.create(baos.toByteArray()));
    }

    /**
     * True only for the character '1'; null or any other character hides the requester section.
     */
    private boolean deveMostrarDadosRequerente(Demanda demanda) {
        Character indAberturaOutraParte = demanda.getIndAberturaOutraParte();
        return indAberturaOutraParte != null && (
            indAberturaOutraParte == '1' || 
            indAberturaOutraParte.equals('1')
        );
    }

    /**
     * Reads name and email from the demand's user; a null user or a null field prints an empty
     * value, and both rows are always added.
     */
    private void adicionarDadosSolicitanteComBorda(Table table, Demanda demanda) {
        // Nome Completo
        table.addCell(criarCelulaComBorda("Nome Completo:", true));
        String nomeSolicitante = "";
        if (demanda.getUsuario() != null && demanda.getUsuario().getNome() != null) {
            nomeSolicitante = demanda.getUsuario().getNome();
        }
        table.addCell(criarCelulaComBorda(nomeSolicitante, false));
        
        // E-mail
        table.addCell(criarCelulaComBorda("E-mail:", true));
        String emailSolicitante = "";
        if (demanda.getUsuario() != null && demanda.getUsuario().getEmail() != null) {
            emailSolicitante = demanda.getUsuario().getEmail();
        }
        table.addCell(criarCelulaComBorda(emailSolicitante, false));
    }

    private void adicionarDadosRequerenteComBorda(Table table, Demanda demanda) {
        // The type selects one of three layouts. "PF" gives type, full name and formatted CPF, and
        // "PJ" gives type, company name and formatted CNPJ. Any other non-empty value gives type
        // and company name with no document row; for example, "XX" prints Pessoa Jurídica and
        // Razão Social but no CNPJ.
        String tipoRequerente = demanda.getTipoRequerente();
        
        if (tipoRequerente != null && !tipoRequerente.isEmpty()) {
            // Tipo
            table.addCell(criarCelulaComBorda("Tipo:", true));
            String tipoLabel = TIPO_REQUERENTE_PF.equals(tipoRequerente) ? LABEL_PESSOA_FISICA : LABEL_PESSOA_JURIDICA;
            table.addCell(criarCelulaComBorda(tipoLabel, false));
            
            // Nome/Razão Social
            table.addCell(criarCelulaComBorda(TIPO_REQUERENTE_PF.equals(tipoRequerente) ? "Nome Completo:" : "Razão Social:", true));
            // getValorSeguro turns a null requester name into an empty value cell.
            String nome = getValorSeguro(demanda.getRequerente());
            table.addCell(criarCelulaComBorda(nome, false));
            
            // CPF ou CNPJ
            if (TIPO_REQUERENTE_PF.equals(tipoRequerente)) {
                table.addCell(criarCelulaComBorda("CPF:", true));
                // getValorSeguro runs first, so the formatter never receives null; an 11-character
                // value such as 12345678901 prints as 123.456.789-01.
                String cpf = formatarCPF(getValorSeguro(demanda.getCpfRequerente()));
                table.addCell(criarCelulaComBorda(cpf, false));
            } else if (TIPO_REQUERENTE_PJ.equals(tipoRequerente)) {
                table.addCell(criarCelulaComBorda("CNPJ:", true));
                // A 14-character value such as 12345678000195 prints as 12.345.678/0001-95; other
                // lengths print unchanged.
                String cnpj = formatarCNPJ(getValorSeguro(demanda.getCnpjRequerente()));
                table.addCell(criarCelulaComBorda(cnpj, false));
            }
        } else {
            // Se não houver tipo específico, mostrar apenas o nome
            table.addCell(criarCelulaComBorda("Nome:", true));
            String nome = getValorSeguro(demanda.getRequerente());
            // With no type, an empty requester name falls back to the name of the demand's user;
            // if both are missing, the value cell stays empty.
            if (nome.isEmpty() && demanda.getUsuario() != null && demanda.getUsuario().getNome() != null) {
                nome = demanda.getUsuario().getNome();
            }
            table.addCell(criarCelulaComBorda(nome, false));
        }
    }

    private void adicionarDadosDemandaComBorda(Table table, Demanda demanda) {
        // Título
        table.addCell(criarCelulaComBorda("Título:", true));
        // The title row is always added, empty when the title is null; each following row appears
        // only when its object is present.
        table.addCell(criarCelulaComBorda(getValorSeguro(demanda.getTitulo()), false));
        
        // Objetivo
        if (demanda.getObjetivo() != null) {
            table.addCell(criarCelulaComBorda("Objetivo:", true));
            // Only the object is checked for null; its description is passed to the cell as it is.
            table.addCell(criarCelulaComBorda(demanda.getObjetivo().getDescricao(), false));
        }
        
        // Tipo
        if (demanda.getTipo() != null) {
            table.addCell(criarCelulaComBorda("Tipo:", true));
            table.addCell(criarCelulaComBorda(demanda.getTipo().getDescricao(), false));
        }
        
        // Rodovia
        if (demanda.getRodovia() != null) {
            table.addCell(criarCelulaComBorda("Rodovia:", true));
            table.addCell(criarCelulaComBorda(demanda.getRodovia().getDescricaoCompleta(), false));
        }
        
        // Cidade
        if (demanda.getCidade() != null) {
            table.addCell(criarCelulaComBorda("Cidade:", true));
            table.addCell(criarCelulaComBorda(demanda.getCidade().getDescricao(), false));
        }
        
        // Observações
        String observacoes = getValorSeguro(demanda.getObservacoes());
        if (!observacoes.isEmpty()) {
            table.addCell(criarCelulaComBorda("Observações:", true));
            table.addCell(criarCelulaComBorda(observacoes, false));
        }
    }

    /**
     * Cria uma célula com borda visível para melhor organização visual.
     * Labels têm fundo claro e valores têm fundo branco, ambos com borda inferior.
     * 
     * @param texto Texto a ser exibido na célula
     * @param isLabel Se true, formata como label (negrito, fundo claro); se false, formata como valor
     * @return Cell configurada com borda
     */
    private Cell criarCelulaComBorda(String texto, boolean isLabel) {
        // Fonts come from the instance fields set in executePDF. Labels use bold 10 point and
        // values regular 11 point, and every cell gets padding 8 and a 0.5-point bottom rule.
        Cell cell = new Cell()
                .add(new Paragraph(texto)
                        .setFont(isLabel ? cellFontBd : cellFont)
                        .setFontSize(isLabel ? 10 : 11))
                .setPadding(8)
                .setBorderBottom(new SolidBorder(0.5f));
        
        // Labels têm fundo ligeiramente diferente para destaque
        if (isLabel) {
            cell.setBackgroundColor(new DeviceRgb(250, 250, 250));
        }
        
        return cell;
    }

    /**
     * Retorna o valor seguro, tratando null como string vazia.
     * 
     * @param valor Valor a ser verificado
     * @return String não nula
     */
    private String getValorSeguro(String valor) {
        return valor != null ? valor : "";
    }

    /**
     * Formata CPF com pontos e hífen para melhor legibilidade.
     * 
     * @param cpf CPF sem formatação (11 dígitos)
     * @return CPF formatado ou string original se não tiver 11 dígitos
     */
    private String formatarCPF(String cpf) {
        // Only the length is checked, not whether the characters are digits; the string is split
        // into groups of 3, 3, 3 and 2 for the mask.
        if (cpf != null && cpf.length() == TAMANHO_CPF) {
            return String.format("%s.%s.%s-%s", 
                cpf.substring(0, 3), 
                cpf.substring(3, 6), 
                cpf.substring(6, 9), 
                cpf.substring(9, 11));
        }
        return cpf;
    }

    /**
     * Formata CNPJ com pontos, barra e hífen para melhor legibilidade.
     * 
     * @param cnpj CNPJ sem formatação (14 dígitos)
     * @return CNPJ formatado ou string original se não tiver 14 dígitos
     */
    private String formatarCNPJ(String cnpj) {
        // Split into groups of 2, 3, 3, 4 and 2; a CNPJ that already carries punctuation is 18
        // characters long and is returned as it is.
        if (cnpj != null && cnpj.length() == TAMANHO_CNPJ) {
            return String.format("%s.%s.%s/%s-%s", 
                cnpj.substring(0, 2), 
                cnpj.substring(2, 5), 
                cnpj.substring(5, 8), 
                cnpj.substring(8, 12), 
                cnpj.substring(12, 14));
        }
        return cnpj;
    }
}
