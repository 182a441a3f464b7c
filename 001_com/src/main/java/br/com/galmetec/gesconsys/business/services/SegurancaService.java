/*
 * Declares the security service: user accounts and their profiles, access groups and their
 * per-module permissions, menus, audit records, sessions, login by password or single sign-on,
 * areas and links between users and companies. Callers pass plain ids, logins, tokens and filter
 * strings, and get back entity beans, lists or sets. Most write methods also take idUsuarioLogado,
 * the id of the acting user, alongside the data. Reads and writes meet on shared types:
 * UsuarioSave comes back from both saveUsuario and getUsuarioSavedById, and UsuarioSsoLogin from
 * both saveLastSsoLogin and getLastSsoLogin.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.seguranca.AuthLogin;
import br.com.galmetec.gesconsys.beans.seguranca.GrupoAcessoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.MenuAcesso;
import br.com.galmetec.gesconsys.beans.seguranca.ModuloAcesso;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoAcessoGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.TipoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.TipoStatusUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresaAreaVO;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSave;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSsoLogin;
import br.com.galmetec.gesconsys.beans.shared.Fornecedor;
import br.com.galmetec.gesconsys.beans.sso.UserAzureVO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Only the methods that declare BusinessException make callers handle a checked failure. The rest
 * report their outcome through return values, and several of those are Boolean.
 */
public interface SegurancaService {

	/**
	 * The filters arrive as one String. obterInativos is a boxed Boolean, so a caller may pass
	 * null, and the implementation decides what that means.
	 */
	List<Usuario> findUsuarios(String filtros, Boolean obterInativos);
	Usuario getUsuarioById(Integer idUsuario);
	/**
	 * Unlike getUsuarioById, this lookup returns a PublicUser, not a Usuario.
	 */
	PublicUser getUsuarioByLogin(String login);
	Usuario getUsuarioByLoginOrMail(String filtros);
	UsuarioPerfil getExtensaoPerfilByUsuario(Integer id);
	/**
	 * Pairs with makeSafeUsuario below. One takes an id and the other takes a Usuario the caller
	 * already holds.
	 */
	Usuario getSafeUsuarioById(Integer idUsuario);
	Usuario makeSafeUsuario(Usuario usuario);
	UsuarioSave getUsuarioSavedById(Integer idUsuario);
	Boolean deleteUsuario(Integer idUsuario);
	UsuarioPerfil getByNameAndPasswd(String login, String senha);
	/**
	 * Despite its name, this returns a Usuario, not the PublicUser type used by getUsuarioByLogin.
	 */
	Usuario makePublicUser(Usuario usuario);

	List<GrupoAcessoUsuario> findGruposAcessoUsuarios(String filtros, String modulo);
	List<GrupoAcessoUsuario> findGruposAcessoUsuariosByModulo(String tipoUsuario, String modulo);
	GrupoAcessoUsuario getGrupoAcessoUsuarioById(Integer id);
	/**
	 * The TipoRefCode tells apart reference codes that share the same integer value.
	 */
	GrupoAcessoUsuario getGrupoUsuarioByRefCode(Integer refCode, TipoRefCode refCodeTipo);
	GrupoAcessoUsuario saveGrupoAcessoUsuario(GrupoAcessoUsuario grupoAcessoUsuario, Integer idUsuarioLogado) throws BusinessException;
	/**
	 * This saves a whole list in one call and returns the list as saved.
	 */
	List<UsuarioGrupo> saveUsuariosGrupos(List<UsuarioGrupo> usuariosGrupos, Integer idUsuarioLogado) throws BusinessException;
	void deleteGrupoAcessoUsuario(Integer id) throws BusinessException;
	

	List<ModuloAcesso> findModulos();
	List<PermissaoAcessoGrupo> findPermissoesByGrupo(Integer idGrupo);
	Set<ModuloAcesso> findPermissoesByUsuario(Integer idUsuario);
	/**
	 * Both the acting login and its id are passed, next to the module whose permissions are
	 * replaced.
	 */
	void savePermissoes(Integer idModulo, List<PermissaoAcessoGrupo> permissoes, String login, Integer idUsuarioLogado);
	List<UsuarioGrupo> findGrupoUsuariosByUsuario(Integer idUsuario);
	/**
	 * This overload narrows the menu to one company. The next one takes no company.
	 */
	List<MenuAcesso> findMenuAcessoByUsuario(Integer idUsuario, Integer idEmpresa, Integer modulo);
	List<MenuAcesso> findMenuAcessoByUsuario(Integer idUsuario, Integer modulo);
	
