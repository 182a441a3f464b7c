package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.geo.MapaKmlData;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.RodoviaIndicador;
import br.com.galmetec.gesconsys.beans.geral.SubtrechoHomogeneo;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.PrioridadePlanoAcao;
import br.com.galmetec.gesconsys.beans.shared.PrioridadePlanoAcaoDAO;
import br.com.galmetec.gesconsys.beans.shared.StatusPlanoAcao;
import br.com.galmetec.gesconsys.beans.shared.StatusPlanoAcaoDAO;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.beans.shared.TipoPlanoAcao;
import br.com.galmetec.gesconsys.beans.shared.TipoPlanoAcaoDAO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.geo.MapaKmlDAO;
import br.com.galmetec.gesconsys.business.dao.geral.EstruturaContratoDAO;
import br.com.galmetec.gesconsys.business.dao.geral.TipoDocumentoDAO;
import br.com.galmetec.gesconsys.business.dao.geral.TipoDocumentoRepository;
import br.com.galmetec.gesconsys.business.dao.shared.EntidadeEmpresaDAO;
import br.com.galmetec.gesconsys.business.dao.shared.RodoviaIndicadorDAO;
import br.com.galmetec.gesconsys.dao.geral.EntidadeDAO;
import br.com.galmetec.gesconsys.dao.geral.SubtrechoHomogeneoDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service implementation for cadastro data: road indicators,
 * document types, action plan priorities, statuses and types, KML maps and
 * road sections.
 */
@Service
@Transactional(readOnly = true)
public class CadastroServiceImpl implements CadastroService {

	private Logger logger = LoggerFactory.getLogger(CadastroServiceImpl.class);
	
