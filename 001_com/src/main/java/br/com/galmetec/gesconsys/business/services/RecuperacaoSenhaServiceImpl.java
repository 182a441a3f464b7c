package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.TipoCanalReset;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioResetToken;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.EnvioImediatoEmail;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioResetTokenDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.ResetTokenUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@Transactional(readOnly=true)
public class RecuperacaoSenhaServiceImpl implements RecuperacaoSenhaService {
	
	private Logger logger = LoggerFactory.getLogger(RecuperacaoSenhaServiceImpl.class);	
	
	//* Template do e-mail de recuperacao */
	private static final String TEMPLATE_EMAIL = "resetPassword.tpl"; 
	
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private SegurancaService segurancaService;
	
	@Autowired
	private UsuarioResetTokenDAO usuarioResetTokenDAO;
	
	@Autowired
	private LimiteIpRecuperacaoSenha limiteIpRecuperacaoSenha;
	
	//--------------------------------------------------------------------------------------
	// Obtem o EnvioImediatoEmail sob demanda (pode nao estar disponivel nesta instalacao).
	//--------------------------------------------------------------------------------------
	@Autowired
	private ObjectProvider<EnvioImediatoEmail> envioImediatoEmail;
	
	@Autowired
	private TransactionTemplate transactionTemplate;
	
	//* Cache do limite de pedidos por IP (evita re-consultar o valor de referencia a cada pedido) */
	private static final long CACHE_LIMITE_IP_MS = 60_000L;
	//* Limite padrao por IP por hora (espelha o default do tipo de referencia) */
	private volatile int limiteIpCacheado = (Integer) TipoRefCode.SEGURANCA_RESET_SENHA_LIMITE_IP_HORA.getDefaultValue();
	/**
	 * A timestamp of 0 makes the first call see an expired cache, so the limit is always read once
	 * before use.
	 */
	private volatile long limiteIpCacheadoEm = 0L;
	
	//--------------------------------------------------------------------------------------
	// Indica se a recuperacao de senha esta habilitada para a instalacao.
	//--------------------------------------------------------------------------------------
	@Override
	public boolean isRecuperacaoHabilitada() {
		// An unset value counts as enabled; only an explicit FALSE turns the feature off.
		Boolean habilitado = (Boolean) coreService.getRefValueByName(null, TipoRefCode.SEGURANCA_RESET_SENHA_HABILITADO);
		return !Boolean.FALSE.equals(habilitado);
	}
	//--------------------------------------------------------------------------------------------
	// Indica se a recuperacao de senha esta habilitada para uma empresa.
	//--------------------------------------------------------------------------------------------
	private boolean isRecuperacaoHabilitadaParaEmpresa(Integer idEmpresa) {
		// Same rule per company: only an explicit FALSE disables it.
		Boolean habilitado = (Boolean) coreService.getRefValueByName(idEmpresa,
				TipoRefCode.SEGURANCA_RESET_SENHA_HABILITADO_EMPRESA);
		return !Boolean.FALSE.equals(habilitado);
	}
	
	//--------------------------------------------------------------------------------------
	// Relaciona as empresas disponiveis para selecao.
	//--------------------------------------------------------------------------------------
	@Override
	public List<Empresa> findEmpresasParaSelecao() {
		return coreService.findEmpresas(null, null);
	}
	
	//--------------------------------------------------------------------------------------
	// Aplica o limite de pedidos por IP.
	//--------------------------------------------------------------------------------------
	@Override
	public boolean permitirSolicitacaoDoIp(String ipOrigem) {
		long agora = System.currentTimeMillis();
		// The limit is reread at most once every 60 000 ms. Two threads may both reload at the
		// same moment; both write values from the same source.
		if ((agora - this.limiteIpCacheadoEm) > RecuperacaoSenhaServiceImpl.CACHE_LIMITE_IP_MS) {
			try {
				Integer limite = (Integer) coreService.getRefValueByName(null,	TipoRefCode.SEGURANCA_RESET_SENHA_LIMITE_IP_HORA);
				//* Sem valor configurado, volta para o default do enum em vez
				//* de liberar os pedidos sem limite por IP.
				this.limiteIpCacheado = (limite != null)
						? limite
						: (Integer) TipoRefCode.SEGURANCA_RESET_SENHA_LIMITE_IP_HORA.getDefaultValue();
				this.limiteIpCacheadoEm = agora;
			}
			catch (Exception exc) {
				logger.warn("permitirSolicitacaoDoIp: falha ao ler o limite por IP ({}); usando o default do enum.", exc.getMessage());
				this.limiteIpCacheado = (Integer) TipoRefCode.SEGURANCA_RESET_SENHA_LIMITE_IP_HORA.getDefaultValue();
				this.limiteIpCacheadoEm = agora;
			}
		}
		return this.limiteIpRecuperacaoSenha.permitir(ipOrigem, this.limiteIpCacheado);
	}
	
