package br.com.galmetec.gesconsys.actions.core;

import br.com.galmetec.gesconsys.beans.core.novidade.NovidadesUsuarioVO;
import br.com.galmetec.gesconsys.beans.core.novidade.ReleaseNote;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.services.NovidadesService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.SessionScope;

/**
 * Controla a exibição do aviso de novidades.
 */
@Component("novidadesMBean")
@SessionScope
public class NovidadesMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(NovidadesMBean.class);

	@Autowired
	private NovidadesService novidadesService;
	private Usuario usuario;
	private NovidadesUsuarioVO novidades = new NovidadesUsuarioVO();
	private List<ReleaseNote> historico = new ArrayList<>();
	private List<ReleaseNote> notasExibidas = new ArrayList<>();
	private boolean exibindoHistorico;
	private boolean avisoDispensado;

	/**
	 * Apura as novidades pendentes de visualização e inicia a exibição no login.
	 *
	 * @param usuario usuário recém-autenticado
	 */
	public void initLogin(Usuario usuario) {
		try {
			// The user is kept even if the lookup below fails, so marcarComoVisto still has a user
			// to record.
			this.usuario = usuario;
			this.novidades = novidadesService.apuraNovidadesPendentes(usuario);
			this.notasExibidas = novidades.getNotas();
			this.avisoDispensado = false;
			this.exibindoHistorico = false;
		} catch (RuntimeException runExc) {
			logger.error("Falha ao apurar as novidades da versão.", runExc);
			this.novidades = new NovidadesUsuarioVO();
			this.notasExibidas = new ArrayList<>();
		}
	}

	/**
	 * Indica se o aviso deve ser exibido ao usuário.
	 *
	 * @return verdadeiro quando há novidades a exibir
	 */
	public boolean isExibirAviso() {
		// The notice shows only while there are pending notes and the user has not closed it in
		// this session.
		return novidades != null && novidades.isExibirAviso() && !avisoDispensado;
	}

	/**
	 * Trata o fechamento do painel, encerrando também o histórico aberto.
	 */
	public void aoFechar() {
		// Closing while the history is open first goes back to the pending notes. fecharHistorico
		// marks them as seen only if the notice is still pending.
		if (exibindoHistorico) {
			fecharHistorico();
			return;
		}
		marcarComoVisto();
	}

	/**
	 * Marca as novidades pendentes como visualizadas.
	 */
	public void marcarComoVisto() {
		// The flag is set before the service call, so the notice is hidden even when recording the
		// view fails. That failure is only logged.
		this.avisoDispensado = true;
		try {
			novidadesService.registraVisualizacao(usuario);
		} catch (RuntimeException runExc) {
			logger.error("Falha ao registrar a visualização das novidades.", runExc);
		}
	}

	/**
	 * Exibe o histórico completo de novidades sem alterar o controle de pendências.
	 */
	public void abrirHistorico() {
		// The history is loaded once per session and reused. An empty result is fetched again on
		// every open.
		if (historico.isEmpty()) {
			historico = novidadesService.findHistorico();
		}
		notasExibidas = historico;
		exibindoHistorico = true;
	}

	/**
	 * Retorna para a exibição das novidades pendentes, marcando-as como vistas caso ainda não tenham sido.
	 */
	public void fecharHistorico() {
		exibindoHistorico = false;
		notasExibidas = novidades != null ? novidades.getNotas() : new ArrayList<>();
		if (isExibirAviso()) {
			marcarComoVisto();
		}
	}

	/**
	 * Título exibido no painel conforme o modo atual.
	 *
	 * @return título da seção de novidades
	 */
	public String getTitulo() {
		return exibindoHistorico ? "Novidades das versões" : "O que há de novo";
	}

	/**
	 * Quantidade de atualizações pendentes para exibição ao usuário.
	 *
	 * @return número de notas pendentes
	 */
	public int getQtdePendentes() {
		// This counts the pending notes, not the displayed ones, so the number stays the same
		// while the history is open.
		return novidades != null ? novidades.getNotas().size() : 0;
	}

	/**
	 * Indica se não há nenhuma nota a ser exibida no momento.
	 *
	 * @return verdadeiro quando não há notas a exibir
	 */
	public boolean isSemConteudo() {
		return notasExibidas == null || notasExibidas.isEmpty();
	}

	public NovidadesUsuarioVO getNovidades() {
		return novidades;
	}

	public List<ReleaseNote> getNotasExibidas() {
		return notasExibidas;
	}

	public boolean isExibindoHistorico() {
		return exibindoHistorico;
	}
}
