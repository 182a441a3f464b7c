/*
 * Declares the registration service contract: find, get, save and delete operations for each kind
 * of record, grouped under banner comments (cities, highways, stretches and segments, entities
 * with sectors and responsibles, company areas and sites, teams, suppliers, units, themes, works,
 * document types, action-plan catalogs, map data and highway coordinates), plus two bulk imports
 * at the end. Every member is abstract, so callers rely only on these signatures and the behaviour
 * lives in implementing classes. No finder or getter declares the checked BusinessException, while
 * most saves and deletes do, so a caller of a write must catch or propagate it. Many methods take
 * the acting user or company id alongside the record, typed Integer in some places and String in
 * others.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.EmpresaLocal;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.geo.MapaKmlData;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.EmpresaAreaResponsavel;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EntidadeEmpresa;
import br.com.galmetec.gesconsys.beans.geral.EquipeEmail;
import br.com.galmetec.gesconsys.beans.geral.EquipeResponsavel;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.PoderConcedente;
import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.RodoviaCoordenada;
import br.com.galmetec.gesconsys.beans.geral.RodoviaIndicador;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.geral.SubtrechoHomogeneo;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.geral.TrechoEquipe;
import br.com.galmetec.gesconsys.beans.geral.TrechoGrupo;
import br.com.galmetec.gesconsys.beans.geral.TrechoSegmento;
import br.com.galmetec.gesconsys.beans.geral.UnidadeMedida;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.Equipe;
import br.com.galmetec.gesconsys.beans.shared.Fornecedor;
import br.com.galmetec.gesconsys.beans.shared.Obra;
import br.com.galmetec.gesconsys.beans.shared.PrioridadePlanoAcao;
import br.com.galmetec.gesconsys.beans.shared.StatusPlanoAcao;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.beans.shared.TipoObra;
import br.com.galmetec.gesconsys.beans.shared.TipoPlanoAcao;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface CadastroService {

	 /**
	  * Takes the whole entity rather than its key. A caller that only has the two ids can first
	  * call findUsuarioAreaById below and pass the value it gets back.
	  */
	 void deleteUsuarioArea(UsuarioArea entity);

	 /**
	  * Keyed by the user and area pair. The Optional return lets a missing pair come back empty,
	  * so callers use isPresent or orElse rather than a null check.
	  */
	 Optional<UsuarioArea> findUsuarioAreaById(Integer usuarioId, Integer areaId);

	 /***************************************************
	  * 
	  * CIDADES
	  * 
	  */
	 public List<Cidade> findCidades(String nome, LocalDateTime dataAlteracao);
	 
	 /**
	  * Single-record lookup by primary key. Unlike findCidades it takes no change-date filter.
	  */
	 public Cidade getCidadeById(Integer id);

	 /** Cities still missing PIB or population, for the scheduler's IBGE update. */
	 public List<Cidade> findCidadesPibPopulacaoEmpty();

	 /**
	  * The company id travels with the city, so the same city record can be saved under different
	  * companies' calls.
	  */
	 public Cidade saveCidade(Cidade cidade, Integer empresaId) throws BusinessException;
	 
	 /**
	  * Batch form of saveCidade. It returns the saved list, which callers should use instead of
	  * the list they passed in.
	  */
	 public List<Cidade> saveCidades(List<Cidade> cidades, Integer empresaId) throws BusinessException;
	 
	 /**
	  * Reports through both a Boolean result and a possible BusinessException, so callers need to
	  * handle both paths.
	  */
	 public Boolean deleteCidade(Integer id) throws BusinessException;
	 
	 /***************************************************
		 * 
		 * RODOVIAS
		 * 
		 */
		public List<Rodovia> findRodovias(String nome, Integer situacao, LocalDateTime dataAlteracao);
		
		public Rodovia getRodoviaById(Integer id);
		
		/**
		 * Unlike getRodoviaById, this is scoped by company and uses a text reference rather than a
		 * numeric key.
		 */
		public Rodovia getRodoviaByReferencia(Integer empresaId, String rodovia);
		
		/**
		 * The acting user is passed as an Integer here, whereas several later saves take it as a
		 * String.
		 */
		public Rodovia saveRodovia(Rodovia rodovia, Integer usuarioId) throws BusinessException;
		
		public Boolean deleteRodovia(Integer id) throws BusinessException;
		
		/***************************************************
		 * 
		 * EMAILS USUARIO
		 * 
		 */
		public UsuarioEmailEmpresa saveUsuarioEmpresaEmail(UsuarioEmailEmpresa email) throws BusinessException;
		
		/**
		 * Filters a user's company mail addresses by user id and an address string.
		 */
		public List<UsuarioEmailEmpresa> findUsuariosEmailByEmpresa(Integer usuarioId, String email);
		
		/**
		 * Needs both the user id and the email id, so an email id alone does not identify the
		 * record.
		 */
		public UsuarioEmailEmpresa getUsuarioEmpresaEmailById(Integer usuarioId, Integer emailId);
		
		public Boolean deleteEmailUsuario(Integer usuarioId, Integer emailId) throws BusinessException;
		
		/***************************************************
		 * 
		 * ESTRUTURAS PER
		 * 
		 */
		public List<EstruturaPer> findEstruturasPer(Integer empresaId, String nome, String itemPer);
	
		public List<EstruturaPer> findEstruturasPerByItemPer(Integer empresaId, String itemPer);

		/**
		 * The company id is part of the lookup, so an id from another company's structure should
		 * not be expected to resolve.
		 */
		public EstruturaPer getEstruturaPerById(Integer id, Integer empresaId);
		
		public EstruturaPer getEstruturaPerByItem(Integer empresaId, String pai);

		/**
		 * Same parameter shape as findEstruturasPerByItemPer: company id plus an item string.
		 */
		public List<EstruturaPer> findEstrtuturaPerContrato(Integer empresaId, String itemPer);
	
		/**
		 * Takes a parent item string, the same name the pai parameter has in
		 * getEstruturaPerByItem.
		 */
		public List<EstruturaPer> findEstrtuturaPerItemPer(Integer empresaId, String pai);
	
		/**
		 * The only structure query here with no company or filter argument.
		 */
		public List<EstruturaPer> findEstruturasPerPai();
	
		/**
		 * Returns nothing, so BusinessException is the only failure signal. Besides id and company
		 * it needs the db and classe values.
		 */
		public void deleteEstruturaPer(Integer id, Integer empresaId, String db, Integer classe) throws BusinessException;

		/**
		 * Returns void, unlike most saves, so the caller keeps working with the entity reference
		 * it passed.
		 */
		public void saveEstruturaPer(EstruturaPer entity, Integer id) throws BusinessException;
	
	
	/***************************************************
	 * 
	 * REVISÕES TARIFÁRIAS
	 * 
	 */
		public List<RevisaoTarifaria> findRevisoesTarifarias(Integer id, String nome, Boolean pendente);
		
		public RevisaoTarifaria getRevisaoTarifariaById(Integer id, Integer empresaId);
		
		/**
		 * Scoped by company as well as id, like getRevisaoTarifariaById.
		 */
		public Boolean deleteRevisaoTarifaria(Integer id, Integer empresaId) throws BusinessException;
		
		public RevisaoTarifaria saveRevisaoTarifaria(RevisaoTarifaria entity, Integer id) throws BusinessException;
		
		/**
		 * Combines a company, a tariff revision and a boxed Boolean comSaldo flag; the boxed type
		 * admits null, so callers should pass an explicit value.
		 */
		public List<EstruturaPer> findItensPrincipaisPer(Integer empresaId, Integer revisaoTarifariaId, Boolean comSaldo);
		
		/***************************************************
		 * 
		 * PODER CONCEDENTE
		 * 
		 */
		public List<PoderConcedente> findPoderConcedente(String nome);
	
		public PoderConcedente getPoderConcedenteById(Integer id);
	
		/**
		 * The user id is a String here, not an Integer.
		 */
		public PoderConcedente savePoderConcedente(PoderConcedente poder, String usuarioId) throws BusinessException;
		
		/**
		 * Void delete; failure surfaces only as BusinessException.
		 */
		public void deletePoderConcedente(Integer id) throws BusinessException;
	
	

		/***************************************************
		 * 
		 * ENTIDADES
		 * 
		 */
		public List<EntidadeDTO> findEntidades(String filtroNome);
		
		/**
		 * The listing above returns EntidadeDTO objects, so a full Entidade must be fetched
		 * through this getter by id.
		 */
		public Entidade getEntidadeById(Integer id);

		public Entidade saveEntidade(Entidade entity, String usuarioId) throws BusinessException;
	
		/**
		 * Needs company and acting user in addition to the entity id.
		 */
		public Boolean deleteEntidade(Integer id, Integer empresaId, String usuarioId) throws BusinessException;
	
		/**
		 * Declares no checked exception, unlike saveEntidade.
		 */
		public SetorEntidade saveSetor(SetorEntidade entity, Integer empresaId);
	
		/**
		 * Same signature as deleteSetor further down; callers choose by name, as the parameter
		 * types do not distinguish them.
		 */
		public Boolean deleteSetorEntidade(Integer id) throws BusinessException;
	
		/**
		 * Declares no checked exception, like saveSetor.
		 */
		public SetorEntidadeResponsavel saveResponsavel(SetorEntidadeResponsavel entity, Integer empresaId);
	
		public List<SetorEntidade> findSetoresByEntidade(Integer entidadeId);
	
		public List<SetorEntidade> findSetoresEntidades(String filtroNome);
	
		public SetorEntidade getSetorEntidade(Integer id);
	
		/**
		 * Responsibles are narrowed by both sector and company.
		 */
		public List<SetorEntidadeResponsavel> findResponsaveisBySetor(Integer setorId, Integer empresaId);

		public Boolean deleteSetor(Integer id) throws BusinessException;

		/**
		 * Identifies the responsible by sector id and user id, not by its own key.
		 */
		public Boolean deleteResponsavel(Integer setorId, Integer usuarioId) throws BusinessException;
	
		public List<EmpresaLocal> findLocaisByEmpresa(Integer empresaId);
	
		/**
		 * Declares no checked exception, unlike saveEmpresaLocal.
		 */
		public EmpresaArea saveArea(EmpresaArea entity, Integer id);
	
		public EmpresaArea getAreaById(Integer id);
		
		public Boolean deleteArea(Integer id) throws BusinessException;
		
		/**
		 * Unlike saveArea, this save can throw BusinessException.
		 */
		public EmpresaLocal saveEmpresaLocal(EmpresaLocal entity, Integer empresaId) throws BusinessException;
		
		public EmpresaLocal getEmpresaLocalById(Integer id);
		
		public Boolean deleteEmpresaLocal(Integer id) throws BusinessException;
	
	 	/**
	 	 * Declares no checked exception, while the matching deleteResponsavelArea does.
	 	 */
	 	public EmpresaAreaResponsavel saveResponsavelArea(EmpresaAreaResponsavel entity, Integer id);

	 	/**
	 	 * The boxed comLocal flag narrows the areas of one company; null is accepted by the type.
	 	 */
	 	public List<EmpresaArea> findAreasByEmpresa(Integer id, Boolean comLocal);

	 	/**
	 	 * Filtered by area and company.
	 	 */
	 	public List<EmpresaAreaResponsavel> findResponsaveisByArea(Integer id, Integer empresaId);

		/**
		 * The additional responsibles of the area, by sequence.
		 */
		List<EmpresaAreaResponsavel> findResponsaveisAdicionaisByArea(Integer idArea);

		/**
		 * Saves the area, then replaces its additional responsibles with the given ones.
		 */
		EmpresaArea saveAreaComResponsaveisAdicionais(EmpresaArea area, List<EmpresaAreaResponsavel> responsaveis, Integer idUsuario);

		/**
		 * Users who may be chosen as responsible for an item of the area: its members and its
		 * active additional responsibles, each once.
		 */
		List<Usuario> findCandidatosResponsavelArea(EmpresaArea area);

		/**
		 * Adds the stored responsible to the choice list when it is not there, so an item keeps
		 * showing the user it was saved with.
		 */
		void incluirUsuarioGravado(List<Usuario> usuarios, Integer idUsuario);

		/**
		 * Bulk lookup by a list of area ids.
		 */
		List<EmpresaArea> findAreasByIds(List<Integer> idsAreas);

		/**
		 * Areas of the given companies that the user heads (responsible, manager or substitute).
		 */
		List<EmpresaArea> findAreasByChefia(Integer idUsuario, List<Integer> empresas);

	 	/**
	 	 * Takes the parameters emppesaId and areaId; the second id must be the area's.
	 	 */
	 	public Boolean deleteResponsavelArea(Integer emppesaId, Integer areaId) throws BusinessException;
	
		/**
		 * Looks up an area responsible by user id and sequence number rather than by area.
		 */
		public EmpresaAreaResponsavel getEmpresaUsuarioBySeq(Integer usuarioId, Integer seq);
	
		/**
		 * Same lookup shape as getEmpresaUsuarioBySeq, for sector responsibles.
		 */
		public SetorEntidadeResponsavel getSetorEntidadeBySeq(Integer usuarioId, Integer seq);

		/**
		 * Groups users into lists under Integer keys for one company, so callers read it with get
		 * and must handle keys that are absent.
		 */
		Map<Integer, List<Usuario>> findResponsaveisArea(Integer empresaId);

		/***************************************************
		 * 
		 * TRECHOS
		 * 
		 */
		
		public List<Trecho> findTrechos(Integer empresaId, Integer rodoviaId);
		
		/**
		 * Takes Rodovia objects rather than ids.
		 */
		public List<Trecho> findTrechosByRodovias(List<Rodovia> rodovias);

		public Trecho getTrechoById(Integer id);

		/**
		 * Returns the saved Trecho, which callers should use after the call.
		 */
		public Trecho saveTrecho(Trecho trecho, Integer usuarioId) throws BusinessException;

		/**
		 * Void; failure is signalled only by BusinessException.
		 */
		public void deleteTrecho(Integer id) throws BusinessException;
		
		/***************************************************
		 * 
		 * TRECHOS GRUPOS
		 * 
		 */
		
		public List<TrechoGrupo> findTrechosGrupos(Integer empresaId);
		
		/**
		 * Plain lookup by primary key.
		 */
		public TrechoGrupo getTrechoGrupoById(Integer id);
		
		public TrechoGrupo saveTrechoGrupo(TrechoGrupo grupo, Integer usuarioId) throws BusinessException;

		public void deleteTrechoGrupo(Integer id) throws BusinessException;
		
		/***************************************************
		 * 
		 * TRECHOS SEGMENTOS
		 * 
		 */

		public List<TrechoSegmento> findSegmentosByLocalizacao(BigDecimal latitude, BigDecimal longitude);
		
		/**
		 * Takes the highway as a String, not a numeric id as findSegmentosByTrecho does.
		 */
		public List<TrechoSegmento> findSegmentosByRodovia(final String rodovia);
		
		/**
		 * Combines a highway id, a stretch id and a BigDecimal km range given as KmInicial and
		 * KmFinal.
		 */
		public List<TrechoSegmento> findSegmentosByTrecho(Integer rodoviaId, Integer trechoId, BigDecimal KmInicial, BigDecimal KmFinal);
		
		/**
		 * Batch save with no return value, so callers that need the stored state must query again.
		 */
		public void saveSegmentos(List<TrechoSegmento> segmentos, Integer usuarioId) throws BusinessException;

		public void deleteSegmento(Integer id) throws BusinessException;
		
		/***************************************************
		 * 
		 * TRECHOS CIDADES
		 * 
		 */
		
		public TrechoCidade saveTrechoCidade(TrechoCidade cidade, Integer usuarioId);

		/**
		 * Declares no checked exception and returns nothing.
		 */
		public void deleteTrechoCidade(Integer idCidade);
		
		/**
		 * Filters city links by city and stretch.
		 */
		public List<TrechoCidade> findTrechosCidade(Integer cidadeId, Integer trechoId);
		
		public List<TrechoCidade> findCidadesByRodovia(Integer empresaId);
		
		/**
		 * Lists the city links of one stretch.
		 */
		public List<TrechoCidade> findCidadesByTrecho(Integer trechoId);

		/**
		 * Takes highway objects, like findTrechosByRodovias.
		 */
		public List<TrechoCidade> findCidadesTrechoByEmpresa(List<Rodovia> rodovias);

		/***************************************************
		 * 
		 * ENTIDADES
		 * 
		 */
		
		public Entidade saveEntidadeSetorResponsavel(String entidade, String setor, String responsavel, String cargo, String email, String telefone, String usuario) throws BusinessException;
		
		/**
		 * Company-scoped counterpart of the entity listing.
		 */
		public List<EntidadeEmpresa> findEntidadesEmpresa(Integer empresaId);
	
		/**
		 * Needs both the link id and the company id.
		 */
		public EntidadeEmpresa getEmpresaEntidadeById(Integer entidadeEmpId, Integer empresaId);
	
		/**
		 * The user is passed as a String.
		 */
		public EntidadeEmpresa saveEntidadeEmpresa(EntidadeEmpresa entity, String usuario) throws BusinessException;

		/**
		 * Void; failure surfaces only through BusinessException.
		 */
		public void deleteEntidadeEmpresa(Integer entidadeEmpId, Integer empresaId) throws BusinessException;
	
		/**
		 * Single-company form; findEntidadesByEmpresas takes a list of company ids instead.
		 */
		public List<EntidadeDTO> findEntidadesByEmpresa(Integer empresaId, String filtroNome);

		public List<EntidadeDTO> findEntidadesByEmpresas(List<Integer> empresasIds, String nome);

		/**
		 * Groups sector responsibles into lists under Integer keys for one company.
		 */
		public Map<Integer, List<SetorEntidadeResponsavel>> findResponsaveisSetor(Integer empresaId);

		/***************************************************
		 * 
		 * EQUIPES
		 * 
		 */
		
		public List<Equipe> findEquipes(Integer empresaId, String nome, String filtroTipo, LocalDateTime dataAlteracao, Boolean todas);

		/**
		 * Numeric-key lookup; getEquipeByReferencia below looks up by text reference.
		 */
		public Equipe getEquipeById(Integer id);

		public Equipe getEquipeByReferencia(String referencia);
		
		/**
		 * User id as String.
		 */
		public Equipe saveEquipe(Equipe equipe, String usuarioId) throws BusinessException;
		
		public Boolean deleteEquipe(Integer id) throws BusinessException;
		
		public List<Fornecedor> findFornecedoresByEquipes(Integer empresaId, String filtroNome,
				String filtroTiboR, LocalDateTime dataAlteracao, Boolean todos);
		
		public List<Equipe> findEquipesByContrato(Integer empresaId, String filtroNome, Boolean todos);

		/**
		 * Lists teams tied to one supplier within a company.
		 */
		public List<Equipe> findEquipesByFornecedor(Integer empresaId, Integer fornecedorId, Boolean todos);

		/***************************************************
		 * 
		 * UNIDADES DE MEDIDA
		 * 
		 */
		
		public List<UnidadeMedida> findUnidades(String nome);

		public UnidadeMedida getUnidadeById(Integer id);
		
		public UnidadeMedida saveUnidade(UnidadeMedida unidade, Integer userId) throws BusinessException;

		public Boolean deleteUnidade(Integer id) throws BusinessException;

		public Fornecedor getFornecedorById(Integer id);

		public List<Fornecedor> findFornecedores(String filtroNome, String filtroTipo);

		/**
		 * The second Integer is named id, not usuarioId.
		 */
		public Fornecedor saveFornecedor(Fornecedor fornecedor, Integer id) throws BusinessException;
		
		public void deleteFornecedor(Integer id) throws BusinessException;

		public List<EquipeResponsavel> findEquipeResponsaveis(Integer empresaId);

		List<EquipeResponsavel> findResponsaveisEquipeByUsuario(Integer empresaId);

		/**
		 * Batch save returning the saved list; user id given as usuariorId.
		 */
		public List<EquipeResponsavel> saveEquipeResponsaveis(List<EquipeResponsavel> responsaveis, String usuariorId) throws BusinessException;

		/**
		 * Company plus id.
		 */
		public EquipeResponsavel getEquipeResponsavelById(Integer empresaId, Integer id);
		
		/**
		 * Removes the pairing of a team and a user.
		 */
		public Boolean deleteEquipeResponsavel(Integer equipeId, Integer usuarioId) throws BusinessException;

		public Trecho getTrechoByReferencia(String referencia);

		/**
		 * Returns nothing and declares no checked exception, so callers get no result value from
		 * it; it takes the same highway id and km range shape as findSegmentosByTrecho.
		 */
		public void validateKmRodovia(Integer rodoviaId, BigDecimal KmInicial, BigDecimal KmFinal);

		public List<Tema> findTemas(String nome, Integer empresaId);

		public Tema getTemaById(Integer id);

		/**
		 * User passed as a String.
		 */
		public Tema saveTema(Tema tema, String usuario) throws BusinessException;

		public Boolean deleteTema(Integer id) throws BusinessException;

		/**
		 * Looks up an entity by its name rather than by id.
		 */
		public Entidade getEntidadeByNome(String nome);

		/***************************************************
		 * 
		 * RODOVIAS COORDENADAS
		 * 
		 */
		
		public List<RodoviaCoordenada> saveCoordenadasRodovias(Integer rodoviaId, List<RodoviaCoordenada> coordenadas, Integer id, Boolean compleata) throws BusinessException;

		/**
		 * Uses Double km bounds, while the segment queries use BigDecimal, so callers must
		 * convert.
		 */
		public List<RodoviaCoordenada> findCoordenadas(Integer cdRodovia, Double vlKmInicial, Double vlKmFinal);

		/**
		 * Coordinates for one stretch.
		 */
		public List<RodoviaCoordenada> findCoordenadasByTrecho(Integer trechoId);

		/**
		 * Combines company, a db filter, a date range, a work type, a list of responsible classes
		 * and a change timestamp.
		 */
		public List<Obra> findObras(Integer empresaId, String filtroDb, LocalDate dtInicio, LocalDate dtFim,
				Integer cdTipoObra, List<String> classesResponsavel, LocalDateTime dataAlteracao);
	
		public Obra getObraById(Integer id);
		
		/**
		 * User as String.
		 */
		public Obra saveObra(Obra entity, String usuario) throws BusinessException;
		
		public Boolean deleteObra(Integer id) throws BusinessException;
		
		public List<TipoObra> findTiposObras(String filtroNome);
		
		public TipoObra getTipoObraById(Integer id);
		
		/**
		 * User id as String.
		 */
		public TipoObra saveTipoObra(TipoObra entity, String usuarioId) throws BusinessException;
		
		public Boolean deleteTipoObra(Integer id) throws BusinessException;

		public List<RodoviaIndicador> findIndicadoresRodovia(Integer cdRodovia);

		/**
		 * Batch save returning the saved list.
		 */
		public List<RodoviaIndicador> saveIndicadoresRodovia(List<RodoviaIndicador> rodoviaIndicadores, String usuariorId) throws BusinessException;

		public List<TipoDocumento> findTiposDocumentos(Integer empresaId, String nomeTipo);

		public List<TipoDocumento> findTiposDocumentosByClasse(Integer empresaId, String classe);

		public List<TipoDocumento> findTiposDocumentosByItemPrincipal(Integer empresaId, Integer itemId);

		public List<TipoDocumento> findTiposDocumentosPai(Integer empresaId);

		/**
		 * Parameters are named contratoId and itemId, in that order.
		 */
		public TipoDocumento getTipoDocumentoById(Integer contratoId, Integer itemId);

		public TipoDocumento saveTipoDocumento(TipoDocumento tipoDocumento, String usuario) throws BusinessException;

		/**
		 * Company comes first, then the document type id.
		 */
		public Boolean deleteTipoDocumento(Integer empresaId, Integer id) throws BusinessException;

		public List<PrioridadePlanoAcao> findPrioridadesPlano(String filtroReferencua, String filtroNome);

		/**
		 * Keyed by a String reference together with a company id, not by a numeric id.
		 */
		public PrioridadePlanoAcao getPrioridadePlanoById(String referencia, Integer empresaId);

		public PrioridadePlanoAcao savePrioridadePlano(PrioridadePlanoAcao entity, Integer userId) throws BusinessException;
		
		/**
		 * Same String reference plus company key as the getter.
		 */
		public Boolean deletePrioridadePlano(String referencia, Integer empresaId) throws BusinessException;

		public List<StatusPlanoAcao> findStatusPlano(Integer empresaId, String filtroNome);

		/**
		 * Takes the id and a value named userId.
		 */
		public StatusPlanoAcao getStatusPlanoById(Integer id, Integer userId);

		public StatusPlanoAcao saveStatusPlano(StatusPlanoAcao entity, Integer userId) throws BusinessException;

		/**
		 * Arguments in the order userId, then id, the reverse of getStatusPlanoById.
		 */
		public Boolean deleteStatusPlano(Integer userId, Integer id) throws BusinessException;

		public List<TipoPlanoAcao> findTiposPlano(Integer empresaId, String nome);

		public TipoPlanoAcao getTipoPlanoById(Integer empresaId, Integer id);

		/**
		 * Second argument is named empresaId.
		 */
		public TipoPlanoAcao saveTipoPlano(TipoPlanoAcao entity, Integer empresaId) throws BusinessException;

		public Boolean deleteTipoPlano(Integer empresaId, Integer id) throws BusinessException;
		
		/**
		 * Takes no arguments and returns nothing.
		 */
		public void rebuildIndexes();

		public List<MapaKmlData> findKmlData(Integer empresaId, String classe);

		public MapaKmlData getKmlDataById(Integer id);

		/**
		 * User passed as a String.
		 */
		public MapaKmlData saveKmlData(MapaKmlData kmlData, String usuario) throws BusinessException;

		/**
		 * Subsections of one highway stretch.
		 */
		public List<SubtrechoHomogeneo> findSubtrechos(Integer cdRodovia, Integer cdTrecho);

		public SubtrechoHomogeneo getSubtrechoById(Integer idSubtrecho);

		/**
		 * Second argument is named empresaId.
		 */
		public SubtrechoHomogeneo saveSubtrecho(SubtrechoHomogeneo subtrecho, Integer empresaId) throws BusinessException;

		public Boolean deleteSubtrecho(Integer idSubtrecho) throws BusinessException;

		public List<UsuarioArea> findAreasByUsuario(Integer empresaId, Integer usuarioId);

		public List<EquipeEmail> findEquipeEmails(Integer equipeId);

		/**
		 * Second parameter is a String named string.
		 */
		public EquipeEmail saveEquipeEmails(EquipeEmail email, String string) throws BusinessException;
		
		/**
		 * Needs both the team id and the email id.
		 */
		public EquipeEmail getEquipeEmailById(Integer equipeId, Integer id);

		public Boolean deleteEquipeEmail(Integer equipeId, Integer id) throws BusinessException;

		public TrechoEquipe getTrechoEquipeById(Integer id);

		public List<TrechoEquipe> findTrechosEquipe(Integer equipeId);

		/**
		 * Team links for one highway.
		 */
		public List<TrechoEquipe> findEquipesByRodovia(Integer rodoviaId);

		/**
		 * Declares no checked exception.
		 */
		public TrechoEquipe saveTrechoEquipe(TrechoEquipe entity, Integer usuarioId);
	
		/**
		 * Void and unchecked.
		 */
		public void deleteTrechoEquipe(Integer id);
	
		/**
		 * Takes no filter, unlike findEquipeResponsaveis.
		 */
		public List<EquipeResponsavel> findAllEquipesResponsaveis();
		
		// IMPORTAÇÃO
		
	    /**
	     * Importa cidades de um estado específico
	     */
	    int importarCidadesPorEstado(String estado, Integer empresaId) throws BusinessException;
	    
	    /**
	     * Cria trechos rodoviários e associa cidades automaticamente com segmentação na PER
	     */
	    public List<Trecho> criarTrechosECidadesAutomaticamente(Integer rodoviaId, Integer kmSegmentacaoPer, Integer empresaId) throws BusinessException;
	    
	}