	//--------------------------------------------------------------------------------------
	// Zera o cache do limite por IP (usado pelos testes).
	//--------------------------------------------------------------------------------------
	void invalidarCacheLimiteIpParaTeste() {
		// Zero forces the next permitirSolicitacaoDoIp call to reload the limit.
		this.limiteIpCacheadoEm = 0L;
	}
	
	//--------------------------------------------------------------------------------------
	// Dispara o processamento de forma assincrona, sem prender a chamada ao envio do e-mail.
	//--------------------------------------------------------------------------------------
	@Override
	@Async("recuperacaoSenhaExecutor")
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public void solicitarRecuperacao(String identificador, TipoCanalReset canal, String ipOrigem, Integer idEmpresaEscolhida) {
		// The caller returns before any of this runs and gets no result. A missing account, a
		// refusal and a success all look the same to it. Every failure is caught and only logged
		// inside executarSolicitacao.
		executarSolicitacao(identificador, canal, ipOrigem, idEmpresaEscolhida, false);
	}

	//--------------------------------------------------------------------------------------
	// Versao preferencial para o portal centralizado: a empresa so prevalece se o usuario
	// realmente pertencer a ela; caso contrario segue com a primeira empresa do usuario.
	//--------------------------------------------------------------------------------------
	@Override
	@Async("recuperacaoSenhaExecutor")
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public void solicitarRecuperacao(String identificador, TipoCanalReset canal, String ipOrigem,
			Integer idEmpresa, boolean empresaPreferencial) {
		executarSolicitacao(identificador, canal, ipOrigem, idEmpresa, empresaPreferencial);
	}

