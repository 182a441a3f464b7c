/*
 * Holds the pleito search criteria for a whole user session. Values set on one request are still
 * there on later requests until clean resets them. It is a plain holder with no services: fields
 * are read and written only through accessors. getEmpresasInt hands out a null-free copy of the
 * chosen company ids, and toString dumps the state for logging. Unlike FiltroPleitoVO, it keeps
 * the multi-select values already typed, such as Integer ids, and it is Serializable so the
 * session can store it.
 */
package br.com.galmetec.gesconsys.actions.pleito;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.SessionScope;

@Component("filtroPleitoMBean")
@SessionScope
public class FiltroPleitoMBean implements Serializable {

	private static final long serialVersionUID = -4622701243236478326L;

	private Logger logger = LoggerFactory.getLogger(FiltroPleitoMBean.class);
	
	private String desPesquisa;
	/**
	 * Chosen company ids. The list may be null or contain null entries, and getEmpresasInt drops
	 * both.
	 */
	private List<Integer> selectedEmp;
	private List<Integer> selectedNiveisAg;
	private List<Integer> selectedTiposPleitos;
	private String statusPleito;
	private Integer tipoPleito;
	private Integer niveisAgenciaPleito;
	private List<Integer> prioridadePleito;
	private List<String> statusExecucaoCarac;
	private Integer indPleitoAprovado;
	/**
	 * Dates are mutable and stored by reference, so changing the passed Date object later also
	 * changes the filter.
	 */
	private Date datInicial;
	private Date datFinal;
	/**
	 * Every criterion is a reference type, so each one can be null. clean leaves them all in that
	 * state.
	 */
	private Boolean todosPleitos;
	private Integer bridget;
	private Integer idUsuario;
	private Integer nroPleitos;
	private List<Character> tipoCaracteristica;
	private Integer countFiltro;
	
	public String getDesPesquisa() {
		return desPesquisa;
	}
	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}
	public List<Integer> getSelectedEmp() {
		return selectedEmp;
	}
	public void setSelectedEmp(List<Integer> selectedEmp) {
		this.selectedEmp = selectedEmp;
	}
	public List<Integer> getSelectedNiveisAg() {
		return selectedNiveisAg;
	}
	public void setSelectedNiveisAg(List<Integer> selectedNiveisAg) {
		this.selectedNiveisAg = selectedNiveisAg;
	}
	public List<Integer> getSelectedTiposPleitos() {
		return selectedTiposPleitos;
	}
	public void setSelectedTiposPleitos(List<Integer> selectedTiposPleitos) {
		this.selectedTiposPleitos = selectedTiposPleitos;
	}
	public String getStatusPleito() {
		return statusPleito;
	}
	public void setStatusPleito(String statusPleito) {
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
	public List<Integer> getPrioridadePleito() {
		return prioridadePleito;
	}
	public void setPrioridadePleito(List<Integer> prioridadePleito) {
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
	 * Builds a new list on each call, so callers can change it without touching selectedEmp.
	 * Example: selectedEmp [3, null, 7] gives [3, 7]. A null or empty selection gives an empty
	 * list, never null.
	 */
	public List<Integer> getEmpresasInt() {
		
		List<Integer> listEmp = new ArrayList<>();
				
		// The null test keeps a cleared selection from throwing NullPointerException in the loop.
		if ((getSelectedEmp() != null) && (!getSelectedEmp().isEmpty())) {

			for (Integer itemEmp : getSelectedEmp()) {
				if (itemEmp != null) {
					listEmp.add(itemEmp);
				}
			}
		}
		
		return listEmp;
		
	}

	public Integer getCountFiltro() {
		return countFiltro;
	}

	public void setCountFiltro(Integer countFiltro) {
		this.countFiltro = countFiltro;
	}

	/**
	 * Sets every criterion field to null, including countFiltro, idUsuario and nroPleitos; only
	 * the logger is kept. Because the bean lives for the session, old criteria stay in force until
	 * this runs.
	 */
	public void clean() {
		this.datInicial = null;
		this.datFinal = null;
		this.countFiltro = null;
		this.desPesquisa = null;
		this.selectedEmp = null;
		this.selectedNiveisAg = null;
		this.selectedTiposPleitos = null;
		this.statusPleito = null;
		this.tipoPleito = null;
		this.niveisAgenciaPleito = null;
		this.prioridadePleito = null;
		this.statusExecucaoCarac = null;
		this.indPleitoAprovado = null;
		this.todosPleitos = null;
		this.bridget = null;
		this.idUsuario = null;
		this.nroPleitos = null;
		this.tipoCaracteristica = null;
	}

	@Override
	public String toString() {
		// Prints the logger and the criterion fields in declaration order; countFiltro does not
		// appear in the output.
		return "FiltroPleitoMBean [logger=" + logger + ", desPesquisa=" + desPesquisa + ", selectedEmp=" + selectedEmp
				+ ", selectedNiveisAg=" + selectedNiveisAg + ", selectedTiposPleitos=" + selectedTiposPleitos
				+ ", statusPleito=" + statusPleito + ", tipoPleito=" + tipoPleito + ", niveisAgenciaPleito="
				+ niveisAgenciaPleito + ", prioridadePleito=" + prioridadePleito + ", statusExecucaoCarac="
				+ statusExecucaoCarac + ", indPleitoAprovado=" + indPleitoAprovado + ", datInicial=" + datInicial
				+ ", datFinal=" + datFinal + ", todosPleitos=" + todosPleitos + ", bridget=" + bridget + ", idUsuario="
				+ idUsuario + ", nroPleitos=" + nroPleitos + ", tipoCaracteristica=" + tipoCaracteristica + "]";
	}
	
	
}
