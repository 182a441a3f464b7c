/*
 * Serializable value object that gathers correspondence summaries into six lists of
 * CorrespondenciaMobileVO plus two lists of strings; Lombok @Data generates its accessors, equals,
 * hashCode and toString.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ResumoGeralCorrespondenciaVO implements Serializable {

	private static final long serialVersionUID = -4782221149815726017L;

	/**
	 * Every list starts empty rather than null, so callers can add to or loop over it without a
	 * null check.
	 */
	private List<CorrespondenciaMobileVO> areas = new ArrayList<>();

	private List<CorrespondenciaMobileVO> setores = new ArrayList<>();

	private List<CorrespondenciaMobileVO> usuarios = new ArrayList<>();

	private List<CorrespondenciaMobileVO> participacoes = new ArrayList<>();

	private List<CorrespondenciaMobileVO> dados = new ArrayList<>();

	private List<CorrespondenciaMobileVO> naoConformidades = new ArrayList<>();

	private List<String> areasResumo = new ArrayList<>();

	private List<String> setoresResumo = new ArrayList<>();

}
