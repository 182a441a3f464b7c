package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaApiIntegracao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaNumero;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRevisao;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloNumeracao;
import br.com.galmetec.gesconsys.beans.correspondencia.ProcessoInterno;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoClasse;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatusProcesso;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoSubClasse;
import br.com.galmetec.gesconsys.beans.shared.CalendarioEvento;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * View-scoped Spring bean that holds the one Correspondencia being edited and the lists bound to
 * its form. It is Serializable because view-scoped state can be stored with the view between
 * requests.
 */
@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);

	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private CoreMBean coreMBean;

	private Correspondencia correspondencia;	


	private String filtroCondicionantes;
	private List<Condicionante> condicionantes;
	private KeyValue lovCondicionante;
	private Condicionante condicionante;

	/**
	 * Null means the origin check has not been run yet for this record. A Boolean is used so that
	 * a cached false can be told apart from "not looked up".
	 */
	private Boolean prazoFatalVisivelRegistro;

	private List<CorrespondenciaApiIntegracao> integracoesExternas;

	private List<CorrespondenciaRelacao> licencasRel;
	private List<CorrespondenciaRelacao> condicionantesRel;
	private List<CorrespondenciaRelacao> relacoes;
	private List<CorrespondenciaRelacao> relacoesCalc;
	private List<CorrespondenciaRelacao> relacoesData;
	
	private CorrespondenciaRelacao licencaRel;
	private CorrespondenciaRelacao condicionanteRel;
	private CorrespondenciaRelacao relacao;

	private List<DicionarioPropertyVO> preferencias;
	private DicionarioPropertyVO[] selPrefs;

	private List<NotificacaoClasse> notificacoesClasse;
	private List<NotificacaoSubClasse> notificacoesSubclasse;
	private List<NotificacaoStatusProcesso> notificacoesStatusProcesso;

	private CorrespondenciaRevisao revisao;
	private List<CorrespondenciaRevisao> revisoes;

	private Boolean usuariosCopia;
	private Boolean prazoExterno;
	private Integer prazoPadrao;
	private Boolean finalSemana;
	private Boolean permiteAprovarParalelo;
	private Boolean assinaturaDigital;
	private Boolean restritoPadrao;
	private Boolean retiraPrazos;
	private Boolean calculaDataFinal;
	private Boolean fluxoFaixaDominio;
	private Boolean permiteEncerrar;
	private Boolean permiteProtocolar;
	private Boolean permiteAprovarProrrogacaoGeral;
	private Boolean permiteGerarNroMinuta;
	private Boolean permiteGerarNroMinutaPoderConcedente;
	
	private List<ModeloNumeracao> modelosNumeracao;
	private String tipoProtocoloInterno;
	private List<ModeloNumeracao> protocolosInternos;
	private List<KeyValue> tiposProtocolo;

	private String filtroProcessos;
	private ProcessoInterno processoInterno;
	private List<Tema> temas;
	private KeyValue lovTema;
	private List<ProcessoInterno> processosInternos;	
	
	private CorrespondenciaNumero numeroProtocolo;

	private List<CalendarioEvento> linhaTempo;

	private KeyValue lovTemaAprovacao;	

	private String labelAnexarProtocolo = "Realize a inclusão do anexo de confirmação de recebimento:";

	/**
	 * Derived on every call from the receipt date, the internal term count and the term type, so
	 * it always follows the current values. Needs a loaded correspondencia with an id.
	 */
	public LocalDate getDataFinalInterna() {
		if (correspondencia == null)
			return null;
		return correspondenciaService.calcularDataPrazoInterno(correspondencia.getId().getIdEmpresa(), correspondencia.getDatRecebimento(), correspondencia.getPrazoInterno(), correspondencia.getTipoPrazo());
	}

	public Integer getPrazoInternoDias() {
		LocalDate data = getDataFinalInterna();
		if (data == null)
			return null;
		// Days from today to the internal due date. A date already past gives a negative number.
		// For example, with today on the 10th and the due date on the 15th, the result is 5. The
		// long from ChronoUnit is narrowed to int.
		return (int) ChronoUnit.DAYS.between(LocalDate.now(), data);
	}

	public boolean isPrazoInternoPreenchido() {
		// A term of zero or less counts as not filled, even when a date could be derived from it.
		return correspondencia != null && correspondencia.getPrazoInterno() != null && correspondencia.getPrazoInterno().intValue() > 0 && getDataFinalInterna() != null;
	}

	public boolean isPrazoFatalVisivelRegistro() {
		// The global permission is checked before the cache, so users who hold it never trigger
		// the per-record service lookup.
		if (coreMBean.isPrazoFatalVisivel())
			return true;
		// result for the current record is cached after the first lookup
		if (prazoFatalVisivelRegistro != null)
			return prazoFatalVisivelRegistro;
		prazoFatalVisivelRegistro = correspondenciaService.isPrazoFatalLiberadoPelaOrigem(correspondencia);
		return prazoFatalVisivelRegistro;
	}

	public boolean isPrazoInternoHabilitado() {
		// When the global permission is missing, this calls the per-record check, which may hit
		// the service once per bean.
		return coreMBean.isPrazoFatalVisivel() || !isPrazoFatalVisivelRegistro();
	}

	public void setDataFinalInterna(LocalDate dataFinalInterna) {
		if (correspondencia == null)
			return;
		// Clearing the date clears the stored count instead of computing one.
		if (dataFinalInterna == null) {
			correspondencia.setPrazoInterno(null);
			return;
		} else if (dataFinalInterna.equals(getDataFinalInterna())) {
			return;
		}
		correspondencia.setPrazoInterno(correspondenciaService.calcularPrazoPorDataFinal(correspondencia.getId().getIdEmpresa(), correspondencia.getDatRecebimento(), dataFinalInterna, correspondencia.getTipoPrazo()));
	}

	public void handlePrazoInternoChange() {
		if (correspondencia == null)
			return;
		Integer interno = correspondencia.getPrazoInterno();
		Integer oficio = correspondencia.getPrazoOficio();
		if (interno == null || oficio == null)
			return;
		// This only warns and never blocks. Both counts are compared as raw numbers under the same
		// term type. For example, an internal term of 20 against an official term of 15 gives the
		// warning.
		if (interno.intValue() > oficio.intValue()) {
			addWarningMessage(null, "Prazo interno", "O prazo interno (" + interno + ") é maior que o prazo do ofício (" + oficio + ").");
		}
	}

	public void handlePrazoOficioChange() {
		if (correspondencia == null)
			return;
		// Both the receipt date and the official term are needed to derive the final protocol
		// date. Otherwise nothing changes.
		if (correspondencia.getDatRecebimento() == null || correspondencia.getPrazoOficio() == null)
			return;
		// The final date is stored before the follow-up calls, so both of them run against the new
		// value.
		correspondencia.setDatFinalProtocolo(correspondenciaService.calcularDataFinalPorPrazo(correspondencia.getId().getIdEmpresa(), correspondencia.getDatRecebimento(), correspondencia.getPrazoOficio(), correspondencia.getTipoPrazo()));
		handleSelectDataFinalProtocolo();
		// The official term may have changed, so the internal term is checked against it again.
		handlePrazoInternoChange();
	}

	/**
	 * This is the inverse of handlePrazoOficioChange. The official term is recomputed from the
	 * chosen final date.
	 */
	public void handleDatFinalProtocoloChange() {
		if (correspondencia == null)
			return;
		if (correspondencia.getDatRecebimento() == null || correspondencia.getDatFinalProtocolo() == null)
			return;
		LocalDate recebimento = correspondencia.getDatRecebimento();
		LocalDate finalProtocolo = correspondencia.getDatFinalProtocolo();
		// A final date on the receipt day itself is accepted. Only a strictly earlier one is
		// rejected, and then the stored official term is left as it was.
		if (recebimento.isAfter(finalProtocolo)) {
			addWarningMessage(null, "Data final", "A data final do protocolo não pode ser anterior à data de recebimento.");
			return;
		}
		correspondencia.setPrazoOficio(correspondenciaService.calcularPrazoPorDataFinal(correspondencia.getId().getIdEmpresa(), recebimento, finalProtocolo, correspondencia.getTipoPrazo()));
		handleSelectDataFinalProtocolo();
		handlePrazoInternoChange();
	}

	public String getFiltroCondicionantes() {
		return filtroCondicionantes;
	}

	public void setFiltroCondicionantes(String filtroCondicionantes) {
		this.filtroCondicionantes = filtroCondicionantes;
	}

	public List<Condicionante> getCondicionantes() {
		return condicionantes;
	}

	public void setCondicionantes(List<Condicionante> condicionantes) {
		this.condicionantes = condicionantes;
	}

	public KeyValue getLovCondicionante() {
		return lovCondicionante;
	}

	public void setLovCondicionante(KeyValue lovCondicionante) {
		this.lovCondicionante = lovCondicionante;
	}

	public Condicionante getCondicionante() {
		return condicionante;
	}

	public void setCondicionante(Condicionante condicionante) {
		this.condicionante = condicionante;
	}

	public List<CorrespondenciaApiIntegracao> getIntegracoesExternas() {
		return integracoesExternas;
	}

	public void setIntegracoesExternas(List<CorrespondenciaApiIntegracao> integracoesExternas) {
		this.integracoesExternas = integracoesExternas;
	}

	public List<CorrespondenciaRelacao> getLicencasRel() {
		return licencasRel;
	}

	public List<CorrespondenciaRelacao> getCondicionantesRel() {
		return condicionantesRel;
	}

	public List<CorrespondenciaRelacao> getRelacoes() {
		return relacoes;
	}

	public List<CorrespondenciaRelacao> getRelacoesCalc() {
		return relacoesCalc;
	}

	public List<CorrespondenciaRelacao> getRelacoesData() {
		return relacoesData;
	}

	public CorrespondenciaRelacao getLicencaRel() {
		return licencaRel;
	}

	public void setLicencaRel(CorrespondenciaRelacao licencaRel) {
		this.licencaRel = licencaRel;
	}

	public CorrespondenciaRelacao getCondicionanteRel() {
		return condicionanteRel;
	}

	public void setCondicionanteRel(CorrespondenciaRelacao condicionanteRel) {
		this.condicionanteRel = condicionanteRel;
	}

	public CorrespondenciaRelacao getRelacao() {
		return relacao;
	}

	public void setRelacao(CorrespondenciaRelacao relacao) {
		this.relacao = relacao;
	}

	public List<DicionarioPropertyVO> getPreferencias() {
		return preferencias;
	}

	public void setPreferencias(List<DicionarioPropertyVO> preferencias) {
		this.preferencias = preferencias;
	}

	public DicionarioPropertyVO[] getSelPrefs() {
		return selPrefs;
	}

	public void setSelPrefs(DicionarioPropertyVO[] selPrefs) {
		this.selPrefs = selPrefs;
	}

	public List<NotificacaoClasse> getNotificacoesClasse() {
		return notificacoesClasse;
	}

	public void setNotificacoesClasse(List<NotificacaoClasse> notificacoesClasse) {
		this.notificacoesClasse = notificacoesClasse;
	}

	public List<NotificacaoSubClasse> getNotificacoesSubclasse() {
		return notificacoesSubclasse;
	}

	public void setNotificacoesSubclasse(List<NotificacaoSubClasse> notificacoesSubclasse) {
		this.notificacoesSubclasse = notificacoesSubclasse;
	}

	public List<NotificacaoStatusProcesso> getNotificacoesStatusProcesso() {
		return notificacoesStatusProcesso;
	}

	public void setNotificacoesStatusProcesso(List<NotificacaoStatusProcesso> notificacoesStatusProcesso) {
		this.notificacoesStatusProcesso = notificacoesStatusProcesso;
	}

	public CorrespondenciaRevisao getRevisao() {
		return revisao;
	}

	public void setRevisao(CorrespondenciaRevisao revisao) {
		this.revisao = revisao;
	}

	public List<CorrespondenciaRevisao> getRevisoes() {
		return revisoes;
	}

	public void setRevisoes(List<CorrespondenciaRevisao> revisoes) {
		this.revisoes = revisoes;
	}

	public Boolean getUsuariosCopia() {
		return usuariosCopia;
	}

	public void setUsuariosCopia(Boolean usuariosCopia) {
		this.usuariosCopia = usuariosCopia;
	}

	public Boolean getPrazoExterno() {
		return prazoExterno;
	}

	public void setPrazoExterno(Boolean prazoExterno) {
		this.prazoExterno = prazoExterno;
	}

	public Integer getPrazoPadrao() {
		return prazoPadrao;
	}

	public void setPrazoPadrao(Integer prazoPadrao) {
		this.prazoPadrao = prazoPadrao;
	}

	public Boolean getFinalSemana() {
		return finalSemana;
	}

	public void setFinalSemana(Boolean finalSemana) {
		this.finalSemana = finalSemana;
	}

	public Boolean getPermiteAprovarParalelo() {
		return permiteAprovarParalelo;
	}

	public Boolean getAssinaturaDigital() {
		return assinaturaDigital;
	}

	public Boolean getPermiteEncerrar() {
		return permiteEncerrar;
	}

	public Boolean getPermiteProtocolar() {
		return permiteProtocolar;
	}

	public List<ModeloNumeracao> getModelosNumeracao() {
		return modelosNumeracao;
	}

	public void setModelosNumeracao(List<ModeloNumeracao> modelosNumeracao) {
		this.modelosNumeracao = modelosNumeracao;
	}

	public List<ModeloNumeracao> getProtocolosInternos() {
		return protocolosInternos;
	}

	public void setProtocolosInternos(List<ModeloNumeracao> protocolosInternos) {
		this.protocolosInternos = protocolosInternos;
	}

	public String getTipoProtocoloInterno() {
		return tipoProtocoloInterno;
	}

	public Boolean getRestritoPadrao() {
		return restritoPadrao;
	}

	public void setRestritoPadrao(Boolean restritoPadrao) {
		this.restritoPadrao = restritoPadrao;
	}

	public Boolean getRetiraPrazos() {
		return retiraPrazos;
	}

	public void setRetiraPrazos(Boolean retiraPrazos) {
		this.retiraPrazos = retiraPrazos;
	}

	public Boolean getCalculaDataFinal() {
		return calculaDataFinal;
	}

	public void setCalculaDataFinal(Boolean calculaDataFinal) {
		this.calculaDataFinal = calculaDataFinal;
	}

	public Boolean getFluxoFaixaDominio() {
		return fluxoFaixaDominio;
	}

	public Boolean getPermiteAprovarProrrogacaoGeral() {
		return permiteAprovarProrrogacaoGeral;
	}

	public Boolean getPermiteGerarNroMinuta() {
		return permiteGerarNroMinuta;
	}

	public Boolean getPermiteGerarNroMinutaPoderConcedente() {
		return permiteGerarNroMinutaPoderConcedente;
	}

	public List<KeyValue> getTiposProtocolo() {
		return tiposProtocolo;
	}

	public String getFiltroProcessos() {
		return filtroProcessos;
	}

	public void setFiltroProcessos(String filtroProcessos) {
		this.filtroProcessos = filtroProcessos;
	}

	public ProcessoInterno getProcessoInterno() {
		// The instance is created lazily, so form fields bound to its properties never hit a null
		// parent.
		if (processoInterno == null)
			processoInterno = new ProcessoInterno();
		return processoInterno;
	}

	public void setProcessoInterno(ProcessoInterno processoInterno) {
		this.processoInterno = processoInterno;
	}

	public List<Tema> getTemas() {
		return temas;
	}

	public KeyValue getLovTema() {
		return lovTema;
	}

	public void setLovTema(KeyValue lovTema) {
		this.lovTema = lovTema;
	}

	public List<ProcessoInterno> getProcessosInternos() {
		return processosInternos;
	}

	public CorrespondenciaNumero getNumeroProtocolo() {
		return numeroProtocolo;
	}

	public void setNumeroProtocolo(CorrespondenciaNumero numeroProtocolo) {
		this.numeroProtocolo = numeroProtocolo;
	}

	public List<CalendarioEvento> getLinhaTempo() {
		return linhaTempo;
	}

	public void setLinhaTempo(List<CalendarioEvento> linhaTempo) {
		this.linhaTempo = linhaTempo;
	}

	public KeyValue getLovTemaAprovacao() {
		return lovTemaAprovacao;
	}

	public void setLovTemaAprovacao(KeyValue lovTemaAprovacao) {
		this.lovTemaAprovacao = lovTemaAprovacao;
	}

	/**
	 * The lowercase "l" still maps to the EL property labelAnexarProtocolo, because bean
	 * introspection only lowercases the first letter after "get".
	 */
	public String getlabelAnexarProtocolo() {
		return labelAnexarProtocolo;
	}

	@PostConstruct
	public void init() {
		logger.debug("Iniciando CorrespondenciaMBean...");
	}
	
	/**
	 * Runs when the view scope ends, to release the record lock through removeBloqueio. Because it
	 * also overrides Object.finalize, garbage collection can call it again where finalization is
	 * enabled.
	 */
	@PreDestroy
	@Override
    public void finalize() {
		logger.debug("Finalizando CorrespondenciaMBean...");
		removeBloqueio();
    }
}
