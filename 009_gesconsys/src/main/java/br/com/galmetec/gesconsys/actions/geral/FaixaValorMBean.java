/*
 * Backs value-range maintenance. search lists ranges matching the typed text, prepareAdd or edit
 * put a range into faixaValor for the form, and save or delete write it through PleitoService and
 * reload the list. faixaValor is cleared after each successful save or delete, so a later edit or
 * delete needs a fresh selection.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.pleito.FaixaValor;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("faixaValorMBean")
@ViewScoped
public class FaixaValorMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 7907437332410467244L;

	private Logger logger = LoggerFactory.getLogger(FaixaValorMBean.class);

	@Autowired
	private CoreMBean coreMBean;

	@Autowired
	private PleitoService pleitoService;

	private List<FaixaValor> faixaValores;

	private FaixaValor faixaValor;

	private String desPesquisa;

	private String focus;

	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}

	public List<FaixaValor> getFaixaValores() {
		return faixaValores;
	}

	public void setFaixaValores(List<FaixaValor> faixaValores) {
		this.faixaValores = faixaValores;
	}

	public FaixaValor getFaixaValor() {
		return faixaValor;
	}

	public void setFaixaValor(FaixaValor faixaValor) {
		this.faixaValor = faixaValor;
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

	@PostConstruct
	public void init() {
		logger.debug("Inicializando faixaValorMBean...");
	}

	public void search() {
		logger.debug("Search de faixa de valor");
		// Passes only the typed text as a filter.
		this.faixaValores = this.pleitoService.findFaixasValores(desPesquisa);
		logger.debug("faixaValores.size=" + this.faixaValores.size());

	}

	public void save() {
		logger.debug("Save faixa de valores");
		try {
			// The company comes from the logged-in user's company link, and the author is the user
			// id; both are set on every save.
			faixaValor.setIdEmpresa(this.coreMBean.getEmpresaUser().getEmpresa().getId());
			this.pleitoService.saveFaixaValor(faixaValor, this.coreMBean.getUsuario().getId());
			this.addFlashMessage("growl", "Salvando faixa de valor", "Faixa de valor salva com sucesso.");
			// Clearing only after success means a failed save keeps the entered values in
			// faixaValor for another attempt.
			this.faixaValor = null;
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	public void delete() {
		logger.debug("Delete faixa de valor");

		if (this.faixaValor == null) {
			this.addErrorMessage(null, "Faixa de valor", "Selecione uma faixa de valor para deletar.");
			return;
		}
		try {
			// The delete uses only the selected row's id; on failure the selection is kept.
			this.pleitoService.deleteFaixaValor(faixaValor.getId());
			this.addFlashMessage("growl", "Excluindo faixa de valor", "faixa de valor removido com sucesso.");
			this.faixaValor = null;
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}

	public void prepareAdd() {
		logger.debug("PrepareAdd faixa de valor");
		this.faixaValor = new FaixaValor();
	}

	public void edit() {
		logger.debug("edit faixa de valor");

		if (this.faixaValor == null) {
			this.addErrorMessage(null, "faixa de valor", "Selecione uma faixa de valor para editar.");
			return;
		}
		try {
			// Replaces the selected row with the stored record; if the lookup throws, the selected
			// row stays as it was.
			this.faixaValor = this.pleitoService.getFaixaValorById(faixaValor.getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}
}
