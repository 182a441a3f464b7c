/*
 * Flattens one obligation posting and its parent obligation into a single value object for a
 * mobile client, turning related entities into plain names, logins and descriptions. The static
 * factory reads the posting's composite id, copies and translates the obligation's fields, copies
 * the posting's dates, deadline and priority, and builds a status text from the linked
 * correspondence. The responsaveis, anexos, correspondencias and externalUrl fields are not filled
 * by the factory.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import lombok.Data;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

@Data
public class ObrigacaoMobileVO {

	private Integer idEmpresa;
	private Integer idObrigacao;
	private Integer seqLancamento;
	private String nome;
	private String descricao;
	private String classificacao;
	private String area;
	private String responsavelArea;
	private String responsavelAreaLogin;
	private String responsavelEntrega;
	private String responsavelEntregaLogin;
	/**
	 * Holds only logins, one per additional responsible person of the obligation; stays null when
	 * the obligation has no responsible list, and is empty when that list is empty.
	 */
	private List<String> responsaveisAdicionais;
	private String entidade;
	private String setorEntidade;
	private String responsavelEntidade;
	private String formato;
	private String periodicidade;
	private Integer frequencia;
	private String diaUtil;
	private Integer diaFixo;
	private String diasAviso;
	private Boolean correspondencia;
	private LocalDate datInicioObrigacao;
	private LocalDate datFinalObrigacao;
	private String statusObrigacao;
	private LocalDate datObrigacao;
	private LocalDate datExecucao;
	private LocalDateTime datEncerramento;
	private Integer prazo;
	private Integer prioridade;
	private Integer idCorrespondencia;
	private String statusLancamento;
	private Integer statusLctoCode;
	/**
	 * Human-readable text built from the linked correspondence, distinct from statusLancamento,
	 * which is the label for the numeric code in statusLctoCode.
	 */
	private String statusLctoTxt;
	private String externalUrl;
	
	private List<ObrigacaoLancamentoResponsavel> responsaveis;
	private List<ObrigacaoAnexo> anexos;
	private List<Correspondencia> correspondencias;
	
	public ObrigacaoMobileVO() {
		
	}
	
	/**
	 * Expects lcto, its id and its obligation to be non-null, because they are dereferenced
	 * without checks; each optional relation below is checked and leaves its field null when
	 * absent.
	 */
	public static ObrigacaoMobileVO fromLancamento(ObrigacaoLancamento lcto) {
		
		var obj = new ObrigacaoMobileVO();
		
		obj.setIdEmpresa(lcto.getId().getIdEmpresa());
		obj.setIdObrigacao(lcto.getId().getIdObrigacao());
		obj.setSeqLancamento(lcto.getId().getSequencia());
		
		var obriga = lcto.getObrigacao();
		
		obj.setNome(obriga.getNome());
		obj.setDescricao(obriga.getDescricao());
		
		if (obriga.getClassificacao() != null) obj.setClassificacao(obriga.getClassificacao().getDescricao());
		if (obriga.getArea() != null) obj.setArea(obriga.getArea().getSigla());
		
		if (obriga.getResponsavelArea() != null) {
			obj.setResponsavelArea(obriga.getResponsavelArea().getNome());
			obj.setResponsavelAreaLogin(obriga.getResponsavelArea().getLogin());
		}
		
		if (obriga.getResponsavelEntrega() != null) {
			obj.setResponsavelEntrega(obriga.getResponsavelEntrega().getNome());
			obj.setResponsavelEntregaLogin(obriga.getResponsavelEntrega().getLogin());
		}
		
		// A fresh list is created instead of reusing the entity collection, and each entry's
		// responsible person must be non-null, since getLogin is called on it directly.
		if (obriga.getResponsaveis() != null) {
			
			obj.setResponsaveisAdicionais(new ArrayList<>());
			
			for(var resp : obriga.getResponsaveis()) {
				obj.getResponsaveisAdicionais().add(resp.getResponsavel().getLogin());
			}
		}
		
		if (obriga.getEntidade() != null) obj.setEntidade(obriga.getEntidade().getNome());
		if (obriga.getSetor() != null) obj.setSetorEntidade(obriga.getSetor().getDescricao());
		if (obriga.getResponsavelSetor() != null) obj.setResponsavelEntidade(obriga.getResponsavelSetor().getNome());
		
		obj.setFormato(null);
		
		if (obriga.getFormato() != null) {
			
			if (obriga.getFormato().equals('E')) {
				obj.setFormato("Email");
			} else if (obriga.getFormato().equals('C')) {
				obj.setFormato("Carta");
			} else if (obriga.getFormato().equals('D')) {
				obj.setFormato("Digital");
			}			
		}
		
		// The periodicity code is compared against each TipoPeriodicidade code in turn; for
		// example, the SEMESTRAL code yields "Semestral", and any unmatched code leaves the field
		// null.
		obj.setPeriodicidade(null);
		
		if (obriga.getPeriodicidade() != null) {
			
			if (obriga.getPeriodicidade().equals(TipoPeriodicidade.ANUAL.getCode())) {
				obj.setPeriodicidade("Anual");
			} else if (obriga.getPeriodicidade().equals(TipoPeriodicidade.SEMESTRAL.getCode())) {
				obj.setPeriodicidade("Semestral");
			} else if (obriga.getPeriodicidade().equals(TipoPeriodicidade.MENSAL.getCode())) {
				obj.setPeriodicidade("Mensal");
			} else if (obriga.getPeriodicidade().equals(TipoPeriodicidade.SEMANAL.getCode())) {
				obj.setPeriodicidade("Semanal");
			} else if (obriga.getPeriodicidade().equals(TipoPeriodicidade.DIARIO.getCode())) {
				obj.setPeriodicidade("Diário");
			}
		}
		
		obj.setFrequencia(obriga.getFrequencia());
		obj.setDiaUtil(obriga.getDiaUtil());
		obj.setDiaFixo(obriga.getDiaFixo());
		obj.setDiasAviso(obriga.getDiasAviso());
		obj.setCorrespondencia(obriga.getIntegraCorrespondenciaBool());			
		obj.setDatInicioObrigacao(obriga.getDatInicioObrigacao());
		obj.setDatFinalObrigacao(obriga.getDatFinalObrigacao());
		// Converts the obligation's numeric status to its descriptive label through
		// TipoStatusObrigacao rather than exposing the raw integer.
		obj.setStatusObrigacao(TipoStatusObrigacao.fromInteger(obriga.getStatus()).getDesc());		
		
		obj.setDatObrigacao(lcto.getDatObrigacao());
		obj.setDatExecucao(lcto.getDatExecucao());
		obj.setDatEncerramento(lcto.getDatEncerramento());
		obj.setPrazo(lcto.getPrazo());
		obj.setPrioridade(lcto.getPrioridade());
		
		// The status text has three cases: correspondence in progress shows its approval status,
		// any other correspondence shows its general status, and no correspondence shows a fixed
		// pending message.
		var descTxt = new StringBuilder();
		var corresp = lcto.getCorrespondencia();
		
		if (corresp != null) {
			
			// getStatus is called without a null check, so a linked correspondence must carry a
			// status.
			if (corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
				descTxt.append(corresp.getStatusAprovacaoDesc());
			} else {
				descTxt.append(corresp.getStatusDesc());
			}			
		} else {
			descTxt.append("Pendente, aguardando correspondência");
		}
		
		// Keeps both the translated label and the raw code, so a client can display the text and
		// still branch on the number.
		obj.setStatusLancamento(TipoStatusLancamentoObrigacao.fromInteger(lcto.getStatus()).getDesc());
		obj.setStatusLctoCode(lcto.getStatus());
		obj.setStatusLctoTxt(descTxt.toString());
		
		return obj;		
	}
}
