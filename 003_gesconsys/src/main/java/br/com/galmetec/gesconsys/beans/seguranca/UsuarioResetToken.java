package br.com.galmetec.gesconsys.beans.seguranca;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.ToString;

/**
 * Token de uma unica utilizacao para redefinicao de senha do proprio usuario.
 * Apenas o hash do token e persistido. Tabela: usuario_reset_token
 */
@Data
@Entity
@Table(name="usuario_reset_token")
public class UsuarioResetToken implements Serializable {

	private static final long serialVersionUID = 4820115572369110145L;

	/**
	 * With allocationSize=1, every insert reads and advances the seq_table row keyed
	 * usuario_reset_token.oid_token once per new id.
	 */
	@Id
	@Column(name = "oid_token")
	@TableGenerator(name="usrResetTokenSeq", table="seq_table", pkColumnName="oid_sequencia", pkColumnValue="usuario_reset_token.oid_token", valueColumnName="nro_sequencia", initialValue=1, allocationSize=1)
	@GeneratedValue(strategy=GenerationType.TABLE, generator="usrResetTokenSeq")
	private Integer id;

	@Column(name= "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name= "oid_usuario", nullable = false)
	private Integer idUsuario;

	/** Hash (hex, 64 chars) do token. Fica fora do toString. */
	@ToString.Exclude
	@Column(name= "des_token_hash", length = 64, nullable = false)
	private String tokenHash;

	@Column(name= "dat_criacao", nullable = false)
	private LocalDateTime datCriacao;

	@Column(name= "dat_expiracao", nullable = false)
	private LocalDateTime datExpiracao;

	/** Preenchido quando o token e utilizado para redefinir a senha. */
	@Column(name= "dat_uso")
	private LocalDateTime datUso;

	/** Preenchido quando o token e invalidado. */
	@Column(name= "dat_invalidacao")
	private LocalDateTime datInvalidacao;

	/** Sistema que originou a solicitacao.<br> Ver {@link TipoCanalReset}. */
	@Column(name= "des_canal", length = 3, nullable = false)
	private String canal;

	/** IP que solicitou o reset. */
	@Column(name= "des_ip_origem", length = 45)
	private String ipOrigem;

	/** IP que concluiu a redefinicao. */
	@Column(name= "des_ip_uso", length = 45)
	private String ipUso;

	/** Indica se o token esta vencido em relacao ao momento informado. */
	public boolean isExpirado(LocalDateTime agora) {
		// A missing expiry counts as expired. The token expires at the exact expiry instant: with
		// expiry 10:00 and agora 10:00 it is already expired. agora must not be null when an
		// expiry is set.
		return (this.datExpiracao == null) || (! agora.isBefore(this.datExpiracao));
	}
	public boolean isUsado() {
		return (this.datUso != null);
	}
	public boolean isInvalidado() {
		return (this.datInvalidacao != null);
	}
	/** Token so pode redefinir a senha se nao foi usado, nao foi invalidado e esta dentro da validade. */
	public boolean isUtilizavel(LocalDateTime agora) {
		// All three conditions must hold, so a used or invalidated token stays unusable even
		// before its expiry.
		return (! this.isUsado()) && (! this.isInvalidado()) && (! this.isExpirado(agora));
	}
}
