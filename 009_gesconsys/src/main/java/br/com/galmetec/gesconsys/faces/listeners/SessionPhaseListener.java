/*
 * Forces the pt-BR locale for every JSF request. Because getPhaseId returns ANY_PHASE, afterPhase
 * runs after each phase. It sets the locale on the view root after RESTORE_VIEW and stores it in
 * the session map under "locale" after RENDER_RESPONSE. beforePhase does nothing.
 */
package br.com.galmetec.gesconsys.faces.listeners;

import jakarta.faces.component.UIViewRoot;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.PhaseEvent;
import jakarta.faces.event.PhaseId;
import jakarta.faces.event.PhaseListener;

import java.util.Locale;
import java.util.Map;

/**
 * SessionPhaseListener - Atualiza o Locale da view e da sessao para pt-BR.
 **/
public class SessionPhaseListener implements PhaseListener {

    private static final long serialVersionUID = -4725765110819711105L;

    private static final String key = "locale";
	private static final String localeId = "pt";
	private static final String countryId = "BR";

    @Override
    public void afterPhase(final PhaseEvent event) {
        // A new Locale is built on every phase callback, although only two phases use it.
        final Locale locale = new Locale(localeId, countryId);

        final PhaseId currentPhase = event.getPhaseId();

        // After RESTORE_VIEW the view root exists, so setting its locale there covers the
        // remaining phases of the request.
        if (currentPhase == PhaseId.RESTORE_VIEW) {
            viewRoot().setLocale(locale);
        } else if (currentPhase == PhaseId.RENDER_RESPONSE) {
            sessionMap().put(key, locale);
        }
    }

    @Override
    public void beforePhase(final PhaseEvent event) {
    	// Do nothing
    }

    private Map<String, Object> sessionMap() {
        return FacesContext.getCurrentInstance().getExternalContext().getSessionMap();
    }

    private UIViewRoot viewRoot() {
        return FacesContext.getCurrentInstance().getViewRoot();
    }

    @Override
    public PhaseId getPhaseId() {
        return PhaseId.ANY_PHASE;
    }

}