	@Autowired private CoreService coreService;
	@Autowired private SegurancaService segurancaService;
	@Autowired private EntidadeEmpresaDAO entidadeEmpresaDAO;
	@Autowired private EstruturaContratoDAO estruturaContratoDAO;
	@Autowired private RodoviaIndicadorDAO rodoviaIndicadorDAO;
	@Autowired private EntidadeDAO entidadeDAO;
	@Autowired private TipoDocumentoDAO tipoDocumentoDAO;
	@Autowired TipoDocumentoRepository tipoDocumentoRepository;
	@Autowired private UsuarioDAO usuarioDAO;
	@Autowired private PrioridadePlanoAcaoDAO prioridadePlanoAcaoDAO;
	@Autowired private StatusPlanoAcaoDAO statusPlanoAcaoDAO;
	@Autowired private TipoPlanoAcaoDAO tipoPlanoAcaoDAO;
	@Autowired private MapaKmlDAO mapaKmlDAO;
	@Autowired private SubtrechoHomogeneoDAO sthDAO;
	
	
	/**
	 * Validates the user and the batch, then upserts each indicator against the stored ones.
	 * Returns whatever saveAll returns.
	 */
	@Override
	@Transactional
	public List<RodoviaIndicador> saveIndicadoresRodovia(List<RodoviaIndicador> indicadores, String usuario) throws BusinessException {
		if (usuario == null || usuario.isEmpty()) {
			throw new BusinessException("Usuário não informado");
		}
		
		Usuario user = usuarioDAO.getByLogin(usuario);
		if (user == null) {
			throw new BusinessException("Usuário não foi encontrado.");
		}

		if (indicadores == null || indicadores.isEmpty()) {
			throw new BusinessException("Indicadores não foram informados.");
		}

		List<Rodovia> rodovias = findRodovias(null, null, null);
		HashMap<String, Rodovia> rodoviasMap = new HashMap<>();
		for (Rodovia rodovia : rodovias) {
			// Road descriptions are normalized into a lookup key by trimming, turning spaces into
			// hyphens and lowercasing, so " BR 101 " and "br-101" both map to "br-101". Incoming
			// indicators are matched with this same rule, so it must stay identical in all three
			// places.
			String rodoviaTxt = rodovia.getDescricao().trim().replace(" ", "-").toLowerCase();
			rodoviasMap.put(rodoviaTxt, rodovia);
			logger.debug("Inserindo key={}", rodoviaTxt);
		}

		List<RodoviaIndicador> indicadoresDB = rodoviaIndicadorDAO.findAll();
		HashMap<String, RodoviaIndicador> indicadorMap = new HashMap<>();
		for (RodoviaIndicador indicador : indicadoresDB) {
			// Stored rows without a road cannot form a key. They are only logged and can never be
			// matched by an incoming entry.
			if (indicador.getRodovia() == null) {
				logger.error("Rodovia não informada, item: {}", indicador.toString());
			}
			else {
				String rodoviaTxt = indicador.getRodovia().getDescricao().trim().replace(" ", "-").toLowerCase();
				// The identity of a stored indicator is road:type:subtype:kmInicial, with a null
				// subtype written as empty. For example, "br-101:ACID::12.5". If two stored rows
				// share a key, the later one in the list wins.
				String keyTxt = String.format("%s:%s:%s:%s", rodoviaTxt, indicador.getTipo(), 
						indicador.getSubTipo() == null ? "" : indicador.getSubTipo(), indicador.getKmInicial());
				indicadorMap.put(keyTxt, indicador);
			}
		}

		for (RodoviaIndicador indicador : indicadores) {
			Rodovia rodovia = null;
			String rodoviaTxt = null;
			if (indicador.getRodovia() != null) {
				rodoviaTxt = indicador.getRodovia().getDescricao().trim().replace(" ", "-").toLowerCase();
				logger.debug("Verificando key(indicador)={}", rodoviaTxt);
				rodovia = rodoviasMap.get(rodoviaTxt);
				if (rodovia != null)
					indicador.setIdRodovia(rodovia.getId());
			}
			// One unknown road rejects the whole batch. Nothing has been saved yet, because
			// saveAll runs only after every entry passes.
			if (rodovia == null)
				throw new BusinessException("Rodovia '" + rodoviaTxt + "' não encontrada.");

			if (indicador.getTipo() == null || indicador.getTipo().isEmpty())
				throw new BusinessException("Tipo do indicador não foi informado.");

			rodoviaTxt = rodovia.getDescricao().trim().replace(" ", "-").toLowerCase();
			String keyTxt = String.format("%s:%s:%s:%s", rodoviaTxt, indicador.getTipo(), 
					indicador.getSubTipo() == null ? "" : indicador.getSubTipo(), indicador.getKmInicial());

			// A key match turns the entry into an update of the stored row. No match makes it an
			// insert.
			RodoviaIndicador indicadorDB = indicadorMap.get(keyTxt);
			if (indicadorDB != null) {
				// The stored id, creation time and inserting user are copied over, so the save
				// updates the row and keeps its original audit data.
				indicador.setId(indicadorDB.getId());
				indicador.setDatHorCadastro(indicadorDB.getDatHorCadastro());
				indicador.setIdUsuarioIns(indicadorDB.getIdUsuarioIns());

				if (indicador.getKmFinal() == null)
					indicador.setKmFinal(indicador.getKmInicial());				
				indicador.setDatHorAlteracao(LocalDateTime.now());
				indicador.setIdUsuarioUpd(user.getId());
			}
			else {
				if (indicador.getTipo() == null)
					indicador.setTipo("ACID");
				if (indicador.getKmInicial() == null)
					indicador.setKmInicial(BigDecimal.ZERO);
				if (indicador.getKmFinal() == null)
					indicador.setKmFinal(indicador.getKmInicial());
				if (indicador.getQuantidade() == null)
					indicador.setQuantidade(BigDecimal.ZERO);
	
				// New entries get their subtype shortened: "Automóvel" becomes AUT, "Comercial"
				// becomes COM, and anything else keeps its first four characters. The lookup key
				// above was built from the subtype as received.
				if (indicador.getSubTipo() != null) {
					if (indicador.getSubTipo().equals("Automóvel"))
						indicador.setSubTipo("AUT");
					else
						if (indicador.getSubTipo().equals("Comercial"))
							indicador.setSubTipo("COM");
						else
							indicador.setSubTipo(indicador.getSubTipo().substring(0, 4));
				}
				indicador.setDatHorCadastro(LocalDateTime.now());
				indicador.setIdUsuarioIns(user.getId());
			}

			// The road is now carried by idRodovia, which was set from the matched road, so the
			// object reference is cleared before saving.
			indicador.setRodovia(null);
		}
		
		// Every entry has already been resolved, defaulted and stamped at this point, so this is
		// the only write.
		return rodoviaIndicadorDAO.saveAll(indicadores);
	}


