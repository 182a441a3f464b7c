/*
 * Shows the sessions of logged-in users by asking SegurancaService for them. init loads all
 * sessions with a null filter, and search reloads them filtered by the tipoUsuario chosen in the
 * view. Each call replaces usuariosOnline.
 */
package br.com.galmetec.gesconsys.actions.seguranca;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import br.com.galmetec.gesconsys.business.services.SegurancaService;

import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("sessaoUsuarioMBean")
@ViewScoped
public class SessaoUsuarioMBean extends BaseMBean implements Serializable {
    private static final long serialVersionUID = -8565289490810152364L;
    
    private static Logger logger = LoggerFactory.getLogger(SessaoUsuarioMBean.class);
    
    @Autowired
    private SegurancaService segurancaService;
    
    @Autowired
    private CoreMBean coreMBean;
    
    private List<UsuarioSessao> usuariosOnline;
    /**
     * Filter the view sets before calling search.
     */
    private Integer tipoUsuario;
    
    public SessaoUsuarioMBean() {
        super();
    }
    
    public static Logger getLogger() {
        return logger;
    }
    
    /**
     * Replaces the static logger, so the change affects every instance of this class.
     */
    public static void setLogger(Logger logger) {
        SessaoUsuarioMBean.logger = logger;
    }
    
    public CoreMBean getCoreMBean() {
        return coreMBean;
    }
    
    public List<UsuarioSessao> getUsuariosOnline() {
        return usuariosOnline;
    }
    
    public void setUsuariosOnline(List<UsuarioSessao> usuariosOnline) {
        this.usuariosOnline = usuariosOnline;
    }
    
    public Integer getTipoUsuario() {
        return tipoUsuario;
    }
    
    public void setTipoUsuario(Integer tipoUsuario) {
        this.tipoUsuario = tipoUsuario;
    }
    
    public void init() {
        logger.debug("Iniciando método init para usuarioSessao...");
        this.usuariosOnline = new ArrayList<UsuarioSessao>();
        this.usuariosOnline = this.segurancaService.findUsuariosSessao(null);
    }

    /**
     * When tipoUsuario is still null this makes the same service call as init, so it returns the
     * unfiltered list.
     */
    public void search() {
        logger.debug("Iniciando método search para usuarioSessao...");
        this.usuariosOnline = this.segurancaService.findUsuariosSessao(this.tipoUsuario);
    }
}
