/*
 * Carries the same pleito filter criteria as FiltroPleitoMBean as a plain, unscoped object. Here
 * the selection fields hold text, and statusPleito is a list of strings rather than a single
 * string. Beyond accessors, the only logic is getEmpresasInt, which parses the company id strings
 * into Integers. No field has a default, so everything starts as null.
 */
package br.com.galmetec.gesconsys.actions.pleito;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FiltroPleitoVO {
	
	private String desPesquisa;
	
	/**
	 * Company ids held as strings. getEmpresasInt parses them into Integers.
	 */
	private List<String> selectedEmp;
	
	private List<String> selectedNiveisAg;
	
	private List<String> selectedTiposPleitos;
	
	/**
	 * Can hold several statuses, where FiltroPleitoMBean holds one string.
	 */
	private List<String> statusPleito;
	
	private Integer tipoPleito;
	
	private Integer niveisAgenciaPleito;
	
	private List<String> prioridadePleito;
	
	private List<String> statusExecucaoCarac;
	
	private Integer indPleitoAprovado;
	
	private Date datInicial;
	
	private Date datFinal;
	
	private Boolean todosPleitos;
	
	private Integer bridget;
	
	private Integer idUsuario;
	
	private Integer nroPleitos;
	
	private List<Character> tipoCaracteristica;

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public List<String> getSelectedEmp() {
		return selectedEmp;
	}

	public void setSelectedEmp(List<String> selectedEmp) {
		this.selectedEmp = selectedEmp;
	}

	public List<String> getSelectedNiveisAg() {
		return selectedNiveisAg;
	}

	public void setSelectedNiveisAg(List<String> selectedNiveisAg) {
		this.selectedNiveisAg = selectedNiveisAg;
	}

	public List<String> getSelectedTiposPleitos() {
		return selectedTiposPleitos;
	}

	public void setSelectedTiposPleitos(List<String> selectedTiposPleitos) {
		this.selectedTiposPleitos = selectedTiposPleitos;
	}

	public List<String> getStatusPleito() {
		return statusPleito;
	}

	public void setStatusPleito(List<String> statusPleito) {
		this.statusPleito = statusPleito;
	}

	public Integer getTipoPleito() {
		return tipoPleito;
	}

	public void setTipoPleito(Integer tipoPleito) {
		this.tipoPleito = tipoPleito;
	}

	public Integer getNiveisAgenciaPleito() {
		return niveisAgenciaPleito;
	}

	public void setNiveisAgenciaPleito(Integer niveisAgenciaPleito) {
		this.niveisAgenciaPleito = niveisAgenciaPleito;
	}

	public List<String> getPrioridadePleito() {
		return prioridadePleito;
	}

	public void setPrioridadePleito(List<String> prioridadePleito) {
		this.prioridadePleito = prioridadePleito;
	}

	public List<String> getStatusExecucaoCarac() {
		return statusExecucaoCarac;
	}

	public void setStatusExecucaoCarac(List<String> statusExecucaoCarac) {
		this.statusExecucaoCarac = statusExecucaoCarac;
	}

	public Integer getIndPleitoAprovado() {
		return indPleitoAprovado;
	}

	public void setIndPleitoAprovado(Integer indPleitoAprovado) {
		this.indPleitoAprovado = indPleitoAprovado;
	}

	public Date getDatInicial() {
		return datInicial;
	}

	public void setDatInicial(Date datInicial) {
		this.datInicial = datInicial;
	}

	public Date getDatFinal() {
		return datFinal;
	}

	public void setDatFinal(Date datFinal) {
		this.datFinal = datFinal;
	}

	public Boolean getTodosPleitos() {
		return todosPleitos;
	}

	public void setTodosPleitos(Boolean todosPleitos) {
		this.todosPleitos = todosPleitos;
	}

	public Integer getBridget() {
		return bridget;
	}

	public void setBridget(Integer bridget) {
		this.bridget = bridget;
	}

	public Integer getIdUsuario() {
		return idUsuario;
	}

	public void setIdUsuario(Integer idUsuario) {
		this.idUsuario = idUsuario;
	}

	public Integer getNroPleitos() {
		return nroPleitos;
	}

	public void setNroPleitos(Integer nroPleitos) {
		this.nroPleitos = nroPleitos;
	}

	public List<Character> getTipoCaracteristica() {
		return tipoCaracteristica;
	}

	public void setTipoCaracteristica(List<Character> tipoCaracteristica) {
		this.tipoCaracteristica = tipoCaracteristica;
	}

	/**
	 * Returns a new list on each call, never null. Example: ["12", null, "5"] gives [12, 5], and a
	 * null or empty selection gives an empty list.
	 */
	public List<Integer> getEmpresasInt() {

		// converte os selectedItems - de list String para list int

		List<Integer> listEmp = new ArrayList<Integer>();

		// The null check lets an unset selection produce an empty list instead of throwing.
		if ((getSelectedEmp() != null) && (!getSelectedEmp().isEmpty())) {

			for (String itemEmp : getSelectedEmp()) {
				if (itemEmp != null) {
					// Integer.valueOf does not trim its input. A non-numeric entry, including a
					// number with spaces around it, throws NumberFormatException, so one bad item
					// stops the whole conversion.
					listEmp.add(Integer.valueOf(itemEmp));
				}
			}
		}

		return listEmp;

	}
	
	

}
