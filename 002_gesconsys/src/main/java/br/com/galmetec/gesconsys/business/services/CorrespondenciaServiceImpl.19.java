package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaProrrogacao;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinatura;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinaturaItem;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusProrrogacao;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaProrrogacaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.ModeloAssinaturaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.ModeloAssinaturaItemDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;

	@Autowired
	private ModeloAssinaturaDAO modeloAssinaturaDAO;

	@Autowired
	private ModeloAssinaturaItemDAO modeloAssinaturaItemDAO;

	@Autowired
	private CorrespondenciaProrrogacaoDAO correspondenciaProrrogacaoDAO;

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public Boolean aprovarProrrogacaoPrazo(Integer idEmpresa, Integer idCorrespondencia, Boolean aprovarReprovar, String motivoAprovarReprovar, Integer idUsuario) throws BusinessException {

		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		if (idCorrespondencia == null) {
			throw new BusinessException("ID da correspondência não informado.");
		}

		if (aprovarReprovar == null) {
			throw new BusinessException("Indicador de aprovação/reprovação não informado.");
		}

		if (idUsuario == null) {
			throw new BusinessException("Usuário da Aprovação de Prorrogação não foi informado.");
		}

		Correspondencia corresp = correspondenciaDAO.getById(idCorrespondencia, idEmpresa);
		if (corresp == null) {
			throw new BusinessException("Correspondência não foi encontrada.");
		}

		String classeCorresp = getClasseCorrespondencia(corresp);

		// The permission depends on the class of the correspondence, so the same user can be
		// allowed for one class and refused for another.
		Boolean permissao = segurancaService.hasPermissaoByUsuario(idUsuario, PermissaoCorrespondencia.resolve("APROVAR_SOLICITACAO_EXTENSAO_PRAZOS", classeCorresp));
		if (permissao == null || !permissao) {
			throw new BusinessException("Usuário não possui permissão para Aprovar a Prorrogação de prazo.");
		}

		Entidade entidade = cadastroService.getEntidadeById(corresp.getIdEntidade());
		if (entidade == null) {
			throw new BusinessException("Entidade não foi encontrada.");
		}

		// Entities classified as "PDC" need a second permission on top of the general one. A user
		// must hold both to approve or reject.
		if (entidade.getClassificacao().equals("PDC")) {
			permissao = segurancaService.hasPermissaoByUsuario(idUsuario, PermissaoCorrespondencia.resolve("APROVAR_EXTENSAO_PRAZOS_PODER_CONC", classeCorresp));
			if (permissao == null || !permissao) {
				throw new BusinessException("Usuário não possui permissão para Aprovar a Prorrogação de prazo.");
			}
		}

		List<CorrespondenciaProrrogacao> postergacaoLst = correspondenciaProrrogacaoDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
		CorrespondenciaProrrogacao postergaData = null;
		// Only the first request in DAO order that is pending or has no status is handled.
		// Requests already decided are skipped, and any later pending ones are left untouched.
		for (CorrespondenciaProrrogacao item : postergacaoLst) {

			if (item.getStatus() == null || item.getStatus().equals(TipoStatusProrrogacao.PENDENTE.getCode())) {
				postergaData = item;
				break;
			}
		}

		if (postergaData == null) {
			throw new BusinessException("Solicitação de prorrogação não foi encontrada, verifique.");
		}

		if (postergaData.getDatHorProrrogar() == null || postergaData.getIdUsuarioSolicitacao() == null) {
			throw new BusinessException("Solicitação de prorrogação não foi encontrada.");

		} else {

			if (postergaData.getStatus() != null && postergaData.getStatus().equals(TipoStatusProrrogacao.APROVADA.getCode())) {
				throw new BusinessException("Solicitação de prorrogação não está pendente, verifique.");
			}
		}

		postergaData.setDatHorAprovacao(LocalDateTime.now());
		postergaData.setIdUsuarioResponsavel(idUsuario);
		// A rejection is recorded on the request the same way an approval is; only the flag
		// decides the final status.
		postergaData.setStatus(aprovarReprovar ? TipoStatusProrrogacao.APROVADA.getCode() : TipoStatusProrrogacao.REPROVADA.getCode());
		postergaData.setMotivoAprovaReprova(motivoAprovarReprovar);

		// Taken before the deadline changes, so the history shows the old and new deadlines side
		// by side. On rejection both values are the same.
		Integer prazoAnterior = corresp.getPrazoOficio();

		if (aprovarReprovar) {
			if (prazoAnterior == null) {
				// A missing deadline counts as zero days, e.g. null plus a 10-day extension gives
				// a 10-day deadline.
				prazoAnterior = 0;
			}

			corresp.setPrazoOficio(prazoAnterior + postergaData.getDias());

			TipoDocumento tipo = cadastroService.getTipoDocumentoById(idEmpresa, corresp.getIdTipoCorrespondencia());
			if (tipo == null) {
				throw new BusinessException("Tipo de correspondência não encontrado.");
			}

			boolean newCorresp = corresp.getId().getIdCorrespondencia() == null;
			prepareSaveCorrespondencia(newCorresp, corresp, tipo);
		}

		correspondenciaDAO.update(corresp, idUsuario);

		criarHistorico(corresp.getId().getIdEmpresa(), corresp.getId().getIdCorrespondencia(),
				String.format("Prorrogação prazo %s - Inclusão: %d dia(s), Prazo atual: %d dia(s), Novo prazo: %d dia(s), Motivo: %s ", aprovarReprovar ? "aprovada" : "reprovada",
						postergaData.getDias(), prazoAnterior, corresp.getPrazoOficio(), motivoAprovarReprovar),
				null, idUsuario);

		// Runs after the deadline update so dependent entries follow the correspondence's current
		// final date.
		updateDataFinalLancamentosCorresp(corresp, corresp.getDatFinalProtocolo(), idUsuario);

		// Obter destinatários do e-mail
		List<Integer> toIds = getIdsDefaultDestinatarios(corresp, corresp.getIdAreaResposta(), corresp.getIdUsuarioResposta(), corresp.getIdResponsavelArea());

		// Texto do evento do envio de e-mail (protocolo / entidade / evento)
		StringBuilder eventoTxt = new StringBuilder();
		eventoTxt.append(corresp.getId().getIdCorrespondencia());

		if (corresp.getIdEntidade() != null) {
			corresp.setEntidade(cadastroService.getEntidadeById(corresp.getIdEntidade()));
			eventoTxt.append(" - ").append(corresp.getEntidade().getNome());
		}
		String aprovaReprova = aprovarReprovar ? "aprovada" : "reprovada";
		eventoTxt.append(" - ").append(" Prorrogação de prazos ").append(aprovaReprova);

		// Workflow de mudança de status - Correspondências Recebidas/Enviadas
		String workflowAndamentoRecebidas = (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
		String workflowAndamentoEnviadas = (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);

		// The company setting is matched as a substring, so a code inside a longer name also
		// counts. The flag only applies when the correspondence class matches, "COE" for sent and
		// "COR" for received.
		boolean workflowEnviadas = workflowAndamentoEnviadas != null && workflowAndamentoEnviadas.contains("PRORROGACAO_PRAZO_" + aprovaReprova.toUpperCase())
				&& corresp.getTipoCorrespondencia().getClasse().equals("COE");
		boolean workflowRecebidas = workflowAndamentoRecebidas != null && workflowAndamentoRecebidas.contains("PRORROGACAO_PRAZO_" + aprovaReprova.toUpperCase())
				&& corresp.getTipoCorrespondencia().getClasse().equals("COR");
		boolean useCacheMail = true;

		// An e-mail is sent only when the company's workflow lists this event. Otherwise the
		// change is saved and logged in the history with no notification.
		if (workflowRecebidas || workflowEnviadas) {
			useCacheMail = false;
			generateMail(corresp, toIds, idUsuario, eventoTxt.toString(), null, useCacheMail, "PRORROGACAO_PRAZO_" + aprovaReprova.toUpperCase());
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ModeloAssinatura getModeloAssinaturaById(Integer idModelo) {

		if (idModelo == null) {
			throw new BusinessException("Identificador do modelo não informado.");
		}

		// Items are loaded in a separate query and attached only when the model exists. A missing
		// id returns null rather than throwing.
		ModeloAssinatura modelo = modeloAssinaturaDAO.getById(idModelo);
		if (modelo != null) {
			List<ModeloAssinaturaItem> itens = modeloAssinaturaItemDAO.findByModelo(idModelo);
			modelo.setItens(itens);
		}

		return modelo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ModeloAssinatura> findModelosAssinatura(Integer idEmpresa) {

		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}

		return modeloAssinaturaDAO.findAll(idEmpresa);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public ModeloAssinatura saveModeloAssinatura(ModeloAssinatura modelo, Integer idUsuario) throws BusinessException {

		if (modelo == null) {
			throw new BusinessException("Modelo de assinatura não foi informado.");
		}

		if (modelo.getDescricao() == null || modelo.getDescricao().isEmpty()) {
			throw new BusinessException("Descrição do Modelo de assinatura não informado.");
		}

		if (modelo.getIdEmpresa() == null) {
			throw new BusinessException("Empresa não foi informada.");
		}

		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}

		// Default of one signature, used only when the caller sends no item list.
		if (modelo.getQtdAssinaturas() == null) {
			modelo.setQtdAssinaturas(1);
		}

		// Obter os dados da tela
		List<ModeloAssinaturaItem> itensView = modelo.getItens();

		// Se existir dados, obtem a qtd de assinatura ignorando os outros itens
		if (itensView != null) {
			// When items are sent, the quantity is recounted from the "ASN" items and any value
			// sent is replaced, e.g. [ASN, other, ASN] gives 2. An empty list gives 0, so no
			// default items are created below.
			int qtdAssinatura = 0;

			for (ModeloAssinaturaItem itemDB : itensView) {
				if (itemDB.getTipo().equals("ASN")) {
					qtdAssinatura++;
				}
			}

			modelo.setQtdAssinaturas(qtdAssinatura);
		}

		// Salvar dados do Modelo de Assinatura
		modelo = modeloAssinaturaDAO.save(modelo, idUsuario);

		// Excluir os Itens que estavam no banco para salvar os dados da tela
		List<ModeloAssinaturaItem> itensDB = modeloAssinaturaItemDAO.findByModelo(modelo.getId());
		// Items are replaced, not merged. Every stored row is deleted and the list sent is
		// recreated, so anything left out of the list is lost.
		if (itensDB != null && !itensDB.isEmpty()) {
			modeloAssinaturaItemDAO.deleteAll(itensDB);
		}

		// Recriar os itens do modelo
		if (itensView != null && !itensView.isEmpty()) {

			ArrayList<ModeloAssinaturaItem> itens = new ArrayList<>();

			// Sequences are renumbered from 1 in list order, whatever sequence the incoming items
			// had.
			int sequencia = 1;
			for (ModeloAssinaturaItem itemDB : itensView) {

				ModeloAssinaturaItem item = new ModeloAssinaturaItem();
				item.setDatHorCadastro(LocalDateTime.now());
				item.setIdUsuarioIns(idUsuario);

				// A sequence on the incoming item marks it as previously stored, so it also gets
				// change metadata besides the new insertion data.
				if (itemDB.getId().getSequencia() != null) {
					item.setDatHorAlteracao(LocalDateTime.now());
					item.setIdUsuarioUpd(idUsuario);
				}

				item.getId().setIdModelo(modelo.getId());
				item.getId().setSequencia(sequencia);
				item.setTipo(itemDB.getTipo());
				item.setOrdem(itemDB.getOrdem());
				item.setNome(itemDB.getNome());
				item.setCargo(itemDB.getCargo());
				item.setPosicaoVertical(itemDB.getPosicaoVertical());
				item.setPosicaoHorizontal(itemDB.getPosicaoHorizontal());

				itens.add(item);
				sequencia++;
			}

			modelo.setItens(itens);
			modeloAssinaturaItemDAO.saveAll(itens);
		} else {

			ArrayList<ModeloAssinaturaItem> itens = new ArrayList<>();

			int sequencia = 1;
			// With no items sent, placeholder signatures are generated, e.g. a quantity of 3 gives
			// "Assinatura 1" to "Assinatura 3" with order equal to the sequence.
			for (int idxAssina = 0; idxAssina < modelo.getQtdAssinaturas(); idxAssina++) {
				ModeloAssinaturaItem item = new ModeloAssinaturaItem();
				item.getId().setIdModelo(modelo.getId());
				item.getId().setSequencia(sequencia);
				item.setTipo("ASN");
				item.setNome("Assinatura " + sequencia);
				item.setOrdem(sequencia);
				item.setPosicaoVertical("10cm");
				item.setPosicaoHorizontal("4cm");
				item.setDatHorCadastro(LocalDateTime.now());
				item.setIdUsuarioIns(idUsuario);

				itens.add(item);
				sequencia++;
			}

			modelo.setItens(itens);
			modeloAssinaturaItemDAO.saveAll(itens);
		}

		return modelo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public Boolean deleteModeloAssinatura(Integer idModelo) throws BusinessException {

		// Goes through the getter, so a null id raises the same "not informed" error before
		// anything is deleted.
		ModeloAssinatura modelo = getModeloAssinaturaById(idModelo);
		if (modelo == null) {
			throw new BusinessException("Modelo de assinatura não encontrado.");
		}

		try {

			modeloAssinaturaDAO.delete(modelo);

		} catch (DataAccessException daoExc) {
			// Persistence errors reach the caller as BusinessException, carrying the database
			// message.
			throw new BusinessException(daoExc.getMessage());
		}

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public Correspondencia removeNumeroProtocoloInterno(Integer idCorrespondencia, Integer idEmpresa, Integer idUsuario) throws BusinessException {
		logger.debug("Removendo número do protocolo interno, empresa={}, corresp={}", idEmpresa, idCorrespondencia);

		// Obter a correspondencia
		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);

		// Nro do protocolo interno, utilizado na mensagem de log
		String nroProtocoloInterno = corresp.getNroProtocoloInterno();

		// When there is no number, nothing is saved and no history is written, but the
		// correspondence is still returned.
		if (corresp.getNroProtocoloInterno() != null) {

			// Resetar o número do protocolo interno
			corresp.setNroProtocoloInterno(null);

			// Salvar a correspondência sem o número do protocolo interno
			correspondenciaDAO.update(corresp, idUsuario);

			// Criar o histórico
			criarHistorico(idEmpresa, idCorrespondencia, String.format("Remoção do número do protocolo interno '%s'", nroProtocoloInterno), null, idUsuario);
		}

		return corresp;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Transactional
	public Boolean saveMinutaResposta(Integer idEmpresa, Integer idCorrespondencia, Integer seqAnexo, Integer idUsuario) throws BusinessException {

		// Looking up the attachment first ensures the sequence belongs to this correspondence
		// before it is set as the draft reply.
		CorrespondenciaAnexo anexo = getAnexoBySeq(idCorrespondencia, idEmpresa, seqAnexo);
		if (anexo == null) {
			throw new BusinessException("Anexo não foi encontrado, verifique os dados informados.");
		}

		if (idUsuario == null) {
			throw new BusinessException("Usuário não foi informado.");
		}

		// Obter a correspondencia
		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);

		// Atualizar a minuta da carta resposta
		corresp.setSeqAnexoMinuta(seqAnexo);

		// Salvar a correspondência
		correspondenciaDAO.update(corresp, idUsuario);

		// Obter destinatários do e-mail
		List<Integer> toIds = getIdsDefaultDestinatarios(corresp, corresp.getIdAreaResposta(), corresp.getIdUsuarioResposta(), corresp.getIdResponsavelArea());

		// Criar o histórico
		criarHistorico(idEmpresa, idCorrespondencia, "Mudança de Minuta/Carta Resposta.", null, idUsuario);

		// Assunto do e-mail a ser enviado
		String assuntoEml = createAssuntoEmail(corresp, true, false);

		// Workflow de mudança de status - Correspondências Recebidas/Enviadas
		String workflowAndamentoRecebidas = (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
		String workflowAndamentoEnviadas = (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);

		boolean workflowEnviadas = workflowAndamentoEnviadas != null && workflowAndamentoEnviadas.contains("MUDANCA_MINUTA_RESPOSTA")
				&& corresp.getTipoCorrespondencia().getClasse().equals("COE");
		boolean workflowRecebidas = workflowAndamentoRecebidas != null && workflowAndamentoRecebidas.contains("MUDANCA_MINUTA_RESPOSTA")
				&& corresp.getTipoCorrespondencia().getClasse().equals("COR");
		boolean useCacheMail = true;

		// Broadcast da notificação por e-mail
		if (workflowRecebidas || workflowEnviadas) {
			useCacheMail = false;
			// The cache flag is always false here, since this call is only reached when the
			// workflow condition holds.
			generateMail(corresp, toIds, idUsuario, assuntoEml, null, useCacheMail, "MUDANCA_MINUTA_RESPOSTA");
		}

		return true;
	}

}
