/*
 * JPA entity for demanda_tipo_solicitante rows, tying a requester type code to a company and a
 * demand area, with insert and update audit columns; plain getters and setters expose every field.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

@Entity
@Table(name = "demanda_tipo_solicitante")
public class DemandaTipoSolicitante implements Serializable {

    private static final long serialVersionUID = 4762482943939686161L;

    /**
     * Ids come from the shared seq_table: the row whose oid_sequencia is
     * demandaTipoSolicitante.oid_tipo_solicitante keeps the counter in nro_sequencia, starting at
     * 1; with allocationSize 1 each insert reads and advances that row once, so no block of ids is
     * reserved in memory, at the cost of one table access per insert.
     */
    @Id
    @TableGenerator(
        name = "demandaTipoSolicitanteSeq",
        table = "seq_table",
        pkColumnName = "oid_sequencia",
        pkColumnValue = "demandaTipoSolicitante.oid_tipo_solicitante",
        valueColumnName = "nro_sequencia",
        initialValue = 1,
        allocationSize = 1
    )
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "demandaTipoSolicitanteSeq")
    @Column(name = "oid_tipo_solicitante")
    private Integer id;

    @Column(name = "oid_empresa", nullable = false, updatable = true)
    private Integer idEmpresa;

    @Column(name = "oid_area_demanda", nullable = false, updatable = true)
    private Integer idArea;

    /**
     * length = 5 limits the column to five characters when the schema is generated from this
     * mapping; setTipoSolicitante itself does not check the length.
     */
    @Column(name = "des_tipo_solicitante", nullable = false, updatable = true, length = 5)
    private String tipoSolicitante;

    /**
     * updatable = false here and on idUsuarioIns keeps both out of UPDATE statements, so they must
     * be set before the first insert and later changes to them are not written.
     */
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date datHorCadastro;

    @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
    private Integer idUsuarioIns;

    /**
     * The change audit pair is nullable and updatable, so a row never edited keeps both null;
     * nothing in this class fills them, the caller sets them on each change.
     */
    @Column(name = "dat_hor_alteracao", nullable = true, updatable = true)
    @Temporal(TemporalType.TIMESTAMP)
    private Date datHorAlteracao;

    @Column(name = "oid_usuario_upd", nullable = true, updatable = true)
    private Integer idUsuarioUpd;

    /**
     * No nullable or updatable attributes, so the JPA defaults apply and the column may be null
     * and is written on updates.
     */
    @Column(name = "oid_area_responsavel_opb")
    private Integer idAreaResponsavelOpb;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(Integer idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public Integer getIdArea() {
        return idArea;
    }

    public void setIdArea(Integer idArea) {
        this.idArea = idArea;
    }

    public String getTipoSolicitante() {
        return tipoSolicitante;
    }

    public void setTipoSolicitante(String tipoSolicitante) {
        this.tipoSolicitante = tipoSolicitante;
    }

	public void setIdAreaResponsavelOpb(Integer idAreaResponsavelOpb) {
		this.idAreaResponsavelOpb = idAreaResponsavelOpb;
	}

	public Integer getIdAreaResponsavelOpb() {
		return idAreaResponsavelOpb;
	}

    public Date getDatHorCadastro() {
        return datHorCadastro;
    }

    public void setDatHorCadastro(Date datHorCadastro) {
        this.datHorCadastro = datHorCadastro;
    }

    public Integer getIdUsuarioIns() {
        return idUsuarioIns;
    }

    public void setIdUsuarioIns(Integer idUsuarioIns) {
        this.idUsuarioIns = idUsuarioIns;
    }

    public Date getDatHorAlteracao() {
        return datHorAlteracao;
    }

    public void setDatHorAlteracao(Date datHorAlteracao) {
        this.datHorAlteracao = datHorAlteracao;
    }

    public Integer getIdUsuarioUpd() {
        return idUsuarioUpd;
    }

    public void setIdUsuarioUpd(Integer idUsuarioUpd) {
        this.idUsuarioUpd = idUsuarioUpd;
    }

}
