/*
 * Maps one row of table trecho_segmento as a JPA entity: a stretch from kmInicial to kmFinal on
 * one rodovia within one trecho, plus lane, indicator, location and audit columns. The integer
 * keys idTrecho and idRodovia are the columns JPA writes, while the lazily loaded Trecho and
 * Rodovia associations read the same columns without writing them. Four indicator columns are
 * stored as Integer and also exposed through Boolean accessors in which only 1 counts as true.
 * clone produces a copy without id or update audit data so it can be saved as a new row. equals
 * and hashCode compare all 24 scalar columns and leave out the associations.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Classe que armazena informaaes dos segmentos (vias) atribuidos a cada trecho de estudo.
 *
 */
@Entity
@Table(name="trecho_segmento")
public class TrechoSegmento implements Serializable {

    private static final long serialVersionUID = -3559591313234785894L;

    /**
     * The id does not come from an identity column. The table generator reads and advances the
     * counter in the seq_table row whose oid_sequencia is "trecho_segmento.oid_segmento". With
     * allocationSize 1 no block of ids is reserved in memory, and the counter advances by one for
     * each new row.
     */
    @Id
    @Column(name="oid_segmento", nullable=false)
    @TableGenerator(name="segmentoSeq", table="seq_table",
                    pkColumnName="oid_sequencia", pkColumnValue="trecho_segmento.oid_segmento",
                    valueColumnName="nro_sequencia", allocationSize = 1)
    @GeneratedValue(strategy=GenerationType.TABLE, generator="segmentoSeq")  
    private Integer id;
    
    /**
     * This writable column is the one that decides which trecho is stored. The trecho association
     * maps the same column read-only, so calling setTrecho alone does not change the saved key.
     */
    @Column(name="oid_trecho", nullable=false)
    private Integer idTrecho;
    
    @Column(name="oid_rodovia", nullable=false)
    private Integer idRodovia;
    
    /**
     * Precision 10 with scale 3 leaves seven digits before the decimal point and three after, so
     * the largest value that fits is 9999999.999. The same limits apply to kmFinal.
     */
    @Column(name="nro_km_inicial", precision=10, scale=3, nullable=false)
    private BigDecimal kmInicial;
    
    @Column(name="nro_km_final", precision=10, scale=3, nullable=false)
    private BigDecimal kmFinal;
    
    @Column(name="ind_pista", length=1, nullable=false)
    private Character pista;
    
    @Column(name="ind_relevo", length=1)
    private Character relevo;
    
    @Column(name="ind_classe_rodovia", length=4)
    private String classeRodovia;
       
    @Column(name="nro_acessos")
    private Integer nroAcessos;
    
    @Column(name="nro_faixa", nullable=false)
    private Integer faixa;
    
    /**
     * Precision 8 with scale 2 gives six integer digits and two decimals, for example 3.50 or
     * 123456.78. The shoulder width below uses the same limits but may be null.
     */
    @Column(name="val_largura_faixa", precision=8, scale=2, nullable=false)
    private BigDecimal larguraFaixa;
    
    @Column(name="val_largura_acost", precision=8, scale=2)
    private BigDecimal larguraAcostamento;
    
    /**
     * The indicator is stored as a number, not as a boolean. The Boolean accessors further down
     * read only 1 as true and write either 0 or 1, and defensa, canteiro and passarela follow the
     * same pattern.
     */
    @Column(name="ind_barreira")
    private Integer barreira;
    
    @Column(name="ind_defensa")
    private Integer defensa;
    
    @Column(name="ind_canteiro")
    private Integer canteiro;
    
    @Column(name="ind_passarela")
    private Integer passarela;
    
    /**
     * Precision 10 with scale 6 leaves four digits before the decimal point, enough for a
     * coordinate such as -23.550520. The same limits apply to longitude.
     */
    @Column(name="nro_latitude", precision=10, scale=6)
    private BigDecimal nroLatitude;
    
    @Column(name="nro_longitude", precision=10, scale=6)
    private BigDecimal nroLongitude;
    
    @Column(name="nro_pedestres")
    private Integer pedestres;
    
    @Column(name="ind_traf_nvl_svc", length=1)
    private Character trafegoNivel;
    
