package br.com.galmetec.gesconsys.beans.demanda;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Contador da última sequência de histórico usada por demanda (todas as versões), lido com
 * bloqueio para gerar a próxima sequência de {@link DemandaHistorico}.
 */
@Data
@Entity
@Table(name = "demanda_historico_seq")
@NoArgsConstructor
public class DemandaHistoricoSeq implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private DemandaHistoricoSeqPK id = new DemandaHistoricoSeqPK();

	@Column(name = "seq_historico", nullable = false)
	private Integer seqHistorico;

	@Data
	@AllArgsConstructor
	@NoArgsConstructor
	@Embeddable
	public static class DemandaHistoricoSeqPK implements Serializable {

		private static final long serialVersionUID = 1L;

		@Column(name = "oid_empresa", nullable = false)
		private Integer idEmpresa;

		@Column(name = "oid_demanda", nullable = false)
		private Integer idDemanda;
	}
}
