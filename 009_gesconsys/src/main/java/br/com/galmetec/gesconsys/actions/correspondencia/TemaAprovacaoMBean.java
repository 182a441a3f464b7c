/*
 * Manages approval entries per theme (`CorrespondenciaAprovacaoTema`) for the user's current
 * company. `init` loads that company's themes and areas once. `search` lists the approvals for the
 * chosen `idTema`. `prepareAdd` creates a new entry bound to the company, and `handleSelectArea`
 * fills `usuarios` with the users of the area set on that entry. `save` and `delete` both finish
 * by calling `search`, so the table reflects the change for the same theme.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAprovacaoTema;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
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

@Component("temaAprovacaoMBean")
@ViewScoped
public class TemaAprovacaoMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = -5677198018665050866L;

    private static Logger LOG = LoggerFactory.getLogger(TemaAprovacaoMBean.class);

    @Autowired
    private CadastroService cadastroService;
    @Autowired
    private CorrespondenciaService correspondenciaService;
    @Autowired
    private SegurancaService segurancaService;
    @Autowired
    private CoreMBean coreMBean;

    /**
     * Loaded once in `init` and not refreshed afterwards.
     */
    private List<Tema> temas;
    private Integer idTema;
	private List<EmpresaArea> areas;
    private List<CorrespondenciaAprovacaoTema> aprovacoes;
    private CorrespondenciaAprovacaoTema aprovacao;
    private List<Usuario> usuarios;
    
    public List<Tema> getTemas() { return temas; }
	public void setTemas(List<Tema> temas) { this.temas = temas; }
	public Integer getIdTema() { return idTema; }
	public void setIdTema(Integer idTema) { this.idTema = idTema; }
	public List<EmpresaArea> getAreas() { return areas; }
	public void setAreas(List<EmpresaArea> areas) { this.areas = areas; }
	public List<CorrespondenciaAprovacaoTema> getAprovacoes() { return aprovacoes; }
	public void setAprovacoes(List<CorrespondenciaAprovacaoTema> aprovacoes) { this.aprovacoes = aprovacoes; }
	public CorrespondenciaAprovacaoTema getAprovacao() { return aprovacao; }
	public void setAprovacao(CorrespondenciaAprovacaoTema aprovacao) { this.aprovacao = aprovacao; }
	public List<Usuario> getUsuarios() { return usuarios; }
	public void setUsuarios(List<Usuario> usuarios) { this.usuarios = usuarios; }

	@PostConstruct
    public void init() {
        LOG.debug("Iniciando TemasAprovacaoMBean...");

        // The company id is read from the user-company link's own id, not from its `Empresa`
        // entity.
        Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
        temas = cadastroService.findTemas(null, idEmpresa);
        areas = cadastroService.findAreasByEmpresa(idEmpresa, false);
    }

    public void initEdit() {
        LOG.debug("Iniciando TemasAprovacaoMBean(edit)...");
    }

    public void search() {
        LOG.debug("Executando search...");

        Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
        // `idTema` is passed as is, including when no theme has been chosen.
        aprovacoes = correspondenciaService.findAprovacoesByTema(idEmpresa, idTema);
    }

    public void prepareAdd() {
        LOG.debug("Executando prepareAdd...");

        Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
        // Only the company is set here; the area and the other fields come from the form.
        aprovacao = new CorrespondenciaAprovacaoTema();
        aprovacao.setIdEmpresa(idEmpresa);
    }

    public void save() {
        LOG.debug("Salvando aprovaçãoTema...");
        
        Integer idUsuario = coreMBean.getUsuario().getId();
        // The saved instance returned by the service replaces the one being edited.
        aprovacao = correspondenciaService.saveAprovacaoTema(aprovacao, idUsuario);
        search();
    }

    public void handleSelectArea() {
        LOG.debug("handleSelectArea...");

        try {
            // Requires `aprovacao` to exist, from `prepareAdd` or a row selection; otherwise this
            // throws `NullPointerException`.
            Integer idArea = aprovacao.getIdArea();

            List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(idArea);
            // If `findUsuariosByArea` throws, this line is not reached and the previous user list
            // stays in place.
            usuarios = new ArrayList<>();
            for (UsuarioArea usuArea : usuariosArea) {
                usuarios.add(usuArea.getUsuario());
            }
        }
        catch (BusinessException bizExc) {
            LOG.error("BizExc", bizExc);

            addErrorMessage(null, "Selecionando Área", bizExc.getMessage());
        }
    }

    public void delete() {
        // Entries without an id have never been saved, so they are rejected with a message instead
        // of being sent to the service.
        if(aprovacao == null || aprovacao.getId() == null) {
            addErrorMessage(null, "Exclusão", "Selecione um item de aprovação para excluir.");
        }
        else {
            LOG.debug("deleteTemaAprovacao...");

            correspondenciaService.deleteAprovacaoTema(aprovacao.getId());
            // `aprovacao` still refers to the removed entry after the list is reloaded.
            search();
        }
    }
}