    /**
     * The insert timestamp and inserting user are required. The update pair below is nullable, and
     * clone does not copy it.
     */
    @Column(name="dat_hor_cadastro", nullable=false)
    private LocalDateTime datHorCadastro;
    
    @Column(name="oid_usuario_ins", nullable=false)
    private Integer idUsuarioIns;
    
    @Column(name="dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;
    
    @Column(name="oid_usuario_upd")
    private Integer idUsuarioUpd;
    
    /**
     * JPA will not insert or update oid_trecho through this field, because idTrecho already writes
     * that column. Mapping it twice as writable would give the column two writers. With LAZY
     * fetching the Trecho is loaded on first access instead of together with the segment.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="oid_trecho", referencedColumnName="oid_trecho", insertable=false, updatable=false)
    private Trecho trecho;
    
    /**
     * Rodovia uses the same arrangement as trecho: idRodovia writes oid_rodovia, and this
     * association only reads it.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="oid_rodovia", referencedColumnName="oid_rodovia", insertable=false, updatable=false)
    private Rodovia rodovia;
    
    /**
     * The id stays null until the entity is persisted and the table generator has assigned a
     * value.
     */
    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }
    public Integer getIdTrecho() {
        return idTrecho;
    }
    public void setIdTrecho(Integer idTrecho) {
        this.idTrecho = idTrecho;
    }
    public Integer getIdRodovia() {
        return idRodovia;
    }
    public void setIdRodovia(Integer idRodovia) {
        this.idRodovia = idRodovia;
    }
    public BigDecimal getKmInicial() {
        return kmInicial;
    }
    public void setKmInicial(BigDecimal kmInicial) {
        this.kmInicial = kmInicial;
    }
    public BigDecimal getKmFinal() {
        return kmFinal;
    }
    public void setKmFinal(BigDecimal kmFinal) {
        this.kmFinal = kmFinal;
    }
    public Character getPista() {
        return pista;
    }
    public void setPista(Character pista) {
        this.pista = pista;
    }
    public Integer getFaixa() {
        return faixa;
    }
    public void setFaixa(Integer faixa) {
        this.faixa = faixa;
    }
    public BigDecimal getLarguraFaixa() {
        return larguraFaixa;
    }
    public void setLarguraFaixa(BigDecimal larguraFaixa) {
        this.larguraFaixa = larguraFaixa;
    }
    public BigDecimal getLarguraAcostamento() {
        return larguraAcostamento;
    }
    public void setLarguraAcostamento(BigDecimal larguraAcostamento) {
        this.larguraAcostamento = larguraAcostamento;
    }
    public Integer getBarreira() {
        return barreira;
    }
    public void setBarreira(Integer barreira) {
        this.barreira = barreira;
    }
    /**
     * Returns true only for the stored value 1, so null, 0 or any other number such as 2 give
     * false. The null check comes first because barreira == 1 unboxes the Integer and would throw
     * on null.
     */
    public Boolean getBarreiraBoolean(){
    	return (barreira != null && barreira == 1);
    }
    /**
     * A null argument is written as 0, not as null, so after this call the column holds 0 or 1.
     * For example, setBarreiraBoolean(null) followed by getBarreira() returns 0.
     */
    public void setBarreiraBoolean(Boolean extBarreira) {
    	this.barreira = (extBarreira != null && extBarreira == true ? 1 : 0);
	}
    public Integer getDefensa() {
        return defensa;
    }
    public void setDefensa(Integer defensa) {
        this.defensa = defensa;
    }
    /**
     * Follows the same rule as the barreira pair: only 1 reads as true, and the setter writes 0
     * for both false and null.
     */
    public Boolean getDefensaBoolean(){
    	return (defensa != null && defensa == 1);
    }    
    public void setDefensaBoolean(Boolean extDefensa) {
		this.defensa = (extDefensa != null && extDefensa == true ? 1 : 0);
	}
    public Integer getCanteiro() {
        return canteiro;
    }
    public void setCanteiro(Integer canteiro) {
        this.canteiro = canteiro;
    }
    /**
     * Follows the same rule as the barreira pair: a stored 1 reads as true, and anything else,
     * including null, reads as false.
     */
    public Boolean getCanteiroBoolean(){
    	return (canteiro != null && canteiro == 1);
    }    
    public void setCanteiroBoolean(Boolean extCanteiro) {
		this.canteiro = (extCanteiro != null && extCanteiro == true ? 1 : 0);
	}
    public Character getTrafegoNivel() {
        return trafegoNivel;
    }
    public void setTrafegoNivel(Character trafegoNivel) {
        this.trafegoNivel = trafegoNivel;
    }
    public BigDecimal getNroLatitude() {
        return nroLatitude;
    }
    public void setNroLatitude(BigDecimal nroLatitude) {
        this.nroLatitude = nroLatitude;
    }
    public BigDecimal getNroLongitude() {
        return nroLongitude;
    }
    public void setNroLongitude(BigDecimal nroLongitude) {
        this.nroLongitude = nroLongitude;
    }
    public LocalDateTime getDatHorCadastro() {
        return datHorCadastro;
    }
    public void setDatHorCadastro(LocalDateTime datHorCadastro) {
        this.datHorCadastro = datHorCadastro;
    }
    public Integer getIdUsuarioIns() {
        return idUsuarioIns;
    }
    public void setIdUsuarioIns(Integer idUsuarioIns) {
        this.idUsuarioIns = idUsuarioIns;
    }
    public LocalDateTime getDatHorAlteracao() {
        return datHorAlteracao;
    }
    public void setDatHorAlteracao(LocalDateTime datHorAlteracao) {
        this.datHorAlteracao = datHorAlteracao;
    }
    public Integer getIdUsuarioUpd() {
        return idUsuarioUpd;
    }
    public void setIdUsuarioUpd(Integer idUsuarioUpd) {
        this.idUsuarioUpd = idUsuarioUpd;
    }
    public Trecho getTrecho() {
		return trecho;
	}
	public void setTrecho(Trecho trecho) {
		this.trecho = trecho;
	}
	public Rodovia getRodovia() {
		return rodovia;
	}
	public void setRodovia(Rodovia rodovia) {
		this.rodovia = rodovia;
	}
	public Integer getPassarela() {
		return passarela;
	}
	public void setPassarela(Integer passarela) {
		this.passarela = passarela;
	}
	/**
	 * Follows the same rule as the barreira pair: only 1 reads as true, and setPassarelaBoolean
	 * writes 0 for false or null.
	 */
	public Boolean getPassarelaBoolean(){
    	return (passarela != null && passarela == 1);
    }    
    public void setPassarelaBoolean(Boolean extPassarela) {
		this.passarela = (extPassarela != null && extPassarela == true ? 1 : 0);
	}
	public Integer getPedestres() {
		return pedestres;
	}
	public void setPedestres(Integer pedestres) {
		this.pedestres = pedestres;
	}
	public Character getRelevo() {
		return relevo;
	}
	public void setRelevo(Character relevo) {
		this.relevo = relevo;
	}
	
