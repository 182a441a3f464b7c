/*
 * Lombok generates equals and hashCode over both fields, so two keys with the same job id and
 * sequence compare equal, as the embedded id of BatchStatus needs.
 */
package br.com.galmetec.gesconsys.beans.core;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of batch_status: the job and the status sequence within it.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class BatchStatusPK implements Serializable {

	private static final long serialVersionUID = -1342550254109448886L;

	@Column(name = "oid_job", nullable = false)
	private Integer jobId;

	@Column(name = "seq_status", nullable = false)
	private Integer sequencia;

}
