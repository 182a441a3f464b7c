/*
 * Backs the screen that lists, uploads, edits, deletes and test-renders Word minute templates
 * (ModeloMinuta) for the logged-in user's company, or for every company when that company is a
 * holding. initEdit loads the filter combos and calls search, which fills the list. The prepare
 * and change methods load the area and entity combos for the company of the template being edited.
 * upload parks the chosen .docx in a temporary file that save hands to the service and then
 * deletes. executeTestModelo renders the stored template against sample data into an in-memory
 * download.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloMinuta;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.geral.TipoEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.helper.CriarMinutaHelper;
import br.com.galmetec.gesconsys.business.helper.VariavelMinuta;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.cfg.Environment;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.util.Callbacks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * View-scoped Spring component, so the list, the selected template and the pending upload file
 * live across requests of one view; destroy removes any temporary file still pending.
 */
@Component(value = "modeloMinutaMBean")
@ViewScoped
public class ModeloMinutaMBean extends BaseMBean implements Serializable
{
    private static final long serialVersionUID = -3559285351125322580L;

    private Logger logger = LoggerFactory.getLogger(ModeloMinutaMBean.class);

    @Autowired
    private CorrespondenciaService correspondenciaService;

    @Autowired
    private CadastroService cadastroService;

    @Autowired
    private CoreService coreService;

    @Autowired
    private CoreMBean coreMBean;

    private String anexoNome;

    private ModeloMinuta modelo;

    private List<Empresa> empresas;

    private List<ModeloMinuta> modelos;

    private Integer idEmpresa;

    @Autowired
    private CriarMinutaHelper criarMinutaHelper;

    private StreamedContent streamedContent;

    private Integer idArea;

    private List<EmpresaArea> areas;

    private Integer idEntidade;

    private List<EntidadeDTO> entidades;

    /**
     * Temporary copy of the .docx chosen in upload that is not yet saved; this bean owns it, and
     * limparUpload deletes it before any replacement, after a successful save, when a dialog is
     * prepared and when the bean is destroyed.
     */
    private File arquivoUpload;

    private String arquivoUploadNome;

    /**
     * Size in bytes of arquivoUpload, read from the written file; reset to 0 whenever the upload
     * is cleared.
     */
    private long arquivoUploadTamanho;

    /**
     * Company id to company sigla, rebuilt by initEdit from every company returned; getRotuloArea
     * uses it to prefix holding area labels and getSiglaEmpresa reads it for the view.
     */
    private Map<Integer, String> siglasEmpresa = new HashMap<>();

    /**
     * Message target used for errors raised inside the edit dialog, while list-level errors use a
     * null target.
     */
    private static final String MSG_DIALOGO = "dlgModelo";

    /**
     * Helpers e parciais utilizados para montar a tela
     */
    public List<VariavelMinuta.Grupo> getGruposVariaveis()
    {
        return VariavelMinuta.getGrupos();
    }

    public String getExemploDataExtenso()
    {
        return VariavelMinuta.V_DATA_MINUTA_EXTENSO.getExemplo();
    }

    // Getters/Setters
    public Logger getLogger()
    {
        return logger;
    }

    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    public String getAnexoNome()
    {
        return anexoNome;
    }

    public void setAnexoNome(String anexoNome)
    {
        this.anexoNome = anexoNome;
    }

    public ModeloMinuta getModelo()
    {
        return modelo;
    }

    public void setModelo(ModeloMinuta modelo)
    {
        this.modelo = modelo;
    }

    public List<ModeloMinuta> getModelos()
    {
        return modelos;
    }

    public void setModelos(List<ModeloMinuta> modelos)
    {
        this.modelos = modelos;
    }

    public List<Empresa> getEmpresas()
    {
        return empresas;
    }

    public void setEmpresas(List<Empresa> empresas)
    {
        this.empresas = empresas;
    }

    public Integer getIdEmpresa()
    {
        return idEmpresa;
    }

    public void setIdEmpresa(Integer idEmpresa)
    {
        this.idEmpresa = idEmpresa;
    }

    public StreamedContent getStreamedContent()
    {
        return this.streamedContent;
    }

    public Integer getIdArea()
    {
        return idArea;
    }

