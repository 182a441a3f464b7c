/*
 * Turns one obligation entry into a flat transfer object holding its company and id keys, the
 * linked obligation, correspondence, action plans, attachments, dates and a status text.
 * fromObrigacao first nulls back-links on the entry's nested obligation, responsibles, contract
 * items and attachments, changing the passed entities in place, then copies them across and
 * derives the status.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaBase;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;

@Data
public class ObrigacaoLctoDTO {

	private Integer idEmpresa;
	private String siglaEmpresa;
	private Integer idObrigacao;
	private Integer seqObrigacaoLcto;
	private ObrigacaoContratual obrigacao;
	private CorrespondenciaBase correspondencia;
	private List<ObrigacaoPlanoAcao> planosDeAcao;
	private List<ObrigacaoAnexo> anexos;
	private String statusDesc;
	private Integer prazo;
	private Integer prioridade;
	private LocalDate datExecucao;
	private LocalDate datObrigacao;

	public static ObrigacaoLctoDTO fromObrigacao(ObrigacaoLancamento lancamento, List<ObrigacaoPlanoAcao> planos) {
		ObrigacaoLctoDTO obrigacaoDTO = new ObrigacaoLctoDTO();
		obrigacaoDTO.setIdEmpresa(lancamento.getId().getIdEmpresa());
		obrigacaoDTO.setSiglaEmpresa(lancamento.getEmpresa().getSigla());
		obrigacaoDTO.setIdObrigacao(lancamento.getId().getIdObrigacao());
		obrigacaoDTO.setSeqObrigacaoLcto(lancamento.getId().getSequencia());
		// Clears back-references on the related entities before exposing them
		if (lancamento.getObrigacao().getResponsavelSetor() != null) {
			lancamento.getObrigacao().getResponsavelSetor().setSetor(null);
		}
		lancamento.getObrigacao().setArea(lancamento.getObrigacao().getArea());
		lancamento.getObrigacao().getResponsaveis().forEach(r -> r.setObrigacao(null));
		lancamento.getObrigacao().getItensContratuais().forEach(r -> r.setObrigacao(null));
		lancamento.getAnexos().forEach(r -> r.setObrigacao(null));
		// Each attachment must carry a non-null anexo, or these calls throw NullPointerException.
		lancamento.getAnexos().forEach(r -> r.getAnexo().setUsuario(null));
		lancamento.getAnexos().forEach(r -> r.getAnexo().setEmpresa(null));
		lancamento.getAnexos().forEach(r -> r.getAnexo().setArea(null));
		obrigacaoDTO.setObrigacao(lancamento.getObrigacao());
		obrigacaoDTO.setCorrespondencia(lancamento.getCorrespondencia());
		obrigacaoDTO.setPlanosDeAcao(planos);
		obrigacaoDTO.setAnexos(lancamento.getAnexos());
		// Runs after setObrigacao so it reads the same obligation just stored on the DTO.
		obrigacaoDTO.setStatusDesc(getStatusObrigacaoDesc(lancamento, obrigacaoDTO.getObrigacao()));
		obrigacaoDTO.setPrazo(lancamento.getPrazo());
		obrigacaoDTO.setPrioridade(lancamento.getPrioridade());
		obrigacaoDTO.setDatExecucao(lancamento.getDatExecucao());
		obrigacaoDTO.setDatObrigacao(lancamento.getDatObrigacao());
		return obrigacaoDTO;
	}

	/**
	 * Returns null when either argument is null; otherwise the text depends on whether the
	 * obligation is integrated with correspondence.
	 */
	private static String getStatusObrigacaoDesc(ObrigacaoLancamento lancamento, ObrigacaoContratual obrigacao) {
		if (lancamento == null || obrigacao == null) {
			return null;
		}
		if (obrigacao.getIntegraCorrespondenciaBool()) {
			CorrespondenciaBase corresp = lancamento.getCorrespondencia();
			if (corresp != null) {
				StringBuilder statusDesc = new StringBuilder("Correspondência: ");
				// A correspondence still in progress reports its approval status, giving
				// "Correspondência: " followed by that description.
				if (corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
					statusDesc.append(corresp.getStatusAprovacaoDesc());
				} else {
					statusDesc.append(corresp.getStatusDesc());
				}
				return statusDesc.toString();
			}
			// Integrated obligation with no correspondence linked yet.
			return "Pendente, aguardando correspondência";
		}
		// Obligations not integrated with correspondence use the entry's own status text.
		return lancamento.getStatusDesc();
	}
}
