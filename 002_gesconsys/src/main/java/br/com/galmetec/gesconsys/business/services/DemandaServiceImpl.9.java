package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavel;
import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavelPK;
import br.com.galmetec.gesconsys.beans.demanda.IndicePriorizacao;
import br.com.galmetec.gesconsys.beans.demanda.PesoPriorizacao;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoAnexoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoOrigemHistorico;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaHistoricoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaResponsavelDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.IndicePriorizacaoDAO;
import br.com.galmetec.gesconsys.business.dao.demanda.PesoPriorizacaoDAO;
import br.com.galmetec.gesconsys.business.dao.shared.EmpresaAreaDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioAreaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

@Service
@Transactional(readOnly = true)
public class DemandaServiceImpl implements DemandaService {

	private static Logger logger = LoggerFactory
			.getLogger(DemandaServiceImpl.class);

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private DemandaDAO demandaDAO;

	@Autowired
	private DemandaHistoricoDAO demandaHistoricoDAO;

	@Autowired
	private DemandaResponsavelDAO demandaResponsavelDAO;
	
	@Autowired
	private UsuarioAreaDAO usuarioAreaDAO;

	@Autowired
	private IndicePriorizacaoDAO indicePriorizacaoDAO;

	@Autowired
	private PesoPriorizacaoDAO pesoPriorizacaoDAO;

	@Autowired
	private EmpresaAreaDAO empresaAreaDAO;

	@Override
	@Transactional
	public DemandaHistorico createHistoricoAnonymousUser(Integer idEmpresa,
			Integer idDemanda, String descricao, String login,
			MultipartFile file, String tipoAnexo, boolean isAnonimo, Usuario usuario)
			throws BusinessException {

		if (idEmpresa == null) {
			throw new BusinessException(
					"Identificador da empresa não informado.");
		} else if (idDemanda == null) {
			throw new BusinessException(
					"Identificador da demanda não informado.");
		} else if (descricao == null || descricao.isEmpty()) {
			throw new BusinessException("Descrição do comentário não informada.");
		} else if (login == null || login.isEmpty()) {
			throw new BusinessException("Usuário da demanda não informado");
		}

		PublicUser user = this.segurancaService.getUsuarioByLogin(login);
		if (user == null) {
			throw new BusinessException("Usuário da demanda não encontrado");
		} else if (!this.segurancaService.validaUsuario(user.getId())) {
			// An inactive or invalid user gets null rather than an exception, so callers must
			// handle a null result.
			return null;
		}

		Demanda demanda = this.getDemandaById(idDemanda, idEmpresa, null);
		if (demanda == null) {
			throw new BusinessException(
					"Demanda não encontrada para o identificador informado.");
		} else if (!demanda.isAberta()) {
			throw new BusinessException(
					"Demanda não está em aberto para permitir novos comentários.");
		}

		DemandaHistorico historico = new DemandaHistorico();
		historico.getId().setIdEmpresa(idEmpresa);
		historico.getId().setIdDemanda(idDemanda);
		// seta a última versão
		historico.getId().setVersao(demanda.getId().getVersao());

		historico.setDatHorHistorico(LocalDateTime.now());
		historico.setDescricao(descricao);
		// The text is HTML-escaped before being wrapped, so markup typed by the user is shown as
		// text instead of rendered.
		historico.setDescricaoHtml("<p>" + HtmlUtils.htmlEscape(descricao) + "</p>");
		historico.setOrigem(TipoOrigemHistorico.getTipoOrigemHistorico(
				usuario).getCode());
		historico.setTipoAcesso(TipoAcessoHistorico.getTipoAcessoHistorico(
				usuario).getCode());
		historico.setIdUsuarioHistorico(user.getId());
		historico.setIdUsuarioIns(user.getId());
		historico.setIndAnonimo(isAnonimo ? '1' : '0');

		DemandaHistorico saved = null;

		if (file != null) {

			if (tipoAnexo == null || tipoAnexo.trim().isEmpty()) {
				throw new BusinessException("Tipo de Anexo não informado");
			}

			// The attachment type must equal one of the TipoAnexoDemanda codes exactly, including
			// case.
			Boolean found = false;
			for (TipoAnexoDemanda tipoBase : TipoAnexoDemanda.values()) {
				if (tipoBase.getCode().equals(tipoAnexo)) {
					found = true;
					break;
				}
			}

			if (!found) {
				throw new BusinessException(
						"Tipo de anexo é inválido, deve ser 'Projeto/Orçamento: Básico, Funcional ou Executivo; Ofício/Foto/Outros'.");
			}

			historico.setTipoAnexo(tipoAnexo);
			logger.debug("Files Uploaded, proceeding to Persist/JCR Storage...");
			saved = this.saveAnexoHistorico(historico.getId().getIdEmpresa(), historico,
					demanda.getNroProtocolo(),
					demanda.getIdUsuarioDemanda(), file);
		} else {
			// salva comentários sem anexos
			if (historico.getId().getSequencia() == null) {
				historico.getId().setSequencia(
						this.demandaHistoricoDAO.getNextSeq(idEmpresa,
								idDemanda));
			}
			saved = demandaHistoricoDAO.save(historico, user.getId());

			// The external mail is sent only for comments without an attachment. The attachment
			// path leaves any notification to saveAnexoHistorico.
			this.generateMailExterno(demanda, null, null, false);
		}

		// Only the returned object is stripped of its user. The saved record keeps
		// idUsuarioHistorico and idUsuarioIns.
		if (saved != null && saved.getIndAnonimo() != null
				&& saved.getIndAnonimo().equals('1')) {
			saved.setUsuario(null);
			saved.setIdUsuarioHistorico(null);
		}

		return saved;
	}