	@Override
	public List<TipoDocumento> findTiposDocumentos(Integer idEmpresa, String descricao) { 
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");

		return tipoDocumentoDAO.findAll(idEmpresa, descricao);
	}

	@Override
	public List<TipoDocumento> findTiposDocumentosByClasse(Integer idEmpresa, String classe) {
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (classe == null || classe.isEmpty())
			throw new BusinessException("Classe do documento não informado.");
		
		return tipoDocumentoDAO.findByClasse(idEmpresa, classe);
	}
	
	@Override
	public List<TipoDocumento> findTiposDocumentosByItemPrincipal(Integer idEmpresa, Integer idItemPrincipal) {
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		
		return tipoDocumentoDAO.findByItemPrincipal(idEmpresa, idItemPrincipal);
	}
	
	@Override
	public List<TipoDocumento> findTiposDocumentosPai(Integer idEmpresa) {
		return tipoDocumentoDAO.findItensPai(idEmpresa);
	}
	
	@Override
	public TipoDocumento getTipoDocumentoById(Integer idEmpresa, Integer idTipo) {
		// An id of 0 counts as not informed, the same as null.
		if (idTipo == null || idTipo.equals(0))
			throw new BusinessException("Identificador do tipo de correspondência não informado.");
		// Returns null rather than throwing when no document type matches the id and company.
		return tipoDocumentoRepository.findByIdIdTipoDocumentoAndIdIdEmpresa(idTipo, idEmpresa).orElse(null);
	}
	
	@Override
	@Transactional
	public TipoDocumento saveTipoDocumento(TipoDocumento tipoDocumento, String usuario) { 
		if (usuario == null || usuario.isEmpty()) {
			throw new BusinessException("Usuário não informado");
		}
		if (tipoDocumento == null)
			throw new BusinessException("Tipo de documento não informado.");
		if (tipoDocumento.getDescricao() == null || tipoDocumento.getDescricao().isEmpty())
			throw new BusinessException("Descrição do Tipo de documento não informada.");
		if (tipoDocumento.getClasse() == null || tipoDocumento.getClasse().isEmpty())
			throw new BusinessException("Classe de documento não informada.");
		
		// New document types default to resposta 0 and status "A" when these are not set.
		if (tipoDocumento.getResposta() == null)
			tipoDocumento.setResposta(0);
		if (tipoDocumento.getStatus() == null)
			tipoDocumento.setStatus("A");

		// The user is looked up only after the document type passes validation, so invalid input
		// fails without a user query.
		PublicUser user = segurancaService.getUsuarioByLogin(usuario); 
		if (user == null) {
			throw new BusinessException("Usuário não foi encontrado.");
		}
		
		return tipoDocumentoDAO.save(tipoDocumento, user.getId());
	}

