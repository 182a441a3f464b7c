package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * Classe de mapeamento da chave primária embutida da tabela
 * {@code pleito_ranking_fator}.
 * 
 *
 * @see Serializable
 * @see PleitoRankingFator
 * 
 * 
 * @category entity
 * @category embeddable
 * @category table <b>pleito_ranking_fator</b>
 * @category primary key
 */
@Embeddable
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class PleitoRankingFatorPK implements Serializable {
    
    private static final long serialVersionUID = 6132390458145885503L;

    /**
	 * Atributo que mapeia a coluna {@code OID_EMPRESA} tipo INTEGER
	 * não nulo que é a referência da empresa do sistema multi-tenancy.
	 */
    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    /**
	 * Atributo que mapeia a coluna {@code DES_NOME_FATOR} tipo VARCHAR(120)
	 * não nulo que é o nome do fator de avaliação para compor junto ao
	 * {@code OID_EMPRESA} uma chave única.
	 */
    @Column(name = "des_nome_fator", length = 120, nullable = false)
    private String nomeFator;

}
