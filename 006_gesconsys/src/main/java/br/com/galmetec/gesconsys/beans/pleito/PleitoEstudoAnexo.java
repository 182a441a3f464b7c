/*
 * Maps table pleito_estudo_anexo, linking a study of a pleito to an attached document within a
 * company. The key is the embedded PleitoEstudoAnexoPK, created at construction, while idPleito
 * and idEmpresa are writable columns beside it. The four lazy associations read the same columns
 * read-only, so stored values change only through the id and the scalar fields. Equality and
 * hashing use the key and the two scalar ids only.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

@Entity
@Table(name = "pleito_estudo_anexo")
public class PleitoEstudoAnexo implements Serializable {
    private static final long serialVersionUID = 2610487899166688413L;

    /**
     * Starts as an empty key object, so getId returns non-null until setId replaces it.
     */
    @EmbeddedId
    private PleitoEstudoAnexoPK id = new PleitoEstudoAnexoPK();

    @Column(name = "oid_pleito", nullable = false)
    private Integer idPleito;

    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    /**
     * Joined on oid_estudo alone; because it is not insertable or updatable, setting this
     * reference writes nothing.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_estudo", referencedColumnName = "oid_estudo", insertable = false, updatable = false)
    private PleitoEstudo pleitoEstudo;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
    private Empresa empresa;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
	@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
	@JoinColumn(name = "oid_pleito", referencedColumnName = "oid_pleito", insertable = false, updatable = false) })
    private Pleito pleito;

    /**
     * The attachment is resolved by company plus oid_anexo, so the same anexo id under another
     * company points to a different Anexo.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
	@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
	@JoinColumn(name = "oid_anexo", referencedColumnName = "oid_anexo", insertable = false, updatable = false) })
    private Anexo anexo;

    public PleitoEstudoAnexo() {
	super();
    }

    public PleitoEstudoAnexoPK getId() {
	return id;
    }

    public void setId(PleitoEstudoAnexoPK id) {
	this.id = id;
    }

    public Integer getIdPleito() {
	return idPleito;
    }

    public void setIdPleito(Integer idPleito) {
	this.idPleito = idPleito;
    }

    public Integer getIdEmpresa() {
	return idEmpresa;
    }

    public void setIdEmpresa(Integer idEmpresa) {
	this.idEmpresa = idEmpresa;
    }

    public PleitoEstudo getPleitoEstudo() {
	return pleitoEstudo;
    }

    public void setPleitoEstudo(PleitoEstudo pleitoEstudo) {
	this.pleitoEstudo = pleitoEstudo;
    }

    public Empresa getEmpresa() {
	return empresa;
    }

    public void setEmpresa(Empresa empresa) {
	this.empresa = empresa;
    }

    public Pleito getPleito() {
	return pleito;
    }

    public void setPleito(Pleito pleito) {
	this.pleito = pleito;
    }

    public Anexo getAnexo() {
	return anexo;
    }

    public void setAnexo(Anexo anexo) {
	this.anexo = anexo;
    }

    /**
     * Combines id, idEmpresa and idPleito with the usual 31 multiplier, using 0 for a null field,
     * so it stays consistent with equals and touches no association field.
     */
    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + ((id == null) ? 0 : id.hashCode());
	result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
	result = prime * result + ((idPleito == null) ? 0 : idPleito.hashCode());
	return result;
    }

    /**
     * Requires the exact same class, then compares the same three fields, where two nulls count as
     * equal. Two unsaved links with equal keys are therefore equal, which matters if they are put
     * into a Set.
     */
    @Override
    public boolean equals(Object obj) {
	if(this == obj)
	    return true;
	if(obj == null)
	    return false;
	if(getClass() != obj.getClass())
	    return false;
	PleitoEstudoAnexo other = (PleitoEstudoAnexo) obj;
	if(id == null) {
	    if(other.id != null)
		return false;
	} else if(!id.equals(other.id))
	    return false;
	if(idEmpresa == null) {
	    if(other.idEmpresa != null)
		return false;
	} else if(!idEmpresa.equals(other.idEmpresa))
	    return false;
	if(idPleito == null) {
	    if(other.idPleito != null)
		return false;
	} else if(!idPleito.equals(other.idPleito))
	    return false;
	return true;
    }

    @Override
    public String toString() {
	// Prints only the key and the scalar ids, leaving the lazy associations unloaded.
	return "PleitoEstudoAnexo [id=" + id + ", idPleito=" + idPleito + ", idEmpresa=" + idEmpresa + "]";
    }

}
