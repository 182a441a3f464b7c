package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexoPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAprovacaoTema;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAssinador;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaProrrogacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.FiltroCorrespondenciaVO;
import br.com.galmetec.gesconsys.beans.correspondencia.ProcessoInterno;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAprovacaoTemaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAssinadorDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaProrrogacaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaRelacaoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.ProcessoInternoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {

	@Autowired
	private CoreService coreService;
	
	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private SegurancaService segurancaService;


	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;

	
	@Autowired
	private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;
	
	
	@Autowired
	private CorrespondenciaAssinadorDAO correspondenciaAssinadorDAO;


	@Autowired
	private CorrespondenciaRelacaoDAO correspondenciaRelacaoDAO;

	
	@Autowired
	private CorrespondenciaProrrogacaoDAO correspondenciaProrrogacaoDAO;

	@Autowired
	private CorrespondenciaAprovacaoTemaDAO correspondenciaAprovacaoTemaDAO;

	@Autowired
	private ProcessoInternoDAO processoInternoDAO;

	
	
	@Override
	public List<CorrespondenciaAssinador> findAssinadores(Integer idEmpresa, Integer idCorrespondencia) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		}
		return correspondenciaAssinadorDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
	}

	
	@Override
	public List<CorrespondenciaAssinador> findAssinadoresByCorrespondencias(Integer idEmpresa, List<Integer> idsCorrespondencia) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return correspondenciaAssinadorDAO.findByCorrespondencias(idEmpresa, idsCorrespondencia);
	}

	
	@Override
	public Boolean isAssinador(Integer idEmpresa, Integer idCorrespondencia, Integer idUsuario) {
		if (idEmpresa == null || idCorrespondencia == null || idUsuario == null) {
			return false;
		}
		return correspondenciaAssinadorDAO.getByAssinador(idEmpresa, idCorrespondencia, idUsuario) != null;
	}

	
	@Override
	@Transactional
	public Integer addAssinadores(Integer idEmpresa, Integer idCorrespondencia, List<Integer> idsAssinadores,
				Integer idUsuario) throws BusinessException {

		if (idsAssinadores == null || idsAssinadores.isEmpty()) {
			throw new BusinessException("Assinador não informado.");
		}

		// Validation runs before the loop, so a closed correspondence or missing permission adds
		// no signer at all.
		Correspondencia corresp = validaEdicaoAssinadores(idEmpresa, idCorrespondencia, idUsuario);
		
		StringBuilder incluidos = new StringBuilder();
		int qtdIncluidos = 0;
		for (Integer idAssinador : idsAssinadores) {
			if (idAssinador == null) {
				continue;
			}
			// Signers already on the correspondence are skipped; a repeated id in the same list is
			// caught only if this lookup sees the row saved earlier in the same transaction.
			if (correspondenciaAssinadorDAO.getByAssinador(idEmpresa, idCorrespondencia, idAssinador) != null) {
				continue;
			}
			Usuario usuario = segurancaService.getUsuarioById(idAssinador);
			CorrespondenciaAssinador assinador = new CorrespondenciaAssinador();
			assinador.getId().setIdEmpresa(idEmpresa);
			assinador.getId().setIdCorrespondencia(idCorrespondencia);
			// Sequence and ordem are read again on every insert, so each depends on the previous
			// save being visible to the DAO.
			assinador.getId().setSequencia(correspondenciaAssinadorDAO.getNextSequencia(idEmpresa, idCorrespondencia));
			assinador.setIdAssinador(idAssinador);
			assinador.setOrdem(correspondenciaAssinadorDAO.getNextOrdem(idEmpresa, idCorrespondencia));
			assinador.setDatHorCadastro(LocalDateTime.now());
			assinador.setIdUsuarioIns(idUsuario);
			assinador.setAssinador(usuario);
			CorrespondenciaAssinador assinadorDB = correspondenciaAssinadorDAO.save(assinador);
			assinadorDB.setAssinador(usuario);
			// A user the lookup does not return is still saved and counted, but left out of the
			// names in the history text.
			if (usuario != null) {
				if (!incluidos.isEmpty()) {
					incluidos.append(", ");
				}
				incluidos.append(usuario.getNome());
			}
			qtdIncluidos++;
		}
		// When nothing new was added, no history is written and the main signer is not
		// resynchronised.
		if (qtdIncluidos == 0) {
			return 0;
		}

		// Registra histórico
		criarHistorico(idEmpresa, idCorrespondencia,
						String.format("Assinador(es) incluído(s): '%s' ", incluidos.toString()), null, idUsuario);

		// Sincroniza 'correspondencia.id_assinador' com o primeiro assinador da lista.
		sincronizaAssinadorPrincipal(idEmpresa, idCorrespondencia, corresp);

		return qtdIncluidos;
	}

	
	@Override
	@Transactional
	public Boolean removeAssinador(Integer idEmpresa, Integer idCorrespondencia, Integer sequencia,
				Integer idUsuario) throws BusinessException {

		if (sequencia == null) {
			throw new BusinessException("Sequência do assinador não informada.");
		}

		Correspondencia corresp = validaEdicaoAssinadores(idEmpresa, idCorrespondencia, idUsuario);
		
		// Localiza o registro a ser removido
		List<CorrespondenciaAssinador> assinadores = correspondenciaAssinadorDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
		CorrespondenciaAssinador remover = null;
		for (CorrespondenciaAssinador item : assinadores) {
			// The sequence is matched in memory against this correspondence's rows only, so a
			// sequence from another correspondence is reported as not found.
			if (item.getId().getSequencia().equals(sequencia)) {
				remover = item;
				break;
			}
		}
		if (remover == null) {
			throw new BusinessException("Assinador não encontrado para remoção.");
		}

		// Falls back to the numeric user id when the signer entity is not loaded, so the history
		// text never holds null.
		String nomeAssinador = remover.getAssinador() != null
					? remover.getAssinador().getNome() : String.valueOf(remover.getIdAssinador());

		correspondenciaAssinadorDAO.delete(remover);

		// Registra histórico
		criarHistorico(idEmpresa, idCorrespondencia,
						String.format("Assinador removido: '%s' ", nomeAssinador), null, idUsuario);

		// Sincroniza o assinador principal da correspondência
		sincronizaAssinadorPrincipal(idEmpresa, idCorrespondencia, corresp);

		return true;
	}

		/**
		 * Throws unless the correspondence exists, is in ANDAMENTO status and the user holds
		 * ALTERAR_ASSINADOR for its class; callers rely on this before any change.
		 */
		private Correspondencia validaEdicaoAssinadores(Integer idEmpresa, Integer idCorrespondencia, Integer idUsuario) {
			Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);		
			
			if (corresp == null) {
				throw new BusinessException("Correspondência não foi encontrada para o ID informado.");
			}
			if (!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
					throw new BusinessException("Correspondência não se encontra em andamento para permitir esta ação.");
			}

			String permissaoAssinador = PermissaoCorrespondencia.resolve("ALTERAR_ASSINADOR", getClasseCorrespondencia(corresp));
			if (!segurancaService.hasPermissaoByUsuario(idUsuario, permissaoAssinador)) {
				throw new BusinessException("Você não tem permissão para atribuir o Assinador.");
			}
			
			return corresp;
		}
		
		/**
		 * Atualiza o campo 'correspondencia.id_assinador' com o primeiro assinador da
		 * lista em correspondencia_assinador (ou null, se não houver assinadores).
		 */
		private void sincronizaAssinadorPrincipal(Integer idEmpresa, Integer idCorrespondencia, Correspondencia corresp) {
			List<CorrespondenciaAssinador> assinadores = correspondenciaAssinadorDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
			// The main signer is whichever row the DAO returns first; with no rows it becomes
			// null, and the loaded entity is updated too so callers see the same value.
			Integer idPrincipal = assinadores.isEmpty() ? null : assinadores.getFirst().getIdAssinador();
			correspondenciaDAO.saveAssinador(idEmpresa, idCorrespondencia, idPrincipal);
			if (corresp != null) {
				corresp.setIdAssinador(idPrincipal);
			}
		}

		@Override
		public void notificaAssinadores(Integer idEmpresa, Integer idCorrespondencia,
					Integer idUsuario, List<Integer> idsRemovidos) {
			Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
			if (corresp == null) {
				return;
			}
			// The subject includes the assunto but not the minuta number.
			String assuntoEml = createAssuntoEmail(corresp, true, false);
			// Workflow configurável: CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS contém MUDANCA_ASSINADOR_CARTA
			String workflowAndamentoRecebidas = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
			String workflowAndamentoEnviadas = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);
			// Mail goes out only when the matching workflow setting lists MUDANCA_ASSINADOR_CARTA
			// and the class is "COR" for received or "COE" for sent correspondence.
			boolean workflowRecebidas = workflowAndamentoRecebidas != null && workflowAndamentoRecebidas
					.contains("MUDANCA_ASSINADOR_CARTA") && corresp.getTipoCorrespondencia().getClasse().equals("COR");
			boolean workflowEnviadas = workflowAndamentoEnviadas != null && workflowAndamentoEnviadas
					.contains("MUDANCA_ASSINADOR_CARTA") && corresp.getTipoCorrespondencia().getClasse().equals("COE");

			if (workflowRecebidas || workflowEnviadas) {
				// Ids are collected without removing repeats, so one user can appear more than
				// once.
				ArrayList<Integer> usuariosEnvio  = new ArrayList<>();
				if (corresp.getIdResponsavelArea() != null) {
					usuariosEnvio.add(corresp.getIdResponsavelArea());
				}
				List<CorrespondenciaAssinador> assinadores = correspondenciaAssinadorDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
				for (CorrespondenciaAssinador assinador : assinadores) {
					usuariosEnvio.add(assinador.getIdAssinador());
				}
				if (idsRemovidos != null) {
					// Removed signers are included so they are told they no longer sign.
					usuariosEnvio.addAll(idsRemovidos);
				}
				
				if (corresp.getIdArea() != null) {
						for (UsuarioArea usuarioArea : segurancaService.findUsuariosByArea(corresp.getIdArea())) {
						usuariosEnvio.add(usuarioArea.getId().getIdUsuario());
					}
				}
				
				// The creator is the recipient of last resort when nobody else was found.
				if (usuariosEnvio.isEmpty()) {
					usuariosEnvio.add(corresp.getIdUsuarioIns());
				}
		
				generateMail(corresp, usuariosEnvio, idUsuario, assuntoEml, null, false, "MUDANCA_ASSINADOR_CARTA");
			}
		}
		

		@Override
		public List<Correspondencia> findCorrespondenciasByProcessoOrCarta(Integer idEmpresa, String processo, String documento) {
			if (idEmpresa == null) {
				throw new BusinessException("Identificador da empresa não informado.");
			}
			// At least one of the two numbers is required; both may be given.
			if (processo == null && documento == null) {
				throw new BusinessException("Número processo ou Número do documento devem ser informados.");
			}

			return correspondenciaDAO.findCorrespondenciasByProcessoOrCarta(idEmpresa, processo, documento);
		}

		@Override
		public List<Correspondencia> findCorrespondenciasByItemContratual(Integer idEmpresa, Integer idItemContrato) {
			if (idEmpresa == null) {
				throw new BusinessException("Identificador da empresa não informado.");
			}
			if (idItemContrato == null) {
				throw new BusinessException("Item contratual não foi informado.");
			}
			List<CorrespondenciaRelacao> relacoes = correspondenciaRelacaoDAO.findRelacoesByItemContrato(idEmpresa, idItemContrato);
			ArrayList<Correspondencia> itens = new ArrayList<>();
			for (CorrespondenciaRelacao rel: relacoes) {
				itens.add(rel.getCorrespondencia());
			}
			
			return itens;
		}
		
		
		@Override
		public Page<CorrespondenciaAnexo> findCorrespondenciasAnexosFullText(FiltroCorrespondenciaVO filtro,
					Integer offset, Integer pageSize, String sortFields) {
			// A page size of 0 is raised to 1 so the division below cannot divide by zero.
			if (pageSize.equals(0)) {
				pageSize = 1;
			}
			// The offset becomes a zero-based page index by integer division, so offset 45 with
			// page size 20 gives page 2 (rows 40–59); an offset off a page boundary is rounded
			// down to its page.
			PageRequest pageRequest = PageRequest.of(offset == null ? 0 : offset / pageSize, pageSize);
			return correspondenciaAnexoDAO.fullText(filtro, pageRequest, sortFields);
		}


		@Override
		public ProcessoInterno getProcessoInternoById(Integer idEmpresa, Integer idProcessoInterno) {
			if (idEmpresa == null) {
				throw new BusinessException("Identificador da empresa não informado.");
			}
			ProcessoInterno procInterno = processoInternoDAO.getById(idEmpresa, idProcessoInterno);
		
			return procInterno;
		}


		@Override
		public List<ProcessoInterno> findProcessosInternos(Integer idEmpresa, String search, String nroProcesso,
					Integer processoInterno) {
			if (idEmpresa == null) {
				throw new BusinessException("Identificador da empresa não informado.");
			}

			return processoInternoDAO.findAll(idEmpresa, search, nroProcesso, processoInterno);
		}
		
		
		@Override
		@Transactional
		public ProcessoInterno saveProcessoInterno(ProcessoInterno processoInterno, String usuario) throws BusinessException {
			if (processoInterno == null) {
				throw new BusinessException("Processo interno não foi informado.");
			}
			
			PublicUser user = segurancaService.getUsuarioByLogin(usuario);
			Integer idEmpresa = processoInterno.getId().getIdEmpresa();
			// A new id is drawn from the company's sequence only when none is set, so saving an
			// existing record keeps its id.
			if (processoInterno.getId().getIdProcessoInterno() == null) {
				Integer nextId = processoInternoDAO.getNextSeq(idEmpresa);
				processoInterno.getId().setIdProcessoInterno(nextId++);
			}
			
			// Registration time and inserting user are set only on first save, so later edits keep
			// the originals.
			if (processoInterno.getDatHorCadastro() == null) {
				processoInterno.setDatHorCadastro(LocalDateTime.now());
				processoInterno.setIdUsuarioIns(user.getId());
			}
		
			return processoInternoDAO.save(processoInterno);
		}


		@Override
		@Transactional
		public Integer updateMetadata(Integer idEmpresa, Integer idAnexo) throws BusinessException {
			// Returns 1 when the attachment was found and reindexed, 0 when no attachment matches.
			CorrespondenciaAnexo correspAnexo = correspondenciaAnexoDAO.getByAnexo(idEmpresa, idAnexo);
			if (correspAnexo != null) {
				CorrespondenciaAnexoPK correspAnxId = correspAnexo.getId();
				correspondenciaAnexoDAO.manualIndex(idEmpresa, correspAnxId.getIdCorrespondencia(), correspAnxId.getSequencia());
				
				return 1;
			}
			
			return 0;
		}
		
		
		@Override
		public List<CorrespondenciaProrrogacao> findProrrogacoes(Integer idEmpresa, Integer idCorrespondencia) {
			return correspondenciaProrrogacaoDAO.findByCorrespondencia(idEmpresa, idCorrespondencia);
		}
		
		@Override
		public CorrespondenciaProrrogacao getLastProrrogacao(Integer idEmpresa, Integer idCorrespondencia) {
			if (idCorrespondencia == null) {
				throw new BusinessException("ID da correspondência não informado.");
			}
			if (idEmpresa == null) {
				throw new BusinessException("ID da empresa não informado.");
			}

			return correspondenciaProrrogacaoDAO.getLastProrrogracao(idEmpresa, idCorrespondencia);
		}
		




		/**
		 * Builds "id - sigla[ - nroDocumento][ - nroMinuta][ - assunto]"; id 123, sigla "XYZ", no
		 * document and assunto "Reunião" give "123 - XYZ - Reunião".
		 */
		private String createAssuntoEmail(Correspondencia correspondencia, Boolean incluirAssunto, Boolean incluirNroMinuta) {
			StringBuilder eventoTxt = new StringBuilder();
			eventoTxt.append(correspondencia.getId().getIdCorrespondencia()); 
			
			Empresa empresa   = coreService.getEmpresaById(correspondencia.getId().getIdEmpresa());
			eventoTxt.append(" - ").append(empresa.getSigla());
			
			if (correspondencia.getNroDocumento() != null) {
				eventoTxt.append(" - ").append(correspondencia.getNroDocumento());
			}
			if (incluirNroMinuta) {
				eventoTxt.append(" - ").append(correspondencia.getNroMinuta());
			}
			if (incluirAssunto) {
				eventoTxt.append(" - ").append(correspondencia.getAssunto());
			}			
			return eventoTxt.toString();
		}


		@Override
		public List<CorrespondenciaAprovacaoTema> findAprovacoesByTema(Integer idEmpresa, Integer idTema) {
			return correspondenciaAprovacaoTemaDAO.findAllByTema(idEmpresa, idTema);
		}


		@Override
		@Transactional
		public CorrespondenciaAprovacaoTema saveAprovacaoTema(CorrespondenciaAprovacaoTema aprovacaoTema, Integer idUsuario) {
			// The new ordem is one more than the highest ordem returned for this company with a
			// null tema; existing ordens 1, 3 and 2 give 4, and no rows give 1.
			List<CorrespondenciaAprovacaoTema> aprovacoesDB = findAprovacoesByTema(aprovacaoTema.getIdEmpresa(), null);
			int ordem = 0;
			for (CorrespondenciaAprovacaoTema aprova: aprovacoesDB) {
				if (ordem < aprova.getOrdem()) {
					ordem = aprova.getOrdem();
				}
			}
			
			ordem++;
			aprovacaoTema.setOrdem(ordem);
			
			// These checks run after the ordem is computed, but they throw before anything is
			// saved.
			if (aprovacaoTema.getIdArea() == null) {
				throw new BusinessException("Área não foi encontrada.");
			}
			if (aprovacaoTema.getIdAprovador() == null) {
				throw new BusinessException("Aprovador não foi encontrado.");
			}
			
			EmpresaArea area = cadastroService.getAreaById(aprovacaoTema.getIdArea());
			aprovacaoTema.setArea(area);
			
			Usuario aprovador = segurancaService.getUsuarioById(aprovacaoTema.getIdAprovador());
			aprovacaoTema.setAprovador(aprovador);
			
			return correspondenciaAprovacaoTemaDAO.save(aprovacaoTema, idUsuario);
		}


		@Override
		public CorrespondenciaAprovacaoTema getAprovacaoTemaById(Integer idAprovacao) {
			return correspondenciaAprovacaoTemaDAO.getById(idAprovacao);
		}


		@Override
		@Transactional
		public Boolean deleteAprovacaoTema(Integer idAprovacao) {
			// Returns false instead of throwing when the approval does not exist.
			CorrespondenciaAprovacaoTema aprovacaoTema = correspondenciaAprovacaoTemaDAO.getById(idAprovacao);
			if (aprovacaoTema != null) {
				correspondenciaAprovacaoTemaDAO.delete(aprovacaoTema);
				return true;
			}
			return false;
		}


		@Override
		@Transactional
		public void updateTemaAprovacao(Integer idEmpresa, Integer idCorrespondencia, Integer idTema) throws BusinessException {
			correspondenciaDAO.updateTemaAprovacao(idEmpresa, idCorrespondencia, idTema);
		}
		
		private void calcularDatFinalOrPrazo(Integer idEmpresa, Correspondencia corresp, Integer prazoPadraoOficio) {
			LocalDate datRecebLdt = corresp.getDatRecebimento();

			String calculaPrazo = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_CALCULO_PRAZO);
			// A missing CORRESPONDENCIA_CALCULO_PRAZO value behaves like "DFP": the final date is
			// always recomputed from the reception date and the prazo, replacing any final date
			// already set.
			if (calculaPrazo == null || calculaPrazo.equals("DFP")) { // calcula prazo final a partir da data de recebimento
				Integer prazoOficio = corresp.getPrazoOficio();
				if (prazoOficio == null) {
					prazoOficio = prazoPadraoOficio;
				}
				// The default prazo is stored only when the correspondence had none, so an
				// explicit prazo is never replaced.
				if (corresp.getPrazoOficio() == null) {
					corresp.setPrazoOficio(prazoOficio);
				}
				corresp.setDatFinalProtocolo(
					calcularDataFinalPorPrazo(idEmpresa, datRecebLdt, prazoOficio, corresp.getTipoPrazo()));
			}
			else if (calculaPrazo.equals("PZD")) { // calcula prazo a partir da data final
				// In "PZD" mode an existing final date is kept and the prazo is derived from it;
				// only when the final date is absent does this fall back to the "DFP" calculation.
				LocalDate dataFinal = corresp.getDatFinalProtocolo();
				if (dataFinal == null) {
					Integer prazoOficio = corresp.getPrazoOficio();
					if (prazoOficio == null) {
						prazoOficio = prazoPadraoOficio;
					}
					corresp.setPrazoOficio(prazoOficio);
					corresp.setDatFinalProtocolo(
						calcularDataFinalPorPrazo(idEmpresa, datRecebLdt, prazoOficio, corresp.getTipoPrazo()));
				}
				else {
					LocalDate dataRecebimento = corresp.getDatRecebimento();
					if (dataRecebimento == null) {
						// Without a reception date the prazo is counted from today.
						dataRecebimento = LocalDate.now();
					}
					// The day count is absolute, so the prazo comes out the same whichever date is
					// earlier; a reception on the 1st and a final date on the 11th of the same
					// month give 10 either way.
					Long prazoOficio = Math.abs(ChronoUnit.DAYS.between(dataRecebimento, dataFinal));
					corresp.setPrazoOficio(prazoOficio.intValue());
				}
			}
			else if (calculaPrazo.equals("AMB")) {
				// "AMB" hands the whole calculation to calcularPrazoBidirecional; any other
				// configured value leaves both the prazo and the final date unchanged.
				calcularPrazoBidirecional(idEmpresa, corresp, prazoPadraoOficio);
			}
		}

}
