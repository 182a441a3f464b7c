/*
 * Backs the meeting-record edit page. initEdit reads idEmpresa and idRegistro from the request and
 * loads the lookup lists. It then loads either the stored record, with its participants,
 * attachments and responsible-person caches, or a new record. save persists the record and
 * redirects back with both ids so that initEdit reloads it. Participant dialogs run in order: a
 * prepare method clears the shared form fields, a search handler filters the cached responsibles
 * into usuarios or usuariosSetor, and an add method turns the selection into participant rows.
 * Attachments are stored through the GED service and linked to the record, and after each change
 * the lists are reread from the relations service.
 */
package br.com.galmetec.gesconsys.actions.reuniao;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniao;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniaoAnexo;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniaoParticipante;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.RelacaoInstitucionalService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.ExclusaoLote;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.SelecaoAnexos;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("registroReuniaoMBean")
@ViewScoped
public class RegistroReuniaoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -6537270447487807215L;

	/**
	 * Instance field rather than static, so it sits in the bean's serializable state.
	 */
	private Logger logger = LoggerFactory.getLogger(RegistroReuniaoMBean.class);

	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private CoreService coreService;

	@Autowired
	private RelacaoInstitucionalService relacaoInstitucionalService;

	@Autowired
	private SegurancaService segurancaService;
	
	@Autowired
	private CoreMBean coreMBean;
	
	@Autowired
	private GedService gedService;
	
	@Autowired
	private AtaReuniaoExport ataReuniaoExport;
	
	/**
	 * Record being edited. initEdit creates a new one with only idEmpresa set when no idRegistro
	 * is given, so idRegistro stays empty until save has run.
	 */
	private RegistroReuniao registro;
	
	private List<RegistroReuniao> registros;
	
	/**
	 * Company the page works on. It comes from the request parameter, or else from the logged-in
	 * user's company.
	 */
	private Integer idEmpresa;
	
	private Integer idRegistro;
	
	/**
	 * Repository root for the current company. getPathFileUploadAnexo builds file paths under it
	 * and returns null while it is unset.
	 */
	private String resourcePath;
	
	private List<Empresa> empresas;
	
	private List<EmpresaArea> areas;
	
	private List<EntidadeDTO> entidades;
	
	/**
	 * Shared list: initEdit and handleSelectEmpresa fill it with every user of the company, while
	 * prepareAddParticipante and handleSearchUsuariosByArea reuse it for the area responsibles
	 * shown in the collaborator dialog.
	 */
	private List<Usuario> usuarios;
	
	private Usuario usuarioSelecionado;
	
	private String filtroUsuarios;
	
	private List<Usuario> usuarioList;
	
	/**
	 * Attachment currently selected or just uploaded, used by removeAnexo and as the fallback for
	 * getPathFileUploadAnexo.
	 */
	private RegistroReuniaoAnexo anexo;
	
	private List<RegistroReuniaoAnexo> anexos;

	/** Seleção (checkboxes) dos anexos da tabela. */
	private final SelecaoAnexos selecaoAnexos = new SelecaoAnexos();
	
	private RegistroReuniaoParticipante participante;
	
	/**
	 * Participants of the loaded record. The add methods append to it, and the edit and delete
	 * methods replace it with a fresh query.
	 */
	private List<RegistroReuniaoParticipante> participantes;
	
	private Usuario usuario;
	
	/**
	 * Users responsible for each area, keyed by area id. It is loaded only in initEdit and only
	 * when an existing record is opened.
	 */
	private Map<Integer, List<Usuario>> responsaveisAreaCache;
	
	private List<Integer> areasSelecionadas;
	
	private List<Usuario> responsaveisSelecionados;
	
	/**
	 * Responsible persons of each sector, keyed by sector id, for the entity linked to the record.
	 * It is reloaded by initEdit and prepareAddParticipante.
	 */
	private Map<Integer, List<SetorEntidadeResponsavel>> responsaveisSetorCache;
	
	private List<Integer> setoresSelecionadas;
	
	private List<SetorEntidade> setores;
	
	private List<SetorEntidadeResponsavel> responsaveisSetorSelecionados;
	
	private List<SetorEntidadeResponsavel> usuariosSetor;
	
	private String nome;
	
	private String email;

	private String descricaoArea;
	
	private String cargo;
	
	private String nomeEmpresa;
	
	/**
	 * Checkbox state for the declaration. save refuses to persist while it is false, and initEdit
	 * sets it when the stored record has declaracao 1.
	 */
	private boolean declaracao;
	
	/**
	 * Pairs a user id (key) with an area id (value) for each responsible met in the last area
	 * search. addParticipanteColaborador reads these pairs to find a participant's area
	 * description.
	 */
	private List<KeyValue> idsArea;
	
	/**
	 * Set by exportAta. It stays null, or keeps its previous content, when the export returns no
	 * bytes.
	 */
	private StreamedContent downloadFile;

	

 	public RegistroReuniao getRegistro() {
		return registro;
	}

	public void setRegistro(RegistroReuniao registro) {
		this.registro = registro;
	}

	public List<RegistroReuniao> getRegistros() {
		return registros;
	}

	public void setRegistros(List<RegistroReuniao> registros) {
		this.registros = registros;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdRegistro() {
		return idRegistro;
	}

	public void setIdRegistro(Integer idRegistro) {
		this.idRegistro = idRegistro;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public List<Empresa> getEmpresas() {
		return empresas;
	}

	public void setEmpresas(List<Empresa> empresas) {
		this.empresas = empresas;
	}

	public List<EmpresaArea> getAreas() {
		return areas;
	}

	public void setAreas(List<EmpresaArea> areas) {
		this.areas = areas;
	}

	public List<EntidadeDTO> getEntidades() {
		return entidades;
	}

	public void setEntidades(List<EntidadeDTO> entidades) {
		this.entidades = entidades;
	}

	public List<Usuario> getUsuarios() {
		return usuarios;
	}

	public void setUsuarios(List<Usuario> usuarios) {
		this.usuarios = usuarios;
	}

	public Usuario getUsuarioSelecionado() {
		return usuarioSelecionado;
	}

	public void setUsuarioSelecionado(Usuario usuarioSelecionado) {
		this.usuarioSelecionado = usuarioSelecionado;
	}

	public String getFiltroUsuarios() {
		return filtroUsuarios;
	}

	public void setFiltroUsuarios(String filtroUsuarios) {
		this.filtroUsuarios = filtroUsuarios;
	}

	public List<Usuario> getUsuarioList() {
		return usuarioList;
	}

	public void setUsuarioList(List<Usuario> usuarioList) {
		this.usuarioList = usuarioList;
	}

	public RegistroReuniaoAnexo getAnexo() {
		return anexo;
	}

	public void setAnexo(RegistroReuniaoAnexo anexo) {
		this.anexo = anexo;
	}

	public List<RegistroReuniaoAnexo> getAnexos() {
		return anexos;
	}

	public SelecaoAnexos getSelecaoAnexos() {
		return selecaoAnexos;
	}

	/** Anexos disponíveis para download. */
	public List<Anexo> getAnexosDownload() {
		// The row list is handed over together with a mapper from each row to its Anexo.
		return SelecaoAnexos.baixaveis(anexos, RegistroReuniaoAnexo::getAnexo);
	}

	public void setAnexos(List<RegistroReuniaoAnexo> anexos) {
		this.anexos = anexos;
	}

	public RegistroReuniaoParticipante getParticipante() {
		return participante;
	}

	public void setParticipante(RegistroReuniaoParticipante participante) {
		this.participante = participante;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public List<RegistroReuniaoParticipante> getParticipantes() {
		return participantes;
	}

	public void setParticipantes(List<RegistroReuniaoParticipante> participantes) {
		this.participantes = participantes;
	}

	public boolean isDeclaracao() {
		return declaracao;
	}

	public void setDeclaracao(boolean declaracao) {
		this.declaracao = declaracao;
	}

	public Map<Integer, List<Usuario>> getResponsaveisAreaCache() {
		return responsaveisAreaCache;
	}

	public void setResponsaveisAreaCache(Map<Integer, List<Usuario>> responsaveisAreaCache) {
		this.responsaveisAreaCache = responsaveisAreaCache;
	}

	public List<Integer> getAreasSelecionadas() {
		return areasSelecionadas;
	}

	public void setAreasSelecionadas(List<Integer> areasSelecionadas) {
		this.areasSelecionadas = areasSelecionadas;
	}

	public List<Usuario> getResponsaveisSelecionados() {
		return responsaveisSelecionados;
	}

	public void setResponsaveisSelecionados(List<Usuario> responsaveisSelecionados) {
		this.responsaveisSelecionados = responsaveisSelecionados;
	}

	public Map<Integer, List<SetorEntidadeResponsavel>> getResponsaveisSetorCache() {
		return responsaveisSetorCache;
	}

	public void setResponsaveisSetorCache(Map<Integer, List<SetorEntidadeResponsavel>> responsaveisSetorCache) {
		this.responsaveisSetorCache = responsaveisSetorCache;
	}

	public List<Integer> getSetoresSelecionadas() {
		return setoresSelecionadas;
	}

	public void setSetoresSelecionadas(List<Integer> setoresSelecionadas) {
		this.setoresSelecionadas = setoresSelecionadas;
	}

	public List<SetorEntidade> getSetores() {
		return setores;
	}

	public void setSetores(List<SetorEntidade> setores) {
		this.setores = setores;
	}

	public List<SetorEntidadeResponsavel> getResponsaveisSetorSelecionados() {
		return responsaveisSetorSelecionados;
	}

	public void setResponsaveisSetorSelecionados(List<SetorEntidadeResponsavel> responsaveisSetorSelecionados) {
		this.responsaveisSetorSelecionados = responsaveisSetorSelecionados;
	}

	public List<SetorEntidadeResponsavel> getUsuariosSetor() {
		return usuariosSetor;
	}

	public void setUsuariosSetor(List<SetorEntidadeResponsavel> usuariosSetor) {
		this.usuariosSetor = usuariosSetor;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getEmail() {
		return email;
	}

	public String getDescricaoArea() {
		return descricaoArea;
	}

	public void setDescricaoArea(String descricaoArea) {
		this.descricaoArea = descricaoArea;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCargo() {
		return cargo;
	}

	public void setCargo(String cargo) {
		this.cargo = cargo;
	}
	
	public String getNomeEmpresa() {
		return nomeEmpresa;
	}

	public void setNomeEmpresa(String nomeEmpresa) {
		this.nomeEmpresa = nomeEmpresa;
	}

	public List<KeyValue> getIdsArea() {
		return idsArea;
	}

	public void setIdsArea(List<KeyValue> idsArea) {
		this.idsArea = idsArea;
	}

	public StreamedContent getDownloadFile() {
		return downloadFile;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando registroReuniaoMBean...");
	}

	/**
	 * Runs when the edit page is loaded. Request parameters decide between editing a stored record
	 * and creating a new one, and the company falls back to the user's own when absent.
	 */
	public void initEdit() {
		logger.debug("Inicializando initEdit registroReuniao...");

		Map<String, String> params = 
				FacesContext.getCurrentInstance().getExternalContext()
				.getRequestParameterMap();
		
		// Both ids are cleared first, so a value left from an earlier call on this bean cannot
		// survive when the request omits the parameter.
		idRegistro = null;
		idEmpresa = null;

		if (params.containsKey("idRegistro")) {
			idRegistro = Integer.valueOf(params.get("idRegistro"));
		}

		if (params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}

		if (idEmpresa == null) {
			// Example: a request with only idRegistro=17 edits record 17 of the logged-in user's
			// company.
			idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa(); 
		}
		
		empresas = coreService.findEmpresas(null, null);
		
		try {
			List<UsuarioEmpresa> usrEmp = new ArrayList<>();
	    	// The repository path is read before the lookups so that attachment paths can be
	    	// resolved on the page.
	    	resourcePath = coreService.getRepoPath(idEmpresa);
	        
			if (idEmpresa != null) {
				areas = cadastroService.findAreasByEmpresa(idEmpresa, false);
				entidades = cadastroService.findEntidadesByEmpresa(idEmpresa, null);
				usrEmp = segurancaService.findUsuariosByEmpresa(idEmpresa, null, 
					null, null, false);
				// Company users are unwrapped from their UsuarioEmpresa links. A null service
				// result leaves an empty list instead of failing.
				usuarios = new ArrayList<Usuario>();
				usuariosSetor = new ArrayList<>();
				
				if(usrEmp != null) {
					for(UsuarioEmpresa usr : usrEmp) {
						usuarios.add(usr.getUsuario());
					}
				}
			}

			if (idRegistro != null) {
				registro = relacaoInstitucionalService.getRegistroReuniaoById(idEmpresa, idRegistro);
				participantes = relacaoInstitucionalService.findParticipantesReuniao(idEmpresa, idRegistro);
				// The area-responsibles cache is loaded only here, so the area search in the
				// collaborator dialog finds nothing for a record that has not been reloaded after
				// its first save.
				responsaveisAreaCache = cadastroService.findResponsaveisArea(idEmpresa);
				
				// Sector data exists only when the record is tied to an entity, and the sector
				// dialog depends on it.
				if (registro.getIdEntidade() != null) {
		            responsaveisSetorCache = cadastroService.findResponsaveisSetor(registro.getIdEntidade());
		            setores = cadastroService.findSetoresByEntidade(registro.getIdEntidade());
				}
				
				anexos = relacaoInstitucionalService.findAnexosReuniao(registro.getId().getIdEmpresa(),
						registro.getId().getIdRegistro());
				
				if(registro.getDeclaracao() == 1) {
					declaracao = true;
				}
			} else {
				registro = new RegistroReuniao();
				// A new record only carries the company id. The rest is filled by the form, and
				// the generated idRegistro arrives through save.
				registro.getId().setIdEmpresa(idEmpresa);
				
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	// CONTROLES GENERICOS ---------------------------------------------------
	
	public String save() {
		logger.debug("Salvando Registro Reunião...");
		
		try {
			// Fills the company id when the record has none yet, using the id resolved in
			// initEdit.
			if(registro.getId().getIdEmpresa() == null) {
				registro.getId().setIdEmpresa(idEmpresa);
			}
			
			// An unchecked declaration blocks the save. An error message is shown and an empty
			// outcome is returned instead of the redirect.
			if(declaracao == false) {
				addErrorMessage(null, "Erro", "A declaração não foi selecionado."); 
				return "";
			} else {
				registro.setDeclaracao(1);
			}
			
			// Status 1 is the default for a record that has none, for example a new one. An
			// existing status is kept.
			if(registro.getStatus() == null) {
				registro.setStatus(1);
			}
			
			relacaoInstitucionalService.saveRegistroReuniao(registro, 
				coreMBean.getUsuario().getLogin());

			addFlashMessage("growl", "Salvando registro de reunião.", 
				"Registro de reunião salvo com sucesso.");
			
			// Example: company 3 and record 17 give
			// registroReuniaoEdit.faces?faces-redirect=true&idEmpresa=3&idRegistro=17, and
			// initEdit then reloads the saved record from those parameters.
			return String.format("/pages/relacoes/registroReuniaoEdit.faces?" +
				"faces-redirect=true&idEmpresa=%d&idRegistro=%d", 
				registro.getId().getIdEmpresa(), 
				registro.getId().getIdRegistro()); 
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
			// Returning null keeps the current view, so the error message stays visible.
			return null;
		}
	}
	
	public String cancel() {
		logger.debug("Cancelado o registro de uma reunião...");
		return "/pages/relacoes/consultaReunioes.faces?faces-redirect=true";
	}

	/**
	 * Reloads areas, entities and users for the company now set on the record. Unlike initEdit, it
	 * leaves resourcePath, usuariosSetor and the responsible caches as they were.
	 */
	public void handleSelectEmpresa() {
		if (registro == null) {
			return;
		}
		
		try {
			if(registro.getId().getIdEmpresa() != null) {
				List<UsuarioEmpresa> usrEmp = new ArrayList<>();
				areas = cadastroService.findAreasByEmpresa(registro.getId().getIdEmpresa(), false);
				entidades = cadastroService.findEntidadesByEmpresa(registro.getId().getIdEmpresa(), null);
				usrEmp = segurancaService.findUsuariosByEmpresa(registro.getId().getIdEmpresa(), null, 
					null, null, false);
				usuarios = new ArrayList<Usuario>();
				
				if(usrEmp != null) {
					for(UsuarioEmpresa usr : usrEmp) {
						usuarios.add(usr.getUsuario());
					}
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Seleção empresa", bizExc);
		}
	}
	
	// CONTROLES DO DIÁLOGO Usuário Responsável ---------------------------------------------------
	public void prepareAddUsuario() {
		logger.debug("Buscando usuários...");
		filtroUsuarios = null;
		usuarioList = null;
		usuarioSelecionado = null;
	}
	
	/**
	 * Rebuilds the dialog's user list from all company users. A null filter lets every user
	 * through; otherwise a user is kept when the filter occurs in its name, case-insensitive.
	 */
	public void handleSearchUsuarios() {
		logger.debug("Buscando usuários...");
		usuarioList = null;
		usuarioList = new ArrayList<Usuario>();
		
		for(Usuario usr : findUsuariosEmpresa()) {
			// The contains checks skip duplicates. With a null filter the second branch is reached
			// only for a user already in the list, where the same check stops it before the filter
			// is read.
			if(usuarioList.contains(usr) == false && filtroUsuarios == null) {
				usuarioList.add(usr);
			} else if(usuarioList.contains(usr) == false 
					&& usr.getNome().toUpperCase().indexOf(filtroUsuarios.toUpperCase()) != -1) {
				usuarioList.add(usr);
			}
		}
		
		// Sorts by name. A pair where either name is null compares as equal, so such users keep
		// their relative order.
		Collections.sort(usuarioList, new Comparator<Usuario>() {
			@Override
			public int compare(Usuario usr1, Usuario usr2) {
				int cmp = 0;
				
				if (usr1.getNome() != null && usr2.getNome() != null) {
					cmp = usr1.getNome().compareTo(usr2.getNome());
				}
				
				return cmp;
			}
		});
	}
	
	/**
	 * Queries the service on every call with the page's idEmpresa, not the company on the record,
	 * and returns the plain Usuario objects.
	 */
	private List<Usuario> findUsuariosEmpresa() {
		List<Usuario> lista = new ArrayList<Usuario>();
		List<UsuarioEmpresa> usrEmp = segurancaService.findUsuariosByEmpresa(idEmpresa, null, 
			null, null, false);
		
		if(usrEmp != null) {
			for(UsuarioEmpresa usr : usrEmp) {
				lista.add(usr.getUsuario());
			}
		}
		
		return lista;
	}
	
	/**
	 * Copies the chosen user onto the record as its responsible, both as an object and as an id.
	 * Nothing is persisted until save runs.
	 */
	public void addUsuario() {
		logger.debug("Adicioando usuário...");

		if(this.usuarioSelecionado == null) {
			addErrorMessage("msgAddUsr", "Erro", 
					"Usuário não foi selecionado.");
			return;
		}

		try {
			registro.setUsuario(usuarioSelecionado);
			registro.setIdUsuario(usuarioSelecionado.getId());
			filtroUsuarios = null;
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Adicionando Usuário", bizExc);
		}
	}
	
	// controles de anexos
	public void handleUploadAnexo(FileUploadEvent event) {

		logger.debug("Efetuando upload Anexo, arquivo = " + event.getFile().getFileName());
		this.anexo = new RegistroReuniaoAnexo();
		this.anexo.getId().setIdRegistro(registro.getId().getIdRegistro());
		this.anexo.getId().setIdEmpresa(registro.getId().getIdEmpresa());

		UploadedFile file = event.getFile();
		// try-with-resources closes the upload stream even when the GED call or the link save
		// fails.
		try (InputStream istream = file.getInputStream()){
			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(),
				file.getContentType(), file.getSize(), istream);
			
			// The file goes into the relations module's "Arquivos" repository, filed under the
			// record's area and stamped with the current user and time.
			Anexo anexo = gedService.createAnexo(this.anexo.getId().getIdEmpresa(), 
				TipoModulo.RELACOES_INSTITUCIONAIS.getSigla(), "Arquivos", null, 
				"Relações Institucionais\\Reuniões\\Anexos", null, 
				registro.getIdArea(), fileInfo, coreMBean.getUsuario().getId(),
				LocalDateTime.now(), null, null);

			// The new GED id is copied to the link row before it is saved, because the link refers
			// to the attachment by that id.
			this.anexo.setIdAnexo(anexo.getId().getIdAnexo());
			this.anexo.setAnexo(anexo);
			
			relacaoInstitucionalService.saveAnexoReuniao(this.anexo, 
				coreMBean.getUsuario().getId());
			
			// The list is reread after the save so that the table shows the service's state,
			// including ids assigned there.
			anexos = relacaoInstitucionalService.findAnexosReuniao(registro.getId().getIdEmpresa(),
					registro.getId().getIdRegistro());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
	}

	public void viewUploadedFileAnexo(RegistroReuniaoAnexo anexo) {
		logger.debug("Executando viewUploadedFileAnexo()...");
		this.anexo = anexo;
	}

	/**
	 * Builds the repository path of an attachment file. The argument is used when given, otherwise
	 * the selected anexo. Null is returned without a repository path or without an id on the row.
	 */
	public String getPathFileUploadAnexo(RegistroReuniaoAnexo registroAnexo) {
		if (resourcePath == null) {
			return null;
		} else {
			RegistroReuniaoAnexo anexo = null;
			
			if (registroAnexo != null) {
				anexo = registroAnexo;
			} else {
				anexo = this.anexo;
			}
			
			if (anexo.getId() == null) {
				return null;
			}

			StringBuilder outputPath = new StringBuilder();
			outputPath.append(resourcePath).append(File.separator);
			outputPath.append(TipoModulo.RELACOES_INSTITUCIONAIS.getSigla())
					.append(File.separator);
			// Year and month come from the row's registration time, which must be set. The year is
			// padded to 4 digits and the month to 2, so month 3 becomes 03.
			LocalDateTime dataRepo = anexo.getDatHorCadastro();
			outputPath.append(String.format("%04d", dataRepo.getYear())).append(File.separator);
			outputPath.append(String.format("%02d", dataRepo.getMonthValue())).append(File.separator);
			// The sequence number is that of the current record, not one read from the row.
			// Example: record 7, attachment 42 and extension PDF give RLI-0007_A-42.pdf under the
			// year and month folders.
			outputPath.append("RLI-").append(String.format("%04d", this.registro.getId().getIdRegistro()));
			outputPath.append("_").append("A-").append(anexo.getIdAnexo());
			// GEDPATH/REPO/RLI/ANO/MES/RLI-9999_A-9999.ext
			outputPath.append(".");
			outputPath.append(anexo.getAnexo().getExtensao().toLowerCase());

			// Backslashes become forward slashes, so the result can be used as a web path.
			return outputPath.toString().replace("\\", "/");
		}
	}

	public void prepareRemoveAnexo() {
		logger.debug("Executando prepareRemoveAnexo()...");
		if (anexo == null) {
			addErrorMessage(null, "Error", "Selecione um anexo para remover.");
			return;
		}
	}

	/**
	 * Deletes the selected attachment link by company, record and sequence, then reloads the list
	 * and clears the selection.
	 */
	public void removeAnexo() {
		logger.debug("Executando removeAnexo()...");
		if (anexo == null) {
			addErrorMessage(null, "Error", "Selecione um anexo para remover.");
			return;
		}

		try {
			relacaoInstitucionalService.deleteAnexoReuniao(anexo.getId()
					.getIdEmpresa(), anexo.getId().getIdRegistro(), anexo
					.getId().getSequencia());
			// The ids for the reload come from the deleted row, which still holds them in memory.
			anexos = relacaoInstitucionalService.findAnexosReuniao(anexo
					.getId().getIdEmpresa(), anexo.getId().getIdRegistro());

			anexo = null;
			addFlashMessage("growl", "Exclusão", "Anexo foi excluído com sucesso");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro removendo anexo", bizExc);
		}
	}

	/** Exclusão de uma linha da tabela de anexos. */
	public void excluirAnexoLinha(RegistroReuniaoAnexo linha) {
		// A single row goes through the same batch path as the checkbox deletion, so it gets the
		// same result message and list refresh.
		exibirResultadoExclusao(ExclusaoLote.excluir(List.of(linha),
				l -> l.getAnexo().getNome(), this::excluirAnexo));
	}

	/** Exclusão em lote dos anexos marcados. */
	public void excluirAnexosSelecionados() {
		// Only rows whose attachment is marked in selecaoAnexos are deleted. Each row is named in
		// the result by its file name.
		List<RegistroReuniaoAnexo> alvo = selecaoAnexos.linhasMarcadas(anexos, RegistroReuniaoAnexo::getAnexo);
		exibirResultadoExclusao(
				ExclusaoLote.excluir(alvo, l -> l.getAnexo().getNome(), this::excluirAnexo));
	}

	/** Exclui um único anexo do lote. */
	private void excluirAnexo(RegistroReuniaoAnexo linha) {
		relacaoInstitucionalService.deleteAnexoReuniao(linha.getId().getIdEmpresa(),
				linha.getId().getIdRegistro(), linha.getId().getSequencia());
	}

	/**
	 * Turns a batch result into a refreshed table and one message. Nothing happens when there was
	 * nothing to delete.
	 */
	private void exibirResultadoExclusao(ExclusaoLote.Resultado<RegistroReuniaoAnexo> r) {
		if (r.isVazio()) {
			return;
		}
		// Any row of the batch supplies the company and record ids for the reload. When every
		// deletion failed, the first failed row is used instead.
		RegistroReuniaoAnexo ref = r.excluidos().isEmpty() ? r.falhas().get(0).item() : r.excluidos().get(0);
		anexos = relacaoInstitucionalService.findAnexosReuniao(ref.getId().getIdEmpresa(), ref.getId().getIdRegistro());
		anexo = null;
		// Only deleted attachments are unmarked, so rows that failed stay checked and can be
		// retried.
		selecaoAnexos.desmarcar(
				r.excluidos().stream().map(RegistroReuniaoAnexo::getAnexo).toList());
		// A batch where every row was deleted shows a normal message; partial or total failure
		// shows a warning with the same summary.
		if (r.isTudoCerto()) {
			addFlashMessage("growl", "Exclusão", r.getMensagem());
		} else {
			addFlashWarningMessage("growl", "Exclusão", r.getMensagem());
		}
	}
	
	// controles de participantes
	public void prepareAddParticipante() {
		logger.debug("prepareAddParticipante()...");
		filtroUsuarios = null;
		areasSelecionadas = null;
		usuarios = null;
		setoresSelecionadas = null;
		usuariosSetor = null;
		nome = null;
		cargo = null;
		descricaoArea = null;
		email = null;
		
		if (registro.getIdEntidade() != null) {
	        responsaveisSetorCache = cadastroService.findResponsaveisSetor(registro.getIdEntidade());
	        setores = cadastroService.findSetoresByEntidade(registro.getIdEntidade());
		}
	}
	
	/**
	 * Fills usuarios with the responsibles of the selected areas from the cache, using the same
	 * de-duplication and name filter as handleSearchUsuarios.
	 */
	public void handleSearchUsuariosByArea() {
		logger.debug("Buscando usuários...");
		if (usuarios == null)
			usuarios = new ArrayList<>();
		
		// idsArea is rebuilt on every search, so it only reflects the areas selected now.
		idsArea = new ArrayList<>();
		usuarios.clear();
		
		if (responsaveisAreaCache != null) {
			if (areasSelecionadas != null) {
				for (Integer itemArea : areasSelecionadas) {
					List<Usuario> responsaveisLst = responsaveisAreaCache.get(itemArea);
					
					if (responsaveisLst != null) {
						for (Usuario usr : responsaveisLst) {
							if (!usuarios.contains(usr) && filtroUsuarios == null) {
								usuarios.add(usr);
							} else if (!usuarios.contains(usr) &&
									usr.getNome().toUpperCase().indexOf(filtroUsuarios.toUpperCase()) != -1) {
								usuarios.add(usr);
							}
							
							// A pair is recorded for each responsible found, even one filtered out
							// or already listed. Example: user 5 responsible for areas 10 and 12
							// gives the pairs (5,10) and (5,12).
							idsArea.add(new KeyValue(usr.getId(), itemArea));
						}
					}
				}
			}
			
			// Sorting runs only when the cache exists. Without the cache the list is left empty.
			Collections.sort(usuarios, new Comparator<Usuario>() {
				@Override
				public int compare(Usuario usr1, Usuario usr2) {
					int cmp = 0;
					if (usr1.getNome() != null && usr2.getNome() != null) {
						cmp = usr1.getNome().compareTo(usr2.getNome());
					}
	
					return cmp;
				}
			});
		}
	}
	
	/**
	 * Fills usuariosSetor with the responsibles of the selected sectors, de-duplicated and
	 * filtered by name like the area search, but without recording any pairs.
	 */
	public void handleSearchUsuariosBySetores() {
		logger.debug("Buscando usuários por setores...");
		if (usuariosSetor == null)
			usuariosSetor = new ArrayList<>();
		
		usuariosSetor.clear();
		
		if (responsaveisSetorCache != null) {
			if (setoresSelecionadas != null) {
				for (Integer setorItem : setoresSelecionadas) {
					List<SetorEntidadeResponsavel> responsaveisLst = responsaveisSetorCache.get(setorItem);
					
					if (responsaveisLst != null) {
						for (SetorEntidadeResponsavel usr : responsaveisLst) {
							if (!usuariosSetor.contains(usr) && filtroUsuarios == null) {
								usuariosSetor.add(usr);
							} else if (!usuariosSetor.contains(usr) &&
									usr.getNome().toUpperCase().indexOf(filtroUsuarios.toUpperCase()) != -1) {
								usuariosSetor.add(usr);
							}
						}
					}
				}
			}
			
			Collections.sort(usuariosSetor, new Comparator<SetorEntidadeResponsavel>() {
				@Override
				public int compare(SetorEntidadeResponsavel usr1, SetorEntidadeResponsavel usr2) {
					int cmp = 0;
					if (usr1.getNome() != null && usr2.getNome() != null) {
						cmp = usr1.getNome().compareTo(usr2.getNome());
					}

					return cmp;
				}
			});
		}
	}
	
	/**
	 * The search runs only when a selection exists, so clearing the selection leaves the previous
	 * results on screen.
	 */
	public void handleSelectAreaResp() {
		if (areasSelecionadas == null)
			return;
		
		handleSearchUsuariosByArea();
	}
	
	public void handleSelectSetorResp() {
		if (setoresSelecionadas == null)
			return;
		
		handleSearchUsuariosBySetores();
	}

	/**
	 * Saves one participant of type 'C' per selected company user, taking name, e-mail and title
	 * from the user and appending each saved row to participantes.
	 */
	public void addParticipanteColaborador() {
		if (responsaveisSelecionados.isEmpty()) {
			addErrorMessage(null, "Error", "Selecione um participante.");
			return;
		}		
		
		// The area is reset to null for each user, so a user without pairs gets no area
		// description.
		EmpresaArea area = new EmpresaArea();
		logger.debug("Adicionando participante colaborador...");
		
		try {
			for (Usuario usu : responsaveisSelecionados) {
				area = null;
				participante = new RegistroReuniaoParticipante();
				participante.getId().setIdRegistro(registro.getId().getIdRegistro());
				participante.getId().setIdEmpresa(registro.getId().getIdEmpresa());
				participante.setTipo('C');
				participante.setNome(usu.getNome());
				participante.setEmail(usu.getEmail());
				participante.setCargo(usu.getCargo());
				participante.setIdUsuario(usu.getId());
				participante.setUsuario(usu);
				participante.setIdUsuarioIns(coreMBean.getUsuario().getId());
				
				// Every pair of this user looks its area up again, and a found area is kept for
				// the rest of the loop. With pairs (5,10) and (5,12) user 5 ends with the
				// description of area 12.
				for (KeyValue value : idsArea) {
					if (value.getKey().equals(usu.getId())) {
						area = cadastroService.getAreaById(Integer.valueOf(value.getValue()));
					}
					
					if (area != null) {
						participante.setDescricaoArea(area.getDescricao());	
					}
				}
				
				// Each participant is saved on its own. When one save throws, the rows saved
				// before it stay saved and the rest of the selection is skipped.
				relacaoInstitucionalService.saveParticipanteReuniao(participante, 
						coreMBean.getUsuario().getId());
				participantes.add(participante);
			}
			
			if (responsaveisSelecionados.size() > 1) {
				addFlashMessage(null, "Salvando.", "Participantes adicionados com sucesso.");
			} else {
				addFlashMessage(null, "Salvando.", "Participante adicionado com sucesso.");
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando participantes.", bizExc);
		}
	}
	
	/**
	 * Saves one participant of type 'E' per selected sector responsible, using the sector's
	 * description as the area. No user id is stored.
	 */
	public void addParticipanteSetor() {
		if (responsaveisSetorSelecionados.isEmpty()) {
			addErrorMessage(null, "Erro", "Selecione um participante.");
			return;
		}		
		
		logger.debug("Adicionando participante setor...");
		
		try {
			for (SetorEntidadeResponsavel usu : responsaveisSetorSelecionados) {
				participante = new RegistroReuniaoParticipante();
				participante.getId().setIdRegistro(registro.getId().getIdRegistro());
				participante.getId().setIdEmpresa(registro.getId().getIdEmpresa());
				participante.setTipo('E');
				participante.setNome(usu.getNome());
				participante.setEmail(usu.getEmail());
				participante.setIdUsuarioIns(coreMBean.getUsuario().getId());
				participante.setDescricaoArea(usu.getSetor().getDescricao());
				relacaoInstitucionalService.saveParticipanteReuniao(participante, 
						coreMBean.getUsuario().getId());
				participantes.add(participante);
			}
			
			if (responsaveisSetorSelecionados.size() > 1) {
				addFlashMessage(null, "Salvando.", "Participantes adicionados com sucesso.");
			} else {
				addFlashMessage(null, "Salvando.", "Participante adicionado com sucesso.");
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando participantes.", bizExc);
		}
	}
	
	/**
	 * Saves one participant of type 'T' from the free-text fields, for a person who is neither a
	 * company user nor a sector responsible.
	 */
	public void addParticipanteTerceiros() {
		logger.debug("Adicionando participante terceiros...");
		
		try {
			participante = new RegistroReuniaoParticipante();
			participante.getId().setIdRegistro(registro.getId().getIdRegistro());
			participante.getId().setIdEmpresa(registro.getId().getIdEmpresa());
			participante.setTipo('T');
			participante.setNome(nome);
			participante.setEmail(email);
			participante.setCargo(cargo);
			participante.setDescricaoArea(descricaoArea);
			participante.setNomeEmpresa(nomeEmpresa);
			participante.setIdUsuarioIns(coreMBean.getUsuario().getId());
			
			relacaoInstitucionalService.saveParticipanteReuniao(participante, 
					coreMBean.getUsuario().getId());
			
			addFlashMessage(null, "Salvando.", "Participante adicionado com sucesso.");
			// The row is appended only after the save has succeeded, so a failed save leaves both
			// the list and the fields as they were.
			participantes.add(participante);
			nome = null;
			cargo = null;
			descricaoArea = null;
			email = null;
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando participantes.", bizExc);
		}
	}
	
	/**
	 * Reloads the chosen participant by its composite key and copies its editable values into the
	 * shared form fields used by the edit dialog.
	 */
	public void prepareEditParticipante() {
		logger.debug("prepareEditarParticipante()...");
		
		if (participante == null) {
			addErrorMessage(null, null, "Selecione um participante.");
			return;
		}
		
		participante = relacaoInstitucionalService.getParticipanteReuniaoById(participante.getId().getIdEmpresa(),
				participante.getId().getIdRegistro(), participante.getId().getSequencia());
		
		if (participante != null) {
			nome = participante.getNome();
			nomeEmpresa = participante.getNomeEmpresa();
			email = participante.getEmail();
			cargo = participante.getCargo();
			descricaoArea = participante.getDescricaoArea();
		}
	}
	
	/**
	 * Writes the form fields back to the participant loaded by prepareEditParticipante and saves
	 * it. Name and company name change only for types 'E' and 'T'; a 'C' participant keeps the
	 * name taken from its user.
	 */
	public void modifyParticipanteColaborador() {
		logger.debug("Modificando participante colaborador...");
		
		try {
			if (participante.getTipo() == 'E' || participante.getTipo() == 'T') {
				participante.setNome(nome);
				participante.setNomeEmpresa(nomeEmpresa);
			}
			
			participante.setEmail(email);
			participante.setCargo(cargo);
			participante.setDescricaoArea(descricaoArea);
			
			relacaoInstitucionalService.saveParticipanteReuniao(participante, 
					coreMBean.getUsuario().getId());
			
			// The list is requeried rather than patched, so it matches the stored rows.
			participantes = relacaoInstitucionalService.findParticipantesReuniao(participante.getId().getIdEmpresa(),
					participante.getId().getIdRegistro());
			addFlashMessage("growl", "Alteração", "Participante alterado com sucesso");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro editando participante.", bizExc);
		}
	}
	
	/**
	 * Deletes the selected participant by company, record and sequence, then reloads the list with
	 * the ids still held by the deleted object.
	 */
	public void deleteParticipante() {
		logger.debug("Deletando participante...");

		if (participante == null) {
			addErrorMessage(null, "Erro", "Participante não foi selecionado.");
			return;
		}

		try {
			relacaoInstitucionalService.deleteParticipanteReuniao(
					participante.getId().getIdEmpresa(), participante.getId()
							.getIdRegistro(), participante.getId()
							.getSequencia());
			addFlashMessage(null, "Removendo.", "Participante excluído com sucesso.");
			participantes = relacaoInstitucionalService.findParticipantesReuniao(participante.getId().getIdEmpresa(),
					participante.getId().getIdRegistro());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Deletando Participante", bizExc);
		}
	}
	
	/**
	 * Builds the meeting minutes spreadsheet and offers it for download. Returning null keeps the
	 * page open.
	 */
	public String exportAta() {
		logger.debug("Gerando exportação da ata de reunião");
        
        try {
            if (this.registro == null) {
                return null;
            }
            
            // These locals hide the fields on purpose: participants and attachments are read fresh
            // for the export, and the page's lists are left untouched.
            List<RegistroReuniaoParticipante> participantes = new ArrayList<>();
            List<RegistroReuniaoAnexo> anexos = new ArrayList<>();
            participantes = relacaoInstitucionalService.findParticipantesReuniao(registro.getId().getIdEmpresa(), 
                    registro.getId().getIdRegistro());
            anexos = relacaoInstitucionalService.findAnexosReuniao(registro.getId().getIdEmpresa(), 
            		registro.getId().getIdRegistro());
            
            byte[] bytes = ataReuniaoExport.executeXls(this.registro, participantes, anexos);
            
            if (bytes != null && bytes.length > 0) {
                logger.debug("Escrevendo response stream");
                
                // The stream is created from the byte array each time it is requested, and the
                // file name carries the record id, for example Ata de Reunião - 17.xlsx.
                downloadFile = DefaultStreamedContent.builder()
						.contentType("application/excel")
						.contentLength((long) bytes.length)
						.name(String.format("Ata de Reunião - %d.xlsx", this.registro.getId().getIdRegistro()))
						.stream(() -> new ByteArrayInputStream(bytes))
						.build();
            }
        } catch (BusinessException bizExc) {
            logger.error("bizExc", bizExc);
            addErrorMessage(null, "Erro buscando reunião", bizExc);
        }
        
        return null;
	}
	
}
