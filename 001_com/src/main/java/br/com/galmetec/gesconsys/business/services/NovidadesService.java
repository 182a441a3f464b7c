package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.novidade.NovidadesUsuarioVO;
import br.com.galmetec.gesconsys.beans.core.novidade.ReleaseNote;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import java.util.List;

/**
 * Serviço que apura novidades pendentes no release notes e controla a visualização pelo usuário
 * autenticado.
 */
public interface NovidadesService {

	/**
	 * Faz a apuração das novidades pendentes para o usuário informado.
	 * <p>
	 * Se for o primeiro login, marca a novidade mais recente como vista e retorna sem notas. A partir do segundo
	 * acesso, retorna as novidades posteriores à última lida e, caso nenhuma seja relevante, grava a data da mais
	 * recente como vista para que o aviso não seja emitido a cada login.
	 * 
	 * @param usuario
	 *            o usuário autenticado
	 * @return as novidades pendentes, se for o caso
	 */
	NovidadesUsuarioVO apuraNovidadesPendentes(Usuario usuario);

	/**
	 * Registra que o usuário visualizou o histórico de novidades, gravando a mais recente como vista independente do
	 * conteúdo que recebeu ao fazer login.
	 * 
	 * @param usuario
	 *            o usuário autenticado
	 */
	void registraVisualizacao(Usuario usuario);

	/**
	 * @return todo o histórico de release notes
	 */
	List<ReleaseNote> findHistorico();

}
