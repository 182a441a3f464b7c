/*
 * Lombok-generated holder for one history line of a pleito, tagged with a TipoHistorico. It
 * exposes the externo flag as text and type checks that return false when tipo is null.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.ged.Anexo;

import java.time.LocalDate;

import lombok.Data;

@Data
public class HistoricoPleitoVO {

	private LocalDate dataHistorico;
	private Integer idResponsavel;
	private String responsavel;
	private String resumo;
	private Integer idAnexo;
	private Integer sequenciaAnexo;
	private String extensao;
	private Character externo;
	private Integer seqView;
	private TipoHistorico tipo;
	private Integer idReferencia;
	
	private Anexo anexo;

	/**
	 * The only constructor, so every instance starts from a tipo.
	 */
	public HistoricoPleitoVO(TipoHistorico tipo) {
		this.tipo = tipo;
	}

	/**
	 * Gives the flag as a one-character string, or null when unset.
	 */
	public String getExternoDesc() {
		if (externo != null) {
			return externo.toString();
		}
		
		return null;
	}

	public Boolean isPleito() {
		return tipo != null && tipo.equals(TipoHistorico.PLEITO);
	}

	public Boolean isCorrespondencia() {
		return tipo != null && tipo.equals(TipoHistorico.CORRESPONDENCIA);
	}

}
