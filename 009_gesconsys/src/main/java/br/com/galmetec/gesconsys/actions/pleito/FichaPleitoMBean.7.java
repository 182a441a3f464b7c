package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaCronograma;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaRevisaoVO;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleitoVO;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoArquivo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudoAnexo;
import br.com.galmetec.gesconsys.beans.pleito.PrioridadePleito;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.ExclusaoLote;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.SelecaoAnexos;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.view.ViewScoped;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "fichaPleitoMBean")
@ViewScoped
public class FichaPleitoMBean extends BaseMBean implements Serializable {

	private Logger logger = LoggerFactory.getLogger(FichaPleitoMBean.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private GedService gedService;

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private CoreMBean coreMBean;

	private Pleito pleito;
	private Integer idPleito;
	private Integer idEmpresa;
	private Empresa empresaFicha;
	private Integer idRevisao;
	private CaracteristicaRevisaoVO selecaoCaracteristica;
	private List<HistoricoPleito> historicos;
	private List<PleitoArquivo> arquivos;
	private final SelecaoAnexos selecaoArquivos = new SelecaoAnexos();
	private final SelecaoAnexos selecaoEstudoAnexos = new SelecaoAnexos();
	private HistoricoPleito historico;
	private List<PrioridadePleito> prioridades;
	private RevisaoPleito revisao;
	private Boolean acessoExterno;
	private Boolean reordenaHist;
	private BigDecimal totalCronograma;
	private List<HistoricoPleitoVO> historicosVO;
	private HistoricoPleitoVO historicoVO;
	private PleitoEstudo pleitoEstudo;

	private Boolean visaoBasica;

	private List<PleitoEstudoAnexo> pleitoEstudoAnexos;
	private PleitoEstudoAnexo pleitoEstudoAnexo;
	private Anexo anexoCaracteristica;
	private List<Anexo> anexosCaracteristica;

	/**
	 * Selects the history entry whose seqView matches the "seqHistorico" request parameter. When
	 * the parameter is absent, nothing matches and an error message is shown.
	 */
	public void viewUploadedFile(ActionEvent evt) {
		logger.debug("Visualizando upload =" + evt.toString());

		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		Integer seqHistorico = null;

		if (params.containsKey("seqHistorico"))
			seqHistorico = Integer.valueOf(params.get("seqHistorico"));

		// Cleared first so a failed lookup never leaves the previously viewed entry selected.
		this.historicoVO = null;

		if (historicosVO != null && !historicosVO.isEmpty()) {
			for (HistoricoPleitoVO itemHist : historicosVO) {
				if (itemHist.getSeqView().equals(seqHistorico)) {
					this.historicoVO = itemHist;
					break;
				}
			}
		}

		if (this.historicoVO == null)
			addErrorMessage(null, "Histórico", "Impossível encontrar o histórico");

	}

	/**
	 * Same lookup as viewUploadedFile, matched on the persisted sequence from the "seqArquivo"
	 * parameter.
	 */
	public void viewUploadedFileArquivo(ActionEvent evt) {
		logger.debug("Visualizando arquivo pleito=" + evt.toString());

		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		Integer seqArquivo = null;

		if (params.containsKey("seqArquivo"))
			seqArquivo = Integer.valueOf(params.get("seqArquivo"));

		this.pleitoArquivo = null;

		if (arquivos != null && !arquivos.isEmpty()) {
			for (PleitoArquivo itemArq : arquivos) {
				if (itemArq.getId().getSequencia().equals(seqArquivo)) {
					this.pleitoArquivo = itemArq;
					break;
				}
			}
		}

		if (this.pleitoArquivo == null)
			addErrorMessage(null, "Arquivo", "Impossível encontrar o arquivo");

	}

	/**
	 * Wraps the characteristic attachment in a new PleitoArquivo, replacing any earlier file
	 * selection, so pleitoArquivo points at it.
	 */
	public void viewUploadedFileArquivoCarac(Anexo anexoCaracteristica) {

		if (anexoCaracteristica == null) {
			addErrorMessage(null, "Arquivo", "Impossível encontrar o arquivo");
			return;
		}

		logger.debug("viewUploadedFileArquivoCarac: {}" + anexoCaracteristica.getNome());

		this.pleitoArquivo = new PleitoArquivo();
		this.pleitoArquivo.setAnexo(anexoCaracteristica);

	}

	public void visualizarInfoArquivo() {

		logger.debug("visualizando detalhes do arquivo ...");
		if (this.pleitoArquivo == null) {
			addErrorMessage(null, "Erro Arquivo", "Arquivo para alterar não definido.");
			return;
		}

	}

	/**
	 * Cria um arquivo chamando o servico.
	 */
	public void addArquivo() {

		// With no current file this returns silently. A file without an idAnexo from the upload is
		// rejected with a message.
		if (this.pleitoArquivo == null) {
			return;
		}

		// Estabelece arquivo do upload.
		if (this.pleitoArquivo.getIdAnexo() == null) {
			addErrorMessage("msgAnexoArq", "Erro Arquivo", "Arquivo de Upload não encontrado.");
			return;
		}

		if (this.arquivos == null)
			this.arquivos = new ArrayList<>();

		// The boolean flag is stored as the character 'S' or 'N'.
		if (this.pleitoArquivo.isExternoFlag()) {
			this.pleitoArquivo.setExterno('S');
		} else {
			this.pleitoArquivo.setExterno('N');
		}

		logger.debug("Adicionando arquivo =" + this.pleitoArquivo.getId().getSequencia());

		Integer sequencia = 0;
		// Numbering applies only to an entry that has neither a persisted sequence nor a seqView,
		// so an already numbered entry keeps its number.
		if (this.pleitoArquivo.getId().getSequencia() == null && this.pleitoArquivo.getSeqView() == null) {
			// seqView is the highest persisted sequence plus one, and entries without a sequence
			// are ignored. For example, sequences 1, 3 and null give 4, and an empty list gives 1.
			for (PleitoArquivo itemArq : this.arquivos) {
				if (itemArq.getId().getSequencia() != null) {
					if (sequencia < itemArq.getId().getSequencia())
						sequencia = itemArq.getId().getSequencia();
				}
			}
			sequencia++;
			this.pleitoArquivo.setSeqView(sequencia);
		}

		this.pleitoArquivo.setIdUsuarioIns(coreMBean.getUsuario().getId());
		// The entry is appended before saveArquivo runs, so it is in the list whatever the save
		// outcome.
		this.arquivos.add(this.pleitoArquivo);

		try {
			this.pleitoService.saveArquivo(this.pleitoArquivo, coreMBean.getUsuario().getId(), getIPExterno());
			addFlashMessage("growl", "Arquivo", "Arquivo " + " incluído com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("IOExc", bizExc);
			addErrorMessage(null, "Erro I/O", bizExc.getMessage());
		}
	}

	/**
	 * Processa o upload do arquivo da característica.
	 * 
	 * @param event Evento contendo o arquivo.
	 */
	public void handleUploadArquivoCarac(FileUploadEvent event) {

		// Without a target characteristic, the upload is ignored and no message is shown.
		if (this.anexoCaracteristica == null) {
			return;
		}

		logger.debug("Adicionando arquivo =" + this.anexoCaracteristica.getId().getIdAnexo());

		UploadedFile file = event.getFile();
		// Try-with-resources closes the upload stream after createAnexo, including when it throws.
		try (InputStream istream = file.getInputStream()) {
			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(),
					istream);
			if (fileInfo != null) {
				Anexo anexoGed = gedService.createAnexo(this.anexoCaracteristica.getId().getIdEmpresa(),
						TipoModulo.PLEITOS.getSigla(), "Caracteristicas", null, "Caracteristicas\\Anexos", null,
						pleito.getIdAreaInteressada(), fileInfo, this.idUsuario, LocalDateTime.now(), null, null);

				// The new GED attachment id goes both to the characteristic attachment and to the
				// selected characteristic row, so both refer to the same file.
				this.anexoCaracteristica.getId().setIdAnexo(anexoGed.getId().getIdAnexo());

				this.selecaoCaracteristica.setIdAnexo(anexoGed.getId().getIdAnexo());

				anexosCaracteristica.add(anexoGed);

			}
			addFlashMessage("growl", "Arquivo", "Arquivo característica incluído com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("IOExc", bizExc);
			addErrorMessage(null, "Erro I/O", bizExc.getMessage());
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
	}

	public void addArquivoCarac() {
		updateCaracteristica();
	}

	public String replaceUnicode(String content) {

		// \p{C} covers control, format, private-use, unassigned and surrogate characters. Tabs and
		// line breaks are control characters too, so "a\tb" becomes "a?b".
		return content.replaceAll("\\p{C}", "?");
	}

	private Integer idUsuario;

	/**
	 * Reordena um item do histórico.
	 */
	public void reorderHistorico(Boolean up) {

		// A null direction only sets reordenaHist and moves nothing.
		if (up == null) {
			this.reordenaHist = true;
			return;
		}

		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		Integer seqAtual = Integer.valueOf(params.get("sequencia"));

		if (seqAtual == null)
			return;

		HistoricoPleito histAtual = null;
		HistoricoPleito histDestino = null;
		// The entry is swapped with its neighbour in the list. At the top when moving up, or at
		// the bottom when moving down, histDestino stays null and nothing changes.
		for (int idx = 0; idx < this.historicos.size(); idx++) {
			histAtual = this.historicos.get(idx);
			if (histAtual.getId().getSequencia().equals(seqAtual)) {
				if (up) {
					if (idx > 0) {
						histDestino = this.historicos.get(idx - 1);
						if (histDestino == null)
							return;
						Collections.swap(this.historicos, idx, idx - 1);
					}
				} else {
					if (idx < this.historicos.size() - 1) {
						histDestino = this.historicos.get(idx + 1);
						if (histDestino == null)
							return;
						Collections.swap(this.historicos, idx, idx + 1);
					}
				}
				break;
			}
		}

		if (histAtual == null || histDestino == null) {
			return;
		}

		// After the list swap the two sequence numbers are exchanged as well, so list order and
		// sequencia agree. For example, moving sequence 2 up past 1 leaves the moved entry with 1
		// and the other with 2.
		histAtual.getId().setSequencia(histDestino.getId().getSequencia());
		histDestino.getId().setSequencia(seqAtual);
		this.historico = histAtual;
	}

	// Tela detalhe da revisão do pleito.
	public String removeRevisao() {

		logger.debug("Removendo revisão...");

		if (this.idRevisao == null) {
			addErrorMessage(null, "Revisão não informada", "A revisão à remover não foi selecionada.");
			return null;
		}

		try {

			// The revision is read before removal so its number and description are still
			// available afterwards.
			RevisaoPleito revisao = pleitoService.getRevisao(pleito.getId().getIdPleito(), empresaFicha.getId(),
					this.idRevisao);
			if (pleitoService.removeRevisao(this.empresaFicha.getId(), pleito.getId().getIdPleito(), this.idRevisao,
					coreMBean.getUsuario().getId())) {

				Map<String, String> parms = new HashMap<>();
				parms.put("Revisão", String.format("%d - %s", revisao.getId().getRevisao(), revisao.getDescricao()));

				addFlashMessage(null, "Remover revisão", "A revisão foi removida com sucesso.");
			}

			// The redirect reloads the edit page for the same pleito, even when removeRevisao
			// returns false. A null return keeps the current view after an error.
			return String.format("/pages/pleitos/fichaPleitoEdit.faces?faces-redirect=true&idPleito=%d&idEmpresa=%d",
					this.pleito.getId().getIdPleito(), this.pleito.getId().getIdEmpresa());

		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro removendo revisão", bizExc);
			logger.error("Erro removendo revisão", bizExc);
		}

		return null;
	}

	private Boolean verifyTotalCronograma(List<CaracteristicaCronograma> cronograma) {

		// Null values are replaced by zero in the schedule items themselves, not only in the sum.
		BigDecimal totCrono = new BigDecimal("0.00");
		for (CaracteristicaCronograma crono : cronograma) {
			if (crono.getValor() == null)
				crono.setValor(BigDecimal.ZERO);
			totCrono = totCrono.add(crono.getValor());
		}

		// Both sides are scaled to 2 decimals with HALF_EVEN and compared with compareTo, so scale
		// differences such as 100.0 and 100.00 still match. For example, 40.10 + 59.90 equals a
		// total of 100.
		this.totalCronograma = totalCronograma.setScale(2, RoundingMode.HALF_EVEN);
		totCrono = totCrono.setScale(2, RoundingMode.HALF_EVEN);

		return totCrono.compareTo(totalCronograma) == 0;
	}

	private PleitoArquivo pleitoArquivo;

	/**
	 * Remove o arquivo corrente.
	 */
	public void removeArquivo() {

		if (this.pleitoArquivo == null) {
			addErrorMessage(null, "Erro Arquivo", "Selecione um arquivo para excluir");
			return;
		}

		try {
			if (pleitoService.removeArquivo(pleitoArquivo.getId().getIdPleito(),
					pleitoArquivo.getId().getIdEmpresa(), pleitoArquivo.getId().getSequencia(),
					coreMBean.getUsuario().getId(), getIPExterno())) {
				// After a successful removal the list is reloaded from the service instead of
				// being edited locally.
				this.arquivos = pleitoService.findArquivosByPleito(idPleito, idEmpresa, acessoExterno);
				addFlashMessage("growl", "Excluindo Arquivo", "Arquivo foi excluido com sucesso");
			} else {
				addErrorMessage(null, "Erro Arquivo", "Não foi possivel excluir o arquivo selecionado");
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro removendo anexo", bizExc);
		}
	}

	/** Excluir um arquivo específico (linhaDataTable). Se já estiver no banco. **/
	public void excluirArquivoLinha(PleitoArquivo linha) {
		// A single row also goes through ExclusaoLote, so it gets the same result handling as a
		// checked selection.
		exibirResultadoExclusaoArquivos(ExclusaoLote.excluir(List.of(linha), l->l.getAnexo().getNome(), this::excluirArquivo));
	}
	
	/** Excluir os arquivos selecionados (checkbox). Se já estiverem no banco. **/
	public void excluirArquivosSelecionados() {
		List<PleitoArquivo> alvo = selecaoArquivos.linhasMarcadas(arquivos, PleitoArquivo::getAnexo);
		exibirResultadoExclusaoArquivos(ExclusaoLote.excluir(alvo, l->l.getAnexo().getNome(), this::excluirArquivo));
	}
	
	/**
	 * Exclui um arquivo específico, já salvo no banco.
	 */
	private void excluirArquivo(PleitoArquivo linha) {
		// A false return from removeArquivo is reported through ExclusaoLote.falharSe with this
		// message.
		ExclusaoLote.falharSe(
			!pleitoService.removeArquivo(linha.getId().getIdPleito(), linha.getId().getIdEmpresa(),
					linha.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno()),
			"Não foi possível excluir o arquivo.");
	}

	private void exibirResultadoExclusaoArquivos(ExclusaoLote.Resultado<PleitoArquivo> r) {
		// An empty result reloads nothing and shows no message.
		if(r.isVazio())
			return;
		
		// After any deletion the list is reloaded, the current file is cleared, and deleted
		// attachments are unchecked. A warning replaces the success message when not every row was
		// deleted.
		arquivos = pleitoService.findArquivosByPleito(idPleito, idEmpresa, acessoExterno);
		pleitoArquivo = null;
		selecaoArquivos.desmarcar(r.excluidos().stream().map(PleitoArquivo::getAnexo).toList());
		if(r.isTudoCerto())
			addFlashMessage("growl", "Exclusão", r.getMensagem());
		else
			addFlashWarningMessage("growl", "Exclusão", r.getMensagem());
	}

	/** Excluir um Anexo específico (linhaDataTable). Se já estiver no banco. **/
	public void excluirEstudoAnexoLinha(PleitoEstudoAnexo linha) {
		exibirResultadoExclusaoEstudo(ExclusaoLote.excluir(List.of(linha), l->l.getAnexo().getNome(), this::excluirEstudoAnexo));
	}
	
	/** Excluir os Anexos selecionados (checkbox). Se já estiverem no banco. **/
	public void excluirEstudoAnexosSelecionados() {
		List<PleitoEstudoAnexo> alvo = selecaoEstudoAnexos.linhasMarcadas(pleitoEstudoAnexos, PleitoEstudoAnexo::getAnexo);
		exibirResultadoExclusaoEstudo(ExclusaoLote.excluir(alvo, l->l.getAnexo().getNome(), this::excluirEstudoAnexo));
	}
	
	private void excluirEstudoAnexo(PleitoEstudoAnexo linha) {
		pleitoService.deleteAnexoEstudo(linha.getId().getIdEstudo(), linha.getId().getIdAnexo());
	}

	private void exibirResultadoExclusaoEstudo(ExclusaoLote.Resultado<PleitoEstudoAnexo> r) {
		if(r.isVazio())
			return;
		
		// The refresh uses the current study's id and company, so pleitoEstudo must be set.
		pleitoEstudoAnexos = pleitoService.findAnexosEstudos(this.pleitoEstudo.getId(), this.pleitoEstudo.getIdEmpresa(), null, null, false);
		pleitoEstudoAnexo = null;
		selecaoEstudoAnexos.desmarcar(r.excluidos().stream().map(PleitoEstudoAnexo::getAnexo).toList());
		if(r.isTudoCerto())
			addFlashMessage("growl", "Exclusão", r.getMensagem());
		else
			addFlashWarningMessage("growl", "Exclusão", r.getMensagem());
	}

	/**
	 * Remove o anexo do histórico selecionado.
	 */
	public void removeAnexoHistorico() {
		try {
			if (pleitoService.removeAnexoHistorico(this.historico, coreMBean.getUsuario().getId())) {
				addFlashMessage("growl", "Excluindo Histórico", "Anexo foi removido do histórico com sucesso");
				// The history list is reloaded before initView runs.
				this.historicos = pleitoService.findHistoricosPleito(pleito.getId().getIdPleito(),
						pleito.getId().getIdEmpresa(), false);
				initView();
			} else {
				addErrorMessage(null, "Erro Histórico", "Não foi possivel excluir o histórico selecionado");
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro removendo histórico", bizExc);
		}
	}

	private EstruturaPer itemPerSelecionado;

	private String filtroGrupoPer;

	private List<EstruturaPer> gruposPerSearch;

	public void prepareAddItemPER() {

		logger.debug("Preparando add. grupo PER");

		// Limpar a listagem e filtro de grupos PER.
		this.gruposPerSearch = null;
		this.filtroGrupoPer = null;
	}

	public void saveItemPer() {

		logger.debug("saveItemPer...");
		if (this.itemPerSelecionado == null) {
			addErrorMessage(null, "Itens Inválidos.", "Selecione corretamente o item.");
			return;
		}

		if (this.itemPerSelecionado != null) {
			this.selecaoCaracteristica.setItemAbertoPER(this.itemPerSelecionado.getItemPer());
		}
	}

	public void saveGruposPer() {

		logger.debug("Salvando item PER...");
		if (this.itemPerSelecionado == null) {
			addErrorMessage(null, "Itens Inválidos.", "Selecione corretamente o item.");
			return;
		}

		// Aproveita o exercicio da rotina para gravar os valores para lista.
		if (this.selecaoCaracteristica != null) {
			this.selecaoCaracteristica.setItemAbertoPER(this.itemPerSelecionado.getItemPer());
			this.selecaoCaracteristica.setIdItemPer(itemPerSelecionado.getId().getIdEstrutura());
		}

		if (getCaracteristica() != null) {

			getCaracteristica().getBase().setItemPer(this.itemPerSelecionado.getItemPer());
			getCaracteristica().getBase().setIdItemPer(itemPerSelecionado.getId().getIdEstrutura());

		}
	}

	/**
	 * Carrega os dados da empresa selecionada.
	 */
	public void handleSelectEmpresa() {

		logger.debug("Handle Select Empresa...");
		// A null company keeps the current screen data unchanged.
		if (this.idEmpresa == null) {
			return;
		}

		this.empresaFicha = coreService.getEmpresaById(this.idEmpresa);

		createColumnsConfigPleito();

		this.prioridades = this.pleitoService.findPrioridadesPleitos(this.idEmpresa, null);

		String visaoTxt = (String) coreService.getRefValueByName(this.idEmpresa, TipoRefCode.PLEITO_TIPO_VISAO);
		// The basic view is active only when the reference value is exactly "B". A null or any
		// other value gives false.
		this.visaoBasica = (visaoTxt != null && visaoTxt.equals("B")) ? true : false;
	}

	/**
	 * Limpa e permite a nova pesquisa ao ser clicado.
	 */
	public void handleSearchGruposPer() {

		try {

			this.gruposPerSearch = null;

			// A null filter leaves the results null. Any non-null filter, including an empty one,
			// runs the search against the pleito's company.
			if (this.filtroGrupoPer != null)
				this.gruposPerSearch = this.cadastroService.findEstruturasPerByItemPer(
						this.pleito.getId().getIdEmpresa(), this.filtroGrupoPer);

		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando projeto", bizExc);
			logger.error("BizExc", bizExc);
		}

	}

}
