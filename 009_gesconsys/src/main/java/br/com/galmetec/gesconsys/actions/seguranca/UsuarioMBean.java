/*
 * A JSF view-scoped bean, registered as a Spring component, backs the user administration screens:
 * the filtered user list, the user edit form and the upload of signature images per user and
 * company. On the edit form, initEdit loads or creates the user, profile, group links and company
 * links. adicionarGrupo and adicionarEmpresa build pick lists, saveGrupoAcesso and saveEmpresa add
 * to the in-memory link lists, and removeGrupo and removeEmpresa drop from them. save then
 * persists everything in one segurancaService call. For signatures, initAssinaturas sets the
 * company and type, the user picker fills lovUsuario, exibirUploadImagem checks the inputs, and
 * handleUploadAssinaturas writes the file and records its name on the user-company link.
 */
package br.com.galmetec.gesconsys.actions.seguranca;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.PoderConcedente;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.seguranca.GrupoAcessoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.TipoStatusUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresaAreaVO;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSave;
import br.com.galmetec.gesconsys.beans.shared.Fornecedor;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.MD5Utils;
import br.com.galmetec.gesconsys.utils.RegExpUtil;
import br.com.galmetec.gesconsys.utils.UUIDGenerator;
import br.com.galmetec.gesconsys.validators.CNPJValidator;
import br.com.galmetec.gesconsys.validators.CPFValidator;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("usuarioMBean")
@ViewScoped
public class UsuarioMBean extends BaseMBean implements Serializable{

	private static final long serialVersionUID = -3311689666536403557L;

	private static Logger logger = LoggerFactory.getLogger(UsuarioMBean.class);
    
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private SegurancaService segurancaService;

	/**
	 * Supplies the logged-in user's company, used as the default filter, and the logged-in user's
	 * id, used as the acting user on save and inactivation.
	 */
	@Autowired
	private CoreMBean coreMBean;

	/**
	 * Rows shown in the list; search() reloads them, including after save and delete.
	 */
	private List<UsuarioEmpresaAreaVO> usuarios;
	
	private String desPesquisa;
	
	private Usuario usuario;
	
	/**
	 * The list row the user picked; handleAlterarSenha navigates only when this is set.
	 */
	private UsuarioEmpresaAreaVO selecao; 

	private UsuarioPerfil perfil;
	
	/**
	 * Plain text from the edit form; save hashes it into perfil only when it is non-empty.
	 */
	private String novaSenha;
	
	private String confirmarSenha;
	
	/**
	 * In-memory group links of the edited user; they reach the database only through save.
	 */
	private List<UsuarioGrupo> gruposUsuario;
	/**
	 * Group chosen in the add-group dialog; null and 0 are both rejected by saveGrupoAcesso.
	 */
	private Integer idGrupoUsuario;
	/**
	 * Target of delete(); handleUploadAssinaturas also overwrites it with the key of lovUsuario,
	 * while initEdit uses a local variable of the same name and leaves this field untouched.
	 */
	private Integer idUsuario;
	/**
	 * Company used as the search filter, as the company to add in saveEmpresa, and as the company
	 * for signature uploads and user lookups; initAssinaturas defaults it to the logged-in user's
	 * company.
	 */
	private Integer idEmpresa;
	
	/**
	 * All companies after init; after adicionarEmpresa it holds only the companies not yet linked
	 * to the edited user.
	 */
	private List<Empresa> empresas;
	/**
	 * Company links of the edited user, but prepareSelecionarUsuario refills it with the user
	 * links of idEmpresa for the selection dialog.
	 */
	private List<UsuarioEmpresa> empresasUsuario;

	/**
	 * Groups still available to add, built by adicionarGrupo.
	 */
	private List<GrupoAcessoUsuario> gruposAcesso;

	private List<PoderConcedente> poderesConcedentes;
	private List<Rodovia> rodovias;
	
	/**
	 * Numeric status code, turned into TipoStatusUsuario by search(); null means no status filter.
	 */
	private Integer tipoStatus;
	private String tipoAcesso;

	/**
	 * Subtypes of the edited user: initEdit splits usuario.getSubTipo on ';' into this list and
	 * save joins it back.
	 */
	private List<String> subtiposUsuario;
	
	private List<Fornecedor> fornecedores;
	
