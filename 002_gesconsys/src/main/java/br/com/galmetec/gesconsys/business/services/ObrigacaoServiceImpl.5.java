package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItem;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamentoResponsavel;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoReferencia;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoPeriodicidade;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoResponsavelObrigacao;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoResponsavel;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoContratualDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoResponsavelDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoResponsavelDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class ObrigacaoServiceImpl implements ObrigacaoService {
	
	@Autowired private CoreService coreService;
	@Autowired private CorrespondenciaDAO correspondenciaDAO;
	@Autowired private ObrigacaoContratualDAO obrigacaoContratualDAO;
	@Autowired private ObrigacaoLancamentoDAO obrigacaoLancamentoDAO;
	@Autowired private ObrigacaoResponsavelDAO obrigacaoResponsavelDAO;
	@Autowired private ObrigacaoLancamentoResponsavelDAO obrigacaoLancamentoResponsavelDAO;

	@Override
	public List<ObrigacaoLancamento> findLancamentosByFiltro(List<Integer> empresas, String searchTxt, List<Integer> areas,
			Integer idTipoDocto, Integer status, Integer statusObrigacao, Boolean integraCorresp, LocalDate datInicial, 
			LocalDate datFinal, String periodicidade, String nroCarta, String responsavelResposta, 
			Boolean fetchResponsaveis, Boolean fetchItensContrato) {
		// The company list must be non-empty. Null or empty lists are rejected before any date
		// lookup or query runs.
		if (empresas == null || empresas.isEmpty()) {
			throw new BusinessException("Empresa não foi informada.");
		}
		LocalDate dataInicio = null;
		LocalDate dataFim = null;
		// A missing bound is filled from the contract span of every company from
		// findEmpresas(null, null), not only those in the filter. The start is the earliest
		// contract start and the end is the latest contract end. A bound the caller gave is never
		// replaced. If no company has that contract date, the bound stays null.
		if (datInicial == null || datFinal == null) {
			LocalDate datIniCtr = null;
			LocalDate datFimCtr = null;
			List<Empresa> empresasDB = coreService.findEmpresas(null, null);
			for (Empresa empDB : empresasDB) {
				if (empDB.getDatInicioContrato() != null) {
					if (datIniCtr != null) {
						if (empDB.getDatInicioContrato().isBefore(datIniCtr)) {
							datIniCtr = empDB.getDatInicioContrato();
						}						
					} else {
						datIniCtr = empDB.getDatInicioContrato();						
					}
				}
				if (empDB.getDatTerminoContrato() != null) {
					if (datFimCtr != null) {
						if (empDB.getDatTerminoContrato().isAfter(datFimCtr)) {
							datFimCtr = empDB.getDatTerminoContrato();						
						}						
					} else {
						datFimCtr = empDB.getDatTerminoContrato();						
					}
				}
			}
			if (datInicial == null && datIniCtr != null) {
				dataInicio = datIniCtr;
			} else {
				dataInicio = datInicial;
			}
			if (datFinal == null && datFimCtr != null) {
				dataFim = datFimCtr;
			} else {
				dataFim = datFinal;
			}
		} else {
			dataInicio = datInicial;
			dataFim = datFinal;
		}
		
		// Trailing punctuation and whitespace are removed, so "abc., " becomes "abc". Only the end
		// is trimmed, and inner punctuation is kept.
		if (searchTxt != null) {
			searchTxt = searchTxt.replaceAll("[\\p{Punct}\\s]+$","");
		}
		List<ObrigacaoLancamento> lctos = obrigacaoLancamentoDAO.findAll(empresas, 
				searchTxt, dataInicio, dataFim, areas, idTipoDocto, status, statusObrigacao, 
				integraCorresp, periodicidade, nroCarta, responsavelResposta, 
				fetchResponsaveis, fetchItensContrato);
		if (lctos != null) {
			for (ObrigacaoLancamento lcto : lctos) {
				if (lcto.getObrigacao() != null && lcto.getObrigacao().getItensContratuais() != null) {
					for (ObrigacaoItem itemCtr : lcto.getObrigacao().getItensContratuais()) {
						// Items lose their back-reference to the obligation, so walking from a
						// lancamento to its items does not lead back again. Only the first query's
						// results are detached. Entries merged in below keep their links.
						itemCtr.setObrigacao(null); // desfaz a referência do item de volta à obrigação
					}
				}
			}
		}
		// The second query forces periodicity to EVENTUAL and drops the responsavelResposta
		// filter. This way eventual obligations still appear when the first query's periodicity or
		// responder filter left them out.
		List<ObrigacaoLancamento> obrigacoes = obrigacaoLancamentoDAO.findAll(empresas, 
				searchTxt, dataInicio, dataFim, areas, 
				idTipoDocto, status, statusObrigacao, 
				integraCorresp, TipoPeriodicidade.EVENTUAL.getCode().toString(), 
				nroCarta, null, 
				fetchResponsaveis, fetchItensContrato);
		// An eventual entry is added only if no entry already in the list has the same
		// idObrigacao. The company id is not compared. The check scans the whole list for each
		// entry, so the cost is lists multiplied together.
		for (ObrigacaoLancamento obr : obrigacoes) {
			boolean found = false;
			for (ObrigacaoLancamento lcto : lctos) {
				if (lcto.getId().getIdObrigacao().equals(obr.getId().getIdObrigacao())) {
					found = true;
					break;
				}
			}
			if (!found) {
				lctos.add(obr);
			}
		}
		return lctos;
	}
	
	@Override
	@Transactional
	public Boolean associarCorrespondencia(Integer idEmpresa, Integer idObrigacao, Integer seqObrigacao, Integer idCorrespondencia, Integer idUsuario) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação não informado.");
		}
		if (seqObrigacao == null) {
			throw new BusinessException("Sequencia da obrigação não informado.");
		}
		
		ObrigacaoLancamento lcto = getLancamentoById(idEmpresa, idObrigacao, seqObrigacao);
		
		if (lcto == null) {
			throw new BusinessException("Obrigação não encontrada para o identificador informado.");
		}
		
		// Only a PENDENTE entry can be linked to a correspondence. It then moves to INTEGRADO.
		if (!lcto.getStatus().equals(TipoStatusLancamentoObrigacao.PENDENTE.getCode())) {
			throw new BusinessException("Obrigação não se encontra em status pendente para permitir esta operação.");
		}
		
		@SuppressWarnings("unused")
		Correspondencia corresp = correspondenciaDAO.getById(idCorrespondencia, idEmpresa);
		
		lcto.setIdCorrespondencia(idCorrespondencia);
		lcto.setStatus(TipoStatusLancamentoObrigacao.INTEGRADO.getCode());
		obrigacaoLancamentoDAO.save(lcto);
		
		DateTimeFormatter sdfData = DateTimeFormatter.ofPattern("dd/MM/yyyy");
		
		// The history text carries the obligation date as dd/MM/yyyy. The pattern is all digits,
		// so the default locale does not change the output.
		criarHistorico(idEmpresa, idObrigacao, String.format("Correspondência gerada, obrigação ref. %s", sdfData.format(lcto.getDatObrigacao())), null, idUsuario);
		
		return true;
	}
	
	@Override
	@Transactional
	public Boolean encerrarCorrespondencia(Integer idEmpresa, Integer idObrigacao, Integer seqObrigacao, Integer idCorrespondencia, Boolean protocolado, Integer idUsuario) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação não informado.");
		}
		if (seqObrigacao == null) {
			throw new BusinessException("Sequencia da obrigação não informado.");
		}
		
		ObrigacaoLancamento lcto = getLancamentoById(idEmpresa, idObrigacao, seqObrigacao);
		
		if (lcto == null) {
			throw new BusinessException("Obrigação não encontrada para o identificador informado.");
		}
		
		// Only an INTEGRADO entry can be closed. protocolado chooses PROTOCOLADO or ENCERRADO. It
		// is unboxed, so it must not be null.
		if (!lcto.getStatus().equals(TipoStatusLancamentoObrigacao.INTEGRADO.getCode())) {
			throw new BusinessException("Obrigação não se encontra em status integrado, para permitir esta operação.");
		}
		
		Correspondencia corresp = correspondenciaDAO.getById(idCorrespondencia, idEmpresa);
		
		if (protocolado) {
			lcto.setStatus(TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode());
		} else {
			lcto.setStatus(TipoStatusLancamentoObrigacao.ENCERRADO.getCode());			
		}
		// The closing date comes from the correspondence's closing timestamp, not from the current
		// time.
		lcto.setDatEncerramento(corresp.getDatHorEncerramento());
		obrigacaoLancamentoDAO.save(lcto);
		
		DateTimeFormatter sdfData = DateTimeFormatter.ofPattern("dd/MM/yyyy", new Locale.Builder().setLanguage("pt").setRegion("BR").build());
		
		criarHistorico(idEmpresa, idObrigacao, String.format("Correspondência encerrada, obrigação ref. %s", sdfData.format(lcto.getDatObrigacao())), null, idUsuario);
		
		return true;
	}

	@Override
	public List<ObrigacaoReferencia> findReferencias(Integer idEmpresa, Integer idObrigacao) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação contratual não informado.");
		}
		return obrigacaoContratualDAO.findReferencias(idEmpresa, idObrigacao);
	}

	@Override
	@Transactional
	public Boolean associarObrigacao(Integer idEmpresa, Integer idObrigacao, ObrigacaoContratual referencia, Integer idUsuario) throws BusinessException {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação contratual não informado.");
		}
		ObrigacaoContratual obrigacaoDB = this.getById(idEmpresa, idObrigacao);
		if (obrigacaoDB == null) {
			throw new BusinessException("Obrigação informada não foi encontrada.");
		}
		if (referencia == null) {
			throw new BusinessException("Obrigação contratual à associar não informada.");
		}
		// An obligation cannot reference itself. The full composite ids are compared.
		if (obrigacaoDB.getId().equals(referencia.getId())) {
			throw new BusinessException("Não é permitido associar a mesma obrigação à seu ID.");
		}
		List<ObrigacaoReferencia> referencias = findReferencias(idEmpresa, idObrigacao);
		// A reference to the same target obligation cannot be stored twice for this obligation.
		for (ObrigacaoReferencia refItem : referencias) {
			if (refItem.getIdObrigacaoRef().equals(referencia.getId().getIdObrigacao())) {
				throw new BusinessException("Associação já existente para esta obrigação.");
			}
		}
		ObrigacaoReferencia refObrigacao = new ObrigacaoReferencia();
		refObrigacao.getId().setIdEmpresa(idEmpresa);
		refObrigacao.getId().setIdObrigacao(idObrigacao);
		refObrigacao.setIdObrigacaoRef(referencia.getId().getIdObrigacao());

		obrigacaoContratualDAO.saveReferencia(refObrigacao, idUsuario);
		
		return true;
	}
	
	@Override
	public ObrigacaoReferencia getReferenciaById(Integer idEmpresa, Integer idObrigacao, Integer sequencia) {
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação contratual não foi encontrado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não foi encontrado.");
		}
		if (sequencia == null) {
			throw new BusinessException("Sequência não foi encontrada.");
		}
		return obrigacaoContratualDAO.getReferenciaById(idEmpresa, idObrigacao,sequencia);
	}

	@Override
	@Transactional
	public void deleteReferencia(Integer idEmpresa, Integer idObrigacao, Integer sequencia) throws BusinessException {
		ObrigacaoReferencia referencia = getReferenciaById(idEmpresa, idObrigacao, sequencia);
		if (referencia == null) {
			throw new BusinessException("Referencia para exclusão não foi encontrada.");
		}
		try {
			obrigacaoContratualDAO.deleteReferencia(referencia);
		}
		catch (DataAccessException daoExc) {
			// Persistence failures are turned into a BusinessException that keeps only the message
			// text.
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<ObrigacaoContratual> findObrigacoesByTipo(Integer idEmpresa, TipoObrigacaoContratual[] tiposObrigacao) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return obrigacaoContratualDAO.findObrigacoesByTipo(idEmpresa, tiposObrigacao);
	}
	
	@Override
	public List<ObrigacaoLancamento> findObrigacoesByIntervalo(Integer idEmpresa, LocalDate datInicial, LocalDate datFinal) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return obrigacaoContratualDAO.findObrigacoesByIntervalo(idEmpresa, datInicial, datFinal);
	}

	@Override
	public List<ObrigacaoLancamento> findObrigacoesEventuais(List<Integer> empresas, String searchTxt,
			List<Integer> areas, Integer classificacao, Integer status, Integer statusObrigacao, Boolean integraCorrespondencias, 
			LocalDate datInicial, LocalDate datFinal, String periodicidade, String nroCarta, String responsavelResposta, 
			Boolean fetchResponsaveis, Boolean fetchItensContrato) {
		if (empresas == null || empresas.isEmpty()) {
			throw new BusinessException("Identificador da(s) empresa(s) não informado(s).");
		}
		// With both dates given, the query returns real lancamentos, and the periodicity argument
		// is replaced by EVENTUAL. If either date is missing, the code falls through.
		if (datInicial != null && datFinal != null) {
			return obrigacaoLancamentoDAO.findAll(empresas, searchTxt, 
					datInicial, datFinal, areas, classificacao, 
					status, statusObrigacao, integraCorrespondencias,
					TipoPeriodicidade.EVENTUAL.getCode().toString(), nroCarta, responsavelResposta,
					fetchResponsaveis, fetchItensContrato);			
		}
		// Each contractual obligation becomes an unsaved lancamento shell that holds only its ids
		// and the obligation. Filters other than companies and search text do not apply on this
		// path.
		ArrayList<ObrigacaoLancamento> lctos = new ArrayList<ObrigacaoLancamento>();
		List<ObrigacaoContratual> itensObr = obrigacaoContratualDAO.findObrigacoesEventuais(empresas, searchTxt);
		for (ObrigacaoContratual eventual : itensObr) {
			ObrigacaoLancamento lcto = new ObrigacaoLancamento();
			lcto.getId().setIdEmpresa(eventual.getId().getIdEmpresa());
			lcto.getId().setIdObrigacao(eventual.getId().getIdObrigacao());
			lcto.setObrigacao(eventual);
			lctos.add(lcto);
		}
		return lctos;
	}
	
	@Override
	public List<ObrigacaoResponsavel> findResponsaveis(Integer idEmpresa, Integer idObrigacao, TipoResponsavelObrigacao tipoResponsavel) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return obrigacaoResponsavelDAO.findResponsaveisByObrigacao(idEmpresa, idObrigacao, tipoResponsavel);
	}

	@Override
	@Transactional
	public ObrigacaoResponsavel saveResponsavel(ObrigacaoContratual obrigacao, ObrigacaoResponsavel responsavel, Integer idUsuario) throws BusinessException {
		if (responsavel == null) {
			throw new BusinessException("Responsável não informado.");
		}
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}
		List<ObrigacaoResponsavel> responsaveis = 
				findResponsaveis(responsavel.getId().getIdEmpresa(), 
								 responsavel.getId().getIdObrigacao(), 
								 TipoResponsavelObrigacao.fromCode(responsavel.getTipo()));
		// A responsible person already present with the same id and type is not saved again. The
		// pending-entry and notification steps below still run for them.
		boolean flagResp = false;
		for (ObrigacaoResponsavel resp : responsaveis) {
			if (resp.getIdResponsavel().equals(responsavel.getIdResponsavel())) {
				if (resp.getTipo().equals(responsavel.getTipo())) {
					flagResp = true;
				}
			}
		}
		// A missing deadline defaults to 1. In the duplicate case this default is set only on the
		// argument and is never persisted.
		if (responsavel.getPrazo() == null) {
			responsavel.setPrazo(1);
		}
		if (!flagResp) {
			// The returned instance replaces the argument, because its sequence is used below as
			// seqResponsavel.
			responsavel = obrigacaoResponsavelDAO.saveResponsavel(responsavel, idUsuario);
		}
		
		List<ObrigacaoLancamento> lancamentos = findLancamentosPendentes(
				responsavel.getId().getIdEmpresa(), responsavel.getId().getIdObrigacao());
		
		ArrayList<ObrigacaoLancamentoResponsavel> aprovadores = new ArrayList<ObrigacaoLancamentoResponsavel>();
		// Only approvers are copied onto every pending lancamento. Each copy starts as PENDENTE,
		// with the same order and deadline. With no pending entries nothing is saved.
		if (responsavel.getTipo().equals(TipoResponsavelObrigacao.APROVADOR.getCode())) {
			for (ObrigacaoLancamento aprovador : lancamentos) {
				ObrigacaoLancamentoResponsavel resp = new ObrigacaoLancamentoResponsavel();
				resp.getId().setIdEmpresa(responsavel.getId().getIdEmpresa());
				resp.getId().setIdObrigacao(responsavel.getId().getIdObrigacao());
				resp.getId().setSeqLancamento(aprovador.getId().getSequencia());
				resp.getId().setSeqResponsavel(responsavel.getId().getSequencia());
				resp.setIdResponsavel(responsavel.getIdResponsavel());
				resp.setOrdem(responsavel.getOrdem());
				resp.setPrazo(responsavel.getPrazo());
				resp.setStatus(TipoStatusResponsavel.PENDENTE.getCode());
				aprovadores.add(resp);				
			}
			if (aprovadores.size() > 0) {
				obrigacaoLancamentoResponsavelDAO.saveAll(aprovadores);
			}
			// gerar nova notificação sobre aprovadores incluídos
			ArrayList<EmailDestinatario> destinatarios = new ArrayList<EmailDestinatario>();
			destinatarios.add(new EmailDestinatario(obrigacao.getId().getIdEmpresa(), responsavel.getResponsavel().getId(), TipoDestinatario.EMAIL_TO));
			
			StringBuilder eventoTxt = new StringBuilder();
			eventoTxt.append(obrigacao.getId().getIdObrigacao());
			eventoTxt.append(" - ").append("Aprovadores inseridos");
			
			this.generateMail(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao(), 
					idUsuario, eventoTxt.toString(), 
					null, destinatarios);
			criarHistorico(responsavel.getId().getIdEmpresa(), responsavel.getId().getIdObrigacao(), String.format("Aprovador '%s' adicionado", responsavel.getResponsavel().getNome()), null, idUsuario);
		}
		return responsavel;
	}

	@Override
	@Transactional
	public void deleteResponsavel(Integer idEmpresa, Integer idObrigacao, Integer sequencia, Integer idUsuario, String responsavel) {
		if (sequencia == null) {
			throw new BusinessException("Sequencia para exclusão não foi encontrada.");
		}
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação para exclusão não foi encontrado.");
		}
		try {
			// History is written only when the delete removed at least one row. A missing row
			// produces no entry.
			if (obrigacaoResponsavelDAO.deleteResponsavel(idEmpresa, idObrigacao, sequencia) > 0) {
				criarHistorico(idEmpresa, idObrigacao, String.format("Aprovador '%s' removido", responsavel), null, idUsuario);							
			}
		}
		catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<ObrigacaoLancamentoResponsavel> findResponsaveisLancamento(Integer idEmpresa, Integer idObrigacao, Integer seqLancamento) {
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação não informado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		// The DAO takes the obligation id before the company id, which is the reverse of this
		// method's parameters. seqLancamento may be null here.
		return obrigacaoLancamentoResponsavelDAO.findResponsaveis(idObrigacao, idEmpresa, seqLancamento);
	}
	
	@Override
	public List<ObrigacaoLancamentoResponsavel> findResponsaveisLancamentoByObrigacao(
			Integer idEmpresa, Integer idObrigacao, Integer seqLancamento) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idObrigacao == null) {
			throw new BusinessException("Identificador da obrigação não informado.");
		}
		// Unlike findResponsaveisLancamento, this variant requires the lancamento sequence.
		if (seqLancamento == null) {
			throw new BusinessException("Identificador do lançamento não informado.");
		}
		return obrigacaoLancamentoResponsavelDAO.findResponsaveisLancamentoByObrigacao(idEmpresa, idObrigacao, seqLancamento);
	}

}
