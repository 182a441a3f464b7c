/*
 * Holds a notification summary: item lists per category, trecho, entity sector, company area,
 * month and year, plus type names, status item lists keyed by string, and named counts and values.
 * Every collection starts empty and non-null, so callers can add to them without null checks.
 */
package br.com.galmetec.gesconsys.beans.notificacao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ResumoNotificacaoVO {

	
	private List<ResumoNotifItemVO> categorias = new ArrayList<ResumoNotifItemVO>();
	private List<ResumoNotifItemVO> trechos = new ArrayList<ResumoNotifItemVO>();
	private List<String> tipos = new ArrayList<String>();
	private List<ResumoNotifItemVO> setoresEntidade = new ArrayList<ResumoNotifItemVO>();
	private List<ResumoNotifItemVO> areasEmpresa = new ArrayList<ResumoNotifItemVO>();
	private List<ResumoNotifItemVO> mesesNotificacoes;
	private List<ResumoNotifItemVO> anosNotificacoes = new ArrayList<ResumoNotifItemVO>();
	/**
	 * Each key maps to its own list of items.
	 */
	private Map<String, List<ResumoNotifItemVO>> statusAreas;
	private Map<String, Integer> quantidades;
	private Map<String, Double> valores;

	public ResumoNotificacaoVO() {
		super();
		
		this.mesesNotificacoes = new ArrayList<ResumoNotifItemVO>();
		this.statusAreas = new HashMap<String, List<ResumoNotifItemVO>>();
		this.quantidades = new HashMap<String, Integer>();
		this.valores = new HashMap<String, Double>();
	}
}
