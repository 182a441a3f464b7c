/*
 * Holds the criteria of a correspondence search form, with Lombok's @Data generating getters,
 * setters, equals, hashCode and toString for every field. clean() puts the form back to its start
 * state, and the derived getters turn the raw selections into the id lists and single id the
 * search reads. Selections stored as KeyValue entries are turned into integers by parsing each
 * key's string form.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class FiltroCorrespondenciaVO {

	private Integer visao;
	private List<Integer> selectedEmp;
	private List<Integer> selectedArea;
	private List<Integer> selectedTipos;
	private List<String> selectedStatus;
	private List<String> selectedTiposAnexo;
	private List<Long> selectedPrioridade;
	private Integer anoCorresp;	
	private Integer mesCorresp;
	private Integer idEmpresaCorresp;
    private String descricao;
    private String conteudo;
    private Integer tipoData;
    private LocalDate datInicial;
    private LocalDate datFinal;
    private List<Integer> status;
    private List<Integer> statusAprovacao;
    private List<Long> prioridades;
    private Integer prazoInicial;
    private Integer prazoFinal;
    private String classeDocto;
    private List<TipoDocumento> tiposCorrespondencia; 
    private String processo;
    private String oficio;
    private String protocolo;
    private String protocoloInterno;
	private Integer idPleito;
	private String nroCartaIdCorresp;
    private String nomeUsuario;
    private Boolean filtered;
    private Boolean cleared;
    private List<TipoDocumento> tipo;
    private KeyValue lovEntidade;
    private String itemContrato;
    private String licenca;
    private String nroDocumento;
    private Integer countFiltro;
    private List<KeyValue> diasPrazoDisp;
    private List<KeyValue> areasPrazoDisp;
    private List<String> diasPrazo;
    private List<Integer> areasPrazo;
    private Boolean todasAssinaturas;
    private Integer idTema;
    private String tema;    
    private Integer idFornecedor;
    private List<KeyValue> lovEntidades;
    private List<KeyValue> usuariosCadastro;
    private List<KeyValue> usuariosProtocolo;

	/**
	 * Resets the criteria: visao goes back to 1, filtered to false and cleared to true, and
	 * several lists become empty rather than null. Fields it does not assign, such as anoCorresp,
	 * mesCorresp, idEmpresaCorresp, selectedTiposAnexo, tipo and nroDocumento, keep their values.
	 */
	public void clean() {
		this.visao = 1;
		this.descricao = null;
		this.conteudo = null;		
		this.tipoData = null;
		this.datInicial = null;
		this.datFinal = null;
		this.prioridades = null;
		this.prazoInicial = null;
		this.prazoFinal = null;
		this.classeDocto = null;
		this.tiposCorrespondencia = null;
		this.status = new ArrayList<Integer>();		
		this.statusAprovacao = new ArrayList<Integer>();
		this.setSelectedStatus(new ArrayList<String>());
		this.selectedTipos = new ArrayList<Integer>();
		this.setSelectedPrioridade(null);
		this.setSelectedEmp(null);
		this.setSelectedArea(new ArrayList<Integer>());
		this.processo = null;
		this.protocolo = null;
		this.protocoloInterno = null;
		this.oficio = null;
		this.idPleito = null;
		this.nroCartaIdCorresp = null;
		this.nomeUsuario = null;		
		this.filtered = false;
		this.cleared = true;
		this.lovEntidade = null;		
		this.itemContrato = null;		
		this.licenca = null;
		this.countFiltro = null;
		this.diasPrazoDisp = new ArrayList<>();
		this.areasPrazoDisp = new ArrayList<>();
		this.diasPrazo = new ArrayList<>();
		this.areasPrazo = new ArrayList<>();
		this.todasAssinaturas = null;
		this.idTema = null;
		this.tema = null;
		this.idFornecedor = null;
		this.lovEntidades = null;
		this.usuariosCadastro = null;
		this.usuariosProtocolo = null;
	}	

	/**
	 * Reads a null flag as false, so callers get a non-null result even before clean() has run.
	 */
	public Boolean isFiltered() {
		return this.filtered != null && this.filtered;
	}
	
	public Boolean isCleared() {
		return this.cleared != null && this.cleared;
	}

	/**
	 * Always returns a new list, never null; areasPrazo takes precedence over selectedArea when it
	 * has entries. For example, areasPrazo [3] with selectedArea [1, 2] yields [3], and an empty
	 * areasPrazo with the same selectedArea yields [1, 2].
	 */
	public List<Integer> getAreasFiltro() {
		ArrayList<Integer> areas = new ArrayList<>();
		if (this.getAreasPrazo() != null && !this.getAreasPrazo().isEmpty()) {
			for (Integer itemArea : this.getAreasPrazo()) {
				areas.add(itemArea);
			}
		} else if (this.getSelectedArea() != null && !this.getSelectedArea().isEmpty()) {
			for (Integer itemArea : this.getSelectedArea()) {
				areas.add(itemArea);
			}
		}

		return areas;
	}

	/**
	 * Parses the key's string form, so a key whose text is not an integer makes Integer.valueOf
	 * throw NumberFormatException; a missing entity or key gives null.
	 */
	public Integer getIdEntidade() {
		return this.getLovEntidade() != null && this.getLovEntidade().getKey() != null ? Integer.valueOf(this.getLovEntidade().getKey().toString()) : null;  
	}
	

	public List<Integer> getIdsEntidade() {
		return toIds(lovEntidades);
	}

	public List<Integer> getIdsUsuariosCadastro() {
		return toIds(usuariosCadastro);
	}

	public List<Integer> getIdsUsuariosProtocolo() {
		return toIds(usuariosProtocolo);
	}

	/**
	 * Keys of the selected entries as ids; null when nothing is selected, so the filter is
	 * skipped. Entries without a key are dropped.
	 */
	private static List<Integer> toIds(List<KeyValue> selecionados) {
		if (selecionados == null || selecionados.isEmpty()) {
			return null;
		}
		List<Integer> ids = new ArrayList<Integer>();
		for (KeyValue kv : selecionados) {
			if (kv != null && kv.getKey() != null) {
				// A key whose text is not numeric throws NumberFormatException here instead of
				// being skipped.
				ids.add(Integer.valueOf(kv.getKey().toString()));
			}
		}
		// A list whose entries all lack keys, such as a single entry with a null key, also gives
		// null.
		return ids.isEmpty() ? null : ids;
	}
}