	private void executarSolicitacao(String identificador, TipoCanalReset canal, String ipOrigem,
			Integer idEmpresaEscolhida, boolean empresaPreferencial) {
		// These stay null until the account and the company are resolved. They are used only by
		// the catch log.
		Integer idUsuarioLog = null;
		Integer idEmpresaLog = null;
		try {
			if (!isRecuperacaoHabilitada()) {
				logger.warn("solicitarRecuperacao: recuperação de senha desabilitada para a instalação.");
				return;
			}
			if ((identificador == null) || identificador.trim().isEmpty()) {
				logger.warn("solicitarRecuperacao: identificador não informado.");
				return;
			}
			if (canal == null) {
				logger.warn("solicitarRecuperacao: canal não informado.");
				return;
			}

			//--------------------------------------------------------------------------------------------------------------------------
			// Resolucao da conta pelo identificador (login ou e-mail).
			//--------------------------------------------------------------------------------------------------------------------------
			Usuario usuario = resolverUsuario(identificador.trim());
			// The submitted identifier is never logged here.
			if (usuario == null) {
				//* Nao registra o e-mail/login informado; o IP do pedido fica no token, quando emitido.
				logger.warn("solicitarRecuperacao: nenhuma conta para o identificador informado (canal={}).", canal.getSigla());
				return;
			}
			idUsuarioLog = usuario.getId();

			UsuarioPerfil perfil = segurancaService.getExtensaoPerfilByUsuario(usuario.getId());
			if (perfil == null) {
				logger.warn("solicitarRecuperacao: usuário {} sem perfil de acesso.", usuario.getId());
				return;
			}
			if (perfil.isInativoFlag()) {
				logger.warn("solicitarRecuperacao: usuário {} está com acesso inativo.", usuario.getId());
				return;
			}
			//* Bloqueio desfazivel por e-mail nao impede a recuperacao;
			//* bloqueio administrativo continua barrando.
			if (perfil.isBloqueadoFlag() && !perfil.isBloqueadoDesfazivelPorEmailFlag()) {
				logger.warn("solicitarRecuperacao: usuário {} está com acesso bloqueado por decisão administrativa.", usuario.getId());
				return;
			}

			//-------------------------------------------------------------
			// Verifica os vinculos do usuario. Um usuario sem empresa vinculada nao pode
			// redefinir a senha.
			//-------------------------------------------------------------
			List<UsuarioEmpresa> empresas = segurancaService.findEmpresasByUsuario(usuario.getId());
			if ((empresas == null) || empresas.isEmpty()) {
				logger.warn("solicitarRecuperacao: usuário {} não possui nenhuma empresa vinculada.", usuario.getId());
				return;
			}

			//-------------------------------------------------------------
			// O caminho normal usa a empresa escolhida na tela. A opcao preferencial
			// serve ao portal: so o pertencimento autoriza usar esse contexto.
			//-------------------------------------------------------------
			Integer idEmpresa;
			if (idEmpresaEscolhida != null) {
				boolean vinculado = empresas.stream()
						.anyMatch(emp -> idEmpresaEscolhida.equals(emp.getId().getIdEmpresa()));
				// Without the preferential flag, a company the user does not belong to ends the
				// request. With the flag, the user's first company is used instead.
				if (!vinculado) {
					if (!empresaPreferencial) {
						logger.warn("solicitarRecuperacao: usuário {} não pertence à empresa {} escolhida na tela.",
								usuario.getId(), idEmpresaEscolhida);
						return;
					}
					logger.warn("solicitarRecuperacao: usuário {} não pertence à empresa {} preferida pelo portal; seguindo com a primeira empresa do usuário.",
							usuario.getId(), idEmpresaEscolhida);
					// Depends on the order returned by findEmpresasByUsuario. The same order
					// applies to the fallback when no company is chosen.
					idEmpresa = empresas.get(0).getId().getIdEmpresa();
				}
				else {
					idEmpresa = idEmpresaEscolhida;
				}
			} else {
				idEmpresa = empresas.get(0).getId().getIdEmpresa();
			}
			idEmpresaLog = idEmpresa;

			if (!isRecuperacaoHabilitadaParaEmpresa(idEmpresa)) {
				logger.warn("solicitarRecuperacao: empresa {} não aceita recuperação de senha.", idEmpresa);
				return;
			}

			// One instant is used for the hourly window, the invalidation, the creation date and
			// the expiration, so all of them agree.
			LocalDateTime agora = LocalDateTime.now();

			//---------------
			// Freio de abuso
			//---------------
			Integer limiteHora = (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.SEGURANCA_RESET_SENHA_LIMITE_HORA);
			// A null or non-positive value turns off the per-user cap. With a limit of 3 and 3
			// requests in the last hour, the fourth is refused.
			if ((limiteHora != null) && (limiteHora > 0)) {
				long pedidos = this.usuarioResetTokenDAO.countSolicitacoesDesde(usuario.getId(), agora.minusHours(1));
				if (pedidos >= limiteHora) {
					logger.warn("solicitarRecuperacao: usuário {} atingiu o limite de {} pedidos por hora.", usuario.getId(), limiteHora);
					return;
				}
			}

			//--------------------------------------------------------------------------
			// Resolve a URL do portal no canal - ausencia e erro de configuracao.
			//--------------------------------------------------------------------------
			String urlBase = (String) coreService.getRefValueByName(idEmpresa, canal.getRefCodeUrl());
			// Checked before any token is created, so no token is issued for a channel whose link
			// cannot be built.
			if ((urlBase == null) || urlBase.trim().isEmpty()) {
				logger.error("solicitarRecuperacao: {} não configurada para a empresa {}.", canal.getRefCodeUrl().getRefName(), idEmpresa);
				return;
			}
			urlBase = urlBase.trim();

			//--------------------------------------------------------------------------
			// Validade e token. A invalidacao dos tokens ativos e o INSERT do novo
			// rodam na mesma transacao. Sem validade configurada, usa 60 minutos.
			//--------------------------------------------------------------------------
			Integer validadeMinutosRaw = (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.SEGURANCA_RESET_SENHA_VALIDADE_MINUTOS);
			// Null, 0 or negative values fall back to 60. For example, 30 makes the link expire 30
			// minutes after agora.
			int validadeMinutos = (validadeMinutosRaw != null) && (validadeMinutosRaw > 0) ? validadeMinutosRaw : 60;

			// Only the hash is stored. The clear value exists only in memory and in the e-mailed
			// link.
			String tokenClaro = ResetTokenUtils.gerarToken();
			// Invalidating the old tokens and inserting the new one commit together through the
			// template, because the method itself runs without a transaction. If the save fails,
			// both roll back and the previous links stay valid. The commit happens before the
			// e-mail is built, so a failure in enviarEmail leaves a valid token whose link never
			// reached the user.
			this.transactionTemplate.executeWithoutResult(status -> {
				//-----------------------------------------------------------
				// Cada pedido novo torna invalidos os links anteriores.
				//-----------------------------------------------------------
				this.usuarioResetTokenDAO.invalidarTokensAtivos(usuario.getId(), agora);

				UsuarioResetToken token = new UsuarioResetToken();
				token.setIdEmpresa(idEmpresa);
				token.setIdUsuario(usuario.getId());
				token.setTokenHash(ResetTokenUtils.hash(tokenClaro));
				token.setDatCriacao(agora);
				token.setDatExpiracao(agora.plusMinutes(validadeMinutos));
				token.setCanal(canal.getSigla());
				token.setIpOrigem(ipOrigem);
				this.usuarioResetTokenDAO.save(token);
			});

			//--------------------------------------------
			// Monta e enfileira o e-mail com o link.
			//--------------------------------------------
			this.enviarEmail(idEmpresa, usuario, canal, urlBase, tokenClaro);

			logger.info("solicitarRecuperacao: link emitido para o usuário {} no canal {}.", usuario.getId(), canal.getSigla());
		}
		catch (Exception exc) {
			logger.error("Exc.solicitarRecuperacao (idUsuario={}, idEmpresa={}, canal={})", idUsuarioLog, idEmpresaLog, canal != null ? canal.getSigla() : null, exc);
		}
	}

