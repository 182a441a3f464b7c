/*
 * Catalogue of auditable events, each pairing a numeric code with an audit category from
 * TipoAuditoria, in bands for login and system events, then the PLEITO, HISTORICO, ARQUIVO,
 * CARACTERISTICA, CORRESPONDENCIA, DEMANDA, OBRIGACAO, SOLICITACAO and NOTIFICACAO actions, then
 * EXCLUIR events numbered from 5001 upward. getCode and getTipo expose the pair for each constant.
 * The static getTipoEventoDesc goes the other way, turning a raw code back into a Portuguese label
 * by comparing it with the constants' codes. Codes leave gaps and do not follow declaration order,
 * so ordinal() cannot stand in for the code.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

public enum TipoEventoAuditoria {
	EVENTO_LOGIN(1, TipoAuditoria.INFRAESTRUTURA),
	EVENTO_LOGIN_INVALIDO(2, TipoAuditoria.INFRAESTRUTURA),
	EVENTO_PROCESSO_SYS(3, TipoAuditoria.INFRAESTRUTURA),
	EVENTO_SCRIPT_EXTERNO(4, TipoAuditoria.INFRAESTRUTURA),
	EVENTO_REGRA_NEGOCIO(5, TipoAuditoria.REGRA_NEGOCIO),
	EVENTO_LOGOUT(6, TipoAuditoria.INFRAESTRUTURA),
	
	PLEITO_MODIFICAR(10, TipoAuditoria.REGRA_NEGOCIO),
	PLEITO_INCLUIR(11, TipoAuditoria.REGRA_NEGOCIO),
	PLEITO_REMOVER(12, TipoAuditoria.REGRA_NEGOCIO),
	PLEITO_BRIDGE_ATUALIZAR(13, TipoAuditoria.REGRA_NEGOCIO),
	PLEITO_VALOR_APROVADO_INCLUIR(14, TipoAuditoria.REGRA_NEGOCIO),
	PLEITO_VALOR_APROVADO_MODIFICAR(15, TipoAuditoria.REGRA_NEGOCIO),
	HISTORICO_INCLUIR(16, TipoAuditoria.REGRA_NEGOCIO),
	HISTORICO_MODIFICAR(17, TipoAuditoria.REGRA_NEGOCIO),
	HISTORICO_REMOVER(18, TipoAuditoria.REGRA_NEGOCIO),
	ARQUIVO_INCLUIR(19, TipoAuditoria.REGRA_NEGOCIO),
	ARQUIVO_MODIFICAR(20, TipoAuditoria.REGRA_NEGOCIO),
	ARQUIVO_REMOVER(21, TipoAuditoria.REGRA_NEGOCIO),
	CARACTERISTICA_REMOVER(22, TipoAuditoria.REGRA_NEGOCIO),
	CARACTERISTICA_INCLUIR(23, TipoAuditoria.REGRA_NEGOCIO),
	CARACTERISTICA_MODIFICAR(24, TipoAuditoria.REGRA_NEGOCIO),
	CORRESPONDENCIA_REMOVER(25, TipoAuditoria.REGRA_NEGOCIO),
	CORRESPONDENCIA_CRIAR(26, TipoAuditoria.REGRA_NEGOCIO),
	CORRESPONDENCIA_MODIFICAR(27, TipoAuditoria.REGRA_NEGOCIO),
	CORRESPONDENCIA_APROVAR(28, TipoAuditoria.REGRA_NEGOCIO),
	CORRESPONDENCIA_REPROVAR(29, TipoAuditoria.REGRA_NEGOCIO),
	CORRESPONDENCIA_PROTOCOLAR(30, TipoAuditoria.REGRA_NEGOCIO),
	CORRESPONDENCIA_ENCERRAR(31, TipoAuditoria.REGRA_NEGOCIO),
	CORRESPONDENCIA_REABRIR(32, TipoAuditoria.REGRA_NEGOCIO),
	CORRESPONDENCIA_REVISAR(33, TipoAuditoria.REGRA_NEGOCIO),
	DEMANDA_REMOVER(34, TipoAuditoria.REGRA_NEGOCIO),
	DEMANDA_INCLUIR(35, TipoAuditoria.REGRA_NEGOCIO),
	DEMANDA_MODIFICAR(36, TipoAuditoria.REGRA_NEGOCIO),
	DEMANDA_HISTORICO_REMOVER(37, TipoAuditoria.REGRA_NEGOCIO),
	DEMANDA_HISTORICO_INCLUIR(38, TipoAuditoria.REGRA_NEGOCIO),
	DEMANDA_HISTORICO_INCLUSAO_ANEXO(39, TipoAuditoria.REGRA_NEGOCIO),
	DEMANDA_HISTORICO_MODIFICAR(40, TipoAuditoria.REGRA_NEGOCIO),
	/**
	 * Code 44 is declared ahead of 41 to 43, so ordinal order and code order differ at this point.
	 */
	DEMANDA_TERCEIROS_ENVIAR(44, TipoAuditoria.REGRA_NEGOCIO),
	OBRIGACAO_REMOVER(41, TipoAuditoria.REGRA_NEGOCIO),
	OBRIGACAO_CRIAR(42, TipoAuditoria.REGRA_NEGOCIO),
	OBRIGACAO_MODIFICAR(43, TipoAuditoria.REGRA_NEGOCIO),
	SOLICITACAO_ABRIR(51, TipoAuditoria.REGRA_NEGOCIO),
	NOTIFICACAO_CRIAR(61, TipoAuditoria.REGRA_NEGOCIO),
	NOTIFICACAO_MODIFICAR(62, TipoAuditoria.REGRA_NEGOCIO),
	NOTIFICACAO_ENCERRAR(63, TipoAuditoria.REGRA_NEGOCIO),
	NOTIFICACAO_REABRIR(64, TipoAuditoria.REGRA_NEGOCIO),
	
	RAC_EXCLUIR(5001, TipoAuditoria.REGRA_NEGOCIO),
	INSPECAO_AMBIENTAL_EXCLUIR(5002, TipoAuditoria.REGRA_NEGOCIO),
	CHECKLIST_EXCLUIR(5003, TipoAuditoria.REGRA_NEGOCIO),
	
	SIGACO_EXCLUIR(6001, TipoAuditoria.REGRA_NEGOCIO),
	
	ENSAIO_EXCLUIR(8001, TipoAuditoria.REGRA_NEGOCIO),

	PROJETO_EXCLUIR(8051, TipoAuditoria.REGRA_NEGOCIO),
	;

	/**
	 * Numeric identifier of the event; no two constants share a value, but the values jump between
	 * bands, for example from 64 to 5001.
	 */
	private Integer code;
	/**
	 * Category of the event, exposed only through getTipo as the character that TipoAuditoria
	 * supplies.
	 */
	private TipoAuditoria tipo;

	TipoEventoAuditoria(Integer code, TipoAuditoria tipo) {
		this.code = code;
		this.tipo = tipo;
	}

	public Integer getCode() {
		return code;
	}

	/**
	 * Returns the category's character form rather than the TipoAuditoria constant itself,
	 * delegating to TipoAuditoria.getTipo.
	 */
	public Character getTipo() {
		return tipo.getTipo();
	}

	/**
	 * Finds a display label by testing the code against one constant after another, and the first
	 * match wins. Integer.equals compares by value, so a boxed code such as 5001 still matches
	 * outside the Integer cache. A null argument throws NullPointerException at the first
	 * comparison.
	 */
	public static String getTipoEventoDesc(Integer code) {
		if (code.equals(EVENTO_LOGIN.getCode())) {
			return "Login efetuado";
		} else if (code.equals(EVENTO_LOGIN_INVALIDO.getCode())) {
			return "Login inválido";
		} else if (code.equals(EVENTO_PROCESSO_SYS.getCode())) {
			return "Processo de Sistema";
		} else if (code.equals(EVENTO_SCRIPT_EXTERNO.getCode())) {
			return "Evento Script Externo";
		} else if (code.equals(EVENTO_REGRA_NEGOCIO.getCode())) {
			return "Evento Regra de Negócio";
		} else if (code.equals(EVENTO_LOGOUT.getCode())) {
			return "Logout usuário";
		} else if (code.equals(PLEITO_MODIFICAR.getCode())) {
			return "Modificar Pleito";
		} else if (code.equals(PLEITO_INCLUIR.getCode())) {
			return "Incluir Pleito";
		} else if (code.equals(PLEITO_REMOVER.getCode())) {
			return "Remover Pleito";
		} else if (code.equals(PLEITO_BRIDGE_ATUALIZAR.getCode())) {
			return "Atualizar Pleito Bridge";
		} else if (code.equals(PLEITO_VALOR_APROVADO_INCLUIR.getCode())) {
			return "Incluir Pleito valor aprovado";
		} else if (code.equals(PLEITO_VALOR_APROVADO_MODIFICAR.getCode())) {
			return "Modificar Pleito valor aprovado";
		} else if (code.equals(HISTORICO_INCLUIR.getCode())) {
			return "Incluir Histórico Pleito";
		} else if (code.equals(HISTORICO_MODIFICAR.getCode())) {
			return "Modificar Histórico Pleito";
		} else if (code.equals(HISTORICO_REMOVER.getCode())) {
			return "Remover Histórico Pleito";
		} else if (code.equals(ARQUIVO_INCLUIR.getCode())) {
			return "Incluir Arquivo";
		} else if (code.equals(ARQUIVO_MODIFICAR.getCode())) {
			return "Modificar Arquivo";
		} else if (code.equals(ARQUIVO_REMOVER.getCode())) {
			return "Remover Arquivo";
		} else if (code.equals(CARACTERISTICA_REMOVER.getCode())) {
			return "Remover Característica";
		} else if (code.equals(CARACTERISTICA_INCLUIR.getCode())) {
			return "Incluir Característica";
		} else if (code.equals(CARACTERISTICA_MODIFICAR.getCode())) {
			return "Modificar Característica";
		} else if (code.equals(CORRESPONDENCIA_REMOVER.getCode())) {
			return "Remover Correspondência";
		} else if (code.equals(CORRESPONDENCIA_CRIAR.getCode())) {
			return "Incluir Correspondência";
		} else if (code.equals(CORRESPONDENCIA_MODIFICAR.getCode())) {
			return "Modificar Correspondência";
		} else if (code.equals(CORRESPONDENCIA_APROVAR.getCode())) {
			return "Aprovar Correspondência";
		} else if (code.equals(CORRESPONDENCIA_REPROVAR.getCode())) {
			return "Reprovar Correspondência";
		} else if (code.equals(CORRESPONDENCIA_PROTOCOLAR.getCode())) {
			return "Protocolar Correspondência";
		} else if (code.equals(CORRESPONDENCIA_ENCERRAR.getCode())) {
			return "Encerrar Correspondência";
		} else if (code.equals(CORRESPONDENCIA_REABRIR.getCode())) {
			return "Reabrir Correspondência";
		} else if (code.equals(CORRESPONDENCIA_REVISAR.getCode())) {
			return "Revisar Correspondência";
		} else if (code.equals(DEMANDA_REMOVER.getCode())) {
			return "Remover Demanda";
		} else if (code.equals(SOLICITACAO_ABRIR.getCode())) {
			return "Criar Solicitação";
		}
		
		// Reached by any code without a label: only 1 to 6, 10 to 34 and 51 have one. For example,
		// 35 (DEMANDA_INCLUIR) or 5001 (RAC_EXCLUIR) returns null here, so callers must handle
		// null.
		return null;
	}

}
