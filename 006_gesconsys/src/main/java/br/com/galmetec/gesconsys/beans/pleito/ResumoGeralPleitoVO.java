/*
 * Groups the lists of ResumoGeralVO rows that together form a general pleito summary, split into
 * types, statuses, items per type, items per status and totals.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResumoGeralPleitoVO implements Serializable {

	private static final long serialVersionUID = 4988965042827868816L;

	/**
	 * Every list starts empty, so getters return a non-null list unless a setter was given null.
	 * Getters hand out the live list, so callers can add rows to it directly.
	 */
	private List<ResumoGeralVO> tipos = new ArrayList<>();
	private List<ResumoGeralVO> status = new ArrayList<>();
	private List<ResumoGeralVO> itensTipo = new ArrayList<>();
	private List<ResumoGeralVO> itensStatus = new ArrayList<>();
	private List<ResumoGeralVO> totais = new ArrayList<>();

	public List<ResumoGeralVO> getTipos() {
		return tipos;
	}

	/**
	 * Setters store the given reference rather than a copy, so later changes the caller makes to
	 * that list show up here.
	 */
	public void setTipos(List<ResumoGeralVO> tipos) {
		this.tipos = tipos;
	}

	public List<ResumoGeralVO> getStatus() {
		return status;
	}

	public void setStatus(List<ResumoGeralVO> status) {
		this.status = status;
	}

	public List<ResumoGeralVO> getItensTipo() {
		return itensTipo;
	}

	public void setItensTipo(List<ResumoGeralVO> itensTipo) {
		this.itensTipo = itensTipo;
	}

	public List<ResumoGeralVO> getItensStatus() {
		return itensStatus;
	}

	public void setItensStatus(List<ResumoGeralVO> itensStatus) {
		this.itensStatus = itensStatus;
	}

	public List<ResumoGeralVO> getTotais() {
		return totais;
	}

	public void setTotais(List<ResumoGeralVO> totais) {
		this.totais = totais;
	}

	@Override
	public String toString() {
		return "ResumoGeralPleitoVO [tipos=" + tipos + ", status=" + status + ", itensTipo=" + itensTipo
				+ ", itensStatus=" + itensStatus + ", totais=" + totais + "]";
	}

}
