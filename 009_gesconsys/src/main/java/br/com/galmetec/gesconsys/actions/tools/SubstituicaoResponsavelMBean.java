/*
 * Backs the batch screen that hands every in-progress record of one user (origem) over to another
 * user (destino) within the logged-in company. init checks the permission, clears the form and
 * fills both user lists. gerarPrevia then asks SubstituicaoResponsavelService.previa for the
 * counts that would change and marks the preview as generated. isPodeConfirmar gates the confirm
 * action on a non-empty preview and a different destination. confirmar calls substituir with the
 * executing user, reports the returned counts and clears all state for the next run. Being
 * view-scoped, the selections, preview and lists persist across the requests of one view.
 */
package br.com.galmetec.gesconsys.actions.tools;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.SubstituicaoResponsavelResumoVO;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.business.services.SubstituicaoResponsavelService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * SubstituicaoResponsavelMBean
 * Managed Bean da funcionalidade de Substituicao de Responsaveis em Lote
 **/
@Component("substituicaoResponsavelMBean")
@ViewScoped
public class SubstituicaoResponsavelMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(SubstituicaoResponsavelMBean.class);

	/** Permissao exigida para acessar a funcionalidade */
	private static final String PERMISSAO = "OBRIGACAO_SUBSTITUICAO_RESPONSAVEIS_LOTE";

	/**
	 * Supplies the logged-in company and user. carregarUsuarios, gerarPrevia and confirmar each
	 * read the company id from it at call time instead of caching it.
	 */
	@Autowired
	private CoreMBean coreMBean;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private SubstituicaoResponsavelService substituicaoResponsavelService;

	/**
	 * Both hold the key of the KeyValue chosen in the view, and null means nothing is selected.
	 * confirmar and isPodeConfirmar compare them with equals, so boxed ids with the same number
	 * count as the same user.
	 */
	private Integer idResponsavelOrigem;
	private Integer idResponsavelDestino;

	/** Usuarios elegiveis (de destino) */
	private List<KeyValue> usuarios;
	/** Usuarios de origem */
	private List<KeyValue> usuariosOrigem;

	/** Resultado da previa (quantidades de registros que serao afetados) */
	private SubstituicaoResponsavelResumoVO resumo;
	/** Indica se a previa ja foi gerada para o responsavel de origem selecionado */
	private boolean previaGerada;

	public SubstituicaoResponsavelMBean() {
		super();
	}

	public void init() {
		logger.debug("init substituicaoResponsavel...");
		// When authorization fails the method returns before the reset, so fields keep their
		// previous values and the lists stay null on a fresh bean.
		if (!hasAuthorization(this.coreMBean, PERMISSAO, true))
			return;

		idResponsavelOrigem = null;
		idResponsavelDestino = null;
		resumo = null;
		previaGerada = false;
		carregarUsuarios();
	}

	private void carregarUsuarios() {
		// Both lists are replaced with empty ones before any service call, so a failure leaves the
		// view with empty lists rather than null ones. If the first load succeeds and the second
		// throws, usuariosOrigem is filled while usuarios stays empty.
		usuarios = new ArrayList<>();
		usuariosOrigem = new ArrayList<>();
		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			// origem: sem filtro de situacao
			usuariosOrigem = carregarUsuarios(idEmpresa, null);
			// destino: filtro de inativos desligado
			usuarios = carregarUsuarios(idEmpresa, false);
		} catch (Exception exc) {
			logger.error("Erro carregando usuários", exc);
			addErrorMessage("growl", "Erro", "Não foi possível carregar a lista de usuários.");
		}
	}

	/**
	 * Turns the company's user links into (user id, name) pairs. The inativos flag is passed
	 * straight to findUsuariosByEmpresa together with three nulls.
	 */
	private List<KeyValue> carregarUsuarios(Integer idEmpresa, Boolean inativos) {
		ArrayList<KeyValue> lista = new ArrayList<>();
		List<UsuarioEmpresa> usuariosDB = segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, inativos);
		for (UsuarioEmpresa usrEmp : usuariosDB) {
			Usuario usuario = usrEmp.getUsuario();
			// Links with no Usuario are dropped, so the result can be shorter than usuariosDB.
			if (usuario != null)
				lista.add(new KeyValue(usuario.getId(), usuario.getNome()));
		}
		// ordena por nome (ignorando caixa alta/baixa)
		lista.sort(Comparator.comparing(kv -> kv.getValue() == null ? "" : kv.getValue().toLowerCase()));
		// The list comes back sorted case-insensitively with null names treated as empty strings,
		// so they sort first; for example [null, "bruno", "Ana"] becomes null, "Ana", "bruno".
		return lista;
	}

	/** Calcula os registros que serao atualizados para o responsavel de origem */
	public void gerarPrevia() {
		logger.debug("gerarPrevia...");
		// Clearing first means any early return or exception leaves previaGerada false and resumo
		// null, which keeps isPodeConfirmar false.
		previaGerada = false;
		resumo = null;

		if (idResponsavelOrigem == null) {
			addErrorMessage("growl", "Atenção", "Selecione o responsável de origem.");
			return;
		}

		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			resumo = substituicaoResponsavelService.previa(idEmpresa, idResponsavelOrigem);
			// The flag is set only after previa returns, so a failed call never marks a preview as
			// generated.
			previaGerada = true;
			// An empty result still counts as a generated preview. The info message explains it,
			// and isPodeConfirmar stays false because resumo.isVazio() is true.
			if (resumo.isVazio())
				addInfoMessage("growl", "Nada a substituir", "O usuário selecionado não é responsável por nenhum registro em andamento nesta empresa.");
		} catch (Exception exc) {
			logger.error("Erro gerando prévia da substituição", exc);
			addErrorMessage("growl", "Erro", "Não foi possível calcular a prévia da substituição.");
		}
	}

	/** Executa a substituicao em lote */
	public void confirmar() {
		logger.debug("confirmar substituição...");
		// These selection checks run before any service call. For example origem 5 with destino 5
		// only produces a message, and nothing is changed.
		if (idResponsavelOrigem == null || idResponsavelDestino == null) {
			addErrorMessage("growl", "Atenção", "Selecione o responsável de origem e o de destino.");
			return;
		}
		if (idResponsavelOrigem.equals(idResponsavelDestino)) {
			addErrorMessage("growl", "Atenção", "O responsável de origem e o de destino devem ser diferentes.");
			return;
		}

		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			// The logged-in user's id is passed to substituir as the user who ran the batch.
			Integer idUsuarioExec = coreMBean.getUsuario().getId();
			SubstituicaoResponsavelResumoVO resultado = substituicaoResponsavelService.substituir(
					idEmpresa, idResponsavelOrigem, idResponsavelDestino, idUsuarioExec);

			// The counts come from the result returned by substituir, not from the stored preview.
			addInfoMessage("growl", "Substituição concluída",
					String.format("Correspondências: %d | Obrigações (padrão): %d | Lançamentos: %d.",
							resultado.getQtdCorrespondencias(),
							resultado.getQtdObrigacoesCabecalho(),
							resultado.getQtdLancamentos()));

			// reseta o estado para uma nova operacao
			idResponsavelOrigem = null;
			idResponsavelDestino = null;
			resumo = null;
			previaGerada = false;
		} catch (BusinessException bizExc) {
			// Business rule violations are logged at warn level without a stack trace, and the
			// exception itself is handed to addErrorMessage. Any other exception gets a generic
			// message.
			logger.warn("Substituição inválida: {}", bizExc.getMessage());
			addErrorMessage("growl", "Não foi possível substituir", bizExc);
		} catch (Exception exc) {
			logger.error("Erro executando substituição em lote", exc);
			addErrorMessage("growl", "Erro", "Ocorreu um erro ao executar a substituição.");
		}
	}

	/** Indica se o botao de confirmacao deve estar disponivel */
	public boolean isPodeConfirmar() {
		// For example, with a generated preview of 3 records and origem 7: destino null gives
		// false, destino 7 gives false, and destino 9 gives true.
		return previaGerada && resumo != null && !resumo.isVazio()
				&& idResponsavelDestino != null && !idResponsavelDestino.equals(idResponsavelOrigem);
	}

	/** Limpa a previa */
	public void resetPrevia() {
		// Discards only the preview and leaves both selected ids untouched.
		previaGerada = false;
		resumo = null;
	}

	/** Mensagem para o dialog de confirmacao */
	public String getMensagemConfirmacao() {
		// Without a preview the dialog shows a generic warning. Otherwise getTotal is shown next
		// to the three per-kind counts, e.g. "Serão substituídos 10 registro(s)..." for a total of
		// 10.
		if (resumo == null)
			return "Confirma a substituição em lote? Esta ação não pode ser desfeita.";
		return String.format("Serão substituídos %d registro(s) em andamento (Correspondências: %d, Obrigações/padrão: %d, Lançamentos: %d). Esta ação não pode ser desfeita. Deseja continuar?",
				resumo.getTotal(), resumo.getQtdCorrespondencias(), resumo.getQtdObrigacoesCabecalho(), resumo.getQtdLancamentos());
	}

	public Integer getIdResponsavelOrigem() {
		return idResponsavelOrigem;
	}

	public void setIdResponsavelOrigem(Integer idResponsavelOrigem) {
		this.idResponsavelOrigem = idResponsavelOrigem;
	}

	public Integer getIdResponsavelDestino() {
		return idResponsavelDestino;
	}

	public void setIdResponsavelDestino(Integer idResponsavelDestino) {
		this.idResponsavelDestino = idResponsavelDestino;
	}

	public List<KeyValue> getUsuariosOrigem() {
		return usuariosOrigem;
	}

	public List<KeyValue> getUsuarios() {
		return usuarios;
	}

	public SubstituicaoResponsavelResumoVO getResumo() {
		return resumo;
	}

	public boolean isPreviaGerada() {
		return previaGerada;
	}
}
