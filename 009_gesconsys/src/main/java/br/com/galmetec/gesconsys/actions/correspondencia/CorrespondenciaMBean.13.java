package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoPrioridadeCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.business.services.LicencaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("correspondenciaMBean") @ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);

	@Autowired
	private CorrespondenciaService correspondenciaService;
	@Autowired
	private DemandaService demandaService;
	@Autowired
	private LicencaService licencaService;
	@Autowired
	private CoreMBean coreMBean;

	private Correspondencia correspondencia;
	private List<CorrespondenciaAnexo> anexos;
	private CorrespondenciaAnexo anexoOficio;
	private CorrespondenciaAnexo anexoDocto;
	private CorrespondenciaAnexo anexoResposta;
	private CorrespondenciaAnexo minutaToDelete;
	private CorrespondenciaAnexo anexoRespostaAssinada;
	private CorrespondenciaAnexo anexoProtocoloEntrada;
	private List<CorrespondenciaAnexo> anexoCartaProtocolo;
	private CorrespondenciaAnexo anexoEnvioProtocolo;
	private CorrespondenciaAnexo anexoProtocoloExclusao;

	private List<CorrespondenciaResponsavel> responsaveis;
	private List<Usuario> usuarios;

	/**
	 * Users who may answer, keyed by area id.
	 */
	private Map<Integer, List<Usuario>> responsaveisAreaCache;
	private String filtroUsuarios;
	private String filtroLicencas;
	private String filtroCondicionantes;
	private String filtroRelacoes;

	private Pleito pleito;
	private List<Licenca> licencas;
	private List<Condicionante> condicionantes;
	private KeyValue lovPleito;
	
	private List<Integer> areasSelecionadas;

	private String tipoClasseCorresp;
    private CorrespondenciaAnexo anexoAssinatura;
    
    private List<CorrespondenciaRelacao> relacoes;
	private List<CorrespondenciaRelacao> relacoesData;
	private List<UsuarioArea> usuariosAreaResposta;

	public void handleSearchLicencas() {
		// Reset to an empty list before searching, so a failed search leaves no stale results.
		licencas = null;
		logger.debug("Buscando licenças...");
		List<Integer> emprs = new ArrayList<Integer>();
		licencas = new ArrayList<Licenca>();
		// Only companies of the logged-in user are searched.
		for (UsuarioEmpresa emp : coreMBean.getEmpresasUser()) {
			emprs.add(emp.getId().getIdEmpresa());
		}
		try {

			licencas = licencaService.findLicencas(emprs, filtroLicencas, null, null, null, null, null, null,
					null, null);

		} catch (BusinessException ejbExc) {
			logger.error("bizExc", ejbExc);
			// The detail shown is the message of the exception's cause.
			addErrorMessage(null, "Erro buscando licenças", ejbExc.getCause().getMessage());
		}
	}

	public void handleSearchCondicionantes() {
		condicionantes = null;
		logger.debug("Buscando condicionantes...");
		Integer idEmpresa = correspondencia.getId().getIdEmpresa();

		List<Integer> lics = new ArrayList<Integer>();
		condicionantes = new ArrayList<Condicionante>();

		// If there are no any associated licenses, show a message to the user
		List<CorrespondenciaRelacao> rels = correspondenciaService.findRelacoesByCorrespondencia(idEmpresa, correspondencia.getId().getIdCorrespondencia());
		for (CorrespondenciaRelacao rel : rels) {
			if (rel.getIdLicenca() != null) {
				lics.add(rel.getIdLicenca());
			}
		}
		// The search still runs with the empty licence list after the warning.
		if (lics.size() == 0) { 
			addErrorMessage(null, "Condicionantes", "Associe a correspondência a uma licença para poder buscar uma condicionante.");
		}

		try {
			condicionantes = licencaService.findCondicionantesByLicenca(idEmpresa, lics, filtroCondicionantes);
		} catch (BusinessException ejbExc) {
			logger.error("bizExc", ejbExc);
			addErrorMessage(null, "Erro buscando condicionantes", ejbExc.getCause().getMessage());
		}
	}

	public void handleSearchRelacoes() {
		// Rebuilt on every search. After an exception it keeps whatever was added before the
		// failure.
		relacoesData = new ArrayList<>();
		logger.debug("Buscando relações entre documentos...");
		List<Integer> emprs = new ArrayList<Integer>();
		emprs.add(correspondencia.getId().getIdEmpresa());

		try {
			List<Licenca> licencas = licencaService.findLicencas(emprs, filtroRelacoes, null, null, null, null, null, null, null, null);
			for (Licenca lic : licencas) {
				CorrespondenciaRelacao relItem = new CorrespondenciaRelacao(lic);
				relItem.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
				relacoesData.add(relItem);
			}

			List<Demanda> demandas = demandaService.findDemandas(emprs, filtroRelacoes, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, true);
			for (Demanda dem : demandas) {
				CorrespondenciaRelacao relItem = new CorrespondenciaRelacao(dem);
				relItem.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
				relacoesData.add(relItem);
			}
			
            // Results for a demand already related to this correspondence are dropped, so a demand
            // is not offered twice.
            Set<Integer> idsDemanda = relacoes.stream().map(CorrespondenciaRelacao::getIdDemanda).collect(Collectors.toSet());
            relacoesData.removeIf(relacaoData -> idsDemanda.contains(relacaoData.getIdDemanda()));

		} catch (BusinessException ejbExc) {
			logger.error("bizExc", ejbExc);
			addErrorMessage(null, "Buscando relações", ejbExc.getCause().getMessage());
		}

	}

	public void handleSearchUsuarios() {

		logger.debug("Buscando usuários...");

		if (usuarios == null) {
			usuarios = new ArrayList<Usuario>();
		}
		usuarios.clear();

		// Without the per-area cache the user list stays empty.
		if (responsaveisAreaCache != null) {

					if(areasSelecionadas != null) {
						for(Integer itemArea : areasSelecionadas) {
							List<Usuario> responsaveisLst = responsaveisAreaCache.get(itemArea);
							if (responsaveisLst != null) {
								for (Usuario usr : responsaveisLst) {
									// A user in several selected areas is listed once. A null
									// filter keeps everyone. Otherwise the match is a
									// case-insensitive substring, so "ana" matches "MARIANA" and
									// "" matches all.
									if(!usuarios.contains(usr) && filtroUsuarios == null) {
										usuarios.add(usr);
									} else if (!usuarios.contains(usr) && usr.getNome().toUpperCase().indexOf(filtroUsuarios.toUpperCase()) != -1) {
										usuarios.add(usr);
									}
								}
							}
						}
					}

					// Users with a null name compare equal to any other user.
					Collections.sort(usuarios, new Comparator<Usuario>() {

						public int compare(Usuario usr1, Usuario usr2) {
							int cmp = 0;
							if (usr1.getNome() != null && usr2.getNome() != null) {
								cmp = usr1.getNome().compareTo(usr2.getNome());
							}
							return cmp;
						}
					});
		}
	}

	public void savePleito() {
		logger.debug("Salvando Pleito à correspondência");
		// Nothing happens when no pleito is chosen.
		if (pleito == null) {
			return;
		}
		try {
			// Local state and the shown pleito change only when the service reports success.
			if (correspondenciaService.savePleito(correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia(),
					pleito.getId().getIdPleito(), coreMBean.getUsuario().getId())) {
				correspondencia.setIdPleito(pleito.getId().getIdPleito());
				lovPleito = new KeyValue(pleito.getId().getIdPleito(), pleito.getDescricao());
				addInfoMessage(null, "Pleito", String.format("Pleito '%d' associado à correspondência.", pleito.getId().getIdPleito()));
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro pleito", bizExc);
		}
	}

	/**
	 * First step of a two-step removal: the chosen minuta is kept until removeMinuta runs.
	 */
	public void prepareRemoveMinuta(CorrespondenciaAnexo minuta) {
		minutaToDelete = minuta;
	}

	public void removeMinuta() {
		CorrespondenciaAnexo minuta = minutaToDelete;
		logger.debug("Executando removeMinuta...");

		if (!hasAuthorization(coreMBean, "Remover Anexo correspondência", tipoClasseCorresp, false)) {
			return;
		}

		// The current answer minuta is never removed here. Only the "RSP" branch of
		// removeAnexoOficio removes it, because that branch also resets approval.
		if (anexoResposta != null) {
			if (anexoResposta.getId() != null && anexoResposta.getId().equals(minuta.getId())) {
				return;
			}
		}

		try {

			correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa(),
					minuta.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

			correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia(), "Anexo Minuta excluído", null, coreMBean.getUsuario().getId());
			fillHistoricos();

			anexos = correspondenciaService.findAnexos(correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa());
			initAnexos();

			addFlashMessage("growl", "Removendo Anexo", "Anexo removido com sucesso.");

		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro removendo anexo", bizExc);
		}
	}

	public void removeAnexoOficio() {
		logger.debug("Executando removeAnexo...");
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		String tipoAnexo = null;

		// The attachment type comes from the "tipoAnexo" request parameter.
		if (params.containsKey("tipoAnexo")) {
			tipoAnexo = params.get("tipoAnexo");
		}

		if (!hasAuthorization(coreMBean, "Remover Anexo correspondência", tipoClasseCorresp, false)) {
			return;
		}

		try {

			if (tipoAnexo.equals("OFC")) {
				correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
						correspondencia.getId().getIdEmpresa(),
						anexoOficio.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia(), "Anexo Ofício excluído", null, coreMBean.getUsuario().getId());

				anexoOficio = null;
			} else if(tipoAnexo.equals("DOC")) {
				correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
						correspondencia.getId().getIdEmpresa(),
						anexoDocto.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia(), "Anexo Documento excluído", null, coreMBean.getUsuario().getId());

				anexoDocto = null;
			} else if(tipoAnexo.equals("RSP")) {

				// Responsible users are reset before the minuta is removed. The minuta is removed
				// before approval returns to AGUARDANDO_MINUTA with no letter approver.
				resetResponsaveisOnMinutaDeleted();

				correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
						correspondencia.getId().getIdEmpresa(),
						anexoResposta.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

				// Without a minuta the letter waits for a new one, so its approver and approval
				// state are cleared.
				correspondencia.setStatusAprovacao(TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA.getCode());
				correspondencia.setIdRespAprovacaoCarta(null);
				correspondencia.setResponsavelAprovacaoCarta(null);

				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia(), "Anexo Minuta excluído", null, coreMBean.getUsuario().getId());

				anexoResposta = null;
			} else if(tipoAnexo.equals("CPT")) {

				if (anexoProtocoloExclusao != null) {

					CorrespondenciaAnexo anx = anexoProtocoloExclusao;

					correspondenciaService.removeAnexo(
							anx.getId().getIdCorrespondencia(),
							anx.getId().getIdEmpresa(),
							anx.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

					correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
							correspondencia.getId().getIdCorrespondencia(),
							String.format("Carta Protocolo '%s' excluída", anx.getAnexo().getNome()), null, coreMBean.getUsuario().getId());	

					// Remove the deleted Anexo from list
					int idxCpt = -1;
					// The index advances before the sequence check, so on a match it holds that
					// item's position and the loop stops there.
					for (CorrespondenciaAnexo anxCpt : anexoCartaProtocolo) {
						idxCpt++;
						if (anxCpt.getId().getSequencia().equals(anx.getId().getSequencia())) {
							break;
						}
					}
					// The deleted letter is dropped from the in-memory list, so the page no longer
					// lists it before the attachments are reloaded.
					if (idxCpt != -1) {
						anexoCartaProtocolo.remove(idxCpt);
					}

				} else {

					// With no single letter chosen, every listed letter is re-read by sequence and
					// only those still stored are removed and logged. The list is then cleared
					// whatever was found.
					for (CorrespondenciaAnexo anx : anexoCartaProtocolo) {

						CorrespondenciaAnexo anxCpt = correspondenciaService.getAnexoBySeq(
								correspondencia.getId().getIdCorrespondencia(),
								correspondencia.getId().getIdEmpresa(),
								anx.getId().getSequencia());
						if (anxCpt != null) {
							correspondenciaService.removeAnexo(anx.getId().getIdCorrespondencia(),
									anx.getId().getIdEmpresa(),
									anx.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());
							correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
									correspondencia.getId().getIdCorrespondencia(), 
									String.format("Carta Protocolo '%s' excluída", anxCpt.getAnexo().getNome()), null, coreMBean.getUsuario().getId());
						}
					}
					anexoCartaProtocolo.clear();
				}
			} else if (tipoAnexo.equals("CAS")) {

				if (anexoRespostaAssinada != null) {

					correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
							correspondencia.getId().getIdEmpresa(),
							anexoRespostaAssinada.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

					correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
							correspondencia.getId().getIdCorrespondencia(), "Minuta assinada excluída", null, coreMBean.getUsuario().getId());

					anexoRespostaAssinada = null;

				}
			} else if(tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_PROTOCOLO_ENTRADA.getCode())) {

				correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
						correspondencia.getId().getIdEmpresa(),
						anexoProtocoloEntrada.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia(), "Anexo Protocolo entrada excluído", null, coreMBean.getUsuario().getId());

				anexoProtocoloEntrada = null;
			} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ENVIO_PROTOCOLO.getCode())){

				correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
						correspondencia.getId().getIdEmpresa() ,
						anexoEnvioProtocolo.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia(), "Anexo Envio Protocolo excluído", null, coreMBean.getUsuario().getId());

				anexoEnvioProtocolo = null;
			}else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ENCERRAMENTO.getCode())){

				correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
						correspondencia.getId().getIdEmpresa() ,
						anexoProtocoloEntrada.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia(), "Anexo Encerramento", null, coreMBean.getUsuario().getId());

				anexoProtocoloEntrada = null;
			}

			// Runs after whichever type was removed: a pending signature attachment is always
			// removed as well.
			if(anexoAssinatura != null) {

				correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
						correspondencia.getId().getIdEmpresa() ,
						anexoAssinatura.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia(), "Minuta assinada excluída", null, coreMBean.getUsuario().getId());

				anexoAssinatura = null;
			}
				
			// History and attachments are reloaded from the service, so the page shows the stored
			// state.
			fillHistoricos();

			anexos = correspondenciaService.findAnexos(correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa());
			initAnexos();

			addFlashMessage("growl", "Removendo Anexo", "Anexo removido com sucesso.");

		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro removendo anexo", bizExc);
		}
	}

	/**
	 * A user assigned directly takes precedence over the area. Area members are checked only when
	 * no user is set. With neither set the answer is false.
	 */
	public Boolean isResponsavelResposta(){
		Boolean aprovar = false;
		Integer idUsuario = coreMBean.getUsuario().getId();

		if(correspondencia.getIdUsuarioResposta()!= null) {
			if (correspondencia.getIdUsuarioResposta().equals(idUsuario)){
				aprovar = true;
			}
		} else if(correspondencia.getIdAreaResposta()!= null) {
			for(UsuarioArea usrArea : usuariosAreaResposta) {
				if (usrArea.getId().getIdUsuario().equals(idUsuario)) {
					aprovar = true;
					break;
				}
			}
		}
		return aprovar;
	}

	/**
	 * Returns the receipt date plus the given days: 10 gives receipt plus 10 calendar days, and
	 * null counts as 0. Null when there is no correspondence or no receipt date.
	 */
	public LocalDate getPrevisaoResponsavel(Integer diasPrevisao) {

		if (correspondencia == null) {
			return null;
		}

		if (diasPrevisao == null) {
			diasPrevisao = 0;
		}

		if (correspondencia.getDatRecebimento() == null) {
			return null;
		}

		java.time.LocalDate datRecebimento = correspondencia.getDatRecebimento();

		java.time.LocalDate data = datRecebimento.plusDays(diasPrevisao);

		return data;
	}
	
	/**
	 * A correspondence with no priority is described as BAIXA.
	 */
	public String getPrioridadeDesc() {
		
		if (correspondencia==null) { 
			return null;
		}
		
		Integer priorid = correspondencia.getPrioridade();
		
		if(priorid == null) {
			return TipoPrioridadeCorrespondencia.getDescription(TipoPrioridadeCorrespondencia.BAIXA.getCode());
		}
			
		return TipoPrioridadeCorrespondencia.getDescription(priorid);
	}

	/**
	 * True as soon as one responsible user has approved. Both this and isReprovado can be true
	 * together.
	 */
	public Boolean isAprovado() {

		Boolean aprovacao = false;

		if (responsaveis == null) {
			return aprovacao;
		}

		for (CorrespondenciaResponsavel resp : responsaveis) {
			if (resp.getStatus().equals(TipoStatusResponsavel.APROVADO.getCode())) {
				aprovacao = true;
				break;
			}
		}

		return aprovacao;
	}

	/**
	 * True as soon as one responsible user has rejected.
	 */
	public Boolean isReprovado() {

		Boolean reprovado = false;

		if (responsaveis == null) {
			return reprovado;
		}

		for (CorrespondenciaResponsavel resp : responsaveis) {
			if (resp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode())) {
				reprovado = true;
				break;
			}
		}

		return reprovado;
	}

	/**
	 * Closed means the status is not protocolled, protocolled or closed. False when there is no
	 * correspondence.
	 */
	public Boolean isEncerrada() {
		return correspondencia != null &&
				(getCorrespondencia().getStatus().equals(TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode()) ||
				getCorrespondencia().getStatus().equals(TipoStatusCorrespondencia.PROTOCOLADO.getCode()) ||
				getCorrespondencia().getStatus().equals(TipoStatusCorrespondencia.ENCERRADO.getCode()));
	}
}
