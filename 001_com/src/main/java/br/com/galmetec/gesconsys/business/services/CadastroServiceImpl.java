/*
 * Validates and saves the registration data for roads and the records linked to them: cities,
 * roads and their sections, lane segments, city and team links, entities with sectors and
 * contacts, company areas and locations, teams, suppliers, themes, works, indicators, document
 * types and action-plan types. Each public method checks its arguments, throws BusinessException
 * with a Portuguese message when one is missing, and then calls a DAO or repository. Most deletes
 * first count dependent rows through CoreService.getCountTable and refuse while any exist, and
 * they turn a DataAccessException into a BusinessException. Saving a section also cuts it into
 * per-kilometre, per-lane segments. One routine builds sections and city links from stored road
 * coordinates and city positions.
 */
package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.geral.TrechoSegmento;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.beans.shared.PrioridadePlanoAcaoDAO;
import br.com.galmetec.gesconsys.beans.shared.StatusPlanoAcaoDAO;
import br.com.galmetec.gesconsys.beans.shared.TipoPlanoAcaoDAO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.geo.MapaKmlDAO;
import br.com.galmetec.gesconsys.business.dao.geral.EquipeDAO;
import br.com.galmetec.gesconsys.business.dao.geral.EquipeResponsavelDAO;
import br.com.galmetec.gesconsys.business.dao.geral.EstruturaContratoDAO;
import br.com.galmetec.gesconsys.business.dao.geral.ObraDAO;
import br.com.galmetec.gesconsys.business.dao.geral.TemaDAO;
import br.com.galmetec.gesconsys.business.dao.geral.TipoDocumentoDAO;
import br.com.galmetec.gesconsys.business.dao.geral.TipoDocumentoRepository;
import br.com.galmetec.gesconsys.business.dao.geral.TipoObraDAO;
import br.com.galmetec.gesconsys.business.dao.seguranca.UsuarioPerfilDAO;
import br.com.galmetec.gesconsys.business.dao.shared.EmpresaAreaDAO;
import br.com.galmetec.gesconsys.business.dao.shared.EmpresaLocalDAO;
import br.com.galmetec.gesconsys.business.dao.shared.EntidadeEmpresaDAO;
import br.com.galmetec.gesconsys.business.dao.shared.FornecedorDAO;
import br.com.galmetec.gesconsys.business.dao.shared.RodoviaCoordenadaDAO;
import br.com.galmetec.gesconsys.business.dao.shared.RodoviaDAO;
import br.com.galmetec.gesconsys.business.dao.shared.RodoviaIndicadorDAO;
import br.com.galmetec.gesconsys.business.helper.ImportacaoCidadeHelper;
import br.com.galmetec.gesconsys.dao.core.SetorEntidadeRepository;
import br.com.galmetec.gesconsys.dao.geral.CidadeDAO;
import br.com.galmetec.gesconsys.dao.geral.EmpresaDAO;
import br.com.galmetec.gesconsys.dao.geral.EntidadeDAO;
import br.com.galmetec.gesconsys.dao.geral.EntidadeRepository;
import br.com.galmetec.gesconsys.dao.geral.PoderConcedenteDAO;
import br.com.galmetec.gesconsys.dao.geral.RevisaoTarifariaDAO;
import br.com.galmetec.gesconsys.dao.geral.SubtrechoHomogeneoDAO;
import br.com.galmetec.gesconsys.dao.geral.TrechoCidadeDAO;
import br.com.galmetec.gesconsys.dao.geral.TrechoDAO;
import br.com.galmetec.gesconsys.dao.geral.TrechoEquipeDAO;
import br.com.galmetec.gesconsys.dao.geral.TrechoGrupoDAO;
import br.com.galmetec.gesconsys.dao.geral.TrechoSegmentoDAO;
import br.com.galmetec.gesconsys.dao.geral.UnidadeMedidaDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioAreaDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.Example;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EntidadeEmpresa;
import br.com.galmetec.gesconsys.beans.geral.PoderConcedente;
import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import java.util.ArrayList;
import br.com.galmetec.gesconsys.beans.core.EmpresaLocal;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.EmpresaAreaResponsavel;
import br.com.galmetec.gesconsys.beans.geral.TipoEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioAreaPK;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import br.com.galmetec.gesconsys.beans.geral.TipoEntidade;
import br.com.galmetec.gesconsys.beans.geral.TrechoGrupo;
import java.math.RoundingMode;
import br.com.galmetec.gesconsys.beans.geral.EquipeEmail;
import br.com.galmetec.gesconsys.beans.geral.EquipeResponsavel;
import br.com.galmetec.gesconsys.beans.geral.UnidadeMedida;
import br.com.galmetec.gesconsys.beans.shared.Equipe;
import br.com.galmetec.gesconsys.beans.shared.Fornecedor;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.validators.CNPJValidator;
import java.text.NumberFormat;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.geral.RodoviaCoordenada;
import br.com.galmetec.gesconsys.beans.geral.RodoviaIndicador;
import br.com.galmetec.gesconsys.beans.shared.Obra;
import br.com.galmetec.gesconsys.beans.shared.TipoObra;
import java.time.LocalDate;
import br.com.galmetec.gesconsys.beans.geo.MapaKmlData;
import br.com.galmetec.gesconsys.beans.geral.SubtrechoHomogeneo;
import br.com.galmetec.gesconsys.beans.shared.PrioridadePlanoAcao;
import br.com.galmetec.gesconsys.beans.shared.StatusPlanoAcao;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.beans.shared.TipoPlanoAcao;
import br.com.galmetec.gesconsys.beans.geral.TrechoEquipe;

@Service
@Transactional(readOnly = true)
public class CadastroServiceImpl implements CadastroService {
	private Logger logger = LoggerFactory.getLogger(CadastroServiceImpl.class);
	/**
	 * CoreService supplies the generic row counts used as dependency checks by the deletes, either
	 * by table, column and id or by several columns and ids at once. It also resolves companies by
	 * sigla and lists companies, and it runs the generic column query used by deleteObra.
	 */
	@Autowired
	private CoreService coreService;
	@Autowired
	private SegurancaService segurancaService;
	@Autowired
	private EmpresaDAO empresaDAO;
	@Autowired
	private EmpresaAreaDAO empresaAreaDAO;
	@Autowired
	private EmpresaLocalDAO empresaLocalDAO;
	@Autowired
	private EntidadeEmpresaDAO entidadeEmpresaDAO;
	@Autowired
	private EstruturaContratoDAO estruturaContratoDAO;
	@Autowired
	private FornecedorDAO fornecedorDAO;
	@Autowired
	private CidadeDAO cidadeDAO;
	@Autowired
	private RodoviaDAO rodoviaDAO;
	@Autowired
	private RodoviaCoordenadaDAO rodoviaCoordenadaDAO;
	@Autowired
	private RodoviaIndicadorDAO rodoviaIndicadorDAO;
	@Autowired
	private EntidadeDAO entidadeDAO;
	@Autowired
	private EntidadeRepository entidadeRepository;
	@Autowired
	private SetorEntidadeRepository setorEntidadeRepository;
	/**
	 * A second field of the EstruturaContratoDAO type. Every EstruturaPer query and write in this
	 * class goes through this one, while estruturaContratoDAO is used only by rebuildIndexes.
	 */
	@Autowired
	private EstruturaContratoDAO estruturaPerDAO;
	@Autowired
	private TrechoDAO trechoDAO;
	@Autowired
	private TrechoGrupoDAO trechoGrupoDAO;
	@Autowired
	private RevisaoTarifariaDAO revisaoTarifariaDAO;
	@Autowired
	private TipoDocumentoDAO tipoDocumentoDAO;
	/**
	 * Package-private, unlike the other fields. Only getTipoDocumentoById uses it, through its
	 * finder on the two parts of the composite id.
	 */
	@Autowired
	TipoDocumentoRepository tipoDocumentoRepository;

	@Autowired
	private PoderConcedenteDAO poderConcedenteDAO;
	@Autowired
	private TrechoCidadeDAO trechoCidadeDAO;
	@Autowired
	private TrechoEquipeDAO trechoEquipeDAO;
	@Autowired
	private TrechoSegmentoDAO trechoSegmentoDAO;
	@Autowired
	private UsuarioDAO usuarioDAO;
	@Autowired
	private UsuarioAreaDAO usuarioAreaDAO;
	@Autowired
	private UsuarioPerfilDAO usuarioPerfilDAO;
	@Autowired
	private EquipeDAO equipeDAO;
	@Autowired
	private UnidadeMedidaDAO unidadeMedidaDAO;
	@Autowired
	private EquipeResponsavelDAO equipeResponsavelDAO;
	@Autowired
	private TemaDAO temaDAO;
	@Autowired
	private ObraDAO obraDAO;
	@Autowired
	private TipoObraDAO tipoObraDAO;
	@Autowired
	private PrioridadePlanoAcaoDAO prioridadePlanoAcaoDAO;
	@Autowired
	private StatusPlanoAcaoDAO statusPlanoAcaoDAO;
	@Autowired
	private TipoPlanoAcaoDAO tipoPlanoAcaoDAO;
	@Autowired
	private MapaKmlDAO mapaKmlDAO;
	@Autowired
	private SubtrechoHomogeneoDAO sthDAO;
	/**
	 * Used only by importarCidadesPorEstado, to fetch the cities of one state as Cidade objects
	 * that may carry coordinates.
	 */
	@Autowired
	private ImportacaoCidadeHelper importacaoCidadeHelper;
	
	/**
	 * Passes both filters to the DAO unchanged, with no argument checked.
	 * criarTrechosECidadesAutomaticamente calls it with both null to load the cities it matches
	 * against road coordinates.
	 */
	@Override
	public List<Cidade> findCidades(String searchTxt, LocalDateTime lastUpdate) {
		return this.cidadeDAO.findAll(searchTxt, lastUpdate);
	}
	/**
	 * Zero counts as a missing id, just like null. Most getters in this class follow the same
	 * convention.
	 */
	@Override
	public Cidade getCidadeById(Integer idCidade) {
		if(idCidade == null || idCidade.equals(0))
			throw new BusinessException("Identificador da cidade não encontrado.");
		return this.cidadeDAO.getById(idCidade);
	}
	@Override
	public List<Cidade> findCidadesPibPopulacaoEmpty() {
		return this.cidadeDAO.findByPibPopulacaoEmpty();
	}
	/**
	 * Only the presence of the user id and the city is checked here. Both go to the DAO together.
	 */
	@Override
	@Transactional
	public Cidade saveCidade(Cidade cidade, Integer idUsuario) throws BusinessException {
		if(idUsuario == null)
			throw new BusinessException("Usuário não informado");
		if(cidade == null)
			throw new BusinessException("Cidade não informada.");
		return this.cidadeDAO.save(cidade, idUsuario);
	}
	
