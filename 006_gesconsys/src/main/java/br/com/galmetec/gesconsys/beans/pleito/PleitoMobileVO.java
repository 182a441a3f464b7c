/*
 * Holds one pleito's data, flattened into strings, numbers, a date and lists, as a single value
 * object for a mobile view. The only logic is fromPleito. It copies identifiers, numbers and
 * values from a Pleito entity, a PleitoResumoVO summary and an Empresa. Each related lookup
 * becomes its description or name text, and only when the matching id on the Pleito is set. Fields
 * that fromPleito does not fill stay null unless a caller sets them through their setters
 * afterwards. toString prints only part of the state.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.geral.Empresa;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Plain mutable bean with a no-argument constructor and one setter per field. Nothing is
 * validated, and no field has a default other than null.
 */
public class PleitoMobileVO 
{
	/**
	 * fromPleito sets both ids from the same pleito.getId() object, so the pair always describes
	 * one pleito of one company.
	 */
	private Integer idPleito;
	private Integer idEmpresa;
	
	/**
	 * Comes from the Empresa passed to fromPleito, not from the Pleito, so it reflects whichever
	 * company object the caller supplies.
	 */
	private String sigla;
	/**
	 * Filled from pleito.getItemPER(), while numeroProtocolo and numeroProcesso come from
	 * getProtocolo() and getNroProcesso(). The getter names differ from these field names.
	 */
	private String numeroItemPer;
	private String descricao;
	/**
	 * fromPleito never sets rodovia or nivelAgencia, so they are null after conversion.
	 */
	private String rodovia;
	
	private String nivelAgencia;
	/**
	 * This is the one lookup text with a non-null default: "-" when the pleito has no priority id.
	 * The other lookup strings stay null in the same case.
	 */
	private String prioridade;
	
	/**
	 * Hold user names, not ids. Each is null when the matching responsible id on the Pleito is
	 * null.
	 */
	private String responsavelHolding;
	private String responsavelConcessao;
	
	/**
	 * Hold description text of the status lookups, set only when the status id is present.
	 */
	private String statusExecucao;
	private String statusPleito;
	
	/**
	 * tipoPleito and tipoFinalidade are never set by fromPleito.
	 */
	private String tipoPleito;
	private String tipoFinalidade;
	
	private String numeroProtocolo;
	private String numeroProcesso;
	
	/**
	 * The first three values come from the PleitoResumoVO, not the Pleito, so they match whatever
	 * summary the caller computed. valorPleitoPendente is not set by fromPleito.
	 */
	private BigDecimal valorPleitoAtual;
	private BigDecimal valorAprovadoAtual;
	private BigDecimal valorDiferencaAtual;
	private BigDecimal valorPleitoPendente;
	
	/**
	 * areaInteressada is built as sigla, " - ", descricao. For example sigla "ENG" with descricao
	 * "Engenharia" gives "ENG - Engenharia". fromPleito leaves areaResponsavel null.
	 */
	private String areaInteressada;
	private String areaResponsavel;
	
	/**
	 * This single text field is separate from the historicos list. fromPleito sets neither of
	 * them.
	 */
	private String historico;
	
	/**
	 * responsavelInteressada comes from the pleito's interested user and responsavelArea from its
	 * responsible user. The controladora and controlado names are not filled by fromPleito.
	 */
	private String responsavelInteressada;
	private String responsavelArea;
	private String responsavelControladora;
	private String responsavelControlado;
	
	/**
	 * Copied as is from pleito.getDataInicial(), so null stays null.
	 */
	private LocalDate dataInicial;
	
	private String statusAgencia;
	
	private String possibilidadeAdm;
	private String possibilidadeJur;	
	
	/**
	 * VPL values are copied without calculation. The entity's "Contrato" getters feed the
	 * "Contratual" fields here.
	 */
	private BigDecimal valVplPleitoContratual;
	private BigDecimal valVplPleitoAtual;
	private BigDecimal valVplAprovadoContratual;
	private BigDecimal valVplAprovadoAtual;
	/**
	 * Copied from getPerImpactoTarifa(), getAnoBaseTarifa() and getDiasConcessao() with no
	 * conversion or range check.
	 */
	private BigDecimal perImpactoTarifa;
	private Integer anoBaseTarifaria;
	private Integer diasConcessao;
	private String tipoDesequilibrio;
	
