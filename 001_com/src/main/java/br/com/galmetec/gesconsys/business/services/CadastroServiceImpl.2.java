package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EntidadeEmpresa;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.PoderConcedente;
import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.geral.EstruturaContratoDAO;
import br.com.galmetec.gesconsys.business.dao.shared.EntidadeEmpresaDAO;
import br.com.galmetec.gesconsys.dao.core.SetorEntidadeRepository;
import br.com.galmetec.gesconsys.dao.geral.EntidadeDAO;
import br.com.galmetec.gesconsys.dao.geral.EntidadeRepository;
import br.com.galmetec.gesconsys.dao.geral.PoderConcedenteDAO;
import br.com.galmetec.gesconsys.dao.geral.RevisaoTarifariaDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CadastroServiceImpl implements CadastroService {

	@Autowired
	private CoreService coreService;

	@Autowired
	private SegurancaService segurancaService;
	
	@Autowired
	private EntidadeEmpresaDAO entidadeEmpresaDAO;
	
	@Autowired
	private EntidadeDAO entidadeDAO;

	@Autowired
	private EntidadeRepository entidadeRepository;
	
	@Autowired
	private SetorEntidadeRepository setorEntidadeRepository;

	@Autowired
	private EstruturaContratoDAO estruturaPerDAO;
	@Autowired
	private RevisaoTarifariaDAO revisaoTarifariaDAO;	
	@Autowired
	private PoderConcedenteDAO poderConcedenteDAO;

	@Autowired
	private UsuarioDAO usuarioDAO;
	
	
    @Override
    public List<RevisaoTarifaria> findRevisoesTarifarias(Integer idEmpresa, String search, Boolean sortById) {
        // A zero id is treated the same as a missing one.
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
        // Only null ids are rejected here; zero passes. A missing revision gives false rather than
        // an exception.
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
        // getId() is dereferenced without a check, so the composite key object must already exist
        // on the revision.
        if (revisao.getId().getIdEmpresa() == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }
        // A null idRevisao marks a new record. Its id is the next number within the same empresa,
        // and the creation stamp is set. Otherwise only the alteration stamp and user are set.
        if (revisao.getId().getIdRevisao() == null) {
            revisao.getId().setIdRevisao(this.revisaoTarifariaDAO.getNextIdRevisao(revisao.getId().getIdEmpresa()));
            revisao.setDatHorCadastro(LocalDateTime.now());
            revisao.setIdUsuarioIns(idUsuario);
        }
        else {
            revisao.setDatHorAlteracao(LocalDateTime.now());
            revisao.setIdUsuarioUpd(idUsuario);
        }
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
        PoderConcedente concede = this.poderConcedenteDAO.getById(idPoderConcedente);
        return concede;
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
        // The login is resolved to a user id so the DAO can record who saved the row.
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
            // Only id, name and the two timestamps are copied into each DTO.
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
        // Returns null when no entity has this id.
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
        // CNPJ and razão social are required only for classification "EMP". A value made only of
        // whitespace counts as empty.
        if (classif.equals("EMP")) {
            if (entidade.getCnpj() == null || entidade.getCnpj().trim().isEmpty()) {
                throw new BusinessException("CNPJ da empresa não foi informado.");
            }
            if (entidade.getRazaoSocial() == null || entidade.getRazaoSocial().trim().isEmpty()) {
                throw new BusinessException("Razão Social da empresa não foi informada.");
            }
        }
        // The DAO search by name only yields candidates; the real duplicate rule is a trimmed,
        // case-insensitive name match, so " Foo " and "foo" collide. A match with the same id is
        // the record being updated and is allowed.
        List<Entidade> entidadesDB = this.entidadeDAO.findAll(entidade.getNome(), false);
        for (Entidade ent : entidadesDB) {
            if (ent.getNome().trim().toLowerCase().equals(entidade.getNome().trim().toLowerCase())) {
                if (entidade.getId() == null || !ent.getId().equals(entidade.getId())) {
                    throw new BusinessException("Entidade já existe, não é possível duplicar, verifique.");
                }
            }
        }
        Usuario user = this.usuarioDAO.getByLogin(usuario);
        // The submitted siglas are read before saving because entidade is reassigned to the object
        // the DAO returns, which is not relied on to carry this list.
        List<String> empresasEntidade = entidade.getEmpresasEntidade();
        List<UsuarioEmpresa> empresasUsuario = this.segurancaService.findEmpresasByUsuario(user.getId());
        // On update the creation timestamp and inserting user are copied from the stored row, so
        // the save keeps them instead of taking whatever the caller sent.
        if (entidade.getId() != null) {
            Entidade entidadeDB = this.entidadeDAO.getById(entidade.getId());
            entidade.setDatHorCadastro(entidadeDB.getDatHorCadastro());
            entidade.setIdUsuarioIns(entidadeDB.getIdUsuarioIns());
        }
        entidade = this.entidadeDAO.save(entidade, user.getId());
        // A null list leaves the company links untouched. An empty list removes every link to a
        // company the user belongs to.
        if (empresasEntidade != null) {
            // Existing links are loaded once. Removals run first, and additions are checked
            // against this same snapshot, so a link removed above is never re-added below.
            List<EntidadeEmpresa> entidadesEmp = this.findEntidadesEmpresa(entidade.getId());
            for (EntidadeEmpresa ent : entidadesEmp) {
                boolean found = false;
                for (String siglaItem : empresasEntidade) {
                    if (ent.getEmpresa().getSigla().equals(siglaItem)) {
                        found = true;
                        break;
                    }
                }
                // Only links to companies in the user's own list are removed. Links to other
                // companies stay even when their sigla is absent from the submitted list.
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
            // Each submitted sigla that has no existing link gets a new entidade_empresa row,
            // keyed by the company id resolved from the sigla.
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

    /**
     * There are two modes. With a substitute, references are moved to it and the method returns
     * before any dependency check. Without one, deletion is refused while dependents exist, and
     * otherwise the links and then the entity are removed.
     */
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
            // This runs in both branches above, only after the entidade_empresa link for this
            // company has been settled.
            this.entidadeDAO.updateEntidadeAtual(idEntidade, idSubstituta);
            // In the substitute mode the entidade row itself is not deleted here.
            return true;
        }
        // Verifica Relacionamentos se existe e não cancelou na lista de relacionamento, dá um Exception
        StringBuilder depsLst = new StringBuilder();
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
        // In this table the entity is referenced through oid_orgao_emissor, not oid_entidade.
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
        // In this table the entity is referenced through oid_orgao.
        count = coreService.getCountTable("condicionante", "oid_orgao", idEntidade);
        if (count > 0) {
            depsLst.append("  Condicionantes ambientais [").append(count).append("].\r\n");
        }

        // The header is prepended only when at least one dependency was found.
        if (depsLst.length() > 0) {
            depsLst.insert(0, "A entidade possui relação: \r\n");
            throw new BusinessException(depsLst.toString());
        }

        // Company links are deleted before the entity row, so no entidade_empresa row still points
        // at it. Data-access failures surface as BusinessException with the DAO message.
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
        if (setor == null) {
            throw new BusinessException("Setor não foi informado.");
        }
        if (setor.getIdEntidade() == null) {
            throw new BusinessException("Entidade não foi informada.");
        }
        if (setor.getSigla() == null) {
            throw new BusinessException("Sigla não foi informada.");
        }
        // The length is checked on the sigla as given, without trimming.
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
        // Unlike deleteSetor, this path refuses to delete while correspondence rows reference the
        // setor.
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
        // The count matches both setor and sequence, so only correspondence tied to this specific
        // responsible person blocks the delete.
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
}
