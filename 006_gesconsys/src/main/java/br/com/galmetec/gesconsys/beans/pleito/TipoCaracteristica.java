/*
 * Maps one row of tipo_caracteristica through JPA: a characteristic type owned by a company, with
 * a description, a short type code and audit stamps for insert and update. Callers fill the scalar
 * fields, including idEmpresa, and the provider writes them. The Empresa reference shares the
 * oid_empresa column but never writes it and is loaded lazily. equals and hashCode use the same
 * seven scalar fields, so equal objects always hash alike.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.geral.Empresa;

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
import java.time.LocalDateTime;

@Entity
@Table(name = "tipo_caracteristica")
public class TipoCaracteristica implements Serializable {

    private static final long serialVersionUID = 6524363707858179069L;

    /**
     * The key comes from the seq_table row whose oid_sequencia is 'tipo_caracteristica.oid_tipo'.
     * With allocationSize 1, each new id costs one read and one increment of nro_sequencia, and no
     * block of ids is reserved in memory.
     */
    @Id
    @Column(name = "oid_tipo_caracteristica", nullable = false)
    @TableGenerator(name = "tipoCaracPleSeq", table = "seq_table", pkColumnName = "oid_sequencia",
            pkColumnValue = "tipo_caracteristica.oid_tipo", valueColumnName = "nro_sequencia",
            initialValue = 1, allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "tipoCaracPleSeq")
    private Integer id;

    /**
     * This field holds the foreign key that is actually written. It must be set before persisting,
     * because the column is required and the empresa relation below is read-only.
     */
    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    @Column(name = "des_tipo_caracteristica", length = 80, nullable = false)
    private String descricao;

    /**
     * The value is required and may hold at most 3 characters. It is stored exactly as given, and
     * getTipoDesc returns it unchanged.
     */
    @Column(name = "ind_tipo_base", length = 3, nullable = false)
    private String tipo;

    /**
     * These insert stamps are not marked updatable = false, so whatever values they hold are
     * written again on every update of a managed instance.
     */
    @Column(name = "dat_hor_cadastro", nullable = false)
    private LocalDateTime datHorCadastro;

    @Column(name = "oid_usuario_ins", nullable = false)
    private Integer idUsuarioIns;

    /**
     * The alteration time and user stay null until a caller sets them; no callback in this class
     * fills them.
     */
    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;

    /**
     * This relation maps the same oid_empresa column as idEmpresa, but with insertable and
     * updatable false. Calling setEmpresa changes only the in-memory object, while the stored key
     * follows idEmpresa.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", 
            insertable = false, updatable = false)
    private Empresa empresa;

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

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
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

    public Empresa getEmpresa() {
        return empresa;
    }

    public void setEmpresa(Empresa empresa) {
        this.empresa = empresa;
    }

    /**
     * Returns tipo as is: null stays null, and any other value comes back unchanged with no
     * translation.
     */
    @Deprecated
    public String getTipoDesc() {
        
        if (tipo == null) {
            return null;
        }
        
        return tipo;
    }

    /**
     * Starts at 1 and folds seven fields as result = 31 * result + hash, with null counting as 0.
     * idEmpresa and empresa are left out, as in equals. For example, with every field null the
     * value is 31^7 = 27512614111, which wraps in int to 1742810335. Because id is included, the
     * hash changes when the generator assigns an id at persist.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((datHorAlteracao == null) ? 0 : datHorAlteracao.hashCode());
        result = prime * result + ((datHorCadastro == null) ? 0 : datHorCadastro.hashCode());
        result = prime * result + ((descricao == null) ? 0 : descricao.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((idUsuarioIns == null) ? 0 : idUsuarioIns.hashCode());
        result = prime * result + ((idUsuarioUpd == null) ? 0 : idUsuarioUpd.hashCode());
        result = prime * result + ((tipo == null) ? 0 : tipo.hashCode());
        return result;
    }

    /**
     * Uses getClass rather than instanceof, so an instance of any subclass is never equal to a
     * plain TipoCaracteristica. Each field pair is checked without risk of null: both null counts
     * as a match, and only one null counts as a mismatch. Two rows with the same id but different
     * descriptions are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        TipoCaracteristica other = (TipoCaracteristica) obj;
        if (datHorAlteracao == null) {
            if (other.datHorAlteracao != null) {
                return false;
            }
        } else if (!datHorAlteracao.equals(other.datHorAlteracao)) {
            return false;
        }

        if (datHorCadastro == null) {
            if (other.datHorCadastro != null) {
                return false;
            }
        } else if (!datHorCadastro.equals(other.datHorCadastro)) {
            return false;
        }

        if (descricao == null) {
            if (other.descricao != null) {
                return false;
            }
        } else if (!descricao.equals(other.descricao)) {
            return false;
        }

        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }

        if (idUsuarioIns == null) {
            if (other.idUsuarioIns != null) {
                return false;
            }
        } else if (!idUsuarioIns.equals(other.idUsuarioIns)) {
            return false;
        }

        if (idUsuarioUpd == null) {
            if (other.idUsuarioUpd != null) {
                return false;
            }
        } else if (!idUsuarioUpd.equals(other.idUsuarioUpd)) {
            return false;
        }

        if (tipo == null) {
            if (other.tipo != null) {
                return false;
            }
        } else if (!tipo.equals(other.tipo)) {
            return false;
        }

        return true;
    }

    /**
     * Leaves out idEmpresa and the lazy empresa, so printing never touches the company relation.
     */
    @Override
    public String toString() {
        return "TipoCaracteristica [id=" + id + ", descricao=" + descricao + ", tipo=" + tipo + ", datHorCadastro=" + datHorCadastro
                + ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao + ", idUsuarioUpd=" + idUsuarioUpd + "]";
    }
}
