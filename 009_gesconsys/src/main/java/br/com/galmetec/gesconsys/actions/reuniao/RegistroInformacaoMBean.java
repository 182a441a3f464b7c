/*
 * Backs the page that edits one information record, along with its participants, attachments,
 * theme and contract item. initEdit must run first: it reads the company and record ids from the
 * request, loads the lookup lists and the per-area and per-sector responsible caches, and either
 * loads the record or creates a new one. The participant search handlers read those caches, and
 * the user-to-area pairs they collect are used later by addParticipanteColaborador. Participants
 * and attachments are saved as soon as they are added, while the record fields, theme and contract
 * item are written only by save, which then redirects back to the same page.
 */
package br.com.galmetec.gesconsys.actions.reuniao;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroInformacao;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroInformacaoAnexo;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroInformacaoParticipante;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.Tema;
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
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Every handler shares the state held in these fields, so most of them expect initEdit to have set
 * registro and idEmpresa earlier in the same view.
 */
@Component("registroInformacaoMBean")
@ViewScoped
public class RegistroInformacaoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 4373770361083668743L;

	private Logger logger = LoggerFactory.getLogger(RegistroInformacaoMBean.class);

	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private CoreMBean coreMBean;
	@Autowired
	private GedService gedService;
	@Autowired
	private SegurancaService segurancaService;
	@Autowired
	private RelacaoInstitucionalService relacaoInstitucionalService;

	/**
	 * The record being edited. It is null until initEdit runs, and most handlers use it without a
	 * null check.
	 */
	private RegistroInformacao registro;
	private List<RegistroInformacao> registros;
	private Integer idEmpresa;
	private Integer idInformacao;
	private List<Empresa> empresas;
	private List<EmpresaArea> areas;
	private List<EntidadeDTO> entidades;
	/**
	 * Holds the full user list of the company after initEdit or prepareAddUsuario.
	 * handleSearchUsuariosByArea reuses it for the filtered area responsibles, and
	 * prepareAddParticipante sets it to null.
	 */
	private List<Usuario> usuarios;
	private Usuario usuarioSelecionado;
	private String filtroUsuarios;
	/**
	 * Holds the filtered and sorted result of handleSearchUsuarios, built from usuarios.
	 */
	private List<Usuario> usuarioList;
	private RegistroInformacaoAnexo anexo;
	private List<RegistroInformacaoAnexo> anexos;
	/**
	 * Holds the attachment checkboxes for batch deletion and downloads. It is final, so marks stay
	 * in the same instance for the whole life of the bean.
	 */
	private final SelecaoAnexos selecaoAnexos = new SelecaoAnexos();
	private RegistroInformacaoParticipante participante;
	private List<RegistroInformacaoParticipante> participantes;
	private Usuario usuario;
	/**
	 * Maps an area id to the users responsible for it. Only the edit path of initEdit fills it.
	 */
	private Map<Integer, List<Usuario>> responsaveisAreaCache;
	private List<Integer> areasSelecionadas;
	private List<Usuario> responsaveisSelecionados;
	/**
	 * Maps a sector id to its responsibles for the record's entity. initEdit and
	 * prepareAddParticipante reload it.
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
	 * Holds pairs of user id and area id, added by handleSearchUsuariosByArea for each responsible
	 * it visits, including users the name filter hides. addParticipanteColaborador uses these
	 * pairs to find an area description.
	 */
	private List<KeyValue> idsArea;
	private Integer idArea;

	// Item de contrato...
	private KeyValue lovItemContrato;
	private List<EstruturaPer> itensContrato;
	private String filtroItem;
	private EstruturaPer itemContrato;
	
	/**
	 * After initEdit, listTema holds only themes without a parent and listSubTema holds those that
	 * have one.
	 */
	private List<Tema> listTema,listSubTema;	
	private Tema tema,subTema;	

	public RegistroInformacao getRegistro() {
		return registro;
	}

	public void setRegistro(RegistroInformacao registro) {
		this.registro = registro;
	}

	public List<RegistroInformacao> getRegistros() {
		return registros;
	}

	public void setRegistros(List<RegistroInformacao> registros) {
		this.registros = registros;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdInformacao() {
		return idInformacao;
	}

	public void setIdInformacao(Integer idInformacao) {
		this.idInformacao = idInformacao;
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

	public RegistroInformacaoAnexo getAnexo() {
		return anexo;
	}

	public void setAnexo(RegistroInformacaoAnexo anexo) {
		this.anexo = anexo;
	}

	public List<RegistroInformacaoAnexo> getAnexos() {
		return anexos;
	}

	public SelecaoAnexos getSelecaoAnexos() {
		return selecaoAnexos;
	}

	/**
	 * Maps each attachment row to its Anexo and passes them to SelecaoAnexos.baixaveis.
	 */
	public List<Anexo> getAnexosDownload() {
		return SelecaoAnexos.baixaveis(anexos, RegistroInformacaoAnexo::getAnexo);
	}

	public void setAnexos(List<RegistroInformacaoAnexo> anexos) {
		this.anexos = anexos;
	}

	public List<RegistroInformacaoParticipante> getParticipantes() {
		return participantes;
	}

	public void setParticipantes(List<RegistroInformacaoParticipante> participantes) {
		this.participantes = participantes;
	}

	public RegistroInformacaoParticipante getParticipante() {
		return participante;
	}

	public void setParticipante(RegistroInformacaoParticipante participante) {
		this.participante = participante;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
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

	public Integer getIdArea() {
		return idArea;
	}

	public void setIdArea(Integer idArea) {
		this.idArea = idArea;
	}

	public KeyValue getLovItemContrato() {
		return lovItemContrato;
	}

	public void setLovItemContrato(KeyValue lovItemContrato) {
		this.lovItemContrato = lovItemContrato;
	}

	public List<EstruturaPer> getItensContrato() {
		return itensContrato;
	}

	public void setItensContrato(List<EstruturaPer> itensContrato) {
		this.itensContrato = itensContrato;
	}

	public String getFiltroItem() {
		return filtroItem;
	}

	public void setFiltroItem(String filtroItem) {
		this.filtroItem = filtroItem;
	}

	public EstruturaPer getItemContrato() {
		return itemContrato;
	}

	public void setItemContrato(EstruturaPer itemContrato) {
		this.itemContrato = itemContrato;
	}

	public List<Tema> getListTema() {
		return listTema;
	}

	public void setListTema(List<Tema> listTema) {
		this.listTema = listTema;
	}

	public Tema getTema() {
		return tema;
	}

	public void setTema(Tema tema) {
		this.tema = tema;
	}

	public List<Tema> getListSubTema() {
		return listSubTema;
	}

	public void setListSubTema(List<Tema> listSubTema) {
		this.listSubTema = listSubTema;
	}

	public Tema getSubTema() {
		return subTema;
	}

	public void setSubTema(Tema subTema) {
		this.subTema = subTema;
	}

	/**
	 * Only logs. All loading happens in initEdit.
	 */
	@PostConstruct
	public void init() {
		logger.debug("Init MBean...");
	}

	/**
	 * Loads the page state from the idEmpresa and idInformacao request parameters. If idInformacao
	 * is present, it loads that record with its participants, attachments, caches and contract
	 * item label; otherwise it creates an empty record bound to the company. A BusinessException
	 * shows an error message instead of propagating. A non-numeric parameter makes Integer.valueOf
	 * throw NumberFormatException, which that catch does not handle.
	 */
	public void initEdit() {
		logger.debug("initEdit...");
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		// Both ids are reset so that a parameter missing from this request cannot leave a value
		// behind from an earlier request.
		idEmpresa = null;
		idInformacao = null;
		if (params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		if (params.containsKey("idInformacao")) {
			idInformacao = Integer.valueOf(params.get("idInformacao"));
		}

		// Sem empresa informada, usa a empresa do usuário logado
		if (idEmpresa == null) {
			idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		}

		// Loads every company, with both filters null.
		empresas = coreService.findEmpresas(null, null);
		// Fresh objects give the theme selectors a non-null target when the record has no theme or
		// is new.
		tema = new Tema();
		subTema = new Tema();
		listTema = cadastroService.findTemas(null, idEmpresa);
		if (listTema != null) {
			// Moves themes that have a parent into listSubTema. Example: A (no parent) and B
			// (parent A) give listTema [A] and listSubTema [B]. When listTema is null, listSubTema
			// keeps its previous value.
			List<Tema> subTemaFilter = listTema.stream().filter(tema1 -> tema1.getIdTemaPai() != null).toList();
			listSubTema = new ArrayList<>();
			listSubTema.addAll(subTemaFilter);
			listTema.removeAll(subTemaFilter);	
		}

		try {
			List<UsuarioEmpresa> usrEmp = new ArrayList<>();
			// idEmpresa was defaulted above, so this branch is skipped only if the logged user's
			// company id is itself null.
			if (idEmpresa != null) {
				areas = cadastroService.findAreasByEmpresa(idEmpresa, false);
				entidades = cadastroService.findEntidadesByEmpresa(idEmpresa, null);
				usrEmp = segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, false);
				usuarios = new ArrayList<>();
				usuariosSetor = new ArrayList<>();
				if (usrEmp != null) {
					for (UsuarioEmpresa usr : usrEmp) {
						usuarios.add(usr.getUsuario());
					}
				}
			}
			
			// A present idInformacao means editing an existing record; otherwise a new record is
			// started in the else branch.
			if (idInformacao != null) {
				registro = relacaoInstitucionalService.getRegistroInformacaoById(idInformacao);

				// The record's theme and subtheme replace the fresh objects only when they are
				// set, so the selectors stay non-null either way.
				if (registro != null && registro.getTema() != null) {
						tema = registro.getTema();
				}
				if (registro != null && registro.getSubTema() != null) {
						subTema = registro.getSubTema();
				}
				
				
				participantes = relacaoInstitucionalService.findParticipantesInformacao(idInformacao);
				// The area cache is loaded only on this path, so on a new record
				// handleSearchUsuariosByArea finds no cache and returns an empty list.
				responsaveisAreaCache = cadastroService.findResponsaveisArea(idEmpresa);
				if (registro != null && registro.getIdEntidade() != null) {
					responsaveisSetorCache = cadastroService.findResponsaveisSetor(registro.getIdEntidade());
					setores = cadastroService.findSetoresByEntidade(registro.getIdEntidade());
				}
				anexos = relacaoInstitucionalService.findAnexosInformacao(idInformacao);
				// Rebuilds the label of the stored contract item. The label is "nro -
				// description", or "nro - N/A" when there is no description, or "itemPer - PEP não
				// informado." when there is no element number. Example: number "1.2" with no
				// description gives "1.2 - N/A".
				if (registro != null && registro.getIdItemContrato() != null) {
					EstruturaPer estr = cadastroService.getEstruturaPerById(registro.getIdEmpresa(),
							registro.getIdItemContrato());
		            if (estr.getNroElementoPep() != null) {
		            	if (estr.getDescricaoElementoPep() != null) {
		            		lovItemContrato = new KeyValue(estr.getId().getIdEstrutura(),
		            			String.format("%s - %s",estr.getNroElementoPep(), estr.getDescricaoElementoPep()));	
		            	} else {
		            		lovItemContrato = new KeyValue(estr.getId().getIdEstrutura(),
			            			String.format("%s - N/A",estr.getNroElementoPep()));	
		            	}
		            } else {
		            	lovItemContrato = new KeyValue(estr.getId().getIdEstrutura(),
		            			String.format("%s - PEP não informado.",estr.getItemPer()));
		            } 
			    }
			} else {
				// The new record is bound to the resolved company, so save and the lookups have a
				// company id.
				registro = new RegistroInformacao();
				registro.setIdEmpresa(idEmpresa);
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	/**
	 * Resolves the theme, subtheme and contract item into entities, persists the record and
	 * returns a redirect to this edit page with the saved ids, so initEdit reloads everything. On
	 * BusinessException it shows the error and returns null, which keeps the current view.
	 */
	public String save() {
		logger.debug("Salvando Registro Comunicação...");
		try {

			// Falls back to the page company when the form left the record without one.
			if (registro.getIdEmpresa() == null) {
				registro.setIdEmpresa(idEmpresa);
			}
			// Reloads the theme by id instead of saving the form-bound object. If the id is null,
			// the record keeps the theme it already had.
			if (tema != null && tema.getId() != null) {
				registro.setTema(cadastroService.getTemaById(tema.getId()));
			}
			if (subTema != null && subTema.getId() != null) {
				registro.setSubTema(cadastroService.getTemaById(subTema.getId()));
			}
			// Attaches the entity for the item id already on the record. The lovItemContrato block
			// below can then replace it, and when both apply the item is fetched twice.
			if (registro.getIdItemContrato() != null) {
		    	EstruturaPer item = cadastroService.getEstruturaPerById(registro.getIdEmpresa(), 
		    			registro.getIdItemContrato());
		        registro.setItemContrato(item);
			}
            // An item chosen through autocomplete or the dialog overrides the stored id. The label
            // key is converted to a string and then to an Integer.
            if (lovItemContrato != null) {
		        registro.setIdItemContrato(Integer.valueOf(lovItemContrato.getKey().toString()));
		        EstruturaPer item = cadastroService.getEstruturaPerById(registro.getIdEmpresa(), 
		        		registro.getIdItemContrato());
			    registro.setItemContrato(item);
            }
			// The returned instance replaces registro, so registro.getId() in the redirect below
			// is the persisted id.
			registro = relacaoInstitucionalService.saveRegistroInformacao(registro, coreMBean.getUsuario().getLogin());
			addFlashMessage("growl", "Salvando registro de comunicação.", "Registro de comunicação salvo com sucesso.");
			return String.format(
					"/pages/relacoes/registroInformacaoEdit.faces?faces-redirect=true&idEmpresa=%d&idInformacao=%d",
					registro.getIdEmpresa(), registro.getId());
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
		return null;
	}

	public String cancel() {
		logger.debug("cancel()...");
		return "/pages/relacoes/consultaInformacoes.faces?faces-redirect=true";
	}

	/**
	 * Reloads areas, entities and users for the company now selected on the record. It does not
	 * change the idEmpresa field, so prepareAddUsuario still looks up users of the company from
	 * the request.
	 */
	public void handleSelectEmpresa() {
		if (registro == null) {
			return;
		}
		try {
			if (registro.getIdEmpresa() != null) {
				List<UsuarioEmpresa> usrEmp = new ArrayList<>();
				areas = cadastroService.findAreasByEmpresa(registro.getIdEmpresa(), false);
				entidades = cadastroService.findEntidadesByEmpresa(registro.getIdEmpresa(), null);
				usrEmp = segurancaService.findUsuariosByEmpresa(registro.getIdEmpresa(), null, null, null, false);
				usuarios = new ArrayList<>();
				if (usrEmp != null) {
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
	
	// Gerenciamento de usuários...
	public void prepareAddUsuario() {
		logger.debug("Buscando usuários...");
		
		filtroUsuarios = null;
		usuarioList = null;
		usuarioSelecionado = null;
		
		List<UsuarioEmpresa> usrEmp = new ArrayList<>();
		usrEmp = segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, false);
		usuarios = new ArrayList<>();
		if (usrEmp != null) {
			for (UsuarioEmpresa usr : usrEmp) {
				usuarios.add(usr.getUsuario());
			}
		}		
	}

	/**
	 * Rebuilds usuarioList from usuarios. A null filter keeps every user; otherwise a user is kept
	 * when the filter appears anywhere in the name, ignoring case. Example: "ana" matches
	 * "Mariana". contains uses equals, so duplicates are dropped. The list is then sorted by name,
	 * and any pair with a null name compares as equal.
	 */
	public void handleSearchUsuarios() {
		logger.debug("Buscando usuários...");
		usuarioList = null;
		usuarioList = new ArrayList<>();
		for (Usuario usr : usuarios) {
			if (!usuarioList.contains(usr) && filtroUsuarios == null) {
				usuarioList.add(usr);
			} else if (!usuarioList.contains(usr)
					&& usr.getNome().toUpperCase().indexOf(filtroUsuarios.toUpperCase()) != -1) {
				usuarioList.add(usr);
			}
		}
		Collections.sort(usuarioList, new Comparator<Usuario>() {
			public int compare(Usuario usr1, Usuario usr2) {
				int cmp = 0;
				if ((usr1.getNome() != null) && (usr2.getNome() != null)) {
					cmp = usr1.getNome().compareTo(usr2.getNome());
				}
				return cmp;
			}
		});
	}

	/**
	 * Copies the chosen user into the record's responsible and stakeholder fields. Nothing is
	 * persisted until save.
	 */
	public void addUsuario() {
		logger.debug("Adicioando usuário...");
		if (usuarioSelecionado == null) {
			addErrorMessage("msgAddUsr", "Erro", "Usuário não foi selecionado.");
			return;
		}

		try {
			registro.setUsuario(usuarioSelecionado);
			registro.setIdResponsavel(usuarioSelecionado.getId());
			registro.setNomeStakeholder(usuarioSelecionado.getNome());
			registro.setEmailStakeholder(usuarioSelecionado.getEmail());
			filtroUsuarios = null;
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Adicionando Usuário", bizExc);
		}
	}

	// Gerenciamento de anexos...
	public void handleUploadAnexo(FileUploadEvent event) {
		logger.debug("Efetuando upload Anexo, arquivo = " + event.getFile().getFileName());
		this.anexo = new RegistroInformacaoAnexo();
		// The link row takes its record id and company from registro, so an upload is tied to the
		// record loaded in this view.
		this.anexo.getId().setIdInformacao(registro.getId());
		this.anexo.setIdEmpresa(registro.getIdEmpresa());

		UploadedFile file = event.getFile();
		try (InputStream istream = file.getInputStream()) {
			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(),
					istream);
			Anexo anexo = gedService.createAnexo(this.anexo.getIdEmpresa(), TipoModulo.RELACOES_INSTITUCIONAIS.getSigla(),
					"Arquivos", null, "Relações Institucionais\\Comunicações\\Anexos", null, registro.getIdArea(),
					fileInfo, coreMBean.getUsuario().getId(), LocalDateTime.now(), null, null);
			// The link row keeps the GED attachment id, and the Anexo itself is set on it for
			// display.
			this.anexo.setIdAnexo(anexo.getId().getIdAnexo());
			this.anexo.setAnexo(anexo);
			relacaoInstitucionalService.saveAnexoInformacao(this.anexo, coreMBean.getUsuario().getId());
			// Reloads the list from the service, so the new row appears with whatever sequence was
			// assigned when it was saved.
			anexos = relacaoInstitucionalService.findAnexosInformacao(registro.getId());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
	}

	/**
	 * Only records which row was chosen. removeAnexo acts on this selection.
	 */
	public void viewUploadedFileAnexo(RegistroInformacaoAnexo anexo) {
		logger.debug("Executando viewUploadedFileAnexo()...");
		this.anexo = anexo;
	}

	/**
	 * Only checks that an attachment is selected and reports an error if none is.
	 */
	public void prepareRemoveAnexo() {
		logger.debug("Executando prepareRemoveAnexo()...");
		if (anexo == null) {
			addErrorMessage(null, "Error", "Selecione um anexo para remover.");
			return;
		}
	}

	/**
	 * Deletes the selected link row by its key of record id and sequence, reloads the list using
	 * the idInformacao field and clears the selection.
	 */
	public void removeAnexo() {
		logger.debug("Executando removeAnexo()...");
		if (anexo == null) {
			addErrorMessage(null, "Error", "Selecione um anexo para remover.");
			return;
		}

		try {
			relacaoInstitucionalService.deleteAnexoInformacao(anexo.getId().getIdInformacao(),
					anexo.getId().getSequencia());
			anexos = relacaoInstitucionalService.findAnexosInformacao(idInformacao);
			anexo = null;
			addFlashMessage("growl", "Exclusão", "Anexo foi excluído com sucesso");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro removendo anexo", bizExc);
		}
	}

	/**
	 * A single-row delete goes through the same batch path as the selection delete, so the
	 * messages and the list refresh are shared. Each row is labeled by its attachment name.
	 */
	public void excluirAnexoLinha(RegistroInformacaoAnexo linha) {
		exibirResultadoExclusao(ExclusaoLote.excluir(List.of(linha), l -> l.getAnexo().getNome(), this::excluirAnexo));
	}

	/**
	 * Only rows whose Anexo is marked in selecaoAnexos are deleted.
	 */
	public void excluirAnexosSelecionados() {
		List<RegistroInformacaoAnexo> alvo = selecaoAnexos.linhasMarcadas(anexos, RegistroInformacaoAnexo::getAnexo);
		exibirResultadoExclusao(ExclusaoLote.excluir(alvo, l -> l.getAnexo().getNome(), this::excluirAnexo));
	}

	/**
	 * Deletes one link row by its composite key. It is the per-row action passed to
	 * ExclusaoLote.excluir.
	 */
	private void excluirAnexo(RegistroInformacaoAnexo linha) {
		relacaoInstitucionalService.deleteAnexoInformacao(linha.getId().getIdInformacao(), linha.getId().getSequencia());
	}

	/**
	 * Does nothing when the result is empty. Otherwise it reloads the list, clears the single
	 * selection and unmarks the deleted attachments, then shows a success message when every row
	 * was deleted and a warning message otherwise.
	 */
	private void exibirResultadoExclusao(ExclusaoLote.Resultado<RegistroInformacaoAnexo> r) {
		if (r.isVazio()) {
			return;
		}
		anexos = relacaoInstitucionalService.findAnexosInformacao(idInformacao);
		anexo = null;
		selecaoAnexos.desmarcar(r.excluidos().stream().map(RegistroInformacaoAnexo::getAnexo).toList());
		if (r.isTudoCerto()) {
			addFlashMessage("growl", "Exclusão", r.getMensagem());
		} else {
			addFlashWarningMessage("growl", "Exclusão", r.getMensagem());
		}
	}

	/**
	 * Resets the participant dialog fields. It reloads the sector caches for the record's entity
	 * each time the dialog opens, but the area cache is left as initEdit loaded it.
	 */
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
	 * Rebuilds usuarios from the responsibles of each selected area, using the same name filter
	 * and duplicate check as handleSearchUsuarios. idsArea is filled for every responsible
	 * visited, once per area, so a user in areas 3 and 5 gives two pairs. When the cache is null,
	 * usuarios is left empty and unsorted.
	 */
	public void handleSearchUsuariosByArea() {
		logger.debug("Buscando usuários...");
		if (usuarios == null) {
			usuarios = new ArrayList<Usuario>();
		}
		idsArea = new ArrayList<KeyValue>();
		usuarios.clear();
		if (responsaveisAreaCache != null) {
			if (areasSelecionadas != null) {
				for (Integer itemArea : areasSelecionadas) {
					List<Usuario> responsaveisLst = responsaveisAreaCache.get(itemArea);
					if (responsaveisLst != null) {
						for (Usuario usr : responsaveisLst) {
							if (!usuarios.contains(usr) && filtroUsuarios == null) {
								usuarios.add(usr);
							} else if (!usuarios.contains(usr)
									&& usr.getNome().toUpperCase().indexOf(filtroUsuarios.toUpperCase()) != -1) {
								usuarios.add(usr);
							}
							idsArea.add(new KeyValue(usr.getId(), itemArea));
						}
					}
				}
			}
			Collections.sort(usuarios, new Comparator<Usuario>() {
				public int compare(Usuario usr1, Usuario usr2) {
					int cmp = 0;
					if ((usr1.getNome() != null) && (usr2.getNome() != null)) {
						cmp = usr1.getNome().compareTo(usr2.getNome());
					}
					return cmp;
				}
			});
		}
	}

	/**
	 * Does the same as the area search for sectors, but no area pairs are recorded. Duplicates are
	 * detected with SetorEntidadeResponsavel equals.
	 */
	public void handleSearchUsuariosBySetores() {
		logger.debug("Buscando usuários por setores...");
		if (usuariosSetor == null) {
			usuariosSetor = new ArrayList<SetorEntidadeResponsavel>();
		}
		usuariosSetor.clear();
		if (responsaveisSetorCache != null) {
			if (setoresSelecionadas != null) {
				for (Integer setorItem : setoresSelecionadas) {
					List<SetorEntidadeResponsavel> responsaveisLst = responsaveisSetorCache.get(setorItem);
					if (responsaveisLst != null) {
						for (SetorEntidadeResponsavel usr : responsaveisLst) {
							if (!usuariosSetor.contains(usr) && filtroUsuarios == null) {
								usuariosSetor.add(usr);
							} else if (!usuariosSetor.contains(usr)
									&& usr.getNome().toUpperCase().indexOf(filtroUsuarios.toUpperCase()) != -1) {
								usuariosSetor.add(usr);
							}
						}
					}
				}
			}
			Collections.sort(usuariosSetor, new Comparator<SetorEntidadeResponsavel>() {
				public int compare(SetorEntidadeResponsavel usr1, SetorEntidadeResponsavel usr2) {
					int cmp = 0;
					if ((usr1.getNome() != null) && (usr2.getNome() != null)) {
						cmp = usr1.getNome().compareTo(usr2.getNome());
					}
					return cmp;
				}
			});
		}
	}

	/**
	 * Searches only when areas have been selected.
	 */
	public void handleSelectAreaResp() {
		if (areasSelecionadas == null)
			return;
		handleSearchUsuariosByArea();
	}

	/**
	 * Searches only when sectors have been selected.
	 */
	public void handleSelectSetorResp() {
		if (setoresSelecionadas == null)
			return;
		handleSearchUsuariosBySetores();
	}

	/**
	 * Saves one participant for each selected user, with their name, email, position and user
	 * link, and adds each to the displayed list. responsaveisSelecionados must not be null.
	 * participantes must already be loaded, which only initEdit's edit path does.
	 */
	public void addParticipanteColaborador() {

		if (responsaveisSelecionados.isEmpty()) {
			addErrorMessage(null, "Error", "Selecione um participante.");
			return;
		}
		EmpresaArea area = new EmpresaArea();
		logger.debug("Adicionando participante colaborador...");
		try {
			for (Usuario usu : responsaveisSelecionados) {
				// area is reset for each user so that the previous user's area cannot carry over.
				area = null;
				this.participante = new RegistroInformacaoParticipante();
				this.participante.getId().setIdInformacao(registro.getId());
				this.participante.setIdEmpresa(registro.getIdEmpresa());
				this.participante.setTipo('C');// Colaborador
				this.participante.setNome(usu.getNome());
				this.participante.setEmail(usu.getEmail());
				this.participante.setCargo(usu.getCargo());
				this.participante.setIdUsuario(usu.getId());
				this.participante.setUsuario(usu);
				this.participante.setIdUsuarioIns(coreMBean.getUsuario().getId());
				// Every pair is scanned, and the area is fetched for each pair of this user. The
				// description of the last matching pair wins. Example: pairs (7,3) and (7,5) give
				// user 7 the description of area 5.
				for (KeyValue value : idsArea) {
					if (value.getKey().equals(usu.getId())) {
						area = cadastroService.getAreaById(Integer.valueOf(value.getValue()));
					}
					if (area != null) {
						this.participante.setDescricaoArea(area.getDescricao());
					}
				}
				relacaoInstitucionalService.saveParticipanteInformacao(this.participante,
						coreMBean.getUsuario().getId());
				// The local list grows without being reloaded from the service.
				participantes.add(this.participante);
			}
			// The plural message is used when more than one participant was saved.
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
	 * Saves one participant for each selected sector responsible, with type 'E', using the sector
	 * description as the area. Like the colaborador path, it needs a non-null selection and a
	 * loaded participantes list.
	 */
	public void addParticipanteSetor() {

		if (responsaveisSetorSelecionados.isEmpty()) {
			addErrorMessage(null, "Erro", "Selecione um participante.");
			return;
		}
		logger.debug("Adicionando participante setor...");
		try {

			for (SetorEntidadeResponsavel usu : responsaveisSetorSelecionados) {
				this.participante = new RegistroInformacaoParticipante();
				this.participante.getId().setIdInformacao(registro.getId());
				this.participante.setIdEmpresa(registro.getIdEmpresa());
				this.participante.setTipo('E');
				this.participante.setNome(usu.getNome());
				this.participante.setEmail(usu.getEmail());
				this.participante.setIdUsuarioIns(coreMBean.getUsuario().getId());
				this.participante.setDescricaoArea(usu.getSetor().getDescricao());
				relacaoInstitucionalService.saveParticipanteInformacao(this.participante,
						coreMBean.getUsuario().getId());
				participantes.add(this.participante);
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
	 * Saves one participant of type 'T' from the typed dialog fields. No field is validated here.
	 */
	public void addParticipanteTerceiros() {
		logger.debug("Adicionando participante terceiros...");
		try {
			this.participante = new RegistroInformacaoParticipante();
			this.participante.getId().setIdInformacao(registro.getId());
			this.participante.setIdEmpresa(registro.getIdEmpresa());
			this.participante.setTipo('T');// Terceiros
			this.participante.setNome(nome);
			this.participante.setEmail(email);
			this.participante.setCargo(cargo);
			this.participante.setDescricaoArea(descricaoArea);
			this.participante.setNomeEmpresa(nomeEmpresa);
			this.participante.setIdUsuarioIns(coreMBean.getUsuario().getId());
			relacaoInstitucionalService.saveParticipanteInformacao(this.participante, coreMBean.getUsuario().getId());
			addFlashMessage(null, "Salvando.", "Participante adicionado com sucesso.");
			participantes.add(this.participante);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando participantes.", bizExc);
		}
	}

	/**
	 * Reloads the selected participant from the service by its key and copies its fields into the
	 * dialog inputs. If the reload returns null, participante becomes null and the inputs keep
	 * their old values.
	 */
	public void prepareEditParticipante() {
		logger.debug("prepareEditarParticipante()...");
		if (participante == null) {
			addErrorMessage(null, null, "Selecione um participante.");
			return;
		}
		participante = relacaoInstitucionalService.getParticipanteInformacaoById(
				participante.getId().getIdInformacao(), participante.getId().getSequencia());
		if (participante != null) {
			nome = participante.getNome();
			nomeEmpresa = participante.getNomeEmpresa();
			email = participante.getEmail();
			cargo = participante.getCargo();
			descricaoArea = participante.getDescricaoArea();
		}
	}

	/**
	 * Writes the dialog inputs back to the participant and saves it. Name and company are changed
	 * only for types 'E' and 'T', so a colaborador keeps the name taken from its user. After
	 * saving, the participant is reloaded from the service.
	 */
	public void modifyParticipanteColaborador() {
		logger.debug("Modificando participante colaborador...");
		try {
			if (participante.getTipo() == 'E' || participante.getTipo() == 'T') {
				this.participante.setNome(nome);
				this.participante.setNomeEmpresa(nomeEmpresa);
			}
			this.participante.setEmail(email);
			this.participante.setCargo(cargo);
			this.participante.setDescricaoArea(descricaoArea);
			relacaoInstitucionalService.saveParticipanteInformacao(this.participante, coreMBean.getUsuario().getId());
			addFlashMessage(null, "Adicionado", "Participante modificado com sucesso.");
			// Atualiza variável de instância
			this.participante = relacaoInstitucionalService.getParticipanteInformacaoById(
					this.participante.getId().getIdInformacao(), this.participante.getId().getSequencia());
			addFlashMessage("growl", "Alteração", "Participante alterado com sucesso");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro editando participante.", bizExc);
		}
	}

	/**
	 * Deletes the selected participant and reloads the list using the participant's own record id.
	 */
	public void deleteParticipante() {
		logger.debug("Deletando participante...");
		if (participante == null) {
			addErrorMessage(null, "Erro", "Participante não foi selecionado.");
			return;
		}

		try {
			relacaoInstitucionalService.deleteParticipanteInformacao(participante.getId().getIdInformacao(),
					participante.getId().getSequencia());
			addFlashMessage(null, "Removendo.", "Participante removido com sucesso.");
			participantes = relacaoInstitucionalService.findParticipantesInformacao(participante.getId().getIdInformacao());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Deletando Participante", bizExc);
		}
	}
	
	// Item de Contrato...
    public void handleSearchItemContrato() {
    	logger.debug("Iterando itens contrato, via cache...");
    	itensContrato = new ArrayList<EstruturaPer>();
    	if (filtroItem != null) {
    		for (EstruturaPer obr : cadastroService.findEstruturasPer(registro.getIdEmpresa(), 
    						null, filtroItem)) {
    			itensContrato.add(obr);
    		}
    	}
    }	

    /**
     * Gives autocomplete suggestions from the record's company, or the page company if the record
     * has none. Only items with an element number are suggested, labeled as in initEdit. Returns
     * null after showing the error if a BusinessException is thrown.
     */
    public List<KeyValue> completeItemContrato(String searchToken) {
    	try {
		    List<KeyValue> keys = new ArrayList<KeyValue>();
		    setItensContrato(new ArrayList<EstruturaPer>());
		    Integer idEmpresa = null;
		    if (registro.getIdEmpresa() != null) {
		    	idEmpresa = registro.getIdEmpresa();
		    } else if (this.idEmpresa != null) {
		    	idEmpresa = this.idEmpresa;
		    }
		    List<EstruturaPer> obrasDB = cadastroService.findEstruturasPer(idEmpresa, null, searchToken);
		    for (EstruturaPer estr : obrasDB) {
		            if (estr.getNroElementoPep() != null) {
		            	if (estr.getDescricaoElementoPep() != null) {
			                keys.add(new KeyValue(estr.getId().getIdEstrutura(),
		            			String.format("%s - %s",estr.getNroElementoPep(), estr.getDescricaoElementoPep())));		            		
		            	} else {
			                keys.add(new KeyValue(estr.getId().getIdEstrutura(),
		            			String.format("%s - N/A",estr.getNroElementoPep())));
		            	}
		            }
		        }
		        return keys;
    	} catch (BusinessException bizExc) {
    		addErrorMessage(null, "Erro buscando itens de contrato.", bizExc);
    		logger.error("bizExc", bizExc);
    	}
    	return null;
    }

	/**
	 * Clears the item dialog search so it opens empty.
	 */
	public void prepareAddItemContrato() {
		logger.debug("Preparando item contrato");
		setFiltroItem(null);
		setItensContrato(null);
	}

	/**
	 * Applies the item chosen in the dialog: it sets the record's item id and builds the label by
	 * the same rules as initEdit, with a missing description becoming "N/A". The item entity
	 * itself is attached only by save.
	 */
	public void handleAddItemContrato() {
		logger.debug("handleAddItemContrato...");
		if (registro == null || itemContrato == null) {
			addErrorMessage(null, "Comunicações", "O item não foi selecionado.");
			return;
		}

		registro.setIdItemContrato(itemContrato.getId().getIdEstrutura());
        if (itemContrato.getNroElementoPep() != null) {
        	lovItemContrato = new KeyValue(itemContrato.getId().getIdEstrutura(),
        			String.format("%s - %s",itemContrato.getNroElementoPep(),
        				itemContrato.getDescricaoElementoPep() == null ? "N/A" : itemContrato.getDescricaoElementoPep()));
        } else {
        	lovItemContrato = new KeyValue(itemContrato.getId().getIdEstrutura(),
        			String.format("%s - PEP não informado.",itemContrato.getItemPer()));
        }
	}
}