    public void setIdArea(Integer idArea)
    {
        this.idArea = idArea;
    }

    public List<EmpresaArea> getAreas()
    {
        return areas;
    }

    public void setAreas(List<EmpresaArea> areas)
    {
        this.areas = areas;
    }

    public Integer getIdEntidade()
    {
        return idEntidade;
    }

    public void setIdEntidade(Integer idEntidade)
    {
        this.idEntidade = idEntidade;
    }

    public List<EntidadeDTO> getEntidades()
    {
        return entidades;
    }

    public void setEntidades(List<EntidadeDTO> entidades)
    {
        this.entidades = entidades;
    }

    public String getArquivoNome()
    {
        // A pending upload takes precedence, so the dialog shows the new file's original name
        // until it is saved or cleared; otherwise it falls back to the stored template's name.
        if(arquivoUpload != null)
        {
            return arquivoUploadNome;
        }

        return modelo != null ? modelo.getNome() : null;
    }

    public String getArquivoTamanho()
    {
        if(arquivoUpload == null)
        {
            return null;
        }

        // Converts bytes to kilobytes with one decimal and grouping, e.g. 153600 bytes gives 150.0
        // KB, with separators following the default locale.
        return String.format("%,.1f KB", arquivoUploadTamanho / 1024.0);
    }

    public String getSiglaEmpresa(Integer idEmpresa)
    {
        return siglasEmpresa.get(idEmpresa);
    }

    /**
     * Indica se a empresa do usuário logado é uma holding.
     */
    public boolean isHolding()
    {
        // Compares the type of the user's company with the HOLDING code through equals, so a null
        // type code on the company fails here.
        return coreMBean.getEmpresaUser().getEmpresa().getTipoEmpresa().equals(TipoEmpresa.HOLDING.getCode());
    }

    @PostConstruct
    public void init()
    {
        logger.debug("Iniciando ModeloMinutaMBean...");
    }

    @PreDestroy
    public void destroy()
    {
        // Deletes the temporary upload when the view ends without a save, so abandoned files do
        // not remain in the temp directory.
        limparUpload();
    }

    public void initEdit()
    {
        logger.debug("Iniciando ModeloMinutaMBean(edit)...");

        Integer idEmpresa = null;
        // A holding keeps idEmpresa null, which is passed on to mean no company restriction; any
        // other company is limited to its own id.
        if(isHolding() == false)
        {
            idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
        }

        try
        {
            // Lista de empresas se vai pegar as áreas e entidades
            this.empresas = coreService.findEmpresas(null, null);

            // Para mostrar a sigla nas áreas da Holding
            this.siglasEmpresa = new HashMap<>();
            // Map is rebuilt from scratch on each call so siglas of companies no longer returned
            // do not linger.
            for(Empresa emp : this.empresas)
            {
                this.siglasEmpresa.put(emp.getId(), emp.getSigla());
            }

            this.areas = cadastroService.findAreasByEmpresa(idEmpresa, false);
            // For a holding, entities are fetched for the ids of all companies just loaded, e.g.
            // companies 1, 2 and 3 give the list [1, 2, 3].
            if(idEmpresa == null)
            {
                this.entidades = cadastroService.findEntidadesByEmpresas(this.empresas.stream().map(Empresa::getId).toList(), null);
            }
            else
            {
                this.entidades = cadastroService.findEntidadesByEmpresa(idEmpresa, null);
            }
        }
        catch(BusinessException bizExc)
        {
            addErrorMessage(null, "Erro buscando", bizExc);
            logger.error("bizExc", bizExc);
        }

        // Runs even when loading the combos failed, so the list is still filled using whatever
        // filters are set.
        this.search();
    }

    public void search()
    {
        logger.debug("Iniciando search...");

        Integer idEmpresa = null;
        // Same company restriction as initEdit: null for a holding, the user's own company
        // otherwise, combined with the optional area and entity filters.
        if(this.isHolding() == false)
        {
            idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
        }

        try
        {
            // Results are copied into a new ArrayList so the sort below works on a list owned by
            // this bean rather than on the one the service returned.
            this.modelos = new ArrayList<>(this.correspondenciaService.findModelosMinuta(idEmpresa, this.idArea, this.idEntidade));
            // Newest registration first; templates without a registration date go to the end
            // instead of causing a NullPointerException.
            this.modelos.sort(Comparator.comparing(ModeloMinuta::getDatHorCadastro, Comparator.nullsLast(Comparator.reverseOrder())));
        }
        catch(BusinessException bizExc)
        {
            addErrorMessage(null, "Erro buscando", bizExc);
            logger.error("bizExc", bizExc);
        }
    }