	//--------------------------------------------------------------------------------------
	// Resolve o identificador do formulario: com "@" tenta primeiro pelo e-mail; sem conta
	// pelo e-mail (ou sem "@"), busca pelo login.
	//--------------------------------------------------------------------------------------
	private Usuario resolverUsuario(String identificador) {
		// An identifier with "@" tries the e-mail first and still falls back to the login, so
		// logins containing "@" keep working.
		if (identificador.contains("@")) {
			Usuario porEmail = this.segurancaService.getUsuarioByEmail(identificador);
			if (porEmail != null) {
				return porEmail;
			}
		}
		return this.segurancaService.getUsuarioEntidadeByLogin(identificador);
	}

	//--------------------------------------------------------------------------------------
	// Monta o link, renderiza o template e enfileira o e-mail, tentando o envio imediato
	// quando disponivel.
	//--------------------------------------------------------------------------------------
	private void enviarEmail(Integer idEmpresa, Usuario usuario, TipoCanalReset canal, String urlBase, String tokenClaro) {
		//--------------------------------------------------------------------------
		// Link = URL base sem a barra final + caminho do canal + token.
		//--------------------------------------------------------------------------
		StringBuilder link = new StringBuilder();
		// Only one trailing slash is removed. For example, "portal/" becomes "portal" before the
		// channel path and the token are appended.
		link.append(urlBase.endsWith("/") ? urlBase.substring(0, urlBase.length() - 1) : urlBase);
		link.append(canal.getPathRedefinicao()).append(tokenClaro);

		Map<String, Object> tplData = new HashMap<>();
		tplData.put("usuario", usuario);
		tplData.put("modulo", canal.getRotuloEmail());
		tplData.put("externalLink", link.toString());

		String conteudo = this.coreService.processTemplate(null, TEMPLATE_EMAIL, tplData);
		// The token is already committed at this point; only the e-mail is skipped.
		if ((conteudo == null) || conteudo.isBlank()) {
			//* Template ausente ou com falha: nada a enfileirar.
			logger.error("Template {} não pôde ser renderizado para a empresa {}; e-mail não enfileirado.", TEMPLATE_EMAIL, idEmpresa);
			return;
		}

		Email mail = new Email();
		mail.getId().setIdEmpresa(idEmpresa);
		mail.setAssunto(String.format("Recuperação de Senha - %s", canal.getRotuloEmail()));
		mail.setOrigem(canal.getOrigemEmail());
		mail.setDestinatarios(new ArrayList<>());
		mail.getDestinatarios().add(new EmailDestinatario(idEmpresa, usuario.getId(), TipoDestinatario.EMAIL_TO));
		//-----
		// O corpo (com o link) nao deve ficar em historico.
		//-----
		mail.setExpurgarCorpo(1);

		Integer idEmail = this.coreService.saveEmail(mail, conteudo);
		EnvioImediatoEmail envioImediato = this.envioImediatoEmail.getIfAvailable();
		// A null id means nothing was queued to send. Without an EnvioImediatoEmail bean, the
		// saved e-mail waits in the queue.
		if ((idEmail != null) && (envioImediato != null)) {
			envioImediato.enviarAgora(idEmpresa, idEmail);
		}
		//* Sem envio imediato disponivel, o e-mail segue apenas enfileirado.
	}

