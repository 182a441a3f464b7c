package br.com.galmetec.gesconsys.beans.kartado;

import java.io.Serializable;

import lombok.Data;

/**
 * Diagnóstico da integração Kartado de um apontamento: o {@code status} cru da baixa,
 * o vínculo e os anexos, consolidados em um indicador único ({@code nivel}).
 */
@Data
public class KartadoSituacaoApontamentoVO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** A integração ainda não chegou a um desfecho. */
	public static final String NIVEL_PENDENTE = "pendente";

	/** Algo precisa de intervenção manual. */
	public static final String NIVEL_ERRO = "erro";

	/** Houve uma falha ainda não esgotada. */
	public static final String NIVEL_AVISO = "aviso";

	/** A baixa ainda aguarda envio ao Kartado. */
	private boolean statusPendente;

	/** A baixa está em situação de erro. */
	private boolean statusErro;

	/**
	 * Esgotamos as tentativas automáticas de reenvio; a equipe deve intervir.
	 */
	private boolean statusEsgotado;

	/**
	 * Ciclo de baixa preso: a baixa foi marcada, mas o envio ao Kartado não foi iniciado.
	 */
	private boolean baixaNaoDisparada;

	/**
	 * A atividade correspondente no Kartado ainda não foi vinculada.
	 */
	private boolean vinculoPendente;

	/**
	 * Falha permanente na localização/vínculo da atividade no Kartado.
	 */
	private boolean vinculoFalhou;

	/** Anexos ainda aguardando envio ao Kartado. */
	private int anexosPendentes;

	/** Anexos atualmente com erro. */
	private int anexosErro;

	/** Anexos com tentativas automáticas esgotadas. */
	private int anexosEsgotados;

	/** Mensagem de erro registrada, para auditoria. */
	private String detalhe;

	/** Descrição do status cru da baixa, para auditoria. */
	private String detalheStatus;

	/** {@code true} quando uma retentativa manual pode atender esta situação. */
	public boolean isRetentavel() {
		// Each of these needs manual action, so any one of them also makes getNivel report erro.
		return statusEsgotado || baixaNaoDisparada || vinculoFalhou || anexosEsgotados > 0;
	}

	/** Indicador agregado da situação. Vazio quando está tudo OK. */
	public String getNivel() {
		// Checks run from most to least severe, so the worst condition wins: anexosPendentes 2
		// with anexosEsgotados 1 gives erro, not pendente.
		if (isRetentavel()) {
			return NIVEL_ERRO;
		}
		if (statusErro || vinculoPendente || anexosErro > 0) {
			return NIVEL_AVISO;
		}
		if (statusPendente || anexosPendentes > 0) {
			return NIVEL_PENDENTE;
		}
		// Empty rather than null, so isComIndicador can call isEmpty and getIcone can switch on it
		// without a NullPointerException.
		return "";
	}

	/** Ícone correspondente ao {@link #getNivel()}. */
	public String getIcone() {
		switch (getNivel()) {
			case NIVEL_ERRO: return "pi-exclamation-triangle";
			case NIVEL_AVISO: return "pi-exclamation-circle";
			case NIVEL_PENDENTE: return "pi-clock";
			// Reached only for the empty nivel, giving no icon.
			default: return "";
		}
	}

	/** {@code true} quando há algo a exibir. */
	public boolean isComIndicador() {
		return !getNivel().isEmpty();
	}
}