	/**
	 * revisaoRelacionada receives pleito.getRevisaoAtual() and pleitoIncluido receives
	 * getIndPleitoAprovado(). Go by the mapping in fromPleito, not by the names, when tracing
	 * these values. numeroDocumento is not set there.
	 */
	private Integer revisaoRelacionada;
	private Integer numeroDocumento;
	private Integer pleitoIncluido;
	private Integer revisaoAprovada;
	
	/**
	 * Copied from pleito.getRevisaoOrcada().
	 */
	private Integer revisaoOrcada;
	
	/**
	 * Receives pleito.getObservacao().
	 */
	private String observacaoAdicional;
	
	/**
	 * Of these lists only valoresAprovados is set by fromPleito. It stores the caller's list
	 * reference, so later changes to that list show through this object.
	 */
	private List<CaracteristicaPleito> caracteristicas;
	private List<KeyValue> anexos;
	private List<HistoricoPleito> historicos;
	private List<PleitoValorAprovado> valoresAprovados;
	private List<RevisaoPleito> revisoes;

	public Integer getIdPleito() {
		return idPleito;
	}

	public void setIdPleito(Integer idPleito) {
		this.idPleito = idPleito;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public String getSigla() {
		return sigla;
	}

	public void setSigla(String sigla) {
		this.sigla = sigla;
	}

	public String getNumeroItemPer() {
		return numeroItemPer;
	}

	public void setNumeroItemPer(String numeroItemPer) {
		this.numeroItemPer = numeroItemPer;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getRodovia() {
		return rodovia;
	}

	public void setRodovia(String rodovia) {
		this.rodovia = rodovia;
	}

	public String getNivelAgencia() {
		return nivelAgencia;
	}

	public void setNivelAgencia(String nivelAgencia) {
		this.nivelAgencia = nivelAgencia;
	}

	public String getPrioridade() {
		return prioridade;
	}

	public void setPrioridade(String prioridade) {
		this.prioridade = prioridade;
	}

	public String getResponsavelHolding() {
		return responsavelHolding;
	}

	public void setResponsavelHolding(String responsavelHolding) {
		this.responsavelHolding = responsavelHolding;
	}

	public String getResponsavelConcessao() {
		return responsavelConcessao;
	}

	public void setResponsavelConcessao(String responsavelConcessao) {
		this.responsavelConcessao = responsavelConcessao;
	}

	public String getStatusExecucao() {
		return statusExecucao;
	}

	public void setStatusExecucao(String statusExecucao) {
		this.statusExecucao = statusExecucao;
	}

	public String getStatusPleito() {
		return statusPleito;
	}

	public void setStatusPleito(String statusPleito) {
		this.statusPleito = statusPleito;
	}

	public String getTipoPleito() {
		return tipoPleito;
	}

	public void setTipoPleito(String tipoPleito) {
		this.tipoPleito = tipoPleito;
	}

	public String getTipoFinalidade() {
		return tipoFinalidade;
	}

	public void setTipoFinalidade(String tipoFinalidade) {
		this.tipoFinalidade = tipoFinalidade;
	}

	public String getNumeroProtocolo() {
		return numeroProtocolo;
	}

	public void setNumeroProtocolo(String numeroProtocolo) {
		this.numeroProtocolo = numeroProtocolo;
	}

	public String getNumeroProcesso() {
		return numeroProcesso;
	}

	public void setNumeroProcesso(String numeroProcesso) {
		this.numeroProcesso = numeroProcesso;
	}

	public BigDecimal getValorPleitoAtual() {
		return valorPleitoAtual;
	}

	public void setValorPleitoAtual(BigDecimal valorPleitoAtual) {
		this.valorPleitoAtual = valorPleitoAtual;
	}

	public BigDecimal getValorAprovadoAtual() {
		return valorAprovadoAtual;
	}

	public void setValorAprovadoAtual(BigDecimal valorAprovadoAtual) {
		this.valorAprovadoAtual = valorAprovadoAtual;
	}

	public BigDecimal getValorDiferencaAtual() {
		return valorDiferencaAtual;
	}

	public void setValorDiferencaAtual(BigDecimal valorDiferencaAtual) {
		this.valorDiferencaAtual = valorDiferencaAtual;
	}

	public BigDecimal getValorPleitoPendente() {
		return valorPleitoPendente;
	}

	public void setValorPleitoPendente(BigDecimal valorPleitoPendente) {
		this.valorPleitoPendente = valorPleitoPendente;
	}

	public String getHistorico() {
		return historico;
	}

	public void setHistorico(String historico) {
		this.historico = historico;
	}

	public String getAreaInteressada() {
		return areaInteressada;
	}

	public void setAreaInteressada(String areaInteressada) {
		this.areaInteressada = areaInteressada;
	}

	public String getAreaResponsavel() {
		return areaResponsavel;
	}

	public void setAreaResponsavel(String areaResponsavel) {
		this.areaResponsavel = areaResponsavel;
	}

	public List<CaracteristicaPleito> getCaracteristicas() {
		return caracteristicas;
	}

	public void setCaracteristicas(List<CaracteristicaPleito> caracteristicas) {
		this.caracteristicas = caracteristicas;
	}

	public List<HistoricoPleito> getHistoricos() {
		return historicos;
	}

	public void setHistoricos(List<HistoricoPleito> historicos) {
		this.historicos = historicos;
	}

	public List<KeyValue> getAnexos() {
		return anexos;
	}

	public void setAnexos(List<KeyValue> anexos) {
		this.anexos = anexos;
	}

	public String getResponsavelInteressada() {
		return responsavelInteressada;
	}

	public void setResponsavelInteressada(String responsavelInteressada) {
		this.responsavelInteressada = responsavelInteressada;
	}

	public String getResponsavelArea() {
		return responsavelArea;
	}

	public void setResponsavelArea(String responsavelArea) {
		this.responsavelArea = responsavelArea;
	}

	public String getResponsavelControladora() {
		return responsavelControladora;
	}

	public void setResponsavelControladora(String responsavelControladora) {
		this.responsavelControladora = responsavelControladora;
	}

	public String getResponsavelControlado() {
		return responsavelControlado;
	}

	public void setResponsavelControlado(String responsavelControlado) {
		this.responsavelControlado = responsavelControlado;
	}

	public LocalDate getDataInicial() {
		return dataInicial;
	}

	public void setDataInicial(LocalDate dataInicial) {
		this.dataInicial = dataInicial;
	}

	public String getStatusAgencia() {
		return statusAgencia;
	}

	public void setStatusAgencia(String statusAgencia) {
		this.statusAgencia = statusAgencia;
	}

	public String getPossibilidadeAdm() {
		return possibilidadeAdm;
	}

	public void setPossibilidadeAdm(String possibilidadeAdm) {
		this.possibilidadeAdm = possibilidadeAdm;
	}

	public String getPossibilidadeJur() {
		return possibilidadeJur;
	}

	public void setPossibilidadeJur(String possibilidadeJur) {
		this.possibilidadeJur = possibilidadeJur;
	}

	public BigDecimal getValVplPleitoContratual() {
		return valVplPleitoContratual;
	}

	public void setValVplPleitoContratual(BigDecimal valVplPleitoContratual) {
		this.valVplPleitoContratual = valVplPleitoContratual;
	}

	public BigDecimal getValVplPleitoAtual() {
		return valVplPleitoAtual;
	}

	public void setValVplPleitoAtual(BigDecimal valVplPleitoAtual) {
		this.valVplPleitoAtual = valVplPleitoAtual;
	}

	public BigDecimal getValVplAprovadoContratual() {
		return valVplAprovadoContratual;
	}

	public void setValVplAprovadoContratual(BigDecimal valVplAprovadoContratual) {
		this.valVplAprovadoContratual = valVplAprovadoContratual;
	}

	public BigDecimal getValVplAprovadoAtual() {
		return valVplAprovadoAtual;
	}

	public void setValVplAprovadoAtual(BigDecimal valVplAprovadoAtual) {
		this.valVplAprovadoAtual = valVplAprovadoAtual;
	}

	public BigDecimal getPerImpactoTarifa() {
		return perImpactoTarifa;
	}

	public void setPerImpactoTarifa(BigDecimal perImpactoTarifa) {
		this.perImpactoTarifa = perImpactoTarifa;
	}

	public Integer getAnoBaseTarifaria() {
		return anoBaseTarifaria;
	}

	public void setAnoBaseTarifaria(Integer anoBaseTarifaria) {
		this.anoBaseTarifaria = anoBaseTarifaria;
	}

	public Integer getDiasConcessao() {
		return diasConcessao;
	}

	public void setDiasConcessao(Integer diasConcessao) {
		this.diasConcessao = diasConcessao;
	}

	public String getTipoDesequilibrio() {
		return tipoDesequilibrio;
	}

	public void setTipoDesequilibrio(String tipoDesequilibrio) {
		this.tipoDesequilibrio = tipoDesequilibrio;
	}

	public Integer getRevisaoRelacionada() {
		return revisaoRelacionada;
	}

	public void setRevisaoRelacionada(Integer revisaoRelacionada) {
		this.revisaoRelacionada = revisaoRelacionada;
	}

	public Integer getNumeroDocumento() {
		return numeroDocumento;
	}

	public void setNumeroDocumento(Integer numeroDocumento) {
		this.numeroDocumento = numeroDocumento;
	}

	public Integer getPleitoIncluido() {
		return pleitoIncluido;
	}

	public void setPleitoIncluido(Integer pleitoIncluido) {
		this.pleitoIncluido = pleitoIncluido;
	}

	public Integer getRevisaoAprovada() {
		return revisaoAprovada;
	}

	public void setRevisaoAprovada(Integer revisaoAprovada) {
		this.revisaoAprovada = revisaoAprovada;
	}

	public Integer getRevisaoOrcada() {
		return revisaoOrcada;
	}

	public void setRevisaoOrcada(Integer revisaoOrcada) {
		this.revisaoOrcada = revisaoOrcada;
	}

	public String getObservacaoAdicional() {
		return observacaoAdicional;
	}

	public void setObservacaoAdicional(String observacaoAdicional) {
		this.observacaoAdicional = observacaoAdicional;
	}

	public List<PleitoValorAprovado> getValoresAprovados() {
		return valoresAprovados;
	}

	public void setValoresAprovados(List<PleitoValorAprovado> valoresAprovados) {
		this.valoresAprovados = valoresAprovados;
	}

	public List<RevisaoPleito> getRevisoes() {
		return revisoes;
	}

	public void setRevisoes(List<RevisaoPleito> revisoes) {
		this.revisoes = revisoes;
	}
	
	/**
	 * Builds the view from its three sources plus the approved values list. pleito, pleitoResumo
	 * and empresa are dereferenced without checks, as is pleito.getId(), so all must be non-null.
	 * Each lookup is guarded by its id getter rather than by the related object. Whenever an id is
	 * non-null, the matching related object must therefore be loaded, or the getDescricao/getNome
	 * call throws NullPointerException.
	 */
	public static PleitoMobileVO fromPleito(Pleito pleito, PleitoResumoVO pleitoResumo, Empresa empresa, List<PleitoValorAprovado> valoresAprovados)
	{
		PleitoMobileVO dest = new PleitoMobileVO();
		
		dest.setIdPleito(pleito.getId().getIdPleito());
		dest.setIdEmpresa(pleito.getId().getIdEmpresa());
		
		dest.setSigla(empresa.getSigla());
		dest.setNumeroItemPer(pleito.getItemPER());
		dest.setNumeroProtocolo(pleito.getProtocolo());
		dest.setNumeroProcesso(pleito.getNroProcesso());
		dest.setDescricao(pleito.getDescricao());
		
		// The "-" default is written first and overwritten only when a priority id exists. A
		// pleito with no priority shows "-" rather than null.
		dest.setPrioridade("-");
		if (pleito.getIdPrioridade() != null) {
			dest.setPrioridade(pleito.getPrioridade().getDescricao());
		}
		
		// Same pattern for each lookup that follows: a null id leaves the field null, and a set id
		// reads the name from the related user object.
		if (pleito.getIdResponsavelHolding() != null) {
			dest.setResponsavelHolding(pleito.getResponsavelHolding().getNome());
		}
		if (pleito.getIdResponsavelConcessao() != null) {
			dest.setResponsavelConcessao(pleito.getResponsavelConcessao().getNome());
		}
		
		if (pleito.getIdStatusExecucao() != null) {
			dest.setStatusExecucao(pleito.getStatusExecucao().getDescricao());
		}
		if (pleito.getIdStatusPleito() != null) {
			dest.setStatusPleito(pleito.getStatusPleito().getDescricao());
		}
		
		// The monetary summary comes from the precomputed resumo. This method does no arithmetic,
		// so valorDiferencaAtual is whatever the resumo computed, not recalculated here.
		dest.setValorPleitoAtual(pleitoResumo.getValPleitoBaseAtual());
		dest.setValorAprovadoAtual(pleitoResumo.getValAprovadoBaseAtual());
		dest.setValorDiferencaAtual(pleitoResumo.getValDiferencaAtual());
		
		dest.setDataInicial(pleito.getDataInicial());
		
		dest.setValVplPleitoContratual(pleito.getValVplPleitoContrato());
		dest.setValVplPleitoAtual(pleito.getValVplPleitoAtual());
		dest.setValVplAprovadoContratual(pleito.getValVplAprovadoContrato());
		dest.setValVplAprovadoAtual(pleito.getValVplAprovadoAtual());
		dest.setPerImpactoTarifa(pleito.getPerImpactoTarifa());
		dest.setAnoBaseTarifaria(pleito.getAnoBaseTarifa());
		dest.setDiasConcessao(pleito.getDiasConcessao());
		dest.setRevisaoAprovada(pleito.getRevisaoAprovada());
		// Current revision of the entity becomes revisaoRelacionada here. Keep this mapping in
		// mind when reading the field on the mobile side.
		dest.setRevisaoRelacionada(pleito.getRevisaoAtual());
		dest.setRevisaoOrcada(pleito.getRevisaoOrcada());
		// The approval indicator is stored in pleitoIncluido as the same Integer.
		dest.setPleitoIncluido(pleito.getIndPleitoAprovado());
		
		dest.setObservacaoAdicional(pleito.getObservacao());
		
		// Each of these four blocks copies only the description text, guarded by its id as with
		// priority, but with no "-" fallback.
		if (pleito.getIdTipoDesequilibrio() != null) {
			dest.setTipoDesequilibrio(pleito.getTipoDesequilibrio().getDescricao());
		}
		if (pleito.getIdStatusAgencia() != null) {
			dest.setStatusAgencia(pleito.getStatusAgencia().getDescricao());
		}
		if (pleito.getIdPossibilidadeAdm() != null) {
			// The id getter is getIdPossibilidadeAdm while the object getter is
			// getPossibilidadeExitoAdm. The Jur pair follows the same pattern.
			dest.setPossibilidadeAdm(pleito.getPossibilidadeExitoAdm().getDescricao());
		}
		if (pleito.getIdPossibilidadeJur() != null) {
			dest.setPossibilidadeJur(pleito.getPossibilidadeExitoJur().getDescricao());
		}
		
		// The id getter and the object getter have different names here: getIdUsuarioInteressado
		// pairs with getUsuarioInteresse.
		if (pleito.getIdUsuarioInteressado() != null) {
			dest.setResponsavelInteressada(pleito.getUsuarioInteresse().getNome());
		}
		if (pleito.getIdUsuarioResponsavel() != null) {
			dest.setResponsavelArea(pleito.getUsuarioResponsavel().getNome());
		}
		
		if (pleito.getIdAreaInteressada() != null) {
			// Java string concatenation turns a null sigla or descricao into the text "null". For
			// example a null descricao with sigla "ENG" yields "ENG - null".
			dest.setAreaInteressada(pleito.getAreaInteressada().getSigla() + " - " + pleito.getAreaInteressada().getDescricao());
		}
		
		// Assigned last and passed through unchanged, so an empty or null list from the caller
		// appears as is.
		dest.setValoresAprovados(valoresAprovados);
		
		return dest;
	}

	/**
	 * Prints only identifiers, the first text and status fields, the four current values,
	 * historico and three lists. VPL values, dates, responsible names, revision numbers,
	 * valoresAprovados and revisoes are left out. The lists print through their elements' own
	 * toString.
	 */
	@Override
	public String toString() {
		return "PleitoMobileVO [idPleito=" + idPleito + ", idEmpresa=" + idEmpresa + ", sigla=" + sigla
				+ ", numeroItemPer=" + numeroItemPer + ", numeroProtocolo=" + numeroProtocolo + ", descricao="
				+ descricao + ", rodovia=" + rodovia + ", nivelAgencia=" + nivelAgencia + ", prioridade=" + prioridade
				+ ", responsavelHolding=" + responsavelHolding + ", responsavelConcessao=" + responsavelConcessao
				+ ", statusExecucao=" + statusExecucao + ", statusPleito=" + statusPleito + ", tipoPleito=" + tipoPleito
				+ ", tipoFinalidade=" + tipoFinalidade + ", valorPleitoAtual=" + valorPleitoAtual
				+ ", valorAprovadoAtual=" + valorAprovadoAtual + ", valorDiferencaAtual=" + valorDiferencaAtual
				+ ", valorPleitoPendente=" + valorPleitoPendente + ", historico=" + historico + ", caracteristicas="
				+ caracteristicas + ", anexos=" + anexos + ", historicos=" + historicos + "]";
	}
}
