package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.geral.EquipeEmail;
import br.com.galmetec.gesconsys.beans.geral.EquipeResponsavel;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.UnidadeMedida;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Equipe;
import br.com.galmetec.gesconsys.beans.shared.Fornecedor;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.geral.EquipeDAO;
import br.com.galmetec.gesconsys.business.dao.geral.EquipeResponsavelDAO;
import br.com.galmetec.gesconsys.business.dao.geral.TemaDAO;
import br.com.galmetec.gesconsys.business.dao.shared.FornecedorDAO;
import br.com.galmetec.gesconsys.dao.geral.UnidadeMedidaDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.validators.CNPJValidator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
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
	
	@Autowired private CoreService coreService;
	@Autowired private SegurancaService segurancaService;
	@Autowired private FornecedorDAO fornecedorDAO;
	@Autowired private UsuarioDAO usuarioDAO;
	@Autowired private EquipeDAO equipeDAO;
	@Autowired private UnidadeMedidaDAO unidadeMedidaDAO;
	@Autowired private EquipeResponsavelDAO equipeResponsavelDAO;
	@Autowired private TemaDAO temaDAO;

	@Override
	public List<Equipe> findEquipes(Integer idEmpresa, String searchTxt, String tipoEquipe, LocalDateTime lastUpdate, Boolean inativos) {
		return equipeDAO.findAll(idEmpresa ,searchTxt, tipoEquipe, lastUpdate, inativos);
	}

	@Override
	public Equipe getEquipeById(Integer idEquipe) {
		// Zero is treated the same as a missing identifier.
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
		if(usuario == null || usuario.isEmpty()) 	
			throw new BusinessException("Usuário não informado");
		
		if (equipe == null)
			throw new BusinessException("Equipe não informada.");
		else if(equipe.getDescricao() == null || equipe.getDescricao().isEmpty())
			throw new BusinessException("Descrição da equipe não informada.");
		
		if(equipe.getSigla() == null || equipe.getSigla().isEmpty()) {
			LocalDateTime timestamp = LocalDateTime.now();
			StringBuilder timeTxt = new StringBuilder();
			// The code is built from unpadded date parts: two-digit year, day, hour, minute and
			// second. For year digits "24", day 5 and 9:07:03 it gives "245973", but for day 15 at
			// 19:17:13 it gives "2415191713", so the length varies.
			timeTxt.append((timestamp.getYear() + "").substring(2, 4));
			timeTxt.append(timestamp.getDayOfMonth());
			timeTxt.append(timestamp.getHour());
			timeTxt.append(timestamp.getMinute());
			timeTxt.append(timestamp.getSecond());
			equipe.setSigla(timeTxt.toString());
		}
		
		// An equipe saved without a status defaults to "A".
		if(equipe.getStatus() == null) 
			equipe.setStatus("A");

		Usuario user = usuarioDAO.getByLogin(usuario);
		return equipeDAO.save(equipe, user.getId());
	}

	@Transactional
	@Override
	public Boolean deleteEquipe(Integer idEquipe) throws BusinessException {
		Equipe equipe = equipeDAO.getById(idEquipe);
		if(equipe == null)
			throw new BusinessException("Equipe para exclusão não informada.");
		
		// Dependent e-mails and responsáveis are removed one by one before the equipe itself is
		// deleted.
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
		// The list is made distinct with contains, which relies on Fornecedor.equals and keeps
		// first-seen order.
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
		if(idUnidade == null || idUnidade.equals(0))
			throw new BusinessException("Identificador da unidade não informado.");
		
		return unidadeMedidaDAO.getById(idUnidade);
	}

	@Transactional
	@Override
	public UnidadeMedida saveUnidade(UnidadeMedida unidade, Integer idUsuario) throws BusinessException {
		if(unidade == null)
			throw new BusinessException("Estrutura da unidade inválida.");
		
		return unidadeMedidaDAO.save(unidade, idUsuario);
	}

	@Transactional
	@Override
	public Boolean deleteUnidade(Integer idUnidade) throws BusinessException {
		UnidadeMedida unidade = unidadeMedidaDAO.getById(idUnidade);
		if(unidade == null)
			throw new BusinessException("Unidade para exclusão não foi encontrada.");
		
		// A unidade cannot be removed while any servico references it through oid_unidade.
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
		if(fornecedor == null)
			throw new BusinessException("Estrutura do fornecedor não informado.");
		
		if(fornecedor.getCnpj() == null || fornecedor.getCnpj().isEmpty())
			throw new BusinessException("CNPJ não informado.");

		// The punctuation is stripped only for the check digit validation. The duplicate lookup
		// below uses the CNPJ exactly as it was informed.
		String cnpj = fornecedor.getCnpj().replace("/","").replace(".","").replace("-","");
		
		if(!CNPJValidator.isValid(cnpj)){
			throw new BusinessException("CNPJ Inválido, necessário informar um CNPJ Válido para prosseguir");
		}
		
		Fornecedor validarCnpj = fornecedorDAO.getByCnpj(fornecedor.getId(), fornecedor.getCnpj());
		
		// A match is rejected only when it belongs to another fornecedor. A new record (null id)
		// or a different id counts as a conflict, while re-saving the same fornecedor passes.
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
		// Bairro is optional but limited to 30 characters.
		if(fornecedor.getBairro() != null && fornecedor.getBairro().length() > 30)
			throw new BusinessException("Bairro excede o limite de 30 caracteres");
		
		return fornecedorDAO.save(fornecedor, IdUsuario);
	}

	@Transactional
	@Override
	public void deleteFornecedor(Integer idFornecedor) throws BusinessException {
		Fornecedor fornecedor = fornecedorDAO.getById(idFornecedor);
		if(idFornecedor == null)
			throw new BusinessException("Identificador do fornecedor não foi informado.");
		
		// Removal is blocked while any equipe, correspondência, contrato, ordem de serviço or
		// serviço realizado references the fornecedor. A null count is treated as no rows.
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
		
		// Errors from the data layer reach the caller as a BusinessException carrying the original
		// message.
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
		if (idUsuario == null) throw new BusinessException("Identificador do usuário não foi informado.");
		return equipeResponsavelDAO.findByResponsavel(idUsuario);
	}
	
	@Override
	public List<EquipeResponsavel> findAllEquipesResponsaveis() {
		// Passes null as idEquipe to request the responsáveis of all equipes.
		return equipeResponsavelDAO.findAllResponsaveis(null);
	}

	@Transactional
	@Override
	public List<EquipeResponsavel> saveEquipeResponsaveis(List<EquipeResponsavel> responsaveis, String usuario) throws BusinessException {
		if(usuario == null || usuario.isEmpty()) 	
			throw new BusinessException("Usuário não informado");
		
		if(responsaveis == null || responsaveis.isEmpty()) 	
			throw new BusinessException("Estrutura da equipe (responsável) não informada.");

		Equipe equipe = getEquipeById(responsaveis.get(0).getId().getIdEquipe());
		if(equipe == null)
			throw new BusinessException("Equipe informada não foi encontrada.");
		
		Usuario user = usuarioDAO.getByLogin(usuario);
		
		// This is a full replacement: every stored responsável of the equipe is deleted before the
		// list is saved. The equipe comes only from the first element of the list.
		List<EquipeResponsavel> responsaveisDB = equipeResponsavelDAO.findByEquipe(equipe.getId());
		equipeResponsavelDAO.deleteAll(responsaveisDB);
		
		for (EquipeResponsavel resp : responsaveis) {
			// A row that already has a sequencia keeps it and is stamped as an update. Otherwise
			// it gets a new sequencia from getNextId and is stamped as an insert.
			if(resp.getId() != null && resp.getId().getSequencia() != null)
			{
				resp.setDatHorAlteracao(LocalDateTime.now());
				resp.setIdUsuarioUpd(user.getId());
			}
			else
			{
				resp.getId().setSequencia(equipeResponsavelDAO.getNextId(resp.getId().getIdEquipe()));
				resp.setDatHorCadastro(LocalDateTime.now());
				resp.setIdUsuarioIns(user.getId());
			}
			
			// An e-mail is required only when no idResponsavel is linked.
			if(resp.getIdResponsavel() == null && (resp.getEmail() == null || resp.getEmail().isEmpty()))
				throw new BusinessException("E-mail do responsável não foi informado.");

			// Visivel and aprovador default to 0 when not informed.
			if(resp.getVisivel() == null) resp.setVisivel(0);
			if(resp.getAprovador() == null) resp.setAprovador(0);			
		}
		// The saves run only after every element has passed the loop above, so a validation
		// failure stops the method before anything is saved.
		responsaveis.forEach(respo -> {
			equipeResponsavelDAO.save(respo, user.getId());	
		});
		
		return responsaveis;
	}

	@Override
	public EquipeResponsavel getEquipeResponsavelById(Integer idEquipe, Integer sequencia) {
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
		
		// The informed KMs are reordered to follow the rodovia's direction. On an ascending
		// rodovia (10 to 50), inputs 30 and 20 become 20 and 30. On a descending one (50 to 10),
		// inputs 20 and 30 become 30 and 20.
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
		// Only the midpoint of the stretch is tested, at scale 8 with HALF_EVEN rounding. For
		// example, 20 and 30 give 25.00000000, so a stretch may extend past the rodovia's limits
		// as long as its midpoint falls inside.
		BigDecimal kmMedio = kmInicial.add(kmFinal).divide(DOIS, 8, RoundingMode.HALF_EVEN);

		// The test is rodovia kmInicial <= kmMedio <= rodovia kmFinal, in that order.
		if(!(kmMedio.compareTo(rdv.getKmInicial()) >= 0 && kmMedio.compareTo(rdv.getKmFinal()) <= 0)){
			// The numbers in the message use the default locale, with grouping and at most two
			// fraction digits.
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
		if(idTema == null || idTema.equals(0))
			throw new BusinessException("Identificador do tema não informado.");
		
		return temaDAO.getById(idTema);
	}

	@Transactional
	@Override
	public Tema saveTema(Tema tema, String usuario) throws BusinessException {
		if(tema == null) throw new BusinessException("Estrutura do tema inválido.");
		if(tema.getDescricao() == null || tema.getDescricao().isEmpty()) { 
			throw new BusinessException("Descrição do tema não informada.");
		}
		
		PublicUser user = segurancaService.getUsuarioByLogin(usuario);
		// A null registration timestamp marks the tema as new, so the insert fields are filled.
		// Otherwise the update fields are filled.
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
		Tema tema = temaDAO.getById(idTema);
		if(tema == null)
			throw new BusinessException("Tema para exclusão não foi encontrado.");
		
		// Removal is blocked by attached documents, by processos internos, and by child temas that
		// point to this one through oid_tema_pai.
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
}
