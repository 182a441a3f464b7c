/*
 * Manages application users through Spring: lookups by id, login, email or CPF; saving and
 * deleting users together with their profile, group, company and area links; menu and permission
 * resolution; audit entries; sessions; password changes and unblocking; self-registration with a
 * confirmation e-mail; and a short-lived hand-off store for SSO logins. The methods delegate
 * persistence to the injected DAOs and repositories and add validation, defaults and ordering on
 * top. The class-wide transaction is read-only. Each method that writes declares its own
 * read-write transaction. Internal calls, such as saveUsuario calling registraAuditoria or
 * saveGrupoUsuario, run inside the caller's transaction, so an exception anywhere rolls the whole
 * operation back. BusinessException is thrown from methods that have no throws clause, so it is
 * unchecked, and Spring's default rules roll back on it.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.geral.EquipeResponsavel;
import br.com.galmetec.gesconsys.beans.seguranca.AuthLogin;
import br.com.galmetec.gesconsys.beans.seguranca.GrupoAcessoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.MenuAcesso;
import br.com.galmetec.gesconsys.beans.seguranca.MenuAcessoComparator;
import br.com.galmetec.gesconsys.beans.seguranca.ModuloAcesso;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoAcessoGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.TipoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.TipoCanalReset;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.TipoStatusUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.TipoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresaAreaVO;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioResetToken;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSave;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSsoLogin;
import br.com.galmetec.gesconsys.beans.shared.Equipe;
import br.com.galmetec.gesconsys.beans.shared.Fornecedor;
import br.com.galmetec.gesconsys.beans.sso.UserAzureVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.geral.EquipeDAO;
import br.com.galmetec.gesconsys.business.dao.geral.EquipeResponsavelDAO;
import br.com.galmetec.gesconsys.business.dao.seguranca.GrupoAcessoUsuarioDAO;
import br.com.galmetec.gesconsys.business.dao.seguranca.MenuAcessoDAO;
import br.com.galmetec.gesconsys.business.dao.seguranca.ModuloAcessoDAO;
import br.com.galmetec.gesconsys.business.dao.seguranca.PermissaoAcessoGrupoDAO;
import br.com.galmetec.gesconsys.business.dao.seguranca.UsuarioAuditoriaDAO;
import br.com.galmetec.gesconsys.business.dao.seguranca.UsuarioEmpresaDAO;
import br.com.galmetec.gesconsys.business.dao.seguranca.UsuarioGrupoDAO;
import br.com.galmetec.gesconsys.business.dao.seguranca.UsuarioPerfilDAO;
import br.com.galmetec.gesconsys.business.dao.seguranca.UsuarioPerfilRepository;
import br.com.galmetec.gesconsys.business.dao.seguranca.UsuarioSsoLoginDAO;
import br.com.galmetec.gesconsys.business.dao.shared.FornecedorDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioAreaDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioResetTokenDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioSessaoDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioSessaoRepository;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.MD5Utils;
import br.com.galmetec.gesconsys.utils.RegExpUtil;
import br.com.galmetec.gesconsys.utils.ResetTokenUtils;
import br.com.galmetec.gesconsys.validators.CNPJValidator;
import br.com.galmetec.gesconsys.validators.CPFValidator;
import br.com.galmetec.gesconsys.validators.EmailValidator;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

@Service
@Transactional(readOnly = true)
public class SegurancaServiceImpl implements SegurancaService {

	private Logger logger = LoggerFactory.getLogger(SegurancaServiceImpl.class);
	
	/**
	 * Supplies the pieces used across the service: configuration values looked up by TipoRefCode
	 * (optionally per company), row counts on other tables for the delete guards, template
	 * rendering, and e-mail queueing.
	 */
	@Autowired
	private CoreService coreService;
	@Autowired
	private UsuarioDAO usuarioDAO;
	@Autowired
	private UsuarioPerfilDAO usuarioPerfilDAO;
	/**
	 * Used only by getUsuarioByLogin, where one Optional-returning query resolves either a login
	 * or an e-mail. The rest of the profile access goes through usuarioPerfilDAO.
	 */
	@Autowired
	private UsuarioPerfilRepository usuarioPerfilRepository;
	@Autowired
	private UsuarioGrupoDAO usuarioGrupoDAO;
	@Autowired
	private UsuarioEmpresaDAO usuarioEmpresaDAO;
	@Autowired
	private MenuAcessoDAO menuAcessoDAO;
	@Autowired
	private GrupoAcessoUsuarioDAO grupoAcessoUsuarioDAO;
	@Autowired
	private ModuloAcessoDAO moduloAcessoDAO;
	@Autowired
	private PermissaoAcessoGrupoDAO permissaoAcessoGrupoDAO;
	@Autowired
	private UsuarioAreaDAO usuarioAreaDAO;
	@Autowired
	private UsuarioAuditoriaDAO usuarioAuditoriaDAO;
	@Autowired
	private UsuarioSessaoDAO usuarioSessaoDAO;
	/**
	 * Resolves a session from its API token string in getSessaoUsuarioByToken.
	 */
	@Autowired
	private UsuarioSessaoRepository usuarioSessaoRepository;
	@Autowired
	private FornecedorDAO fornecedorDAO;
	@Autowired
	private UsuarioSsoLoginDAO usuarioSsoLoginDAO;
	@Autowired
	private EquipeDAO equipeDAO;
	@Autowired
	private EquipeResponsavelDAO equipeResponsavelDAO;
	@Autowired
	private UsuarioResetTokenDAO usuarioResetTokenDAO;
	/**
	 * Serializes an AuthLogin into the JSON text kept on a UsuarioSsoLogin row, and reads it back
	 * in getSsoLoginByToken.
	 */
	@Autowired
	private JsonMapper jsonMapper;
	
	@Override
	public List<Usuario> findUsuarios(String search,Boolean inativos) {
		// The search text and the inactive flag are passed to the profile DAO untouched; no
		// filtering happens here.
		return usuarioPerfilDAO.findAll(search,inativos);
	}

	@Override
	public Usuario getUsuarioById(Integer idUsuario) {
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}
		return usuarioDAO.getById(idUsuario);
	}

	/**
	 * Builds a PublicUser from the profile that matches the given login or e-mail, so sensitive
	 * profile fields stay out of the result. A missing user raises BusinessException instead of
	 * returning null. Callers such as resetPassword rely on that.
	 */
	@Override
	public PublicUser getUsuarioByLogin(String nomeLogin) {
		if (nomeLogin == null || nomeLogin.equals("")) {
			throw new BusinessException("Nome de usuário não informado ou inválido.");
		}
		
		UsuarioPerfil perfil = usuarioPerfilRepository.findByLoginOrEmail(nomeLogin).orElse(null);
		if (perfil==null) throw new BusinessException("Usuário não foi encontrado.");
		
		PublicUser userPublico = new PublicUser();
		userPublico.setId(perfil.getIdUsuario());
		// The login field holds the string the caller typed. When the lookup matched by e-mail,
		// that string is the e-mail, not the stored login.
		userPublico.setLogin(nomeLogin);
		userPublico.setNome(perfil.getUsuario().getNome());
		userPublico.setEmail(perfil.getUsuario().getEmail());
		// The profile keeps flags as Integer columns. A flag counts as true only when it equals 1;
		// null or any other value gives false. The same rule applies to the two lines below.
		userPublico.setBloqueado((perfil.getBloqueado() != null && perfil.getBloqueado().equals(1)));
		userPublico.setInativo((perfil.getInativo() != null && perfil.getInativo().equals(1)));
		userPublico.setAdministrador((perfil.getAdministrador() != null && perfil.getAdministrador().equals(1)));
		// poderConcedente is derived purely from whether the user row carries a concession id,
		// whatever its value.
		userPublico.setPoderConcedente(perfil.getUsuario().getIdPoderConcedente() != null);
		// The user is external only when its type code equals the ACESSO_EXTERNO code exactly. The
		// other external variants used elsewhere, such as ACESSO_EXTERNO_API, do not count here.
		userPublico.setExterno(perfil.getUsuario().getTipo().equals(TipoUsuario.ACESSO_EXTERNO.getCode()));
		
		return userPublico;
	}
	
	@Override
	public Usuario getUsuarioByLoginOrMail(String nomeLogin) {
		if (nomeLogin == null || nomeLogin.trim().isEmpty()) return null;
		String loginUsr = nomeLogin.trim();
		
		// The split runs on the untrimmed input, and the e-mail lookups also receive the untrimmed
		// input. Only the login-part candidate is trimmed.
		String[] usrData = nomeLogin.split("@");
		if (usrData!=null && usrData.length>1)
			loginUsr = usrData[0].trim();
		Usuario usuario = (usrData.length>1) ? usuarioDAO.getByMail(nomeLogin) : null;
		if (usuario!=null) return usuario;
		// When the login matches, the user is reloaded through getById, so the result comes from
		// the by-id query rather than from the login query's row.
		Usuario user = usuarioDAO.getByLogin(loginUsr);
		if (user==null)
			usuario = usuarioDAO.getByMail(nomeLogin);
		else
			usuario = usuarioDAO.getById(user.getId());
		
		return usuario;
	}
	
	@Override
	public Usuario getUsuarioByEmail(String email) {
		// Blank input returns null without touching the database. Otherwise the trimmed value is
		// passed to the DAO.
		if (email == null || email.trim().isEmpty()) return null;
		
		return usuarioDAO.getByMail(email.trim());
	}
	
	@Override
	public Usuario getUsuarioEntidadeByLogin(String login) {
		if (login == null || login.trim().isEmpty()) return null;

		return usuarioDAO.getByLogin(login.trim());
	}

	@Override
	public UsuarioPerfil getExtensaoPerfilByUsuario(Integer idUsuario) {
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}
		return usuarioPerfilDAO.getExtensaoPerfilByIdUsuario(idUsuario);
	}
	
	/**
	 * Only the case where both arguments are null is rejected. Empty strings, or one null value,
	 * are passed on to the DAO, which decides how to combine them.
	 */
	@Override
	public UsuarioPerfil getExtensaoPerfilByCpfAndMatricula(String cpf,String matricula) {
		if (cpf==null && matricula==null)
			throw new BusinessException("É necessário informar CPF ou Matrícula");
		return usuarioPerfilDAO.getExtensaoPerfilByCpfOrMatricula(cpf, matricula);
	}
	
	/**
	 * Unlike getUsuarioById, a missing user does not return null here: makeSafeUsuario turns it
	 * into an empty Usuario.
	 */
	@Override
	public Usuario getSafeUsuarioById(Integer idUsuario) {
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}
		Usuario usuario = usuarioDAO.getById(idUsuario);
		
		return makeSafeUsuario(usuario);
	}

	/**
	 * Cria uma cópia do Usuário somente com id, nome, login e e-mail
	 */
	@Override
	public Usuario makeSafeUsuario(Usuario usuario) {
		Usuario publicUser = new Usuario();
		// A null input still yields a new, empty Usuario, never null. The copy carries only id,
		// name, login and e-mail.
		if (usuario != null) {
			publicUser.setId(usuario.getId());
			publicUser.setNome(usuario.getNome());
			publicUser.setLogin(usuario.getLogin());
			publicUser.setEmail(usuario.getEmail());
		}
		
		return publicUser;
	}

	/**
	 * Assembles the same four-part payload that saveUsuario accepts and returns. A null id fails
	 * in getUsuarioById, and an id of 0 fails in findGrupoUsuariosByUsuario.
	 */
	@Override
	public UsuarioSave getUsuarioSavedById(Integer idUsuario) {
		Usuario user = getUsuarioById(idUsuario);
		UsuarioPerfil perfil = getExtensaoPerfilByUsuario(idUsuario);
		
		List<UsuarioGrupo> grupos = findGrupoUsuariosByUsuario(idUsuario);
		List<UsuarioEmpresa> empresas = findEmpresasByUsuario(idUsuario);
		
		UsuarioSave payload = new UsuarioSave();
		payload.setUsuario(user);
		payload.setPerfil(perfil);
		payload.setGrupos(grupos);	
		payload.setEmpresas(empresas);
		
		return payload;
	}
	
	/**
	 * Deletes a user only when no correspondence, claim (pleito) or demand row still points at it
	 * in any of the checked columns. The first column with a non-zero count aborts with a message
	 * naming that module. Returns null when the id matches no user and true after deletion.
	 * Team-responsible rows do not block: they are removed along with the user.
	 */
	@Transactional
	@Override
	public Boolean deleteUsuario(Integer idUsuario) {
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}
		
		Usuario usuario = usuarioDAO.getById(idUsuario);
		if (usuario != null) {
			List<Integer> empresas = new ArrayList<>();
			List<UsuarioEmpresa> empresasUsr = findEmpresasByUsuario(idUsuario);
			for(UsuarioEmpresa emp : empresasUsr)
				empresas.add(emp.getId().getIdEmpresa());
			
			// Each check counts the rows of one table whose given column equals the user id. A
			// null count is treated the same as zero, so no reference is assumed.
			Integer userRef = coreService.getCountTable("correspondencia", "oid_usuario_ins", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à correspondências, não é possível excluir.");
			
			userRef = coreService.getCountTable("correspondencia", "oid_usuario_encerrar", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à correspondências, não é possível excluir.");
			
			userRef = coreService.getCountTable("correspondencia", "oid_usuario_protocolo", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à correspondências, não é possível excluir.");
			
			userRef = coreService.getCountTable("correspondencia", "oid_resp_aprova_carta", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à correspondências, não é possível excluir.");
			
			userRef = coreService.getCountTable("correspondencia", "oid_usuario_resposta", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à correspondências, não é possível excluir.");
			
			userRef = coreService.getCountTable("correspondencia", "oid_responsavel_setor", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à correspondências, não é possível excluir.");
			
			userRef = coreService.getCountTable("pleito", "oid_usuario_ins", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à Pleitos, não é possível excluir.");
			
			userRef = coreService.getCountTable("pleito", "oid_usuario_upd", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à Pleitos, não é possível excluir.");
			
			userRef = coreService.getCountTable("pleito", "oid_responsavel_holding", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à Pleitos, não é possível excluir.");			
			
			userRef = coreService.getCountTable("pleito", "oid_responsavel_concessao", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à Pleitos, não é possível excluir.");
			
			userRef = coreService.getCountTable("pleito", "oid_usuario_interessado", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à Pleitos, não é possível excluir.");
				
			userRef = coreService.getCountTable("pleito", "oid_usuario_responsavel", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à Pleitos, não é possível excluir.");
			
			userRef = coreService.getCountTable("demanda", "oid_usuario_encerrar", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à Demandas, não é possível excluir.");	
			
			userRef = coreService.getCountTable("demanda", "oid_usuario_demanda", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à Demandas, não é possível excluir.");	
			
			userRef = coreService.getCountTable("demanda", "oid_usuario_ins", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à Demandas, não é possível excluir.");	
			
			userRef = coreService.getCountTable("demanda", "oid_usuario_upd", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à Demandas, não é possível excluir.");
			
			userRef = coreService.getCountTable("demanda", "oid_responsavel_area", idUsuario);
			if (userRef!=null && userRef>0)
				throw new BusinessException("Usuário está associado à Demandas, não é possível excluir.");				
			
			// Unlike the checks above, a reference from equipe_responsavel does not abort. Those
			// rows are deleted so the user can still be removed.
			userRef = coreService.getCountTable("equipe_responsavel", "oid_responsavel", idUsuario);
			if (userRef!=null && userRef>0)
				equipeResponsavelDAO.deleteByResponsavel(idUsuario);
			
			// The group, company, area, e-mail and session rows for the user are removed before
			// the user row itself. The company call passes a null company id, so it is not limited
			// to a single company. A DataAccessException is rethrown as BusinessException carrying
			// the DAO message, which rolls the transaction back.
			try {
				deleteGruposUsuario(idUsuario);
				deleteEmpresasUsuario(idUsuario, null);
				deleteAreasUsuario(idUsuario);
				usuarioDAO.deleteEmail(idUsuario);
				usuarioSessaoDAO.deleteSessoesByUsuario(idUsuario);
				
				usuarioDAO.delete(usuario);
				return true;
			} catch(DataAccessException daoExc) {
				throw new BusinessException(daoExc.getMessage());
			}
		}
		return null;
	}

	/**
	 * Removes every area link of the user in one DAO call. Returns true, or turns a data-access
	 * failure into BusinessException.
	 */
	@Transactional
	@Override
	public Boolean deleteAreasUsuario(Integer idUsuario) {
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}
		
		try {
			usuarioDAO.deleteAreasByUsuario(idUsuario);
			return true;
		} catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}
	
	@Transactional
	@Override
	public Boolean deleteGruposUsuario(Integer idUsuario) {
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}
		
		try {
			usuarioDAO.deleteGruposByUsuario(idUsuario);
			return true;
		} catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}
	
	/**
	 * idEmpresa is optional and goes straight to the DAO. deleteUsuario passes null here to drop
	 * the user's links regardless of company.
	 */
	@Transactional
	@Override
	public Boolean deleteEmpresasUsuario(Integer idUsuario,Integer idEmpresa) {
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}
		
		try {
			usuarioEmpresaDAO.deleteEmpresasByUsuario(idUsuario, idEmpresa);
			return true;
		} catch(DataAccessException daoExc) {
			throw new BusinessException(daoExc.getMessage());
		}
	}
	
	/**
	 * The password is matched exactly as given. executeLogin hashes it to MD5 before calling, so
	 * other callers must also pass the stored hash, not the plain text.
	 */
	@Override
	public UsuarioPerfil getByNameAndPasswd(String userName, String password) {
		if (userName == null || userName.isEmpty()) throw new BusinessException("Login não informado");
		if (password == null || password.isEmpty()) throw new BusinessException("Senha não informada.");
		
		return usuarioPerfilDAO.getByUserNameAndPassword(userName,password);
	}
	
	/**
	 * Cria uma cópia do Usuário (SEM INFORMAÇÕES SENSÍVEIS)
	 */
	@Override
	public Usuario makePublicUser(Usuario usuario) {
		Usuario newUser = new Usuario();
		newUser.setId(usuario.getId());
		newUser.setLogin(usuario.getLogin());
		newUser.setNome(usuario.getNome());
		newUser.setIdPoderConcedente(usuario.getIdPoderConcedente());
		newUser.setGrupos(findGrupoUsuariosByUsuario(usuario.getId()));
		
		return newUser;
	}
	
	/**
	 * Both group searches pass the same two filters. They differ only in which DAO query runs:
	 * findAll here and findAllDescricao in the next method.
	 */
	@Override
	public List<GrupoAcessoUsuario> findGruposAcessoUsuarios(String pesquisa,String modulos) {
		return grupoAcessoUsuarioDAO.findAll(pesquisa,modulos);
	}
	
	@Override
	public List<GrupoAcessoUsuario> findGruposAcessoUsuariosByModulo(String pesquisa,String modulos) {
		return grupoAcessoUsuarioDAO.findAllDescricao(pesquisa,modulos);
	}
	
	@Override
	public GrupoAcessoUsuario getGrupoAcessoUsuarioById(Integer idGrupoUsuario) {
		if (idGrupoUsuario == null) {
			throw new BusinessException("Identificador do grupo de usuário não informado.");
		}
		return grupoAcessoUsuarioDAO.getById(idGrupoUsuario);
	}
	
	/**
	 * The group id comes from a configuration value read per company. It is cast to Integer, so
	 * the stored value must be an Integer or the cast fails. A missing value aborts with the
	 * reference code in the message.
	 */
	@Override
	public GrupoAcessoUsuario getGrupoUsuarioByRefCode(Integer idEmpresa,TipoRefCode refCode) {
		Integer idPerfil = (Integer) coreService.getRefValueByName(idEmpresa, refCode);
		if (idPerfil==null) throw new BusinessException(String.format("Perfil não informado/configurado. [%s]",refCode.toString()));
		
		return getGrupoAcessoUsuarioById(idPerfil);
	}

	@Transactional
	@Override
	public GrupoAcessoUsuario saveGrupoAcessoUsuario(GrupoAcessoUsuario grupoUsuario, Integer idUsuario)
			throws BusinessException {
		if (grupoUsuario == null) {
			throw new BusinessException("Estrutura do grupo de usuário não informada corretamente.");
		}
		return grupoAcessoUsuarioDAO.save(grupoUsuario, idUsuario);
	}

	/**
	 * Replaces the group links of one user. The user id is read from the first element, so every
	 * element must belong to that user, and the first one must carry its id object. Links whose
	 * group is absent from the list are deleted, then the whole list is saved. For groups [3, 5]
	 * on user 10, any other group of user 10 is removed.
	 */
	@Transactional
	@Override
	public List<UsuarioGrupo> saveUsuariosGrupos(List<UsuarioGrupo> usuariosGrupos, Integer idUsuario)
			throws BusinessException {
		if (usuariosGrupos==null || usuariosGrupos.isEmpty())
			throw new BusinessException("Grupos de usuário não informados.");
		
		//Remover todos grupos do usuário que não constam da lista
		Integer userId = usuariosGrupos.get(0).getId().getIdUsuario();
		// Entries with no id object or no group id are left out of the keep-list. They cannot
		// protect an existing link from the delete.
		ArrayList<Integer> gruposId = new ArrayList<Integer>();

		for (UsuarioGrupo grp : usuariosGrupos) {
			if (grp.getId()!=null && 
				grp.getId().getIdGrupoUsuario()!=null) gruposId.add(grp.getId().getIdGrupoUsuario());
		}
		int rowsCount = usuarioGrupoDAO.deleteByUsuario(userId,gruposId);
		logger.debug("Grupos removidos do usuário = {}",rowsCount);
		
		// Entries whose id object is null get a creation timestamp and the acting user. Entries
		// with an id keep whatever audit fields they already hold.
		for (UsuarioGrupo grupo : usuariosGrupos) {
			if (grupo.getId()==null) {
				grupo.setDatHorCadastro(LocalDateTime.now());
				grupo.setIdUsuarioIns(idUsuario);
			}
		}
		
		return usuarioGrupoDAO.saveAll(usuariosGrupos);
	}
	
	/**
	 * Looks the group up first, so an unknown id gives "not found" instead of a DAO error.
	 */
	@Transactional
	@Override
	public void deleteGrupoAcessoUsuario(Integer idGrupoUsuario) throws BusinessException {
		if (idGrupoUsuario == null) {
			throw new BusinessException("Identificador do grupo de usuário não informado.");
		}
		GrupoAcessoUsuario grupo = getGrupoAcessoUsuarioById(idGrupoUsuario);
		if (grupo != null) {
			try {
				grupoAcessoUsuarioDAO.delete(grupo);
			} catch(DataAccessException daoExc) {
				throw new BusinessException(daoExc.getMessage());
			}
		} else {
			throw new BusinessException("Grupo de usuário não encontrado.");
		}
	}

	@Override
	public List<ModuloAcesso> findModulos() {
		return moduloAcessoDAO.findAll();
	}

	@Override
	public List<PermissaoAcessoGrupo> findPermissoesByGrupo(Integer idGrupoUsuario) {
		// An id of 0 is rejected like null, since 0 is not a usable group key here. The same rule
		// applies in findPermissoesByUsuario, findGrupoUsuariosByUsuario and findUsuariosByGrupo.
		if (idGrupoUsuario == null || idGrupoUsuario.equals(0)) {
			throw new BusinessException("Identificador do grupo de usuário não informado.");
		}
		
		return permissaoAcessoGrupoDAO.findPermissoesByGrupo(idGrupoUsuario);
	}
	
	@Override
	public Set<ModuloAcesso> findPermissoesByUsuario(Integer idUsuario) {
		if (idUsuario == null || idUsuario.equals(0)) {
			throw new BusinessException("Identificador do usuário não foi informado.");
		}
		
		return permissaoAcessoGrupoDAO.findPermissoesByUsuario(idUsuario);
	}

	/**
	 * Rewrites a group's permissions for one module. The group's rows for the module are deleted
	 * first, then matching entries are re-inserted. With a null or empty module every entry passes
	 * the filter, and what the delete covers is decided by the DAO.
	 */
	@Transactional
	@Override
	public void savePermissoes(Integer idGrupoUsuario, List<PermissaoAcessoGrupo> permissoes,String modulo, Integer idUsuario) {
		permissaoAcessoGrupoDAO.deleteByGrupoAndModulo(idGrupoUsuario, modulo);
		
		// All rows inserted in one call share a single timestamp.
		LocalDateTime sysDate = LocalDateTime.now();
		for (PermissaoAcessoGrupo permissao : permissoes) {
			//Salva somente permissões do módulo selecionado
			if ((modulo==null || modulo.isEmpty() || permissao.getModulo().getModulo().equals(modulo)) &&
				permissao.getId().getIdGrupoUsuario()!=null) {
				permissao.setDatHorCadastro(sysDate);
				permissao.setIdUsuarioIns(idUsuario);
				permissaoAcessoGrupoDAO.save(permissao);
			}
		}
	}

	@Override
	public List<UsuarioGrupo> findGrupoUsuariosByUsuario(Integer idUsuario) {
		if (idUsuario == null || idUsuario.equals(0)) {
			throw new BusinessException("Identificador do usuário não informado.");
		}
		return usuarioGrupoDAO.findUsuarioGruposByUsuario(idUsuario);
	}

	/**
	 * Builds the menu list a user may see within one system type. A menu tied to a module is shown
	 * when one of the user's groups grants that module. A menu without a module is shown when it
	 * is unrestricted and has a non-blank URL. Administrators (admin equal to 1) also get every
	 * menu whose restrito flag is 1. admin must not be null. The result is not sorted, unlike the
	 * two-argument overload.
	 */
	@Override
	public List<MenuAcesso> findMenuAcessoByUsuario(Integer idUsuario,Integer admin,Integer tipoSistema) {
		Set<ModuloAcesso> permissaoModulos = permissaoAcessoGrupoDAO.findPermissoesByUsuario(idUsuario);
		// admin equal to 1 selects the DAO variant for administrators. Any other value, including
		// 0, selects the ordinary list.
		List<MenuAcesso> menus = menuAcessoDAO.findAll(admin.equals(1));
		List<MenuAcesso> restrictedMenus = new ArrayList<MenuAcesso>(); 
		
		for(MenuAcesso menu : menus) {
			// A menu with no system type appears for every tipoSistema. A menu with a different
			// type is skipped before any permission check.
			if (menu.getTipoSistema()!=null && !menu.getTipoSistema().equals(tipoSistema))
				continue;
			Boolean bFlag = false;
			if (menu.getIdModulo()!=null) {
				for(ModuloAcesso modulo : permissaoModulos) {
					if (menu.getIdModulo().equals(modulo.getId())) {
						bFlag = true;
						restrictedMenus.add(menu);
						break;
					}
				}
			} else if (menu.getRestrito().equals(0) && menu.getUrl()!=null && menu.getUrl().trim().length()>0) {
				restrictedMenus.add(menu);
			}
			if (admin.equals(1) && menu.getRestrito().equals(admin))
				restrictedMenus.add(menu);
		}
		//Preencher árvore de menus
		for(int idx=0;idx<restrictedMenus.size();idx++) {
			Boolean bFlag = false;
			// Adds missing ancestors. When an entry's parent is not in the list, the parent is
			// appended from the full menu list and idx is decremented, so the same entry is
			// checked again and then passes. The appended parent is checked in turn when the loop
			// reaches it. For menu 12 under 5 under 1, the list [12] grows to [12, 5, 1].
			if (restrictedMenus.get(idx).getIdMenuPai()!=null) {
				for(MenuAcesso menuPai : restrictedMenus) {
					if (menuPai.getId().equals(restrictedMenus.get(idx).getIdMenuPai())) {
						bFlag = true;
						break;
					}
				}
				if (!bFlag) {
					for(MenuAcesso menusPai : menus) {
						if (menusPai.getId().equals(restrictedMenus.get(idx).getIdMenuPai())) {
							restrictedMenus.add(menusPai);
							idx--;
							break;
						}
					}	
				}
			}	
		}
		
		return restrictedMenus;
	}

	/**
	 * Same selection and ancestor completion as the overload above, without the system-type
	 * filter. This version also tolerates a null permission set, in which case module-bound menus
	 * are simply dropped. The result is sorted with MenuAcessoComparator.
	 */
	@Override
	public List<MenuAcesso> findMenuAcessoByUsuario(Integer idUsuario,Integer admin) {
		Set<ModuloAcesso> permissaoModulos = permissaoAcessoGrupoDAO.findPermissoesByUsuario(idUsuario);
		// The count is guarded because the permission set may be null here, and the module loop
		// below checks for that too.
		logger.debug("Módulos com acesso.count={}",
			(permissaoModulos!=null)?permissaoModulos.size():0);
		
		List<MenuAcesso> menus = menuAcessoDAO.findAll(admin.equals(1));
		List<MenuAcesso> restrictedMenus = new ArrayList<MenuAcesso>(); 
		
		for(MenuAcesso menu : menus) {
			Boolean bFlag = false;
			if (menu.getIdModulo()!=null) {
				if (permissaoModulos!=null) {
					for(ModuloAcesso modulo : permissaoModulos) {
						if (menu.getIdModulo().equals(modulo.getId())) {
							bFlag = true;
							restrictedMenus.add(menu);
							break;
						}
					}
				}
			} else if (menu.getRestrito().equals(0) && menu.getUrl()!=null && menu.getUrl().trim().length()>0) {
				restrictedMenus.add(menu);
			}
			if (admin.equals(1) && menu.getRestrito().equals(admin))
				restrictedMenus.add(menu);
		}
		//Preencher árvore de menus
		for(int idx=0;idx<restrictedMenus.size();idx++) {
			Boolean bFlag = false;
			if (restrictedMenus.get(idx).getIdMenuPai()!=null) {
				for(MenuAcesso menuPai : restrictedMenus) {
					if (menuPai.getId().equals(restrictedMenus.get(idx).getIdMenuPai())) {
						bFlag = true;
						break;
					}
				}
				if (!bFlag) {
					for(MenuAcesso menusPai : menus) {
						if (menusPai.getId().equals(restrictedMenus.get(idx).getIdMenuPai())) {
							restrictedMenus.add(menusPai);
							idx--;
							break;
						}
					}	
				}
			}	
		}
		// Sorting happens after the ancestors are added, so appended parents take their ordered
		// place instead of staying at the end.
		Collections.sort(restrictedMenus, new MenuAcessoComparator());
		
		return restrictedMenus;
	}
	
	/**
	 * Converts the java.util.Date bounds to LocalDate in the JVM's default zone, then delegates.
	 * The zone decides the day: an instant at 01:30 UTC becomes the previous day on a JVM running
	 * at UTC-3. Null bounds stay null.
	 */
	@Override
	public List<UsuarioAuditoria> findAuditoria(Integer idEmpresa, String search, Date datInicio, Date datFim,
			Integer idUsuario, String nomeUsuario, TipoAuditoria tipoAuditoria, Integer tipoEvento) {
		return findAuditoria(idEmpresa, search,
				datInicio == null ? null : datInicio.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
				datFim == null ? null : datFim.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
				idUsuario, nomeUsuario, tipoAuditoria, tipoEvento);
	}

	@Override
	public List<UsuarioAuditoria> findAuditoria(Integer idEmpresa, String search,LocalDate datInicio,LocalDate datFim,
			                                    Integer idUsuario, String nomeUsuario,TipoAuditoria tipoAuditoria,Integer tipoEvento) {
		return usuarioAuditoriaDAO.findAll(idEmpresa, search, datInicio, datFim, idUsuario, nomeUsuario,
                                                                        tipoAuditoria,tipoEvento);
	}

	/**
	 * Builds and saves one audit row. The company may be null, as several callers pass. When
	 * called from a write method it joins that method's transaction, so the row is rolled back
	 * with the caller's changes.
	 */
	@Transactional
	@Override
	public UsuarioAuditoria registraAuditoria(Integer idEmpresa, String evento, Integer idUsuario, Integer tipoEvento, String ipExterno) {
		UsuarioAuditoria audit = new UsuarioAuditoria();
		audit.setIdEmpresa(idEmpresa);
		if (evento != null) {
			// Descriptions longer than 255 characters are cut to the first 255. A 300-character
			// event keeps characters 0 to 254. A null event leaves the description unset.
			if (evento.length() > 255) 
				evento = evento.substring(0,255);
			audit.setDescricao(evento);
		}
		// A blank IP is replaced with a fixed local address, so the stored IP is never empty.
		if (ipExterno==null || ipExterno.isEmpty()) ipExterno = "127.0.0.1";
		audit.setIpAcesso(ipExterno);
		audit.setTipo(tipoEvento);
		audit.setIdUsuario(idUsuario);
		
		return usuarioAuditoriaDAO.save(audit);
	}
	
	@Transactional
	@Override
	public void registraUltimoLogin(Usuario usuario) {
		// The timestamp is written onto the caller's object before the DAO call, so the caller
		// sees the new value afterwards.
		usuario.setDatHorUltimoLogin(LocalDateTime.now());
		usuarioDAO.registraUltimoLogin(usuario);
	}

	@Override
	public List<Usuario> findUsuariosByGrupoUsuario(Integer idGrupoUsuario) {
		// Returns null, not an empty list, for a null group id.
		if (idGrupoUsuario == null) return null;
		return usuarioDAO.findUsuariosByGrupoUsuario(idGrupoUsuario);
	}

	/**
	 * Gathers the users of every group that holds a permission on the module, without repeats.
	 * Duplicates are found by comparing ids against the users already collected, so first-seen
	 * order is kept. The work grows with the number of groups times the size of the result.
	 */
	@Override
	public List<Usuario> findUsuariosByModulo(String nomeModulo) {
		List<PermissaoAcessoGrupo> grupos = permissaoAcessoGrupoDAO.findPermissoesGrupoByModulo(nomeModulo);
		List<Usuario> usuarios = new ArrayList<Usuario>();
		
		for(PermissaoAcessoGrupo grupo : grupos) {
			logger.debug("Procurando usuarios do grupo={}",grupo.getId().getIdGrupoUsuario());
			List<Usuario> usuariosGrupo = usuarioDAO.findUsuariosByGrupoUsuario(grupo.getId().getIdGrupoUsuario());
			for(Usuario usrGrupo : usuariosGrupo) {
				Boolean bFound = false;
				for(Usuario user : usuarios) {
					if (user.getId().equals(usrGrupo.getId())) {
						bFound = true;
						break;
					}
				}
				if (!bFound) usuarios.add(usrGrupo);
			}
		}
		return usuarios;
	}

	/**
	 * Returns true as soon as the user appears in any group with the module's permission, and
	 * false when there are no permissions. It loads whole group member lists rather than asking
	 * the DAO directly.
	 */
	@Override
	public Boolean hasPermissaoByModulo(Integer idUsuario, String nomeModulo) {
		List<PermissaoAcessoGrupo> permissoes = permissaoAcessoGrupoDAO.findPermissoesGrupoByModulo(nomeModulo);
		for(PermissaoAcessoGrupo permissao : permissoes) {
			for(Usuario userGrp : usuarioDAO.findUsuariosByGrupoUsuario(permissao.getId().getIdGrupoUsuario())) {
				if (userGrp.getId().equals(idUsuario)) return true;
			}
		}
		return false;
	}

	/**
	 * A login with no stored authentication type is reported as "user not found", so callers
	 * cannot tell an unknown login from one with no type set.
	 */
	@Override
	public Integer getTipoAutenticacaoByLogin(String nomeLogin) {
		if (nomeLogin == null || nomeLogin.equals("")) {
			throw new BusinessException("Nome de login não informado.");
		}
		Integer tipoAuth = usuarioDAO.getTipoAutenticacaoLogin(nomeLogin);
		if (tipoAuth == null) {
			throw new BusinessException("Usuário não encontrado.");
		}
		return tipoAuth;
	}

	/**
	 * Creates or updates a user with its profile, groups and companies. The order is: apply
	 * defaults, validate uniqueness, save the user so a new one gets an id, save the profile under
	 * that id, audit, then replace the group links and the company links. The password is stored
	 * as received. registraUsuario hashes it before calling. The returned UsuarioSave holds the
	 * saved user and the lists, with null lists turned into empty ones.
	 */
	@Transactional
	@Override
	public UsuarioSave saveUsuario(Usuario usuario, UsuarioPerfil perfil, List<UsuarioGrupo> grupos,
			                       List<UsuarioEmpresa> empresas, Integer idUsuario, String ipExterno) {
		if (usuario == null) {
			throw new BusinessException("Estrutura de usuário não informada.");
		}
		if (perfil == null) {
			throw new BusinessException("Estrutura de perfil do usuário não informada.");
		}		
		// A profile flagged as administrator may be saved with no groups. Any other profile needs
		// at least one.
		if ((grupos == null || grupos.size()==0) && !perfil.isAdministradorFlag()) {
			throw new BusinessException("Adicione o usuário ao menos a um grupo para prosseguir.");
		}
		if (usuario.getTipo() == null || usuario.getTipo().isEmpty())
			usuario.setTipo(TipoUsuario.ACESSO_NORMAL.getCode());
		
		// The password may be omitted only for the ACESSO_EXTERNO_API type, which receives a fixed
		// default. Every other type must supply one.
		if (perfil.getSenha() == null || perfil.getSenha().length() == 0) {
			if (!usuario.getTipo().equals(TipoUsuario.ACESSO_EXTERNO_API.getCode()))
				throw new BusinessException("Informe a senha do usuário.");
			else
				perfil.setSenha("gesconsys");
		}
		// Null administrator and blocked flags are stored as 0, so later checks with equals(1)
		// read them as false.
		if (perfil.getAdministrador()==null) perfil.setAdministrador(0);
		if (perfil.getBloqueado()==null) perfil.setBloqueado(0);
		
		// validaDadosUsuario either throws or returns true, so in practice this line never returns
		// null.
		if (!validaDadosUsuario(usuario, perfil)) return null;
		
		//Gravar informações do usuário, perfil, grupos e empresas
		logger.debug("Salvando usuário");
		usuario = usuarioDAO.save(usuario,idUsuario);
		// A new profile takes the id the user row just received. An existing profile id is left
		// alone.
		if (usuario!=null) {
			if (perfil.getIdUsuario() == null) 
				perfil.setIdUsuario(usuario.getId());
			usuarioPerfilDAO.save(perfil,idUsuario);
		}
		// The audit row is written only when at least one company is given, and it is filed under
		// the first company's id.
		if (empresas!=null && !empresas.isEmpty()) 
			registraAuditoria(empresas.get(0).getId().getIdEmpresa(), 
					    String.format("Incluindo/Modificando usuário %s",usuario.getNome()), 
					    idUsuario, 
					    TipoEventoAuditoria.EVENTO_REGRA_NEGOCIO.getCode(),
					    ipExterno);
		
		logger.debug("Removendo grupos de usuário anterior");
		// All group links are deleted and then re-created from the list. Each entry is bound to
		// the saved user id and gets the shared timestamp and the acting user.
		usuarioDAO.deleteGruposByUsuario(usuario.getId());
		
		LocalDateTime sysDate = LocalDateTime.now();
		if (grupos == null) grupos = new ArrayList<>();
		for (UsuarioGrupo grupo : grupos) {
		    grupo.getId().setIdUsuario(usuario.getId());
			grupo.setDatHorCadastro(sysDate);
			grupo.setIdUsuarioIns(idUsuario);
			logger.debug("Salvando grupo de usuário '{}'",
					(grupo.getGrupoAcesso()!=null)?grupo.getGrupoAcesso().getDescricao():grupo.getId().getIdGrupoUsuario());
			saveGrupoUsuario(grupo);
		}
		
		logger.debug("Removendo empresas de usuário anterior");
		// Company links are also replaced, not merged. A user linked to companies 1 and 2 who is
		// saved with [2, 3] ends with links 2 and 3, all with a fresh timestamp.
		List<UsuarioEmpresa> empsUser = usuarioEmpresaDAO.findEmpresasByUsuario(usuario.getId());
		for (UsuarioEmpresa empUser : empsUser) {
			usuarioEmpresaDAO.delete(empUser);
		}
		
		if (empresas == null) empresas = new ArrayList<>();
		for (UsuarioEmpresa empresa : empresas) {
			empresa.getId().setIdUsuario(usuario.getId());
			empresa.setDatHorCadastro(sysDate);
			empresa.setIdUsuarioIns(idUsuario);
			empresa.setUsuario(usuario);
			empresa.setPerfil(perfil);
			logger.debug("Salvando empresa de usuário");
			usuarioEmpresaDAO.save(empresa);
		}
		
		UsuarioSave saved = new UsuarioSave();
		saved.setUsuario(usuario);
		saved.setPerfil(perfil);
		saved.setGrupos(grupos);
		saved.setEmpresas(empresas);
		
		return saved;
	}

	/**
	 * Saves through the one-argument DAO method, so no acting-user id is passed, unlike the
	 * profile save inside saveUsuario.
	 */
	@Transactional
	@Override
	public UsuarioPerfil savePerfilUsuario(UsuarioPerfil perfil) throws BusinessException {
		if (perfil == null) {
			throw new BusinessException("Perfil de usuário não informada corretamente.");
		}
		return usuarioPerfilDAO.save(perfil);
	}
	
	@Transactional
	@Override
	public void saveGrupoUsuario(UsuarioGrupo grupo) throws BusinessException {
		if (grupo == null) {
			throw new BusinessException("Estrutura do grupo de usuário não informada corretamente.");
		}
		usuarioGrupoDAO.saveGrupo(grupo);
	}

	@Transactional
	@Override
	public void saveEmpresaUsuario(UsuarioEmpresa empresa) throws BusinessException {
		if (empresa == null) {
			throw new BusinessException("Estrutura da empresa de usuário não informada corretamente.");
		}
		usuarioEmpresaDAO.save(empresa);
	}
	
	/**
	 * No null or empty check here. The list and the acting user go straight to the DAO.
	 */
	@Transactional
	@Override
	public List<UsuarioEmpresa> saveUsuariosEmpresa(List<UsuarioEmpresa> usuariosEmpresa,Integer idUsuario) throws BusinessException {
		return usuarioEmpresaDAO.saveUsuariosEmpresa(usuariosEmpresa, idUsuario);
	}

	/**
	 * Updates the self-service part of a user. The stored user is found by the incoming login,
	 * using the login-or-mail resolution. Only name, position and e-mail are copied onto it, plus
	 * the listed address, work, supplier and road fields onto its profile. Password and flags stay
	 * as stored. The usuario argument must not be null. The audit row has no company.
	 */
	@Transactional
	@Override
	public Usuario saveUsuarioInfo(Usuario usuario, UsuarioPerfil perfil,Integer idUsuario,String ipExterno) {
		if (perfil == null) 
			throw new BusinessException("Estrutura de perfil do usuário não informada.");
		Usuario usuarioDB = getUsuarioByLoginOrMail(usuario.getLogin());
		if (usuarioDB==null)
			throw new BusinessException("Estrutura de usuário não informada.");
		
		logger.debug("Salvando informações do usuário");
		usuarioDB.setNome(usuario.getNome());
		usuarioDB.setCargo(usuario.getCargo());
		usuarioDB.setEmail(usuario.getEmail());
		
		UsuarioPerfil perfilDB = getExtensaoPerfilByUsuario(usuarioDB.getId());
		perfilDB.setIdFornecedor(perfil.getIdFornecedor());
		perfilDB.setCpfCnpj(perfil.getCpfCnpj());
		perfilDB.setNroMatricula(perfil.getNroMatricula());
		perfilDB.setEndereco(perfil.getEndereco());
		perfilDB.setCidade(perfil.getCidade());
		perfilDB.setUf(perfil.getUf());
		perfilDB.setLocalTrabalho(perfil.getLocalTrabalho());
		perfilDB.setFormacao(perfil.getFormacao());
		perfilDB.setIdRodovia(perfil.getIdRodovia());
		perfilDB.setUtilizacaoRodovia(perfil.getUtilizacaoRodovia());
		perfilDB.setTipoVeiculo(perfil.getTipoVeiculo());
		
		if (!validaDadosUsuario(usuarioDB, perfilDB)) return null;
		
		usuarioDB = usuarioDAO.save(usuarioDB,idUsuario);
		perfilDB = usuarioPerfilDAO.save(perfilDB,idUsuario);

		registraAuditoria(null, 
			    String.format("Alterando dados Perfil (Externo), do usuário %s",usuario.getNome()), 
			    idUsuario, 
			    TipoEventoAuditoria.EVENTO_REGRA_NEGOCIO.getCode(),
			    ipExterno);
		
		
		return usuarioDB;
	}
	
	/**
	 * saveAndFlush sends the update to the database at once rather than at commit. A null name is
	 * written as given.
	 */
	@Transactional
	@Override
	public void saveNomeUsuario(Integer idUsuario, String nomeUsuario) throws BusinessException {
		if (idUsuario==null)
			throw new BusinessException("Identificador do usuário não foi informado.");
		Usuario userDB = usuarioDAO.getById(idUsuario);
		if (userDB==null)
			throw new BusinessException("Usuário não foi encontrado.");
		userDB.setNome(nomeUsuario);
		
		usuarioDAO.saveAndFlush(userDB);
	}
	
	/**
	 * No id check here, unlike most finders. A null id goes straight to the DAO.
	 */
	@Override
	public List<UsuarioEmpresa> findEmpresasByUsuario(Integer idUsuario) {
		return usuarioEmpresaDAO.findEmpresasByUsuario(idUsuario);
	}

	@Override
	public List<UsuarioEmpresa> findUsuariosByEmpresa(Integer idEmpresa,String search, 
			                                          List<String> gruposUsuarios,LocalDateTime lastUpdate,Boolean inativos) {
		// Wraps the single company into a list and reuses the multi-company query, with type and
		// blocked filters set to null.
		ArrayList<Integer> emps = new ArrayList<>();
		emps.add(idEmpresa);
		return usuarioEmpresaDAO.findUsuariosByEmpresasAndGrupos(emps,search,gruposUsuarios,null,inativos,null,lastUpdate);
	}
	
	@Override
	public List<UsuarioEmpresa> findUsuariosByEmpresasAndGrupos(List<Integer> empresas,String search, 
                                                                List<String> gruposUsuarios, String tipo, 
                                                                Boolean inativos, Boolean bloqueados, LocalDateTime lastUpdate) {
		return usuarioEmpresaDAO.findUsuariosByEmpresasAndGrupos(empresas, search, gruposUsuarios, 
							                                     tipo, inativos, bloqueados, lastUpdate);
	}

	@Transactional
	@Override
	public UsuarioSessao registraSessao(UsuarioSessao sessao,Integer idUsuario) {
		sessao = usuarioSessaoDAO.saveSessao(sessao,idUsuario);
		return sessao;
	}
	
	@Transactional
	@Override
	public void registraLogoutSessao(Integer idUsuario,Integer sequencia) {
	    usuarioSessaoDAO.updateLogout(idUsuario, sequencia);
	}

	@Override
	public List<UsuarioSessao> findUsuariosSessao(Integer tipo) {
		return usuarioSessaoDAO.findUsuariosSessao(tipo);
	}
	
	@Override
	public List<UsuarioSessao> findSessoesByUsuario(Integer idUsuario,Boolean ativas) {
		return usuarioSessaoDAO.findSessoesByUsuario(idUsuario, ativas);
	}

	/**
	 * A null or empty token returns null without a query. An unknown token also yields null
	 * through the Optional.
	 */
	@Override
	public UsuarioSessao getSessaoUsuarioByToken(String tokenJwt) {
		if ( tokenJwt!=null && !tokenJwt.isEmpty())
			return usuarioSessaoRepository.findBySessionApi(tokenJwt).orElse(null);
		return null;
	}

	/**
	 * Hashes the password to MD5 and looks up a profile by login and hash. Returns null when
	 * nothing matches, so wrong credentials produce null instead of an exception. A blocked
	 * profile, or one whose expiry lies before now, throws. An expiry equal to the current instant
	 * still passes this isBefore check.
	 */
	@Override
	public Usuario executeLogin(AuthLogin auth,String ipExterno) {
		if (auth.getUserName()==null || auth.getUserName().equals(""))
			throw new BusinessException("Usuário não informado.");
		if (auth.getPassword()==null || auth.getPassword().equals(""))
			throw new BusinessException("Senha não informada.");
		
		String pwdMD5 = MD5Utils.transformToMD5(auth.getPassword());
		UsuarioPerfil perfil = getByNameAndPasswd(auth.getUserName(), pwdMD5);
		
		if (perfil!=null) {
			if (perfil.isBloqueadoFlag()) 
				throw new BusinessException("Este usuário se encontra bloqueado, não sendo possível acesso."); 
			
			if (perfil.getDatHorExpiracao()!=null && perfil.getDatHorExpiracao().isBefore(LocalDateTime.now()))
				throw new BusinessException("Usuário com acesso expirou, verifique com o administrador do sistema.");
			
			return perfil.getUsuario();
		} 
		
		return null;
	}

	@Override
	public List<UsuarioArea> findAreasByUsuario(Integer idUsuario,Integer idEmpresa) {
		if (idUsuario==null)
			throw new BusinessException("Identificador do usuário não foi informado.");
		return usuarioAreaDAO.findAreasByUsuario(idUsuario,idEmpresa);
	}
	
	@Override
	public List<UsuarioArea> findAreasUsuarioByEmpresas(Integer idUsuario,List<Integer> empresas) {
		if (idUsuario==null)
			throw new BusinessException("Identificador do usuário não foi informado.");
		return usuarioAreaDAO.findAreasUsuarioByEmpresas(idUsuario, empresas);
	}

	@Override
	public UsuarioArea getAreaUsuario(Integer idArea, Integer idUsuario) {
		if (idArea == null) 
			throw new BusinessException("Identificador da área não informado.");
		if (idUsuario==null)
			throw new BusinessException("Identificador do usuário não informado.");
		
		return usuarioAreaDAO.getAreaUsuario(idArea, idUsuario);
	}
	
	@Override
	public List<UsuarioArea> findUsuariosByArea(Integer idArea) {
		if (idArea==null)
			throw new BusinessException("Identificador da área não foi informado.");

		return usuarioAreaDAO.findUsuariosByArea(idArea);
	}

	/**
	 * Returns a new empty list for null or empty input without querying. findIdsAdministradores
	 * below follows the same rule.
	 */
	@Override
	public List<UsuarioArea> findUsuariosByAreas(List<Integer> areas) {
		if (areas == null || areas.isEmpty()) return new ArrayList<>();

		return usuarioAreaDAO.findUsuariosByAreas(areas);
	}

	@Override
	public List<Integer> findIdsAdministradores(List<Integer> idsUsuarios) {
		if (idsUsuarios == null || idsUsuarios.isEmpty()) return new ArrayList<>();

		return usuarioPerfilDAO.findIdsAdministradores(idsUsuarios);
	}

	@Transactional
	@Override
	public void saveArea(UsuarioArea usuarioArea, Integer idUsuario) {
		if (usuarioArea == null) 
			throw new BusinessException("Área não informada.");
		if (idUsuario==null)
			throw new BusinessException("Identificador do usuário não informado.");
		
		usuarioAreaDAO.saveArea(usuarioArea, idUsuario);
	}

	@Override
	public List<UsuarioArea> findAreasByEmpresaAndUsuario(Integer idEmpresaArea, Integer idUsuario) {
		if (idUsuario==null)
			throw new BusinessException("Identificador do usuário não foi informado.");
		return usuarioAreaDAO.findAreasByEmpresaAndUsuario(idEmpresaArea,idUsuario);
	}
	
	@Override
	public List<UsuarioArea> findUsuariosAreaByEmpresa(Integer idEmpresa,String searchTxt,List<String> areasSiglas,Boolean inativos) {
		if (idEmpresa==null)
			throw new BusinessException("Identificador da empresa não foi informado.");
		return usuarioAreaDAO.findUsuariosAreaByEmpresa(idEmpresa,searchTxt,areasSiglas,inativos);
	}
	
	@Override
	public List<UsuarioArea> findUsuariosAreaByEmailModulo(Integer idEmpresa,Integer idArea,TipoModulo tipoModulo) {
		if (idEmpresa==null)
			throw new BusinessException("ID da empresa não foi informado.");
		if (idArea==null)
			throw new BusinessException("ID da Área não foi informado.");
		if (tipoModulo==null)
			throw new BusinessException("Tipo do módulo não foi informado.");
		
		return usuarioAreaDAO.findUsuariosAreaByEmailModulo(idEmpresa, idArea, tipoModulo);
	}
	
	/**
	 * Loads the link first, so a missing one gives "not found" instead of a DAO error. Data-access
	 * failures become BusinessException.
	 */
	@Transactional
	@Override
	public void deleteAreaUsuario(Integer idArea, Integer idUsuario) throws BusinessException {
		if (idArea == null) 
			throw new BusinessException("Identificador da área não informado.");
		if (idUsuario==null)
			throw new BusinessException("Identificador do usuário não informado.");
		
		UsuarioArea area = getAreaUsuario(idArea, idUsuario);
		if (area != null) {
			try {
				usuarioAreaDAO.delete(area);
			} catch(DataAccessException daoExc) {
				throw new BusinessException(daoExc.getMessage());
			}
		} else {
			throw new BusinessException("Área não encontrada.");
		}
	}

	/**
	 * Returns false when the user has no profile or the new password is blank. Throws when the
	 * confirmation is missing or different. Otherwise stores the MD5 hash and returns true. A null
	 * id throws in getExtensaoPerfilByUsuario before any of these checks.
	 */
	@Transactional
	@Override
	public Boolean alterarSenha(Integer idUsuario,String novaSenha,String confirmarSenha) throws BusinessException {
		UsuarioPerfil perfil = getExtensaoPerfilByUsuario(idUsuario);

		if (perfil == null) {
			return false;
		} else {
			if (novaSenha != null && !novaSenha.isEmpty()) {
				if (confirmarSenha != null && novaSenha.equals(confirmarSenha)) {
					String senhaMd5 = MD5Utils.transformToMD5(novaSenha);
					if (senhaMd5 == null || senhaMd5.isEmpty()) 
						throw new BusinessException("Informe a senha do usuário.");
					
					usuarioDAO.saveSenha(idUsuario,senhaMd5);
				} else {
					throw new BusinessException("A nova senha e a confirmação da senha não são iguais.");
				}
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The DAO returns one row per user and area. The rows are merged by login in a TreeMap, so the
	 * result is one entry per login, sorted by login, with areas joined by "/". Rows (ana, DIR),
	 * (ana, FIN), (bob, OPS) become ana with "DIR/FIN" and bob with "OPS". A null search is sent
	 * as an empty string.
	 */
	@Override
	public List<UsuarioEmpresaAreaVO> findUsuariosEmpresaAreas(Integer idEmpresa, String search,String tipoAcesso,TipoStatusUsuario tipoStatus) {
		List<UsuarioEmpresaAreaVO> users = usuarioDAO.findUsuariosEmpresaAreas(idEmpresa,(search==null)?"":search,null,tipoAcesso,tipoStatus);
		
		Map<String,UsuarioEmpresaAreaVO> userMap = new TreeMap<String,UsuarioEmpresaAreaVO>();
		// Efetua um agrupamento pelos usuários
		for(UsuarioEmpresaAreaVO user : users) {
			UsuarioEmpresaAreaVO userDB = userMap.get(user.getLogin());
			// The first row seen for a login is kept and changed in place. If its areas value is
			// null, areas from later rows for that login are not added.
			if (userDB != null) {
				String areas = userDB.getAreas();
				if (areas!=null) {
					areas = areas + "/" + user.getAreas();
					userDB.setAreas(areas);
				}
			} else {
				userDB = user;
			}
			userMap.put(user.getLogin(), userDB);
		}
		
		return userMap.values().stream().collect(Collectors.toCollection(ArrayList::new));
	}
	
	/**
	 * Checks in this order and throws on the first failure: user exists, profile exists, not
	 * inactive, not expired, not blocked. An expiry equal to now already counts as expired here
	 * because of the <= 0 comparison. Returns true when every check passes.
	 */
	@Override
	public Boolean validaUsuario(Integer idUsuario) {
		Usuario user = getUsuarioById(idUsuario);
		if (user == null) 
			throw new BusinessException("Usuário não encontrado para o identificador informado.");
		
		UsuarioPerfil perfil = getExtensaoPerfilByUsuario(idUsuario);
		if (perfil == null) 
			throw new BusinessException("Usuário não encontrado para o identificador informado.");
		
		if (perfil.getInativoBoolean()) 
			throw new BusinessException("Usuário se encontra inativo.");
		
		if (perfil.getDatHorExpiracao() != null) {
			LocalDateTime now = LocalDateTime.now();
			if (perfil.getDatHorExpiracao().compareTo(now) <= 0)
				throw new BusinessException("Usuário está com acesso expirado.");
		}
		
		if(perfil.getBloqueado() != null && perfil.getBloqueado().equals(1)) {
			throw new BusinessException("Usuário se encontra bloqueado.");
		}
		
		return true;
	}
	
	/**
	 * Self-registration. Validates the input, builds a blocked user with a hashed password and one
	 * company, and chooses the groups. It saves everything through saveUsuario, links the user to
	 * the teams of any contract, stores a hashed single-use confirmation token, and queues a
	 * confirmation e-mail whose link carries the plain token. tipoUsuario and validateEmail must
	 * not be null, since they are dereferenced and unboxed.
	 */
	@Transactional
	@Override
	public Boolean registraUsuario(Integer idEmpresa,String login,String nome,String email,String senha,
			                       String endereco,String cidade,String uf,String tipoUsuario,String tipoDemanda,
			                       String contrato,String perfil,String origin,Boolean validateEmail) throws BusinessException {
		if (idEmpresa==null) throw new BusinessException("Empresa não foi informada.");
		if (login==null || login.isEmpty()) throw new BusinessException("Login não foi informado.");
		if (nome==null || nome.isEmpty()) throw new BusinessException("Nome do usuário não informado.");
		
		boolean userDemanda = tipoUsuario.equals(TipoUsuario.ACESSO_DEMANDA_PRIVADA.getCode()) ||
				              tipoUsuario.equals(TipoUsuario.ACESSO_DEMANDA_PUBLICA.getCode());
		
		if (userDemanda) {
			if (tipoDemanda==null || tipoDemanda.isEmpty())
				throw new BusinessException("É necessário informar se acesso Demanda ou Faixa de domínio.");
			// The subtype is checked with contains, so any string holding "DM" or "FD" passes.
			// When both appear, the "FD" branches below take precedence.
			if (!tipoDemanda.contains("DM") && !tipoDemanda.contains("FD"))
				throw new BusinessException("Tipo de acesso deve ser Demanda ou Faixa de domínio.");
		}
		
		String loginCode = login.trim();
		if (userDemanda) {
			// Demand logins are reduced to digits. More than 11 digits is treated as a CNPJ and
			// validated as one; otherwise the CPF validator runs. A formatted 14-character CPF
			// reduces to 11 digits and gets the CPF check. A formatted 18-character CNPJ reduces
			// to 14 digits and gets the CNPJ check.
			loginCode = RegExpUtil.onlyNumbers(login.trim());
			
			if (loginCode.length()>11) { // CNPJ
				if (!CNPJValidator.isValid(loginCode))
					throw new BusinessException("O CNPJ informado não é válido.");
			} else {
				if (!CPFValidator.isValid(loginCode))
					throw new BusinessException("O CPF informado não é válido.");
			}
		}
		
		// Uniqueness is checked on the normalized login, so a formatted and an unformatted CPF
		// collide as expected.
		Usuario userDB = usuarioDAO.getByLogin(loginCode);
		if (userDB!=null) 
			throw new BusinessException("Login já está em uso, escolha outro ou recupere a senha.");
		
		if (email == null || email.isEmpty())
			throw new BusinessException("O e-mail não foi informado.");
		if (!EmailValidator.isValid(email))
			throw new BusinessException("E-mail informado não é válido e deve estar no formato usuario@dominio.com.");
		// When validateEmail is false, an e-mail already used by another user is accepted. The
		// format check above still applies either way.
		if (validateEmail) {
			Usuario userMail = usuarioDAO.getByMail(email);
			if (userMail!=null) 
				throw new BusinessException(String.format("E-mail informado ('%s') já existe no sistema, impossível prosseguir.",email));
		}
		if (senha==null || senha.isEmpty())
			throw new BusinessException("A senha não foi informada.");
		
		//Verificar o(s) contrato(s) e colocar o usuário como responsável para este contrato/equipe
		List<Equipe> equipes = null;
		// An unknown contract aborts before anything is saved. The teams found are linked to the
		// user only after the user has an id.
		if (contrato!=null && !contrato.isEmpty()) {
			equipes = equipeDAO.findByContrato(idEmpresa, contrato, false);
			if (equipes.isEmpty())
				throw new BusinessException(String.format("Contrato '%s' não foi encontrado, verifique informações.",contrato));
		}
		
		Usuario usuario = new Usuario();
		usuario.setLogin(loginCode);
		usuario.setNome(nome);
		usuario.setEmail(email);
		usuario.setTipo(tipoUsuario);
		usuario.setSubTipo(tipoDemanda);
		
		UsuarioPerfil perfilUsr = new UsuarioPerfil();
		perfilUsr.setBloqueado(1);//Usuário novo seja bloqueado para testar confirmação de email
		// The hash is stored in the profile here because saveUsuario saves the password exactly as
		// given.
		String senhaMd5 = MD5Utils.transformToMD5(senha);
		perfilUsr.setSenha(senhaMd5);
		if (endereco!=null && !endereco.isEmpty())
			perfilUsr.setEndereco(endereco);
		if (cidade!=null && !cidade.isEmpty())
			perfilUsr.setCidade(cidade);
		if (uf!=null && !uf.isEmpty())
			perfilUsr.setUf(uf);

		List<GrupoAcessoUsuario> gruposAcesso = new ArrayList<GrupoAcessoUsuario>();
		// Demand users get exactly one group, whose id comes from the company's configuration.
		// Other users get groups from a global default profile string made of ";"-separated
		// entries. Only the part before "=" in each entry is used, trimmed and upper-cased, to
		// look a group up by description. "admin=x; leitor" looks up "ADMIN" and "LEITOR".
		if (userDemanda) {
			//Carregar o grupo de Demandas a partir do parametro geral
		    Integer idGrpDemanda = (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.SISDEMANDA_GRUPO_ACESSO);
		    if (idGrpDemanda==null) throw new BusinessException("Grupo de acesso do usuário não foi informado.");
		    
		    gruposAcesso.add(getGrupoAcessoUsuarioById(idGrpDemanda));
			if (gruposAcesso ==null || gruposAcesso.isEmpty())
				throw new BusinessException("Grupo de acesso não foi encontrado (Demandas).");
		} else {
			//Carregar os grupos de acesso a partir do perfil padrão
			String perfilPadrao = (String)coreService.getRefValueByName(null,TipoRefCode.GERAL_PERFIL_PADRAO_USUARIO);
			if (perfilPadrao==null || perfilPadrao.isEmpty()) 
				throw new BusinessException("Grupo de acesso do usuário não foi informado.");
		
			for(String gruposTxt : perfilPadrao.split(";")) {
				String[] keyVal = gruposTxt.split("=");
				if (keyVal!=null && keyVal.length!=0)
					gruposAcesso.add(grupoAcessoUsuarioDAO.getByDescricao(keyVal[0].trim().toUpperCase()));
			}
			
			if (gruposAcesso ==null || gruposAcesso.isEmpty())
				throw new BusinessException("Grupo de acesso não foi encontrado.");
		}
		
		ArrayList<UsuarioGrupo> grupos = new ArrayList<>();
		// Unknown groups, which arrive as null or without an id, are skipped. A non-blank perfil
		// keeps only the group whose description matches it, ignoring case. If none survives,
		// saveUsuario receives an empty list and rejects it for a profile not flagged as
		// administrator.
		for(GrupoAcessoUsuario grpAc : gruposAcesso) {
			if (grpAc!=null && grpAc.getId()!=null) {
				if (perfil==null || perfil.isEmpty() || grpAc.getDescricao().equalsIgnoreCase(perfil.trim())) {
					UsuarioGrupo grupo = new UsuarioGrupo();
					grupo.getId().setIdGrupoUsuario(grpAc.getId());
					grupo.setGrupoAcesso(grpAc);
					grupos.add(grupo);
				}
			}
		}
		
		UsuarioEmpresa empresa = new UsuarioEmpresa();
		empresa.getId().setIdEmpresa(idEmpresa);
		List<UsuarioEmpresa> empresas = new ArrayList<>();
		empresas.add(empresa);
		
		Integer idUsrAdmin = 1;//User admin (setup inicial)
		String ipAcesso = "0.0.0.0";
		UsuarioSave userSaved = saveUsuario(usuario, perfilUsr, grupos, empresas, idUsrAdmin, ipAcesso);
		usuario = userSaved.getUsuario();
		
		// Each team of the contract gets the new user as a non-approving responsible, recorded
		// with the new user as the acting user.
		if (equipes!=null && !equipes.isEmpty()) {
			for(Equipe eqp : equipes) {
				EquipeResponsavel eqpUsr = new EquipeResponsavel();
				eqpUsr.getId().setIdEquipe(eqp.getId());
				eqpUsr.setIdResponsavel(usuario.getId());
				eqpUsr.setAprovador(0);
				equipeResponsavelDAO.save(eqpUsr, usuario.getId());
			}
		}
		
		//Enviar o e-mail da confirmação de registro de usuário
		Map<String, Object> tplData = new HashMap<>();
		tplData.put("usuario", usuario);
		
		// The subject and the module label shown in the template follow the same rule as the token
		// channel and the link: "FD" means right-of-way (faixa de domínio), other demand subtypes
		// mean SisDemanda, and everyone else gets the general module.
		String assunto = null;
		if (userDemanda && tipoDemanda!=null) {
			if (tipoDemanda.contains("FD")) {
				assunto = "Confirmação de Registro - Faixa de domínio";
				tplData.put("modulo", "Faixa de domínio");
			} else {
				assunto = "Confirmação de Registro - SisDemanda";
				tplData.put("modulo", "SisDemanda");
			}
		} else {
			assunto = "Confirmação de Registro";
			tplData.put("modulo", "Gesconsys");
		}
		//O link leva um token de uso unico e com validade; so o hash dele fica gravado
		String tokenClaro = ResetTokenUtils.gerarToken();
		// The token lifetime in minutes comes from the company's configuration. A null or
		// non-positive value falls back to 60. A configured 30 makes the token expire 30 minutes
		// after creation, and a configured 0 gives 60.
		Integer validadeMinutos = (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.SEGURANCA_RESET_SENHA_VALIDADE_MINUTOS);
		UsuarioResetToken token = new UsuarioResetToken();
		token.setIdEmpresa(idEmpresa);
		token.setIdUsuario(usuario.getId());
		token.setTokenHash(ResetTokenUtils.hash(tokenClaro));
		token.setDatCriacao(LocalDateTime.now());
		token.setDatExpiracao(token.getDatCriacao().plusMinutes((validadeMinutos != null && validadeMinutos > 0) ? validadeMinutos : 60));
		token.setCanal((userDemanda ? (tipoDemanda.contains("FD") ? TipoCanalReset.FXD : TipoCanalReset.DEM) : TipoCanalReset.GES).getSigla());
		usuarioResetTokenDAO.save(token);
		// Demand users get the module's base URL from the company's configuration, and a missing
		// value aborts. Everyone else gets the caller-supplied origin followed by "/#". Both then
		// append "/confirm/" and the plain token, which is never stored, since only its hash is
		// saved above.
		StringBuilder outLink = new StringBuilder();
		if (userDemanda) {
			String urlDemanda = null;
			if (tipoDemanda.contains("FD"))
				urlDemanda = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.URL_FAIXADOMINIO_CONTEXT);
			else
				urlDemanda = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.URL_SISDEMANDA_CONTEXT);
			if (urlDemanda==null) 
				throw new BusinessException("Path para aplicação não foi informado.");
			outLink.append(urlDemanda);
		} else {
			outLink.append(origin);
			outLink.append("/#");
		}
		outLink.append("/confirm/");
		outLink.append(tokenClaro);
		
		tplData.put("externalLink", outLink.toString());
		String emailContent = coreService.processTemplate(idEmpresa,"registroUsuario.tpl",tplData);
		
		// The e-mail is saved through coreService rather than sent here. Its single TO recipient
		// is referenced by user id, and its origin is the demands module for demand users and the
		// security module otherwise.
		Email mail = new Email();
		mail.getId().setIdEmpresa(idEmpresa);
		mail.setAssunto(assunto);
		if (userDemanda)
			mail.setOrigem(TipoModulo.DEMANDAS.getSigla());
		else 
			mail.setOrigem(TipoModulo.SEGURANCA.getSigla());

		EmailDestinatario destinatario = new EmailDestinatario(idEmpresa , usuario.getId(), TipoDestinatario.EMAIL_TO);
		mail.setDestinatarios(new ArrayList <> ());
		mail.getDestinatarios().add(destinatario);
		coreService.saveEmail(mail, emailContent);
		
		if (equipes!=null && !equipes.isEmpty()) {
			for(Equipe eqp : equipes) {
				if (eqp.getIdGestorContrato()!=null) {
					//FIXME: Mandar e-mail gestor
				}
			}
		}
		
		return true;
	}

	/**
	 * Changes the password of a user found by login or e-mail. getUsuarioByLogin already throws
	 * when no user matches. Blocked or inactive users are refused. Unlike alterarSenha, a blank
	 * new password throws instead of returning false.
	 */
	@Transactional
	@Override
	public Boolean resetPassword(String login, String novaSenha, String confirmaSenha) throws BusinessException {
		if (login==null || login.isEmpty()) throw new BusinessException("Identificador do usuário não informado.");
		
		PublicUser user = getUsuarioByLogin(login);
		if (user==null) throw new BusinessException("Usuário não foi encontrado.");
		
		UsuarioPerfil perfil = getExtensaoPerfilByUsuario(user.getId());
		if (perfil.isBloqueadoFlag()) throw new BusinessException("Usuário está com acesso bloqueado.");
		if (perfil.isInativoFlag()) throw new BusinessException("Usuário está com acesso inativo.");
		
		if (novaSenha!=null && !novaSenha.isEmpty()) {
			if (confirmaSenha==null || !novaSenha.equals(confirmaSenha))
				throw new BusinessException("A senha e a confirmação da senha não são iguais.");
			
			String senhaMd5 = MD5Utils.transformToMD5(novaSenha);
			if (senhaMd5 == null || senhaMd5.isEmpty()) throw new BusinessException("Informe a senha do usuário.");
			usuarioDAO.saveSenha(user.getId(),senhaMd5);
		} else {
			throw new BusinessException("Informe a senha do usuário.");
		}
		return true;
	}
	
	/**
	 * Sets a new password from the recovery link. Inactive users are refused. A blocked user is
	 * accepted only when the profile marks the block as one that e-mail recovery may lift. In that
	 * case the block is cleared and the user object's failure counter is set to 0 after the
	 * password is saved. An audit row is written every time.
	 */
	@Transactional
	@Override
	public void resetPasswordById(Integer idUsuario, String novaSenha, String confirmaSenha, String ipUso) throws BusinessException {
		if (idUsuario == null) throw new BusinessException("Identificador do usuário não informado.");

		UsuarioPerfil perfil = getExtensaoPerfilByUsuario(idUsuario);
		if (perfil == null) throw new BusinessException("Usuário não foi encontrado.");
		if (perfil.isInativoFlag()) throw new BusinessException("Usuário está com acesso inativo.");
		if (perfil.isBloqueadoFlag() && !perfil.isBloqueadoDesfazivelPorEmailFlag())
			throw new BusinessException("Usuário está com acesso bloqueado.");

		if (novaSenha == null || novaSenha.isEmpty()) throw new BusinessException("Informe a senha do usuário.");
		if (confirmaSenha == null || !novaSenha.equals(confirmaSenha))
			throw new BusinessException("A senha e a confirmação da senha não são iguais.");

		usuarioDAO.saveSenha(idUsuario, MD5Utils.transformToMD5(novaSenha));
		if (perfil.isBloqueadoFlag()) {
			perfil.setBloqueado(0);
			usuarioPerfilDAO.save(perfil);
			perfil.getUsuario().setFalhasAutenticacao(0);
		}
		registraAuditoria(null, "Senha redefinida pelo link de recuperação", idUsuario,
				TipoEventoAuditoria.EVENTO_LOGIN.ordinal(), ipUso);
	}

	/**
	 * Lifts the block set by registraUsuario once the confirmation link is used. An already
	 * unblocked profile is left as is, but the audit row is still written, so repeated
	 * confirmations are harmless.
	 */
	@Transactional
	@Override
	public void confirmarCadastroPendente(Integer idUsuario, String ipUso) throws BusinessException {
		if (idUsuario == null) throw new BusinessException("Identificador do usuário não informado.");

		UsuarioPerfil perfil = getExtensaoPerfilByUsuario(idUsuario);
		if (perfil == null) throw new BusinessException("Usuário não foi encontrado.");
		if (perfil.isInativoFlag()) throw new BusinessException("Usuário está com acesso inativo.");

		if (perfil.isBloqueadoFlag()) {
			perfil.setBloqueado(0);
			usuarioPerfilDAO.save(perfil);
		}
		registraAuditoria(null, "Cadastro confirmado pelo link enviado por e-mail", idUsuario,
				TipoEventoAuditoria.EVENTO_LOGIN.ordinal(), ipUso);
	}

	/**
	 * Refuses to act on a profile that is not blocked, and names the login in the message.
	 */
	@Transactional
	@Override
	public Boolean desbloqueiaUsuario(String login) throws BusinessException {
		if (login==null || login.isEmpty()) throw new BusinessException("Login do usuário não informado.");
		
		PublicUser user = getUsuarioByLogin(login);
		if (user==null) throw new BusinessException("Usuário não foi encontrado.");
		
		UsuarioPerfil perfil = getExtensaoPerfilByUsuario(user.getId());
		if (!perfil.isBloqueadoFlag()) throw new BusinessException(String.format("Usuário '%s' já se encontra desbloqueado.",login));
		
		perfil.setBloqueado(0);
		usuarioPerfilDAO.save(perfil);
		
		return true;
	}
	
	/**
	 * Carrega todos os CPF's dos usuários do sistema.
	 */
	@Override
	public List<String> findCpfUsuarios() {
		// One entry per profile in findAll order. Profiles without a CPF/CNPJ add null, and
		// repeated values are not removed.
		List<String> cpfs = new ArrayList<>();
        List<UsuarioPerfil> perfis = usuarioPerfilDAO.findAll();
        for(UsuarioPerfil usr : perfis) 
        	cpfs.add(usr.getCpfCnpj());

        return cpfs;
	}
	
	/**
	 * Throws when the login belongs to another user, or to any user when saving a new one. Applies
	 * the same rule to the CPF/CNPJ, after checking that the stored value really equals the new
	 * one. Never returns false; the Boolean only lets callers chain it.
	 */
	private Boolean validaDadosUsuario(Usuario usuario, UsuarioPerfil perfil) {
		Usuario usrDB = usuarioDAO.getByLogin(usuario.getLogin());
		if (usrDB!=null) {
			if (usuario.getId()==null) {
				throw new BusinessException("Esse login já existe no sistema.");
			} else {
				if (!usrDB.getId().equals(usuario.getId())) throw new BusinessException("Esse login já existe no sistema.");
			}
		}
		
		if (perfil.getCpfCnpj()!=null && !perfil.getCpfCnpj().isEmpty()) {
			UsuarioPerfil cpf = usuarioPerfilDAO.getUsuarioPerfilByCpf(usuario.getId(), perfil.getCpfCnpj());
			if (cpf!=null && cpf.getCpfCnpj().equals(perfil.getCpfCnpj())) {
				if (usuario.getId()==null) {
					throw new BusinessException("CPF já cadastrado para outro usuário.");
				} else {
					if (usuario.getId().compareTo(cpf.getIdUsuario())!=0)
						throw new BusinessException("CPF já cadastrado para outro usuário.");
				}
			}
		}
		return true;
	}

	/**
	 * Same argument checks as getByNameAndPasswd, but uses the DAO's getByAuthentication query,
	 * and the password is passed unchanged.
	 */
	@Override
	public UsuarioPerfil getUsuarioByAuth(String userName, String password) {
		if (userName==null || userName.isEmpty()) throw new BusinessException("Nome de usuário não informado ou inválido.");
		if (password==null || password.isEmpty()) throw new BusinessException("Senha do usuário não informada.");
		
		return usuarioPerfilDAO.getByAuthentication(userName,password);
	}

	/**
	 * Creates a normal-type user with a non-admin, unblocked profile and a fixed default password
	 * stored as an MD5 hash, linked to one company. No groups are attached. The e-mail may be
	 * null. The user is saved first because the profile and the company link need its id.
	 */
	@Transactional
	@Override
	public Usuario createUsuario(String login, String nome, String email, Integer idEmpresa, Integer idUsuario) {
		if (login == null || login.isEmpty()) throw new BusinessException("Login não informado.");
		if (nome == null || nome.isEmpty()) throw new BusinessException("Nome do usuário não informado.");
		if (idEmpresa == null) throw new BusinessException("ID da empresa não informado.");
		if (idUsuario == null) throw new BusinessException("ID do usuário não informado.");
		
		Usuario user = new Usuario();
		user.setLogin(login);
		user.setNome(nome);
		user.setEmail(email);
		user.setIdUsuarioIns(idUsuario);
		user.setTipo(TipoUsuario.ACESSO_NORMAL.getCode());
		user = usuarioDAO.save(user, idUsuario);
		
		UsuarioPerfil perfil = new UsuarioPerfil();
		perfil.setIdUsuario(user.getId());
		perfil.setAdministrador(0);
		perfil.setBloqueado(0);
		perfil.setSenha(MD5Utils.transformToMD5("gesconsys"));
		usuarioPerfilDAO.save(perfil, idUsuario);
		
		UsuarioEmpresa userEmp = new UsuarioEmpresa();
		userEmp.getId().setIdEmpresa(idEmpresa);
		userEmp.getId().setIdUsuario(user.getId());
		userEmp.setDatHorCadastro(LocalDateTime.now());
		userEmp.setIdUsuarioIns(idUsuario);
		usuarioEmpresaDAO.save(userEmp);
		
		return user;
	}
	
	@Override
	public UsuarioEmpresa getUsuarioEmpresaById(Integer idEmpresa, Integer idUsuario) {
		return usuarioEmpresaDAO.getUsuarioEmpresa(idEmpresa, idUsuario);
	}

	@Transactional
	@Override
	public UsuarioEmpresa saveUsuarioEmpresa(UsuarioEmpresa usuarioEmpresa) throws BusinessException {
		return usuarioEmpresaDAO.save(usuarioEmpresa);
	}
	
	@Override
	public Boolean hasPermissaoByUsuario(Integer idUsuario, String nomePermissao) {
		if (idUsuario==null) {
			throw new BusinessException("Usuário não foi informado.");
		}
		if (nomePermissao==null || nomePermissao.isEmpty()) {
			throw new BusinessException("Permissão de Acesso não informada.");
		}
		return permissaoAcessoGrupoDAO.hasPermissaoByUsuario(idUsuario,nomePermissao);
	}
	
	@Override
	public List<UsuarioGrupo> findUsuariosByGrupo(Integer idGrupo) {
		if (idGrupo==null || idGrupo.equals(0)) {
			throw new BusinessException("Identificador do grupo não informado.");
		}
		return usuarioGrupoDAO.findUsuariosByGrupo(idGrupo);
	}
	
	/**
	 * Counts a failed login and blocks the profile past the configured limit. A null contagem
	 * resets the working count to 0; otherwise the stored count plus one is compared with the
	 * limit. A blank IP is replaced with a fixed placeholder for the audit row. Returns true
	 * unless the user is missing.
	 */
	@Transactional
	@Override
	public Boolean saveFalhasLogin(Integer idUsuario,Integer contagem, String ipExterno) {
		Usuario usuario = usuarioDAO.getById(idUsuario);
		if (usuario==null) throw new BusinessException("Usuário não foi encontrado para o ID informado.");
		
		if (ipExterno==null || ipExterno.isEmpty()) ipExterno = "0.0.0.0";
		
		Integer contagemAtual = usuario.getFalhasAutenticacao();
		if (contagemAtual==null) contagemAtual = 0;
		
		if (contagem==null) {
			contagemAtual = 0;
		} else {
			contagemAtual++;
		}
		
		Boolean bloqueado = false;
		Integer maxTentativas = (Integer) coreService.getRefValueByName(null, TipoRefCode.INFRA_MAXIMO_TENTATIVAS_LOGIN);
		// Blocking needs the count to exceed the limit strictly. With a limit of 3, a stored count
		// of 3 becomes 4 and blocks, while a stored 2 becomes 3 and does not.
		if (contagemAtual>maxTentativas) bloqueado = true;
		
		usuario.setFalhasAutenticacao(contagem);
		if (bloqueado) {
			UsuarioPerfil perfil = usuarioPerfilDAO.getExtensaoPerfilByIdUsuario(idUsuario);
			perfil.setBloqueado(1);//Bloquear a extensão usuário
			registraAuditoria(null,"Falha tentativas login, bloqueio de acesso",idUsuario,
					          TipoEventoAuditoria.EVENTO_LOGIN.ordinal(),ipExterno);
		} else {
			registraAuditoria(null,"Falha tentativas login (contagem: "+contagemAtual+")",idUsuario,
					          TipoEventoAuditoria.EVENTO_LOGIN.ordinal(),ipExterno);
		}
		
		return true;
	}

	/**
	 * Returns null when the user has no profile or the profile has no supplier id.
	 */
	@Override
	public Fornecedor getFornecedorByUsuario(Integer idUsuario) {
		UsuarioPerfil perfil = usuarioPerfilDAO.getExtensaoPerfilByIdUsuario(idUsuario);
		if (perfil!=null && perfil.getIdFornecedor()!=null)
			return fornecedorDAO.getById(perfil.getIdFornecedor());
		return null;
	}

	/**
	 * Syncs name, e-mail and active state from directory SSO entries onto matching local users,
	 * then saves all matched users and profiles in two batch calls. Returns PublicUser copies of
	 * the matched users, or null for null or empty input. Each entry matches at most one local
	 * profile. A local user matched by several entries appears once per match.
	 */
	@Transactional
	@Override
	public List<PublicUser> updateInformacoesSso(List<UserAzureVO> usuarios) throws BusinessException {
		if (usuarios==null || usuarios.isEmpty()) return null;
		
		List<UsuarioPerfil> usersDB = usuarioPerfilDAO.findAll();
		
		ArrayList<Usuario> usuariosProcessados = new ArrayList<Usuario>();
		ArrayList<UsuarioPerfil> perfisProcessados = new ArrayList<>();
		LocalDateTime sysDate = LocalDateTime.now();
		
		for(UserAzureVO user : usuarios) {
			// The three criteria are tried for each local profile before moving to the next one.
			// An earlier profile that matches by name therefore wins over a later profile that
			// matches by e-mail.
			for(UsuarioPerfil perfilDB : usersDB) {
				Usuario usuario = perfilDB.getUsuario();
				//Tentar na seguinte ordem: E-mail, Nome, E-mail Principal
				if (user.getMail()!=null && usuario.getEmail()!=null && 
					usuario.getEmail().equalsIgnoreCase(user.getMail().trim())) {
					internalUpdateUserSso(usuario, perfilDB, user, sysDate);
					usuariosProcessados.add(usuario);
					perfisProcessados.add(perfilDB);
					break;
				} else if (user.getDisplayName()!=null && usuario.getNome()!=null && 
						   usuario.getNome().equalsIgnoreCase(user.getDisplayName().trim())) {
					internalUpdateUserSso(usuario, perfilDB, user, sysDate);
					usuariosProcessados.add(usuario);
					perfisProcessados.add(perfilDB);
					break;
				} else if (user.getUserPrincipalName()!=null && usuario.getEmail()!=null &&
						   usuario.getEmail().equalsIgnoreCase(user.getUserPrincipalName().trim())) {
					internalUpdateUserSso(usuario, perfilDB, user, sysDate);
					usuariosProcessados.add(usuario);
					perfisProcessados.add(perfilDB);
					break;
				}
			}
		}
		
		usuarioDAO.saveAll(usuariosProcessados);
		usuarioPerfilDAO.saveAll(perfisProcessados);
		
		ArrayList<PublicUser> publicos = new ArrayList<>();
		for(Usuario user : usuariosProcessados) publicos.add(new PublicUser(user));
		
		return publicos;
	}

	/**
	 * Updates the name when it differs from the trimmed display name, but stores the value
	 * untrimmed. Stores the trimmed mail when it differs. An enabled account reactivates an
	 * inactive profile and clears its inactivation date. A disabled account inactivates an active
	 * profile, stamped with sysDate. A null enabled flag leaves the state untouched.
	 */
	private void internalUpdateUserSso(Usuario usuario, UsuarioPerfil perfil, UserAzureVO user, LocalDateTime sysDate) {
		if (user.getDisplayName() != null && !usuario.getNome().equals(user.getDisplayName().trim()))
			usuario.setNome(user.getDisplayName());
		if (user.getMail() != null && !user.getMail().trim().equals(usuario.getEmail())) 
			usuario.setEmail(user.getMail().trim());
		if (user.getAccountEnabled()!=null) {
			if (user.getAccountEnabled()) {
				if (perfil.getInativoBoolean()!=null && perfil.getInativoBoolean()) {
					perfil.setInativoBoolean(false);
					perfil.setDatHorInativacao(null);
				}
			} else {
				if (!user.getAccountEnabled() && (perfil.getInativoBoolean()==null || !perfil.getInativoBoolean())) {
					perfil.setInativo(1);
					perfil.setDatHorInativacao(sysDate);
				}
			}
		}
	}

	/**
	 * Looks only at rows for the principal from the last 3 minutes and returns the first one in
	 * the DAO's order, or null when there is none.
	 */
	@Override
	public UsuarioSsoLogin getLastSsoLogin(String principalName) {
		if (principalName==null || principalName.isEmpty()) return null;
		
		LocalDateTime sysDate = LocalDateTime.now().minusMinutes(3);
		List<UsuarioSsoLogin> rows = usuarioSsoLoginDAO.findByPrincipal(principalName,sysDate);
		if (rows != null) { 
			for(UsuarioSsoLogin row : rows) return row; 
		}
		return null;
	}

	/**
	 * Stores the login data as JSON under a random id that serves as the retrieval token. A
	 * serialization failure is logged and returns null instead of throwing.
	 */
	@Transactional
	@Override
	public UsuarioSsoLogin saveLastSsoLogin(AuthLogin authData) throws BusinessException {
		UsuarioSsoLogin userSso = new UsuarioSsoLogin();
		String tokenData = null;
		try {
			tokenData = jsonMapper.writeValueAsString(authData);
		} catch (JacksonException jsonpExc) {
			logger.error("JsonpExc", jsonpExc);
			return null;
		}
		
		//O id é usado como token para recuperar o login
		Random gerador = new SecureRandom();		
	    Integer randomId = 0;
	    // nextInt covers the full int range, so draws of zero or below are repeated until a
	    // positive id comes out. A draw of -5 simply triggers another one.
	    do {
	    	randomId = gerador.nextInt();
	    } while (randomId<=0);
		
		userSso.setId(randomId);
		userSso.setDataHora(LocalDateTime.now());
		userSso.setTokenData(tokenData);
		return usuarioSsoLoginDAO.save(userSso);
	}
	
	/**
	 * Keeps only the digits of the token and looks the row up by that id. A digit string beyond
	 * the int range makes Integer.valueOf throw NumberFormatException. A JSON read failure is
	 * logged and yields null.
	 */
	@Override
	public AuthLogin getSsoLoginByToken(String tokenId) {
		String tokenNbrTxt = RegExpUtil.onlyNumbers(tokenId);
		
		if (tokenNbrTxt!=null) {
			UsuarioSsoLogin usuarioSso = usuarioSsoLoginDAO.getReferenceById(Integer.valueOf(tokenNbrTxt));
			try {
				return jsonMapper.readValue(usuarioSso.getTokenData(), AuthLogin.class);
			} catch (JacksonException jsonpExc) {
				logger.error("JsonpExc", jsonpExc);
			}
		}
		return null;
	}

	/**
	 * Loads every SSO row and deletes those older than 5 minutes. Rows between 3 and 5 minutes old
	 * are no longer returned by getLastSsoLogin but remain stored until this runs.
	 */
	@Transactional
	@Override
	public void cleanupSsoLogins() throws BusinessException {
		LocalDateTime sysDate = LocalDateTime.now().minusMinutes(5);
		List<UsuarioSsoLogin> rows = usuarioSsoLoginDAO.findAll();
		for(UsuarioSsoLogin row : rows) 
			if (row.getDataHora().isBefore(sysDate)) usuarioSsoLoginDAO.delete(row);
	}
	
	/**
	 * Links an existing user to a company. It returns quietly when the link already exists, so
	 * repeated calls are harmless. The acting user recorded on the new link is the user being
	 * linked.
	 */
	@Transactional
	@Override
	public void associarUsuarioEmpresaExistente(Integer idUsuario, Integer idEmpresa) throws BusinessException {
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		UsuarioEmpresa existente = usuarioEmpresaDAO.getUsuarioEmpresa(idEmpresa, idUsuario);
		if (existente != null) {
			return;
		}
		Usuario usuario = usuarioDAO.getById(idUsuario);
		if (usuario == null) {
			throw new BusinessException("Usuário não encontrado para vinculação.");
		}
		UsuarioEmpresa empresaUsuario = new UsuarioEmpresa();
		empresaUsuario.getId().setIdEmpresa(idEmpresa);
		empresaUsuario.getId().setIdUsuario(idUsuario);
		empresaUsuario.setDatHorCadastro(LocalDateTime.now());
		empresaUsuario.setIdUsuarioIns(idUsuario);
		usuarioEmpresaDAO.save(empresaUsuario);
	}

}