	/**
	 * This search takes java.util.Date bounds. The LocalDate overload further down serves the same
	 * search.
	 */
	List<UsuarioAuditoria> findAuditoria(Integer filtroUsuarioId, String filtroLogin, Date dataInicio, Date dataFim, Integer filtroEmpresaId, String filtroDescri, TipoAuditoria filtroTipoAuditoria, Integer filtroModulo);
	/**
	 * This returns the UsuarioAuditoria it recorded, so the caller can use the stored entry.
	 */
	UsuarioAuditoria registraAuditoria(Integer idUsuario, String login, Integer idEmpresa, Integer idModulo, String descricao);
	void registraUltimoLogin(Usuario usuario);
	List<Usuario> findUsuariosByGrupoUsuario(Integer idGrupo);
	List<Usuario> findUsuariosByModulo(String modulo);
	Boolean hasPermissaoByModulo(Integer modulo, String login);
	Integer getTipoAutenticacaoByLogin(String filtroLogin);
	/**
	 * This saves the user, profile, groups and company links in one call, along with the acting
	 * user's id and IP. It returns the same UsuarioSave type as getUsuarioSavedById.
	 */
	UsuarioSave saveUsuario(Usuario usuario, UsuarioPerfil usuarioExtensao, List<UsuarioGrupo> usuariosGrupos, List<UsuarioEmpresa> usuariosEmpresas, Integer idUsuarioLogado,	String ipAcesso);
	UsuarioPerfil savePerfilUsuario(UsuarioPerfil usuarioPerfil) throws BusinessException;
	/**
	 * Unlike saveUsuario, this takes no groups or company links. It saves only the user and its
	 * profile.
	 */
	Usuario saveUsuarioInfo(Usuario usuario, UsuarioPerfil usuarioExtensao, Integer idUsuarioLogado, String ipAcesso);
	void saveNomeUsuario(Integer idUsuario, String nome) throws BusinessException;

	List<UsuarioEmpresa> findEmpresasByUsuario(Integer idUsuario);
	/**
	 * dataRef is the reference moment for the search. ignorarInativos is boxed, so it may be null.
	 */
	List<UsuarioEmpresa> findUsuariosByEmpresa(Integer idEmpresa, String filtros, List<String> idsGruposAcessosUsuario, LocalDateTime dataRef, Boolean ignorarInativos);
	/**
	 * Empresas come as Integer ids, while gruposUsuarios come as Strings.
	 */
	List<UsuarioEmpresa> findUsuariosByEmpresasAndGrupos(List<Integer> empresas, String tipoPessoas, List<String> gruposUsuarios, String noUsuarioListaIndisponivel, Boolean ignorarInativos, Boolean ignorarVencidos, LocalDateTime dataRef);

	/**
	 * idAplicacao is passed separately from the UsuarioSessao it registers.
	 */
	UsuarioSessao registraSessao(UsuarioSessao usuarioSessao, Integer idAplicacao);
	void registraLogoutSessao(Integer idSessao, Integer idUsuarioLogado);
	List<UsuarioSessao> findUsuariosSessao(Integer idEmpresa);
	List<UsuarioSessao> findSessoesByUsuario(Integer idUsuario, Boolean apenasAtivoOuConectado);
	/**
	 * The session is looked up by the token string the caller holds.
	 */
	UsuarioSessao getSessaoUsuarioByToken(String jwt);


	/**
	 * This takes the credentials in an AuthLogin plus a systemKey, and returns the logged-in
	 * Usuario.
	 */
	Usuario executeLogin(AuthLogin authLogin, String systemKey);