	@Override
	@Transactional
	public DemandaHistorico saveResposta(Integer idEmpresa, Integer idDemanda,
			Integer seqHistorico, Integer versao, Character tipoAcesso, String resposta,
			String respostaHtml, Integer idUsuarioResposta,
			TipoOrigemHistorico origemResposta) throws BusinessException {

		logger.debug(
				"saveResposta - idEmpresa: {}, idDemanda: {}, seqHistorico: {}, versao: {}",
				idEmpresa, idDemanda, seqHistorico, versao);

		if (idEmpresa == null) {
			throw new BusinessException(
					"Identificador da empresa não informado.");
		} else if (idDemanda == null) {
			throw new BusinessException(
					"Identificador da demanda não informado.");
		} else if (seqHistorico == null) {
			throw new BusinessException(
					"Identificador da sequência não informado.");
		}

		// With no version given, the reply targets the demand's latest version, or 0 when none
		// exists. The origin entry must exist under that version.
		if (versao == null) {
			versao = this.demandaDAO.getLastVersao(idEmpresa, idDemanda);
			if (versao == null) {
				versao = 0;
			}
		}

		// verifica se o histórico ao qual a resposta se refere existe para
		// permitir a inserção
		DemandaHistorico histDB = this.getHistoricoById(idDemanda, idEmpresa,
				seqHistorico, versao);
		if (histDB == null) {
			throw new BusinessException("Histórico Origem não foi encontrado.");
		}

		// verifica se o usuário da resposta foi informado
		if (idUsuarioResposta == null) {
			throw new BusinessException(
					"Usuário da resposta não foi informado.");
			// verifica se o conteúdo foi informado
		} else if (resposta == null || resposta.isEmpty()) {
			throw new BusinessException(
					"O conteúdo da resposta não foi informada.");
		}

		DemandaHistorico histResp = new DemandaHistorico();
		histResp.getId().setIdEmpresa(histDB.getId().getIdEmpresa());
		histResp.getId().setIdDemanda(histDB.getId().getIdDemanda());
		histResp.getId().setVersao(histDB.getId().getVersao());
		// The reply gets its own new sequence and points back to the origin through
		// seqHistoricoOrigem.
		histResp.getId().setSequencia(
				this.demandaHistoricoDAO.getNextSeq(idEmpresa, idDemanda));
		histResp.setSeqHistoricoOrigem(histDB.getId().getSequencia());
		histResp.setDatHorHistorico(LocalDateTime.now());
		histResp.setDescricao(resposta);
		histResp.setDescricaoHtml(respostaHtml);
		histResp.setIdUsuarioHistorico(idUsuarioResposta);
		// Defaults to internal access unless the caller passes an access type.
		histResp.setTipoAcesso(TipoAcessoHistorico.INTERNO.getCode());
		if (tipoAcesso != null) {
			histResp.setTipoAcesso(tipoAcesso);
		}
		// origemResposta is dereferenced without a check, so it must not be null.
		histResp.setOrigem(origemResposta.getCode());

		DemandaHistorico saved = this.demandaHistoricoDAO.save(histResp, idUsuarioResposta);

		this.createLog(idEmpresa, idDemanda, "Histórico respondido",
				"Histórico de origem: " + seqHistorico, idUsuarioResposta);

		return saved;
	}
	
