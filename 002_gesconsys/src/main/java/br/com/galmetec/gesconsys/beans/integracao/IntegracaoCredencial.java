/*
 * JPA entity for table integracao_credencial, holding a company-scoped credential: a public key, a
 * stored hash, an active flag, a creation time and an optional expiry. Lombok generates the
 * accessors, equals, hashCode, toString and the no-arg constructor. isValida decides whether the
 * credential may be used at a moment the caller supplies.
 */
package br.com.galmetec.gesconsys.beans.integracao;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@Entity
@Table(name="integracao_credencial")
public class IntegracaoCredencial implements Serializable {
	
	
	private static final long serialVersionUID = -4520175823456120014L;

	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "integracaoCredencialSeq")
	@TableGenerator(name="integracaoCredencialSeq",
				    table="seq_table",
				    pkColumnName="oid_sequencia",
				    pkColumnValue="integracaoCredencial.oid_integracao_credencial",
				    valueColumnName="nro_sequencia",
				    initialValue=1, 
				    allocationSize=1)
	@Column(name="oid_integracao_credencial", nullable=false, updatable=false)
	private Integer id;
	
	@Column(name="oid_empresa", nullable=false)
	private Integer idEmpresa;
	
	@Column(name="des_credencial", length=120, nullable=false)
	private String descricao;
	
	@Column(name="cod_chave_publica", length=30, nullable=false)
	private String chavePublica;
	
	@JsonIgnore
	@ToString.Exclude
	@Column(name="cod_chave_hash", length=64, nullable=false)
	private String chaveHash;
	
	/**
	 * Integer flag: isValida treats only the value 1 as active, and a null value counts as
	 * inactive.
	 */
	@Column(name="ind_ativo", nullable=false)
	private Integer	ativo;
	
	@Column(name="dat_hor_cadastro", nullable=false, updatable=false)
	private LocalDateTime datHorCadastro;
	
	@Column(name="dat_hor_expiracao")
	private LocalDateTime datHorExpiracao;
	
	/**
	 * Returns false for an inactive credential. Otherwise it is valid when there is no expiry or
	 * the expiry is strictly after agora. For example, an expiry of 10:00 checked at exactly 10:00
	 * gives false.
	 */
	public boolean isValida(LocalDateTime agora) {
		if (ativo == null || ativo != 1) 
			return false;
        return datHorExpiracao == null || datHorExpiracao.isAfter(agora);
	}
	
}
