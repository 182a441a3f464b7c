package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.TipoCanalReset;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.util.List;

/**
 * Token-based operations take the token in clear text. Validation failures are reported as
 * BusinessException, or as null from validarToken.
 */
public interface RecuperacaoSenhaService {

	/** Mensagem única devolvida na solicitação — não confirma existência de conta. */
	String MSG_GENERICA_SOLICITACAO = "Se houver uma conta associada, enviaremos um e-mail com as "
			+ "instruções para redefinição de senha. Se não receber em alguns minutos, verifique a caixa de "
			+ "spam ou procure o administrador do sistema.";

	/**
	 * Fixed text for any token that can no longer be used. The same message is shown whatever the
	 * reason, so a user who follows an old link can start a new request.
	 */
	String MSG_LINK_INVALIDO = "Este link não é mais válido. Solicite uma nova recuperação de senha.";

	/** Indica se a recuperação de senha está habilitada. */
	boolean isRecuperacaoHabilitada();

	/**
	 * Indica se o IP ainda está dentro do limite de solicitações.
	 */
	boolean permitirSolicitacaoDoIp(String ipOrigem);

	/**
	 * Solicita recuperação de senha.
	 *
	 * @param login login do usuário
	 * @param canal canal a ser utilizado
	 * @param contato contato a ser utilizado
	 * @param idEmpresa empresa do usuário
	 */
	void solicitarRecuperacao(String login, TipoCanalReset canal, String contato, Integer idEmpresa);

	/**
	 * Solicita recuperação de senha.
	 *
	 * @param login      login do usuário
	 * @param canal      canal a ser utilizado
	 * @param contato    contato a ser utilizado
	 * @param idEmpresa  empresa do usuário
	 * @param eAutomatico indica se a solicitação é automática
	 */
	void solicitarRecuperacao(String login, TipoCanalReset canal, String contato, Integer idEmpresa,
			boolean eAutomatico);

	/**
	 * Empresas disponíveis para seleção.
	 */
	List<Empresa> findEmpresasParaSelecao();

	/**
	 * Verifica se um token ainda pode ser utilizado.
	 *
	 * @return finalidade do token ou {@code null} se inválido.
	 */
	String validarToken(String tokenClaro);

	/**
	 * Confirma o cadastro de novo usuário, definindo sua senha a partir do token.
	 */
	void confirmarCadastro(String tokenClaro, String novaSenha, String confirmacaoSenha,
			String origemSolicitacao) throws BusinessException;

	/**
	 * Redefine a senha a partir do token.
	 *
	 * @throws BusinessException quando o token ou a nova senha não forem aceitos.
	 */
	void confirmarRedefinicao(String tokenClaro, String novaSenha, String confirmacaoSenha, String origemSolicitacao)
			throws BusinessException;
}