	private void calculaIndicePriorizacao(Demanda demanda) {
		logger.debug("Calculando índices de priorização...{}",
				demanda.getTitulo());

		Double indiceMun = 0D, indiceAcid = 0D, indiceTraf = 0D, indiceGlob = 0D;
		Double pesoMun = 0D, pesoTraf = 0D, pesoAcid = 0D;

		// Busca os pesos de priorização
		List<PesoPriorizacao> pesos = this.findPesos(demanda.getId()
				.getIdEmpresa(), null);
		// The fixed 50/25/25 split applies only when the company has no weights at all. If some
		// weights exist but one type is missing, that type's weight stays 0.
		if (pesos == null || pesos.isEmpty()) {
			// percentuais fixos
			pesoMun = 0.5D;
			pesoTraf = 0.25D;
			pesoAcid = 0.25D;
		} else {
			for (PesoPriorizacao peso : pesos) {
				// Weight types are matched ignoring case, while index types below ("PIB", "POP")
				// must match exactly.
				if (peso.getTipo().equalsIgnoreCase("MUNIC")) {
					pesoMun = peso.getPercentual().doubleValue() / 100D;
				} else if (peso.getTipo().equalsIgnoreCase("TRAF")) {
					pesoTraf = peso.getPercentual().doubleValue() / 100D;
				} else if (peso.getTipo().equalsIgnoreCase("ACID")) {
					pesoAcid = peso.getPercentual().doubleValue() / 100D;
				}
			}
		}

		// Busca os índices de priorização
		List<IndicePriorizacao> indices = this.findIndices(demanda.getId()
				.getIdEmpresa(), null);

		Cidade cidade = cadastroService.getCidadeById(demanda
				.getIdCidade());
		// Without a city, the municipal index stays 0, and so does the global index.
		if (cidade != null) {
			// PIB
			Double valPib = 0D, valPop = 0D;
			Double notaPib = 0D, notaPop = 0D;
			Double pesoPib = 0.6D, pesoPop = 0.4D;

			if (cidade.getPib() != null) {
				valPib = cidade.getPib().doubleValue();
				// Ranges are inclusive at both ends, and the first matching range wins, so
				// overlapping ranges resolve in list order. With no matching range, the score
				// stays 0.
				for (IndicePriorizacao indice : indices) {
					if (indice.getTipo().equals("PIB")
							&& indice.getFaixaInicial().doubleValue() <= valPib
							&& indice.getFaixaFinal().doubleValue() >= valPib) {
						notaPib = indice.getPeso().doubleValue();
						break;
					}
				}
			}

			// População
			if (cidade.getHabitantes() != null) {
				valPop = cidade.getHabitantes().intValue() * 1D;
				for (IndicePriorizacao indice : indices) {
					if (indice.getTipo().equals("POP")
							&& indice.getFaixaInicial().doubleValue() <= valPop
							&& indice.getFaixaFinal().doubleValue() >= valPop) {
						notaPop = indice.getPeso().doubleValue();
						break;
					}
				}
			}

			// calculos
			indiceMun = ((notaPib * pesoPib) + (notaPop * pesoPop));

		}

		// índices de acidentes e de tráfego ainda fixos em zero
		double valTrafegoMedio = 0;
		double percentualAcidentes = 0;

		indiceAcid = percentualAcidentes;
		indiceTraf = valTrafegoMedio;

		indiceGlob = (pesoMun * indiceMun) + (pesoAcid * indiceAcid)
				+ (pesoTraf * indiceTraf);
		// Built from the Double's string form so the stored decimal matches the printed value (0.1
		// stays 0.1) instead of the long binary expansion that new BigDecimal(double) would give.
		demanda.setIndicePriorizaMunic(new BigDecimal(indiceMun.toString()));
		demanda.setIndicePriorizaAcidente(new BigDecimal(indiceAcid.toString()));
		demanda.setIndicePriorizaTrafego(new BigDecimal(indiceTraf.toString()));
		demanda
				.setIndicePriorizacaoGlobal(new BigDecimal(indiceGlob.toString()));

		this.demandaDAO.save(demanda);
	}

