package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfaceVO;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.SugestaoVinculoVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.demanda.DemandaRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoAcessoGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioGrupo;
import br.com.galmetec.gesconsys.beans.shared.CalendarioEvento;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.seguranca.PermissaoAcessoGrupoDAO;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaIAService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DemandaRelacaoCorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import org.primefaces.PrimeFaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.servlet.MultipartProperties;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * A view-scoped Spring component bound as correspondenciaMBean. It is Serializable, so its state
 * lives with the JSF view.
 */
@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);

	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private CorrespondenciaIAService correspondenciaIAService;

	@Autowired
	private DemandaService demandaService;

	@Autowired
	private CoreMBean coreMBean;

	private Correspondencia correspondencia;
	private List<CorrespondenciaResponsavel> responsaveis;
	@Getter
	private Usuario responsavelAprovacao;
	private Integer idEmpresa;
	private String classe;
	private Boolean locked;
	private String tipoClasseCorresp;
	private List<CorrespondenciaRelacao> relacoes;
	private List<CorrespondenciaRelacao> relacoesCalc;
	private List<SugestaoVinculoVO> sugestoesIA;
	private Boolean permiteAddEntidades;
	private Map<String, ConfiguracaoInterfaceVO> configTelaMap;
	@Getter
	private List<ObrigacaoLancamento> lancamentos;
	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;
	@Getter
	private Map<String, String> configData = new HashMap<>();
	private LocalDate dataFinalProtocoloOnInit;
	@Getter
	@Setter
	private CorrespondenciaRelacao relacionamentoSelecionado;
	@Autowired
	private PermissaoAcessoGrupoDAO permissaoAcessoGrupoDAO;
	@Autowired
	private DemandaRelacaoCorrespondenciaService demandaRelacaoCorrespondenciaService;

	/**
	 * Busca correspondências relacionadas por semântica via IA.
	 * Descarta as já vinculadas, as já presentes em relacoesCalc e as repetidas.
	 */
	public void fillRelacoesBySemantica() {
		Correspondencia corresp = this.correspondencia;
		if (corresp == null || corresp.getId() == null) {
			return;
		}

		Integer idEmp = corresp.getId().getIdEmpresa();
		Integer idCorresp = corresp.getId().getIdCorrespondencia();

		if (idCorresp == null) {
			return;
		}

		List<SugestaoVinculoVO> sugestoes = correspondenciaIAService.findSugestoesVinculo(idEmp, idCorresp);
		// The list is rebuilt on every call, so earlier suggestions are discarded. Entries without
		// a correspondence or id are dropped silently.
		this.sugestoesIA = new ArrayList<>();

		for (SugestaoVinculoVO sugestao : sugestoes) {
			Correspondencia crp = sugestao.getCorrespondencia();
			if (crp != null && crp.getId() != null) {
				Integer idRelacao = crp.getId().getIdCorrespondencia();
				// A suggestion is skipped if it points to this correspondence itself, is already
				// linked, is already in relacoesCalc, or repeats an earlier suggestion. The first
				// occurrence is kept.
				if (idRelacao.equals(idCorresp)
						|| jaVinculado(idRelacao)
						|| (this.relacoesCalc != null && this.relacoesCalc.stream().anyMatch(r -> idRelacao.equals(r.getIdCorrespondenciaRelacao())))
						|| this.sugestoesIA.stream().anyMatch(s -> idRelacao.equals(s.getCorrespondencia().getId().getIdCorrespondencia()))) {
					continue;
				}
				this.sugestoesIA.add(sugestao);
			}
		}

		if (this.sugestoesIA.isEmpty()) {
			addInfoMessage("growl", "Sugestões por IA", "Nenhuma sugestão de vínculo por IA encontrada.");
		} else {
			addInfoMessage("growl", "Sugestões por IA", this.sugestoesIA.size() + " sugestão(ões) por IA encontrada(s).");
		}
	}

	public List<SugestaoVinculoVO> getSugestoesIA() {
		return sugestoesIA;
	}

	/**
	 * Vincula a correspondência sugerida pela IA, persistindo a relação e removendo-a da lista de sugestões.
	 */
	public void vincularSugestaoIA(SugestaoVinculoVO sug) {
		try {
			Correspondencia crp = sug.getCorrespondencia();
			Integer idRelacao = crp.getId().getIdCorrespondencia();

			CorrespondenciaRelacao novaRelacao = new CorrespondenciaRelacao();
			novaRelacao.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
			novaRelacao.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
			novaRelacao.setTipo(TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla());
			novaRelacao.setIdCorrespondenciaRelacao(idRelacao);

			// The relation is saved before any local list changes. If saveRelacao throws
			// BusinessException, relacoes and sugestoesIA keep their state.
			correspondenciaService.saveRelacao(novaRelacao, coreMBean.getEmpresaUser().getUsuario().getId());
			refreshView();

			// This stub carries only the id, assunto, nroDocumento and nroProcesso of the
			// suggestion. It fills the first CORRESPONDENCIAS entry for this id that still has no
			// correspondence loaded.
			Correspondencia crpRel = new Correspondencia();
			crpRel.getId().setIdEmpresa(crp.getId().getIdEmpresa());
			crpRel.getId().setIdCorrespondencia(idRelacao);
			crpRel.setAssunto(crp.getAssunto());
			crpRel.setNroDocumento(crp.getNroDocumento());
			crpRel.setNroProcesso(crp.getNroProcesso());

			if (this.relacoes != null) {
				this.relacoes.stream()
						.filter(r -> TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla().equals(r.getTipo())
								&& idRelacao.equals(r.getIdCorrespondenciaRelacao())
								&& r.getCorrespondenciaRelacao() == null)
						.findFirst()
						.ifPresent(r -> r.setCorrespondenciaRelacao(crpRel));
			}

			// Removes every suggestion for the same id, so duplicates cannot reappear in the list.
			if (this.sugestoesIA != null) {
				this.sugestoesIA.removeIf(s -> idRelacao.equals(s.getCorrespondencia().getId().getIdCorrespondencia()));
			}
			
			addInfoMessage("growl", "Vínculo criado", "Correspondência vinculada com sucesso.");

		} catch (BusinessException e) {
			addErrorMessage(null, "Erro ao vincular correspondência", e);
			logger.error("Erro ao vincular sugestão IA", e);
		}
	}

	public Boolean isMasked(String fieldName) {
		if (configTelaMap == null) {
			return false;
		}
		// Lookup uses the classe field, while showField uses tipoClasseCorresp. Keys match
		// case-insensitively, and the first match wins.
		ConfiguracaoInterfaceVO configTela = configTelaMap.get(classe);
		if (configTela != null && configTela.getMaskFields() != null) {
			for (KeyValue item : configTela.getMaskFields()) {
				if (item.getKey().toString().equalsIgnoreCase(fieldName)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public String getMaskFmt(String fieldName) {
		if (configTelaMap == null) {
			return null;
		}
		// Returns the format of the first key that matches case-insensitively. It returns null
		// when no config exists or no key matches.
		ConfiguracaoInterfaceVO configTela = configTelaMap.get(classe);
		if (configTela != null && configTela.getMaskFields() != null) {
			for (KeyValue item : configTela.getMaskFields()) {
				if (item.getKey().toString().equalsIgnoreCase(fieldName)) {
					return item.getValue();
				}
			}
			return null;
		}
		return null;
	}

	public Boolean hasPermissaoCorresp(String permissao) {
		return coreMBean.hasPermissaoAcessoClasse(permissao, this.tipoClasseCorresp);
	}
	
	public Boolean isAllowSaveCorresp() {
		if (this.locked) {
			return false;
		}

		boolean permissao = coreMBean.hasPermissaoAcessoClasse("Adicionar correspondência", this.tipoClasseCorresp) || coreMBean.hasPermissaoAcessoClasse("Alterar correspondência", this.tipoClasseCorresp);
		if (!permissao) {
			return false;
		}

		// Saving also requires a status of ANDAMENTO, PROTOCOLADO or ENVIO_PROTOCOLO, plus a
		// response area or response user.
		boolean status = this.correspondencia.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())
				|| this.correspondencia.getStatus().equals(TipoStatusCorrespondencia.PROTOCOLADO.getCode())
				|| this.correspondencia.getStatus().equals(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode());
		if (!status) {
			return false;
		}

		return this.correspondencia.getIdAreaResposta() != null || this.correspondencia.getIdUsuarioResposta() != null;
	}
	
	public Boolean showField(String nomeCampo) {
		
		if (nomeCampo == null || nomeCampo.isEmpty()) {
			return false;
		}
		
		// When no class type is set, the "COR" screen configuration is used. A null or empty field
		// name is always hidden.
		String classe = this.tipoClasseCorresp;
		if (classe == null) {
			classe = "COR";
		}
		
		boolean colFound = false;
		
		if (this.configTelaMap != null) {
			
			ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
			if (configTela != null && configTela.getShowFields() != null) {
				for (String fieldName : configTela.getShowFields()) {
					if (fieldName.equalsIgnoreCase(nomeCampo)) {
						colFound = true;
						break;
					}
				}
			}
		}
		
		return colFound;
	}

	public void resetResponsaveisOnMinutaDeleted() {

		try {

			// Each responsible is saved on its own. A BusinessException stops the loop, so the
			// ones already saved stay reset and the rest keep their approval data. The error is
			// only logged.
			for (CorrespondenciaResponsavel resp : responsaveis) {
				resp.setAprovacao("");
				resp.setReprovacao("");
				resp.setStatus(TipoStatusResponsavel.PENDENTE.getCode());
				resp.setDatHorAprovacao(null);
				resp.setDatHorReprovacao(null);
				resp.setSeqAnexo(null);
				correspondenciaDAO.saveResponsavel(resp, coreMBean.getUsuario().getId());
			}

		} catch (BusinessException bizExc) {
			logger.error("bizExc - OnResetResponsaveis", bizExc);
		}
	}

	/**
	 * Cria um evento de conclusão para o calendário baseado no status do prazo.
	 *
	 * @param crp Correspondência concluída
	 * @return CalendarioEvento de conclusão ou null se dados inválidos
	 */
	private CalendarioEvento criarEventoConclusao(Correspondencia crp) {

		LocalDate dataConclusao = obterDataConclusao(crp);
		if (dataConclusao == null) {
			return null;
		}

		Integer dias = correspondenciaService.calculateDaysPrazo(crp, dataConclusao, crp.getDatFinalProtocolo());
		if (dias == null) {
			return null;
		}

		// The status text must be taken before Math.abs, which drops the sign. For example, -3
		// gives "Concluída (3 dias de atraso)" with status -1, 5 gives "Concluída (5 dias antes do
		// prazo)" with status 1, and 0 gives "Concluída no prazo" with status 1.
		String statusPrazo = determinarStatusPrazo(dias);
		int status = dias >= 0 ? 1 : -1;
		dias = Math.abs(dias);

		CalendarioEvento evento = new CalendarioEvento();
		evento.setTitulo("Concluída (" + dias + " dias " + statusPrazo + ")");
		if (dias == 0) {
			evento.setTitulo("Concluída no prazo");
		}
		evento.setLocal("ESQ");
		evento.setStatus(status);
		evento.setDatConclusao(dataConclusao);

		return evento;
	}

	/**
	 * Obtém a data de conclusão da correspondência.
	 * Prioriza datResposta, depois datHorEncerramento.
	 *
	 * @param crp Correspondência
	 * @return Data de conclusão ou null
	 */
	private LocalDate obterDataConclusao(Correspondencia crp) {
		// datResposta wins over datHorEncerramento, and the time part of the latter is dropped.
		if (crp.getDatResposta() != null) {
			return crp.getDatResposta();
		}
		if (crp.getDatHorEncerramento() != null) {
			return crp.getDatHorEncerramento().toLocalDate();
		}
		return null;
	}

	/**
	 * Determina o status do prazo (antes ou atraso).
	 *
	 * @param dias Dias de diferença
	 * @return String com status
	 */
	private String determinarStatusPrazo(int dias) {
		// Zero maps to "de atraso", but criarEventoConclusao replaces the title whenever dias is
		// 0, so that text never shows.
		return dias > 0 ? "antes do prazo" : "de atraso";
	}

	/**
	 * Calcula o prazo de encerramento a partir da data de conclusão e da data final de protocolo.
	 *
	 * @return Dias de prazo ou null
	 */
	public Integer getPrazoEncerramento() {

		if (this.correspondencia == null) {
			return null;
		}

		LocalDate dataConclusao = obterDataConclusao(this.correspondencia);
		if (dataConclusao == null) {
			return null;
		}

		// Unlike the calendar event, this returns the signed day count: positive before the
		// deadline, negative when late.
		return correspondenciaService.calculateDaysPrazo(this.correspondencia, dataConclusao, this.correspondencia.getDatFinalProtocolo());
	}

	public Boolean checkHasPermissionAddEntidades(List<UsuarioGrupo> grupos) {

		// The first answer is cached for the life of the view. Later calls return it and ignore
		// the grupos argument.
		if (this.permiteAddEntidades != null) {
			return this.permiteAddEntidades;
		}
		if (grupos != null) {
			for (UsuarioGrupo grupo : grupos) {
				List<PermissaoAcessoGrupo> gruposAcesso = permissaoAcessoGrupoDAO.findPermissoesByGrupo(grupo.getId().getIdGrupoUsuario());
				if (gruposAcesso != null) {
					for (PermissaoAcessoGrupo grupoAcesso : gruposAcesso) {
						// The module description must equal "Entidades" exactly, case included.
						// One matching permission in any group is enough.
						if (grupoAcesso != null && grupoAcesso.getModulo().getDescricao().equals("Entidades")) {
							this.permiteAddEntidades = true;
							return true;
						}
					}
				}
			}
		}

		this.permiteAddEntidades = false;
		return false;
	}

	/**
	 * Detecta se a data final de protocolo foi alterada.
	 *
	 * @return true se data foi modificada, false caso contrário
	 */
	public Boolean hasDataFinalProtocoloChanged() {
		if (this.correspondencia == null) {
			return false;
		}

		LocalDate dataAtual = this.correspondencia.getDatFinalProtocolo();
		// Both null counts as unchanged, and only one null counts as changed. Otherwise only the
		// calendar date is compared.
		if (dataAtual == null || this.dataFinalProtocoloOnInit == null) {
			return dataAtual != this.dataFinalProtocoloOnInit;
		}

		return !dataAtual.isEqual(this.dataFinalProtocoloOnInit);
	}

	public boolean isJustificativaCurtoPrazoVisivel() {
		if (correspondencia == null || correspondencia.getPrazoOficio() == null) {
			return false;
		}
		// Shown only when the column is configured and prazoOficio is at most 2.
		return hasColumn("justificativaCurtoPrazo") && correspondencia.getPrazoOficio() <= 2;
	}

	@Autowired
	private MultipartProperties multipartProperties;

	/**
	 * Retorna o tamanho máximo de arquivo em bytes configurado para upload.
	 */
	public long getMaxFileSizeBytes() {
		return multipartProperties.getMaxFileSize().toBytes();
	}

	/**
	 * Adiciona a mensagem de erro de tamanho de arquivo excedido.
	 */
	public void addUploadSizeError() {
		// Integer division truncates, so 10485760 bytes shows as 10 MB and 1572864 bytes shows as
		// 1 MB.
		long limiteMB = getMaxFileSizeBytes() / 1024 / 1024;
		addErrorMessage(null, "Erro upload", "O arquivo excede o tamanho máximo permitido (" + limiteMB + " MB).");
	}

	public String formatarTamanho(Number bytes) {

		if (bytes == null)
			return "-";

		long valor = bytes.longValue();

		// The MB threshold is 1048576 bytes, so 1536 shows as "1.50 KB" and 512 as "0.50 KB".
		// Separators follow the default locale.
		if (valor >= 1024 * 1024)
			return String.format("%,.2f MB", valor / (1024.0 * 1024.0));

		return String.format("%,.2f KB", valor / 1024.0);
	}

	public boolean jaVinculado(Integer idCorrespRelacao) {
		if (this.relacoes == null || idCorrespRelacao == null) return false;
		// The match works in both directions: the id may be the related correspondence or the
		// owning one. Only CORRESPONDENCIAS links count.
		return this.relacoes.stream()
				.anyMatch(r -> TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla().equals(r.getTipo())
						&& (idCorrespRelacao.equals(r.getIdCorrespondenciaRelacao())
								|| idCorrespRelacao.equals(r.getId().getIdCorrespondencia())));
	}

	/**
	 * Promove uma relação calculada de Correspondência para vínculo real.
	 */
	public void vincularRelacaoCalc(CorrespondenciaRelacao relCalc) {
		try {
			CorrespondenciaRelacao novaRelacao = new CorrespondenciaRelacao();
			novaRelacao.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
			novaRelacao.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
			novaRelacao.setTipo(TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla());
			novaRelacao.setIdCorrespondenciaRelacao(relCalc.getIdCorrespondenciaRelacao());

			correspondenciaService.saveRelacao(novaRelacao, coreMBean.getEmpresaUser().getUsuario().getId());
			
			refreshView();

			if (this.relacoes != null) {
				this.relacoes.stream()
						.filter(r -> TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla().equals(r.getTipo())
								&& relCalc.getIdCorrespondenciaRelacao().equals(r.getIdCorrespondenciaRelacao())
								&& r.getCorrespondenciaRelacao() == null)
						.findFirst()
						.ifPresent(r -> r.setCorrespondenciaRelacao(relCalc.getCorrespondenciaRelacao()));
			}

			// Removes every calculated relation with the same related id, not only the one passed
			// in.
			if (this.relacoesCalc != null) {
				this.relacoesCalc.removeIf(r -> relCalc.getIdCorrespondenciaRelacao().equals(r.getIdCorrespondenciaRelacao()));
			}

			addInfoMessage("growl", "Vínculo criado", "Correspondência vinculada com sucesso.");

		} catch (BusinessException e) {
			addErrorMessage(null, "Erro ao vincular correspondência", e);
			logger.error("Erro ao vincular relação calculada", e);
		}
	}

	/**
	 * Exceptions are caught inside the method and only logged and shown as a growl, so callers
	 * never see a failure. The local list is changed only after the backend delete returns
	 * normally.
	 */
	@Transactional
	public void deleteRelacaoTable() {

		try {
			// Demand links need two deletions: the relation via demandaService, then the first
			// DemandaRelacaoCorrespondencia listed for this correspondence under the idEmpresa
			// field. Any further entries in that list are left as they are.
			if (TipoRelacaoCorrespondencia.DEMANDAS.getSigla().equals(relacionamentoSelecionado.getTipo())) {

				demandaService.deleteRelacaoCorrespondenciaDemanda(relacionamentoSelecionado);

				// Busca a relação da demanda com a correspondência e a remove
				List<DemandaRelacaoCorrespondencia> listaRelacaoDemanda = demandaRelacaoCorrespondenciaService
						.listarPorCorrespondencia(idEmpresa, relacionamentoSelecionado.getId().getIdCorrespondencia());

				if (listaRelacaoDemanda != null && !listaRelacaoDemanda.isEmpty()) {
					DemandaRelacaoCorrespondencia relacaoDemanda = listaRelacaoDemanda.getFirst();

					demandaRelacaoCorrespondenciaService.removerRelacao(idEmpresa,
							relacaoDemanda.getId().getIdDemanda(), relacaoDemanda.getId().getVersao(),
							relacaoDemanda.getId().getSequencia());
				}

			} else {
				correspondenciaService.deleteRelacao(relacionamentoSelecionado.getId().getIdEmpresa(),
						relacionamentoSelecionado.getId().getIdCorrespondencia(),
						relacionamentoSelecionado.getId().getSequencia());
			}
			this.relacoes.remove(relacionamentoSelecionado);
			this.relacionamentoSelecionado = null;
			PrimeFaces.current().ajax().update(":tabView:tableRelacionamento");
		} catch (Exception ex) {
			logger.error("Erro apagando relação", ex);
			addFlashErrorMessage("growl", "Erro apagando relação", ex.getMessage());
		}
	}

	private final class OrdemParametroComparator implements Comparator<CorrespondenciaResponsavel> 
	{
		@Override
		public int compare(CorrespondenciaResponsavel obj, CorrespondenciaResponsavel other) 
		{
			// Responsaveis are ordered by ordem ascending. A null object or a null ordem on either
			// side compares equal to anything.
			if (obj != null && obj.getOrdem() != null)
				if (other != null && other.getOrdem() != null)
					return obj.getOrdem().compareTo(other.getOrdem());
				else
					return 0;

			return 0;
		}
	}

}
