package br.com.galmetec.gesconsys.actions.demanda.federacao;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.federacao.CidadeFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.CombosFaixaDominioDTO;
import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioResumoDTO;
import br.com.galmetec.gesconsys.beans.federacao.FiltroFaixaDominioFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.ItemComboDTO;
import br.com.galmetec.gesconsys.beans.federacao.ObjetivoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.PaginaFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.RodoviaFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.StatusFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.TipoFederadoDTO;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.helper.federacao.FederacaoApiClient;
import br.com.galmetec.gesconsys.business.helper.federacao.FederacaoIndisponivelException;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Bean de tela da listagem federada de Faixa de Domínio.
 *
 * <p>Os combos dos filtros (áreas, objetivos, tipos, status, cidades, rodovias) são
 * carregados via {@link FederacaoApiClient#combos}. A listagem é lazy e delega ao
 * carregador o envio dos filtros/paginação à consulta federada, com a empresa da
 * sessão e o login do usuário.</p>
 */
@Component("consultaFaixaDominioFederadaMBean")
@ViewScoped
public class ConsultaFaixaDominioFederadaMBean extends BaseMBean implements Serializable,
        LazyDataModelFaixaFederada.Carregador {

    private static final long serialVersionUID = -8064330451143612012L;
    private static final Logger logger = LoggerFactory.getLogger(ConsultaFaixaDominioFederadaMBean.class);

    /**
     * The client field is transient, so it is left out when the view-scoped bean is serialized.
     */
    @Autowired
    private transient FederacaoApiClient federacaoApiClient; // cliente da federação
    @Autowired
    private CoreMBean coreMBean; // usuário logado e permissões

    /** Empresa da sessão — resolvida uma vez no {@code @PostConstruct}. */
    private Integer idEmpresa;
    /** {@code true} quando a origem está indisponível. */
    private boolean indisponivel;
    /** Marca que a busca já foi acionada. */
    private boolean pesquisou;

    // filtros
    private String pesquisa;
    private LocalDate datInicial;
    private LocalDate datFinal;
    private List<Integer> selectedAreas;
    private List<Integer> selectedObjetivos;
    private List<Integer> selectedTipos;
    private List<Integer> selectedStatus;
    private List<Integer> selectedCidades;
    private List<Integer> selectedRodovias;
    private Boolean somenteMinhas;

    // combos remotos e dados
    private CombosFaixaDominioDTO combos; // opções dos filtros carregadas da federação
    private LazyDataModelFaixaFederada faixasDominios; // listagem lazy federada
    private FaixaDominioResumoDTO faixaDominio; // linha selecionada na grade
    private StreamedContent downloadFile; // arquivo gerado para download (PrimeFaces)

    /**
     * Inicialização após a injeção: resolve a empresa da sessão, cria a listagem
     * lazy e carrega os combos remotos.
     */
    @PostConstruct
    public void init() {
        logger.debug("Iniciando ConsultaFaixaDominioFederadaMBean...");
        // Resolved once per view; a change of the session's company is not seen until a new view
        // is created.
        idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
        faixasDominios = new LazyDataModelFaixaFederada(this);
        carregarCombos();
    }

    /**
     * Carrega os combos da consulta federada (tolerante à origem indisponível).
     * Reutilizado na inicialização e na pesquisa, se a carga inicial falhou.
     */
    private void carregarCombos() {
        try {
            combos = federacaoApiClient.combos(idEmpresa, loginUsuario());
            indisponivel = false;
        } catch (FederacaoIndisponivelException indispExc) {
            indisponivel = true;
            logger.warn("Consulta federada: origem indisponível ao carregar combos (empresa={}).", idEmpresa);
        } catch (BusinessException bizExc) {
            // A business error while loading options also counts as unavailable. combos keeps its
            // previous value, which is null on the first load.
            indisponivel = true;
            addErrorMessage(null, "Faixa de Domínio", bizExc);
        }
    }

    // ---- carregador lazy (LazyDataModelFaixaFederada.Carregador) ----

    /**
     * Traduz a página solicitada pela grid lazy em uma consulta federada.
     * Antes da primeira busca retorna {@code null} para que a grade fique vazia.
     */
    @Override
    public PaginaFederadaDTO<FaixaDominioResumoDTO> carregar(int primeiro, int tamanho, String ordenarPor,
            boolean descendente) {
        // Until search() sets pesquisou, no remote call is made and the lazy model gets null, so
        // the grid opens empty.
        if (!pesquisou) {
            return null; // grade vazia até a primeira pesquisa
        }
        // Converts the grid's row offset into a zero-based page number: primeiro 40 with tamanho
        // 20 gives page 2. Math.max stops a size of 0 from dividing by zero, and the page then
        // equals the offset.
        int pagina = primeiro / Math.max(tamanho, 1);
        // Uses the same filter fields as filtroAtual(), plus paging and sort. The last argument is
        // null because this screen has no public-visibility filter. A new filter must go into both
        // builders.
        FiltroFaixaDominioFederadaDTO filtro = new FiltroFaixaDominioFederadaDTO(pesquisa, selectedAreas,
                selectedObjetivos, selectedTipos, selectedStatus, selectedCidades, selectedRodovias, null, datInicial,
                datFinal, somenteMinhas, pagina, tamanho, ordenarPor, descendente, null);
        try {
            PaginaFederadaDTO<FaixaDominioResumoDTO> resultado = federacaoApiClient.consultar(idEmpresa, loginUsuario(),
                    filtro);
            // A page that loads clears a flag set by an earlier failure, so the screen leaves the
            // unavailable state once the source answers again.
            indisponivel = false;
            return resultado;
        } catch (FederacaoIndisponivelException indispExc) {
            indisponivel = true;
            logger.warn("Consulta federada: origem indisponível na listagem (empresa={}).", idEmpresa);
            return null;
        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Faixa de Domínio", bizExc);
            return null;
        }
    }

    /**
     * Aciona a pesquisa, recarregando os combos se a carga inicial falhou.
     */
    public void search() {
        pesquisou = true;
        // combos stays null after a failed load, so each search retries loading the options. After
        // a success they are never reloaded. Search does not query by itself; the grid queries
        // through carregar on its next load.
        if (combos == null) {
            carregarCombos(); // recupera a origem se a carga inicial falhou
        }
    }

    /** Limpa todos os filtros, a marca de pesquisa e a seleção. */
    public void clearFilters() {
        pesquisa = null;
        datInicial = null;
        datFinal = null;
        selectedAreas = null;
        selectedObjetivos = null;
        selectedTipos = null;
        selectedStatus = null;
        selectedCidades = null;
        selectedRodovias = null;
        somenteMinhas = null;
        // Resetting pesquisou makes carregar return null again, so the grid stays empty until the
        // next search.
        pesquisou = false;
        faixaDominio = null;
    }

    /**
     * Vai para o formulário da faixa selecionada, passando o {@code handle}
     * como parâmetro de navegação. Exige um registro selecionado.
     */
    public String abrirDetalhe() {
        if (faixaDominio == null) {
            addErrorMessage(null, "Faixa de Domínio", "Selecione um registro para visualizar.");
            return null; // permanece na tela de consulta
        }
        // The handle goes as a query parameter. faces-redirect makes the browser request the form
        // anew, which leaves this view.
        return "faixaDominioFederadaEdit.faces?faces-redirect=true&handle=" + faixaDominio.handle();
    }

    /**
     * Exclui a faixa de domínio selecionada via federação e recria a grade.
     * Falhas permanecem na tela com mensagem de erro.
     */
    public void excluir() {
        if (faixaDominio == null) {
            addErrorMessage(null, "Faixa de Domínio", "Selecione um registro para excluir.");
            return;
        }
        try {
            federacaoApiClient.excluirFaixa(idEmpresa, loginUsuario(), faixaDominio.handle());
            addFlashMessage("growl", "Excluir", "Faixa de Domínio excluída.");
            // The selection is cleared and a new lazy model replaces the old one, so the grid
            // stops showing the deleted row. On failure both stay as they were.
            faixaDominio = null;
            faixasDominios = new LazyDataModelFaixaFederada(this); // recarrega a grade
        } catch (FederacaoIndisponivelException indispExc) {
            addErrorMessage(null, "Excluir", "O serviço está temporariamente indisponível.");
        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Excluir", bizExc);
        }
    }

    /** Exporta a lista filtrada em XLS. */
    public void exportXLS() {
        exportar("XLS", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
    }

    /** Exporta a lista filtrada em PDF. */
    public void exportPDF() {
        exportar("PDF", "application/pdf", "pdf");
    }

    /**
     * Obtém o arquivo exportado via federação e prepara o download. Sem registros
     * ou em caso de falha, exibe mensagem de erro.
     */
    private void exportar(String formato, String contentType, String extensao) {
        try {
            // Export does not check pesquisou; it sends the current filter values even if no
            // search was made.
            byte[] conteudo = federacaoApiClient.exportar(idEmpresa, loginUsuario(), filtroAtual(), formato, null);
            // A null or zero-length response counts as no records, and no download is prepared.
            // downloadFile keeps any earlier file.
            if (conteudo == null || conteudo.length == 0) {
                addErrorMessage(null, "Exportar", "Nenhum registro para exportar.");
                return;
            }
            // The supplier opens a new stream over the same array on each call, so the download
            // can be read more than once. The length is taken from the array.
            downloadFile = DefaultStreamedContent.builder().contentType(contentType)
                    .name("Listagem de Faixa de Dominio." + extensao).contentLength((long) conteudo.length)
                    .stream(() -> new ByteArrayInputStream(conteudo)).build();
        } catch (FederacaoIndisponivelException indispExc) {
            addErrorMessage(null, "Exportar", "O serviço está temporariamente indisponível.");
        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Exportar", bizExc);
        }
    }

    /**
     * Monta o filtro atual, sem paginação nem ordenação, para o export federado.
     */
    private FiltroFaixaDominioFederadaDTO filtroAtual() {
        // Page, size, sort field, direction and the visibility filter are null, so the export
        // covers the whole filtered list, not just the visible page.
        return new FiltroFaixaDominioFederadaDTO(pesquisa, selectedAreas, selectedObjetivos, selectedTipos,
                selectedStatus, selectedCidades, selectedRodovias, null, datInicial, datFinal, somenteMinhas, null,
                null, null, null, null);
    }

    /** Arquivo gerado para download. */
    public StreamedContent getDownloadFile() {
        return downloadFile;
    }

    // ---- permissões ----

    /** Permite incluir faixa de domínio. */
    public boolean isPodeAdicionar() {
        // The permission is checked by its exact name, so renaming it in the access setup turns
        // this check off.
        return coreMBean.hasPermissaoAcesso("Faixa de Domínio Integrada - Adicionar demanda");
    }

    /** Permite excluir faixa de domínio. */
    public boolean isPodeRemover() {
        return coreMBean.hasPermissaoAcesso("Faixa de Domínio Integrada - Remover demanda");
    }

    /** Login do usuário da sessão, ou {@code null} se não houver usuário. */
    private String loginUsuario() {
        Usuario usuario = coreMBean.getUsuario();
        // With no user in the session, null is sent as the login on every federation call.
        return usuario != null ? usuario.getLogin() : null;
    }

    // ---- cascata de tipos ----

    /**
     * Ao selecionar objetivo(s), os tipos ficam restritos aos vinculados a eles.
     * Sem objetivo selecionado, todos os tipos são oferecidos.
     */
    public List<TipoFederadoDTO> getTiposFiltrados() {
        if (combos == null) {
            return List.of(); // sem origem, sem opções
        }
        if (selectedObjetivos == null || selectedObjetivos.isEmpty()) {
            return combos.tipos(); // sem restrição por objetivo
        }
        // When objectives are selected, this drops types with no objective and types of unselected
        // objectives. The result is a new unmodifiable list.
        return combos.tipos().stream()
                .filter(tipo -> tipo.idObjetivo() != null && selectedObjetivos.contains(tipo.idObjetivo())).toList();
    }

    // ---- acessores dos combos remotos para a tela ----

    public List<ItemComboDTO> getAreas() {
        return combos != null ? combos.areas() : List.of();
    }

    public List<ObjetivoFederadoDTO> getObjetivos() {
        return combos != null ? combos.objetivos() : List.of();
    }

    public List<StatusFederadoDTO> getStatus() {
        return combos != null ? combos.status() : List.of();
    }

    public List<CidadeFederadaDTO> getCidades() {
        return combos != null ? combos.cidades() : List.of();
    }

    public List<RodoviaFederadaDTO> getRodovias() {
        return combos != null ? combos.rodovias() : List.of();
    }

    public boolean isIndisponivel() {
        return indisponivel;
    }

    public boolean isPesquisou() {
        return pesquisou;
    }

    // ---- bindings da tela ----

    public LazyDataModelFaixaFederada getFaixasDominios() {
        return faixasDominios;
    }

    public FaixaDominioResumoDTO getFaixaDominio() {
        return faixaDominio;
    }

    public void setFaixaDominio(FaixaDominioResumoDTO faixaDominio) {
        this.faixaDominio = faixaDominio;
    }

    public String getPesquisa() {
        return pesquisa;
    }

    public void setPesquisa(String pesquisa) {
        this.pesquisa = pesquisa;
    }

    public LocalDate getDatInicial() {
        return datInicial;
    }

    public void setDatInicial(LocalDate datInicial) {
        this.datInicial = datInicial;
    }

    public LocalDate getDatFinal() {
        return datFinal;
    }

    public void setDatFinal(LocalDate datFinal) {
        this.datFinal = datFinal;
    }

    public List<Integer> getSelectedAreas() {
        return selectedAreas;
    }

    public void setSelectedAreas(List<Integer> selectedAreas) {
        this.selectedAreas = selectedAreas;
    }

    public List<Integer> getSelectedObjetivos() {
        return selectedObjetivos;
    }

    public void setSelectedObjetivos(List<Integer> selectedObjetivos) {
        this.selectedObjetivos = selectedObjetivos;
    }

    public List<Integer> getSelectedTipos() {
        return selectedTipos;
    }

    public void setSelectedTipos(List<Integer> selectedTipos) {
        this.selectedTipos = selectedTipos;
    }

    public List<Integer> getSelectedStatus() {
        return selectedStatus;
    }

    public void setSelectedStatus(List<Integer> selectedStatus) {
        this.selectedStatus = selectedStatus;
    }

    public List<Integer> getSelectedCidades() {
        return selectedCidades;
    }

    public void setSelectedCidades(List<Integer> selectedCidades) {
        this.selectedCidades = selectedCidades;
    }

    public List<Integer> getSelectedRodovias() {
        return selectedRodovias;
    }

    public void setSelectedRodovias(List<Integer> selectedRodovias) {
        this.selectedRodovias = selectedRodovias;
    }

    public Boolean getSomenteMinhas() {
        return somenteMinhas;
    }

    public void setSomenteMinhas(Boolean somenteMinhas) {
        this.somenteMinhas = somenteMinhas;
    }
}