    public String getRotuloArea(EmpresaArea area)
    {
        String rotulo = area.getSigla() + " - " + area.getDescricao();
        // Only holdings get the company prefix, and only when the area's company is in
        // siglasEmpresa, e.g. area JUR - Jurídico of company ABC becomes ABC / JUR - Jurídico.
        if(this.isHolding() == true && this.siglasEmpresa.containsKey(area.getIdEmpresa()) == true)
        {
            rotulo = this.siglasEmpresa.get(area.getIdEmpresa()) + " / " + rotulo;
        }
        return rotulo;
    }

    public void prepareAddModelo()
    {
        logger.debug("Iniciando prepareAdd...");

        // Clears any file left from a previous dialog so it is not attached to the new template on
        // save.
        this.limparUpload();

        this.empresas = coreService.findEmpresas(null, null);
        this.modelo = new ModeloMinuta();
        // A new template defaults to the logged-in user's company, and its area and entity combos
        // are loaded for that company.
        this.modelo.setIdEmpresa(this.coreMBean.getEmpresaUser().getEmpresa().getId());
        // Carrega combos de acordo com a empresa selecionada
        this.carregarCombosEmpresa(this.modelo.getIdEmpresa());
    }

    public void prepareEditModelo()
    {
        logger.debug("Iniciando prepareEdit...");

        this.limparUpload();

        this.empresas = coreService.findEmpresas(null, null);
        // With a selected template, combos follow that template's company; without one they follow
        // the company id held in the user's company link key.
        if(this.modelo != null)
        {
            // Carrega combos de acordo com a empresa selecionada
            this.carregarCombosEmpresa(this.modelo.getIdEmpresa());
        }
        else
        {
            this.carregarCombosEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());
        }
    }

    public void onChangeEmpresa()
    {
        if(this.modelo == null)
        {
            return;
        }

        // Area and entity are cleared because they belong to the previous company's combos and
        // would not match the lists reloaded below.
        this.modelo.setIdArea(null);
        this.modelo.setIdEntidade(null);

        // Carrega combos de acordo com a empresa selecionada
        this.carregarCombosEmpresa(this.modelo.getIdEmpresa());
    }

    private void carregarCombosEmpresa(Integer idEmpresaModelo)
    {
        try
        {
            this.areas = cadastroService.findAreasByEmpresa(idEmpresaModelo, false);
            this.entidades = cadastroService.findEntidadesByEmpresa(idEmpresaModelo, null);
        }
        catch(BusinessException bizExc)
        {
            // Errors are shown inside the dialog because this runs while the add or edit dialog is
            // open.
            addErrorMessage(MSG_DIALOGO, "Erro buscando", bizExc);
            logger.error("bizExc", bizExc);
        }
    }

    public void save()
    {
        if(this.modelo == null)
        {
            return;
        }

        logger.debug("Executando Upload do modelo de minuta... ({})");

        try
        {
            // Whether the template is new must be decided before saving, since the saved template
            // returned by the service replaces this.modelo.
            boolean novo = this.modelo.getId() == null;
            // The pending temp file and its original name go with the template; both are null when
            // no new file was uploaded during this edit.
            this.modelo = correspondenciaService.saveModeloMinuta(this.modelo, coreMBean.getUsuario().getId(), this.arquivoUpload, this.arquivoUploadNome);
            // Runs only after a successful save; when saving throws, the upload is kept so the
            // user can retry without uploading again.
            this.limparUpload();
            if(novo == true)
            {
                addInfoMessage("growl", "Novo modelo", "Modelo de minuta criado com sucesso.");
            }
            else
            {
                addInfoMessage("growl", "Alterar modelo", "Modelo de minuta atualizado com sucesso.");
            }
            this.search();
        }
        catch(BusinessException bizExc)
        {
            // The template and the pending upload stay as they are, so the dialog keeps the user's
            // input.
            addErrorMessage(MSG_DIALOGO, "Erro salvando", bizExc);
            logger.error("bizExc", bizExc);
        }
    }

    private void limparUpload()
    {
        if(this.arquivoUpload != null)
        {
            try
            {
                // A failure to delete is only logged, and the fields below are reset anyway, so
                // the bean never points to a file it has given up on.
                Files.deleteIfExists(this.arquivoUpload.toPath());
            }
            catch(IOException ioExc)
            {
                logger.warn("Não foi possível remover o temporário '{}'.", this.arquivoUpload, ioExc);
            }
        }
        this.arquivoUpload = null;
        this.arquivoUploadNome = null;
        this.arquivoUploadTamanho = 0;
    }

    public String getPathFileUploadAnexo(Integer idModelo, Integer idEmpresa, String extensao)
    {
        // With no extension given, the selected template's extension is used; with neither, no
        // path can be built and null is returned.
        if(extensao == null || extensao.isEmpty())
        {
            if(this.modelo == null)
            {
                return null;
            }

            extensao = this.modelo.getExtensao();
        }

        // When validaDocumento rejects the extension, a global error message is added and null is
        // returned instead of a path.
        if(validaDocumento(extensao) == false)
        {
            addErrorMessage(null, "Anexo", "Extensão do arquivo não é válida.");
            return null;
        }

        // Builds repository/<module sigla>/MIN/<id>.<ext> under the company's repository, e.g.
        // template 12 with docx ends in MIN/12.docx; executeTestModelo reads templates from the
        // same layout.
        String pathFile = String.format("%d.%s", idModelo, extensao);

        String resourcePath = this.coreService.getRepoPath(idEmpresa);

        StringBuilder outputPath = new StringBuilder();
        outputPath.append(resourcePath).append(File.separator);
        outputPath.append(TipoModulo.CORRESPONDENCIAS.getSigla()).append(File.separator);
        outputPath.append("MIN").append(File.separator);
        outputPath.append(pathFile);

        // Troca barras invertidas por barras normais
        return outputPath.toString().replace("\\", "/");
    }

    public void upload(FileUploadEvent event)
    {
        logger.debug("Realizando upload...");

        if(event == null)
        {
            return;
        }

        // Extension is lower-cased, so Modelo.DOCX is accepted, while .doc or a name without an
        // extension is rejected.
        String fileExtension = FilenameUtils.getExtension(event.getFile().getFileName()).toLowerCase();
        if(fileExtension.equals("docx") == false)
        {
            addErrorMessage(MSG_DIALOGO, "Upload", "Formato de arquivo inválido: o modelo deve ser um arquivo Word .docx.");
            return;
        }
        // Both checks run before limparUpload, so a rejected file leaves any previously accepted
        // upload in place.
        if(event.getFile().getSize() <= 0)
        {
            addErrorMessage(MSG_DIALOGO, "Upload", "O arquivo está vazio.");
            return;
        }

        this.limparUpload();

        try
        {
            // Each upload goes to a new, uniquely named temporary file rather than to the
            // repository; the repository copy is left to saveModeloMinuta on save.
            File file = Files.createTempFile("modelo-minuta-", ".docx").toFile();
            logger.debug("Upload to destination: {}", file);
            try(FileOutputStream fos = new FileOutputStream(file))
            {
                // Writes the whole uploaded content at once; the file is closed by
                // try-with-resources before its length is read below.
                fos.write(event.getFile().getContent());
                fos.flush();
            }
            this.arquivoUpload = file;
            this.arquivoUploadNome = event.getFile().getFileName();
            // The fields are set only after the write succeeds, so an IOException leaves no
            // pending upload.
            this.arquivoUploadTamanho = file.length();
        }
        catch(IOException ioExc)
        {
            logger.error("IOExc", ioExc);
            addErrorMessage(MSG_DIALOGO, "Upload", ioExc.getMessage());
        }
    }

    public void delete()
    {
        logger.debug("Removendo o modelo...");

        if(modelo == null)
        {
            return;
        }

        try
        {
            // Deletes by the selected template's id; on failure modelo stays selected and an error
            // is shown instead.
            this.correspondenciaService.deleteModeloMinuta(this.modelo.getId());
            // Selection is cleared before refreshing so the view no longer refers to the removed
            // template.
            modelo = null;
            addInfoMessage("growl", "Excluir modelo", "Modelo de minuta excluído com sucesso.");
            this.search();
        }
        catch(BusinessException bizExc)
        {
            addErrorMessage(null, "Erro excluindo", bizExc);
            logger.error("bizExc", bizExc);
        }
    }

    /**
     * Gera uma minuta de teste a partir do modelo selecionado, com dados de exemplo.
     */
    public void executeTestModelo()
    {
        logger.debug("Testando o modelo da minuta...");

        // Reset first so a failed or skipped run never leaves the previous test document available
        // for download.
        this.streamedContent = null;

        if(this.modelo == null)
        {
            return;
        }

        Integer idEmpresa = modelo.getIdEmpresa();

        // Builds an unsaved sample correspondence filled with fixed texts and the example values
        // of VariavelMinuta, so every variable in the template has something to render.
        Correspondencia corresp = new Correspondencia();
        corresp.setEmpresa(new Empresa());
        corresp.getEmpresa().setSigla("EMP");

        corresp.getId().setIdEmpresa(this.modelo.getIdEmpresa());
        LocalDateTime aData = LocalDateTime.now();
        // The sample correspondence id is made from the current year, two-digit month and the day
        // of the month, and is reused in the temp file name and the download name.
        StringBuilder idStr = new StringBuilder();
        idStr.append(aData.getYear());
        idStr.append(String.format("%02d", aData.getMonthValue()));
        idStr.append(String.format("%04d", aData.getDayOfMonth()));
        corresp.getId().setIdCorrespondencia(Integer.valueOf(idStr.toString()));

        corresp.setDatRecebimento(LocalDate.now());

        corresp.setAssunto("Teste de Geração da Minuta");
        corresp.setNroCarta("CE TST/MNT/2025");

        corresp.setDatHorMinuta(LocalDateTime.now());
        corresp.setNroMinuta("CE TST/MNT/2025");
        corresp.setNroDocumento("Docto 2025");
        corresp.setNroProcesso("102030.99100/2025");
        corresp.setRemetente(VariavelMinuta.V_REMETENTE.getExemplo());

        corresp.setObservacao(VariavelMinuta.V_OBSERVACAO.getExemplo());
        corresp.setDatResposta(LocalDate.now());

        Usuario respResposta = new Usuario();
        respResposta.setNome(VariavelMinuta.V_RESPONSAVEL.getExemplo());
        respResposta.setCargo(VariavelMinuta.V_RESPONSAVEL_RESPOSTA_CARGO.getExemplo());
        corresp.setResponsavel(respResposta);

        SetorEntidadeResponsavel respSetor = new SetorEntidadeResponsavel();
        respSetor.setNome("Responsável do Setor");
        corresp.setResponsavelSetor(respSetor);

        Usuario respArea = new Usuario();
        respArea.setNome("Gestor - Protocolo");
        respArea.setCargo("Gestão do Contrato/Regulatório");
        corresp.setResponsavelArea(respArea);

        Entidade ett = new Entidade();
        ett.setNome("Agência Reguladora");
        ett.setEndereco("Rua Pio X, 100");
        ett.setNumeroEndereco("033");
        ett.setBairro("Centro");
        ett.setComplementoEndereco(VariavelMinuta.V_ENTIDADE_COMPLEMENTO.getExemplo());

        // Usa a primeira cidade cadastrada como exemplo
        List<Cidade> cidades = cadastroService.findCidades(null, null);
        // The city is set only when at least one city is registered; otherwise the sample entity
        // has no city.
        if(cidades != null && cidades.isEmpty() == false)
        {
            ett.setIdCidade(cidades.get(0).getId());
        }
        ett.setCep("00.999-01");
        corresp.setEntidade(ett);

        SetorEntidade ettset = new SetorEntidade();
        ettset.setSigla("GAC");
        ettset.setDescricao("Gestão e Administração do Contrato");
        ettset.setCategoria("GEACC");
        corresp.setSetor(ettset);

        try
        {
            String resourcePath = this.coreService.getRepoPath(idEmpresa);
            StringBuilder origemPath = new StringBuilder();
            origemPath.append(resourcePath).append(File.separator);
            origemPath.append(TipoModulo.CORRESPONDENCIAS.getSigla()).append(File.separator);
            origemPath.append("MIN").append(File.separator);
            // Source path repeats the layout of getPathFileUploadAnexo, using the template id and
            // stored extension, but keeps the platform separator and skips the extension check.
            origemPath.append(this.modelo.getId()).append(".").append(this.modelo.getExtensao());

            File modeloFile = new File(origemPath.toString());
            // A missing file becomes a BusinessException, reported through the BusinessException
            // handler below.
            if(modeloFile.exists() == false)
            {
                throw new BusinessException(String.format("Modelo de minuta '%s' não foi encontrado no repositório.", this.modelo.getDescricao()));
            }

            StringBuilder destinoPath = new StringBuilder();
            // The destination name is built from the fixed sigla "EMP", the date-based id and a
            // random suffix, so every test run writes to its own temporary file.
            destinoPath.append(Environment.getProperties().getProperty("java.io.tmpdir")).append(File.separator);
            destinoPath.append("Minuta-");
            destinoPath.append(corresp.getEmpresa().getSigla()).append("-");
            destinoPath.append(String.format("%d", corresp.getId().getIdCorrespondencia())).append("-").append(UUID.randomUUID()).append(".docx");

            // O conteúdo gerado é lido para a memória, e o StreamedContent abaixo cria um Stream novo a cada download.
            if(criarMinutaHelper.execute(this.modelo, corresp, origemPath.toString(), destinoPath.toString()) == true)
            {
                File docxFile = new File(destinoPath.toString());
                // The generated file is read fully into memory and then deleted, so no temporary
                // document remains after the download is prepared.
                byte[] conteudo = Files.readAllBytes(docxFile.toPath());
                Files.deleteIfExists(docxFile.toPath());
                InputStream istream = new ByteArrayInputStream(conteudo);
                UploadedFileInfo fileInfo = new UploadedFileInfo(String.format("Teste-Minuta-%d.docx", corresp.getId().getIdCorrespondencia()), "application/vnd.openxmlformats-officedocument.wordprocessingml.document", (long) conteudo.length, istream);

                // The supplier is cast to an intersection with Serializable so the content can be
                // kept in this view-scoped bean; each call opens a new stream over the same bytes,
                // so the file can be downloaded more than once.
                streamedContent = DefaultStreamedContent.builder() //
                        .contentType(fileInfo.getContentType()) //
                        .name(fileInfo.getFileName()) //
                        .contentLength(fileInfo.getSize()) //
                        .stream((Callbacks.SerializableSupplier<InputStream> & Serializable) () -> new ByteArrayInputStream(conteudo)) //
                        .build();

                // A flash message is used, so the success notice is kept through the next request.
                addFlashMessage("growl", "Minuta", "Teste de minuta gerado com sucesso.");
            }
            else
            {
                // The helper reported failure without throwing, so there is no detail to show and
                // streamedContent stays null.
                addErrorMessage(null, "Teste Minuta", "Ocorreu um erro executando o teste da minuta.");
            }
        }
        catch(IOException ioExc)
        {
            addErrorMessage(null, "Erro I/O", ioExc.getMessage());
            logger.error("ioExc", ioExc);
        }
        catch(BusinessException bizExc)
        {
            addErrorMessage(null, "Erro gerando", bizExc);
            logger.error("bizExc", bizExc);
        }
        catch(RuntimeException rtExc)
        {
            // Falha ao processar o arquivo do modelo
            addErrorMessage(null, "Erro gerando", String.format("O arquivo do modelo '%s' está vazio ou não é um .docx válido. Altere o modelo e envie o arquivo novamente.", this.modelo.getDescricao()));
            // A RuntimeException from the helper is taken as an empty or invalid template file,
            // and the user is asked to upload the template again.
            logger.error("rtExc", rtExc);
        }
    }
}