	public String getClasseRodovia() {
		return classeRodovia;
	}
	public void setClasseRodovia(String classeRodovia) {
		this.classeRodovia = classeRodovia;
	}
	public Integer getNroAcessos() {
		return nroAcessos;
	}
	public void setNroAcessos(Integer nroAcessos) {
		this.nroAcessos = nroAcessos;
	}
	
	/**
	 * Builds a new instance by copying column values through setters instead of calling
	 * Object.clone, so Cloneable is not needed. The id stays null, so saving the copy draws a
	 * fresh id from the generator. datHorAlteracao, idUsuarioUpd and the two associations are not
	 * copied, but idTrecho and idRodovia still link the copy to the same rows. The copied values
	 * are immutable types, so neither object can change the other through them.
	 */
	@Override
	public TrechoSegmento clone(){
		TrechoSegmento objSegto = new TrechoSegmento();		
		objSegto.setIdTrecho(this.idTrecho);
		objSegto.setIdRodovia(this.idRodovia);
		objSegto.setKmInicial(this.kmInicial);
		objSegto.setKmFinal(this.kmFinal);
		objSegto.setPista(this.pista);
		objSegto.setRelevo(this.relevo);
		objSegto.setClasseRodovia(this.classeRodovia);
		objSegto.setNroAcessos(this.nroAcessos);
		objSegto.setFaixa(this.faixa);
		objSegto.setLarguraFaixa(this.larguraFaixa);
		objSegto.setLarguraAcostamento(this.larguraAcostamento);
		objSegto.setBarreira(this.barreira);
		objSegto.setDefensa(this.defensa);
		objSegto.setCanteiro(this.canteiro);		
		objSegto.setPassarela(this.passarela);
		objSegto.setNroLatitude(this.nroLatitude);
		objSegto.setNroLongitude(this.nroLongitude);
		objSegto.setPedestres(this.pedestres);
		objSegto.setTrafegoNivel(this.trafegoNivel);
		// The source's insert timestamp and user are carried over unchanged. The copy keeps them
		// until a caller sets new values.
		objSegto.setDatHorCadastro(this.datHorCadastro);
		objSegto.setIdUsuarioIns(this.idUsuarioIns);
		return objSegto;
	}
	