	/**
	 * Batch save that stamps the audit fields itself. Rows without an id get the creation time and
	 * inserting user; rows with an id get the change time and updating user. A null or empty list
	 * is refused as a whole, and the list returned by saveAll is passed back.
	 */
	@Override
	@Transactional
	public List<Cidade> saveCidades(List<Cidade> cidades,  Integer idUsuario) throws BusinessException {
		if(idUsuario == null)
			throw new BusinessException("Usuário não informado");
		if(cidades == null || cidades.isEmpty())
			throw new BusinessException("Cidades não foram informadas.");

		// Writes the persistence context's pending changes to the database before any city in the
		// batch is stamped.
		this.cidadeDAO.flush();

		for(Cidade cid : cidades)
		{
			if(cid.getId() == null)                                 
			{
				cid.setDatHorCadastro(LocalDateTime.now());
				cid.setIdUsuarioIns(idUsuario);
			}
			else
			{
				cid.setDatHorAlteracao(LocalDateTime.now());
				cid.setIdUsuarioUpd(idUsuario);
			}
			// A missing ISS percentage becomes zero, so every city in the batch is saved with a
			// value there.
			if(cid.getPercentualIss() == null || cid.getPercentualIss().toString().equals("")) 
				cid.setPercentualIss(BigDecimal.ZERO);
		}
		return this.cidadeDAO.saveAll(cidades);	
	}
	
	
	/**
	 * Looks the city up before deleting it, and reports a miss as a missing city. A database error
	 * raised by the delete comes back as a BusinessException carrying the exception's message.
	 */
	@Override
	@Transactional
	public Boolean deleteCidade(Integer idCidade) throws BusinessException {
		Cidade cidade = this.cidadeDAO.getById(idCidade);
		if(cidade == null)
			throw new BusinessException("Cidade para exclusão não informada.");
		try {
			this.cidadeDAO.delete(cidade);
			return true;
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}
	
	/**
	 * Pass-through with no checks. saveIndicadoresRodovia calls it with every filter null, and
	 * saveCoordenadasRodovias calls it with only the company id.
	 */
	@Override
	public List<Rodovia> findRodovias(String searchTxt, Integer idEmpresa, LocalDateTime lastUpdate) {
		return this.rodoviaDAO.findAll(searchTxt, idEmpresa, lastUpdate);
	}
	@Override
	public Rodovia getRodoviaById(Integer idRodovia) {
		if(idRodovia == null || idRodovia.equals(0))
			throw new BusinessException("Identificador da rodovia não informado.");
		return this.rodoviaDAO.getById(idRodovia);
	}
	/**
	 * The reference text is required, but the company id is not checked, so a null idEmpresa goes
	 * to the DAO lookup as it is.
	 */
	@Override
	public Rodovia getRodoviaByReferencia(Integer idEmpresa, String referencia) {
		if(referencia == null || referencia.isEmpty())
			throw new BusinessException("Referência da rodovia não informada.");
		return this.rodoviaDAO.getByReferencia(idEmpresa, referencia);
	}
	@Override
	@Transactional
	public Rodovia saveRodovia(Rodovia rodovia, Integer idUsuario) throws BusinessException {
		if(idUsuario == null)
			throw new BusinessException("Usuário não informado");
		if(rodovia == null)
			throw new BusinessException("Rodovia não informada.");

		rodovia = this.rodoviaDAO.save(rodovia, idUsuario);

		return rodovia;
	}
	/**
	 * Refuses to delete a road that anything still points at. It checks pleitos, demandas,
	 * segments, section-city links, sections and user profiles in that fixed order and stops at
	 * the first hit, putting that hit's reference count in the message. The road is deleted only
	 * when all six checks find nothing.
	 */
	@Override
	@Transactional
	public Boolean deleteRodovia(Integer idRodovia) throws BusinessException {
		Rodovia rodovia = this.rodoviaDAO.getById(idRodovia);
		if(rodovia == null)
			throw new BusinessException("Rodovia para exclusão não informada.");
		//Verifica se rodovia tem ligação
		Integer countRows = this.coreService.getCountTable("pleito_rodovia", "oid_rodovia", idRodovia);
		if(countRows != null && countRows > 0)
			throw new BusinessException("A rodovia está ligada à Pleitos, não é possível remover. Referências: " + countRows.toString());
		countRows = this.coreService.getCountTable("demanda", "oid_rodovia", idRodovia);
		if(countRows != null && countRows > 0)
			throw new BusinessException("A rodovia está ligada à Demandas, não é possível remover. Referências: " + countRows.toString());

		// Spring Data query by example matches on the probe's non-null properties, and this probe
		// is built with only idRodovia set. The same pattern repeats for section-city links,
		// sections and user profiles.
		TrechoSegmento segto = new TrechoSegmento();
		segto.setIdRodovia(idRodovia);
		long count = this.trechoSegmentoDAO.count(Example.of(segto));
		if(count > 0)
			throw new BusinessException("A rodovia está ligada à Segmentos, não é possível remover. Referências: " + count);
		TrechoCidade trechoCid = new TrechoCidade();
		trechoCid.setIdRodovia(idRodovia);
		count = this.trechoCidadeDAO.count(Example.of(trechoCid));
		if(count > 0)
			throw new BusinessException("A rodovia está ligada à Cidades, não é possível remover. Referências: " + count);
		Trecho trecho = new Trecho();
		trecho.setIdRodovia(idRodovia);
		count = this.trechoDAO.count(Example.of(trecho));
		if(count > 0)
			throw new BusinessException("A rodovia está ligada à Trechos, não é possível remover. Referências: " + count);
		UsuarioPerfil perfil = new UsuarioPerfil();
		perfil.setIdRodovia(idRodovia);
		count = this.usuarioPerfilDAO.count(Example.of(perfil));
		if(count > 0)
			throw new BusinessException("A rodovia está ligada à Perfis de Usuário(s), não é possível remover. Referências: " + count);

		try {
			this.rodoviaDAO.delete(rodovia);
			return true;
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	/**
	 * Only a null argument is rejected; the DAO saves the user's e-mail settings for the company.
	 */
	@Override
	@Transactional
	public UsuarioEmailEmpresa saveUsuarioEmpresaEmail(UsuarioEmailEmpresa usuario) throws BusinessException {
		if(usuario == null)
			throw new BusinessException("E-mail do usuario não informado");
		return this.empresaDAO.saveUsuario(usuario);
	}
	@Override
	public UsuarioEmailEmpresa getUsuarioEmpresaEmailById(Integer idEmpresa, Integer idUsuario) {
		// Both key parts must be non-zero; zero and null are refused alike.
		if(idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");
		if(idUsuario == null || idUsuario.equals(0))
			throw new BusinessException("Identificador do usuário não informado.");

		return this.empresaDAO.getUsuarioEmpresaEmailById(idEmpresa, idUsuario);
	}
	@Override
	public List<UsuarioEmailEmpresa> findUsuariosEmailByEmpresa(Integer idEmpresa, String modulo) {
		return this.empresaDAO.findUsuariosEmailByEmpresa(idEmpresa , modulo);
	}
	/**
	 * Does not look the row up first. Once both ids are present it always returns true, so it
	 * never reports whether a row existed.
	 */
	@Override
	@Transactional
	public Boolean deleteEmailUsuario(Integer idEmpresa, Integer idUsuario) throws BusinessException {
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado");				
		if(idUsuario == null)
			throw new BusinessException("Identificador de usuário não informado");				
		
		this.empresaDAO.deleteUsuariosByEmpresa(idEmpresa, idUsuario);
		return true;
	}
	
	// EstruturaPer
	@Override
	public List<EstruturaPer> findEstruturasPer(Integer idEmpresa, String itemPer, String itemPep) {
		// Leaves the fourth DAO argument, a kind code, null. findEstrtuturaPerContrato and
		// findEstrtuturaPerItemPer pass "CTR" and "PER" there to narrow the same search.
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");

		return this.estruturaPerDAO.findAll(idEmpresa, itemPer, itemPep, null);
	}
	@Override
	public List<EstruturaPer> findEstruturasPerByItemPer(Integer idEmpresa, String itemPer) {
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(itemPer == null || itemPer.isEmpty())
			throw new BusinessException("Item do PER não foi informado.");
		// Same DAO search, with the item number as the only optional filter.
		return this.estruturaPerDAO.findAll(idEmpresa, itemPer, null, null);
	}
	/**
	 * Private helper for deleteEstruturaPer that lists the items whose parent is the given item.
	 * Both ids are mandatory.
	 */
	private List<EstruturaPer> findEstruturasPerByIdItemPai(Integer idEmpresa, Integer idItemPerPai) {
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idItemPerPai == null)
			throw new BusinessException("Identificador do item PER não foi informado.");
		return this.estruturaPerDAO.findByIdItemPai(idEmpresa, idItemPerPai);
	}
	@Override
	public List<EstruturaPer> findEstrtuturaPerContrato(Integer idEmpresa, String searchToken) {
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");

		// "CTR" narrows this search to one kind of structure item. findEstrtuturaPerItemPer passes
		// "PER" with the same search token.
		return this.estruturaPerDAO.findAll(idEmpresa, null, searchToken, "CTR");
	}
	@Override
	public List<EstruturaPer> findEstrtuturaPerItemPer(Integer idEmpresa, String searchToken) {
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");

		return this.estruturaPerDAO.findAll(idEmpresa, null, searchToken, "PER");
	}
	
	@Override
	public List<EstruturaPer> findEstruturasPerPai() {
		return this.estruturaPerDAO.findItensPai();
	}
	@Override
	public EstruturaPer getEstruturaPerById(Integer idEmpresa, Integer idEstruturaPer) {
		// Structure items are keyed by company and item id together, so both must be non-zero.
		if(idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");
		if(idEstruturaPer == null || idEstruturaPer.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");

		return this.estruturaPerDAO.getById(idEmpresa, idEstruturaPer);
	}
	@Override
	public EstruturaPer getEstruturaPerByItem(Integer idEmpresa, String nroItemPer) {
		if(idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");
		if(nroItemPer == null || nroItemPer.isEmpty())
			throw new BusinessException("Número do PER não informado.");

		return this.estruturaPerDAO.getByItem(idEmpresa, nroItemPer);
	}
	@Override
	@Transactional
	public void deleteEstruturaPer(Integer idEmpresa, Integer idEstruturaPer, String itemPerTransferir, Integer idUsuario) throws BusinessException {
		if(idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");
		if(idEstruturaPer == null || idEstruturaPer.equals(0))
			throw new BusinessException("Identificador da empresa não informado.");
		EstruturaPer estruturaPer = this.estruturaPerDAO.getById(idEmpresa, idEstruturaPer);
		if(estruturaPer == null)
			throw new BusinessException("Estrutura PER para exclusão não foi encontrado.");
		List<EstruturaPer> filhos = findEstruturasPerByIdItemPai(idEmpresa, idEstruturaPer);
		if(filhos != null && filhos.size() > 0)
			throw new BusinessException(String.format("Há itens PER associados à este item PER (Ligação Pai - Filho). Encontrados: %d", filhos.size()));
		if(itemPerTransferir != null && !itemPerTransferir.isEmpty())
		{
			EstruturaPer itemPerDestino = this.estruturaPerDAO.getByItem(idEmpresa, itemPerTransferir);
			if(itemPerDestino == null)
				throw new BusinessException("Item PER destino informado não foi encontrado.");
		}
		try {
			this.estruturaPerDAO.delete(estruturaPer);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}
	
	@Override
	@Transactional
	public void saveEstruturaPer(EstruturaPer estruturaPer, Integer idUsuario) throws BusinessException {
		// The item number and the description are required. Only null is tested, so an empty
		// string passes. The method returns nothing, and the DAO does the stamping with the user
		// id.
		if(idUsuario == null)
			throw new BusinessException("Usuário não informado");
		if(estruturaPer == null)
			throw new BusinessException("Estrutura per não informada.");

		if(estruturaPer.getItemPer() == null)
			throw new BusinessException("Item Contrato não informada.");		
		if(estruturaPer.getDescricao() == null)
			throw new BusinessException("Descrição não informada.");		
		this.estruturaPerDAO.save(estruturaPer, idUsuario);		
	}

	
	
    @Override
    public List<RevisaoTarifaria> findRevisoesTarifarias(Integer idEmpresa, String search, Boolean sortById) {
        // The company id must be non-zero; the search text and sort flag go to the DAO unchanged.
        if (idEmpresa == null || idEmpresa.equals(0)) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        return this.revisaoTarifariaDAO.findAll(idEmpresa, search, sortById);
    }

    @Override
    public RevisaoTarifaria getRevisaoTarifariaById(Integer idEmpresa, Integer idRevisao){
        if (idEmpresa == null || idEmpresa.equals(0)) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idRevisao == null || idRevisao.equals(0)) {
            throw new BusinessException("Identificador da revisão não informado.");
        }
        return this.revisaoTarifariaDAO.getById(idEmpresa, idRevisao);
    }

    @Override
    @Transactional
    public Boolean deleteRevisaoTarifaria(Integer idEmpresa, Integer idRevisao) throws BusinessException {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (idRevisao == null) {
            throw new BusinessException("Identificador da revisão não informado.");
        }
        RevisaoTarifaria revisao = this.revisaoTarifariaDAO.getById(idEmpresa, idRevisao);
        if (revisao != null) {
            try {
                this.revisaoTarifariaDAO.delete(revisao);
            } catch (DataAccessException daoExc) {
                throw new BusinessException(daoExc.getMessage());
            }
        }
        else {
            return false;
        }
        return true;
    }

    @Override
    @Transactional
    public RevisaoTarifaria saveRevisaoTarifaria(RevisaoTarifaria revisao, Integer idUsuario) throws BusinessException {
        if (revisao == null) {
            throw new BusinessException("Revisão não informada.");
        }
        if (revisao.getId().getIdEmpresa() == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        if (revisao.getId().getIdRevisao() == null) {
            // The next number is requested for this one company, so numbering runs separately for
            // each company.
            revisao.getId().setIdRevisao(this.revisaoTarifariaDAO.getNextIdRevisao(revisao.getId().getIdEmpresa()));
            revisao.setDatHorCadastro(LocalDateTime.now());
            revisao.setIdUsuarioIns(idUsuario);
        }
        else {
            revisao.setDatHorAlteracao(LocalDateTime.now());
            revisao.setIdUsuarioUpd(idUsuario);
        }
        // The value returned by the DAO save is not used; the method returns the argument object
        // it stamped.
        this.revisaoTarifariaDAO.save(revisao);
        return revisao;
    }

    @Override
    public List<EstruturaPer> findItensPrincipaisPer(Integer idEmpresa, Integer idEstrutura, Boolean orderById) {
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		return this.estruturaPerDAO.findItensPrincipaisPer(idEmpresa, idEstrutura, orderById);
	}

    @Override
    public List<PoderConcedente> findPoderConcedente(String searchTxt) {
        return this.poderConcedenteDAO.findAll(searchTxt);
    }

    @Override
    public PoderConcedente getPoderConcedenteById(Integer idPoderConcedente) {
        if (idPoderConcedente == null || idPoderConcedente.equals(0)) {
            throw new BusinessException("Identificador do Poder Concedente não informado.");
        }
        return this.poderConcedenteDAO.getById(idPoderConcedente);
    }

    
    @Override
    @Transactional
    public PoderConcedente savePoderConcedente(PoderConcedente poderConcedente, String usuario) throws BusinessException{
        if (usuario == null || usuario.isEmpty()) {
            throw new BusinessException("Usuário não foi informado");
        }
        if (poderConcedente == null) {
            throw new BusinessException("Poder Concedente não foi informado.");
        }
        if (poderConcedente.getNome() == null) {
            throw new BusinessException("Nome do Poder Concedente não foi informado.");
        }
        if (poderConcedente.getNome().length() > 70) {
            throw new BusinessException("Nome do Poder Concedente deve ter no máximo 50 caracteres.");
        }
        if (poderConcedente.getApelido() == null) {
            throw new BusinessException("Apelido do Poder Concedente não foi informado.");
        }
        if (poderConcedente.getApelido().length() > 70) {
            throw new BusinessException("Apelido do Poder Concedente deve ter no máximo 20 caracteres.");
        }
        PublicUser user = this.segurancaService.getUsuarioByLogin(usuario);
        return this.poderConcedenteDAO.save(poderConcedente, user.getId());
    }

    @Override
    @Transactional
    public void deletePoderConcedente(Integer idPoderConcedente) throws BusinessException {
        PoderConcedente poderConcedente = this.poderConcedenteDAO.getById(idPoderConcedente);
        if (poderConcedente == null) {
            throw new BusinessException("Poder Concedente não foi encontrado.");
        }
        try {
            this.poderConcedenteDAO.delete(poderConcedente);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public List<EntidadeDTO> findEntidades(String searchTxt) {
        List<Entidade> entidadesDB = this.entidadeDAO.findAll(searchTxt, false);
        ArrayList<EntidadeDTO> entidades = new ArrayList<EntidadeDTO>();
        for (Entidade entidade : entidadesDB) {
            EntidadeDTO itemEnt = new EntidadeDTO(entidade.getId(), entidade.getNome(), entidade.getDatHorCadastro(), entidade.getDatHorAlteracao());
            entidades.add(itemEnt);
        }
        return entidades;
    }

    @Override
    public Entidade getEntidadeById(Integer idEntidade) {
        if (idEntidade == null || idEntidade.equals(0)) {
            throw new BusinessException("Identificador da entidade não informada.");
        }
        return this.entidadeRepository.findById(idEntidade).orElse(null);
    }

    @Override
    public Entidade getEntidadeByNome(String nome) {
        if (nome == null || nome.isEmpty()) {
            throw new BusinessException("Nome da entidade não informado.");
        }
        return this.entidadeDAO.getByNome(nome);
    }

    @Override
    @Transactional
    public Entidade saveEntidade(Entidade entidade, String usuario) throws BusinessException {
        if (usuario == null || usuario.isEmpty()) {
            throw new BusinessException("Usuário não foi informado");
        }
        if (entidade == null) {
            throw new BusinessException("Entidade não foi informada.");
        }
        if (entidade.getNome() == null || entidade.getNome().isEmpty()) {
            throw new BusinessException("Nome da Empresa/Entidade não informada.");
        }
        String classif = entidade.getClassificacao();
        if (classif == null) {
            throw new BusinessException("Classificação da entidade não foi informada.");
        }
        // A legal-person entity also needs a CNPJ and a company name that are not blank after
        // trimming. Other classifications skip both checks.
        if (classif.equals(TipoEntidade.PESSOA_JURIDICA.getCode())) {
            if (entidade.getCnpj() == null || entidade.getCnpj().trim().isEmpty()) {
                throw new BusinessException("CNPJ da empresa não foi informado.");
            }
            if (entidade.getRazaoSocial() == null || entidade.getRazaoSocial().trim().isEmpty()) {
                throw new BusinessException("Razão Social da empresa não foi informada.");
            }
        }
        // The name search can return loose matches, so duplicates are decided here by a trimmed,
        // lower-case comparison: " Foo " and "foo" clash. A match that has the entity's own id is
        // allowed, so an entity can be saved again under its own name.
        List<Entidade> entidadesDB = this.entidadeDAO.findAll(entidade.getNome(), false);
        for (Entidade ent : entidadesDB) {
            if (ent.getNome().trim().toLowerCase().equals(entidade.getNome().trim().toLowerCase())) {
                if (entidade.getId() == null || !ent.getId().equals(entidade.getId())) {
                    throw new BusinessException("Entidade já existe, não é possível duplicar, verifique.");
                }
            }
        }
        Usuario user = this.usuarioDAO.getByLogin(usuario);
        List<String> empresasEntidade = entidade.getEmpresasEntidade();
        List<UsuarioEmpresa> empresasUsuario = this.segurancaService.findEmpresasByUsuario(user.getId());
        // On update, the creation time and inserting user are copied from the stored row, so the
        // save keeps the stored values rather than the incoming ones.
        if (entidade.getId() != null) {
            Entidade entidadeDB = this.entidadeDAO.getById(entidade.getId());
            entidade.setDatHorCadastro(entidadeDB.getDatHorCadastro());
            entidade.setIdUsuarioIns(entidadeDB.getIdUsuarioIns());
        }
        entidade = this.entidadeDAO.save(entidade, user.getId());
        // A null list leaves every link untouched. An empty list removes every link to a company
        // the saving user belongs to.
        if (empresasEntidade != null) {
            List<EntidadeEmpresa> entidadesEmp = this.findEntidadesEmpresa(entidade.getId());
            // The first pass removes stale links. A link whose company sigla is missing from the
            // list is deleted only if the saving user belongs to that company. Example: stored
            // links A, B and C, list [A, D], user in B only: B is removed and C stays.
            for (EntidadeEmpresa ent : entidadesEmp) {
                boolean found = false;
                for (String siglaItem : empresasEntidade) {
                    if (ent.getEmpresa().getSigla().equals(siglaItem)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Se não encontrou na lista e a empresa é da lista de empresas do usuário, deleta
                    for (UsuarioEmpresa emp : empresasUsuario) {
                        if (emp.getId().getIdEmpresa().equals(ent.getId().getIdEmpresa())) {
                            this.deleteEntidadeEmpresa(ent.getId().getIdEntidade(), ent.getId().getIdEmpresa());
                            break;
                        }
                    }
                }
            }
            // The second pass adds a link for each listed sigla that has none yet; in the example
            // above, D is added. Each sigla is resolved to a company through CoreService before
            // the check.
            for (String siglaItem : empresasEntidade) {
                Empresa emp = coreService.getEmpresaBySigla(siglaItem);
                boolean found = false;
                for (EntidadeEmpresa ent : entidadesEmp) {
                    if (ent.getEmpresa().getSigla().equals(siglaItem)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    EntidadeEmpresa entidadeEmp = new EntidadeEmpresa();
                    entidadeEmp.getId().setIdEmpresa(emp.getId());
                    entidadeEmp.getId().setIdEntidade(entidade.getId());
                    this.entidadeEmpresaDAO.save(entidadeEmp, user.getId());
                }
            }
        }
        
        return entidade;
    }

    @Override
    @Transactional
    public Boolean deleteEntidade(Integer idEntidade, Integer idSubstituta, String empresa) throws BusinessException {
        Entidade entidade = this.entidadeDAO.getById(idEntidade);
        if (entidade == null) {
            throw new BusinessException("Entidade não foi encontrada.");
        }
        if (idSubstituta != null) {
            if (idEntidade.equals(idSubstituta)) {
                throw new BusinessException("A entidade origem é igual a entidade destino.");
            }
            // empresa is a sigla, resolved here to the company whose link is handed over.
            Empresa emp = coreService.getEmpresaBySigla(empresa);
            // Pega a relação entre as duas entidades na tabela entidade_empresa, irá excluir se já existe
            // para não ter erro por já existir a ligação
            EntidadeEmpresa entEmp = this.getEmpresaEntidadeById(idSubstituta, emp.getId());
            if (entEmp == null) {
                // Se não tem relação entre as duas, simplesmente atualiza a ligação atual para nova entidade
                 this.entidadeDAO.updateEntidadeEmpresa(idEntidade, idSubstituta, emp.getId());
            }
            else {
                // Se já existe relação com idSubstituta na entidade_empresa, remove a ligação atual
                EntidadeEmpresa ent = this.getEmpresaEntidadeById(idEntidade, emp.getId());
                if (ent != null) {
                    this.entidadeEmpresaDAO.delete(ent);
                }
            }
            this.entidadeDAO.updateEntidadeAtual(idEntidade, idSubstituta);
            return true;
        }
        // Verifica Relacionamentos se existe e não cancelou na lista de relacionamento, dá um Exception
        StringBuilder depsLst = new StringBuilder();
        // All ten dependency tables are counted and each non-zero one adds a line to a single
        // message, so the user sees every blocker at once. Licences and conditions are matched
        // through oid_orgao_emissor and oid_orgao instead of oid_entidade.
        Integer count = coreService.getCountTable("setor_entidade", "oid_entidade", idEntidade);
        if (count > 0) {
            depsLst.append("  Setores desta entidade [").append(count).append("], verifique.\r\n");
        }
        count = coreService.getCountTable("registro_informacao", "oid_entidade", idEntidade);
        if (count > 0) {
            depsLst.append("  Registro de informação [").append(count).append("].\r\n");
        }
        count = coreService.getCountTable("registro_reuniao", "oid_entidade", idEntidade);
        if (count > 0) {
            depsLst.append("  Registro de reunião [").append(count).append("].\r\n");
        }
        count = coreService.getCountTable("obrigacao_contratual", "oid_entidade", idEntidade);
        if (count > 0) {
            depsLst.append("  Obrigações contratuais [").append(count).append("].\r\n");
        }
        count = coreService.getCountTable("notificacao.notificacao", "oid_entidade", idEntidade);
        if (count > 0) {
            depsLst.append("  Notificações[").append(count).append("].\r\n");
        }
        count = coreService.getCountTable("corresp.modelo_numeracao", "oid_entidade", idEntidade);
        if (count > 0) {
            depsLst.append("  Modelos de numeração [").append(count).append("].\r\n");
        }
        count = coreService.getCountTable("licenca", "oid_orgao_emissor", idEntidade);
        if (count > 0) {
            depsLst.append("  Licenças ambientais [").append(count).append("].\r\n");
        }
        count = coreService.getCountTable("correspondencia", "oid_entidade", idEntidade);
        if (count > 0) {
            depsLst.append("  Correspondências [").append(count).append("].\r\n");
        }
        count = coreService.getCountTable("modelo_minuta", "oid_entidade", idEntidade);
        if (count > 0) {
            depsLst.append("  Modelos de minutas[").append(count).append("].\r\n");
        }
        count = coreService.getCountTable("condicionante", "oid_orgao", idEntidade);
        if (count > 0) {
            depsLst.append("  Condicionantes ambientais [").append(count).append("].\r\n");
        }

        // The header is added only when at least one line exists; an empty builder means the
        // delete may go ahead.
        if (depsLst.length() > 0) {
            depsLst.insert(0, "A entidade possui relação: \r\n");
            throw new BusinessException(depsLst.toString());
        }

        // Company links are deleted before the entity row they point to.
        try {
            for (EntidadeEmpresa entidadeEmp : this.findEntidadesEmpresa(entidade.getId())) {
                this.entidadeEmpresaDAO.delete(entidadeEmp);
            }
            this.entidadeDAO.delete(entidade);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
        return true;
    }

    @Override
    @Transactional
    public SetorEntidade saveSetor(SetorEntidade setor, Integer idUsuario) {
        // The sigla may have at most 10 characters and the entity must exist.
        // saveEntidadeSetorResponsavel uses this both to create a sector and to save it again with
        // a default contact.
        if (setor == null) {
            throw new BusinessException("Setor não foi informado.");
        }
        if (setor.getIdEntidade() == null) {
            throw new BusinessException("Entidade não foi informada.");
        }
        if (setor.getSigla() == null) {
            throw new BusinessException("Sigla não foi informada.");
        }
        if (setor.getSigla().length() > 10) {
            throw new BusinessException("Sigla deve ter tamanho máximo de 10 caracteres");
        }
        Entidade entidade = this.entidadeDAO.getById(setor.getIdEntidade());
        if (entidade == null) {
            throw new BusinessException("Entidade não existentente.");
        }
        return this.entidadeDAO.saveSetor(setor, idUsuario);
    }

    @Override
    @Transactional
    public Boolean deleteSetorEntidade(Integer idSetor) throws BusinessException {
        SetorEntidade setor = this.entidadeDAO.getSetorById(idSetor);
        if (setor == null) {
            throw new BusinessException("Setor informado não foi encontrado.");
        }
        Integer count = coreService.getCountTable("correspondencia", "oid_setor", idSetor);
        if (count > 0) {
            throw new BusinessException("Este setor da entidade possui relação com correspondências ("+count+"), impossível prosseguir.");
        }
        try {
            this.entidadeDAO.deleteSetor(setor);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
        return true;
    }

    @Override
    @Transactional
    public SetorEntidadeResponsavel saveResponsavel(SetorEntidadeResponsavel responsavel, Integer idUsuario) {
        // Only null is checked. The DAO returns the saved row, and saveEntidadeSetorResponsavel
        // reads the new sequence from it.
        if (responsavel == null) {
            throw new BusinessException("Responsável não foi informado.");
        }
        return this.entidadeDAO.saveResponsavel(responsavel, idUsuario);
    }

   @Override 
   public List<SetorEntidade> findSetoresByEntidade(Integer idEntidade) {
        if (idEntidade == null) {
            throw new BusinessException("Entidade não foi informada.");
        }
        return this.setorEntidadeRepository.findByIdEntidade(idEntidade);
   }

 

    @Override 
    public List<SetorEntidade> findSetoresEntidades(String searchTxt) {
         return this.entidadeDAO.findAllSetores(searchTxt);
    }

 

    @Override 
    public SetorEntidade getSetorEntidade(Integer idSetor) {
        if (idSetor == null) {
            throw new BusinessException("Setor não informado.");
        }
        return this.entidadeDAO.getSetorById(idSetor);
   }

 

    @Override 
    public List<SetorEntidadeResponsavel> findResponsaveisBySetor(Integer idEntidade, Integer idSetor) {
        // The sector id may be null; only the entity is required.
        if (idEntidade == null) {
            throw new BusinessException("Entidade não foi informada.");
        }
        return this.entidadeDAO.findResponsaveis(idEntidade, idSetor);
   }

 


    @Override
    @Transactional
    public Boolean deleteSetor(Integer idSetor) throws BusinessException {
        SetorEntidade setor = this.entidadeDAO.getSetorById(idSetor);
        if (setor == null) {
            throw new BusinessException("Setor informado não foi encontrado.");
        }
        try {
            this.entidadeDAO.deleteSetor(setor);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
        return true;
    }

    @Override
    @Transactional
    public Boolean deleteResponsavel(Integer idSetor, Integer sequencia) throws BusinessException {
        SetorEntidadeResponsavel responsavel = this.entidadeDAO.getResponsavelById(idSetor, sequencia);
        if (responsavel == null) {
            throw new BusinessException("Responsável informado não foi encontrado.");
        }
        // Matches sector and contact sequence together, using the form of getCountTable that takes
        // several columns and ids.
        Integer count = coreService.getCountTable("correspondencia", new String[]{"oid_setor", "oid_responsavel_setor"}, new Integer[] {idSetor, sequencia});
        if (count > 0) {
            throw new BusinessException("Este setor da entidade possui relação com correspondências ("+count+"), impossível prosseguir.");
        }

        try {
            this.entidadeDAO.deleteResponsavel(responsavel);
        } catch (DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
        return true;
    }

    // UsuarioArea //
    @Override
    public Optional<UsuarioArea> findUsuarioAreaById(Integer idUsuario, Integer idArea) {
        // Builds the composite key from user and area and returns the DAO's Optional, which is
        // empty when no link exists.
        UsuarioAreaPK id = new UsuarioAreaPK();
        id.setIdUsuario(idUsuario);
        id.setIdArea(idArea);

        return this.usuarioAreaDAO.findById(id);
    }

    @Override
    public void deleteUsuarioArea(UsuarioArea usuarioArea) {
        this.usuarioAreaDAO.delete(usuarioArea);
    }

    // Eo UsuarioArea //

    // Area //
    @Override
    public EmpresaArea getAreaById(Integer idArea) {
        // Zero and null are both refused before the area lookup.
        if (idArea == null || idArea.equals(0))
            throw new BusinessException("Identificador da área não informado.");

        return this.empresaAreaDAO.getAreaById(idArea);
    }

    @Override
    @Transactional
    public EmpresaArea saveArea(EmpresaArea area, Integer idUsuario) {
        // Saves an area and keeps the area-user link rows of its responsible and substitute in
        // step. On update, the old responsible's link is removed when the responsible changes, and
        // the old substitute's link when the substitute is cleared. Afterwards, links are created
        // for the current responsible and substitute if missing.
        if (area == null)
            throw new BusinessException("Área não foi informado.");
        if (area.getSigla() == null)
            throw new BusinessException("Sigla não foi informada.");
        // The responsible is mandatory; the substitute is optional.
        if (area.getIdResponsavel() == null)
            throw new BusinessException("Informe o responsável da área.");

        // Verifica se houve mudança em algum usuário da área
        if (area.getId() != null) {
            // Reads the stored area to compare the incoming people against.
            EmpresaArea areaDB = this.getAreaById(area.getId());
            // Removendo Responsável da Área
            if (!Objects.equals(area.getIdResponsavel(), areaDB.getIdResponsavel())) {
                // Only the previous responsible's link is removed; links of other members stay.
                Optional<UsuarioArea> responsavelDB = this.findUsuarioAreaById(areaDB.getIdResponsavel(), areaDB.getId());

                responsavelDB.ifPresent(
                    usuarioArea -> this.usuarioAreaDAO.delete(usuarioArea)
                );
            }

            // Removendo Substituto da Área
            if (area.getIdSubstituto() == null) {
                // Replacing a substitute with another person does not reach this branch. Only
                // clearing the substitute to null removes the old link.
                Optional<UsuarioArea> substitutoDB = this.findUsuarioAreaById(areaDB.getIdSubstituto(), areaDB.getId());

                substitutoDB.ifPresent(
                    usuarioArea -> this.usuarioAreaDAO.delete(usuarioArea)
                );
            }
        }

        // A missing or empty status defaults to "A".
        if (area.getStatus() == null || area.getStatus().isEmpty())
            area.setStatus("A");

        EmpresaArea areaEmp = this.empresaAreaDAO.saveArea(area, idUsuario);
        // Copies the generated id back, so the returned argument carries it.
        area.setId(areaEmp.getId());

        // Vinculando Responsável da Área
        UsuarioArea usrArea = this.usuarioAreaDAO.getAreaUsuario(areaEmp.getId(), area.getIdResponsavel());
        if (usrArea == null) {
            usrArea = new UsuarioArea();
            usrArea.getId().setIdArea(areaEmp.getId());
            usrArea.getId().setIdUsuario(area.getIdResponsavel());
            usrArea.setIdEmpresa(area.getIdEmpresa());

            this.usuarioAreaDAO.saveArea(usrArea, idUsuario);
        }

        // Vinculando Substituto da Área
        if (area.getIdSubstituto() != null) {
            usrArea = this.usuarioAreaDAO.getAreaUsuario(areaEmp.getId(), area.getIdSubstituto());
            if (usrArea == null) {
                usrArea = new UsuarioArea();
                usrArea.getId().setIdArea(areaEmp.getId());
                usrArea.getId().setIdUsuario(area.getIdSubstituto());
                usrArea.setIdEmpresa(area.getIdEmpresa());

                this.usuarioAreaDAO.saveArea(usrArea, idUsuario);
            }
        }

        return area;
    }

    @Override
    public List<EmpresaAreaResponsavel> findResponsaveisAdicionaisByArea(Integer idArea) {
        if (idArea == null)
            throw new BusinessException("Identificador da área não informado.");

        return this.empresaAreaDAO.findResponsaveisByIdArea(idArea);
    }

    @Override
    @Transactional
    public EmpresaArea saveAreaComResponsaveisAdicionais(EmpresaArea area, List<EmpresaAreaResponsavel> responsaveis,
            Integer idUsuario) {
        // Runs saveArea, then replaces all additional responsibles. Every stored one is deleted,
        // and each one in the list is saved with the area's id and company. A null list leaves the
        // area with none.
        EmpresaArea areaDB = this.saveArea(area, idUsuario);

        this.empresaAreaDAO.deleteResponsaveisByArea(areaDB.getId());
        if (responsaveis != null) {
            for (EmpresaAreaResponsavel responsavel : responsaveis) {
                responsavel.getId().setIdArea(areaDB.getId());
                responsavel.setIdEmpresa(areaDB.getIdEmpresa());
                this.empresaAreaDAO.saveResponsavelArea(responsavel, idUsuario);
            }
        }
        return areaDB;
    }

    @Override
    public List<Usuario> findCandidatosResponsavelArea(EmpresaArea area) {
        // Lists users who may act as area responsible: members linked to the area first, then its
        // active additional responsibles, each user once. The LinkedHashMap keyed by user id keeps
        // that order, and putIfAbsent keeps the first entry, so a user in both groups stays at the
        // member position. Links without a user object are skipped.
        if (area == null || area.getId() == null)
            throw new BusinessException("Área não foi informada.");

        Map<Integer, Usuario> candidatos = new LinkedHashMap<>();
        for (UsuarioArea membro : this.usuarioAreaDAO.findUsuariosByArea(area.getId())) {
            if (membro.getUsuario() != null)
                candidatos.putIfAbsent(membro.getUsuario().getId(), membro.getUsuario());
        }
        for (EmpresaAreaResponsavel adicional : this.empresaAreaDAO.findResponsaveisAdicionaisAtivos(area.getId())) {
            candidatos.putIfAbsent(adicional.getResponsavel().getId(), adicional.getResponsavel());
        }
        return new ArrayList<>(candidatos.values());
    }

    @Override
    public void incluirUsuarioGravado(List<Usuario> usuarios, Integer idUsuario) {
        // Changes the given list in place. It returns at once on a null argument or when an item
        // already has that id. Otherwise it appends the stored user, and leaves the list as it was
        // if no user has that id.
        if (usuarios == null || idUsuario == null)
            return;
        for (Usuario usuario : usuarios) {
            if (idUsuario.equals(usuario.getId()))
                return;
        }
        Usuario gravado = this.segurancaService.getUsuarioById(idUsuario);
        if (gravado != null)
            usuarios.add(gravado);
    }

    @Override
    public List<EmpresaArea> findAreasByIds(List<Integer> idsAreas) {
        return this.empresaAreaDAO.findAreasByIds(idsAreas);
    }

    @Override
    public List<EmpresaArea> findAreasByChefia(Integer idUsuario, List<Integer> empresas) {
        return this.empresaAreaDAO.findAreasByChefia(idUsuario, empresas);
    }

    @Override
    @Transactional
    public Boolean deleteArea(Integer idArea) throws BusinessException {
        // Refuses deletion while any of nine tables refers to the area, checking them one by one.
        // It then handles area-user links: with exactly one link, the responsible's link is
        // deleted; with more than one, the delete is refused.
        EmpresaArea area = this.empresaAreaDAO.getAreaById(idArea);
        if (area == null)
            throw new BusinessException("Area informada não foi encontrada.");

        try {

            // These BusinessExceptions are not DataAccessExceptions, so they pass through the
            // catch below unchanged.
            if (this.coreService.getCountTable("correspondencia", "oid_area", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com correspondências, impossível prosseguir.");
			if (this.coreService.getCountTable("modelo_minuta", "oid_area", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com modelos de minutas, impossível prosseguir.");
			if (this.coreService.getCountTable("pleito", "oid_area_interessada", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com Pleitos - Áreas interessadas, impossível prosseguir.");
			if (this.coreService.getCountTable("pleito", "oid_area_responsavel", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com Pleitos - Áreas responsável, impossível prosseguir.");
			if (this.coreService.getCountTable("demanda", "oid_area_empresa", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com Demandas, impossível prosseguir.");
			if (this.coreService.getCountTable("licenca", "oid_area", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com Licenças, impossível prosseguir.");
			if (this.coreService.getCountTable("obrigacao_contratual", "oid_area", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com Obrigações Contratuais, impossível prosseguir.");
			if (this.coreService.getCountTable("obrigacao_responsavel", "oid_area", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com Responsáveis nas Obrigações, impossível prosseguir.");
			if (this.coreService.getCountTable("plano_acao_condicionante", "oid_area", area.getId()).intValue() > 0) throw new BusinessException("A área informada possui relação com Planos de Ação em Condicionantes, impossível prosseguir.");
			
            // Removendo a única vinculação do usuário com a área
            if (this.coreService.getCountTable("usuario_area", "oid_area", area.getId()).intValue() == 1) {
                // Example: an area whose only link belongs to its responsible has a count of 1.
                // That link is deleted, the recount gives 0, and the area row is deleted.
                Optional<UsuarioArea> responsavelDB = this.findUsuarioAreaById(area.getIdResponsavel(), area.getId());

                responsavelDB.ifPresent(
                    usuarioArea -> this.usuarioAreaDAO.delete(usuarioArea)
                );
			}
			if (this.coreService.getCountTable("usuario_area", "oid_area", area.getId()).intValue() > 1)
				throw new BusinessException("A área informada possui relação com Usuários da Área, impossível prosseguir.");

			this.empresaAreaDAO.deleteArea(area);
            return true;

        } catch(DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    // Locais //
    @Override
    public List<EmpresaLocal> findLocaisByEmpresa(Integer idEmpresa) {
        List<EmpresaLocal> locais = this.empresaLocalDAO.findLocais(idEmpresa);
        // Logs the number of locations at debug level; a null result from the DAO would fail at
        // size().
        this.logger.debug("Locais.size=> {}", locais.size());

        return locais;
    }

    @Override
    public EmpresaLocal getEmpresaLocalById(Integer idLocal) {
        if (idLocal == null)
            throw new BusinessException("Identificador do local não foi encontrado.");

        return this.empresaLocalDAO.getById(idLocal);
    }

    @Override
    @Transactional
    public EmpresaLocal saveEmpresaLocal(EmpresaLocal local, Integer idUsuario) throws BusinessException {
        // Sigla, description and type are required; the DAO does the stamping.
        if (local == null)
            throw new BusinessException("Área não foi informado.");
        if (local.getSigla() == null)
            throw new BusinessException("Sigla não foi informada.");
        if (local.getDescricao() == null)
            throw new BusinessException("Descrição não foi informada.");
        if (local.getTipo() == null)
            throw new BusinessException("Tipo não foi informado.");

        return this.empresaLocalDAO.saveLocal(local, idUsuario);
    }

    @Override
    @Transactional
    public Boolean deleteEmpresaLocal(Integer idLocal) throws BusinessException {
        EmpresaLocal local = this.empresaLocalDAO.getById(idLocal);
        if (local == null)
            throw new BusinessException("Local informado não foi encontrado.");

        try {
            this.empresaLocalDAO.delete(local);
            return true;
            
        } catch(DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    // Responsáveis Área //
    @Override
    @Transactional
    public EmpresaAreaResponsavel saveResponsavelArea(EmpresaAreaResponsavel responsavel, Integer idUsuario) {
        if (responsavel == null)
            throw new BusinessException("Responsável não foi informado.");

        return this.empresaAreaDAO.saveResponsavelArea(responsavel, idUsuario);
    }

    @Override
    public List<EmpresaArea> findAreasByEmpresa(Integer idEmpresa, Boolean inativas) {
        return this.empresaAreaDAO.findAreas(idEmpresa, inativas);
    }

    @Override
    public List<EmpresaAreaResponsavel> findResponsaveisByArea(Integer idEmpresa, Integer idArea) {
        // The area id may be null; only the company is required.
        if (idEmpresa == null)
            throw new BusinessException("Empresa não foi informada.");

        return this.empresaAreaDAO.findResponsaveisArea(idEmpresa, idArea);
    }

    @Override
    @Transactional
    public Boolean deleteResponsavelArea(Integer idArea, Integer sequencia) throws BusinessException {
        EmpresaAreaResponsavel responsavel = this.empresaAreaDAO.getResponsavelAreaById(idArea, sequencia);
        if (responsavel == null)
            throw new BusinessException("Responsável informado não foi encontrado.");

        try {
            this.empresaAreaDAO.deleteResponsavelArea(responsavel);
            return true;

        } catch(DataAccessException daoExc) {
            throw new BusinessException(daoExc.getMessage());
        }
    }

    @Override
    public EmpresaAreaResponsavel getEmpresaUsuarioBySeq(Integer idArea, Integer seqResponsavel) {
        return this.empresaAreaDAO.getResponsavelAreaById(idArea, seqResponsavel);
    }

    @Override
    public SetorEntidadeResponsavel getSetorEntidadeBySeq(Integer idSetor, Integer idResponsavelSetor) {
        // Contacts are keyed by sector and sequence, so both must be given.
        if (idSetor == null)
            throw new BusinessException("Setor não informado.");
        if (idResponsavelSetor == null)
            throw new BusinessException("Responsável pelo setor não informado.");

        return this.entidadeDAO.getResponsavelById(idSetor, idResponsavelSetor);
    }

    @Override
    public Map<Integer, List<Usuario>> findResponsaveisArea(Integer idEmpresa) {
        // Builds a map from area id to the users linked to that area in one company, plus two
        // extra keys. Key 990 collects users of holding companies, and key 0 collects company
        // users not already placed under another key.
        if (idEmpresa == null)
            throw new BusinessException("Empresa não foi informada.");

        Map<Integer, List<Usuario>> result = new HashMap<Integer, List<Usuario>>();
        // usuariosCache holds every user placed so far. It is tested with List.contains, which
        // relies on Usuario.equals, and it decides what reaches key 0.
        List<Usuario> usuariosCache = new ArrayList<Usuario>();
        
		List<Usuario> cache = null;
        List<UsuarioArea> responsaveis = this.usuarioAreaDAO.findUsuariosAreaByEmpresa(idEmpresa, null, null, false);
		for (UsuarioArea resp : responsaveis) {
			// Creates an area's list on its first link; a user linked to two areas appears in both
			// lists.
			cache = result.get(resp.getId().getIdArea());
			if (cache == null) {
				cache = new ArrayList<Usuario>();
				result.put(resp.getId().getIdArea(), cache);
			}
			cache.add(resp.getUsuario());
			if (!usuariosCache.contains(resp.getUsuario())) usuariosCache.add(resp.getUsuario());
        }
        
		// Usuário de Holding //
		List<Empresa> holdings = this.coreService.findEmpresas(null, TipoEmpresa.HOLDING);
		if (holdings != null) {
			// idxAreaHolding is incremented only after the loop over holdings ends, so the users
			// of every holding go into the same list under key 990, one entry per link.
			int idxAreaHolding = 990;

			for (Empresa emp : holdings) {
				List<UsuarioArea> usuariosHolding = this.usuarioAreaDAO.findUsuariosAreaByEmpresa(emp.getId(), null, null, false);
                
				cache = result.get(idxAreaHolding);
				if (cache == null) {
					cache = new ArrayList<Usuario>();
					result.put(idxAreaHolding, cache);
				}

				for (UsuarioArea usrHold : usuariosHolding) {
					cache.add(usrHold.getUsuario());
					if (!usuariosCache.contains(usrHold.getUsuario())) usuariosCache.add(usrHold.getUsuario());
				}
			}
			++idxAreaHolding;
		}

		// Usuário da Empresa (Fake Área) //
		Integer AREA_FAKE = 0;
        // Company users not yet placed go under key 0, each once.
        List<UsuarioArea> usuarios = this.usuarioAreaDAO.findUsuariosAreaByEmpresa(idEmpresa, null, null, false);

		for (UsuarioArea usuarioEmp : usuarios) {
			if (!usuariosCache.contains(usuarioEmp.getUsuario())) {
				cache = result.get(AREA_FAKE);

				if (cache == null) {
					cache = new ArrayList<Usuario>();
					result.put(AREA_FAKE, cache);
				}

				cache.add(usuarioEmp.getUsuario());
				usuariosCache.add(usuarioEmp.getUsuario());
			}
		}
		// Eo Usuário da Empresa (Fake Área) //

		return result;
    }

    // Eo Responsáveis Área //

    // Trechos //
    @Override
    public List<Trecho> findTrechos(Integer idRodovia, Integer idEmpresa) {
        return this.trechoDAO.findAll(idRodovia, idEmpresa);
    }

    @Override
    public List<Trecho> findTrechosByRodovias(List<Rodovia> rodovias) {
        return this.trechoDAO.findByRodovias(rodovias);
    }

    @Override
    public Trecho getTrechoById(Integer idTrecho) {
        // Zero and null are both refused.
        if (idTrecho == null || idTrecho.equals(0))
            throw new BusinessException("Identificador do trecho não informado.");

        return this.trechoDAO.getById(idTrecho);
    }

    @Override
    public Trecho getTrechoByReferencia(String referencia) {
        if (referencia == null || referencia.isEmpty())
            throw new BusinessException("Referência do trecho não informada.");

        return this.trechoDAO.getByReferencia(referencia);
    }

    @Override
    @Transactional
    public Trecho saveTrecho(Trecho trecho, Integer idUsuario) throws BusinessException {
        // Saves a section after checking that it lies within its road. On first save, or when the
        // section has no segments yet, it fills the section with segments: one per lane for each
        // piece between whole kilometres.
        if (idUsuario == null)
            throw new BusinessException("Usuário não informado");
        if (trecho == null)
            throw new BusinessException("Trecho não informado.");

        // getRodoviaById throws for a null or zero road id before any range check runs.
        Rodovia rdv = this.getRodoviaById(trecho.getIdRodovia());
        if (rdv == null)
            throw new BusinessException("Rodovia não encontrada.");

        // Verifica se o Trecho pertence à Rodovia
        if (trecho.isKmCrescente()) {
            // The comparison follows the section's direction. For an increasing section, the start
            // must not be below the road's start and the end not above the road's end. For a
            // decreasing section, the start must not exceed the road's start and the end must not
            // fall below the road's end. BigDecimal.compareTo returns only -1, 0 or 1, so the ==
            // tests are exact.
            if (((trecho.getKmInicial().compareTo(rdv.getKmInicial())) == -1) || (trecho.getKmFinal().compareTo(rdv.getKmFinal()) == 1))
                throw new BusinessException("Trecho não pertence a rodovia informada.");
        } else {
            if (((trecho.getKmInicial().compareTo(rdv.getKmInicial())) == 1) || (trecho.getKmFinal().compareTo(rdv.getKmFinal()) == -1))
                throw new BusinessException("Trecho não pertence a rodovia informada.");
        }

        // Segments are generated only for a new section or for one whose stored segment count is
        // zero or null. An edited section with segments keeps them even if its kilometres change.
        Boolean newSegmento = trecho.getId() == null;
        if (!newSegmento) {
            Long rowCount = this.trechoSegmentoDAO.countByTrecho(trecho.getId());

            newSegmento = (rowCount == null || rowCount.equals(0l));
        }

        // Saved first so the generated section id can be put into each segment.
        trecho = this.trechoDAO.save(trecho, idUsuario);

        // Subdivisão do Trecho //
        if (newSegmento) {
            List<TrechoSegmento> segmentos = new ArrayList<TrechoSegmento>();

            // Walks from start to end, cutting at whole kilometres, and clips the last piece to
            // the section end. Example: 10.4 to 12.0 with two lanes gives 10.4-11.0 (remainder
            // 0.4, so 0.6 is added), then 11.0-12.0, for four segments in all.
            if (trecho.isKmCrescente()) {
                BigDecimal km = trecho.getKmInicial();
                while (km.compareTo(trecho.getKmFinal()) < 0) {
                    BigDecimal kmFinal = null;

                    BigDecimal metros = km.remainder(BigDecimal.ONE);
                    if (metros.compareTo(BigDecimal.ZERO) > 0) {
                        kmFinal = km.add(BigDecimal.ONE.subtract(metros));
                    } else {
                        kmFinal = km.add(BigDecimal.ONE);
                    }

                    if (kmFinal.compareTo(trecho.getKmFinal()) > 0)
                            kmFinal = trecho.getKmFinal();

                    // With no lane count the kilometres are still walked but no segments are made,
                    // so an empty list is saved.
                    if (trecho.getFaixas() != null) {
                        for (int fxa = 1; fxa <= trecho.getFaixas(); fxa++) {
                            TrechoSegmento segmento = new TrechoSegmento();
                            segmento.setKmInicial(km);
                            segmento.setKmFinal(kmFinal);
                            segmento.setIdRodovia(rdv.getId());
                            segmento.setIdTrecho(trecho.getId());
                            segmento.setPista(trecho.getPista());
                            segmento.setFaixa(fxa);
                            // Each generated segment gets a lane width of 3.5.
                            segmento.setLarguraFaixa(new BigDecimal("3.5"));
                            segmentos.add(segmento);
                        }
                    }

                    // Altera o Km inicial
                    km = kmFinal;
                }
            } else if (!trecho.isKmCrescente()) {
                // Mirror walk for decreasing sections, stepping down to the next whole kilometre.
                // Example: 12.3 to 10.0 gives 12.3-12.0, 12.0-11.0 and 11.0-10.0.
                BigDecimal km = trecho.getKmInicial();
                while (km.compareTo(trecho.getKmFinal()) > 0) {
                   BigDecimal kmFinal = null;

                    BigDecimal metros = km.remainder(BigDecimal.ONE);
                    if (metros.compareTo(BigDecimal.ZERO) > 0) {
                        kmFinal = km.subtract(metros);
                    } else {
                        kmFinal = km.subtract(BigDecimal.ONE);
                    }

                    if (kmFinal.compareTo(trecho.getKmFinal()) < 0) {
						kmFinal = trecho.getKmFinal();
					}

                    if (trecho.getFaixas() != null) {
                        for (int fxa = 1; fxa <= trecho.getFaixas(); fxa++) {
                            TrechoSegmento segmento = new TrechoSegmento();
                            segmento.setKmInicial(km);
                            segmento.setKmFinal(kmFinal);
                            segmento.setIdRodovia(rdv.getId());
                            segmento.setIdTrecho(trecho.getId());
                            segmento.setPista(trecho.getPista());
                            segmento.setFaixa(fxa);
                            segmento.setLarguraFaixa(new BigDecimal("3.5"));
                            segmentos.add(segmento);
                        }
                    }

                    km = kmFinal;
                }
            }

            // All generated segments go to the DAO in one call.
            this.trechoSegmentoDAO.save(segmentos, idUsuario);
        }
        // Eo Subdivisão do Trecho //

        return trecho;
    }

	
	
	@Override
	@Transactional
	public void deleteTrecho(Integer idTrecho) throws BusinessException {
		// Refuses while correspondences or demands point at the section. Segments and city links
		// are only logged here, then removed one by one through deleteSegmento and
		// deleteTrechoCidade before the section row itself.
		Trecho trecho = trechoDAO.getById(idTrecho);
		
		if(trecho==null) throw new BusinessException("Trecho para exclusão não informado.");
		
		Integer countRows = coreService.getCountTable("correspondencia", "oid_trecho", idTrecho);
		if(countRows!=null && countRows.intValue() > 0) {
			throw new BusinessException("O trecho está ligado à Correspondências, não é possível remover. Referências: "+countRows.toString());
		}

		countRows = coreService.getCountTable("demanda", "oid_trecho", idTrecho);
		if(countRows!=null && countRows.intValue() > 0) {
			throw new BusinessException("O trecho está ligado à Demandas, não é possível remover. Referências: "+countRows.toString());
		}
		
		countRows = coreService.getCountTable("trecho_segmento", "oid_trecho", idTrecho);
		if(countRows!=null && countRows.intValue() > 0) {
			logger.debug("Trecho {} possui {} segmentos, que serão removidos.", idTrecho, countRows);
		}
		
		countRows = coreService.getCountTable("trecho_cidade", "oid_trecho", idTrecho);
		if(countRows!=null && countRows.intValue() > 0) {
			logger.debug("Trecho {} possui {} cidades, que serão removidas.", idTrecho, countRows);
		}
		try {

			// With null lane and null km bounds, findSegmentosByTrecho returns every segment of
			// the section.
			List<TrechoSegmento> segmentos = findSegmentosByTrecho(trecho.getId(), null, null, null);
			if(segmentos!=null) {
				for(TrechoSegmento seg : segmentos) {
					deleteSegmento(seg.getId());
				}
			}

			List<TrechoCidade> cidades = findCidadesByTrecho(trecho.getId());
			if(cidades!=null) {
				for(TrechoCidade cid : cidades) {
					deleteTrechoCidade(cid.getId());
				}
			}
			trechoDAO.delete(trecho);
		} catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
		
	}

	@Override
	public List<TrechoGrupo> findTrechosGrupos(Integer idEmpresa) {
		return trechoGrupoDAO.findAll(idEmpresa);
	}

	@Override
	public TrechoGrupo getTrechoGrupoById(Integer idGrupo) {
		// Zero and null are both refused.
		if(idGrupo == null || idGrupo.equals(0)) throw new BusinessException("ID do grupo não informado.");

		return trechoGrupoDAO.getById(idGrupo);
	}

	@Override
	@Transactional
	public TrechoGrupo saveTrechoGrupo(TrechoGrupo grupo, Integer idUsuario) throws BusinessException {
		// Both the group and the user id are required.
		if(grupo==null) throw new BusinessException("Dados do grupo não informados.");
		
		if(idUsuario==null) throw new BusinessException("ID do usuário não informado.");
		
		return trechoGrupoDAO.save(grupo, idUsuario);
	}

	@Override
	@Transactional
	public void deleteTrechoGrupo(Integer idGrupo) throws BusinessException {
		
		TrechoGrupo grupo = trechoGrupoDAO.getById(idGrupo);
		
		if(grupo==null) throw new BusinessException("Grupo do trecho não foi encontrado.");
		
		try {
			trechoGrupoDAO.delete(grupo);
		} catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<TrechoSegmento> findSegmentosByLocalizacao(BigDecimal latitude, BigDecimal longitude) {
		// Both coordinates are required; the matching itself is done in the DAO.
		if(latitude==null) throw new BusinessException("Latitude não encontrada.");
		if(longitude==null) throw new BusinessException("Longitude não encontrada.");
		return trechoSegmentoDAO.findSegmentosByLocalizacao(latitude, longitude);
	}

	
	@Override
	public List<TrechoSegmento> findSegmentosByRodovia(String rodovia) {
		// Null or empty road text returns null rather than an empty list.
		if(rodovia==null || rodovia.isEmpty()) return null;
		return trechoSegmentoDAO.findByRodovia(rodovia);
	}

	@Override
	public List<TrechoSegmento> findSegmentosByTrecho(Integer idTrecho, Integer faixa, BigDecimal kmInicial, BigDecimal kmFinal) {
		// Without both km bounds, returns the segments for the lane, or for every lane when faixa
		// is null. With bounds, keeps only the segments that contain the midpoint of the two
		// kilometres, inclusive at both ends.
		logger.debug("findSegmentosByTrecho(trecho={},faixa={},kmIni={},kmFim={})", idTrecho, faixa, kmInicial, kmFinal);
		
		if(kmInicial==null || kmFinal==null) return trechoSegmentoDAO.findSegmentos(idTrecho, faixa);
		
		// The section is read only for its direction; getTrechoById throws on a null or zero id.
		Trecho trecho = this.getTrechoById(idTrecho);
		
		// Ponto médio entre o km inicial e o km final
		BigDecimal kmAux = kmInicial.add(kmFinal).divide(BigDecimal.ONE.add(BigDecimal.ONE), 3, RoundingMode.HALF_EVEN);
		
		List<TrechoSegmento> output = new ArrayList<>();
		
		List<TrechoSegmento> segmentos = trechoSegmentoDAO.findSegmentos(idTrecho, faixa);
		
		// Example: bounds 10.2 and 10.8 give 10.500, which lies inside segment 10.0-11.0. A
		// midpoint exactly on a boundary such as 11.000 matches both adjacent segments.
		for(TrechoSegmento segto : segmentos) {
			if(trecho.isKmCrescente()) {
				if(segto.getKmInicial().compareTo(kmAux)<=0 && segto.getKmFinal().compareTo(kmAux)>=0) {
					output.add(segto);
				}					
			} else {
				if(segto.getKmInicial().compareTo(kmAux)>=0 && segto.getKmFinal().compareTo(kmAux)<=0) {
					output.add(segto);
				}					
				
			}
		}
		
		return output;
	}

	@Override
	@Transactional
	public void saveSegmentos(List<TrechoSegmento> segmentos, Integer idUsuario) throws BusinessException {
		
		// Validates every segment before saving any, so one incomplete row stops the whole batch
		// with nothing written.
		if(idUsuario==null) throw new BusinessException("Usuário não informado");
		if(segmentos==null) throw new BusinessException("Segmentos não informados.");
		
		for(TrechoSegmento seg : segmentos) {
			if(seg.getKmInicial()==null) throw new BusinessException("KM Inicial não informado.");
			if(seg.getKmFinal()==null) throw new BusinessException("KM Final não informado.");
			if(seg.getPista()==null) throw new BusinessException("Pista não informada.");
			if(seg.getFaixa()==null) throw new BusinessException("Faixa não informada.");
		}
		
		trechoSegmentoDAO.save(segmentos, idUsuario);
	}

	
	@Override
	@Transactional
	public void deleteSegmento(Integer idSegmento) throws BusinessException {
		
		TrechoSegmento segmento = trechoSegmentoDAO.getById(idSegmento);
		
		if(segmento==null) throw new BusinessException("Segmento para exclusão não informado.");
		
		try {
			trechoSegmentoDAO.delete(segmento);
		} catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
		
	}

	@Override
	@Transactional
	public TrechoCidade saveTrechoCidade(TrechoCidade cidade, Integer idUsuario) {
		// Links a city to a section. An existing link for the same city and section is returned as
		// it is, with nothing saved. Otherwise the city's km range is clipped to the section's
		// range and put in ascending order.
		if(idUsuario==null) throw new BusinessException("Usuário não informado");
		
		if(cidade==null) throw new BusinessException("Cidade não informada.");
		
		Trecho trecho = this.getTrechoById(cidade.getIdTrecho());
		
		if(trecho==null) throw new BusinessException("Trecho não encontrado.");
		
		List<TrechoCidade> existentes = trechoCidadeDAO.findTrechosCidade(cidade.getIdCidade(), cidade.getIdTrecho());
		
		if(!existentes.isEmpty()) {
			logger.warn("Cidade {} já está associada ao trecho {}", cidade.getIdCidade(), cidade.getIdTrecho());
			return existentes.get(0);
		}
		
		
		// Clipping takes the larger of the starts and the smaller of the ends. Example: section
		// 10-30 with city 5-12 becomes 10-12. City 12-5 stays 12-5 after clipping and is then
		// swapped to 5-12.
		cidade.setKmInicial(cidade.getKmInicial().max(trecho.getKmInicial()));
		cidade.setKmFinal(cidade.getKmFinal().min(trecho.getKmFinal()));
		if(cidade.getKmInicial().compareTo(cidade.getKmFinal())>0) {
			BigDecimal temp = cidade.getKmInicial();
			cidade.setKmInicial(cidade.getKmFinal());
			cidade.setKmFinal(temp);
		}
		
		return trechoCidadeDAO.saveCidade(cidade, idUsuario);
	}

	
	@Override
	@Transactional
	public void deleteTrechoCidade(Integer idTrechoCidade) {
		TrechoCidade cidade = trechoCidadeDAO.getTrechoCidadeById(idTrechoCidade);
		
		// A miss is reported as a missing city; database errors come back wrapped.
		if(cidade==null) throw new BusinessException("Cidade para exclusão não informada.");
		
		try {
			trechoCidadeDAO.deleteCidade(cidade);
		} catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<TrechoCidade> findTrechosCidade(Integer idCidade, Integer idTrecho) {
		return trechoCidadeDAO.findTrechosCidade(idCidade, idTrecho);
	}

	@Override
	public List<TrechoCidade> findCidadesByRodovia(Integer idRodovia) {
		return trechoCidadeDAO.findCidadesByRodovia(idRodovia);
	}

	@Override
	public List<TrechoCidade> findCidadesByTrecho(Integer idTrecho) {
		return trechoCidadeDAO.findCidadesByTrecho(idTrecho);
	}

	@Override
	public List<TrechoCidade> findCidadesTrechoByEmpresa(List<Rodovia> rodovias) {
		// A null road list returns null rather than an empty list.
		if(rodovias==null) return null;
		
		return trechoCidadeDAO.findCidadesByEmpresa(rodovias);
	}

	@Override
	@Transactional
	public Entidade saveEntidadeSetorResponsavel(String nomeEntidade, String siglaSetor, String descricaoSetor, String nomeResponsavel, String emailResponsavel, String siglaEmpresa, String usuario)
			throws BusinessException {
		// Creates an entity with an optional sector and an optional contact in one call. The name
		// must not match any existing entity. The entity is saved as a general entity through
		// saveEntidade and linked to the company of siglaEmpresa. A sector is made when either
		// sector field is given, and both must then be filled; a contact needs a sector plus both
		// name and e-mail.
		if(nomeEntidade==null || nomeEntidade.isEmpty()) throw new BusinessException("Nome da entidade não pode ser nulo.");

		// Same finder as findEntidades but with true as its second argument; any row returned
		// blocks creation.
		List<Entidade> rows = entidadeDAO.findAll(nomeEntidade, true);
		if(rows!=null && !rows.isEmpty()) throw new BusinessException(String.format("Entidade '%s' já cadastrada, impossível prosseguir.", nomeEntidade));
		
		List<String> empresas = new ArrayList<>();
		if(siglaEmpresa!=null && !siglaEmpresa.isEmpty()) {
			empresas.add(siglaEmpresa); 
		}
		
		Entidade entidade = new Entidade();
		entidade.setNome(nomeEntidade);
		entidade.setClassificacao(TipoEntidade.ENTIDADE_GERAL.getCode());
		// saveEntidade runs its own duplicate check and stamping. The entity carries no company
		// siglas, so the company link is added separately below.
		entidade = this.saveEntidade(entidade, usuario);
	
		Empresa emp = coreService.getEmpresaBySigla(siglaEmpresa);
		
		EntidadeEmpresa entidadeEmpresa = new EntidadeEmpresa();
		entidadeEmpresa.getId().setIdEmpresa(emp.getId());
		entidadeEmpresa.getId().setIdEntidade(entidade.getId());
		// The link is saved through saveEntidadeEmpresa, which resolves the login to a user id
		// again.
		this.saveEntidadeEmpresa(entidadeEmpresa, usuario);
		
		SetorEntidade setor = null;
		Usuario user = usuarioDAO.getByLogin(usuario);
		
		if(siglaSetor!=null || descricaoSetor!=null) {
			if(siglaSetor==null || siglaSetor.isEmpty()) throw new BusinessException("Sigla do Setor deve ser informada.");
			if(descricaoSetor==null || descricaoSetor.isEmpty()) throw new BusinessException("Descrição do Setor da Entidade deve ser informada.");
			setor = new SetorEntidade();
			setor.setIdEntidade(entidade.getId());
			// Category and sigla both take the sector sigla given.
			setor.setCategoria(siglaSetor);
			setor.setSigla(siglaSetor);
			setor.setDescricao(descricaoSetor);
			
			setor = saveSetor(setor, user.getId());
			// The new sector becomes the entity's default sector, so the entity is saved a second
			// time.
			entidade.setIdSetorPadrao(setor.getId());
			entidade = entidadeDAO.save(entidade, user.getId());
		}
		
		if(nomeResponsavel!=null || emailResponsavel!=null) {
			if(setor==null) throw new BusinessException("O setor é necessário, ao informar responsável do setor.");
			if(nomeResponsavel==null || nomeResponsavel.isEmpty()) throw new BusinessException("Nome do Responsável deve ser informado.");
			if(emailResponsavel==null || emailResponsavel.isEmpty()) throw new BusinessException("E-mail do Responsável deve ser informado.");
			SetorEntidadeResponsavel responsavel = new SetorEntidadeResponsavel();
			responsavel.getId().setIdSetor(setor.getId());
			responsavel.setIdEntidade(entidade.getId());
			responsavel.setNome(nomeResponsavel);
			responsavel.setEmail(emailResponsavel);
			
			responsavel = this.saveResponsavel(responsavel, user.getId());
			// The contact's sequence, assigned when it was saved, becomes the sector's default
			// contact, and the sector is saved again.
			setor.setIdResponsavelPadrao(responsavel.getId().getSequencia());
			this.saveSetor(setor, user.getId());
		}
		
		return entidade;
	}

	@Override
	public List<EntidadeEmpresa> findEntidadesEmpresa(Integer idEntidade) {
		return entidadeEmpresaDAO.findAll(idEntidade);
	}

	@Override
	public List<EntidadeDTO> findEntidadesByEmpresa(Integer idEmpresa, String search) {
		// Tries searchByEmpresa first and, only when that finds nothing, findByEmpresa with the
		// same search. Rows become DTOs with id and name only, their timestamps left null.
		if(idEmpresa==null || idEmpresa.equals(0)) throw new BusinessException("Identificador da empresa não informada.");
		
		List<EntidadeDTO> entidades = new ArrayList<>();
		
		List<EntidadeEmpresa> entidadesEmpresa = entidadeEmpresaDAO.searchByEmpresa(idEmpresa, search, true);
		
		if(entidadesEmpresa==null || entidadesEmpresa.isEmpty()) {
			entidadesEmpresa = entidadeEmpresaDAO.findByEmpresa(idEmpresa, search);
		}
		
		if(entidadesEmpresa!=null && !entidadesEmpresa.isEmpty()) {
			for(EntidadeEmpresa row : entidadesEmpresa) {
				entidades.add(new EntidadeDTO(row.getEntidade().getId(), row.getEntidade().getNome(), null, null));
			}
		}
			
		return entidades;
	}

	
	@Override
	public List<EntidadeDTO> findEntidadesByEmpresas(List<Integer> empresas, String search) {
		
		// When nothing is linked to the given companies, falls back to findEntidades over all
		// entities. Those DTOs carry timestamps, unlike the ones built here.
		if(empresas==null || empresas.isEmpty()) throw new BusinessException("Empresas não informadas.");
		
		List<EntidadeDTO> entidades = new ArrayList<>();
		
		List<EntidadeEmpresa> entidadesEmpresa = entidadeEmpresaDAO.searchByEmpresas(empresas, search); 
				
		if(entidadesEmpresa!=null && !entidadesEmpresa.isEmpty()) {
			for(EntidadeEmpresa row : entidadesEmpresa) {
				entidades.add(new EntidadeDTO(row.getEntidade().getId(), row.getEntidade().getNome(), null, null));
			}
		} else entidades = this.findEntidades(search);
		
		return entidades;
	}

	@Override
	public EntidadeEmpresa getEmpresaEntidadeById(Integer idEntidade, Integer idEmpresa) {
		// Both parts of the composite key must be non-zero.
		if(idEntidade==null || idEntidade.equals(0)) throw new BusinessException("Identificador da entidade não informada.");
		if(idEmpresa==null || idEmpresa.equals(0)) throw new BusinessException("Identificador da empresa não informada.");
		
		return entidadeEmpresaDAO.getById(idEntidade, idEmpresa);
	}

	@Override
	@Transactional
	public EntidadeEmpresa saveEntidadeEmpresa(EntidadeEmpresa entidade, String usuario) throws BusinessException {
		// The login is resolved through SegurancaService, and its id is used for stamping the
		// link.
		if(usuario==null || usuario.isEmpty()) throw new BusinessException("Usuário não foi informado");
		
		if(entidade==null) throw new BusinessException("Entidade não foi informada.");
		
		PublicUser user = segurancaService.getUsuarioByLogin(usuario);
		
		return entidadeEmpresaDAO.save(entidade, user.getId());
	}

	@Override
	@Transactional
	public void deleteEntidadeEmpresa(Integer idEntidade, Integer idEmpresa) throws BusinessException {
		
		EntidadeEmpresa entidade = entidadeEmpresaDAO.getById(idEntidade, idEmpresa);
		
		if(entidade==null) throw new BusinessException("Empresa Entidade não foi encontrada.");
		
		try {
			entidadeEmpresaDAO.delete(entidade);
		} catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public Map<Integer, List<SetorEntidadeResponsavel>> findResponsaveisSetor(Integer idEntidade) {
		// Groups an entity's contacts by sector id, one list per sector, each contact appearing in
		// its own sector's list.
		if(idEntidade==null) throw new BusinessException("Entidade não foi informada.");
		
		Map<Integer, List<SetorEntidadeResponsavel>> result = new HashMap<>();
		
		List<SetorEntidadeResponsavel> usuariosCache = new ArrayList<>();
		List<SetorEntidadeResponsavel> cache = null;
		
		List<SetorEntidadeResponsavel> responsaveis = entidadeDAO.findUsuariosByEntidade(idEntidade);
		
		for(SetorEntidadeResponsavel resp : responsaveis) {
			cache = result.get(resp.getId().getIdSetor());
			if(cache==null) {
				cache = new ArrayList<>();
				result.put(resp.getId().getIdSetor(), cache);
			}
			cache.add(resp);
			
			if(!usuariosCache.contains(resp)) {
				usuariosCache.add(resp);
			}
		}
		
		return result;
	}

	@Override
	public List<Equipe> findEquipes(Integer idEmpresa, String searchTxt, String tipoEquipe, LocalDateTime lastUpdate, Boolean inativos) {
		return equipeDAO.findAll(idEmpresa ,searchTxt, tipoEquipe, lastUpdate, inativos);
	}

	@Override
	public Equipe getEquipeById(Integer idEquipe) {
		// Zero and null are both refused.
		if(idEquipe == null || idEquipe.equals(0))
			throw new BusinessException("Identificador da equipe não encontrado.");
		
		return equipeDAO.getById(idEquipe);
	}

	@Override
	public Equipe getEquipeByReferencia(String referencia) {
		if(referencia == null || referencia.isEmpty())
			throw new BusinessException("Referência da equipe não informada.");
		
		return equipeDAO.getByReferencia(referencia);
	}

	@Transactional
	@Override
	public Equipe saveEquipe(Equipe equipe, String usuario) throws BusinessException {
		// The description is required. A missing sigla is built from the clock: the last two
		// digits of the year, then day, hour, minute and second without zero padding. On day 5 at
		// 9:07:03, "5973" follows the year digits. A null status defaults to "A".
		if(usuario == null || usuario.isEmpty()) 	
			throw new BusinessException("Usuário não informado");
		
		if (equipe == null)
			throw new BusinessException("Equipe não informada.");
		else if(equipe.getDescricao() == null || equipe.getDescricao().isEmpty())
			throw new BusinessException("Descrição da equipe não informada.");
		
		if(equipe.getSigla() == null || equipe.getSigla().isEmpty()) {
			LocalDateTime timestamp = LocalDateTime.now();
			StringBuilder timeTxt = new StringBuilder();
			timeTxt.append((timestamp.getYear() + "").substring(2, 4));
			timeTxt.append(timestamp.getDayOfMonth());
			timeTxt.append(timestamp.getHour());
			timeTxt.append(timestamp.getMinute());
			timeTxt.append(timestamp.getSecond());
			equipe.setSigla(timeTxt.toString());
		}
		
		if(equipe.getStatus() == null) 
			equipe.setStatus("A");

		Usuario user = usuarioDAO.getByLogin(usuario);
		return equipeDAO.save(equipe, user.getId());
	}

	@Transactional
	@Override
	public Boolean deleteEquipe(Integer idEquipe) throws BusinessException {
		// Removes the team's e-mails and responsibles, each through its own delete method, before
		// the team row. Database errors here are not wrapped.
		Equipe equipe = equipeDAO.getById(idEquipe);
		if(equipe == null)
			throw new BusinessException("Equipe para exclusão não informada.");
		
		List<EquipeEmail> emails = findEquipeEmails(equipe.getId()); 
		if(emails != null && !emails.isEmpty()){
			for (EquipeEmail email : emails) {
				deleteEquipeEmail(email.getId().getIdEquipe(), email.getId().getSequencia());
			}
		}
		
		List<EquipeResponsavel> responsaveis = findEquipeResponsaveis(equipe.getId()); 
		if(responsaveis != null && !responsaveis.isEmpty()){
			for (EquipeResponsavel resp : responsaveis) {
				deleteEquipeResponsavel(resp.getId().getIdEquipe(), resp.getId().getSequencia());
			}
		}
		
		equipeDAO.delete(equipe);
		return true;
	}

	@Override
	public List<Fornecedor> findFornecedoresByEquipes(Integer idEmpresa, String searchTxt, String tipoEquipe, LocalDateTime lastUpdate, Boolean inativos) {
		// Collects one supplier per team found, each supplier once, in first-seen order. Repeats
		// are found with List.contains, so they depend on Fornecedor.equals.
		ArrayList<Fornecedor> fornecedores = new ArrayList<Fornecedor>();
		List<Equipe> equipes = equipeDAO.findFornecedores(idEmpresa, searchTxt, tipoEquipe, lastUpdate, inativos);
		for (Equipe eqp : equipes) {
			if(!fornecedores.contains(eqp.getFornecedor()))
				fornecedores.add(eqp.getFornecedor());
		}
		return fornecedores;
	}

	
	@Override
	public List<Equipe> findEquipesByContrato(Integer idEmpresa, String contrato, Boolean inativos) {
		return equipeDAO.findByContrato(idEmpresa, contrato, inativos);
	}

	
	@Override
	public List<Equipe> findEquipesByFornecedor(Integer idEmpresa, Integer idFornecedor, Boolean inativos) {
		return equipeDAO.findByFornecedor(idEmpresa, idFornecedor, inativos);
	}

	@Override
	public List<UnidadeMedida> findUnidades(String searchTxt) {
		return unidadeMedidaDAO.findAll(searchTxt);
	}

	@Override
	public UnidadeMedida getUnidadeById(Integer idUnidade) {
		// Zero and null are both refused.
		if(idUnidade == null || idUnidade.equals(0))
			throw new BusinessException("Identificador da unidade não informado.");
		
		return unidadeMedidaDAO.getById(idUnidade);
	}

	@Transactional
	@Override
	public UnidadeMedida saveUnidade(UnidadeMedida unidade, Integer idUsuario) throws BusinessException {
		// Only null is checked; the DAO stamps with the user id given.
		if(unidade == null)
			throw new BusinessException("Estrutura da unidade inválida.");
		
		return unidadeMedidaDAO.save(unidade, idUsuario);
	}

	@Transactional
	@Override
	public Boolean deleteUnidade(Integer idUnidade) throws BusinessException {
		// Refuses while any service uses the unit, then deletes without wrapping database errors.
		UnidadeMedida unidade = unidadeMedidaDAO.getById(idUnidade);
		if(unidade == null)
			throw new BusinessException("Unidade para exclusão não foi encontrada.");
		
		Integer countUndSvc = coreService.getCountTable("servico", "oid_unidade", idUnidade);
		if (countUndSvc != null && countUndSvc > 0)
			throw new BusinessException("Unidade para exclusão está associada a serviços, não é possível excluir.");
		
		unidadeMedidaDAO.delete(unidade);
		return true; 
	}

	@Override
	public List<Fornecedor> findFornecedores(String search, String modulo) {
		return fornecedorDAO.findAll(search, modulo);
	}

	@Override
	public Fornecedor getFornecedorById(Integer idFornecedor) {
		if(idFornecedor == null)
			throw new BusinessException("Identificador do fornecedor não informado.");
		
		return fornecedorDAO.getById(idFornecedor);
	}

	@Transactional
	@Override
	public Fornecedor saveFornecedor(Fornecedor fornecedor, Integer IdUsuario) throws BusinessException {
		// The check digits are tested on the number with '/', '.' and '-' removed. The duplicate
		// lookup and the saved value use the CNPJ as given. Company name, trade name, address and
		// city are required, and the district may have at most 30 characters.
		if(fornecedor == null)
			throw new BusinessException("Estrutura do fornecedor não informado.");
		
		if(fornecedor.getCnpj() == null || fornecedor.getCnpj().isEmpty())
			throw new BusinessException("CNPJ não informado.");

		String cnpj = fornecedor.getCnpj().replace("/","").replace(".","").replace("-","");
		
		if(!CNPJValidator.isValid(cnpj)){
			throw new BusinessException("CNPJ Inválido, necessário informar um CNPJ Válido para prosseguir");
		}
		
		Fornecedor validarCnpj = fornecedorDAO.getByCnpj(fornecedor.getId(), fornecedor.getCnpj());
		
		// A duplicate is another supplier with exactly the same CNPJ text; the supplier's own row,
		// matched by id, does not count.
		if(validarCnpj != null && validarCnpj.getCnpj().equals(fornecedor.getCnpj()) && (fornecedor.getId() == null || !fornecedor.getId().equals(validarCnpj.getId()))){
			throw new BusinessException("CNPJ já cadastrado para outro fornecedor.");
		}
		
		if(fornecedor.getRazaoSocial() == null)
			throw new BusinessException("Razão social não informado.");
		if(fornecedor.getFantasia() == null)
			throw new BusinessException("Nome fantasia não informado.");
		if(fornecedor.getEndereco() == null)
			throw new BusinessException("Endereço não informado.");
		if(fornecedor.getIdCidade() == null)
			throw new BusinessException("Cidade não informada.");
		if(fornecedor.getBairro() != null && fornecedor.getBairro().length() > 30)
			throw new BusinessException("Bairro excede o limite de 30 caracteres");
		
		return fornecedorDAO.save(fornecedor, IdUsuario);
	}

	@Transactional
	@Override
	public void deleteFornecedor(Integer idFornecedor) throws BusinessException {
		// Five dependency checks, each reporting its count; the first hit stops the delete.
		Fornecedor fornecedor = fornecedorDAO.getById(idFornecedor);
		if(fornecedor == null)
			throw new BusinessException("Identificador do fornecedor não foi informado.");
		
		Integer countRows = coreService.getCountTable("equipe", "oid_fornecedor", idFornecedor);
		if(countRows != null && countRows > 0)
			throw new BusinessException("Fornecedor está ligado à pelo menos uma equipe, não é possível remover. Número de equipes com este fornecedor: " + countRows.toString());
		
		countRows = coreService.getCountTable("correspondencia", "oid_fornecedor", idFornecedor);
		if(countRows != null && countRows > 0)
			throw new BusinessException("Fornecedor está ligado à pelo menos uma correspondência, não é possível remover. Número de correspondências com este fornecedor: " + countRows.toString());
	
		countRows = coreService.getCountTable("contrato", "oid_contratada", idFornecedor);
		if(countRows != null && countRows > 0)
			throw new BusinessException("Fornecedor está ligado à pelo menos um contrato, não é possível remover. Número de contratos com este fornecedor: " + countRows.toString());
		
		countRows = coreService.getCountTable("ordem_servico", "oid_fornecedor", idFornecedor);
		if(countRows != null && countRows > 0)
			throw new BusinessException("Fornecedor está ligado à pelo menos uma ordem de serviço, não é possível remover. Número de ordens de serviço com este fornecedor: " + countRows.toString());
		
		countRows = coreService.getCountTable("servico_realizado", "oid_fornecedor", idFornecedor);
		if(countRows != null && countRows > 0)
			throw new BusinessException("Fornecedor está ligado à pelo menos um serviço realizado, não é possível remover. Número de serviços realizados com este fornecedor: " + countRows.toString());
		
		try {
			fornecedorDAO.delete(fornecedor);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Override
	public List<EquipeResponsavel> findEquipeResponsaveis(Integer idEquipe) {
		return equipeResponsavelDAO.findAllResponsaveis(idEquipe);
	}

	
	@Override
	public List<EquipeResponsavel> findResponsaveisEquipeByUsuario(Integer idUsuario) {
		// Only the user id is checked before the DAO search.
		if (idUsuario == null) throw new BusinessException("Identificador do usuário não foi informado.");
		return equipeResponsavelDAO.findByResponsavel(idUsuario);
	}

	
	@Override
	public List<EquipeResponsavel> findAllEquipesResponsaveis() {
		return equipeResponsavelDAO.findAllResponsaveis(null);
	}

	@Transactional
	@Override
	public List<EquipeResponsavel> saveEquipeResponsaveis(List<EquipeResponsavel> responsaveis, String usuario) throws BusinessException {
		// Requires a login and a non-empty list; the caller's stored user supplies the id for
		// every stamp.
		if(usuario == null || usuario.isEmpty()) 	
			throw new BusinessException("Usuário não informado");
		
		if(responsaveis == null || responsaveis.isEmpty()) 	
			throw new BusinessException("Estrutura da equipe (responsável) não informada.");

		Equipe equipe = getEquipeById(responsaveis.get(0).getId().getIdEquipe());
		if(equipe == null)
			throw new BusinessException("Equipe informada não foi encontrada.");
		
		Usuario user = usuarioDAO.getByLogin(usuario);
		
		// This is a full replacement: the stored responsáveis of the equipe left out of the list are
		// deleted, those in it are saved over. The equipe comes only from the first element of the list.
		List<EquipeResponsavel> responsaveisDB = equipeResponsavelDAO.findByEquipe(equipe.getId());
		// After removeIf, responsaveisDB holds only stored rows whose sequence matches no row in
		// the list, and those are deleted. A list row with a null sequence matches nothing.
		responsaveisDB.removeIf(respDB -> responsaveis.stream()
				.anyMatch(resp -> respDB.getId().getSequencia().equals(resp.getId().getSequencia())));
		equipeResponsavelDAO.deleteAll(responsaveisDB);
		// Example: sequences 2, null, 5, null give 6, so the two new rows get 6 and 7. Only
		// sequences in the list count, so a list of new rows only starts at 1.
		int proximaSequencia = responsaveis.stream().map(resp -> resp.getId().getSequencia()).filter(seq -> seq != null)
				.max(Integer::compare).orElse(0) + 1;
		
		for (EquipeResponsavel resp : responsaveis) {
			// A row that already has a sequencia keeps it and is stamped as an update. Otherwise
			// it gets the next sequencia after those of the list and is stamped as an insert.
			if(resp.getId() != null && resp.getId().getSequencia() != null)
			{
				resp.setDatHorAlteracao(LocalDateTime.now());
				resp.setIdUsuarioUpd(user.getId());
			}
			else
			{
				resp.getId().setSequencia(proximaSequencia++);
				resp.setDatHorCadastro(LocalDateTime.now());
				resp.setIdUsuarioIns(user.getId());
			}
			
			// A responsible needs either a user id or an e-mail. BusinessException is unchecked,
			// since methods throw it without declaring it, so by Spring's default rule a failure
			// here rolls back the transaction, deletes included.
			if(resp.getIdResponsavel() == null && (resp.getEmail() == null || resp.getEmail().isEmpty()))
				throw new BusinessException("E-mail do responsável não foi informado.");

			// Visibility and approver flags default to 0.
			if(resp.getVisivel() == null) resp.setVisivel(0);
			if(resp.getAprovador() == null) resp.setAprovador(0);			
		}
		// Saves run only after every row has passed the check.
		responsaveis.forEach(respo -> {
			equipeResponsavelDAO.save(respo, user.getId());	
		});
		
		return responsaveis;
	}

	@Override
	public EquipeResponsavel getEquipeResponsavelById(Integer idEquipe, Integer sequencia) {
		// Both the team id and the sequence must be non-zero.
		if(idEquipe == null || idEquipe.equals(0))
			throw new BusinessException("Identificador da equipe não encontrado.");
		else if(sequencia == null || sequencia.equals(0))
			throw new BusinessException("Identificador do responsável não encontrado.");
		
		return equipeResponsavelDAO.getById(idEquipe, sequencia);
	}

	@Transactional
	@Override
	public Boolean deleteEquipeResponsavel(Integer idEquipe, Integer sequencia) throws BusinessException {
		EquipeResponsavel equipe = equipeResponsavelDAO.getById(idEquipe, sequencia);
		if(equipe == null)
			throw new BusinessException("Responsável para exclusão não informado.");
		
		equipeResponsavelDAO.delete(equipe);
		return true;
	}

	@Override
	public void validateKmRodovia(Integer idRodovia, BigDecimal kmInicial, BigDecimal kmFinal) {
		// Checks that a km range fits a road. The inputs are first ordered like the road,
		// ascending for an increasing road and descending otherwise. Only their midpoint, at 8
		// decimals, is tested against the road's start and end. Example: road 0-100 with inputs
		// 120 and 60 gives a midpoint of 90, which passes.
		if (idRodovia == null)
			throw new BusinessException("Rodovia não informada.");

		if (kmInicial == null)
			throw new BusinessException("KM Inicial não informado.");

		if (kmFinal == null)
			throw new BusinessException("KM Final não informado.");

		Rodovia rdv = getRodoviaById(idRodovia);
		if(rdv == null)
			throw new BusinessException("Rodovia não encontrada.");

		// Ajustar KM'S no mesmo sentido da rodovia.
		BigDecimal kmAux;
		
		if(rdv.getKmInicial().compareTo(rdv.getKmFinal()) <= 0) {
			kmAux = kmInicial;
			if(kmInicial.compareTo(kmFinal) > 0) {
				kmInicial = kmFinal;
				kmFinal = kmAux;
			}
		} else {
			kmAux = kmInicial;
			if(kmInicial.compareTo(kmFinal) < 0) {
				kmInicial = kmFinal;
				kmFinal = kmAux;
			}
		}
		
		final BigDecimal DOIS = new BigDecimal("2.00");
		BigDecimal kmMedio = kmInicial.add(kmFinal).divide(DOIS, 8, RoundingMode.HALF_EVEN);

		if(!(kmMedio.compareTo(rdv.getKmInicial()) >= 0 && kmMedio.compareTo(rdv.getKmFinal()) <= 0)){
			// The error message shows kilometres with at most two decimals and grouping, formatted
			// for the default locale.
			NumberFormat nmfParser = NumberFormat.getNumberInstance();
			nmfParser.setMaximumFractionDigits(2);
			nmfParser.setGroupingUsed(true);	
			
			throw new BusinessException(String.format(
							"KM Inicial e Final (KM %s ao %s) devem estar compreendidos conforme Rodovia (KM %s ao KM %s)."
							, nmfParser.format(kmInicial)
							, nmfParser.format(kmFinal)
							, nmfParser.format(rdv.getKmInicial())
							, nmfParser.format(rdv.getKmFinal())
			));
		}
	}

	@Override
	public List<Tema> findTemas(String searchTxt, Integer idEmpresa) {
		return temaDAO.findAll(searchTxt, idEmpresa);
	}

	@Override
	public Tema getTemaById(Integer idTema) {
		// Zero and null are both refused.
		if(idTema == null || idTema.equals(0))
			throw new BusinessException("Identificador do tema não informado.");
		
		return temaDAO.getById(idTema);
	}

	@Transactional
	@Override
	public Tema saveTema(Tema tema, String usuario) throws BusinessException {
		// Insert versus update is decided by whether a creation time is present, not by the id.
		// The login is resolved for the stamp id.
		if(tema == null) throw new BusinessException("Estrutura do tema inválido.");
		if(tema.getDescricao() == null || tema.getDescricao().isEmpty()) { 
			throw new BusinessException("Descrição do tema não informada.");
		}
		
		PublicUser user = segurancaService.getUsuarioByLogin(usuario);
		if(tema.getDatHorCadastro() == null) {
			tema.setDatHorCadastro(LocalDateTime.now());
			tema.setIdUsuarioIns(user.getId());
		} else {
			tema.setDatHorAlteracao(LocalDateTime.now());
			tema.setIdUsuarioUpd(user.getId());
		}
		return temaDAO.save(tema);
	}

	@Transactional
	@Override
	public Boolean deleteTema(Integer idTema) throws BusinessException {
		// Three dependency checks, for attachments, internal processes and child themes, each
		// stopping the delete. Database errors on delete are not wrapped.
		Tema tema = temaDAO.getById(idTema);
		if(tema == null)
			throw new BusinessException("Tema para exclusão não foi encontrado.");
		
		Integer countTema = coreService.getCountTable("anexo_tema", "oid_tema", idTema);
		if (countTema != null && countTema > 0)
			throw new BusinessException("Tema está associado com Anexos/documentos, impossível excluir.");
		
		countTema = coreService.getCountTable("corresp.processo_interno", "oid_tema", idTema);
		if (countTema != null && countTema > 0)
			throw new BusinessException("Tema está associado com Processos Internos, impossível excluir.");
		
		countTema = coreService.getCountTable("tema", "oid_tema_pai", idTema);
		if (countTema != null && countTema > 0)
			throw new BusinessException("Tema está associado com outros temas, impossível excluir.");
		
		temaDAO.delete(tema);
		return true;
	}

	@Override
	public List<RodoviaCoordenada> findCoordenadas(Integer idRodovia, Double kmInicial, Double kmFinal) {
		// Kilometres are Double here and null bounds pass through.
		// criarTrechosECidadesAutomaticamente passes both null to get every coordinate of a road.
		if (idRodovia == null)
			throw new BusinessException("Informe o ID da rodovia.");

		return rodoviaCoordenadaDAO.findAll(idRodovia, kmInicial, kmFinal);
	}

	@Transactional
	@Override
	public List<RodoviaCoordenada> saveCoordenadasRodovias(Integer idEmpresa, List<RodoviaCoordenada> coordenadas, Integer idUsuario, Boolean stopOnError) throws BusinessException {
		// Imports coordinates for the company's roads. For each road, the coordinates carrying its
		// id are validated, stamped and saved together; coordinates for roads outside the company
		// are never visited. With stopOnError false, bad rows are logged, collected and skipped
		// while the rest are saved.
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");

		if (coordenadas == null || coordenadas.isEmpty())
			throw new BusinessException("Não há coordenadas para atualizar.");

		List<RodoviaCoordenada> validCoords = new ArrayList<>();
		
		List<Rodovia> rodovias = findRodovias(null, idEmpresa, null);

		List<String> errors = new ArrayList<>();
		
		for (Rodovia rodovia : rodovias) {
			// Sequences are numbered per road, starting at the DAO's next value and increasing by
			// one for each coordinate that has none.
			Integer nextSeq = rodoviaCoordenadaDAO.getNextSeqByRodovia(rodovia.getId());
			
			List<RodoviaCoordenada> coordsRodovia = new ArrayList<>();
			for (RodoviaCoordenada coord : coordenadas) {
				try {
					if (!coord.getId().getIdRodovia().equals(rodovia.getId()))
						continue;

					if (coord.getLatitude() == null || coord.getLongitude() == null)
						throw new BusinessException("Coordenadas não informadas");

					if (coord.getKilometro() == null)
						throw new BusinessException("Quilômetro não informado");

					BigDecimal kmMin;
					BigDecimal kmMax;
					if (rodovia.isKmCrescente()) {
						// Example: an increasing road 10-50 accepts kilometres from 9 to 51. A
						// decreasing road 50-10 gets the same window, built from its end and
						// start.
						kmMin = rodovia.getKmInicial().subtract(BigDecimal.ONE); // Permite 1km de margem
						kmMax = rodovia.getKmFinal().add(BigDecimal.ONE); // Permite 1km de margem
					} else {
						kmMin = rodovia.getKmFinal().subtract(BigDecimal.ONE); // Permite 1km de margem
						kmMax = rodovia.getKmInicial().add(BigDecimal.ONE); // Permite 1km de margem
					}
					// Rejeita KM fora da faixa da rodovia
					if (coord.getKilometro().compareTo(kmMin)<0 || coord.getKilometro().compareTo(kmMax)>0) {
						throw new BusinessException(String.format("KM %.3f fora da faixa da rodovia (%.3f - %.3f)",
								coord.getKilometro(), rodovia.getKmInicial(), rodovia.getKmFinal()));
					}

					// Valores padrão para campos opcionais
					if (coord.getSentido() == null || coord.getSentido().isEmpty())
						coord.setSentido(null);

					// An empty lane becomes "1", and an empty direction becomes null.
					if (coord.getFaixa() == null || coord.getFaixa().isEmpty())
						coord.setFaixa("1"); // Faixa padrão

					// Define sequência se não informada
					if (coord.getId().getSequencia() == null) 
						coord.getId().setSequencia(nextSeq++);

					// Insert versus update is decided by whether a creation time is present.
					if (coord.getDatHorCadastro()==null) {
						coord.setDatHorCadastro(LocalDateTime.now());
						coord.setIdUsuarioIns(idUsuario);
					}
					else
					{
						coord.setDatHorAlteracao(LocalDateTime.now());
						coord.setIdUsuarioUpd(idUsuario);
					}
					coordsRodovia.add(coord);
				} catch (Exception e) {
					// Any exception for a row, not only a BusinessException, becomes an error line
					// naming the road and the kilometre, shown as zero when missing.
					String erro = String.format("Rodovia %s, KM %.3f: %s", rodovia.getDescricao(), coord.getKilometro()!=null?coord.getKilometro():BigDecimal.ZERO, e.getMessage());
					errors.add(erro);
					logger.warn(erro);
					if (stopOnError)
						throw new BusinessException(erro);
				}
			}  // End coords

			// Each road's valid rows are saved with one saveAll, so a road whose rows all failed
			// saves nothing.
			if (!coordsRodovia.isEmpty()) {
				rodoviaCoordenadaDAO.saveAll(coordsRodovia);
				validCoords.addAll(coordsRodovia);
				logger.info("Salvas {} coordenadas para rodovia {}", coordsRodovia.size(), rodovia.getDescricao());
			}
		}  // Rodovias
		if (!errors.isEmpty() && stopOnError)
			throw new BusinessException("Erros na importação:\n" + String.join("\n", errors));

		return validCoords;
	}

	//************ OBRAS

	@Override
	public List<Obra> findObras(Integer idEmpresa, String searchTxt, LocalDate dataInicial, LocalDate dataFinal, Integer tipo, List<String> status, LocalDateTime lastUpdate) {

		// The company is required. Status strings are cut to their first character before reaching
		// the DAO, so "Ativo" and "A" filter the same way.
		if (idEmpresa == null || idEmpresa.equals(0))
			throw new BusinessException("Identificador da empresa não foi informado.");

		List<Character> statusList = new ArrayList<>();
		if (status != null && !status.isEmpty()) {
			for (String iteStatus : status)
				statusList.add(iteStatus.charAt(0));
		}

		return obraDAO.findAll(idEmpresa, searchTxt, dataInicial, dataFinal, tipo, statusList, lastUpdate);
	}

	@Override
	public Obra getObraById(Integer idObra) {
		if (idObra == null || idObra.equals(0))
			throw new BusinessException("Identificador da obra não encontrado.");

		return obraDAO.getById(idObra);
	}

	@Transactional
	@Override
	public Obra saveObra(Obra obra, String usuario) throws BusinessException {

		// Login, work and description are required; the stored user supplies the stamp id.
		if (usuario == null || usuario.isEmpty())
			throw new BusinessException("Usuário não informado");

		if (obra == null)
			throw new BusinessException("Obra não foi informada.");

		if (obra.getDescricao() == null || obra.getDescricao().isEmpty())
			throw new BusinessException("Descrição da Obra não foi informada.");

		Usuario user = usuarioDAO.getByLogin(usuario);
		
		obra = obraDAO.save(obra, user.getId());
		return obra;
	}

	@Transactional
	@Override
	public Boolean deleteObra(Integer idObra) throws BusinessException {
		// Refuses to delete a work while eight environmental tables refer to it. For each table
		// with references, up to twelve lines of company sigla and description go into an HTML
		// message, together with the total reference count.
		Obra obra = obraDAO.getById(idObra);
		if (obra == null)
			throw new BusinessException("Obra para exclusão não foi informada.");


		// Lista as empresas para buscar a sigla
		List<Empresa> empresas = coreService.findEmpresas(null, null);
		// Maps company id to sigla for the message lines; an id missing from the map prints as
		// "null".
		HashMap<Integer, String> empresasMap = new HashMap<>();
		for (Empresa emp : empresas)
			empresasMap.put(emp.getId(), emp.getSigla());
		

		// The single filter oid_obra = idObra is shared by every listing below.
		ArrayList<KeyValue> whereParms = new ArrayList<>();
		whereParms.add(new KeyValue("oid_obra", idObra));
		StringBuilder txtCount = new StringBuilder();

		// RACs 
		Integer countRac = coreService.getCountTable("ambiental.rac","oid_obra", idObra);
		// sum adds up each table's original count before that counter is reused for the listing.
		Integer sum=countRac;
		if (countRac>0) {
			// Lista de RACs para mostrar as descrições
			List<Object[]> obrasRac = coreService.findByTableAndColumns("ambiental.rac", "oid_empresa", List.of("txt_descricao"), whereParms, null);
			if (obrasRac!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				// The counter is reused to limit the listing. The break test runs after each
				// append, and countRac++ > 10 first holds at the twelfth row, so each table lists
				// at most twelve lines. The same limit applies to every table below.
				countRac=0;
				for (Object[] obr : obrasRac) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					if (countRac++>10)
						break;
				}
			}
		}
		
		// Inspeções
		Integer countInspecao = coreService.getCountTable("ambiental.inspecao_ambiental","oid_obra", idObra);
		sum+=countInspecao;
		if (countInspecao>0) {
			List<Object[]> rows = coreService.findByTableAndColumns("ambiental.inspecao_ambiental", "oid_empresa", List.of("txt_descricao"), whereParms, null);
			if (rows!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				countInspecao=0;
				for (Object[] obr : rows) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					if (countInspecao++>10)
						break;
				}
			}
		}
		
		// Análise ambiental
		Integer countAnaliseAmb = coreService.getCountTable("ambiental.analise_ambiental","oid_obra", idObra);
		sum+=countAnaliseAmb;
		if (countAnaliseAmb>0) {
			List<Object[]> rows = coreService.findByTableAndColumns("ambiental.analise_ambiental", "oid_empresa", List.of("txt_descricao"), whereParms, null);
			if (rows!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				countAnaliseAmb=0;
				for (Object[] obr : rows) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					if (countAnaliseAmb++>10)
						break;
				}
			}
		}
		
		// Checklist
		Integer countCheckList = coreService.getCountTable("ambiental.checklist_lancamento","oid_obra", idObra);
		sum+=countCheckList;
		if (countCheckList>0) {
			List<Object[]> rows = coreService.findByTableAndColumns("ambiental.checklist_lancamento", "oid_empresa", List.of("txt_descricao"), whereParms, null);
			if (rows!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				countCheckList=0;
				for (Object[] obr : rows) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					if (countCheckList++>10)
						break;
				}
			}
		}
		
		// Ponto de controle
		Integer countPontoControle = coreService.getCountTable("ambiental.ponto_controle","oid_obra", idObra);
		sum+=countPontoControle;
		if (countPontoControle>0) {
			// Control points and the two authorisation tables list a different description column
			// from the others.
			List<Object[]> rows = coreService.findByTableAndColumns("ambiental.ponto_controle", "oid_empresa", List.of("des_ponto_controle"), whereParms, null);
			if (rows!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				countPontoControle=0;
				for (Object[] obr : rows) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					if (countPontoControle++>10)
						break;
				}
			}
		}		
		
		// Depósitos de material
		Integer countDepositoMaterial = coreService.getCountTable("ambiental.deposito_material","oid_obra", idObra);
		sum+=countDepositoMaterial;
		if (countDepositoMaterial>0) {
			List<Object[]> rows = coreService.findByTableAndColumns("ambiental.deposito_material", "oid_empresa", List.of("txt_descricao"), whereParms, null);
			if (rows!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				countDepositoMaterial=0;
				for (Object[] obr : rows) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					if (countDepositoMaterial++>10)
						break;
				}
			}
		} 
		
		// Lançamentos relacionados a Autorização de intervenção
		Integer countAutorizacaoInt = coreService.getCountTable("ambiental.autorizacao_intervencao","oid_obra", idObra);
		sum+=countAutorizacaoInt;
		if (countAutorizacaoInt>0) {
			List<Object[]> rows = coreService.findByTableAndColumns("ambiental.autorizacao_intervencao", "oid_empresa", List.of("des_autorizacao"), whereParms, null);
			if (rows!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				countAutorizacaoInt=0;
				for (Object[] obr : rows) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					if (countAutorizacaoInt++>10)
						break;
				}
			}
		}

		// Lançamentos relacionados a Autorização Intervenção de Rap
		Integer countRap = coreService.getCountTable("ambiental.autorizacao_rap","oid_obra", idObra);
		sum+=countRap;
		if (countRap>0) {
			List<Object[]> rows = coreService.findByTableAndColumns("ambiental.autorizacao_rap", "oid_empresa", List.of("des_autorizacao"), whereParms, null);
			if (rows!=null) { // Se houver alguma coisa (por empresa) mostra somente os primeiros registros
				countRap=0;
				for (Object[] obr : rows) {
					txtCount.append("<br/>").append(empresasMap.get(obr[0])).append(" - ").append(obr[1]);
					if (countRap++>10)
						break;
				}
			}
		}

		
		// The delete is blocked by the listed rows, not by the counts alone.
		if(txtCount.length()>0) {
			StringBuilder txtMsg = new StringBuilder();
			txtMsg.append("Há dependências com esta Obra, impossível prosseguir.");
			txtMsg.append("<br/>Obras (contagem): ").append(sum);
			txtMsg.append("<br/>Referências: ");
			txtCount.insert(0, txtMsg);
			throw new BusinessException(txtCount.toString());
		}
		
		obraDAO.delete(obra);

		return true;
	}

	//************ TIPOS de obras

	@Override
	public List<TipoObra> findTiposObras(String searchTxt) {

		return tipoObraDAO.findAll(searchTxt);
	}

	@Override
	public TipoObra getTipoObraById(Integer idTipoObra) {
		if (idTipoObra == null || idTipoObra.equals(0))
			throw new BusinessException("Identificador do tipo de obra não encontrado.");

		return tipoObraDAO.getById(idTipoObra);
	}

	@Transactional
	@Override
	public TipoObra saveTipoObra(TipoObra tipoObra, String usuario) throws BusinessException {

		// Login, type and description are required.
		if (usuario == null || usuario.isEmpty())
			throw new BusinessException("Usuário não informado");

		if (tipoObra == null) {
			throw new BusinessException("Tipo de Obra não informada.");
		}
		if (tipoObra.getDescricao() == null || tipoObra.getDescricao().isEmpty()) {
			throw new BusinessException("Descrição do Tipo de Obra não informada.");
		}

		Usuario user = usuarioDAO.getByLogin(usuario);
		
		TipoObra tipoObraDB = tipoObraDAO.save(tipoObra, user.getId());

		logger.debug("saveTipoObra ({}))", tipoObraDB);
		return tipoObraDB;
	}

	@Transactional
	@Override
	public Boolean deleteTipoObra(Integer idTipoObra) throws BusinessException {

		TipoObra tipoObra = tipoObraDAO.getById(idTipoObra);

		// No dependency check runs before the delete.
		if (tipoObra == null) {
			throw new BusinessException("Tipo de Obra para exclusão não foi informada.");
		}

		tipoObraDAO.delete(tipoObra);

		return true;
	}

	//************ INDICADORES

	@Override
	public List<RodoviaIndicador> findIndicadoresRodovia(Integer idRodovia) {
		return rodoviaIndicadorDAO.findAll(idRodovia);
	}

	
	
	@Override
	@Transactional
	public List<RodoviaIndicador> saveIndicadoresRodovia(List<RodoviaIndicador> indicadores, String usuario) throws BusinessException {
		// Upserts road indicators. Each incoming indicator is matched to a road by normalised
		// description, and to a stored indicator by a key of road, type, shortened subtype and
		// initial kilometre. A match becomes an update that keeps the stored id and creation
		// stamps; anything else becomes an insert with defaults. All indicators are saved
		// together.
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

		// Road text is trimmed, lower-cased and has spaces turned into hyphens, so "BR 101 " and
		// "br 101" both map to "br-101". Roads with the same normalised text overwrite each other
		// in the map.
		List<Rodovia> rodovias = findRodovias(null, null, null);
		HashMap<String, Rodovia> rodoviasMap = new HashMap<>();
		for (Rodovia rodovia : rodovias) {
			String rodoviaTxt = rodovia.getDescricao().trim().replace(" ", "-").toLowerCase();
			rodoviasMap.put(rodoviaTxt, rodovia);
			logger.debug("Inserindo key={}", rodoviaTxt);
		}

		List<RodoviaIndicador> indicadoresDB = rodoviaIndicadorDAO.findAll();
		HashMap<String, RodoviaIndicador> indicadorMap = new HashMap<>();
		for (RodoviaIndicador indicador : indicadoresDB) {
			// Stored indicators without a road are logged and left out of the key map, so they can
			// never be matched.
			if (indicador.getRodovia() == null) {
				logger.error("Rodovia não informada, item: {}", indicador.toString());
			}
			else {
				String rodoviaTxt = indicador.getRodovia().getDescricao().trim().replace(" ", "-").toLowerCase();
				// The identity of a stored indicator is road:type:subtype:kmInicial, with a null
				// subtype written as empty and any other subtype shortened as for new entries. For
				// example, "br-101:ACID::12.5". If two stored rows
				// share a key, the later one in the list wins.
				String keyTxt = String.format("%s:%s:%s:%s", rodoviaTxt, indicador.getTipo(), 
						indicador.getSubTipo() == null ? "" : abreviarSubTipo(indicador.getSubTipo()), indicador.getKmInicial());
				indicadorMap.put(keyTxt, indicador);
			}
		}

		for (RodoviaIndicador indicador : indicadores) {
			Rodovia rodovia = null;
			String rodoviaTxt = null;
			// An indicator without a road object, or whose road text matches no road, stops the
			// whole save. In the first case the message shows null as the road.
			if (indicador.getRodovia() != null) {
				rodoviaTxt = indicador.getRodovia().getDescricao().trim().replace(" ", "-").toLowerCase();
				logger.debug("Verificando key(indicador)={}", rodoviaTxt);
				rodovia = rodoviasMap.get(rodoviaTxt);
				if (rodovia != null)
					indicador.setIdRodovia(rodovia.getId());
			}
			if (rodovia == null)
				throw new BusinessException("Rodovia '" + rodoviaTxt + "' não encontrada.");

			if (indicador.getTipo() == null || indicador.getTipo().isEmpty())
				throw new BusinessException("Tipo do indicador não foi informado.");

			rodoviaTxt = rodovia.getDescricao().trim().replace(" ", "-").toLowerCase();
			if (indicador.getSubTipo() != null)
				indicador.setSubTipo(abreviarSubTipo(indicador.getSubTipo()));
			// The kilometre is written with BigDecimal.toString, so 12.5 and 12.50 produce
			// different keys. A null kilometre is written as "null".
			String keyTxt = String.format("%s:%s:%s:%s", rodoviaTxt, indicador.getTipo(), 
					indicador.getSubTipo() == null ? "" : indicador.getSubTipo(), indicador.getKmInicial());

			RodoviaIndicador indicadorDB = indicadorMap.get(keyTxt);
			if (indicadorDB != null) {
				indicador.setId(indicadorDB.getId());
				indicador.setDatHorCadastro(indicadorDB.getDatHorCadastro());
				indicador.setIdUsuarioIns(indicadorDB.getIdUsuarioIns());

				// On update, a missing final kilometre takes the initial one.
				if (indicador.getKmFinal() == null)
					indicador.setKmFinal(indicador.getKmInicial());				
				indicador.setDatHorAlteracao(LocalDateTime.now());
				indicador.setIdUsuarioUpd(user.getId());
			}
			else {
				if (indicador.getTipo() == null)
					indicador.setTipo("ACID");
				// On insert, the initial kilometre defaults to zero, the final kilometre to the
				// initial one, and the quantity to zero.
				if (indicador.getKmInicial() == null)
					indicador.setKmInicial(BigDecimal.ZERO);
				if (indicador.getKmFinal() == null)
					indicador.setKmFinal(indicador.getKmInicial());
				if (indicador.getQuantidade() == null)
					indicador.setQuantidade(BigDecimal.ZERO);
	
				// New entries get their subtype shortened: "Automóvel" becomes AUT, "Comercial"
				// becomes COM, and anything else keeps its first four characters. The subtype was
				// already shortened this way before the lookup key was built, so this keeps it.
				if (indicador.getSubTipo() != null) {
					if (indicador.getSubTipo().equals("Automóvel"))
						indicador.setSubTipo("AUT");
					else
						if (indicador.getSubTipo().equals("Comercial"))
							indicador.setSubTipo("COM");
						else
							indicador.setSubTipo(indicador.getSubTipo().substring(0, Math.min(4, indicador.getSubTipo().length())));
				}
				indicador.setDatHorCadastro(LocalDateTime.now());
				indicador.setIdUsuarioIns(user.getId());
			}

			// The road object is removed, so the indicator is saved with only idRodovia naming its
			// road.
			indicador.setRodovia(null);
		}
		
		return rodoviaIndicadorDAO.saveAll(indicadores);
	}

	/**
	 * Shortens a subtype: "Automóvel" becomes "AUT", "Comercial" becomes "COM", and anything else
	 * keeps its first four characters, so "Caminhão" becomes "Cami" and "Moto" stays "Moto".
	 * Applying it to its own output changes nothing, since "AUT" and "COM" are shorter than four
	 * characters.
	 */
	private String abreviarSubTipo(String subTipo) {
		if (subTipo.equals("Automóvel"))
			return "AUT";
		if (subTipo.equals("Comercial"))
			return "COM";
		return subTipo.substring(0, Math.min(4, subTipo.length()));
	}

	@Override
	public List<TipoDocumento> findTiposDocumentos(Integer idEmpresa, String descricao) { 
		// The company is required; the description filter passes through.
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
		// Only the type id is checked. The company id goes to the repository finder as given, and
		// no match returns null.
		if (idTipo == null || idTipo.equals(0))
			throw new BusinessException("Identificador do tipo de correspondência não informado.");
		return tipoDocumentoRepository.findByIdIdTipoDocumentoAndIdIdEmpresa(idTipo, idEmpresa).orElse(null);
	}

	
	@Override
	@Transactional
	public TipoDocumento saveTipoDocumento(TipoDocumento tipoDocumento, String usuario) { 
		// Description and class are required. Resposta defaults to 0 and status to "A", and the
		// login must match a user.
		if (usuario == null || usuario.isEmpty()) {
			throw new BusinessException("Usuário não informado");
		}
		if (tipoDocumento == null)
			throw new BusinessException("Tipo de documento não informado.");
		if (tipoDocumento.getDescricao() == null || tipoDocumento.getDescricao().isEmpty())
			throw new BusinessException("Descrição do Tipo de documento não informada.");
		if (tipoDocumento.getClasse() == null || tipoDocumento.getClasse().isEmpty())
			throw new BusinessException("Classe de documento não informada.");
		
		if (tipoDocumento.getResposta() == null)
			tipoDocumento.setResposta(0);
		if (tipoDocumento.getStatus() == null)
			tipoDocumento.setStatus("A");

		PublicUser user = segurancaService.getUsuarioByLogin(usuario); 
		if (user == null) {
			throw new BusinessException("Usuário não foi encontrado.");
		}
		
		return tipoDocumentoDAO.save(tipoDocumento, user.getId());
	}

	@Override
	@Transactional
	public Boolean deleteTipoDocumento(Integer idEmpresa, Integer idTipo) {
		// Company and type ids go to the DAO lookup unchecked; a miss is an error.
		TipoDocumento tipo = tipoDocumentoDAO.getById(idEmpresa, idTipo);
		if (tipo == null)
			throw new BusinessException("Tipo de documento não foi encontrado.");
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
		// Action-plan priorities are scoped by company, given here by sigla and resolved through
		// CoreService. An unknown sigla is an error; only null is rejected before the lookup.
		if (empresa == null)
			throw new BusinessException("Id da empresa não informado.");
						
		Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
		if (empresaDB == null) {
			throw new BusinessException("Empresa não encontrada.");
		}

		return prioridadePlanoAcaoDAO.findAll(empresaDB.getId(), searchTxt);
	}

	
	@Override
	public PrioridadePlanoAcao getPrioridadePlanoById(String empresa, Integer idPrioridade) {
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
		// The sigla is resolved first; a priority is looked up only within that company.
		Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
		if (empresaDB == null) {
			throw new BusinessException("Empresa não encontrada.");
		}

		PrioridadePlanoAcao prd = prioridadePlanoAcaoDAO.getById(empresaDB.getId(), idPrioridade);
		if (prd == null)
			throw new BusinessException("Prioridade para exclusão não foi encontrado.");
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
		// Statuses take the numeric company id, unlike priorities, which take a sigla.
		if (idEmpresa == null)
			throw new BusinessException("Id da empresa não informado.");
								
		return statusPlanoAcaoDAO.findAll(idEmpresa, searchTxt);
	}

	
	@Override
	public StatusPlanoAcao getStatusPlanoById(Integer idEmpresa, Integer idStatus) {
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
		// Types also take the numeric company id.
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
		try {
			tipoPlanoAcaoDAO.delete(tpo);
			return true;
		}
		catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	
	@Override
	public void rebuildIndexes() {
		// Rebuilds the indexes of entity-company links, entities and contract structure, in that
		// order. An interruption is logged and wrapped, and the later steps do not run.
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
		// The company is required; the search text passes through.
		if (idEmpresa == null)
			throw new BusinessException("Id da empresa não informado.");
		
		return mapaKmlDAO.findAll(idEmpresa, searchTxt);
	}

	
	@Override
	public MapaKmlData getKmlDataById(Integer idMapa) {
		// getReferenceById on a JPA repository returns a lazy reference without reading the row. A
		// missing id shows up only when the object's state is first read.
		if (idMapa == null || idMapa.equals(0))
			throw new BusinessException("ID do mapa não informado.");
		
		return mapaKmlDAO.getReferenceById(idMapa);
	}

	
	@Override
	@Transactional
	public MapaKmlData saveKmlData(MapaKmlData mapaKml, String usuario) throws BusinessException {
		// The login is resolved for the stamp id, and database errors come back wrapped.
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
		// The road is required; the company may be null.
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
		// Uses the same direction-aware range check as saveTrecho, but no segments are generated
		// here.
		if (idUsuario == null)
			throw new BusinessException("Usuário não informado");
		
		if (subTrecho == null)
			throw new BusinessException("Subtrecho não informado.");
		
		Rodovia rdv = getRodoviaById(subTrecho.getIdRodovia());
		if (rdv == null)
			throw new BusinessException("Rodovia não foi encontrada.");
		
		// The section must lie within the road's km range, respecting its direction
		if (subTrecho.isKmCrescente()) {
			if (subTrecho.getKmInicial().compareTo(rdv.getKmInicial()) == -1 ||
				subTrecho.getKmFinal().compareTo(rdv.getKmFinal()) == 1)
			  throw new BusinessException("Subtrecho não pertence a rodovia informada.");
		}
		else {
			if (subTrecho.getKmInicial().compareTo(rdv.getKmInicial()) == 1 ||
				subTrecho.getKmFinal().compareTo(rdv.getKmFinal()) == -1)
			  throw new BusinessException("Subtrecho não pertence a rodovia informada.");
		}

		subTrecho = sthDAO.save(subTrecho, idUsuario);
		return subTrecho;
	}

	@Override
	public Boolean deleteSubtrecho(Integer idSth) throws BusinessException {
		return null;
	}

	@Override
	public List<UsuarioArea> findAreasByUsuario(Integer idUsuario, Integer idEmpresa) {
		return usuarioAreaDAO.findAreasByUsuario(idUsuario, idEmpresa);
	}

	@Override
	public List<EquipeEmail> findEquipeEmails(Integer idEquipe) {
		// Team e-mails come from the equipeDAO findAll overload that takes only a team id.
		return equipeDAO.findAll(idEquipe);
	}

	@Transactional
	@Override
	public EquipeEmail saveEquipeEmails(EquipeEmail email, String usuario) throws BusinessException {
		// The login is resolved through the user DAO for the stamp id.
		if (usuario == null || usuario.isEmpty()) {
			throw new BusinessException("Usuário não informado");
		}
		if (email == null) {
			throw new BusinessException("Estrutura da equipe (email) não informada.");
		}
		Usuario user = usuarioDAO.getByLogin(usuario);
		return equipeDAO.saveEmail(email, user.getId());
	}

	@Override
	public EquipeEmail getEquipeEmailById(Integer idEquipe, Integer sequencia) {
		// Both the team id and the sequence must be non-zero.
		if (idEquipe == null || idEquipe.equals(0)) {
			throw new BusinessException("Identificador da equipe não encontrado.");
		}
		if (sequencia == null || sequencia.equals(0)) {
			throw new BusinessException("Identificador do responsável não encontrado.");
		}
		return equipeDAO.getEmailById(idEquipe, sequencia);
	}

	@Transactional
	@Override
	public Boolean deleteEquipeEmail(Integer idEquipe, Integer sequencia) throws BusinessException {
		EquipeEmail equipe = equipeDAO.getEmailById(idEquipe, sequencia);
		if (equipe == null) {
			throw new BusinessException("Email para exclusão não informado.");
		}
		equipeDAO.deleteEmail(equipe);
		return true;
	}

	@Override
	public TrechoEquipe getTrechoEquipeById(Integer idTrechoEquipe) {
		// Returns a lazy JPA reference, like getKmlDataById, so a missing id fails only on first
		// use.
		return trechoEquipeDAO.getReferenceById(idTrechoEquipe);
	}

	@Override
	public List<TrechoEquipe> findTrechosEquipe(Integer idTrecho) {
		return trechoEquipeDAO.findTrechosEquipe(idTrecho);
	}

	@Override
	public List<TrechoEquipe> findEquipesByRodovia(Integer idRodovia) {
		return trechoEquipeDAO.findEquipesByRodovia(idRodovia);
	}

	@Transactional
	@Override
	public TrechoEquipe saveTrechoEquipe(TrechoEquipe equipe, Integer idUsuario) {
		if (idUsuario == null) {
			throw new BusinessException("Usuário não informado");
		}
		if (equipe == null) {
			throw new BusinessException("Estrutura de equipe não informada.");
		}
		return trechoEquipeDAO.save(equipe, idUsuario);
	}

	@Transactional
	@Override
	public void deleteTrechoEquipe(Integer idTrechoEquipe) {
		// Looked up through the DAO's own getter; a miss is an error and database errors come back
		// wrapped.
		TrechoEquipe equipe = trechoEquipeDAO.getTrechoEquipeById(idTrechoEquipe);
		if (equipe == null) {
			throw new BusinessException("Cidade para exclusão não informada.");
		}

		try {
			trechoEquipeDAO.delete(equipe);
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}

	@Transactional
	@Override
	public int importarCidadesPorEstado(String estado, Integer idUsuario) throws BusinessException {
		// Imports the cities of a state. Each fetched city is matched by description and UF.
		// Unknown cities are saved as new; a known city gets the imported coordinates only when
		// the import has a non-zero coordinate and the stored city lacks one. Returns the number
		// of new plus updated cities, or 0 when nothing is fetched.
		if (estado == null || estado.trim().isEmpty()) {
			throw new BusinessException("Estado não informado");
		}
		
		if (idUsuario == null) {
			throw new BusinessException("Usuário não informado");
		}

		logger.info("Iniciando importação de cidades para o estado: {}", estado);

		try {
			// Busca cidades usando o ImportacaoCidadeHelper
			List<Cidade> cidadesImportadas = importacaoCidadeHelper.buscarCidadesPorEstado(estado);

			if (cidadesImportadas == null || cidadesImportadas.isEmpty()) {
				logger.warn("Nenhuma cidade encontrada para o estado: {}", estado);
				return 0;
			}

			logger.info("Encontradas {} cidades para o estado {}", cidadesImportadas.size(), estado);

			int cidadesNovas = 0;
			int cidadesAtualizadas = 0;

			// Processa cada cidade encontrada
			for (Cidade cidade : cidadesImportadas) {
				// Verifica se a cidade já existe
				Cidade cidadeExistente = cidadeDAO.findByDescricaoAndUf(cidade.getDescricao(), cidade.getUf());

				if (cidadeExistente == null) {
					// Nova cidade - salva com coordenadas
					cidadeDAO.save(cidade, idUsuario);
					cidadesNovas++;
					logger.debug("Nova cidade importada: {} - {}", cidade.getDescricao(), cidade.getUf());
				} else {
					// Cidade já existe - verifica se precisa atualizar coordenadas
					boolean coordenadasAtualizadas = false;
					// Atualiza coordenadas se a cidade existente não possui e a importada possui
					if ((cidade.getLatitude() != null && cidade.getLatitude().compareTo(BigDecimal.ZERO) != 0)
							|| (cidade.getLongitude() != null
									&& cidade.getLongitude().compareTo(BigDecimal.ZERO) != 0)) {
						// Example: an imported latitude of -23.5 with a zero longitude, and a
						// stored latitude of null. Both stored values are replaced, and the
						// longitude becomes zero.
						if (cidadeExistente.getLatitude() == null
								|| cidadeExistente.getLatitude().compareTo(BigDecimal.ZERO) == 0
								|| cidadeExistente.getLongitude() == null
								|| cidadeExistente.getLongitude().compareTo(BigDecimal.ZERO) == 0) {
							cidadeExistente.setLatitude(cidade.getLatitude());
							cidadeExistente.setLongitude(cidade.getLongitude());
							cidadeDAO.save(cidadeExistente, idUsuario);
							cidadesAtualizadas++;
							coordenadasAtualizadas = true;
							logger.debug("Coordenadas atualizadas para cidade existente: {} - {} (lat: {}, lon: {})",
									cidadeExistente.getDescricao(), cidadeExistente.getUf(), 
									cidade.getLatitude(), cidade.getLongitude());
						}
					}
					
					if (!coordenadasAtualizadas) {
						logger.debug("Cidade já existe com coordenadas: {} - {}",
								cidadeExistente.getDescricao(), cidadeExistente.getUf());
					}
				}
			}

			logger.info("Importação concluída: {} novas cidades, {} cidades atualizadas com coordenadas", 
					cidadesNovas, cidadesAtualizadas);
			return cidadesNovas + cidadesAtualizadas;

		} catch (Exception e) {
			// Every failure, including a BusinessException from inside, is logged and rethrown as
			// one BusinessException whose message starts with the import text.
			logger.error("Erro ao importar cidades do estado {}", estado, e);
			throw new BusinessException("Erro ao importar cidades: " + e.getMessage());
		}
	}

	/**
	 * Cria trechos automaticamente baseados nas coordenadas da rodovia e cidades
	 * cadastradas
	 */
	@Transactional
	@Override
	public List<Trecho> criarTrechosECidadesAutomaticamente(Integer idRodovia, Integer idEmpresa, Integer idUsuario) throws BusinessException {
		// Validações
		if (idRodovia == null) {
			throw new BusinessException("ID da rodovia não informado");
		}

		if (idEmpresa == null) {
			throw new BusinessException("ID da empresa não informado");
		}

		if (idUsuario == null) {
			throw new BusinessException("ID do usuário não informado");
		}

		logger.info("Iniciando criação automática de trechos e cidades para rodovia: {}", idRodovia);

		// Builds sections of a road from its stored coordinates and the registered cities. Cities
		// within 10 km of any road coordinate are placed along the road by the mean kilometre of
		// those coordinates. Each city gets one section, running from the previous section's end
		// to halfway towards the next city, with the last one running to the road's end, and the
		// city is linked to it. With no coordinates or no cities an empty list is returned; with
		// cities but none near the road, fixed 30 km sections are made instead.
		try {
			// Busca a rodovia
			Rodovia rodovia = getRodoviaById(idRodovia);
			if (rodovia == null) {
				throw new BusinessException("Rodovia não encontrada");
			}

			// Busca todas as coordenadas da rodovia
			List<RodoviaCoordenada> coordenadas = findCoordenadas(idRodovia, null, null);
			if (coordenadas == null || coordenadas.isEmpty()) {
				logger.warn("Nenhuma coordenada encontrada para a rodovia {}", idRodovia);
				return new ArrayList<>();
			}

			logger.info("Encontradas {} coordenadas para a rodovia {}", coordenadas.size(), idRodovia);

			// Ordena coordenadas por quilometragem
			coordenadas.sort((c1, c2) -> c1.getKilometro().compareTo(c2.getKilometro()));

			// Busca todas as cidades cadastradas
			List<Cidade> todasCidades = findCidades(null, null);
			if (todasCidades.isEmpty()) {
				logger.warn("Nenhuma cidade cadastrada no sistema");
				return new ArrayList<>();
			}

			// Mapeia cidades com as coordenadas da rodovia num raio de 10km
			Map<Integer, CidadeComCoordenadas> cidadesCoordenadas = new HashMap<>();

			// Every coordinate is tested against every city, so the work grows with coordinates
			// times cities. Cities with a missing or zero latitude or longitude are skipped.
			for (RodoviaCoordenada coord : coordenadas) {
				for (Cidade cidade : todasCidades) {
					// Verifica se a cidade tem coordenadas válidas
					if (cidade.getLatitude() == null || cidade.getLongitude() == null
							|| cidade.getLatitude().compareTo(BigDecimal.ZERO) == 0
							|| cidade.getLongitude().compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}

					// Calcula distância entre a coordenada da rodovia e a cidade
					double distancia = calcularDistancia(coord.getLatitude().doubleValue(),
							coord.getLongitude().doubleValue(), cidade.getLatitude().doubleValue(),
							cidade.getLongitude().doubleValue());

					// Se a distância for de até 10km, associa a cidade à coordenada
					if (distancia <= 10.0) {
						// Each city collects every coordinate within range, keyed by city id.
						CidadeComCoordenadas info = cidadesCoordenadas.get(cidade.getId());
						if (info == null) {
							info = new CidadeComCoordenadas();
							info.cidade = cidade;
							info.coordenadas = new ArrayList<>();
							cidadesCoordenadas.put(cidade.getId(), info);
						}
						info.coordenadas.add(coord);
					}
				}
			}

			// Para cada cidade, identifica primeira e última ocorrência em quilometragem
			Map<Integer, CidadeKmInfo> cidadesKm = new HashMap<>();

			for (Map.Entry<Integer, CidadeComCoordenadas> entry : cidadesCoordenadas.entrySet()) {
				CidadeComCoordenadas cidadeCoord = entry.getValue();
				if (!cidadeCoord.coordenadas.isEmpty()) {
					// Ordena as coordenadas da cidade por quilometragem
					cidadeCoord.coordenadas.sort((c1, c2) -> c1.getKilometro().compareTo(c2.getKilometro()));

					// After sorting by kilometre, the first and last coordinates give the city's
					// extent, and the mean of all kilometres gives its centre, to 3 decimals
					// rounded half up. Example: kilometres 10, 11 and 15 give an extent of 10-15
					// and a centre of 12.000.
					BigDecimal kmMin = cidadeCoord.coordenadas.get(0).getKilometro();
					BigDecimal kmMax = cidadeCoord.coordenadas.get(cidadeCoord.coordenadas.size() - 1)
							.getKilometro();
					
					// Calcula o centro da cidade - média dos quilômetros das coordenadas
					BigDecimal kmCentral = cidadeCoord.coordenadas.stream()
							.map(RodoviaCoordenada::getKilometro)
							.reduce(BigDecimal.ZERO, BigDecimal::add)
							.divide(new BigDecimal(cidadeCoord.coordenadas.size()), 3, RoundingMode.HALF_UP);

					// Adiciona margem de segurança
					BigDecimal margem = new BigDecimal("0.02"); // 20 metros
					// The extent is widened by 0.02 km on each side and clipped to the road's
					// start and end, so 10-15 becomes 9.98-15.02.
					kmMin = kmMin.subtract(margem).max(rodovia.getKmInicial());
					kmMax = kmMax.add(margem).min(rodovia.getKmFinal());

					CidadeKmInfo kmInfo = new CidadeKmInfo();
					kmInfo.cidade = cidadeCoord.cidade;
					kmInfo.kmInicial = kmMin;
					kmInfo.kmFinal = kmMax;
					kmInfo.kmCentral = kmCentral;  // Armazena o centro geográfico
					cidadesKm.put(cidadeCoord.cidade.getId(), kmInfo);

					logger.info("Cidade {} mapeada: KM {} ao {} (central: {})", cidadeCoord.cidade.getDescricao(), kmMin,
							kmMax, kmCentral);
				}
			}

			// Agora cria os trechos - uma cidade por trecho
			List<Trecho> trechos = new ArrayList<>();

			// Ordena as cidades pela sua localização geográfica (kmCentral)
			List<CidadeKmInfo> cidadesOrdenadas = new ArrayList<>(cidadesKm.values());
			// Sorting by centre decides the order of the sections.
			cidadesOrdenadas.sort((c1, c2) -> c1.kmCentral.compareTo(c2.kmCentral));

			if (cidadesOrdenadas.isEmpty()) {
				// Se não há cidades, cria trechos padrão
				return criarTrechosPadrao(rodovia, idUsuario);
			}

			// Cria um trecho para cada cidade baseado em pontos médios
			BigDecimal kmAtual = rodovia.getKmInicial();

			for (int i = 0; i < cidadesOrdenadas.size(); i++) {
				CidadeKmInfo cidadeAtual = cidadesOrdenadas.get(i);

				// Define o ponto final do trecho baseado no próximo ponto
				BigDecimal kmFinalTrecho;

				// Example: road 0-100 with city centres 20 and 60 gives section 1 as 0-40, the
				// midpoint of 20 and 60, and section 2 as 40-100.
				if (i < cidadesOrdenadas.size() - 1) {
					// Não é a última cidade
					// Usa o ponto intermediário entre esta cidade e a próxima
					CidadeKmInfo proximaCidade = cidadesOrdenadas.get(i + 1);
					kmFinalTrecho = cidadeAtual.kmCentral.add(proximaCidade.kmCentral)
							.divide(new BigDecimal("2"), 3, RoundingMode.HALF_UP);
				} else {
					// É a última cidade - vai até o final da rodovia
					kmFinalTrecho = rodovia.getKmFinal();
				}

				// Garante que o trecho tenha pelo menos alguns km de extensão
				if (kmFinalTrecho.compareTo(kmAtual) <= 0) {
					// When a boundary would not move forward, the section is made 10 km long from
					// its start, clipped at the road's end.
					kmFinalTrecho = kmAtual.add(new BigDecimal("10.0")).min(rodovia.getKmFinal());
				}

				// Cria o trecho
				Trecho trecho = new Trecho();
				trecho.setIdRodovia(idRodovia);
				trecho.setDescricao(String.format("Trecho %d", trechos.size() + 1));
				trecho.setKmInicial(kmAtual);
				trecho.setKmFinal(kmFinalTrecho);
				// Each section gets pista 'S' and two lanes, so saveTrecho also creates two
				// segments per kilometre piece.
				trecho.setPista('S'); // Padrão
				trecho.setFaixas(2); // Padrão

				// A failure here is logged and the loop goes on. The next section still starts
				// where this one would have ended.
				try {
					trecho = saveTrecho(trecho, idUsuario);
					trechos.add(trecho);

					// Associa a cidade ao trecho
					TrechoCidade trechoCidade = new TrechoCidade();
					trechoCidade.setIdRodovia(idRodovia);
					trechoCidade.setIdTrecho(trecho.getId());
					trechoCidade.setIdCidade(cidadeAtual.cidade.getId());
					// The link takes the city's widened extent, which saveTrechoCidade then clips
					// to the section.
					trechoCidade.setKmInicial(cidadeAtual.kmInicial);
					trechoCidade.setKmFinal(cidadeAtual.kmFinal);

					// Salva a associação cidade-trecho
					saveTrechoCidade(trechoCidade, idUsuario);

					logger.info("Trecho {} criado (KM {} ao {}) com cidade {} (KM {} ao {}, central: {})",
							trecho.getDescricao(), trecho.getKmInicial(), trecho.getKmFinal(),
							cidadeAtual.cidade.getDescricao(), cidadeAtual.kmInicial, cidadeAtual.kmFinal,
							cidadeAtual.kmCentral);
				} catch (Exception e) {
					logger.error("Erro ao criar trecho ou associar cidade", e);
				}

				// Próximo trecho começa onde este terminou
				kmAtual = kmFinalTrecho;
			}

			// Se sobrou trecho entre a última cidade e o final da rodovia, cria mais um
			// trecho
			if (kmAtual.compareTo(rodovia.getKmFinal()) < 0) {
				Trecho trecho = new Trecho();
				trecho.setIdRodovia(idRodovia);
				trecho.setDescricao(String.format("Trecho %d", trechos.size() + 1));
				trecho.setKmInicial(kmAtual);
				trecho.setKmFinal(rodovia.getKmFinal());
				trecho.setPista('S');
				trecho.setFaixas(2);

				try {
					trecho = saveTrecho(trecho, idUsuario);
					trechos.add(trecho);
				} catch (Exception e) {
					logger.error("Erro ao criar último trecho", e);
				}
			}

			logger.info("Criação automática concluída: {} trechos criados", trechos.size());
			return trechos;

		} catch (Exception e) {
			// Any failure, including a BusinessException from inside, is logged and rethrown as
			// one BusinessException.
			logger.error("Erro ao criar trechos e cidades automaticamente", e);
			throw new BusinessException("Erro ao criar trechos e cidades: " + e.getMessage());
		}
	}

	// Classe auxiliar para armazenar informações sobre cidade e suas coordenadas
	private static class CidadeComCoordenadas {
		/**
		 * Pairs a city with the road coordinates found within 10 km of it. It is filled while
		 * scanning and read only inside criarTrechosECidadesAutomaticamente.
		 */
		Cidade cidade;
		List<RodoviaCoordenada> coordenadas = new ArrayList<>();
	}

	// Classe auxiliar para armazenar cidade com seu range de KM
	private static class CidadeKmInfo {
		/**
		 * A city with its widened kilometre extent and its centre. kmCentral is both the sort key
		 * and the source of the section midpoints.
		 */
		Cidade cidade;
		BigDecimal kmInicial;
		BigDecimal kmFinal;
		BigDecimal kmCentral;  // Ponto central geográfico da cidade
	}

	// Método auxiliar para criar trechos padrão quando nenhuma cidade é associada à rodovia
	private List<Trecho> criarTrechosPadrao(Rodovia rodovia, Integer idUsuario) {
		// Fallback that cuts the road into consecutive 30 km sections, the last one shorter.
		// Example: road 0-75 gives 0-30, 30-60 and 60-75. The loop needs a start below the end, so
		// a decreasing road gets no sections, and a failed save is logged and leaves its range
		// without a section.
		List<Trecho> trechos = new ArrayList<>();

		// Cria trechos de até 30km cada
		BigDecimal tamanhoTrecho = new BigDecimal("30.0");
		BigDecimal kmAtual = rodovia.getKmInicial();
		int numeroTrecho = 1;

		while (kmAtual.compareTo(rodovia.getKmFinal()) < 0) {
			BigDecimal kmFim = kmAtual.add(tamanhoTrecho).min(rodovia.getKmFinal());

			Trecho trecho = new Trecho();
			trecho.setIdRodovia(rodovia.getId());
			trecho.setDescricao(String.format("Trecho %d", numeroTrecho));
			trecho.setKmInicial(kmAtual);
			trecho.setKmFinal(kmFim);
			trecho.setPista('S');
			trecho.setFaixas(2);

			try {
				trecho = saveTrecho(trecho, idUsuario);
				trechos.add(trecho);
			} catch (Exception e) {
				logger.error("Erro ao criar trecho padrão", e);
			}

			kmAtual = kmFim;
			numeroTrecho++;
		}

		return trechos;
	}

	@Override
	public List<RodoviaCoordenada> findCoordenadasByTrecho(Integer idTrecho) {
		// Primeiro busca o trecho
		Trecho trecho = trechoDAO.getById(idTrecho);
		if (trecho == null) {
			return new ArrayList<>();
		}
		
		// Retorna as coordenadas da rodovia dentro do range de km do trecho
		return rodoviaCoordenadaDAO.findAll(
			trecho.getIdRodovia(),
			trecho.getKmInicial().doubleValue(),
			trecho.getKmFinal().doubleValue()
		);
	}

	
	// Método auxiliar para calcular distância entre coordenadas (fórmula de Haversine)
	private double calcularDistancia(double lat1, double lon1, double lat2, double lon2) {
		final int R = 6371; // Raio da Terra em km

		// Coordinate differences are converted to radians before being halved inside the sines.
		double latDistance = Math.toRadians(lat2 - lat1);
		double lonDistance = Math.toRadians(lon2 - lon1);
		double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(lonDistance / 2)
						* Math.sin(lonDistance / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		// Inputs are in degrees and the result is in kilometres. Example: two points 0.09 degrees
		// of latitude apart on one meridian are about 10.007 km apart, just outside the 10 km
		// radius used when matching cities.
		return R * c;
	}

}