	/**
	 * Selected user as a key/name pair; handleUploadAssinaturas casts the key to Integer.
	 */
	private KeyValue lovUsuario;
	
	/**
	 * 'A' makes an upload set the signature file name; any other value sets the initials (rubrica)
	 * file name.
	 */
	private Character tipoAssinatura;

	/**
	 * Row picked in the user selection dialog, copied to lovUsuario by internalSelectUsuario.
	 */
	private UsuarioEmpresa usuarioEmpresa;
	
	public List<UsuarioEmpresaAreaVO> getUsuarios() {
		return usuarios;
	}

	

	public String getDesPesquisa() {
		return desPesquisa;
	}



	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}



	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}



	public UsuarioEmpresaAreaVO getSelecao() {
		return selecao;
	}



	public void setSelecao(UsuarioEmpresaAreaVO selecao) {
		this.selecao = selecao;
	}



	public UsuarioPerfil getPerfil() {
		return perfil;
	}

	public void setPerfil(UsuarioPerfil perfil) {
		this.perfil = perfil;
	}



	public String getNovaSenha() {
		return novaSenha;
	}



	public void setNovaSenha(String novaSenha) {
		this.novaSenha = novaSenha;
	}



	public String getConfirmarSenha() {
		return confirmarSenha;
	}



	public void setConfirmarSenha(String confirmarSenha) {
		this.confirmarSenha = confirmarSenha;
	}



	public List<UsuarioGrupo> getGruposUsuario() {
		return gruposUsuario;
	}



	public void setGruposUsuario(List<UsuarioGrupo> gruposUsuario) {
		this.gruposUsuario = gruposUsuario;
	}

	public Integer getIdGrupoUsuario() {
		return idGrupoUsuario;
	}



	public void setIdGrupoUsuario(Integer idGrupoUsuario) {
		this.idGrupoUsuario = idGrupoUsuario;
	}
	
	

	public Integer getIdUsuario() {
		return idUsuario;
	}



	public void setIdUsuario(Integer idUsuario) {
		this.idUsuario = idUsuario;
	}



	public Integer getIdEmpresa() {
		return idEmpresa;
	}



	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}



	public List<Empresa> getEmpresas() {
		return empresas;
	}



	public void setEmpresas(List<Empresa> empresas) {
		this.empresas = empresas;
	}



	public List<GrupoAcessoUsuario> getGruposAcesso() {
		return gruposAcesso;
	}



	public void setGruposAcesso(List<GrupoAcessoUsuario> gruposAcesso) {
		this.gruposAcesso = gruposAcesso;
	}
	
	

	public List<UsuarioEmpresa> getEmpresasUsuario() {
		return empresasUsuario;
	}



	public void setEmpresasUsuario(List<UsuarioEmpresa> empresasUsuario) {
		this.empresasUsuario = empresasUsuario;
	}



	public List<PoderConcedente> getPoderesConcedentes() {
		return poderesConcedentes;
	}



	public void setPoderesConcedentes(List<PoderConcedente> poderesConcedentes) {
		this.poderesConcedentes = poderesConcedentes;
	}



	public List<Rodovia> getRodovias() {
		return rodovias;
	}



	public void setRodovias(List<Rodovia> rodovias) {
		this.rodovias = rodovias;
	}


	public Integer getTipoStatus() {
		return tipoStatus;
	}



	public void setTipoStatus(Integer tipoStatus) {
		this.tipoStatus = tipoStatus;
	}



	public String getTipoAcesso() {
		return tipoAcesso;
	}



	public void setTipoAcesso(String tipoAcesso) {
		this.tipoAcesso = tipoAcesso;
	}



	public List<String> getSubtiposUsuario() {
		return subtiposUsuario;
	}

	public void setSubtiposUsuario(List<String> subtiposUsuario) {
		this.subtiposUsuario = subtiposUsuario;
	}

	public List<Fornecedor> getFornecedores() {
		return fornecedores;
	}

	public void setFornecedores(List<Fornecedor> fornecedores) {
		this.fornecedores = fornecedores;
	}

	public KeyValue getLovUsuario() {
		return lovUsuario;
	}

	public void setLovUsuario(KeyValue lovUsuario) {
		this.lovUsuario = lovUsuario;
	}

	public Character getTipoAssinatura() {
		return tipoAssinatura;
	}

	public void setTipoAssinatura(Character tipoAssinatura) {
		this.tipoAssinatura = tipoAssinatura;
	}

	public UsuarioEmpresa getUsuarioEmpresa() {
		return usuarioEmpresa;
	}

	public void setUsuarioEmpresa(UsuarioEmpresa usuarioEmpresa) {
		this.usuarioEmpresa = usuarioEmpresa;
	}

	/**
	 * Reads the optional idUsuario request parameter and always loads the lookup lists first. With
	 * an id, it loads the user, profile, group links and company links from segurancaService.
	 * Without one, it starts from empty objects and blank password fields.
	 */
	public void initEdit() {
		logger.debug("Iniciando método edit...");
        // Obtendo variáveis da requisição
        Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
        
        Integer idUsuario = null;
        
        if(params.containsKey("idUsuario")){
        	idUsuario = Integer.valueOf(params.get("idUsuario"));
        }
        
		poderesConcedentes = cadastroService.findPoderConcedente(null);
		// Roads are limited to the logged-in user's company.
		rodovias = cadastroService.findRodovias(null, coreMBean.getEmpresaUser().getId().getIdEmpresa(), null);

        fornecedores = cadastroService.findFornecedores(null, null);
        
        if(idUsuario != null){
        	// Encontrando usuário...
	        try {
				usuario = segurancaService.getUsuarioById(idUsuario);
				perfil = segurancaService.getExtensaoPerfilByUsuario(idUsuario);
				gruposUsuario = segurancaService.findGrupoUsuariosByUsuario(idUsuario);
				empresasUsuario = segurancaService.findEmpresasByUsuario(idUsuario);
				
				// A stored subtype of "X;Y" becomes the list ["X", "Y"].
				if(usuario != null){
					if(usuario.getSubTipo() != null){
						String[] subs = usuario.getSubTipo().split(";");
						subtiposUsuario = new ArrayList<>(subs.length);
						
						for(String itemSub : subs){
							subtiposUsuario.add(itemSub);
						}
					} else {
						// An empty list makes save write an empty subtype string for a user that
						// had none.
						subtiposUsuario = new ArrayList<>();
					}
				}
				
			} catch (BusinessException bizExc) {
				// Returning here keeps whichever fields were loaded before the failing call.
				addErrorMessage(null, "Erro iniciando", bizExc);
				return;
			}
        } else {
        	// subtiposUsuario is not reset in this branch, so on a fresh bean it stays null and
        	// save leaves the subtype unset.
        	usuario = new Usuario();
        	perfil = new UsuarioPerfil();
        	gruposUsuario = new ArrayList<>();
        	gruposAcesso = new ArrayList<>();
        	empresasUsuario = new ArrayList<>();
        	novaSenha = "";
        	confirmarSenha = "";
        }

	}

	/**
	 * Prepares the signature screen: the company list, the logged-in user's company as the
	 * default, and signature as the default type.
	 */
	public void initAssinaturas() {
		logger.debug("Iniciando initAssinaturas()...");

		empresas = coreService.findEmpresas(null, null);
		
		idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		tipoAssinatura = 'A'; // Assinatura
	}
	
	
	/**
	 * Returns null to stay on the page after a validation error, a null hash, a null save result
	 * or the creation of a new user. After updating an existing user, it refreshes the list and
	 * redirects to it.
	 */
	public String save(){
		
		// A blank new password leaves the stored password untouched; only a non-empty one must
		// match the confirmation and is hashed.
		if(novaSenha != null && !novaSenha.isEmpty()){
			if(novaSenha== null){
				addErrorMessage(null, "Senha inválida",  "Informe a senha do usuário.");
				return null;
			} else if(confirmarSenha== null || ! novaSenha.equals(confirmarSenha)){
				addErrorMessage(null, "Senha inválida",  "A senha e a confirmação da senha não são iguais.");
				return null;
			}
			
			if(!novaSenha.equals("")){
				String senhaMD5 = MD5Utils.transformToMD5(novaSenha);
				// A null hash ends the save without adding a message.
				if(senhaMD5 == null){
					return null;
				}
				perfil.setSenha(senhaMD5);
			} else {
				perfil.setSenha(null);
			}
		}

		try {

			// While the inactive flag is set, each save stamps the current time and the acting
			// user's id as the inactivation data.
			if(perfil.isInativoFlag()){
				perfil.setDatHorInativacao(LocalDateTime.now());
				perfil.setIdUsuarioInativacao(coreMBean.getUsuario().getId());
			}
			
			if(perfil.getCpfCnpj() != null && !perfil.getCpfCnpj().isEmpty()) {
				// The digit count picks the check: "123.456.789-09" gives 11 digits and is checked
				// as a CPF, while "12.345.678/0001-95" gives 14 digits and is checked as a CNPJ.
				String numberCpfCnpj = RegExpUtil.onlyNumbers(perfil.getCpfCnpj());
				
				if(numberCpfCnpj.length() < 14){
					if (!CPFValidator.isValid(numberCpfCnpj)) {
						throw new BusinessException("CPF Inválido, informe um CPF válido para prosseguir.");
					}
				} else {
					if (!CNPJValidator.isValid(numberCpfCnpj)) {
						throw new BusinessException("CNPJ Inválido, informe um CNPJ válido para prosseguir.");
					}
				}
			}

			// Captured before the service call, so the branch after it reflects whether the user
			// was new on entry.
			Boolean newUser = usuario.getId() == null;

			if(subtiposUsuario != null){
				// Joins the list with ';', so ["X", "Y"] gives "X;Y" and an empty list gives "".
				StringBuilder subTipo = new StringBuilder();
				
				for(String item : subtiposUsuario){
					if(subTipo.length() > 0){
						subTipo.append(";");
					}
					subTipo.append(item);
				}
				usuario.setSubTipo(subTipo.toString());
			}
			
			// Persists the user, profile and both link lists together, passing the acting user's
			// id and the external IP.
			UsuarioSave savedUser = segurancaService.
					saveUsuario(usuario, perfil, gruposUsuario, empresasUsuario, coreMBean.getUsuario().getId(), getIPExterno() );
			
			if(savedUser != null){
				addFlashMessage("growl", "Salvando Usuário", "Usuário salvo com sucesso.");
				
				if(newUser){
					// Replaces the form's user with the saved one and stays on the page, so later
					// saves take the update path.
					usuario = savedUser.getUsuario();
					return null;
				}
			} else
				return null;
		}catch(BusinessException bizExc){
			addErrorMessage(null, "Erro salvando usuário", bizExc);
			return null;
		}
		
		// Reruns the current filters so the list is current after the redirect.
		search();
		
		return "/pages/seguranca/usuarios.xhtml?faces-redirect=true";
	}
	
	public String cancel(){
		return "/pages/seguranca/usuarios.xhtml?faces-redirect=true";
	}
	
	/**
	 * Deletes the user in the idUsuario field and refreshes the list; a null id only shows a
	 * message.
	 */
	public void delete(){
		logger.debug("Executando delete...");
		
		if(idUsuario == null){
			addErrorMessage(null, "Exclusão", "Usuário para exclusão não foi selecionado.");
			return;
		}
		
		try {
			segurancaService.deleteUsuario(idUsuario);
			search();
			addInfoMessage(null, "Exclusão", "Usuário foi excluído com sucesso.");
		}catch(BusinessException bizExc){
			addErrorMessage(null, "Erro excluindo", bizExc);
		}
	}
	
	public void search(){
		try {
			// A null tipoStatus searches without a status filter; otherwise fromCode converts the
			// code.
			TipoStatusUsuario status = null;
			if (tipoStatus != null)
				status = TipoStatusUsuario.fromCode(tipoStatus);
				
			usuarios = segurancaService.findUsuariosEmpresaAreas(idEmpresa, desPesquisa, tipoAcesso, status);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Buscar usuário", bizExc);
		}
	}
	
	/**
	 * Loads the company list when the bean is created for the view.
	 */
	@PostConstruct
	public void init() {
		logger.debug("Iniciando UsuarioMBean...");
		try {
			empresas =  coreService.findEmpresas(null, null);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro Empresas", bizExc);
		}
	}

	/**
	 * Reloads all access groups, then removes those the user already has by comparing each group
	 * id with the link's idGrupoUsuario. It loops backwards so a removal does not skip the next
	 * entry; for example, available [1, 2, 3] with the user holding 2 gives [1, 3].
	 */
	public void adicionarGrupo(){
		
		try {
			gruposAcesso = segurancaService.findGruposAcessoUsuarios(null, null);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro grupos", bizExc );
			return;
		}
		
		for(UsuarioGrupo grupoUsuario : gruposUsuario){
			for(int idxGrp = gruposAcesso.size() - 1; idxGrp >= 0; idxGrp--){
				if(gruposAcesso.get(idxGrp).getId().equals(grupoUsuario.getId().getIdGrupoUsuario())){
					gruposAcesso.remove(idxGrp);
				}
			}
		}
		
		// An empty result means every group is already linked, and an error message is shown
		// instead of a list.
		if(gruposAcesso == null || gruposAcesso.isEmpty()){
			addErrorMessage(null, "Grupo vazio", "Não há grupos de acesso à adicionar para este usuário.");
		} else {
			logger.debug("gruposAcesso.size="+gruposAcesso.size());
		}

	}

	/**
	 * Same filtering as adicionarGrupo, applied to companies: it reloads all companies and drops
	 * those already in empresasUsuario.
	 */
	public void adicionarEmpresa(){
		
		try {
			empresas = coreService.findEmpresas(null, null);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro Empresas", bizExc );
			return;
		}
		
		for(UsuarioEmpresa iteEmpUsr : empresasUsuario){
			for(int idxEmp = empresas.size() - 1; idxEmp >= 0; idxEmp--){
				if(empresas.get(idxEmp).getId().equals(iteEmpUsr.getId().getIdEmpresa())){
					empresas.remove(idxEmp);
				}
			}
		}
		
		if(empresas == null || empresas.isEmpty()){
			addErrorMessage(null, "Empresas vazio", "Não há empresas à adicionar para este usuário.");
		} else {
			logger.debug("Empresas.size="+empresas.size());
		}
	}
	
	/**
	 * Builds a group link from idGrupoUsuario and the group loaded from the service, and appends
	 * it in memory only; save persists it.
	 */
	public void saveGrupoAcesso(){
		
		if(idGrupoUsuario == null || idGrupoUsuario.equals(0)){
			addErrorMessage("addGrupoForm", "Grupo inválido", "Grupo de usuário inválido ou não informado corretamente.");
			return;
		}
		
		try {
			UsuarioGrupo usrGrp = new UsuarioGrupo();
			usrGrp.getId().setIdGrupoUsuario(idGrupoUsuario);
			usrGrp.setGrupoAcesso(segurancaService.getGrupoAcessoUsuarioById(idGrupoUsuario));
			gruposUsuario.add(usrGrp);
		} catch (BusinessException bizExc) {
			addErrorMessage("addGrupoForm", "Erro salvando grupo", bizExc);
		}
	}

	/**
	 * Builds a company link from idEmpresa and the loaded company, and appends it in memory only;
	 * save persists it.
	 */
	public void saveEmpresa(){
		
		if(idEmpresa == null || idEmpresa.equals(0)){
			addErrorMessage("addEmpresaForm", "Empresa inválida", "Empresa inválida ou não informado corretamente.");
			return;
		}
		
		try {
			UsuarioEmpresa empUser = new UsuarioEmpresa();
			empUser.getId().setIdEmpresa(idEmpresa);
			empUser.setEmpresa(coreService.getEmpresaById(idEmpresa));
			empresasUsuario.add(empUser);
		} catch (BusinessException bizExc) {
			addErrorMessage("addEmpresaForm", "Erro salvando Empresa", bizExc);
		}
	}
	
	/**
	 * Reads idGrupo from the request and removes the first matching link, scanning from the end.
	 * The break stops after one removal.
	 */
	public void removeGrupo(){

		FacesContext ctx = FacesContext.getCurrentInstance();
        // Obtendo variáveis da requisição
        Map<String, String> params = ctx.getExternalContext().getRequestParameterMap();
        
        Integer idGrupo = Integer.valueOf(params.get("idGrupo"));
        
		logger.debug("Removendo grupo={}", idGrupo);

		if(idGrupo != null){
			for(int i = gruposUsuario.size() - 1; i >= 0; i--){
				if(gruposUsuario.get(i).getId().getIdGrupoUsuario().equals(idGrupo)){
					gruposUsuario.remove(i);
					break;						
				}
			}
		}
	}

	/**
	 * Same as removeGrupo for company links, keyed by the idEmpresa request parameter; the local
	 * variable shadows the field.
	 */
	public void removeEmpresa(){

		FacesContext ctx = FacesContext.getCurrentInstance();
        // Obtendo variáveis da requisição
        Map<String, String> params = ctx.getExternalContext().getRequestParameterMap();
        
        Integer idEmpresa = Integer.valueOf(params.get("idEmpresa"));
        
		logger.debug("Removendo Empresa={}", idEmpresa);

		if(idEmpresa != null){
			for(int i = empresasUsuario.size() - 1; i >= 0; i--){
				if(empresasUsuario.get(i).getId().getIdEmpresa().equals(idEmpresa)){
					empresasUsuario.remove(i);
					break;						
				}
			}
		}
	}

	/**
	 * Redirects to the password page only when a row is selected; otherwise it stays on the page.
	 */
	public String handleAlterarSenha(){
		logger.debug("Inciando handleAlterarSenha...");

		if(selecao == null)
			return null;
		
		return "/pages/alterarSenha.faces?faces-redirect=true";
	}
	
	/**
	 * The checks run in order: company and user set, repository path configured, existing and
	 * writable, then the SEG/USR subfolder created if needed and writable. The user must also be
	 * linked to the company. The file name is recorded on that link and saved before the bytes are
	 * written.
	 */
	public void handleUploadAssinaturas(FileUploadEvent event){
		
		if(idEmpresa == null){
			addErrorMessage(null, "Assinaturas", "Empresa não informada.");
			return;
		}
		
		if(lovUsuario == null){
			addErrorMessage(null, "Assinaturas", "Usuário não informado.");
			return;
		}

		String repoPath = coreService.getRepoPath(idEmpresa);
		
		if(repoPath != null && ! repoPath.trim().equals("")){
			File filePath = new File(repoPath);

			if(! filePath.exists()){
				addErrorMessage(null, "Assinaturas", "O diretório de uso default não existe ou está indisponível.");
				return;
			}
			
			if(! filePath.canWrite()){
				addErrorMessage(null, "Assinaturas", "O path para uso default está protegido contra escrita.");
				return;
			}
		} else {
			addErrorMessage(null, "Assinaturas", "Informe um path para uso do sistema, antes de prosseguir.");
			return;
		}
		
		File dirImg = new File(repoPath + File.separator + "SEG" + File.separator + "USR");
		
		if(! dirImg.exists()){
			if(! dirImg.mkdirs()){
				addErrorMessage(null, "Erro assinatura", "Não foi possível criar o path para uso das imagens.");
				return;
			}
		}
		
		if(! dirImg.canWrite()){
			addErrorMessage(null, "Erro assinatura", "O path para uso das imagens está protegido contra escrita.");
			return;
		}

		UploadedFile uploadFile = event.getFile();
		
		try {
			// The selected user becomes idUsuario, which is used for both the link lookup and the
			// file name.
			idUsuario = (Integer) lovUsuario.getKey();

			UsuarioEmpresa userEmp = 
					segurancaService.getUsuarioEmpresaById(idEmpresa, idUsuario);
			
			if(userEmp == null){
				addErrorMessage(null, "Assinaturas", "Usuário não está associado com a empresa selecionada.");
				return;
			}
			
			String extension = FilenameUtils.getExtension(uploadFile.getFileName());
			String uploadFileName = uploadFile.getFileName() + "." + extension;

			// The hashed text is the user id, the company id and uploadFileName joined by colons;
			// for user 7 and company 3 it starts with "7:3:".
			StringBuilder baseHash = new StringBuilder();
			baseHash.append(idUsuario).append(":");
			baseHash.append(idEmpresa).append(":");
			baseHash.append(uploadFileName);

			// A type 5 UUID is name-based, so the same user, company and file name always give the
			// same UUID. REPLACE_EXISTING then overwrites the earlier file rather than adding a
			// new one.
			UUID uuid = UUIDGenerator.
					generateType5UUID("signatures.example", baseHash.toString());

			String fileName = uuid + "." +  extension;
			
			// exibirUploadImagem checks that tipoAssinatura is set before the upload is shown.
			if(tipoAssinatura.equals('A')){
				userEmp.setUuidAssinatura(fileName);
			} else {
				userEmp.setUuidRubrica(fileName);
			}
			
			segurancaService.saveUsuarioEmpresa(userEmp);
			
			// try-with-resources closes the upload stream even when the copy fails; an IOException
			// is reported as an error message after the link was already saved.
			try (InputStream uploadStream = uploadFile.getInputStream()) {
				Files.copy(uploadStream, 
						new File(dirImg.getAbsolutePath() + File.separator + fileName).toPath(), 
						StandardCopyOption.REPLACE_EXISTING);
			}
			
			addFlashMessage(null, "Assinatura", "Anexo de Assinatura/Rubrica incluído com sucesso.");
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro salvando", bizExc);
			logger.error("bizExc", bizExc);
		} catch (IOException e) {
			addErrorMessage(null, "Erro assinatura", e.getMessage());
			logger.error("IOException", e);
		}
	}
  
	/**
	 * Loads every user of idEmpresa on each call and keeps those whose name contains the token,
	 * ignoring case. It skips pairs already in the result by KeyValue equality. It returns null
	 * when no company is set or the lookup fails.
	 */
	public List<KeyValue> completeUsuario(String searchToken){
		if(idEmpresa == null){
			addErrorMessage(null, "Erro",  "Empresa não selecionada.");
			return null;
		}

		try {
			List<KeyValue> result = new ArrayList<>();
			List<UsuarioEmpresa> usuariosEmpresa = segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, false);
			
			for(UsuarioEmpresa usuarioEpresa : usuariosEmpresa){
				Usuario user = usuarioEpresa.getUsuario();
				KeyValue userCache = new KeyValue(user.getId(), user.getNome());
				if(user.getNome().toUpperCase().indexOf(searchToken.toUpperCase()) != -1 && ! result.contains(userCache))
					result.add(new KeyValue(user.getId(), user.getNome()));
			}
			
			return result;
		} catch (BusinessException bizExc) {
			logger.debug("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando usuario.",  bizExc);
			return null;
		}
	}

	/**
	 * Clears any earlier dialog selection and fills empresasUsuario with the user links of
	 * idEmpresa for the picker.
	 */
	public void prepareSelecionarUsuario(){
		logger.debug("prepareSelecionarUsuario...");

		if(idEmpresa == null){
			addErrorMessage(null, "Erro",  "Empresa não selecionada.");
			return;
		}
		
		usuarioEmpresa = null;
		empresasUsuario = segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, false);
	}
	
	/**
	 * Shows an error in the dialog's message area when nothing was picked; otherwise it delegates
	 * to internalSelectUsuario.
	 */
	public void handleSelectUsuario(){
		logger.debug("handleSelectUsuario...");
		
		if(usuarioEmpresa == null){
			addErrorMessage("msgSelecionarUsuario", "Erro",  "Usuário não selecionada.");
			return;
		}
		
		internalSelectUsuario();
	}

	/**
	 * Copies the picked user's id and name into lovUsuario; it does nothing when no row is picked.
	 */
	public void internalSelectUsuario(){
		logger.debug("internalSelectUsuario...");
		
		if(usuarioEmpresa == null)
			return;
		
		lovUsuario = new KeyValue(usuarioEmpresa.getUsuario().getId(), usuarioEmpresa.getUsuario().getNome());
	}

	/**
	 * Returns true only when the company, user and signature type are all set; the first missing
	 * one adds its own error message.
	 */
	public boolean exibirUploadImagem(){
		
		logger.debug("exibirUploadImagem...");
		
		if(idEmpresa == null){
			addErrorMessage(null, "Erro",  "Empresa não selecionada.");
			return false;
		}

		if(lovUsuario == null){
			addErrorMessage(null, "Erro",  "Usuário não selecionado.");
			return false;
		}
		
		if(tipoAssinatura == null){
			addErrorMessage(null, "Erro",  "Tipo assinatura não selecionada.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only writes a debug log entry.
	 */
	public void saveAssinaturaDigital(){
		logger.debug("saveAssinaturaDigital...");
	}
	
	/**
	 * Only writes a debug log entry.
	 */
	public void cancelarAssinaturaDigital(){
		logger.debug("cancelarAssinaturaDigital...");
	}
}
