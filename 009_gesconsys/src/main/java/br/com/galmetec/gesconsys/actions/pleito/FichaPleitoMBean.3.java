package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.TipoRevisao;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.TipoFluxoCaixa;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaCronograma;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleitoBase;
import br.com.galmetec.gesconsys.beans.pleito.FichaPleito;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleitoVO;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoArquivo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoBridge;
import br.com.galmetec.gesconsys.beans.pleito.PleitoRodovia;
import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovado;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoAcaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristica;
import br.com.galmetec.gesconsys.beans.pleito.TipoHistorico;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("fichaPleitoMBean")
@ViewScoped
public class FichaPleitoMBean extends BaseMBean implements Serializable {

	private Logger logger = LoggerFactory.getLogger(FichaPleitoMBean.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private CoreMBean coreMBean;

	private Pleito pleito;

	private Integer idEmpresa;

	private Empresa empresaFicha;

	private List<RevisaoPleito> revisoes;

	private Integer idRevisao;

	private List<CaracteristicaPleito> caracteristicas;

	private List<CaracteristicaPleito> caracteristicasRevisao;

	private List<HistoricoPleito> historicos;

	private HistoricoPleito historico;

	private CaracteristicaPleito caracteristica;

	private BigDecimal[] orcamentoAtual;
	private BigDecimal[] aprovadoAtual;

	private RevisaoPleito revisao;

	private Boolean indPleitoAprovado;

	private Boolean acessoExterno;

	private PleitoArquivo pleitoArquivo;

	private List<PleitoValorAprovado> valoresAprovados;

	private PleitoBridge pleitoBridge;

	private Character indTipoRevisao;

	private List<CaracteristicaCronograma> cronogramas;

	private BigDecimal totalCronograma;

	private List<TipoFluxoCaixa> tiposFluxoCaixa;

	private HistoricoPleitoVO historicoVO;

	private List<Integer> selectedAreas;

	private List<Integer> selectedRodovias;

	private List<TipoCaracteristica> caracteristicasTipo;

	private Boolean visaoBasica;

	private List<IndiceReajuste> indiceReajuste;

	/**
	 * Command method. Saves the object and goes back to the ficha page.
	 * 
	 * @return
	 */
	public String save() {
		// The id of the user who triggered the save is kept for the notification mail.
		Integer idUsrMail = coreMBean.getUsuario().getId();
		List<TipoAcaoPleito> acoesPleito = null;
		try {
			if (pleito.getId().getIdEmpresa() == null) {
				pleito.getId().setIdEmpresa(this.idEmpresa);
			}
			// The approval flag and the revision list are refreshed only for a pleito that already
			// has an id. A null indPleitoAprovado is stored as 0.
			if (pleito.getId().getIdPleito() != null) {
				revisoes = pleitoService.findRevisoesPleito(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa(),
						true, this.acessoExterno);

				if (indPleitoAprovado != null && indPleitoAprovado) {
					pleito.setIndPleitoAprovado(1);
				}
				else {
					pleito.setIndPleitoAprovado(0);
				}
			}
			if (pleito.getId().getIdEmpresa() == null) {
				pleito.getId().setIdEmpresa(this.idEmpresa);
			}
			if (this.revisoes != null && !this.revisoes.isEmpty()) {
				// The first revision returned becomes the selected idRevisao.
				this.idRevisao = this.revisoes.get(0).getId().getRevisao();
			}
			if (pleito.getIdTipoPleito() == null) {
				this.addErrorMessage(null, "Erro Tipo Pleito", "Tipo de Pleito não informado.");
				return null;
			}
			if (pleito.getDescricao() == null) {
				this.addErrorMessage(null, "Erro Descrição Pleito", "Descrição do Pleito não informado.");
				return null;
			}

			if (pleito.isExternoFlag()) {
				pleito.setExterno('S');
			}
			else {
				pleito.setExterno('N');
			}

			idUsrMail = coreMBean.getUsuario().getId();
			FichaPleito ficha = null;
			if (selectedAreas != null) {
				StringBuilder areas = new StringBuilder();
				for (Integer itemArea : selectedAreas) {
					areas.append(itemArea);
					// Each id is followed by ';', including the last, so [3, 7] is stored as
					// "3;7;" and an empty selection stores "".
					if (areas.length() > 0) {
						areas.append(";");
					}
				}
				pleito.setNroAreaResponsavel(areas.toString());
			}

			// With more than one responsible area, no single responsible user is kept.
			if (selectedAreas != null && selectedAreas.size() > 1) {
				pleito.setIdUsuarioResponsavel(null);
			}

			// The external save sends only the pleito and historicos. Characteristics, approved
			// values and the bridge are left out.
			if (this.acessoExterno) {
				ficha = this.pleitoService.savePleitoExterno(pleito, historicos, coreMBean.getUsuario().getId(),
						this.getIPExterno());
			}
			else {
				ficha = pleitoService.savePleito(pleito, historicos, caracteristicas, valoresAprovados, pleitoBridge,
						visaoBasica, coreMBean.getUsuario().getId(), this.getIPExterno());
			}

			// Rodovias are synced after the save. Stored rows whose id is not selected are
			// deleted. If selectedRodovias is null, every stored rodovia is removed.
			List<PleitoRodovia> rodoviasDB = pleitoService.findRodovias(pleito.getId().getIdEmpresa(),
					pleito.getId().getIdPleito());
			if (rodoviasDB != null) {
				for (PleitoRodovia rdv : rodoviasDB) {
					boolean found = false;
					if (selectedRodovias != null) {
						for (Integer rodoviaId : selectedRodovias) {
							if (rdv.getId().getIdRodovia().equals(rodoviaId)) {
								found = true;
								break;
							}
						}
					}
					if (!found) {
						pleitoService.deleteRodovia(pleito.getId().getIdEmpresa(), pleito.getId().getIdPleito(),
								rdv.getId().getIdRodovia());
					}
				}
			}
			// saveRodovia is called for every selected id, including ids that were already stored.
			if (selectedRodovias != null) {
				for (Integer rodoviaId : selectedRodovias) {
					PleitoRodovia rodoviaIte = new PleitoRodovia();
					rodoviaIte.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
					rodoviaIte.getId().setIdPleito(pleito.getId().getIdPleito());
					rodoviaIte.getId().setIdRodovia(rodoviaId);

					pleitoService.saveRodovia(rodoviaIte, coreMBean.getUsuario().getId());
				}
			}

			// From here on the pleito returned by the service replaces the edited one. Its ids
			// drive the mail text and the redirect.
			pleito = ficha.getPleito();
			acoesPleito = ficha.getAcoesPleito();

			Boolean aviso = false;
			if (this.valoresAprovados != null && !this.valoresAprovados.isEmpty()) {

				// Index 0 sums "INV" characteristics and index 1 sums "COP" ones. Only
				// characteristics of the approved revision with a non-null aprovado count.
				BigDecimal totalCarac[] = new BigDecimal[2];
				totalCarac[0] = BigDecimal.ZERO;
				totalCarac[1] = BigDecimal.ZERO;
				// This loop runs whenever valoresAprovados has entries, so caracteristicas must be
				// loaded by then.
				for (CaracteristicaPleito caractLoop : caracteristicas) {
					if (caractLoop.getId().getRevisao().equals(pleito.getRevisaoAprovada())
							&& caractLoop.getAprovado() != null) {

						if (caractLoop.getBase().getTipoCaracteristica().getTipo().equals("INV")) {
							totalCarac[0] = totalCarac[0].add(caractLoop.getAprovado());
						}
						else if (caractLoop.getBase().getTipoCaracteristica().getTipo().equals("COP")) {
							totalCarac[1] = totalCarac[1].add(caractLoop.getAprovado());
						}
					}
				}

				// Index 0 sums 'I' values and index 1 sums 'C' values, matching totalCarac. Null
				// values are skipped.
				BigDecimal totalAprova[] = new BigDecimal[2];
				totalAprova[0] = BigDecimal.ZERO;
				totalAprova[1] = BigDecimal.ZERO;
				for (PleitoValorAprovado aprovado : this.valoresAprovados) {

					if (aprovado.getValorAprovado() == null)
						continue;

					if (aprovado.getId().getTipoCaracteristica().equals('I'))
						totalAprova[0] = totalAprova[0].add(aprovado.getValorAprovado());
					else if (aprovado.getId().getTipoCaracteristica().equals('C'))
						totalAprova[1] = totalAprova[1].add(aprovado.getValorAprovado());
				}

				// compareTo ignores scale, so 150.0 and 150.00 match. A mismatch, such as INV 100
				// + 50 against I 140, only turns the success message into a warning. The save has
				// already happened.
				if (totalCarac[0].compareTo(totalAprova[0]) != 0 || totalCarac[1].compareTo(totalAprova[1]) != 0) {
					addFlashWarningMessage("growl", "Atenção",
							"Pleito salvo com sucesso. Porém, valores aprovados no ano não condizem com total nas características.");
					aviso = true;
				}
			}

			if (!aviso) {
				this.addFlashMessage("growl", "Salvando Ficha", "Ficha salva com sucesso.");
			}
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
			return null;
		}

		StringBuilder eventoTxt = new StringBuilder();
		eventoTxt.append(empresaFicha.getSigla()).append(" ");
		// A pleito id of 7 is written as "07". Ids of 100 or more are printed in full.
		eventoTxt.append(String.format("%02d", pleito.getId().getIdPleito())).append(" ");

		if (acoesPleito != null) {
			// Indica inclusão de pleito.
			if (acoesPleito.contains(TipoAcaoPleito.PLEITO_INCLUIR)) {
				eventoTxt.append("Inclusão de Pleito");
			}
			else {
				if (acoesPleito.contains(TipoAcaoPleito.PLEITO_MODIFICAR)) {

					eventoTxt.append(eventoTxt.length() > 0 ? " / " : "");
					eventoTxt.append("Alteração de pleito");
				}

				// When a historico is both included and modified, only the inclusion is reported.
				if (acoesPleito.contains(TipoAcaoPleito.HISTORICO_INCLUIR)) {
					eventoTxt.append(eventoTxt.length() > 0 ? " / " : "");
					eventoTxt.append("Inclusão de histórico");
				}
				else if (acoesPleito.contains(TipoAcaoPleito.HISTORICO_MODIFICAR)) {
					eventoTxt.append(eventoTxt.length() > 0 ? " / " : "");
					eventoTxt.append("Alteração de histórico");
				}

				if (acoesPleito.contains(TipoAcaoPleito.ARQUIVO_INCLUIR)) {
					eventoTxt.append(eventoTxt.length() > 0 ? " / " : "");
					eventoTxt.append("Inclusão de anexo");
				}
			}

			if (eventoTxt.length() > 0) {
				pleitoService.generateMail(pleito, idUsrMail, eventoTxt.toString(), pleito.getDescricao(), null,
						this.getIPExterno());
			}
		}

		// External users always return to the external ficha, whatever visaoBasica holds.
		if (this.acessoExterno) {
			return String.format("/pages/pleitos/fichaExterno.faces?faces-redirect=true&idPleito=%d&idEmpresa=%d", pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
		}

		StringBuilder page = new StringBuilder();
		page.append("/pages/pleitos/");
		// The redirect reopens the same view that saved, so the page state is rebuilt from the ids
		// in the query string.
		if (!visaoBasica) {
			page.append("fichaPleitoEdit.faces");
		}
		else {
			page.append("fichaPleitoBasica.faces");
		}
		page.append("?faces-redirect=true");
		page.append("&idPleito=").append(pleito.getId().getIdPleito());
		page.append("&idEmpresa=").append(pleito.getId().getIdEmpresa());

		return page.toString();
	}

	/**
	 * Command method. Returns without changes to search page.
	 * 
	 * @return
	 */
	public String cancel() {

		return "/pages/pleitos/consultaPleitos.faces?faces-redirect=true";
	}

	/**
	 * Prepara o objeto para inserção no banco de dados de acordo com parâmetros
	 * informados pelo usuário.
	 *
	 */
	public void prepareHistorico() {
		// Without this permission the user is sent to the main page and no historico is prepared.
		// A failed redirect is only logged and shown as a message.
		if (!coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Históricos - Adicionar")) {

			try {
				ExternalContext ectx = this.getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			}
			catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}

		this.historico = new HistoricoPleito();
		this.historico.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
		this.historico.getId().setIdPleito(pleito.getId().getIdPleito());
		this.historico.setExternoBool(false);

		// The time part is cleared, so the historico date is midnight of the current day.
		Date dateTime = DateUtils.truncate(new Date(System.currentTimeMillis()), Calendar.DATE);
		this.historico.setDatHistorico(dateTime);
		this.historico.setIdResponsavel(coreMBean.getUsuario().getId());
		this.historico.setResponsavel(coreMBean.getUsuario());
	}

	public void prepareAnexoHistorico() {
		if (!coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Históricos - Incluir Anexo")) {

			try {
				ExternalContext ectx = this.getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			}
			catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}

		if (this.historicoVO == null) {
			addErrorMessage(null, "Anexo histórico", "Selecione um histórico para realizar esta operação.");
			return;
		}

		// Historicos that come from correspondences cannot take an attachment here.
		if(this.historicoVO.getTipo().equals(TipoHistorico.CORRESPONDENCIA)) {
			addErrorMessage(null, "Anexo histórico", "Histórico com origem em correspondências.");
			return;
		}
		
		this.historico = pleitoService.getPleitoHistoricoBySeq(pleito.getId().getIdPleito(), pleito.getId()
				.getIdEmpresa(), this.historicoVO.getSeqView());
		// When no stored historico matches seqView, one is built from the VO fields with an empty
		// Anexo ready for upload.
		if (this.historico == null) {
			this.historico = new HistoricoPleito();
			this.historico.getId().setIdEmpresa(this.getPleito().getId().getIdEmpresa());
			this.historico.getId().setIdPleito(this.getPleito().getId().getIdPleito());
			this.historico.setDatHistorico(this.historicoVO.getDataHistorico());
			this.historico.setSeqArquivo(this.historicoVO.getSequenciaAnexo());
			this.historico.setSeqView(this.historicoVO.getSeqView());
			this.historico.setIdResponsavel(this.historicoVO.getIdResponsavel());
			this.historico.setDescricao(this.historicoVO.getResumo());
			this.historico.setExterno(this.historicoVO.getExterno());
			this.historico.setAnexo(new Anexo());
		}
	}

	/**
	 * This method only checks permission and selection. The delete itself relies on historicoVO
	 * staying selected.
	 */
	public void prepareDeleteHistorico() {
		if (!coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Históricos - Remover")) {

			try {
				ExternalContext ectx = this.getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			}
			catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}
		if (this.historicoVO == null) {
			addErrorMessage(null, "Erro histórico", "Selecione um histórico para realizar esta operação.");
			return;
		}
	}

	public void prepareCaracteristica() {
		// Without this permission the user is sent to the main page and no characteristic or
		// cronograma is prepared.
		if (!coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Características - Adicionar")) {

			try {
				ExternalContext ectx = this.getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			}
			catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}
		this.tiposFluxoCaixa = this.pleitoService.findTiposFluxosCaixa(null);
		this.caracteristicasTipo = this.pleitoService.findTiposCaracteristica(null, pleito.getId().getIdEmpresa());
		this.caracteristica = new CaracteristicaPleito();
		this.caracteristica.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
		this.caracteristica.getId().setIdPleito(pleito.getId().getIdPleito());
		this.caracteristica.setBase(new CaracteristicaPleitoBase());
		this.caracteristica.getBase().setItemPer(this.pleito.getItemPER());
		// The characteristic date is truncated to the start of the current day.
		Date dateTime = DateUtils.truncate(new Date(System.currentTimeMillis()), Calendar.DATE);
		this.caracteristica.setDataCaracteristica(dateTime);

		// Year 0 is always present, followed by years 1 to anosConcessao. With 30 concession years
		// that gives 31 entries, all zero. A null anosConcessao leaves only year 0.
		this.cronogramas = new ArrayList<>();
		CaracteristicaCronograma cronograma = new CaracteristicaCronograma();
		cronograma.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
		cronograma.getId().setIdPleito(pleito.getId().getIdPleito());
		cronograma.getId().setAno(0);
		cronograma.setValor(BigDecimal.ZERO);
		cronogramas.add(cronograma);
		if(empresaFicha.getAnosConcessao() != null) { 
			for (int i = 1; i <= empresaFicha.getAnosConcessao().intValue(); i++) {
				CaracteristicaCronograma crono = new CaracteristicaCronograma();
				crono.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
				crono.getId().setIdPleito(pleito.getId().getIdPleito());
				crono.getId().setAno(i);
				crono.setValor(BigDecimal.ZERO);
				cronogramas.add(crono);
			}
		}

		this.totalCronograma = BigDecimal.ZERO;
		
		List<IndiceReajuste> listIndices = coreService.findIndicesReajuste(null, coreMBean.getEmpresaUser().getEmpresa().getId());
		this.indiceReajuste = new ArrayList<>();
		for (IndiceReajuste indice: listIndices) {
			// Only indices whose tipoUso text contains "REE" are offered.
			if(indice.getTipoUso().toString().contains("REE")) {
				this.indiceReajuste.add(indice);
			}
		}
	}

	/**
	 * Prepara formulário de revisão.
	 *
	 */
	public void prepareAddRevisao() {
		try {
			// Without this permission the user is sent to the main page and the revision form is
			// not prepared.
			if (!coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Revisões - Adicionar")) {

				try {
					ExternalContext ectx = this.getFacesCtx().getExternalContext();
					HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
					ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
				}
				catch (IOException ioExc) {
					logger.error("IOExc", ioExc);
					this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
				}
				return;
			}
			this.revisao = new RevisaoPleito();
			Date sysDate = new Date(System.currentTimeMillis());
			// Unlike historicos and characteristics, the revision date keeps the current time.
			this.revisao.setDatRevisao(sysDate);
			// A new revision starts as REVISAO_ORCADA.
			this.indTipoRevisao = TipoRevisao.REVISAO_ORCADA.getCode();
			this.caracteristicasRevisao = this.pleitoService.findCaracteristicasPleito(pleito.getId().getIdPleito(),
					pleito.getId().getIdEmpresa(), pleito.getRevisaoAtual(), null);
			// There is one null slot per characteristic of the current revision. Each toArray call
			// gets its own new array, so orcamentoAtual and aprovadoAtual are independent and
			// start all null.
			List<BigDecimal> auxData = new ArrayList<BigDecimal>(this.caracteristicasRevisao.size());
			for (int idx = 0; idx < this.caracteristicasRevisao.size(); idx++) {
				auxData.add(null);
			}
			this.orcamentoAtual = auxData.toArray(new BigDecimal[auxData.size()]);
			this.aprovadoAtual = auxData.toArray(new BigDecimal[auxData.size()]);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro Descrição", bizExc);
		}
	}

	/**
	 * Prepara visualização da revisão.
	 * 
	 */
	public void prepareViewRevisao() {
		logger.debug("Iniciando visualização da revisão..");
		try {
			revisao = pleitoService.getRevisao(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa(), idRevisao);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	/**
	 * Prepara o objeto para inserção no banco de dados de acordo com parâmetros
	 * informados pelo usuário.
	 *
	 */
	public void prepareArquivo() {
		// Without this permission the user is sent to the main page and no PleitoArquivo is
		// prepared.
		if (!coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Arquivos - Incluir Arquivo")) {

			try {
				ExternalContext ectx = this.getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			}
			catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}

		this.pleitoArquivo = new PleitoArquivo();
		this.pleitoArquivo.setAnexo(new Anexo());
		this.pleitoArquivo.setExternoBool(false);
		this.pleitoArquivo.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
		this.pleitoArquivo.getId().setIdPleito(pleito.getId().getIdPleito());
	}

}
