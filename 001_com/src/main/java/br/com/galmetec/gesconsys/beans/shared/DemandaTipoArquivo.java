/*
 * JPA entity for one row of demanda.demanda_tipo_arquivo, which describes a file type: a composite
 * key, display order, file name, type code, required flag, upload size limit and insert audit
 * fields. Lombok @Data generates the accessors. The constructor creates a key up front so the
 * derived getters can read it. getRowKey builds a string identifier and getExtensao turns the type
 * code into extensions.
 */
package br.com.galmetec.gesconsys.beans.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

@Entity
@Table(name = "demanda_tipo_arquivo", schema = "demanda")
@Data
public class DemandaTipoArquivo implements Serializable {

	private static final long serialVersionUID = 5210868111096053038L;

	@EmbeddedId
	private DemandaTipoArquivoPK id;

	@Column(name = "nro_ordem", nullable = false)
	private Integer ordem;
	
	@Column(name = "des_arquivo", length = 120, nullable = false)
	private String nomeArquivo;
	
	@Column(name = "ind_tipo_arquivo", nullable = false)
	private Integer tipoArquivo;
	
	@Column(name = "ind_obrigatorio")
	private Integer obrigatorio;
	
	@Column(name = "nro_tamanho_max_upload")
	private Integer tamanhoMaximoUpload;

	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	public DemandaTipoArquivo() {
		// Starting with an empty key lets getRowKey call id.getSequencia() without a null check.
		id = new DemandaTipoArquivoPK();
	}

	/**
	 * With READ_ONLY, Jackson writes rowKey out but ignores it on input.
	 */
	@JsonProperty(access=JsonProperty.Access.READ_ONLY)
	public String getRowKey() {
		// Example: sequence 3, no timestamp, order 2 gives "3:2". A missing sequence leaves a
		// leading colon (":2"), and all-null parts give "".
		StringBuilder rowKey = new StringBuilder();
		
		if (id.getSequencia() != null) {
			rowKey.append(id.getSequencia());
		}
		if (getDatHorCadastro() != null) {
			rowKey.append(":").append(getDatHorCadastro());
		}
		if (getOrdem() != null) {
			rowKey.append(":").append(getOrdem());
		}
		
		return rowKey.toString();
	}
	
	/**
	 * Alternatives are separated by "|", so code 4 gives "png|jpg|bmp".
	 */
	@Transient
	public String getExtensao() {
		// Comparing the Integer to an int unboxes it, so a null tipoArquivo is
		// handled first and returns null.
		if (tipoArquivo == null) {
			return null;
		} else if (tipoArquivo == 1) {
			return "pdf";
		} else if (tipoArquivo == 2) {
			return "docx";
		} else if (tipoArquivo == 3) {
			return "xlsx";
		} else if (tipoArquivo == 4) {
			return "png|jpg|bmp";
		} else if (tipoArquivo == 5) {
			return "pptx";
		} else if (tipoArquivo == 6) {
			return "msg|eml";
		} else if (tipoArquivo == 7) {
			return "zip|rar";
		} else if (tipoArquivo == 8) {
			return "dwg|dxf";
		} else if (tipoArquivo == 9) {
			return "kmz";
		}
		// Codes outside 1 to 9 also return null.
		return null; 
	}

}
