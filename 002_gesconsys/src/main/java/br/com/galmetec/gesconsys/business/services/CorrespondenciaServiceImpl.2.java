package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaApiIntegracao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAssinador;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistorico;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaNumero;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaReferencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResumoIAPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRevisao;
import br.com.galmetec.gesconsys.beans.correspondencia.FluxoAprovacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusMinuta;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaEnvelope;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaApiIntegracaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAssinadorDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaIADAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaNumeroDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaObrigacaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaRevisaoDAO;
import br.com.galmetec.gesconsys.business.dao.documento.AssinaturaDigitalDAO;
import br.com.galmetec.gesconsys.business.dao.documento.AssinaturaDigitalItemDAO;
import br.com.galmetec.gesconsys.business.dao.documento.AssinaturaEnvelopeDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.persistence.PersistenceException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);

	@Autowired
	private CoreService coreService;
	@Autowired
	private SegurancaService segurancaService;
	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;
	@Autowired
	private CorrespondenciaHistoricoDAO correspondenciaHistoricoDAO;
	@Autowired
	private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;
	@Autowired
	private CorrespondenciaAssinadorDAO correspondenciaAssinadorDAO;
	@Autowired
	private CorrespondenciaNumeroDAO correspondenciaNumeroDAO;
	@Autowired
	private CorrespondenciaObrigacaoDAO correspondenciaObrigacaoDAO;
	@Autowired
	private CorrespondenciaApiIntegracaoDAO correspondenciaApiIntegraDAO;
	@Autowired
	private CorrespondenciaIADAO correspondenciaIADAO;
	@Autowired
	private AssinaturaDigitalDAO assinaturaDigitalDAO;
	@Autowired
	private AssinaturaDigitalItemDAO assinaturaDigitalItemDAO;
	@Autowired
	private AssinaturaEnvelopeDAO assinaturaEnvelopeDAO;
	@Autowired
	private CorrespondenciaRevisaoDAO correspondenciaRevisaoDAO;

	@Override
	public Correspondencia getCorrespondenciaById(Integer idCorrespondencia, Integer idEmpresa) {
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		// Obtem correspondência
		Correspondencia corresp = correspondenciaDAO.getById(idCorrespondencia, idEmpresa);
		if (corresp == null) {
			throw new BusinessException("Correspondência não foi encontrada para o identificador informado.");
		}

		// Obtem anexos da correspondência e os inclui como objetos específicos
		List<CorrespondenciaAnexo> anexos = correspondenciaAnexoDAO.findAnexos(idCorrespondencia, idEmpresa, null, null,
				null, null, null, null, null, null, null, null);
		if (anexos != null) {
			for (CorrespondenciaAnexo anexo : anexos) {
				// Attachments of any other type are ignored. If two attachments share a type, the
				// later one in the list replaces the earlier one.
				if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
					corresp.setAnexoOficio(anexo);
				} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
					corresp.setAnexoMinuta(anexo);
				} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
					corresp.setAnexoProtocolo(anexo);
				} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_PROTOCOLO_ENTRADA.getCode())) {
					corresp.setAnexoProtocoloEntrada(anexo);
				}
			}
		}
		return corresp;
	}

	@Override
	@Transactional
	public boolean removeCorrespondencia(Integer idCorrespondencia, Integer idEmpresa, String resourcePath,
			String siglaEmpresa, Integer idUsuario, String ipExterno) throws BusinessException {
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		Correspondencia corresp = correspondenciaDAO.getById(idCorrespondencia, idEmpresa);
		if (corresp == null) {
			throw new BusinessException("Correspondência não encontrada para o ID informado.");
		}
		// Verifica se correspondência é gerada por obrigação para realizar exclusão de
		// entradas das obrigações
		if (corresp.getTipoCorrespondencia().getClasse().equals("OBR")) {
			List<CorrespondenciaObrigacao> obrigaLst = correspondenciaObrigacaoDAO.findByCorrespondencia(idEmpresa,
					idCorrespondencia);
			for (CorrespondenciaObrigacao correspObriga : obrigaLst) {
				this.deleteObrigacao(idEmpresa, idCorrespondencia, correspObriga.getId().getIdObrigacao(),
						correspObriga.getId().getSeqObrigacao(), idUsuario);
			}
		}
		// Exclui responsavéis
		List<CorrespondenciaResponsavel> responsaveis = this.findResponsaveis(idCorrespondencia, idEmpresa);
		if (responsaveis != null) {
			for (CorrespondenciaResponsavel rsp : responsaveis) {
				correspondenciaDAO.deleteResponsavel(rsp);
			}
		}
		// Exclui anexos
		List<CorrespondenciaAnexo> anexos = this.findAnexos(idCorrespondencia, idEmpresa);
		if (anexos != null) {
			for (CorrespondenciaAnexo anx : anexos) {
				// Each attachment is removed on behalf of the user who inserted it, not the
				// caller's idUsuario.
				this.removeAnexo(anx.getId().getIdCorrespondencia(), anx.getId().getIdEmpresa(),
						anx.getId().getSequencia(), anx.getIdUsuarioIns(), ipExterno);
			}
		}
		// Exclui destinatários
		List<CorrespondenciaDestinatario> destinatarios = this.findDestinatarios(idEmpresa, idCorrespondencia);
		if (destinatarios != null) {
			for (CorrespondenciaDestinatario dest : destinatarios) {
				correspondenciaDAO.deleteDestinatario(dest);
			}
		}
		// Exclui historicos
		List<CorrespondenciaHistorico> historicos = findHistoricos(idCorrespondencia, idEmpresa);
		if (historicos != null) {
			for (CorrespondenciaHistorico hist : historicos) {
				correspondenciaHistoricoDAO.delete(hist);
			}
		}
		// Exclui referências cruzadas
		List<CorrespondenciaReferencia> referencias = this.findReferenciasCruzadas(idEmpresa, idCorrespondencia);
		if (referencias != null) {
			for (CorrespondenciaReferencia referencia : referencias) {
				correspondenciaDAO.deleteReferencia(referencia);
			}
		}
		// Exclui registros de revisão com versão da minuta
		List<CorrespondenciaRevisao> revisoes = correspondenciaRevisaoDAO.findAll(idEmpresa, idCorrespondencia, null);
		if (revisoes != null && !revisoes.isEmpty()) {
			correspondenciaRevisaoDAO.deleteAll(revisoes);
		}
		// Exclui registros de integrações
		List<CorrespondenciaApiIntegracao> integracoes = correspondenciaApiIntegraDAO.findByCorrespondencia(idEmpresa,
				idCorrespondencia);
		if (integracoes != null && !integracoes.isEmpty()) {
			correspondenciaApiIntegraDAO.deleteAll(integracoes);
		}
		// Exclui análise de IA se houver
		correspondenciaIADAO.findById(new CorrespondenciaResumoIAPK(idEmpresa, idCorrespondencia))
						.ifPresent(correspondenciaIADAO::delete);
		// Exclui assinadores e assinaturas digitais (incluindo envelope; rastro detalhado vai para a descrição da auditoria)
		String complemento = "";
		List<CorrespondenciaAssinador> assinadores = correspondenciaAssinadorDAO.findByCorrespondencia(idEmpresa,
				idCorrespondencia);
		if (assinadores != null && !assinadores.isEmpty()) {
			logger.debug("Removendo {} assinador(es) da correspondência...", assinadores.size());
			correspondenciaAssinadorDAO.deleteAll(assinadores);
		}
		AssinaturaDigital assinatura = assinaturaDigitalDAO.getByCorrespondencia(idCorrespondencia, idEmpresa);
		if (assinatura != null) {
			logger.debug("Removendo assinatura digital...");
			List<AssinaturaDigitalItem> assinaItens = assinaturaDigitalItemDAO.findByAssinatura(assinatura.getId());
			// Items go first, then the signature, so that no item is left pointing at a removed
			// signature.
			assinaturaDigitalItemDAO.deleteAll(assinaItens);
			// The envelope id is read before the signature is deleted, because the signature row
			// is what links to the envelope.
			Integer idEnvelope = assinatura.getIdEnvelope();
			assinaturaDigitalDAO.delete(assinatura);
			String uuidEnvelope = null;
			if (idEnvelope != null) {
				AssinaturaEnvelope envelope = assinaturaEnvelopeDAO.getById(idEnvelope);
				// The signature is deleted before this lookup so that it does not count itself.
				// The envelope is removed only when no other signature still points to it; a
				// shared envelope is kept.
				if (envelope != null && assinaturaDigitalDAO.getByEnvelope(idEnvelope) == null) {
					logger.debug("Removendo envelope {} da assinatura digital...", envelope.getUuidEnvelope());
					uuidEnvelope = envelope.getUuidEnvelope();
					assinaturaEnvelopeDAO.delete(envelope);
				}
			}
			// Appended to the audit text, e.g. ", com Assinatura Digital relacionada (envelope
			// <uuid>).". The uuid appears only when the envelope itself was removed.
			complemento += uuidEnvelope == null
					? ", com Assinatura Digital relacionada."
					: ", com Assinatura Digital relacionada (envelope " + uuidEnvelope + ").";
		}
		// Exclui o número da minuta, caso exista
		String nroMinuta = corresp.getNroMinuta();
		// The number is read from the entity loaded before any deletion, so it is still there
		// after the children are removed.
		CorrespondenciaNumero numeroCorresp = correspondenciaNumeroDAO.getByNumeroMinuta(idEmpresa, nroMinuta);
		if (numeroCorresp != null) {
			correspondenciaNumeroDAO.delete(numeroCorresp);
		}
		// Exclui Correspondência. Falha de integridade no flush é traduzida em BusinessException
		// que descreve o vínculo que impede a exclusão, em vez do erro cru do banco.
		correspondenciaDAO.delete(corresp);
		// The delete is forced to the database here so that an integrity failure is raised inside
		// this try, where it can be turned into a readable message. Without it the failure would
		// appear later, at commit, as the raw database error.
		try {
			correspondenciaDAO.flush();
		} catch (org.springframework.dao.DataIntegrityViolationException
				| jakarta.persistence.PersistenceException exc) {
			logger.error("Falha excluindo a correspondência {} da empresa {}", idCorrespondencia, idEmpresa, exc);
			String vinculo = descreveVinculoBloqueado(exc);
			// When the failure matches no known constraint, the message points to the server log.
			// Otherwise it names the blocking records, e.g. "existem revisões da minuta".
			throw new BusinessException(vinculo == null
					? "Não foi possível excluir a correspondência. Consulte o log do servidor para identificar a causa."
					: "Não foi possível excluir a correspondência: existem " + vinculo + ". Remova esses registros e tente novamente.");
		}
		// Registra auditoria da exclusão
		segurancaService.registraAuditoria(idEmpresa,
				"Numeração Correspondência excluída - " + idCorrespondencia + "(" + nroMinuta + ")", idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_REMOVER.getCode(), ipExterno);
		segurancaService.registraAuditoria(idEmpresa,
				"Correspondência excluída - " + idCorrespondencia + complemento, idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_REMOVER.getCode(), ipExterno);
		// Always true when it returns; every failure is thrown as an exception.
		return true;
	}

	/**
	 * Maps constraint names to the phrase placed after "existem " in the delete error. Map.of
	 * rejects duplicate or null keys when the class loads, so every new entry must have a unique
	 * name.
	 */
	private static final Map<String, String> VINCULOS_CORRESPONDENCIA = Map.of(
			"fk_corresprela_corresp", "registros na aba Vínculos",
			"fk_corresprel_correspondencia", "vínculos de outras correspondências apontando para esta",
			"fk_corresprevis_corresponde", "revisões da minuta",
			"fk_correspapiint_corresp", "registros de integração via API",
			"fk_corresp_resumo_ia_corresp", "resumo gerado por IA",
			"fk_notifcorresp_corresp", "notificações vinculadas",
			"fk_kartadoapont_corresp", "apontamentos da integração Kartado",
			"fk_obrigalcto_corresp", "lançamentos de obrigação vinculados",
			"fk_correspobrig_corresp", "obrigações vinculadas");

	static final String MENSAGEM_REABRIR = "O desvínculo da obrigação só pode ser feito em correspondências em andamento. Reabra as correspondências para prosseguir: ";

	/**
	 * Descreve qual vínculo impede a exclusão da correspondência, a partir da exceção lançada.
	 */
	String descreveVinculoBloqueado(Throwable erro) {
		return VinculosBloqueados.descrever(erro, VINCULOS_CORRESPONDENCIA);
	}

	@Override
	@Transactional
	public Integer removeCorrespondenciaLicenca(Integer idLicenca) {
		if (idLicenca == null) {
			throw new BusinessException("Licença não foi informada.");
		}
		return correspondenciaDAO.removeCorrespondenciasLicenca(idLicenca);
	}

	@Override
	public List<CorrespondenciaAnexo> findAnexos(Integer idCorrespondencia, Integer idEmpresa) {
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		List<CorrespondenciaAnexo> anexos = correspondenciaAnexoDAO.findAnexos(idCorrespondencia, idEmpresa, null, null,
				null, null, null, null, null, null, null, false);
		return anexos;
	}

	@Override
	public List<CorrespondenciaResponsavel> findResponsaveis(Integer idCorrespondencia, Integer idEmpresa) {
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return correspondenciaDAO.findResponsaveis(idCorrespondencia, idEmpresa);
	}

	@Override
	public Set<CorrespondenciaPK> filtrarAprovaveisPeloUsuario(List<Correspondencia> correspondencias,
			Integer idUsuario) {
		Set<CorrespondenciaPK> aprovaveis = new HashSet<>();
		// A null or empty input, or no user, gives an empty set, not null.
		if (correspondencias == null || correspondencias.isEmpty() || idUsuario == null) {
			return aprovaveis;
		}
		// Candidatas: aguardando aprovação com minuta disponível. Agrupa por empresa para consultar
		// os aprovadores pendentes com uma única query por empresa (evita N+1).
		Map<Integer, List<Correspondencia>> candidatasPorEmpresa = new HashMap<>();
		for (Correspondencia corresp : correspondencias) {
			if (!aguardaAprovacaoComMinutaAtiva(corresp)) {
				continue;
			}
			candidatasPorEmpresa.computeIfAbsent(corresp.getId().getIdEmpresa(), k -> new ArrayList<>()).add(corresp);
		}
		for (Map.Entry<Integer, List<Correspondencia>> entrada : candidatasPorEmpresa.entrySet()) {
			Integer idEmpresa = entrada.getKey();
			List<Correspondencia> candidatas = entrada.getValue();
			List<Integer> ids = new ArrayList<>();
			for (Correspondencia corresp : candidatas) {
				ids.add(corresp.getId().getIdCorrespondencia());
			}
			// Aprovadores ainda pendentes de cada candidata.
			Map<Integer, List<CorrespondenciaResponsavel>> pendentesPorCorrespondencia = new HashMap<>();
			for (CorrespondenciaResponsavel pendente : correspondenciaDAO.findAprovadoresPendentes(idEmpresa, ids)) {
				pendentesPorCorrespondencia
						.computeIfAbsent(pendente.getId().getIdCorrespondencia(), k -> new ArrayList<>()).add(pendente);
			}
			for (Correspondencia corresp : candidatas) {
				// Null when the candidate has no pending approver; temAVez then answers false.
				List<CorrespondenciaResponsavel> pendentes = pendentesPorCorrespondencia
						.get(corresp.getId().getIdCorrespondencia());
				if (temAVez(corresp.getFluxoAprovacao(), pendentes, idUsuario)) {
					aprovaveis.add(corresp.getId());
				}
			}
		}
		return aprovaveis;
	}

	/** Informa se a correspondência está aguardando aprovação e não está aguardando minuta. */
	boolean aguardaAprovacaoComMinutaAtiva(Correspondencia corresp) {
		if (corresp == null || corresp.getId() == null) {
			return false;
		}
		// A null approval status never matches, so such records are not candidates.
		if (!TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO.getCode().equals(corresp.getStatusAprovacao())) {
			return false;
		}
		// A null minuta status counts as a minuta being available.
		return !TipoStatusMinuta.AGUARDANDO_MINUTA.getCode().equals(corresp.getStatusMinuta());
	}

	/**
	 * Valida o motivo: máximo de 200 caracteres.
	 * Nulo é aceito.
	 */
	void validarMotivo(String motivo) {
		// Exactly 200 characters is accepted and 201 is rejected. length() counts UTF-16 units, so
		// some symbols count as two.
		if (motivo != null && motivo.length() > 200) {
			throw new BusinessException(
					String.format("Motivo deve ter no máximo %d caracteres.", 200));
		}
	}

	/**
	 * Regra do fluxo de aprovação: no fluxo paralelo o aprovador tem a vez quando está na lista de
	 * pendentes; nos demais fluxos (inclusive fluxo nulo) só o primeiro pendente tem a vez.
	 */
	boolean temAVez(Character fluxoAprovacao, List<CorrespondenciaResponsavel> pendentes, Integer idUsuario) {
		// With no pending approver, nobody has the turn, whatever the flow.
		if (pendentes == null || pendentes.isEmpty()) {
			return false;
		}
		if (FluxoAprovacao.PARALELA.getCode().equals(fluxoAprovacao)) {
			for (CorrespondenciaResponsavel pendente : pendentes) {
				// idUsuario must not be null here; filtrarAprovaveisPeloUsuario already returns
				// early in that case.
				if (idUsuario.equals(pendente.getIdResponsavel())) {
					return true;
				}
			}
			return false;
		}
		// Sequencial: o primeiro pendente da lista é quem tem a vez.
		return idUsuario.equals(pendentes.get(0).getIdResponsavel());
	}

	@Override
	public List<Correspondencia> findCorrespondenciasByResponsavelArea(List<Integer> empresas, Integer idResponsavel,
			Integer status, String classeDocumento, List<Integer> tiposDocumento, List<Integer> statusAprovacao) {
		if (empresas == null || empresas.isEmpty())
			throw new BusinessException("Empresas para filtro não informadas.");
		if (idResponsavel == null)
			throw new BusinessException("Responsável não informado.");
		// Verifica qual parâmetro de listagem de pendências está configurado para as empresas informadas
		boolean flagMinhas = false;
		for (Integer emp : empresas) {
			Object refCode = coreService.getRefValueByName(emp, TipoRefCode.CORRESPONDENCIA_LISTAGEM_PENDENCIAS);
			// One company with the parameter unset or set to "M" is enough to switch every company
			// in the list to the "minhas" listing.
			if (refCode == null || refCode.equals("M")) {
				flagMinhas = true;
				break;
			}
		}		
		// Obtem áreas do usuário para pesquisa da listagem de correspondências
		List<Integer> areasResponsaveis = new ArrayList<>();
		List<UsuarioArea> areasUser = segurancaService.findAreasUsuarioByEmpresas(idResponsavel, empresas);
		for (UsuarioArea row : areasUser) {
			areasResponsaveis.add(row.getId().getIdArea());
		}
		// Obtem correspondências conforme tipo de listagem de pendência
		List<Correspondencia> correspondencias = new ArrayList<Correspondencia>();
		for (Correspondencia crp : correspondenciaDAO.findCorrespondenciasByResponsavelArea(empresas, areasResponsaveis,
				idResponsavel, status, classeDocumento, tiposDocumento, statusAprovacao)) {
			// Duplicates from the query are dropped using Correspondencia.equals. contains scans
			// the whole list, so the cost grows with the square of the result size.
			if (!correspondencias.contains(crp)) {
				if (flagMinhas) {
					// Unassigned items are shown by area; items already assigned are shown only to
					// that user, even if the area matches.
					if (crp.getIdUsuarioResposta() == null && crp.getIdAreaResposta() != null
							&& areasResponsaveis.contains(crp.getIdAreaResposta())) {
						correspondencias.add(crp);
					} else if (crp.getIdUsuarioResposta() != null
							&& crp.getIdUsuarioResposta().equals(idResponsavel)) {
						correspondencias.add(crp);
					}
				} else {
					// Listagem por área do usuário de análise
					if (crp.getIdAreaResposta() != null && areasResponsaveis.contains(crp.getIdAreaResposta())) {
						correspondencias.add(crp);
					}
				}
			}
		}
		return correspondencias;
	}

}
