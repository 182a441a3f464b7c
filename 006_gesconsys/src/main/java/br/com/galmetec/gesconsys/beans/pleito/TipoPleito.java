/*
 * Maps a row of tipo_pleito through JPA: a description, a required order number and summary
 * indicator, and audit stamps for insert and update. The creation time and inserting user are
 * written only on insert; updates ignore later changes to them. The class has no equals or
 * hashCode override, so instances compare by identity.
 */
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

@Entity
@Table(name = "tipo_pleito")
public class TipoPleito implements Serializable {

    private static final long serialVersionUID = -4867151699492073261L;

    /**
     * The id comes from the seq_table row keyed 'tipoPleito.oid_tipo_pleito'. This is a separate
     * row from the one TipoCaracteristica uses, so the two counters advance independently, one per
     * insert.
     */
    @Id
    @Column(name = "oid_tipo_pleito")
    @TableGenerator(name = "tipPleSeq", table = "seq_table", pkColumnName = "oid_sequencia",
            pkColumnValue = "tipoPleito.oid_tipo_pleito", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "tipPleSeq")
    private Integer id;

    @Column(name = "des_tipo_pleito", length = 40, nullable = false)
    private String descricao;

    /**
     * updatable = false keeps the stored creation time even if setDatHorCadastro is later called
     * on a managed entity. The value must be present at the first persist, because the column is
     * required.
     */
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    private LocalDateTime datHorCadastro;

    @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
    private Integer idUsuarioIns;

    /**
     * These fields stay null until a caller sets them; no callback in this class fills them.
     */
    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;
    
    /**
     * Both ordem and indResumo are required columns, so persisting with either one null breaks the
     * not-null constraint.
     */
    @Column(name = "nro_ordem", nullable = false)
    private Integer ordem;

    @Column(name = "ind_resumo", nullable = false)
    private Integer indResumo;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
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

    public Integer getOrdem() {
        return ordem;
    }

    public void setOrdem(Integer ordem) {
        this.ordem = ordem;
    }

    public Integer getIndResumo() {
        return indResumo;
    }

    public void setIndResumo(Integer indResumo) {
        this.indResumo = indResumo;
    }

    /**
     * Prints all eight mapped fields, with ordem and indResumo last.
     */
    @Override
    public String toString() {
        return "TipoPleito [id=" + id + ", descricao=" + descricao + ", datHorCadastro=" + datHorCadastro
                + ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao + ", idUsuarioUpd="
                + idUsuarioUpd + ", ordem=" + ordem + ", indResumo=" + indResumo + "]";
    }
}
