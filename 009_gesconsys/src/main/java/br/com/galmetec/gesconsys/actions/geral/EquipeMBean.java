/*
 * Backs the team screens for the logged-in user's company: a filtered team list, add/edit/delete
 * of a team, and maintenance of each team's responsibles. The company id, user login and user list
 * all come through the injected CoreMBean and SegurancaService. The expected flow is to select a
 * team and call edit(), which reloads the team and its responsaveis. Then prepareAddResponsavel or
 * prepareEditResponsavel runs, a user is picked through completeUsuario or
 * prepareSelecionarUsuario plus handleSelectUsuario, and saveResponsavel or deleteResponsavel
 * finishes. Each responsible change reloads responsaveis from the service, so the list always
 * mirrors stored data after a successful call.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.geral.EquipeResponsavel;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.Equipe;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("equipeMBean")
@ViewScoped
public class EquipeMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 8573683196698590608L;

	private Logger logger = LoggerFactory.getLogger(EquipeMBean.class);

	@Autowired
	private CoreMBean coreMBean;

	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private SegurancaService segurancaService;

	private List<Equipe> equipes;

	private Equipe equipe;

	private List<EquipeResponsavel> responsaveis;

	private EquipeResponsavel responsavel;

	private String desPesquisa;

	private String focus;

	/**
	 * The picked user as KeyValue(id, nome); set by prepareEditResponsavel and
	 * internalSelectUsuario, and cleared by prepareAddResponsavel.
	 */
	private KeyValue lovUsuario;

	/**
	 * Checkbox mirror of the integer aprovador flag: 1 maps to true and any other value to false,
	 * converted back to 1/0 in saveResponsavel.
	 */
	private Boolean aprovadorBoolean;

	/**
	 * Set to "A" in init; search passes true as findEquipes's last argument whenever status is
	 * anything other than "A".
	 */
	private String status;

	private List<UsuarioEmpresa> usuariosEmpresa;

	private UsuarioEmpresa usuarioEmpresa;

	/**
	 * prepareAdd sets 250 and edit sets 450.
	 */
	private Integer popupHeight;

	public List<Equipe> getEquipes() {
		return equipes;
	}

	public void setEquipes(List<Equipe> equipes) {
		this.equipes = equipes;
	}

	public Equipe getEquipe() {
		return equipe;
	}

	public void setEquipe(Equipe equipe) {
		this.equipe = equipe;
	}

	public List<EquipeResponsavel> getResponsaveis() {
		return responsaveis;
	}

	public void setResponsaveis(List<EquipeResponsavel> responsaveis) {
		this.responsaveis = responsaveis;
	}

	public EquipeResponsavel getResponsavel() {
		return responsavel;
	}

	public void setResponsavel(EquipeResponsavel responsavel) {
		this.responsavel = responsavel;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	public KeyValue getLovUsuario() {
		return lovUsuario;
	}

	public void setLovUsuario(KeyValue lovUsuario) {
		this.lovUsuario = lovUsuario;
	}

	public Boolean getAprovadorBoolean() {
		return aprovadorBoolean;
	}

	public void setAprovadorBoolean(Boolean aprovadorBoolean) {
		this.aprovadorBoolean = aprovadorBoolean;
	}

	public List<UsuarioEmpresa> getUsuariosEmpresa() {
		return usuariosEmpresa;
	}

	public void setUsuariosEmpresa(List<UsuarioEmpresa> usuariosEmpresa) {
		this.usuariosEmpresa = usuariosEmpresa;
	}

	public UsuarioEmpresa getUsuarioEmpresa() {
		return usuarioEmpresa;
	}

	public void setUsuarioEmpresa(UsuarioEmpresa usuarioEmpresa) {
		this.usuarioEmpresa = usuarioEmpresa;
	}

	public Integer getPopupHeight() {
		return popupHeight;
	}

	public void setPopupHeight(Integer popupHeight) {
		this.popupHeight = popupHeight;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando equipeMBean...");
		this.status = "A";
	}

	public void search() {
		logger.debug("Executando search...");
		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			// With status "A", !status.equals("A") is false, so the default search passes false.
			this.equipes = this.cadastroService.findEquipes(idEmpresa, this.desPesquisa, null, null,
					!status.equals("A"));
			logger.debug("equipes.size=" + this.equipes.size());

		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro carregando equipes", bizExc);
		}
	}

	/**
	 * Stamps the current company id on the team before saving, so a new or edited team belongs to
	 * the user's company; errors go to "addEquipeMsg" so the dialog shows them.
	 */
	public void save() {
		logger.debug("Save equipe");
		try {
			equipe.setIdEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());
			this.cadastroService.saveEquipe(this.equipe, coreMBean.getUsuario().getLogin());
			this.addFlashMessage("growl", "Salvando equipe", "Equipe salva com sucesso.");
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage("addEquipeMsg", "Erro salvando", bizExc);
		}
	}

	public void delete() {
		logger.debug("Delete equipe");

		if (this.equipe == null) {
			this.addErrorMessage(null, "Equipe", "Selecione uma equipe para deletar.");
			return;
		}
		// deleteEquipe is called without a try block here, so any exception it throws propagates
		// out of this action.
		this.cadastroService.deleteEquipe(equipe.getId());
		this.addFlashMessage("growl", "Excluindo equipe", "Equipe removida com sucesso.");
		this.search();
	}

	public void prepareAdd() {
		logger.debug("PrepareAdd equipe");
		this.setPopupHeight(250);
		// A fresh Equipe, so the add dialog never starts with the last selected team's values.
		this.equipe = new Equipe();
	}

	public void edit() {
		logger.debug("edit equipe");

		if (this.equipe == null) {
			this.addErrorMessage(null, "Equipe", "Selecione uma equipe para editar.");
			return;
		}
		// Clears any responsible picked under a previously edited team.
		this.responsavel = null;
		this.setPopupHeight(450);
		try {
			// Reloads by id to replace the table row object; if the service returns null,
			// responsaveis keeps its previous list.
			this.equipe = this.cadastroService.getEquipeById(equipe.getId());
			if (this.equipe != null)
				this.responsaveis = this.cadastroService.findEquipeResponsaveis(this.equipe.getId());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}

	public void prepareAddResponsavel() {
		logger.debug("prepareAddResponsavel");
		this.responsavel = null;
		this.responsavel = new EquipeResponsavel();
		this.lovUsuario = null;
		this.aprovadorBoolean = false;
		// Needs equipe set by edit() and an id object on the new EquipeResponsavel; only the team
		// part of the key is filled here.
		this.responsavel.getId().setIdEquipe(this.equipe.getId());
	}

	public void prepareEditResponsavel() {
		logger.debug("prepareEditResponsavel");
		// Re-reads the selected row by its (idEquipe, sequencia) key, so the dialog edits stored
		// values.
		this.responsavel = this.cadastroService.getEquipeResponsavelById(this.responsavel.getId().getIdEquipe(),
				this.responsavel.getId().getSequencia());
		// When the record has no responsible user, lovUsuario keeps whatever it held before.
		if (this.responsavel.getIdResponsavel() != null) {
			this.lovUsuario = new KeyValue(this.responsavel.getResponsavel().getId(),
					this.responsavel.getResponsavel().getNome());
		}
		if (this.responsavel.getAprovador() == 1) {
			this.aprovadorBoolean = true;
		} else {
			this.aprovadorBoolean = false;
		}
	}

	public void saveResponsavel() {
		logger.debug("saveResponsavel");

		if (this.responsavel == null) {
			this.addErrorMessage("msgResponsavelDialog", "Error", "Responsável não selecionado.");
			return;
		}

		try {
			// The service replaces the team's whole list, so it is handed the team's other
			// responsibles (the list edit() loaded and each save reloads) with the new or edited record.
			ArrayList<EquipeResponsavel> responsaveis = new ArrayList<>();
			// Drops the record being saved from the copy by sequencia. Example: stored sequencias
			// 1, 2, 3 and editing 2 gives 1, 3, then the edited 2 is appended; a new record
			// matching none keeps all three. Requires responsaveis to have been loaded by edit().
			for (EquipeResponsavel item : this.responsaveis) {
				if (!item.getId().getSequencia().equals(this.responsavel.getId().getSequencia()))
					responsaveis.add(item);
			}

			if (aprovadorBoolean)
				this.responsavel.setAprovador(1);
			else
				this.responsavel.setAprovador(0);

			responsaveis.add(responsavel);

			this.cadastroService.saveEquipeResponsaveis(responsaveis, coreMBean.getUsuario().getLogin());
			// Reloads so the list shows what the service stored, including any key it assigned.
			this.responsaveis = this.cadastroService.findEquipeResponsaveis(equipe.getId());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}

	public void deleteResponsavel() {
		logger.debug("deleteResponsavel");
		if (this.responsavel == null) {
			this.addErrorMessage("msgResponsavelDialog", "Error", "Responsável não selecionado.");
			return;
		}
		try {
			// Deletes by the composite key (idEquipe, sequencia); the list is reloaded only on
			// success.
			this.cadastroService.deleteEquipeResponsavel(this.responsavel.getId().getIdEquipe(),
					this.responsavel.getId().getSequencia());
			this.responsaveis = this.cadastroService.findEquipeResponsaveis(equipe.getId());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}

	/**
	 * Loads every user of the company on each call and keeps those whose name contains the token,
	 * ignoring case; for example "ana" matches "Mariana". The duplicate check relies on
	 * KeyValue.equals. On a BusinessException it returns null instead of a list.
	 */
	public List<KeyValue> completeUsuario(String searchToken) {
		try {
			List<KeyValue> result = new ArrayList<>();
			List<UsuarioEmpresa> usuariosEmpresa = this.segurancaService
					.findUsuariosByEmpresa(this.coreMBean.getEmpresaUser().getId().getIdEmpresa(), null, null, null, false);
			for (UsuarioEmpresa usuarioEpresa : usuariosEmpresa) {
				Usuario user = usuarioEpresa.getUsuario();
				KeyValue userCache = new KeyValue(user.getId(), user.getNome());
				if (user.getNome().toUpperCase().indexOf(searchToken.toUpperCase()) != -1) {
					if (!result.contains(userCache))
						result.add(new KeyValue(user.getId(), user.getNome()));
				}
			}
			return result;
		} catch (BusinessException bizExc) {
			logger.debug("bizExc", bizExc);
			this.addErrorMessage(null, "Erro buscando usuario.", bizExc);
			return null;
		}
	}

	/**
	 * Clears the previous pick and loads all company users for the selection dialog.
	 */
	public void prepareSelecionarUsuario() {

		logger.debug("prepareSelecionarUsuario...");
		this.usuarioEmpresa = null;

		try {
			this.usuariosEmpresa = this.segurancaService.findUsuariosByEmpresa(
					this.coreMBean.getEmpresaUser().getId().getIdEmpresa(), null, null, null, false);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}

	/**
	 * Needs responsavel to exist already, so one of the prepare methods must run first. It copies
	 * the chosen user and user id onto the responsible, then mirrors the pick into lovUsuario.
	 */
	public void handleSelectUsuario() {
		logger.debug("handleSelectUsuario...");
		if (this.usuarioEmpresa == null) {
			this.addErrorMessage("msgSelecionarUsuario", "Erro", "Selecione um usuário");
		} else {
			this.responsavel.setResponsavel(this.usuarioEmpresa.getUsuario());
			this.responsavel.setIdResponsavel(this.usuarioEmpresa.getId().getIdUsuario());
			this.internalSelectUsuario();
		}
	}

	public void internalSelectUsuario() {
		logger.debug("internalSelectUsuario...");
		// With nothing selected, lovUsuario is left unchanged.
		if (this.usuarioEmpresa == null) {
			return;
		}
		this.lovUsuario = new KeyValue(this.usuarioEmpresa.getUsuario().getId(),
				this.usuarioEmpresa.getUsuario().getNome());
	}
}
