/*
 * Fills a Word minuta template with data from one correspondence record and saves the result as a
 * new .docx file. It first builds a map from placeholder names to text values. Some values come
 * from nested objects, and the entity's city and state are looked up through the registry service.
 * It then opens the template and walks the runs of every header, body paragraph and footer. Any
 * run whose trimmed text equals a key is rewritten with the mapped value. The five-argument
 * execute sets the minuta date on the record, then delegates to the four-argument form, which does
 * all the work.
 */
package br.com.galmetec.gesconsys.business.helper;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloMinuta;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CriarMinutaHelper {

    private Logger logger = LoggerFactory.getLogger(CriarMinutaHelper.class);
    /**
     * Portuguese (Brazil) locale, so month text in the long date format comes out in Portuguese.
     */
    private static Locale ptBR = new Locale.Builder().setLanguage("pt").setRegion("BR").build(); 

    /** Data no formato dd/MM/yyyy. */
    public static final DateTimeFormatter FMT_DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy", ptBR);

    /**
     * Long-form date: day, the word "de", the abbreviated month name for ptBR, "de" again, then
     * the four-digit year.
     */
    public static final DateTimeFormatter FMT_DATA_EXTENSO = DateTimeFormatter.ofPattern("dd 'de' MMM 'de' yyyy", ptBR);

    /**
     * Used only to turn the entity's city id into a Cidade for the city and state placeholders.
     */
    @Autowired
    private CadastroService cadastroService;

    /**
     * Same as the four-argument form, with datHorMinuta as the minuta date (it is set on corresp).
     */
    public Boolean execute(ModeloMinuta modelo, Correspondencia corresp, LocalDateTime datHorMinuta, String origemPath, String destinoPath) throws FileNotFoundException, IOException {
        // This changes the caller's Correspondencia object, so the new date stays on it after the
        // call.
        corresp.setDatHorMinuta(datHorMinuta);
        return execute(modelo, corresp, origemPath, destinoPath);
    }

    /**
     * Returns true when it finishes; a missing template or an output folder that can't be created
     * raises BusinessException, and read/write errors surface as IOException.
     */
    public Boolean execute(ModeloMinuta modelo, Correspondencia corresp, String origemPath, String destinoPath) throws FileNotFoundException, IOException {
        DateTimeFormatter dtmFmt4y = FMT_DATA;
        DateTimeFormatter dtmFmtFull = FMT_DATA_EXTENSO;
        // Keys are the exact placeholder texts expected in the template; a key whose source object
        // is absent is never added, so that placeholder is left unchanged in the output.
        Map<String, String> varData = new HashMap<String, String>();
        // Both minuta date keys depend on the same date: they are either both present or both
        // absent.
        if(corresp.getDatHorMinuta() != null) {
            varData.put("V_DATA_MINUTA", dtmFmt4y.format(corresp.getDatHorMinuta()));
            varData.put("V_DATA_MINUTA_EXTENSO", dtmFmtFull.format(corresp.getDatHorMinuta()));
        }

        if(corresp.getDatResposta() != null)
            varData.put("V_DATA_RESPOSTA", dtmFmt4y.format(corresp.getDatResposta()));

        if(corresp.getDatRecebimento() != null)
            varData.put("V_DATA_RECEBIMENTO", dtmFmt4y.format(corresp.getDatRecebimento()));

        // These keys are always added even when the getter returns null, so the placeholder still
        // counts as a match.
        varData.put("V_ASSUNTO", corresp.getAssunto());
        varData.put("V_NRO_MINUTA", corresp.getNroMinuta());
        
        if(corresp.getResponsavel() != null) {
            varData.put("V_RESPONSAVEL", corresp.getResponsavel().getNome());
            varData.put("V_RESPONSAVEL_RESPOSTA_CARGO", corresp.getResponsavel().getCargo());
        }
        
        if(corresp.getEntidade() != null) {
            varData.put("V_ENTIDADE_NOME", corresp.getEntidade().getNome());
            varData.put("V_ENTIDADE_ENDERECO", corresp.getEntidade().getEndereco());
            varData.put("V_ENTIDADE_NUMERO", corresp.getEntidade().getNumeroEndereco());
            varData.put("V_ENTIDADE_COMPLEMENTO", corresp.getEntidade().getComplementoEndereco());
            varData.put("V_ENTIDADE_BAIRRO", corresp.getEntidade().getBairro());
            varData.put("V_ENTIDADE_CEP", corresp.getEntidade().getCep());

            // The city lookup needs an entity with a city id; if the id is null or the service
            // finds no city, both city and state keys are left out.
            if(corresp.getEntidade().getIdCidade() != null) {
                Cidade cidade = cadastroService.getCidadeById(corresp.getEntidade().getIdCidade());
                if(cidade != null) {
                    varData.put("V_ENTIDADE_CIDADE", cidade.getDescricao());
                    varData.put("V_ENTIDADE_UF", cidade.getUf());
                }
            }
        }

        if(corresp.getSetor() != null) {
            varData.put("V_SETOR_ENTIDADE", corresp.getSetor().getDescricao());
            varData.put("V_SETOR_ENTIDADE_SIGLA", corresp.getSetor().getSigla());
            varData.put("V_SETOR_ENTIDADE_CATEGORIA", corresp.getSetor().getCategoria());
        }

        varData.put("V_NRO_DOCUMENTO", corresp.getNroDocumento());
        varData.put("V_NRO_PROCESSO", corresp.getNroProcesso());
        varData.put("V_REMETENTE", corresp.getRemetente());
        varData.put("V_OBSERVACAO", corresp.getObservacao());
        
        if(corresp.getResponsavelArea() != null) {
            varData.put("V_RESPONSAVEL_AREA", corresp.getResponsavelArea().getNome());
            varData.put("V_RESPONSAVEL_AREA_CARGO", corresp.getResponsavelArea().getCargo());
        }
        
        if(corresp.getResponsavelSetor() != null)
            varData.put("V_RESPONSAVEL_SETOR", corresp.getResponsavelSetor().getNome());

        // The template must exist before any output work starts; the error message names the
        // template by its description, not by its path.
        File docFile = new File(origemPath.toString());
        if(!docFile.exists())
            throw new BusinessException("Modelo de Minuta '" + modelo.getDescricao() + "' não foi encontrado no repositório.");

        // mkdirs returns false if the folder appeared between the first check and the call, so the
        // second exists check keeps that case from being treated as a failure.
        File outputDir = new File(destinoPath).getParentFile();
        if(!outputDir.exists() && !outputDir.mkdirs())
            if(!outputDir.exists())
                throw new BusinessException("Impossível gerar diretório '" + destinoPath.toString() + "'.");

        // Any earlier file at the destination is removed, so each call starts from a fresh copy of
        // the template.
        File docxFile = new File(destinoPath);
        if(docxFile.exists())
            docxFile.delete();
        // The input stream is closed by try-with-resources; the XWPFDocument is closed separately
        // in the inner finally.
        try(FileInputStream fis = new FileInputStream(docFile)) {
            XWPFDocument doc = new XWPFDocument(fis);
            try(FileOutputStream out = new FileOutputStream(docxFile)) {
                for (XWPFHeader header : doc.getHeaderList()) {
                    for (XWPFParagraph paragraph : header.getParagraphs()) {
                        // An index loop is used instead of for-each because runs can be removed
                        // while the list is being scanned.
                        for (int idxRun = 0; idxRun < paragraph.getRuns().size(); idxRun++) {
                            XWPFRun run = paragraph.getRuns().get(idxRun);
                            logger.debug("xwpf.header.run=> {}", run.text());

                            StringBuilder varNameTxt = new StringBuilder();
                            String content = run.text();
                            if(content == null) {
                                // removing a run shifts the list, so restart the scan from the first run
                                paragraph.removeRun(idxRun);
                                // Setting the index to -1 makes the loop's ++ bring it back to 0.
                                idxRun = -1;
                            } else {
                                // The placeholder must be the entire run text apart from
                                // surrounding spaces: a run " V_ASSUNTO " matches, but "Ref:
                                // V_ASSUNTO", or a placeholder split across two runs, does not.
                                varNameTxt.append(content.trim());
                                if(varData.containsKey(varNameTxt.toString())) {
                                    String output = varData.get(varNameTxt.toString());
                                    // Only the run's text at position 0 is replaced, so the run
                                    // keeps its formatting.
                                    run.setText(output, 0);
                                }
                            }
                        }
                    }
                }

                // The same match-and-replace pass, applied to the document body's paragraphs.
                for (XWPFParagraph paragraph : doc.getParagraphs()) {
                    for (int idxRun = 0; idxRun < paragraph.getRuns().size(); idxRun++) {
                        XWPFRun run = paragraph.getRuns().get(idxRun);
                        logger.debug("xwpf.body.run=> {}", run.text());

                        StringBuilder varNameTxt = new StringBuilder();
                        String content = run.text();
                        if(content == null) {
                            paragraph.removeRun(idxRun);
                            // Restart from the first run, as in the header pass.
                            idxRun = -1;
                        } else {
                            varNameTxt.append(content.trim());
                            if(varData.containsKey(varNameTxt.toString())) {
                                String output = varData.get(varNameTxt.toString());
                                run.setText(output, 0);
                            }
                        }
                    }
                }

                // The same pass for footers; it shares the header's log label.
                for (XWPFFooter footer : doc.getFooterList()) {
                    for (XWPFParagraph paragraph : footer.getParagraphs()) {
                        for (int idxRun = 0; idxRun < paragraph.getRuns().size(); idxRun++) {
                            XWPFRun run = paragraph.getRuns().get(idxRun);
                            logger.debug("xwpf.header.run=> {}", run.text());

                            StringBuilder varNameTxt = new StringBuilder();
                            String content = run.text();
                            if(content == null) {
                                paragraph.removeRun(idxRun);
                                idxRun = -1;
                            } else {
                                varNameTxt.append(content.trim());
                                if(varData.containsKey(varNameTxt.toString())) {
                                    String output = varData.get(varNameTxt.toString());
                                    run.setText(output, 0);
                                }
                            }
                        }
                    }
                }

                // Saving happens only after all three passes, so a pass that fails leaves the
                // destination file empty.
                doc.write(out);
            } finally {
                // The document is closed even if writing fails, which frees the template's
                // resources.
                doc.close();
            }
        }

        return true;
    }
}
