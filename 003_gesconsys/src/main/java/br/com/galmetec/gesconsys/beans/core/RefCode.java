/*
 * Maps ref_code rows, each pairing a refName with a text value, as a JPA entity kept in
 * Hibernate's second-level cache with read-write concurrency. The text lives in one of two columns
 * depending on its length: value holds up to 80 characters and extendedValue holds longer text.
 * getRefValue and setRefValue choose between the two columns. There is no equals override, so two
 * instances are equal only if they are the same object.
 */
package br.com.galmetec.gesconsys.beans.core;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name="ref_code")
@Cacheable
@Cache(usage= CacheConcurrencyStrategy.READ_WRITE)
public class RefCode implements Serializable {
	private static final long serialVersionUID = 3935934090388603531L;
	
	@Id
	@Column(name="oid_ref_code")
	@TableGenerator(name="refCodeSeq",table="seq_table", pkColumnName="oid_sequencia", pkColumnValue="refCode.oid_ref_code", valueColumnName="nro_sequencia"
	,initialValue=1, allocationSize=1)
	@GeneratedValue(strategy=GenerationType.TABLE, generator="refCodeSeq")
	private Integer id;
	
	@Column(name="oid_empresa")
	private Integer idEmpresa;
	
	@Column(name="ref_name", nullable = false,length = 60)
	private String refName;
	
	@Column(name="ref_val",length = 80)
	private String value;
	
	@Column(name="ref_val_obs", length = 800)
	private String extendedValue;

	public RefCode() {
		
	}
	
	/**
	 * Sets the id directly, so an instance built this way carries the given id instead of waiting
	 * for the generator.
	 */
	public RefCode(Integer idEmpresa,Integer idRef, String refName) {
		this.id=idRef;
		this.idEmpresa=idEmpresa;
		this.refName=refName;
	}
	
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

	public String getRefName() {
		return refName;
	}

	public void setRefName(String refName) {
		this.refName = refName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getExtendedValue() {
		return extendedValue;
	}

	public void setExtendedValue(String extendedValue) {
		this.extendedValue = extendedValue;
	}
	
	/**
	 * Returns value when it is non-empty, otherwise extendedValue when that is non-empty,
	 * otherwise null. Empty strings in both columns therefore read as null.
	 */
	public String getRefValue() {
		if(value!= null && !value.equals(""))
			return value;
		else if(extendedValue!= null && !extendedValue.equals(""))
			return extendedValue;
		else
			return null;
	}

	/**
	 * A null argument is ignored and leaves both columns as they were. Otherwise both columns are
	 * cleared and the text goes to value if it has at most 80 characters, or to extendedValue if
	 * longer. For example, an 80-character string lands in value and an 81-character one in
	 * extendedValue.
	 */
	public void setRefValue(String refVal) {
		if(refVal==null)
			return;
		this.extendedValue=null;
		this.value=null;
		if(refVal.length()>80)
			this.extendedValue=refVal;
		else
			this.value=refVal;
	}

	@Override
	public String toString() {
		return "RefCode [id=" + id + ", idEmpresa=" + idEmpresa + ", refName=" + refName + ", value=" + value
				+ ", extendedValue=" + extendedValue + "]";
	}
}
