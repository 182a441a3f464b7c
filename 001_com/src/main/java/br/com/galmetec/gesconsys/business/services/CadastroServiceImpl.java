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

@Service
@Transactional(readOnly = true)
public class CadastroServiceImpl implements CadastroService {
	private Logger logger = LoggerFactory.getLogger(CadastroServiceImpl.class);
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
	@Autowired
	private ImportacaoCidadeHelper importacaoCidadeHelper;
	
	@Override
	public List<Cidade> findCidades(String searchTxt, LocalDateTime lastUpdate) {
		return this.cidadeDAO.findAll(searchTxt, lastUpdate);
	}
	@Override
	public Cidade getCidadeById(Integer idCidade) {
		// Zero is treated like null, as an id that was never assigned.
		if(idCidade == null || idCidade.equals(0))
			throw new BusinessException("Identificador da cidade não encontrado.");
		return this.cidadeDAO.getById(idCidade);
	}
	@Override
	@Transactional
	public Cidade saveCidade(Cidade cidade, Integer idUsuario) throws BusinessException {
		// The user id is passed to the DAO save along with the entity, so it is required even for
		// updates.
		if(idUsuario == null)
			throw new BusinessException("Usuário não informado");
		if(cidade == null)
			throw new BusinessException("Cidade não informada.");
		return this.cidadeDAO.save(cidade, idUsuario);
	}
	
	@Override
	@Transactional
	public List<Cidade> saveCidades(List<Cidade> cidades,  Integer idUsuario) throws BusinessException {
		if(idUsuario == null)
			throw new BusinessException("Usuário não informado");
		// An empty list is refused rather than treated as a no-op.
		if(cidades == null || cidades.isEmpty())
			throw new BusinessException("Cidades não foram informadas.");

		// Pending changes in the current persistence context are flushed before the batch is
		// stamped, so they are written ahead of these rows.
		this.cidadeDAO.flush();

		for(Cidade cid : cidades)
		{
			// A null id marks a new city, which gets the insert stamp. Any other id gets the
			// update stamp. A null element in the list throws NullPointerException here. Each
			// element calls now() separately, so timestamps in one batch can differ slightly.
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
			// A missing ISS percentage is stored as zero rather than null.
			if(cid.getPercentualIss() == null || cid.getPercentualIss().toString().equals("")) 
				cid.setPercentualIss(BigDecimal.ZERO);
		}
		return this.cidadeDAO.saveAll(cidades);	
	}
	
	
	/**
	 * The city is loaded first so that a missing id fails with a business message instead of a
	 * delete on nothing.
	 */
	@Override
	@Transactional
	public Boolean deleteCidade(Integer idCidade) throws BusinessException {
		Cidade cidade = this.cidadeDAO.getById(idCidade);
		if(cidade == null)
			throw new BusinessException("Cidade para exclusão não informada.");
		// Database errors raised during the delete are rethrown as BusinessException carrying the
		// driver message, so callers handle a single exception type.
		try {
			this.cidadeDAO.delete(cidade);
			return true;
		} catch (DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}
	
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
	@Override
	public Rodovia getRodoviaByReferencia(Integer idEmpresa, String referencia) {
		// Only the reference is validated. idEmpresa goes to the DAO as received, including null.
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
	@Override
	@Transactional
	public Boolean deleteRodovia(Integer idRodovia) throws BusinessException {
		// The rodovia must exist before its dependencies are counted. All checks run before any
		// delete.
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

		// The probe entities have only idRodovia set. Example matching skips null properties by
		// default, so the count filters on that id alone, as long as the entity leaves its other
		// fields null.
		TrechoSegmento segto = new TrechoSegmento();
		segto.setIdRodovia(idRodovia);
		// Counts are long here, while the earlier checks use Integer.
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

	@Override
	@Transactional
	public UsuarioEmailEmpresa saveUsuarioEmpresaEmail(UsuarioEmailEmpresa usuario) throws BusinessException {
		if(usuario == null)
			throw new BusinessException("E-mail do usuario não informado");
		return this.empresaDAO.saveUsuario(usuario);
	}
	/**
	 * Both ids must be non-null and non-zero before the lookup.
	 */
	@Override
	public UsuarioEmailEmpresa getUsuarioEmpresaEmailById(Integer idEmpresa, Integer idUsuario) {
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
	@Override
	@Transactional
	public Boolean deleteEmailUsuario(Integer idEmpresa, Integer idUsuario) throws BusinessException {
		// Only null is rejected here, so an id of zero reaches the delete.
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado");				
		if(idUsuario == null)
			throw new BusinessException("Identificador de usuário não informado");				
		
		// This always returns true once the DAO call completes without throwing.
		this.empresaDAO.deleteUsuariosByEmpresa(idEmpresa, idUsuario);
		return true;
	}
	
	// EstruturaPer
	@Override
	public List<EstruturaPer> findEstruturasPer(Integer idEmpresa, String itemPer, String itemPep) {
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");

		// Passing null as the fourth argument applies no type filter.
		return this.estruturaPerDAO.findAll(idEmpresa, itemPer, itemPep, null);
	}
	@Override
	public List<EstruturaPer> findEstruturasPerByItemPer(Integer idEmpresa, String itemPer) {
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(itemPer == null || itemPer.isEmpty())
			throw new BusinessException("Item do PER não foi informado.");
		return this.estruturaPerDAO.findAll(idEmpresa, itemPer, null, null);
	}
	/**
	 * The parent id is the database id of the item, not its item number.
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

		// Same lookup as findEstruturasPer, with searchToken in the third position and the type
		// fixed to "CTR".
		return this.estruturaPerDAO.findAll(idEmpresa, null, searchToken, "CTR");
	}
	@Override
	public List<EstruturaPer> findEstrtuturaPerItemPer(Integer idEmpresa, String searchToken) {
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");

		// Same lookup as findEstrtuturaPerContrato, but with the type fixed to "PER".
		return this.estruturaPerDAO.findAll(idEmpresa, null, searchToken, "PER");
	}
	
	@Override
	public List<EstruturaPer> findEstruturasPerPai() {
		return this.estruturaPerDAO.findItensPai();
	}
	/**
	 * Zero is rejected for both ids, the same as null.
	 */
	@Override
	public EstruturaPer getEstruturaPerById(Integer idEmpresa, Integer idEstruturaPer) {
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
		// An item that still has children cannot be deleted, so a tree must be removed leaf first.
		List<EstruturaPer> filhos = findEstruturasPerByIdItemPai(idEmpresa, idEstruturaPer);
		if(filhos != null && filhos.size() > 0)
			throw new BusinessException(String.format("Há itens PER associados à este item PER (Ligação Pai - Filho). Encontrados: %d", filhos.size()));
		// When a destination item is given, it must exist for this company before the delete goes
		// ahead. A null or empty value skips the check.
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
		if(idUsuario == null)
			throw new BusinessException("Usuário não informado");
		if(estruturaPer == null)
			throw new BusinessException("Estrutura per não informada.");

		// Only null is rejected, so empty strings for item or description are saved.
		if(estruturaPer.getItemPer() == null)
			throw new BusinessException("Item Contrato não informada.");		
		if(estruturaPer.getDescricao() == null)
			throw new BusinessException("Descrição não informada.");		
		this.estruturaPerDAO.save(estruturaPer, idUsuario);		
	}

}