	@Override
	public List<IndicePriorizacao> findIndices(Integer idEmpresa, String search) {
		return this.indicePriorizacaoDAO.findAll(idEmpresa, search);
	}

	@Override
	public IndicePriorizacao getIndiceById(Integer idIndice) {
		// Zero is treated the same as a missing identifier.
		if (idIndice == null || idIndice.equals(0)) {
			throw new BusinessException(
					"Identificador do índice não informado.");
		} else {
			return this.indicePriorizacaoDAO.getById(idIndice);
		}
	}

	@Override
	@Transactional
	public IndicePriorizacao saveIndice(IndicePriorizacao indice, Integer idUsuario)
			throws BusinessException {
		if (idUsuario == null) {
			throw new BusinessException("Usuário não informado");
		} else if (indice == null) {
			throw new BusinessException("Índice não informada.");
		}

		indice = indicePriorizacaoDAO.save(indice, idUsuario);

		return indice;
	}

	@Override
	@Transactional
	public void deleteIndice(Integer idIndice, Integer idEmpresa)
			throws BusinessException {
		IndicePriorizacao indice = this.indicePriorizacaoDAO.getById(idIndice);
		if (indice == null) {
			throw new BusinessException(
					"Objetivo para exclusão não informado.");
		}
		try {
			this.indicePriorizacaoDAO.delete(indice);
		} catch (DataAccessException daoExc) {
			// Database errors, such as constraint violations from referencing rows, reach callers
			// as BusinessException carrying the original message.
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<PesoPriorizacao> findPesos(Integer idEmpresa, String tipo) {
		return this.pesoPriorizacaoDAO.findAll(idEmpresa, tipo);
	}

	@Override
	public PesoPriorizacao getPesoById(Integer idPeso) {
		if (idPeso == null || idPeso.equals(0)) {
			throw new BusinessException("Identificador do peso não informado.");
		} else {
			return this.pesoPriorizacaoDAO.getById(idPeso);
		}
	}

	@Override
	@Transactional
	public PesoPriorizacao savePeso(PesoPriorizacao peso, Integer idUsuario)
			throws BusinessException {
		if (idUsuario == null) {
			throw new BusinessException("Usuário não informado");
		} else if (peso == null) {
			throw new BusinessException("Peso não informado.");
		}

		peso = pesoPriorizacaoDAO.save(peso, idUsuario);

		return peso;
	}

	@Override
	@Transactional
	public void deletePeso(Integer idPeso) throws BusinessException {
		PesoPriorizacao peso = this.pesoPriorizacaoDAO.getById(idPeso);
		if (peso == null) {
			throw new BusinessException("Peso para exclusão não informado.");
		}
		try {
			this.pesoPriorizacaoDAO.delete(peso);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<DemandaResponsavel> findByDemanda(Integer idEmpresa,
			Integer idDemanda) {
		if (idEmpresa == null) {
			throw new BusinessException(
					"Identificador da empresa não informado.");
		} else if (idDemanda == null) {
			throw new BusinessException(
					"Identificador da demanda não informado.");
		}

		return this.demandaResponsavelDAO.findByDemanda(idEmpresa, idDemanda);
	}

	@Override
	@Transactional
	public DemandaResponsavel saveDemandaResponsavel(DemandaResponsavel resp,
			Integer idUsuario) throws BusinessException {
		if (resp == null) {
			throw new BusinessException("Estrutura da demanda não informada.");
		} else if (idUsuario == null) {
			throw new BusinessException(
					"Identificador do usuário não informado.");
		}
		DemandaResponsavel saved = this.demandaResponsavelDAO.save(resp, idUsuario);

		Usuario responsavel = segurancaService.getUsuarioById(resp
				.getIdResponsavel());
		// Display name falls back from name to login, then to a fixed text, so the log is written
		// even when the user is not found.
		String nomeResponsavel = (responsavel != null ? ((responsavel.getNome() != null) ? responsavel.getNome() : responsavel.getLogin()) : "Usuário não encontrado");

		// Cria log de alteração
		createLog(resp.getId().getIdEmpresa(), resp.getId().getIdDemanda(),
				"Responsável adicionado", "Responsável: " + nomeResponsavel,
				idUsuario);

		return saved;
	}

	private void autoResponsaveisPorAreaOpb(Demanda demanda, Integer idAreaOpb,
			Integer idUsuario) {
		
		// Missing input returns silently rather than throwing, so demand creation continues
		// without an automatic responsible.
		if (demanda == null || demanda.getId() == null || idAreaOpb == null) {
			return;
		}

		Integer idEmpresa = demanda.getId().getIdEmpresa();
		Integer idResponsavel = null;
		
		EmpresaArea areaOpb = empresaAreaDAO.getById(idAreaOpb);
		if(areaOpb != null) {
			idResponsavel = areaOpb.getIdResponsavel();
		}
		
		// Falls back to the first user listed for the area when the area defines no responsible.
		// If the area has no users, nothing is registered.
		if(idResponsavel == null) {
			// Se resp. não pré-informado, obter o primeiro usuário
			// na area da divisao
			List<UsuarioArea> usuariosArea = usuarioAreaDAO.findUsuariosByArea(idAreaOpb);
			
			if(usuariosArea == null || usuariosArea.isEmpty()) {
				return;
			}
			
			idResponsavel = usuariosArea.get(0).getId().getIdUsuario();
		}
		
		// Registra o responsável da área
		DemandaResponsavel resp = new DemandaResponsavel();
		resp.setId(new DemandaResponsavelPK());
		resp.getId().setIdEmpresa(idEmpresa);
		resp.getId().setIdDemanda(demanda.getId().getIdDemanda());
		resp.getId().setVersao(demanda.getId().getVersao());
		resp.setIdArea(idAreaOpb);
		resp.setIdResponsavel(idResponsavel);
		resp.setOrdem(1);
		resp.setDatHorCadastro(LocalDateTime.now());
		resp.setIdUsuarioIns(idUsuario);

		this.demandaResponsavelDAO.save(resp, idUsuario);
		
		// Only the in-memory demand is updated here. Persisting these fields is left to the
		// caller.
		demanda.setIdAreaEmpresa(idAreaOpb);
		demanda.setIdResponsavelArea(idResponsavel);
	}
	
	@Override
	@Transactional
	public void deleteDemandaResponsavel(Integer idEmpresa, Integer idDemanda,
			Integer sequencia, Integer idResponsavel, Integer versao)
			throws BusinessException {
		if (sequencia == null) {
			throw new BusinessException(
					"Identificador da sequência não informado.");
		} else if (idEmpresa == null) {
			throw new BusinessException(
					"Identificador da empresa não informado.");
		} else if (idDemanda == null) {
			throw new BusinessException(
					"Identificador da demanda não informado.");
		}

		List<DemandaResponsavel> responsaveis = this.demandaResponsavelDAO
				.findByDemanda(idEmpresa, idDemanda);
		DemandaResponsavel responsavel = null;
		for(DemandaResponsavel resp : responsaveis) {
			if(resp.getId().getSequencia().equals(sequencia)) {
				responsavel = resp;
				break;
			}
		}
		String nomeResponsavel = "Responsável não encontrado";
		// The name is resolved before the delete, while the row can still be found.
		if(responsavel != null) {
			Usuario usr = segurancaService.getUsuarioById(responsavel.getIdResponsavel());
			nomeResponsavel = (usr != null ? ((usr.getNome() != null) ? usr.getNome() : usr.getLogin()) : "Usuário não encontrado");
		}

		try {
			// The audit entry and the change log are written only when a row was actually deleted.
			// Deleting a missing sequence changes nothing silently.
			if (this.demandaResponsavelDAO.delete(idEmpresa, idDemanda, sequencia) > 0) {
				Usuario usr = segurancaService.getUsuarioById(idResponsavel);
				this.segurancaService.registraAuditoria(idEmpresa, 
						String.format("Aprovador '%d' removido, demanda: %d", sequencia, idDemanda),
						usr.getId(), TipoEventoAuditoria.DEMANDA_MODIFICAR.getCode(), null);
				
				// Cria log de alteração
				createLog(idEmpresa, idDemanda,
						"Responsável removido", "Responsável: " + nomeResponsavel,
						idResponsavel);
			}
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

}