	//--------------------------------------------------------------------------------------
	// Valida o token e devolve o login da conta; null se o token nao for utilizavel ou se
	// o usuario nao existir mais.
	//--------------------------------------------------------------------------------------
	@Override
	public String validarToken(String tokenClaro) {
		// Only looks up the token; nothing is consumed here.
		UsuarioResetToken token = buscarTokenUtilizavel(tokenClaro);
		if (token == null) {
			return null;
		}
		Usuario usuario = this.segurancaService.getUsuarioById(token.getIdUsuario());
		if (usuario == null) {
			logger.warn("validarToken: token {} aponta para usuário inexistente {}.", token.getId(), token.getIdUsuario());
			return null;
		}
		return usuario.getLogin();
	}

	//--------------------------------------------------------------------------------------
	// Conclui a redefinicao da senha. O token so e consumido depois que a senha e gravada;
	// falhas de token ou da troca viram a mesma mensagem generica de link invalido.
	//--------------------------------------------------------------------------------------
	@Override
	@Transactional
	public void confirmarRedefinicao(String tokenClaro, String senha, String confirmacaoSenha, String ipUso) throws BusinessException {
		UsuarioResetToken token = buscarTokenUtilizavel(tokenClaro);
		if (token == null) {
			throw new BusinessException(MSG_LINK_INVALIDO);
		}
		Usuario usuario = this.segurancaService.getUsuarioById(token.getIdUsuario());
		if (usuario == null) {
			logger.warn("confirmarRedefinicao: token {} aponta para usuário inexistente {}.", token.getId(), token.getIdUsuario());
			throw new BusinessException(MSG_LINK_INVALIDO);
		}

		//-----
		// Validacoes do formulario: mensagens especificas, sem consumir o token.
		//-----
		if ((senha == null) || senha.isEmpty()) {
			throw new BusinessException("Informe a senha do usuário.");
		}
		// A null confirmation counts as a mismatch. The length check runs only after the two
		// values match.
		if ((confirmacaoSenha == null) || (!senha.equals(confirmacaoSenha))) {
			throw new BusinessException("A senha e a confirmação da senha não são iguais.");
		}
		if (senha.length() < 5) {
			throw new BusinessException(String.format("A senha deve ter no mínimo %d caracteres.", 5));
		}

		try {
			this.segurancaService.resetPasswordById(usuario.getId(), senha, confirmacaoSenha, ipUso);
		}
		catch (BusinessException bizExc) {
			//-----
			// Senha recusada: o motivo so vai para o log.
			//-----
			logger.warn("confirmarRedefinicao: redefinição recusada para o usuário {}: {}", usuario.getId(), bizExc.getMessage());
			// The specific reason stays in the log. The user sees the same message as for an
			// invalid link.
			throw new BusinessException(MSG_LINK_INVALIDO);
		}

		//-----
		// Consumo condicional: em requisicoes concorrentes so uma consome o token.
		//-----
		int consumidos = this.usuarioResetTokenDAO.marcarUso(token.getId(), LocalDateTime.now(), ipUso);
		if (consumidos == 0) {
			logger.warn("confirmarRedefinicao: token {} já havia sido consumido por outra requisição.", token.getId());
			throw new BusinessException(MSG_LINK_INVALIDO);
		}

		logger.info("confirmarRedefinicao: senha redefinida para o usuário {} (token {}, ip {}).", usuario.getId(), token.getId(), ipUso);
	}

