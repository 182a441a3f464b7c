/*
 * A view-scoped JSF bean, registered as a Spring component, that backs a meeting-scheduling page.
 * It loads a meeting record and the company's areas, entities and users, lets the user pick an
 * organizer and add participants of three kinds, and then saves, confirms, cancels or deletes the
 * meeting. initEdit reads the request parameters and fills the lookup lists. The participant
 * dialogs share state through fields: prepareAddParticipante clears the inputs, the area and
 * sector handlers fill usuarios or usuariosSetor from caches, and the add methods persist what was
 * picked. Service failures arrive as BusinessException and become page messages instead of
 * propagating.
 */
package br.com.galmetec.gesconsys.actions.reuniao;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniao;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniaoParticipante;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.RelacaoInstitucionalService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("agendamentoReuniaoMBean")
@ViewScoped
public class AgendamentoReuniaoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -5826291693078574892L;

	private Logger logger = LoggerFactory.getLogger(RegistroReuniaoMBean.class);

	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private RelacaoInstitucionalService relacaoInstitucionalService;
	@Autowired
	private SegurancaService segurancaService;
	@Autowired
	private CoreMBean coreMBean;

	/**
	 * Meeting being edited. Its composite id holds idEmpresa and idRegistro, and a null idRegistro
	 * marks a meeting not yet stored, which is how save picks between its update and insert
	 * branches.
	 */
	private RegistroReuniao registro;
	private List<RegistroReuniao> registros;

	/**
	 * Company in scope, taken from the request or from the logged-in user's company in initEdit;
	 * prepareAddUsuario loads users with it.
	 */
	private Integer idEmpresa;
	private Integer idRegistro;

	private List<Empresa> empresas;
	private List<EmpresaArea> areas;
	private List<EntidadeDTO> entidades;
	/**
	 * Holds two different lists over time: all users of the company (set by initEdit,
	 * handleSelectEmpresa and prepareAddUsuario, and read by handleSearchUsuarios), and the
	 * area-responsible users that handleSearchUsuariosByArea clears it to and refills it with.
	 */
	private List<Usuario> usuarios;

	private Usuario usuarioSelecionado;
	private String filtroUsuarios;
	/**
	 * Filtered, name-sorted result of handleSearchUsuarios, shown in the organizer search dialog.
	 */
	private List<Usuario> usuarioList;
	/**
	 * Participant last built by an add method or selected in the table; edit and delete use its
	 * composite key of company, meeting and sequence.
	 */
	private RegistroReuniaoParticipante participante;
	private List<RegistroReuniaoParticipante> participantes;
	private Usuario usuario;
	/**
	 * Responsible users keyed by area id, loaded in initEdit only when an existing meeting is
	 * opened; while it is null the area search leaves usuarios empty.
	 */
	private Map<Integer, List<Usuario>> responsaveisAreaCache;
	private List<Integer> areasSelecionadas;
	private List<Usuario> responsaveisSelecionados;
	/**
	 * Responsible people keyed by sector id, loaded only when the meeting has an entity.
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
	 * Pairs of user id and area id gathered by handleSearchUsuariosByArea for every responsible
	 * user of each selected area, including users hidden by the filter; addParticipanteColaborador
	 * reads it to find an area description.
	 */
	private List<KeyValue> idsArea;
	/**
	 * Declaration checkbox; save refuses to store the meeting unless it is true.
	 */
	private Boolean declaracao;

	public AgendamentoReuniaoMBean() {

	}
	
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

	public Boolean getDeclaracao() {
		return declaracao;
	}

	public void setDeclaracao(Boolean declaracao) {
		this.declaracao = declaracao;
	}

	@PostConstruct
	public void init() {
		// Nothing is loaded here; all loading is done by initEdit, which depends on the request
		// parameters.
		logger.debug("Inicializando agendamentoReuniaoMBean...");

	}

	public void initEdit() {
		logger.debug("Inicializando initEdit agendamentoReuniao...");
		
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		// Both ids are reset first so values from an earlier request in this view-scoped bean do
		// not survive when a parameter is absent.
		idRegistro = null;
		idEmpresa = null;

		if (params.containsKey("idRegistro")) {
			// Integer.valueOf throws NumberFormatException if the parameter is not a number; that
			// exception is not caught by the BusinessException handler below.
			idRegistro = Integer.valueOf(params.get("idRegistro"));
		}

		if (params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}

		if ((idEmpresa == null)) {
			// With no idEmpresa parameter, the logged-in user's company is used, so the lookup
			// lists below are loaded in most cases.
			idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		}

		// The company list is loaded regardless of which company is chosen, so the company
		// selector is always filled.
		empresas = coreService.findEmpresas(null, null);
		try {
			
			List<UsuarioEmpresa> usrEmp = new ArrayList<>();
			if ((idEmpresa != null)) {
				areas = cadastroService.findAreasByEmpresa(idEmpresa, false);
				entidades = cadastroService.findEntidadesByEmpresa(idEmpresa, null);
				// UsuarioEmpresa links are reduced to their Usuario objects; a null result leaves
				// usuarios as an empty list.
				usrEmp = segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, false);
				usuarios = new ArrayList<Usuario>();
				usuariosSetor = new ArrayList<SetorEntidadeResponsavel>();
				if ((usrEmp != null)) {
					for (UsuarioEmpresa usr : usrEmp) {
						usuarios.add(usr.getUsuario());
					}
				}
			}
			
			if (idRegistro != null) {
				// Editing an existing meeting also loads the area-responsible cache and the
				// current participants, which the participant dialogs need.
				registro = relacaoInstitucionalService.getRegistroReuniaoById(idEmpresa, idRegistro);
				responsaveisAreaCache = cadastroService.findResponsaveisArea(idEmpresa);
				participantes = relacaoInstitucionalService.findParticipantesReuniao(idEmpresa, idRegistro);
				// Sector data depends on the meeting's entity, so it is loaded only when one is
				// set.
				if (registro.getIdEntidade() != null) {
					responsaveisSetorCache = cadastroService.findResponsaveisSetor(registro.getIdEntidade());
					setores = cadastroService.findSetoresByEntidade(registro.getIdEntidade());
				}
				// When the stored value is not 1, declaracao is left as it was, which is null on a
				// newly created bean.
				if (registro.getDeclaracao() == 1) {
					declaracao = true;
				}
			} else {
				// A new meeting gets only its company id; idRegistro stays null, which sends save
				// down the insert branch.
				registro = new RegistroReuniao();
				registro.getId().setIdEmpresa(idEmpresa);
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
			return;
		}
	}

	public String save() {
		logger.debug("Salvando angendamento Reunião...");
		try {
			
			if (this.registro.getId().getIdEmpresa() == null) {
				// Fills the company id from the bean field when the record lacks one.
				registro.getId().setIdEmpresa(this.idEmpresa);
			}

			if (registro.getStatus() == null) {
				// New meetings start at status 0; confirmarReuniao later sets 1 and
				// cancelarReuniao sets 2.
				this.registro.setStatus(0);
			}
			//verificação de declaração selecionada
			if (!declaracao) {
				addErrorMessage(null, "Erro", "A declaração não foi selecionado.");
				// An empty outcome is returned and nothing is stored while the declaration is
				// unchecked.
				return "";
			}
			// The checkbox is stored as the integer 1 on the record.
			registro.setDeclaracao(1);
			
			// Update
			if (this.registro.getId().getIdRegistro() != null) {
				// Update branch: after saving, the user is redirected to the meeting list with a
				// flash message that survives the redirect.
				relacaoInstitucionalService.saveRegistroReuniao(this.registro, coreMBean.getUsuario().getLogin());
				addFlashMessage("growl", "Salvando participante(s) da reunião",
						"Reunião editada com sucesso.");
				return "/pages/relacoes/agendaReunioes.faces?faces-redirect=true";
			// Insert
			} else {
				// Insert branch: the redirect reopens this page for the new meeting, reading
				// idRegistro from registro after the save call; for example company 3 and meeting
				// 15 give ...&idEmpresa=3&idRegistro=15.
				this.relacaoInstitucionalService.saveRegistroReuniao(this.registro, coreMBean.getUsuario().getLogin());
				addFlashMessage("growl", "Salvando agendamento de reunião.", "Agendamento de reunião salvo com sucesso.");

				return String.format("/pages/relacoes/agendamentoReuniao.faces?faces-redirect=true&idEmpresa=%d&idRegistro=%d",
						this.registro.getId().getIdEmpresa(), this.registro.getId().getIdRegistro());
			}
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
		// Reached only after a BusinessException; a null outcome keeps the current view so the
		// error message shows.
		return null;
	}
	
	public String cancel() {
		logger.debug("Cancelado o agendamento de uma reunião...");
		// Leaves without saving and redirects to the meeting list.
		return "/pages/relacoes/agendaReunioes.faces?faces-redirect=true";
	}

	public void handleSelectEmpresa() {
			
		// Without a record there is no company id to read, so nothing is reloaded.
		if (this.registro == null) {
			return;
		}
		
		try {
			// Uses the company id inside registro, set by the company selector, rather than the
			// idEmpresa field, and reloads areas, entities and users for it.
			if ((registro.getId().getIdEmpresa() != null)) {
				List<UsuarioEmpresa> usrEmp = new ArrayList<>();
				areas = cadastroService.findAreasByEmpresa(registro.getId().getIdEmpresa(), false);
				entidades = cadastroService.findEntidadesByEmpresa(registro.getId().getIdEmpresa(), null);
				usrEmp = segurancaService.findUsuariosByEmpresa(registro.getId().getIdEmpresa(), null, null, null, false);
				usuarios = new ArrayList<Usuario>();
				if ((usrEmp != null)) {
					for (UsuarioEmpresa usr : usrEmp) {
						usuarios.add(usr.getUsuario());
					}
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Seleção empresa", bizExc);
		}

	}
	
	public void prepareAddUsuario() {
		logger.debug("Buscando usuários...");
		// Clears the search dialog state, then reloads every company user into usuarios, because
		// the area search may have replaced that list with area-responsible users.
		filtroUsuarios = null;
		usuarioList = null;
		usuarioSelecionado = null;

		List<UsuarioEmpresa> usrEmp = segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, false);
		usuarios = new ArrayList<Usuario>();
		if (usrEmp != null) {
			for (UsuarioEmpresa usr : usrEmp) {
				usuarios.add(usr.getUsuario());
			}
		}
	}

	public void handleSearchUsuarios() {
		logger.debug("Buscando usuários...");
		usuarioList = null;
		// Rebuilds the result from usuarios each time: a null filter keeps every user, otherwise a
		// case-insensitive substring match on the name is used, so filter "ana" matches "Mariana";
		// contains drops repeated users.
		usuarioList = new ArrayList<Usuario>();
		
		for (Usuario usr : usuarios) {
			if ((!usuarioList.contains(usr)) && filtroUsuarios == null) {
				usuarioList.add(usr);
			} else if (!usuarioList.contains(usr) && usr.getNome().toUpperCase().indexOf(filtroUsuarios.toUpperCase()) != -1) {
				usuarioList.add(usr);
			}
		}
		
		// Sorts by name with String.compareTo, which is case-sensitive; any pair where either name
		// is null compares as equal.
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
	
	public void addUsuario() {
		logger.debug("Adicioando usuário...");

		// The organizer is set only after a user is picked in the dialog.
		if (this.usuarioSelecionado == null) {
			addErrorMessage("msgAddUsr", "Erro", "Usuário não foi selecionado.");
			return;
		}

		try {
			// Both the Usuario object and its id are set on the meeting.
			registro.setUsuario(this.usuarioSelecionado);
			registro.setIdUsuario(usuarioSelecionado.getId());
			filtroUsuarios = null;
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Adicionando Usuário", bizExc);
		}
	}

	// adiciona participantes
	
	public void prepareAddParticipante() {
		logger.debug("prepareAddParticipante()...");
		
		// Clears the filter, both selections, both result lists and the third-party text inputs so
		// each opening of the dialog starts empty.
		filtroUsuarios = null;
		areasSelecionadas = null;
		usuarios = null;
		setoresSelecionadas =  null;
		usuariosSetor = null;
		nome = null;
		cargo = null;
		descricaoArea = null;
		email = null;
		
		if (registro.getIdEntidade() != null) {
			// Reloads the sector data on each opening, so an entity chosen after initEdit is taken
			// into account.
			responsaveisSetorCache = cadastroService.findResponsaveisSetor(registro.getIdEntidade());
			setores = cadastroService.findSetoresByEntidade(registro.getIdEntidade());
		}
		
	}
	
	public void handleSearchUsuariosByArea() {
		logger.debug("Buscando usuários...");
		
		if (usuarios == null) {
			usuarios = new ArrayList<Usuario>();
		}
		
		// idsArea is rebuilt on each call, so it reflects only the areas selected right now.
		idsArea = new ArrayList<>();
		// Clearing usuarios here discards the company user list loaded elsewhere;
		// prepareAddUsuario reloads it.
		usuarios.clear();
		if(responsaveisAreaCache != null) {
			if(areasSelecionadas != null) {
				for (Integer	itemArea : areasSelecionadas) {
					List<Usuario> responsaveisLst = responsaveisAreaCache.get(itemArea);
					
					if (responsaveisLst != null) {
						for (Usuario usr : responsaveisLst) {
							// A user responsible for several selected areas is listed once,
							// matched by the same null-or-substring filter rule as
							// handleSearchUsuarios.
							if (!usuarios.contains(usr)) {
								if (filtroUsuarios == null) {
									usuarios.add(usr);
								} else if(usr.getNome().toUpperCase().indexOf(filtroUsuarios.toUpperCase()) != -1){
									usuarios.add(usr);
								}
							}
							// Recorded once per area, outside the filter and duplicate checks; for
							// example user 7 responsible for areas 2 and 5 yields pairs (7,2) and
							// (7,5) but one list entry.
							idsArea.add(new KeyValue(usr.getId(), itemArea));
						}
					}
				 }
			}
			
			// Sorted by name only when the cache exists; pairs where either name is null count as
			// equal.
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

	// Carregar usuários Selecionados do Setor
	public void handleSearchUsuariosBySetores() {
		// Same flow as the area search, but over sector-responsible people and without collecting
		// area pairs.
		logger.debug("Buscando usuários por setores...");

		if (usuariosSetor == null) {
			usuariosSetor = new ArrayList<SetorEntidadeResponsavel>();
		}

		// Cleared so deselected sectors drop out of the result.
		usuariosSetor.clear();
		if (responsaveisSetorCache != null) {
			if (setoresSelecionadas != null) {
				for (Integer setorItem : setoresSelecionadas) {
					List<SetorEntidadeResponsavel> responsaveisLst = responsaveisSetorCache.get(setorItem);
					
					
					if (responsaveisLst != null) {
						for (SetorEntidadeResponsavel usr : responsaveisLst) {
							// Keeps each person once, with no filter or a case-insensitive
							// substring match on the name.
							if (!usuariosSetor.contains(usr) && filtroUsuarios == null) {
								usuariosSetor.add(usr);
							} else if (!usuariosSetor.contains(usr) && usr.getNome().toUpperCase().indexOf(filtroUsuarios.toUpperCase()) != -1) {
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
	
	public void handleSelectAreaResp() {
		// With no area selected the previous result list is kept as it is.
		if (areasSelecionadas == null) {
			return;
		}
		
		handleSearchUsuariosByArea();
		
	}
	
	public void handleSelectSetorResp() {
		// With no sector selected the previous result list is kept as it is.
		if (setoresSelecionadas == null) {
			return;
		}
		
		handleSearchUsuariosBySetores();
		
	}
	
	public void addParticipanteColaborador() {

		// At least one user must be chosen before any participant is saved.
		if (responsaveisSelecionados.isEmpty()) {
			addErrorMessage(null, "Error", "Selecione um participante.");
			return;
		}
		
		EmpresaArea area = new EmpresaArea();

		logger.debug("Adicionando participante colaborador...");

		try {
			for (Usuario usu : responsaveisSelecionados) {
				// Reset per user so one user's area description does not carry over to the next.
				area = null;
				participante = new RegistroReuniaoParticipante();
				participante.getId().setIdRegistro(this.registro.getId().getIdRegistro());
				participante.getId().setIdEmpresa(this.registro.getId().getIdEmpresa());
				// Type 'C' marks a participant linked to a company user; sector participants use
				// 'E' and third parties use 'T'.
				participante.setTipo('C');
				participante.setNome(usu.getNome());
				participante.setEmail(usu.getEmail());
				participante.setCargo(usu.getCargo());
				participante.setIdUsuario(usu.getId());
				participante.setUsuario(usu);
				participante.setIdUsuarioIns(coreMBean.getUsuario().getId());
				
				// Scans every area pair; when a user has several areas the last match wins, so
				// pairs (7,2),(7,5) give the description of area 5.
				for(KeyValue value : idsArea) {
					if (value.getKey().equals(usu.getId())) {
						area = cadastroService.getAreaById(Integer.valueOf(value.getValue()));
					}
					if(area != null) {
						participante.setDescricaoArea(area.getDescricao()); 
					}
				}
				
				// Each user is saved on its own, and the participant list is reloaded after every
				// save so the table shows the stored rows.
				this.relacaoInstitucionalService.saveParticipanteReuniao(participante, coreMBean.getUsuario().getId());

				participantes = relacaoInstitucionalService.findParticipantesReuniao(this.registro.getId().getIdEmpresa(),
						this.registro.getId().getIdRegistro());
			}
			// The message is singular or plural depending on how many users were selected.
			if(responsaveisSelecionados.size() > 1) {
				addFlashMessage(null, "Salvando.", "Participantes adicionados com sucesso.");
			} else {
				addFlashMessage(null, "Salvando.", "Participante adicionado com sucesso.");
			}

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando participantes.", bizExc);
		}
	}

	public void addParticipanteSetor() {
		// At least one sector-responsible person must be chosen first.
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
				// The area field of a sector participant takes the sector's description.
				participante.setDescricaoArea(usu.getSetor().getDescricao());

				relacaoInstitucionalService.saveParticipanteReuniao(participante, coreMBean.getUsuario().getId());
				// The built object is appended to the shown list instead of reloading it from the
				// service as addParticipanteColaborador does.
				participantes.add(participante);
			}
			
			if(responsaveisSetorSelecionados.size() > 1) {
				addFlashMessage(null, "Salvando.", "Participantes adicionados com sucesso.");
			} else {
				addFlashMessage(null, "Salvando.", "Participante adicionado com sucesso.");
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando participantes.", bizExc);
		}

	}

	public void addParticipanteTerceiros() {

		logger.debug("Adicionando participante terceiros...");

		try {
			// All values come from the dialog's text fields, with no checks in this method before
			// the save.
			participante = new RegistroReuniaoParticipante();
			participante.getId().setIdRegistro(this.registro.getId().getIdRegistro());
			participante.getId().setIdEmpresa(this.registro.getId().getIdEmpresa());
			participante.setTipo('T');
			participante.setNome(nome);
			participante.setEmail(email);
			participante.setCargo(cargo);
			participante.setDescricaoArea(descricaoArea);
			participante.setNomeEmpresa(nomeEmpresa);
			participante.setIdUsuarioIns(coreMBean.getUsuario().getId());

			relacaoInstitucionalService.saveParticipanteReuniao(participante, coreMBean.getUsuario().getId());
			addFlashMessage(null, "Salvando.", "Participante adicionado com sucesso.");
			// The shown list is appended to locally, as in addParticipanteSetor.
			participantes.add(participante);

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando participantes.", bizExc);
		}
	}

	
	public void prepareEditParticipante() {
		logger.debug("prepareEditarParticipante()...");
		
		// participante is set by the table selection; without it there is nothing to edit.
		if (participante == null) {
			addErrorMessage(null, null, "Selecione um participante.");
			return;
		}

		// Reloads the stored participant by its composite key, then copies its values into the
		// dialog fields; if the service returns null, participante becomes null and the fields
		// keep their previous values.
		participante = relacaoInstitucionalService.getParticipanteReuniaoById(participante.getId().getIdEmpresa(),
				participante.getId().getIdRegistro(), participante.getId().getSequencia());
		
		if(participante != null) {
			nome = participante.getNome();
			nomeEmpresa = participante.getNomeEmpresa();
			email = participante.getEmail();
			cargo = participante.getCargo();
			descricaoArea = participante.getDescricaoArea();
		}
	}

	public void modifyParticipanteColaborador() {
		logger.debug("Modificando participante colaborador...");
		
		try {
			// Name and company name are changed only for sector ('E') and third-party ('T')
			// participants; for 'C' they stay as copied from the linked user.
			if (participante.getTipo() == 'E' || participante.getTipo() == 'T') {
				participante.setNome(nome);
				participante.setNomeEmpresa(nomeEmpresa);
			}
			participante.setEmail(email);
			participante.setCargo(cargo);
			participante.setDescricaoArea(descricaoArea);

			// Saves the edited participant, then reloads the table from the service using the
			// participant's own company and meeting ids.
			relacaoInstitucionalService.saveParticipanteReuniao(participante, coreMBean.getUsuario().getId());

			addFlashMessage(null, "Adicionado", "Participante modificado com sucesso.");

			participantes = relacaoInstitucionalService.findParticipantesReuniao(participante.getId().getIdEmpresa(),
					participante.getId().getIdRegistro());
			addFlashMessage("growl", "Alteração","Participante alterado com sucesso");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro editando participante.", bizExc);
		}
	}

	public void deleteParticipante() {
		logger.debug("Deletando participante...");

		// A participant must be selected in the table first.
		if (participante == null) {
			addErrorMessage(null, "Erro", "Participante não foi selecionado.");
			return;
		}

		try {
			// Deletes by composite key and then reloads the list using the ids still held by the
			// deleted participant object.
			relacaoInstitucionalService.deleteParticipanteReuniao(participante.getId().getIdEmpresa(),
					participante.getId().getIdRegistro(), participante.getId().getSequencia());
			addFlashMessage(null, "Removendo.", "Participante removido com sucesso.");

			participantes = relacaoInstitucionalService.findParticipantesReuniao(participante.getId().getIdEmpresa(),
					participante.getId().getIdRegistro());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Deletando Participante", bizExc);
		}
	}
	
	public String confirmarReuniao() {	
		logger.debug("confirmarReuniao...");
		
		try {
			// Status 1 marks the meeting as confirmed; after saving, the user goes to the meeting
			// record edit page for the same company and meeting.
			registro.setStatus(1);
			
			relacaoInstitucionalService.saveRegistroReuniao(this.registro, coreMBean.getUsuario().getLogin());
			
			return String.format("/pages/relacoes/registroReuniaoEdit.faces?faces-redirect=true&idEmpresa=%d&idRegistro=%d", registro.getId().getIdEmpresa(), registro.getId().getIdRegistro());
			
		} catch (BusinessException bizExc){
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro confirmando reunião", bizExc);
		}
		
		// An empty outcome after a failed save; the error message has already been added.
		return "";
	}
	
	public String removerReuniao() {	
		logger.debug("removerReuniao...");
		
		try {
			// Deletes the meeting by company and meeting id and returns to the meeting list.
			relacaoInstitucionalService.deleteRegistroReuniao(registro.getId().getIdEmpresa(), registro.getId().getIdRegistro());
			addFlashMessage(null, "Removendo.", "Reunião deletada com sucesso.");
			
			return String.format("/pages/relacoes/agendaReunioes.faces?faces-redirect=true");
		} catch (BusinessException bizExc){
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro removendo reunião agendada", bizExc);
		}
		
		return "";
	}
	
	public String cancelarReuniao() {	
		logger.debug("cancelarReuniao...");
		
		try {
			// Status 2 marks a cancelled meeting; the current time and the logged-in user's id are
			// stored on the record before it is saved.
			registro.setStatus(2);
			registro.setDatHorCancelamento(LocalDateTime.now());
			registro.setIdUsuarioAgendamento(coreMBean.getUsuario().getId());
			
			relacaoInstitucionalService.saveRegistroReuniao(this.registro, coreMBean.getUsuario().getLogin());
			
			return String.format("/pages/relacoes/agendaReunioes.faces?faces-redirect=true");
		} catch (BusinessException bizExc){
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro cancelando reunião", bizExc);
		}
		
		// An empty outcome after a failed save; the error message has already been added.
		return "";
	}

}