	/**
	 * Combines the same 24 columns that equals compares, counting each null as 0, in a chain that
	 * multiplies by 31 at each step. The associations are left out, so hashing never triggers a
	 * lazy load. Because every field is mutable and the id is included, the hash changes when
	 * persisting assigns an id or when any setter runs. An instance used as a HashSet element or
	 * HashMap key before such a change can then no longer be found.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((barreira == null) ? 0 : barreira.hashCode());
		result = prime * result + ((canteiro == null) ? 0 : canteiro.hashCode());
		result = prime * result + ((datHorAlteracao == null) ? 0 : datHorAlteracao.hashCode());
		result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
		result = prime * result + ((defensa == null) ? 0 : defensa.hashCode());
		result = prime * result + ((faixa == null) ? 0 : faixa.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((idRodovia == null) ? 0 : idRodovia.hashCode());
		result = prime * result + ((idTrecho == null) ? 0 : idTrecho.hashCode());
		result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
		result = prime * result + ((idUsuarioUpd == null) ? 0 : idUsuarioUpd.hashCode());
		result = prime * result + ((kmFinal == null) ? 0 : kmFinal.hashCode());
		result = prime * result + ((kmInicial == null) ? 0 : kmInicial.hashCode());
		result = prime * result + ((larguraAcostamento == null) ? 0 : larguraAcostamento.hashCode());
		result = prime * result + ((larguraFaixa == null) ? 0 : larguraFaixa.hashCode());
		result = prime * result + ((pista == null) ? 0 : pista.hashCode());
		result = prime * result + ((trafegoNivel == null) ? 0 : trafegoNivel.hashCode());
		result = prime * result + ((nroLongitude == null) ? 0 : nroLongitude.hashCode());
		result = prime * result + ((nroLatitude == null) ? 0 : nroLatitude.hashCode());
		result = prime * result + ((pedestres == null) ? 0 : pedestres.hashCode());
		result = prime * result + ((passarela == null) ? 0 : passarela.hashCode());
		result = prime * result + ((relevo == null) ? 0 : relevo.hashCode());
		result = prime * result + ((classeRodovia == null) ? 0 : classeRodovia.hashCode());
		result = prime * result + ((nroAcessos == null) ? 0 : nroAcessos.hashCode());
		return result;
	}
	/**
	 * Two objects are equal only when their runtime classes are the same and all 24 columns match,
	 * with null matching null. BigDecimal.equals also compares scale, so kmInicial values of 10.5
	 * and 10.500 make two segments unequal. A clone is not equal to a persisted source, because
	 * the clone's id is null and its update audit fields are unset.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TrechoSegmento other = (TrechoSegmento) obj;
		if (barreira == null) {
			if (other.barreira != null)
				return false;
		} else if (!barreira.equals(other.barreira))
			return false;
		if (canteiro == null) {
			if (other.canteiro != null)
				return false;
		} else if (!canteiro.equals(other.canteiro))
			return false;
		if (datHorAlteracao == null) {
			if (other.datHorAlteracao != null)
				return false;
		} else if (!datHorAlteracao.equals(other.datHorAlteracao))
			return false;
		if (datHorCadastro == null) {
			if (other.datHorCadastro != null)
				return false;
		} else if (!datHorCadastro.equals(other.datHorCadastro))
			return false;
		if (defensa == null) {
			if (other.defensa != null)
				return false;
		} else if (!defensa.equals(other.defensa))
			return false;
		if (faixa == null) {
			if (other.faixa != null)
				return false;
		} else if (!faixa.equals(other.faixa))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (idRodovia == null) {
			if (other.idRodovia != null)
				return false;
		} else if (!idRodovia.equals(other.idRodovia))
			return false;
		if (idTrecho == null) {
			if (other.idTrecho != null)
				return false;
		} else if (!idTrecho.equals(other.idTrecho))
			return false;
		if (idUsuarioIns == null) {
			if (other.idUsuarioIns != null)
				return false;
		} else if (!idUsuarioIns.equals(other.idUsuarioIns))
			return false;
		if (idUsuarioUpd == null) {
			if (other.idUsuarioUpd != null)
				return false;
		} else if (!idUsuarioUpd.equals(other.idUsuarioUpd))
			return false;
		if (kmFinal == null) {
			if (other.kmFinal != null)
				return false;
		} else if (!kmFinal.equals(other.kmFinal))
			return false;
		if (kmInicial == null) {
			if (other.kmInicial != null)
				return false;
		} else if (!kmInicial.equals(other.kmInicial))
			return false;
		if (larguraAcostamento == null) {
			if (other.larguraAcostamento != null)
				return false;
		} else if (!larguraAcostamento.equals(other.larguraAcostamento))
			return false;
		if (larguraFaixa == null) {
			if (other.larguraFaixa != null)
				return false;
		} else if (!larguraFaixa.equals(other.larguraFaixa))
			return false;
		if (pista == null) {
			if (other.pista != null)
				return false;
		} else if (!pista.equals(other.pista))
			return false;
		if (trafegoNivel == null) {
			if (other.trafegoNivel != null)
				return false;
		} else if (!trafegoNivel.equals(other.trafegoNivel))
			return false;
		if (nroLatitude == null) {
			if (other.nroLatitude != null)
				return false;
		} else if (!nroLatitude.equals(other.nroLatitude))
			return false;
		if (nroLongitude == null) {
			if (other.nroLongitude != null)
				return false;
		} else if (!nroLongitude.equals(other.nroLongitude))
			return false;		
		if (pedestres == null) {
			if (other.pedestres != null)
				return false;
		} else if (!pedestres.equals(other.pedestres))
			return false;
		if (passarela == null) {
			if (other.passarela != null)
				return false;
		} else if (!passarela.equals(other.passarela))
			return false;
		if (nroAcessos == null) {
			if (other.nroAcessos != null)
				return false;
		} else if (!nroAcessos.equals(other.nroAcessos))
			return false;
		if (classeRodovia == null) {
			if (other.classeRodovia != null)
				return false;
		} else if (!classeRodovia.equals(other.classeRodovia))
			return false;	
		if (relevo == null) {
			if (other.relevo != null)
				return false;
		} else if (!relevo.equals(other.relevo))
			return false;
		return true;
	}
	
	/**
	 * The text lists keys, kilometre range, lane data, indicators, audit fields, longitude,
	 * passarela and pedestres. The fields nroLatitude, relevo, classeRodovia and nroAcessos are
	 * not written.
	 */
	@Override
	public String toString() {
		return "TrechoSegmento [id=" + id + ", idTrecho=" + idTrecho + ", idRodovia=" + idRodovia + ", kmInicial="
				+ kmInicial + ", kmFinal=" + kmFinal + ", pista=" + pista + ", faixa=" + faixa + ", larguraFaixa="
				+ larguraFaixa + ", larguraAcostamento=" + larguraAcostamento + ", barreira=" + barreira + ", defensa="
				+ defensa + ", canteiro=" + canteiro + ", trafegoNivel=" + trafegoNivel + ", datHorCadastro="
				+ datHorCadastro + ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao
				+ ", idUsuarioUpd=" + idUsuarioUpd + ", nroLongitude=" + nroLongitude + ", passarela=" + passarela
				+ ", pedestres=" + pedestres + "]";
	}

}