	@Override
	@Transactional
	public Boolean deleteTipoDocumento(Integer idEmpresa, Integer idTipo) {
		TipoDocumento tipo = tipoDocumentoDAO.getById(idEmpresa, idTipo);
		if (tipo == null)
			throw new BusinessException("Tipo de documento não foi encontrado.");
		// Database errors on delete, such as a row still being referenced, reach the caller as a
		// BusinessException carrying the same message.
		try {
			tipoDocumentoDAO.delete(tipo);
			return true;
		}
		catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}		
	}
	
	@Override
	public List<PrioridadePlanoAcao> findPrioridadesPlano(String empresa, String searchTxt) {
		if (empresa == null)
			throw new BusinessException("Id da empresa não informado.");
						
		// Priorities are scoped by company sigla rather than company id, so the sigla must first
		// resolve to a stored company.
		Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
		if (empresaDB == null) {
			throw new BusinessException("Empresa não encontrada.");
		}

		return prioridadePlanoAcaoDAO.findAll(empresaDB.getId(), searchTxt);
	}
	
	@Override
	public PrioridadePlanoAcao getPrioridadePlanoById(String empresa, Integer idPrioridade) {
		// An empty sigla is rejected here, while findPrioridadesPlano rejects only null.
		if (empresa == null || empresa.isEmpty())
			throw new BusinessException("Identificador da empresa não informado.");
		
		if (idPrioridade == null || idPrioridade.equals(0))
			throw new BusinessException("Identificador da prioridade de ação não informado.");
		
		Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
		if (empresaDB == null) {
			throw new BusinessException("Empresa não encontrada.");
		}
		
		return prioridadePlanoAcaoDAO.getById(empresaDB.getId(), idPrioridade);
	}

	@Override
	@Transactional
	public PrioridadePlanoAcao savePrioridadePlano(PrioridadePlanoAcao prioridade, Integer idUsuario) throws BusinessException {
		if (prioridade == null)
			throw new BusinessException("Estrutura da prioridade não informada.");
		
		return prioridadePlanoAcaoDAO.save(prioridade, idUsuario);
	}
	
	@Override
	@Transactional
	public Boolean deletePrioridadePlano(String empresa, Integer idPrioridade) throws BusinessException {
		Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
		if (empresaDB == null) {
			throw new BusinessException("Empresa não encontrada.");
		}

		PrioridadePlanoAcao prd = prioridadePlanoAcaoDAO.getById(empresaDB.getId(), idPrioridade);
		if (prd == null)
			throw new BusinessException("Prioridade para exclusão não foi encontrado.");
		// Database errors on delete reach the caller as a BusinessException with the database
		// message.
		try {
			prioridadePlanoAcaoDAO.delete(prd);
			return true;
		}
		catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}		
	}

	
	@Override
	public List<StatusPlanoAcao> findStatusPlano(Integer idEmpresa, String searchTxt) {
		if (idEmpresa == null)
			throw new BusinessException("Id da empresa não informado.");
								
		return statusPlanoAcaoDAO.findAll(idEmpresa, searchTxt);
	}
	
	@Override
	public StatusPlanoAcao getStatusPlanoById(Integer idEmpresa, Integer idStatus) {
		// A company id of 0 is treated as missing, the same as null.
		if (idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da obra não informado.");
		
		if (idStatus == null || idStatus.equals(0))
			throw new BusinessException("Identificador do status de ação não informado.");
				
		return statusPlanoAcaoDAO.getById(idEmpresa, idStatus);
	}

	@Override
	@Transactional
	public StatusPlanoAcao saveStatusPlano(StatusPlanoAcao statusPlano, Integer idUsuario) throws BusinessException {
		if (statusPlano == null)
			throw new BusinessException("Estrutura do status não informada.");
		
		return statusPlanoAcaoDAO.save(statusPlano, idUsuario);
	}

	@Override
	@Transactional
	public Boolean deleteStatusPlano(Integer idEmpresa, Integer idStatus) throws BusinessException {
		StatusPlanoAcao sts = statusPlanoAcaoDAO.getById(idEmpresa, idStatus);
		if (sts == null)
			throw new BusinessException("Prioridade para exclusão não foi encontrado.");
		// Database errors on delete reach the caller as a BusinessException with the database
		// message.
		try {
			statusPlanoAcaoDAO.delete(sts);
			return true;
		}
		catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}		
	}
	
	@Override
	public List<TipoPlanoAcao> findTiposPlano(Integer idEmpresa, String searchTxt) {
		if (idEmpresa == null)
			throw new BusinessException("Id da empresa não informado.");
	
		return tipoPlanoAcaoDAO.findAll(idEmpresa, searchTxt);
	}

	@Override
	public TipoPlanoAcao getTipoPlanoById(Integer idEmpresa, Integer idTipo) {
		if (idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da obra não informado.");
		
		if (idTipo == null || idTipo.equals(0))
			throw new BusinessException("Identificador do tipo de plano não informado.");
				
		return tipoPlanoAcaoDAO.getById(idEmpresa, idTipo);
	}

	@Override
	@Transactional
	public TipoPlanoAcao saveTipoPlano(TipoPlanoAcao tipoPlano, Integer idUsuario) throws BusinessException {
		if (tipoPlano == null)
			throw new BusinessException("Estrutura do tipo não informada.");
		
		return tipoPlanoAcaoDAO.save(tipoPlano, idUsuario);
	}
	
	@Override
	@Transactional
	public Boolean deleteTipoPlano(Integer idEmpresa, Integer idTipo) throws BusinessException {
		TipoPlanoAcao tpo = tipoPlanoAcaoDAO.getById(idEmpresa, idTipo);
		if (tpo == null)
			throw new BusinessException("Tipo de plano para exclusão não foi encontrado.");
		// Database errors on delete reach the caller as a BusinessException with the database
		// message.
		try {
			tipoPlanoAcaoDAO.delete(tpo);
			return true;
		}
		catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}
	
	/**
	 * Runs the three index rebuilds in a fixed order. An interruption stops the remaining rebuilds
	 * and is rethrown as a BusinessException.
	 */
	@Override
	public void rebuildIndexes() {
		try {
			logger.debug("Iniciando rebuildIndexes, entidadeEmpresa...");
			entidadeEmpresaDAO.rebuildIndexes();
			logger.debug("Iniciando rebuildIndexes, entidade...");
			entidadeDAO.rebuildIndexes();
			logger.debug("Iniciando rebuildIndexes, estruturaPer...");
			estruturaContratoDAO.rebuildIndexes();
		} catch (InterruptedException itrExc) {
			logger.error("BizExc", itrExc);
			throw new BusinessException(itrExc.getMessage());
		}
	}	

	@Override
	public List<MapaKmlData> findKmlData(Integer idEmpresa, String searchTxt) {
		if (idEmpresa == null)
			throw new BusinessException("Id da empresa não informado.");
		
		return mapaKmlDAO.findAll(idEmpresa, searchTxt);
	}
	
	@Override
	public MapaKmlData getKmlDataById(Integer idMapa) {
		if (idMapa == null || idMapa.equals(0))
			throw new BusinessException("ID do mapa não informado.");
		
		return mapaKmlDAO.getReferenceById(idMapa);
	}
	
	@Override
	@Transactional
	public MapaKmlData saveKmlData(MapaKmlData mapaKml, String usuario) throws BusinessException {
		PublicUser user = segurancaService.getUsuarioByLogin(usuario);
		try {
			return mapaKmlDAO.save(mapaKml, user.getId());
		}
		catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}
	
	@Override
	public List<SubtrechoHomogeneo> findSubtrechos(Integer idRodovia, Integer idEmpresa) {
		// Only the road id is required. The company id is passed to the query as received.
		if (idRodovia == null)
			throw new BusinessException("Rodovia não encontrada.");
		
		return sthDAO.findAll(idRodovia, idEmpresa);
	}
	
	@Override
	public SubtrechoHomogeneo getSubtrechoById(Integer idSth) {
		if (idSth == null || idSth.equals(0))
			throw new BusinessException("ID do subtrecho não foi informado.");
		
		return sthDAO.getById(idSth);
	}
	
	@Override
	@Transactional
	public SubtrechoHomogeneo saveSubtrecho(SubtrechoHomogeneo subTrecho, Integer idUsuario) throws BusinessException {
		if (idUsuario == null)
			throw new BusinessException("Usuário não informado");
		
		if (subTrecho == null)
			throw new BusinessException("Subtrecho não informado.");
		
		// The road must exist before its km range can be checked.
		Rodovia rdv = getRodoviaById(subTrecho.getIdRodovia());
		if (rdv == null)
			throw new BusinessException("Rodovia não foi encontrada.");
		
		// The section must lie within the road's km range, respecting its direction
		if (subTrecho.isKmCrescente()) {
			// Ascending road from km 0 to 100: a section from 10 to 120 is rejected because its
			// end is past km 100.
			if (subTrecho.getKmInicial().compareTo(rdv.getKmInicial()) == -1 ||
				subTrecho.getKmFinal().compareTo(rdv.getKmFinal()) == 1)
			  throw new BusinessException("Subtrecho não pertence a rodovia informada.");
		}
		else {
			// Descending road whose kmInicial is 100 and kmFinal is 0: a section from 90 to 10
			// passes, while one starting at 110 is rejected.
			if (subTrecho.getKmInicial().compareTo(rdv.getKmInicial()) == 1 ||
				subTrecho.getKmFinal().compareTo(rdv.getKmFinal()) == -1)
			  throw new BusinessException("Subtrecho não pertence a rodovia informada.");
		}

		subTrecho = sthDAO.save(subTrecho, idUsuario);
		return subTrecho;
	}
}
