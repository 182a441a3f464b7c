/*
 * Carries the fields needed to create a Kartado apontamento: its source type and id, inventory and
 * class UUIDs, road location, found and due times, and free-form form data. Every field is a plain
 * mutable property with no validation, and aplicarLocalizacao is an optional helper that fills the
 * three location fields from one encoded string, leaving the rest to the setters.
 */
package br.com.galmetec.gesconsys.beans.kartado;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

/**
 * Dados para criar um apontamento Kartado.
 */
public class KartadoApontamentoCreateVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tipoOrigem;

	private Integer idOrigem;

	private String uuidInventario;

	private String uuidClasse;

	private String roadName;

	private BigDecimal km;

	private String direction;

	private String lane;

	private LocalDateTime foundAt;

	private LocalDate dueAt;

	/**
	 * The setter stores the caller's map reference as is, so later changes to that map show
	 * through this object.
	 */
	private Map<String, Object> formData;

	public String getTipoOrigem() {
		return tipoOrigem;
	}

	public void setTipoOrigem(String tipoOrigem) {
		this.tipoOrigem = tipoOrigem;
	}

	public Integer getIdOrigem() {
		return idOrigem;
	}

	public void setIdOrigem(Integer idOrigem) {
		this.idOrigem = idOrigem;
	}

	public String getUuidInventario() {
		return uuidInventario;
	}

	public void setUuidInventario(String uuidInventario) {
		this.uuidInventario = uuidInventario;
	}

	public String getUuidClasse() {
		return uuidClasse;
	}

	public void setUuidClasse(String uuidClasse) {
		this.uuidClasse = uuidClasse;
	}

	public String getRoadName() {
		return roadName;
	}

	public void setRoadName(String roadName) {
		this.roadName = roadName;
	}

	public BigDecimal getKm() {
		return km;
	}

	public void setKm(BigDecimal km) {
		this.km = km;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getLane() {
		return lane;
	}

	public void setLane(String lane) {
		this.lane = lane;
	}

	public LocalDateTime getFoundAt() {
		return foundAt;
	}

	public void setFoundAt(LocalDateTime foundAt) {
		this.foundAt = foundAt;
	}

	public LocalDate getDueAt() {
		return dueAt;
	}

	public void setDueAt(LocalDate dueAt) {
		this.dueAt = dueAt;
	}

	public Map<String, Object> getFormData() {
		return formData;
	}

	public void setFormData(Map<String, Object> formData) {
		this.formData = formData;
	}

	/**
	 * Preenche roadName/km/direction a partir de uma localizacao no formato
	 * "rodovia|km|direcao". Partes vazias sao ignoradas.
	 */
	public void aplicarLocalizacao(String cod) {
		// Null or blank input leaves roadName, km and direction unchanged.
		if (cod == null || cod.isBlank()) {
			return;
		}
		// A limit of -1 keeps trailing empty parts, so "BR-101||" gives three elements; any parts
		// past the third are ignored.
		String[] partes = cod.split("\\|", -1);
		if (partes.length > 0 && !partes[0].isBlank()) {
			this.roadName = partes[0];
		}
		if (partes.length > 1 && !partes[1].isBlank()) {
			try {
				// Only km is trimmed and a comma becomes a dot, so "12,5" sets 12.5; road name and
				// direction keep their whitespace.
				this.km = new BigDecimal(partes[1].trim().replace(',', '.'));
			} catch (NumberFormatException e) {
				// km invalido: mantem o valor atual
			}
		}
		if (partes.length > 2 && !partes[2].isBlank()) {
			this.direction = partes[2];
		}
	}

}
