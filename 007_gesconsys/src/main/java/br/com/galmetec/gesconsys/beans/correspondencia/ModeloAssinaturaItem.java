package br.com.galmetec.gesconsys.beans.correspondencia;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One item of a signature template. tipo "ASN" is a signature and "TXT" a text block (nome and
 * cargo). The positions are measured from the page's left and top edges and are written with
 * their unit, such as "10cm" or "25mm".
 */
@Entity
@Table(name = "modelo_assinatura_item")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ModeloAssinaturaItem implements Serializable {

	private static final long serialVersionUID = 8210469339861580731L;

	@EmbeddedId
	private ModeloAssinaturaItemPK id = new ModeloAssinaturaItemPK();

	@Column(name = "ind_tipo", length = 3, nullable = false)
	private String tipo;

	@Column(name = "nro_ordem")
	private Integer ordem;

	@Column(name = "des_nome", length = 120)
	private String nome;

	@Column(name = "des_cargo", length = 120)
	private String cargo;

	@Column(name = "des_posicao_vertical", length = 20)
	private String posicaoVertical;

	@Column(name = "des_posicao_horizontal", length = 20)
	private String posicaoHorizontal;

	@JsonIgnore
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@JsonIgnore
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@JsonIgnore
	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@JsonIgnore
	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	@JsonIgnore
	public BigDecimal getPosicaoVerticalMm() {
		return toMillimeters(posicaoVertical);
	}

	@JsonIgnore
	public BigDecimal getPosicaoHorizontalMm() {
		return toMillimeters(posicaoHorizontal);
	}

	/**
	 * Converts a position such as "10cm" or "25 mm" to millimetres; a number without a unit is
	 * taken as millimetres and a comma may stand for the decimal point. Returns null for a null or
	 * blank position.
	 */
	static BigDecimal toMillimeters(String posicao) {
		if (posicao == null || posicao.isBlank()) {
			return null;
		}
		String txt = posicao.trim().toLowerCase().replace(',', '.');
		boolean cm = txt.endsWith("cm");
		BigDecimal valor = new BigDecimal(txt.replaceAll("[a-z\\s]", ""));
		return cm ? valor.multiply(BigDecimal.TEN) : valor;
	}
}