	//--------------------------------------------------------------------------------------
	// Confirma o cadastro pendente pelo link; a senha e opcional.
	//--------------------------------------------------------------------------------------
	@Override
	@Transactional
	public void confirmarCadastro(String tokenClaro, String senha, String confirmacaoSenha, String ipUso) throws BusinessException {
		UsuarioResetToken token = buscarTokenUtilizavel(tokenClaro);
		if (token == null) {
			throw new BusinessException(MSG_LINK_INVALIDO);
		}
		Usuario usuario = this.segurancaService.getUsuarioById(token.getIdUsuario());
		if (usuario == null) {
			logger.warn("confirmarCadastro: token {} aponta para usuário inexistente {}.", token.getId(), token.getIdUsuario());
			throw new BusinessException(MSG_LINK_INVALIDO);
		}

		//-----
		// Confirma o cadastro antes de tratar a senha.
		//-----
		try {
			// The registration is confirmed first. A refused confirmation stops the flow before
			// any password change.
			this.segurancaService.confirmarCadastroPendente(usuario.getId(), ipUso);
		}
		catch (BusinessException bizExc) {
			logger.warn("confirmarCadastro: confirmação recusada para o usuário {}: {}", usuario.getId(), bizExc.getMessage());
			throw new BusinessException(MSG_LINK_INVALIDO);
		}

		//-----
		// Senha opcional: so e definida quando informada.
		//-----
		if ((senha != null) && !senha.isEmpty()) {
			try {
				this.segurancaService.resetPasswordById(usuario.getId(), senha, confirmacaoSenha, ipUso);
			}
			catch (BusinessException bizExc) {
				logger.warn("confirmarCadastro: definição de senha recusada para o usuário {}: {}",usuario.getId(), bizExc.getMessage());
				throw new BusinessException(MSG_LINK_INVALIDO);
			}
		}

		//-----
		// Consumo condicional, como na redefinicao.
		//-----
		int consumidos = this.usuarioResetTokenDAO.marcarUso(token.getId(), LocalDateTime.now(), ipUso);
		if (consumidos == 0) {
			logger.warn("confirmarCadastro: token {} já havia sido consumido por outra requisição.", token.getId());
			throw new BusinessException(MSG_LINK_INVALIDO);
		}
		logger.info("confirmarCadastro: cadastro confirmado para o usuário {} (token {}, ip {}, senha {}).", usuario.getId(), token.getId(), ipUso, (senha != null) && !senha.isEmpty() ? "definida" : "mantida");
	}

	//--------------------------------------------------------------------------------------
	// Localiza o token pelo hash do claro recebido e confirma que ainda e utilizavel (nao
	// usado, nao expirado, nao invalidado). O motivo da recusa so chega aos logs.
	//--------------------------------------------------------------------------------------
	private UsuarioResetToken buscarTokenUtilizavel(String tokenClaro) {
		// A null hash ends the lookup without querying the DAO.
		String tokenHash = ResetTokenUtils.hash(tokenClaro);
		if (tokenHash == null) {
			return null;
		}
		UsuarioResetToken token = this.usuarioResetTokenDAO.getByHash(tokenHash);
		if (token == null) {
			logger.warn("Token de recuperação não encontrado (link nunca emitido ou adulterado).");
			return null;
		}
		// The log takes a second reading of the clock, so its "expirado" value can differ slightly
		// from the check.
		if (!token.isUtilizavel(LocalDateTime.now())) {
			logger.warn("Token de recuperação {} não é mais utilizável (usado={}, expirado={}, invalidado={}).", token.getId(), token.isUsado(), token.isExpirado(LocalDateTime.now()), token.isInvalidado());
			return null;
		}
		return token;
	}
	
}