	List<UsuarioArea> findAreasByUsuario(Integer idUsuario, Integer idModulo);
	List<UsuarioArea> findAreasUsuarioByEmpresas(Integer idEmpresa, List<Integer> idsUsuarios);
	UsuarioArea getAreaUsuario(Integer idUsuario, Integer maxIterations);
	List<UsuarioArea> findUsuariosByArea(Integer idArea);
	void saveArea(UsuarioArea area, Integer idUsuarioLogado);
	List<UsuarioArea> findAreasByEmpresaAndUsuario(Integer idEmpresa, Integer idUsuario);
	List<UsuarioArea> findUsuariosAreaByEmpresa(Integer idEmpresa, String idIn, List<String> idsGruposAcessosUsuario, Boolean ignorarInativos);
	List<UsuarioArea> findUsuariosAreaByEmailModulo(Integer idEmpresa, Integer idArea, TipoModulo modulo);
	void deleteAreaUsuario(Integer idUsuario, Integer idArea) throws BusinessException;
	/**
	 * This needs the old password. resetPassword and resetPasswordById take a new password and its
	 * confirmation instead.
	 */
	Boolean alterarSenha(Integer idUsuario, String senhaAntiga, String novaSenha) throws BusinessException;
	List<UsuarioEmpresaAreaVO> findUsuariosEmpresaAreas(Integer idEmpresa, String nome, String cpf, TipoStatusUsuario status);
	UsuarioPerfil getExtensaoPerfilByCpfAndMatricula(String cpf, String matricula);
	Boolean validaUsuario(Integer idUsuario);
	/**
	 * The many String parameters sit next to each other, so arguments passed in the wrong order
	 * still compile. Callers must keep the declared order.
	 */
	Boolean registraUsuario(Integer idEmpresa, String nome, String cpf, String matricula, String email, String fone, String celular, String cep, String logradouro, String num, String complemento, String bairro, String cidade, Boolean termoPrivacidade) throws BusinessException;
	/**
	 * The user is chosen by CPF. The new password comes with its confirmation.
	 */
	Boolean resetPassword(String cpfUsuario, String novaSenha, String confirmacaoSenha) throws BusinessException;
	Boolean desbloqueiaUsuario(String razaoSocial);
	List<String> findCpfUsuarios();
	UsuarioPerfil getUsuarioByAuth(String nomeUsuario, String email);
	/**
	 * Like registraUsuario, adjacent String parameters (cpf, matricula, nome) are only told apart
	 * by their position.
	 */
	Usuario createUsuario(String cpf, String matricula, String nome, Integer idEmpresa, Integer idGrupoAcessoUsuario);
	UsuarioEmpresa getUsuarioEmpresaById(Integer idUsuario, Integer idEmpresa);
	UsuarioEmpresa saveUsuarioEmpresa(UsuarioEmpresa usuarioEmpresa) throws BusinessException;
	/**
	 * This is the list form of saveUsuarioEmpresa, with the acting user's id added.
	 */
	List<UsuarioEmpresa> saveUsuariosEmpresa(List<UsuarioEmpresa> usuariosEmpresas, Integer idUsuarioLogado) throws BusinessException;
	void saveGrupoUsuario(UsuarioGrupo grupoAcessoUsuario) throws BusinessException;
	void saveEmpresaUsuario(UsuarioEmpresa empresaAcessoUsuario) throws BusinessException;
	/**
	 * This removes all group links of the user. deleteEmpresasUsuario takes an extra idEmpresa.
	 */
	Boolean deleteGruposUsuario(Integer idUsuario) throws BusinessException;
	Boolean deleteEmpresasUsuario(Integer idUsuario, Integer idEmpresa) throws BusinessException;
	Boolean deleteAreasUsuario(Integer idUsuario) throws BusinessException;
	/**
	 * The parameter named valueOf is passed as a String.
	 */
	Boolean hasPermissaoByUsuario(Integer idUsuario, String valueOf);
	List<UsuarioGrupo> findUsuariosByGrupo(Integer idGrupo);
	/**
	 * This counts failed logins for the given company and user.
	 */
	Boolean saveFalhasLogin(Integer idEmpresa, Integer idUsuario, String valueOf) throws BusinessException;

	Fornecedor getFornecedorByUsuario(Integer idUsuario);

	/**
	 * This takes user data read from Azure single sign-on and returns the users it updated, as
	 * PublicUser.
	 */
	List<PublicUser> updateInformacoesSso(List<UserAzureVO> userAzureVOList) throws BusinessException;
	
	UsuarioSsoLogin getLastSsoLogin(String token);
	/**
	 * This saves the AuthLogin. getSsoLoginByToken and getLastSsoLogin then read by token.
	 */
	UsuarioSsoLogin saveLastSsoLogin(AuthLogin authLogin) throws BusinessException;
	AuthLogin getSsoLoginByToken(String token);
	/**
	 * This clears stored single-sign-on login records and may throw BusinessException.
	 */
	void cleanupSsoLogins() throws BusinessException;

	Usuario getUsuarioByEmail(String email);
	/**
	 * This links an existing user to a company, and may refuse with BusinessException.
	 */
	void associarUsuarioEmpresaExistente(Integer idUsuario, Integer idEmpresa) throws BusinessException;

	/**
	 * The same search over dates of the screens that hold java.time dates.
	 */
	List<UsuarioAuditoria> findAuditoria(Integer idEmpresa, String search, LocalDate datInicio, LocalDate datFim, Integer idUsuario, String nomeUsuario, TipoAuditoria tipoAuditoria, Integer tipoEvento);

	/**
	 * The user entity by its login; null when there is none.
	 */
	Usuario getUsuarioEntidadeByLogin(String login);

	/**
	 * The members of the given areas; empty when no area is given.
	 */
	List<UsuarioArea> findUsuariosByAreas(List<Integer> areas);

	/**
	 * The ids, among those given, of administrators.
	 */
	List<Integer> findIdsAdministradores(List<Integer> idsUsuarios);

	/**
	 * Sets a new password for the user, as the e-mailed recovery link does: an inactive user or a
	 * block set by an administrator refuses it; a block left by failed logins is lifted.
	 */
	void resetPasswordById(Integer idUsuario, String novaSenha, String confirmaSenha, String ipUso) throws BusinessException;

	/**
	 * Confirms a self-registration from the e-mailed link: the new user, blocked until then, is
	 * released.
	 */
	void confirmarCadastroPendente(Integer idUsuario, String ipUso) throws BusinessException;


}
