package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * Classe de mapeamento da tabela {@code PLEITO_STATUS_EXECUCAO}
 * que contém todos status/fases específicos para cada empresa.
 * 
 * 
 */
@Entity
@Table(name = "pleito_status_execucao")
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PleitoStatusExecucao implements Serializable {

	/**
	 * ID serial para identificar unicamente tipo de objeto
	 * para transporte.
	 */
	private static final long serialVersionUID = 4694613563000773480L;
	
	/**
	 * Atributo que mapeia a coluna {@code OID_STATUS} que é a chave
	 * primária que tem o valor definido por uma sequência.
	 */
	@Id
	@Column(name = "oid_status", nullable = false)
	@TableGenerator(name = "statExecSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "pleitoStatusExec.oid_status", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "statExecSeq")
	 private Integer id;
	
	/**
	 * Atributo que mapeia a coluna {@code OID_EMPRESA} tipo INTEGER
	 * não nulo que é a referência da empresa do sistema multi-tenancy.
	 */
    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;
    
    /**
	 * Atributo que mapeia a coluna {@code DES_STATUS} tipo VARCHAR(150)
	 * não nulo que é a descrição do status do pleito associado à empresa.
	 */
    @Column(name = "des_status", length = 150, nullable = false)
    private String descricao;
    
    /**
	 * Atributo que mapeia a coluna {@code DAT_HOR_CADASTRO}
	 * não nulo.
	 */
    @Column(name = "dat_hor_cadastro", nullable = false)
    private LocalDateTime datHorCadastro;

    /**
	 * Atributo que mapeia a coluna {@code OID_USUARIO_INS}
	 * não nulo.
	 */
    @Column(name = "oid_usuario_ins", nullable = false)
    private Integer idUsuarioIns;

    /**
	 * Atributo que mapeia a coluna {@code DAT_HOR_ALTERACAO}
	 * ou nulo.
	 */
    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    /**
	 * Atributo que mapeia a coluna {@code OID_USUARIO_UPD}
	 * ou nulo.
	 */
    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;

}
