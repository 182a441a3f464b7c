package br.com.galmetec.gesconsys.beans.core;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One progress message of a batch job; the messages of a job are numbered by sequence.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "batch_status")
public class BatchStatus implements Serializable {

	private static final long serialVersionUID = -2079386115209411287L;

	/** Created up front so the job id can be set through getId(). */
	@EmbeddedId
	private BatchStatusPK id = new BatchStatusPK();

	@Column(name = "dat_hor_status", nullable = false)
	private LocalDateTime datHorStatus;

	@Column(name = "des_mensagem", length = 4000)
	private String mensagem;

}
