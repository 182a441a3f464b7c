/*
 * Backs a two-step spreadsheet import of faixa de domínio registrations. An upload builds a
 * preview through the helper and keeps it in the view-scoped field, and a later confirmation
 * passes that same preview to DemandaService to create the records. Both steps check the same
 * access permission first and report through growl or page messages. The preview is cleared after
 * a failed parse and after a successful import, so a confirmation only sees a preview from the
 * latest upload that parsed without an exception.
 */
package br.com.galmetec.gesconsys.actions.tools;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.shared.ProcessoImportacao;
import br.com.galmetec.gesconsys.business.beans.importacao.PreviewCadastroFaixaDominioVO;
import br.com.galmetec.gesconsys.business.helper.ImportacaoCadastroFaixaDominioHelper;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.faces.view.ViewScoped;

import java.io.Serializable;

import org.primefaces.event.FileUploadEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("importarCadastroFaixaDominioMBean")
@ViewScoped
public class ImportarCadastroFaixaDominioMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Permission name checked before each action and quoted in the denial message.
	 */
	private static final String PERMISSAO = "Faixa de Dom\u00ednio - Importar cadastros";

	private final Logger logger = LoggerFactory.getLogger(ImportarCadastroFaixaDominioMBean.class);

	@Autowired
	private ImportacaoCadastroFaixaDominioHelper helper;
	@Autowired
	private DemandaService demandaService;
	@Autowired
	private CoreMBean coreMBean;

	/**
	 * Set by fileUploadAction and consumed by confirmarImportacao; null means there is nothing to
	 * confirm.
	 */
	private PreviewCadastroFaixaDominioVO preview;

	public PreviewCadastroFaixaDominioVO getPreview() {
		return preview;
	}

	public void fileUploadAction(FileUploadEvent event) {
		if (!coreMBean.hasPermissaoAcesso(PERMISSAO)) {
			addFlashErrorMessage("growl", "Permiss\u00e3o",
					String.format("Voc\u00ea n\u00e3o possui permiss\u00e3o de acesso: '%s'.", PERMISSAO));
			return;
		}
		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			preview = helper.parsePreview(idEmpresa, event.getFile().getInputStream());
			// Messages are chosen in order: an empty preview takes precedence over errors, and a
			// preview with no errors reports its new and existing counts.
			if (preview.isVazio()) {
				addFlashWarningMessage("growl", "Importa\u00e7\u00e3o",
						"Nenhum cadastro foi encontrado na planilha. Verifique se est\u00e1 no modelo correto.");
			} else if (preview.getTotalErros() > 0L) {
				addFlashWarningMessage("growl", "Importa\u00e7\u00e3o",
						String.format("Pr\u00e9-visualiza\u00e7\u00e3o gerada com %d inconsist\u00eancia(s). Corrija a planilha antes de importar.",
								preview.getTotalErros()));
			} else {
				addFlashMessage("growl", "Importa\u00e7\u00e3o",
						String.format("Pr\u00e9-visualiza\u00e7\u00e3o gerada: %d novo(s), %d j\u00e1 existente(s).",
								preview.getTotalNovos(), preview.getTotalJaExiste()));
			}
		} catch (BusinessException bizExc) {
			// Dropping the previous preview stops a failed upload from leaving an older preview
			// that could still be confirmed.
			preview = null;
			addErrorMessage(null, "Erro na leitura", bizExc.getMessage());
			logger.error("Erro lendo planilha de cadastros FxD", bizExc);
		} catch (Exception exc) {
			preview = null;
			addErrorMessage(null, "Erro", exc.toString());
			logger.error("Erro inesperado lendo planilha de cadastros FxD", exc);
		}
	}

	public void confirmarImportacao() {
		if (!coreMBean.hasPermissaoAcesso(PERMISSAO)) {
			addFlashErrorMessage("growl", "Permiss\u00e3o",
					String.format("Voc\u00ea n\u00e3o possui permiss\u00e3o de acesso: '%s'.", PERMISSAO));
			return;
		}
		// Guards against a confirmation with no successful upload, or with a preview that the VO
		// marks as not importable.
		if (preview == null || !preview.isPodeImportar()) {
			addErrorMessage(null, "Importa\u00e7\u00e3o",
					"N\u00e3o h\u00e1 cadastros v\u00e1lidos para importar ou existem inconsist\u00eancias pendentes.");
			return;
		}
		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			Integer idUsuario = coreMBean.getUsuario().getId();
			ProcessoImportacao<Object> processo = demandaService.importCadastrosFaixaDominio(idEmpresa, idUsuario, preview);
			addFlashMessage("growl", "Importa\u00e7\u00e3o conclu\u00edda",
					String.format("%d cadastro(s) criado(s) com sucesso.", processo.getLinhasImportadas()));
			// Cleared after success so a second click cannot import the same preview again; on
			// failure it is kept so the user can retry.
			preview = null;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro na importa\u00e7\u00e3o", bizExc.getMessage());
			logger.error("Erro efetivando cadastros FxD", bizExc);
		} catch (Exception exc) {
			addErrorMessage(null, "Erro", exc.toString());
			logger.error("Erro inesperado efetivando cadastros FxD", exc);
		}
	}

	/**
	 * Lets the page test the same permission that the two actions check.
	 */
	public boolean isTemPermissao() {
		return coreMBean.hasPermissaoAcesso(PERMISSAO);
	}
}
