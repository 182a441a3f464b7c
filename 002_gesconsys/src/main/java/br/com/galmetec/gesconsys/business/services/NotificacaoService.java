package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoHistorico;
import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoPlanoAcao;
import br.com.galmetec.gesconsys.beans.notificacao.ResumoGeralTroVO;
import br.com.galmetec.gesconsys.beans.notificacao.ResumoNotificacaoVO;
import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoClasse;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoGrupo;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoNivel;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoPK;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatus;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatusProcesso;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoSubClasse;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoAnexo;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoRodovia;
import br.com.galmetec.gesconsys.beans.shared.TipoDoctoClasseNotificacao;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * Classe responsável por encapsular a lógica de negócio para o processamento de Notificações
 * 
 */
public interface NotificacaoService {

	/**
	 * Realiza consulta de notificações a partir dos filtros informados
	 * @param idsNivel List<Integer> - Ids dos níveis filtrados
	 * @param txtOS String - Texto para filtro de Objeto ou Serviço
	 * @param idsClasse List<Integer> - Ids das classes filtradas
	 * @return List<Notificacao> - Lista de notificações de acordo com o filtro
	 */
	List<Notificacao> findNotificacoes(List<Integer> idsNivel, String txtOS, List<Integer> idsClasse, 
			String idFiscal, List<Integer> idsRodovia, LocalDate txtDataDe, LocalDate txtDataAte, Integer idTipoObs, String numNotificacaoMsgID, 
			List<Integer> idsSubClasse, Integer idTipoETipoItem, String codItem, List<Integer> idsArea, Integer idItBuEmpresaResp,
			String txtPedidoAviso, Integer index, List<Integer> idsResponsabilidade, Integer length, Integer draw);

	/**
	* Realiza consulta do objeto Notificacao de acordo com o id informado 
	* @param idNotificacao Integer  - Id da notificação a ser consultada
	* @return Notificacao - Objeto com os dados pertinentes
	*/
	Notificacao getNotificacaoById(Integer idNotificacao, Integer idContrato, String usuario);

	/**
	 * Realiza a persistência/atualização dos dados do objeto de Notificacao de acordo com os dados fornecidos
	 * @param notificacao - Objeto com os dados da notificação a ser atualizada/persistida
	 * @param idUsuarioSessao Integer - Id do usuário na sessão
	 * @return NotificacaoPK objeto com os dados de chave primária de notificação
	 * @throws BusinessException 
	 */
	NotificacaoPK saveNotificacao(Notificacao notificacao, Integer idUsuarioSessao, String objetoAssunto, String numeroDOC) throws BusinessException;

	/**
	* Realiza a persistência  o objeto de Notificacao alterando os dados da área.
	* @param notificacao - Objeto com os dados da notificação a ser atualizada/persistida
	* @param idArea Integer - Id do Area na notificação 
	* @return true ou false
	*/
	Boolean saveArea(Notificacao notificacao, Integer idArea);

	/**
	* Realiza a persistência  o objeto de Notificacao alterando os dados do Responsável.
	* @param notificacao - Objeto com os dados da notificação a ser atualizada/persistida
	* @param idResponsavel Integer - Id do Responsável na notificação 
	* @return true ou false
	 * @throws BusinessException 
	*/
	Boolean saveResponsavelArea(Notificacao notificacao, Integer idResponsavel) throws BusinessException;

	/**
	 * Realiza consulta de históricos de negócio de acordo com o id da notificação informado
	 * @param idNotificacao Integer - Id da notificação filtrada
	 * @param idContrato Integer - Id contrato da notificação
	 * @return List<NotificacaoHistorico> - Lista de históricos das notificações existentes
	 */
	List<NotificacaoHistorico> findHistoricos(Integer idNotificacao, Integer idContrato);

	/**
	 * Realiza criação de um histórico de negócio para a notificação informada
	 * @param idNotificacao - Id da notificação filtrada
	 * @param idContrato - Id contrato da notificação
	 * @param txtAcao - Descrição do campo ação 
	 * @param txtObservacao - Descrição do campo observação
	 * @param idUsuarioSessao - ID do usuário logado
	 * @return - true ou false
	 */
	Boolean criarHistorico(Integer idNotificacao, Integer idContrato, String txtAcao, String txtObservacao, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * Realiza consulta dos anexos da notificação de acordo com o idContrato e idNotificacao filtrados
	 * @param idNotificacao Integer - Id da notificação
	 * @param idContrato Integer - Id do contrato da notificação
	 * @return List<NotificacaoAnexo> - Lista de anexos existentes
	 */
	List<NotificacaoAnexo> findAnexos(Integer idNotificacao, Integer idContrato);

	/**
	 * Realiza criação de um novo anexo para notificação
	 * @param novoAnexo NotificacaoAnexo - Anexo com informações do arquivo, descrição e ids
	 * @return - Anexo criado
	 */
	NotificacaoAnexo saveAnexo(NotificacaoAnexo novoAnexo, Notificacao notificacao, Integer idUsuarioSessao);
	
	/**
	* Realiza criação de um novo anexo para notificação
	* @param anexo NotificacaoAnexo - Anexo com informações do arquivo
	* @param arquivo UploadedFileInfo - Arquivo a ser enviado ao servidor
	* @param idNotificacao Integer - Id da notificação vinculada ao anexo
	* @return - Anexo criado
	 * @throws BusinessException 
	*/
	NotificacaoAnexo registraUploadAnexo(NotificacaoAnexo anexo, UploadedFileInfo arquivo, Integer idNotificacao, Integer idUsuarioSessao) throws BusinessException;
	
	/**
	 * Removes one attachment of a notification, keyed by idAnexo, idNotificacao and idContrato in
	 * that order. txtMotivo gives the reason and idUsuarioSessao the acting user. Because
	 * BusinessException is checked, every caller must catch or declare it; the Boolean result is
	 * separate from that failure path.
	 */
	Boolean deleteAnexo(Integer idAnexo, Integer idNotificacao, Integer idContrato, Integer idUsuarioSessao, String txtMotivo) throws BusinessException;

	/**
	 * Gera E-mail de acordo com o envio de acordo com os destinatários informados
	 * @param notificacao - Notificação do e-mail
	 * @param idsDestinatario - Ids dos destinatários
	 * @param tipoEmailSelecionado - tipo de e-mail informado
	 * @param razaoSocial - razão social
	 * @param motivoExclusao - parâmetros do corpo do e-mail
	 */
	Boolean generateMail(Notificacao notificacao, List<Integer> idsDestinatario, Integer tipoEmailSelecionado, String razaoSocial, Map<String, Object> motivoExclusao);

	/**
	 * Realiza consulta dos grupos de notificação existentes
	 * @param idContrato Integer - Id do contrato do grupo
	 * @param numNotificacaoMsgID String - Quando informado, filtra entende que o usuário está filtrando
	 * @return List<NotificacaoGrupo> - Lista das notificações de acordo com o filtro fornecido
	 */
	List<NotificacaoGrupo> findGrupos(Integer idContrato, String numNotificacaoMsgID);

	/**
	 * Realiza a persistência de um novo grupo de notificações e retorna o grupo criado com o id 
	 * @param grupo NotificacaoGrupo - Objeto com informações do grupo
	 * @param idUsuarioSessao String - Id do usuário na sessão
	 * @return NotificacaoGrupo - Grupo recém criado e com o id associado
	 * @throws BusinessException 
	 */
	NotificacaoGrupo saveGrupo(NotificacaoGrupo grupo, String idUsuarioSessao) throws BusinessException;

	/**
	 * Realiza consulta de um grupo a partir do id informado
	 * @param idGrupo Integer - Id do grupo 
	 * @return NotificacaoGrupo - Grupo existente de acordo com o id fornecido
	 */
	NotificacaoGrupo getGrupoById(Integer idGrupo);

	/**
	 * Realiza exclusão de um grupo a partir do id informado
	 * @param idSelecionado Integer - Id do grupo a ser excluído
	 * @return true ou false
	 * @throws BusinessException 
	 */
	Boolean deleteGrupo(Integer idSelecionado) throws BusinessException;

	/**
	 * The catalogue types (levels, status, classes, subclasses, process status) each follow the
	 * same four-method pattern as groups. find takes (idContrato, numNotificacaoMsgID), get takes
	 * a single Integer id, save takes a String idUsuarioSessao, and delete takes a single id and
	 * throws BusinessException. Keep new catalogue types in the same shape so callers can treat
	 * them alike.
	 */
	List<NotificacaoNivel> findNiveis(Integer idContrato, String numNotificacaoMsgID);

	/**
	 * idUsuarioSessao is a String here, as in saveGrupo, while saveNotificacao and the other
	 * notification operations take an Integer. Callers holding the Integer session id must convert
	 * it before calling.
	 */
	NotificacaoNivel saveNivel(NotificacaoNivel nivelSelecionado, String idUsuarioSessao) throws BusinessException;

	/**
	 * Looks up one level by its single Integer id. Unlike getNotificacaoById, no contract id is
	 * passed.
	 */
	NotificacaoNivel getNivelById(Integer idSelecionado);

	/**
	 * Deletes by level id alone. BusinessException is checked, so callers must handle it alongside
	 * the Boolean result.
	 */
	Boolean deleteNivel(Integer idNivel) throws BusinessException;

	/**
	 * Lists status entries using the same (idContrato, numNotificacaoMsgID) pair as findGrupos and
	 * findNiveis.
	 */
	List<NotificacaoStatus> findStatus(Integer idContrato, String numNotificacaoMsgID);

	/**
	 * Takes the session user as a String, like the other catalogue saves, and returns the saved
	 * status object.
	 */
	NotificacaoStatus saveStatus(NotificacaoStatus object, String idUsuarioSessao) throws BusinessException;

	/**
	 * Looks up a single status by its Integer id, with no contract id.
	 */
	NotificacaoStatus getStatusById(Integer idStatus);

	/**
	 * Deletes a status by one Integer key. Declares the checked BusinessException.
	 */
	Boolean deleteStatus(Integer idNivel) throws BusinessException;

	/**
	 * Lists notification classes with the shared (idContrato, numNotificacaoMsgID) pair used by
	 * the catalogue lookups.
	 */
	List<NotificacaoClasse> findNotificacoesClasse(Integer idContrato, String numNotificacaoMsgID);

	/**
	 * Fetches one class by its Integer id alone.
	 */
	NotificacaoClasse getNotificacaoClasseById(Integer idClasse);

	/**
	 * Saves a class with a String session user id and returns the saved class.
	 */
	NotificacaoClasse saveNotificacaoClasse(NotificacaoClasse classeSelecionada, String idUsuarioSessao) throws BusinessException;

	/**
	 * Deletes a class by id. Callers must handle the checked BusinessException.
	 */
	Boolean deleteNotificacaoClasse(Integer idClasse) throws BusinessException;

	/**
	 * Lists subclasses with the same (idContrato, numNotificacaoMsgID) pair as the class lookup.
	 */
	List<NotificacaoSubClasse> findNotificacoesSubclasse(Integer idContrato, String numNotificacaoMsgID);

	/**
	 * Fetches one subclass by its Integer id alone.
	 */
	NotificacaoSubClasse getNotificacaoSubclasseById(Integer idSubclasse);

	/**
	 * Saves a subclass with a String session user id, matching saveNotificacaoClasse.
	 */
	NotificacaoSubClasse saveNotificacaoSubclasse(NotificacaoSubClasse subclasseSelecionada, String idUsuarioSessao) throws BusinessException;

	/**
	 * Deletes a subclass by id and declares the checked BusinessException.
	 */
	Boolean deleteNotificacaoSubclasse(Integer idSubclasse) throws BusinessException;

	/**
	 * Lists process status entries with the shared (idContrato, numNotificacaoMsgID) pair.
	 */
	List<NotificacaoStatusProcesso> findNotificacoesStatusProcesso(Integer idContrato, String numNotificacaoMsgID);

	/**
	 * Fetches one process status by its Integer id alone.
	 */
	NotificacaoStatusProcesso getNotificacaoStatusProcessoById(Integer idStatusProcesso);

	/**
	 * Saves a process status with a String session user id and returns the saved object.
	 */
	NotificacaoStatusProcesso saveNotificacaoStatusProcesso(NotificacaoStatusProcesso notificacaoStatusProcessoSelecionado, String idUsuarioSessao) throws BusinessException;

	/**
	 * Deletes a process status by id. Callers must handle the checked BusinessException.
	 */
	Boolean deleteNotificacaoStatusProcesso(Integer idStatusProcesso) throws BusinessException;

	/**
	 * Salva Classificação Nivel Notificação
	 * @param listClassificacao - Classificações dos Níveis e Classes salvas
	 */
	TipoDoctoClasseNotificacao saveClassificacaoNivelNotificacao(List<TipoDoctoClasseNotificacao> listClassificacao) throws BusinessException;
	/**
	 * Realiza a consulta dos planos de ação de acordo com o idNotificacao e idContrato filtrados
	 * @param idNotificacao Integer - Id da notificação consultada
	 * @param idContrato Integer - Id do contrato consultado
	 * @return List<NotificacaoPlanoAcao> - Lista de planos de acordo com os filtros informados
	 */
	List<NotificacaoPlanoAcao> findPlanosAcao(Integer idNotificacao, Integer idContrato);

	/**
	 * Realiza atualização do planos de ação de acordo com o plano selecionado fornecido
	 * @param planoAcao NotificacaoPlanoAcao - Plano de ação a ser atualizado/persistido
	 * @param idUsuarioSessao Integer - Id do usuário na sessão
	 * @return NotificacaoPlanoAcao - Plano salvo ou persistido
	 * @throws BusinessException 
	 */
	NotificacaoPlanoAcao savePlanoAcao(NotificacaoPlanoAcao planoAcao, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * Realiza a consulta de um plano pela chave primária fornecida
	 * @param idPlanoAcao Integer - Id do plano
	 * @param idNotificacao Integer - Id da notificação do plano
	 * @param idContrato Integer - Id do contrato do plano
	 * @return NotificacaoPlanoAcao - Plano existente de acordo com os filtros passados na página
	 */
	NotificacaoPlanoAcao getPlanoAcaoById(Integer idPlanoAcao, Integer idNotificacao, Integer idContrato);

	/**
	 * Realiza a exclusão de um plano pela chave primária fornecida
	 * @param idPlanoAcao Integer - Id do plano
	 * @param idNotificacao Integer - Id da notificação do plano
	 * @param idContrato Integer - Id do contrato do plano
	 * @param idUsuarioSessao Integer - Id do usuário na sessão
	 * @return true ou false
	 * @throws BusinessException 
	 */
	Boolean deletePlanoAcao(Integer idPlanoAcao, Integer idNotificacao, Integer idContrato, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * Realiza consulta de correspondências associadas a uma notificação
	 * @param idNotificacao Integer - Id da notificação
	 * @param idContrato Integer - Id do contrato
	 * @return List<NotificacaoCorrespondencia> - Lista de correspondências
	 */
	List<NotificacaoCorrespondencia> findCorrespondenciasByNotificacao(Integer idNotificacao, Integer idContrato);

	/**
	 * Realiza a associação de uma correspondência a uma notificação
	 * @param idNotificacao Integer - ID da notificação
	 * @param idCorrespondencia Integer - ID da correspondência
	 * @param idContrato Integer - ID do Contrato
	 * @param idUsuarioSessao Integer - ID do Usuário na sessão
	 * @param tipoAssocCorrespondenciaSobre Integer - Tipo da associação da correspondência
	 * @return NotificacaoCorrespondencia - Associação existente
	 * @throws BusinessException 
	 */
	NotificacaoCorrespondencia associarCorrespondencia(Integer idNotificacao, Integer idCorrespondencia, Integer idContrato, Integer idUsuarioSessao, Integer tipoAssocCorrespondenciaSobre) throws BusinessException;

	/**
	 * Realiza a remoção da associação de uma correspondência a uma notificação
	 * @param idNotificacao Integer - ID da notificação
	 * @param idCorrespondencia Integer - ID da correspondência
	 * @param idContrato Integer - ID do Contrato
	 * @param idUsuarioSessao Integer - ID do Usuário na sessão
	 * @return true ou false
	 * @throws BusinessException 
	 */
	Boolean removeAssociacaoCorrespondencia(Integer idNotificacao, Integer idCorrespondencia, Integer idContrato, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * Realiza a consulta dos meses e anos que possuem notificações 
	 * @param idContrato Integer - Id do Contrato
	 * @param idCarrosel Integer - Id do tipo de carrossel a ser renderizado
	 * @return List<String> - Períodos encontrados
	 */
	List<String> findResumoPeriodos(Integer idContrato, Integer idCarrosel);

	/**
	 * Realiza consulta dos dados da rodovia da notificação selecionada
	 * @param idNotificacao Integer - id da notificação
	 * @param idContrato Integer - id do contrato da notificação
	 * @return List<NotificacaoRodovia> - dados persistidos das rodovias
	 */
	List<NotificacaoRodovia> findNotificacoesRodovia(Integer idNotificacao, Integer idContrato);

	/**
	 * Realiza a consulta das rodovias da notificação de acordo com o filtro passado
	 * @param listIdNotificacao - Ids das notificações a serem usadas no filtro
	 * @param txtDataDe - Data inicial para seleção
	 * @param txtDataAte - Data final para seleção
	 * @return - Rodovias encontradas
	 */
	List<NotificacaoRodovia> findNotificacoesRodovias(List<Integer> listIdNotificacao, LocalDate txtDataDe, LocalDate txtDataAte);

	/**
	 * Realiza o persistência dos dados da rodovia da notificação com as novas informações
	 * @param novaRodovia NotificacaoRodovia - dados da rodovia a ser persistida
	 * @param idUsuarioSessao Integer - usuário na sessão que está realizando a atualização 
	 * @return NotificacaoRodovia - rodovia salva no banco de dados
	 * @throws BusinessException 
	 */
	NotificacaoRodovia saveNotificacaoRodovia(NotificacaoRodovia novaRodovia, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * Realiza consulta de uma rodovia de acordo com os ids informados
	 * @param idRodovia Integer - id da rodovia  
	 * @param idNotificacao Integer - id da notificação 
	 * @param idContrato Integer - id do contrato
	 * @return NotificacaoRodovia - rodovia encontrada de acordo com chave primária informada
	 */
	NotificacaoRodovia getNotificacaoRodoviaById(Integer idRodovia, Integer idNotificacao, Integer idContrato);

	/**
	 * Realiza a exclusão da rodovia da notificação filtrada 
	 * @param idRodovia Integer - id da rodovia  
	 * @param idNotificacao Integer - id da notificação 
	 * @param idContrato Integer - id do contrato
	 * @return true ou false
	 * @throws BusinessException 
	 */
	Boolean deleteNotificacaoRodovia(Integer idRodovia, Integer idNotificacao, Integer idContrato, Integer idUsuarioSessao, String txtMotivo) throws BusinessException;

	/**
	 * Realiza a consulta dos resumos do TRO de acordo com o idContrato e idsRodovia informados caso informadas
	 * @param idContrato Integer Id do Contrato - Filtrar pelo idContrato
	 * @param idsRodovia List<Integer> Ids da rodovia - Filtrar pelos ids de rodovia caso informado
	 * @param num_ano Integer - Ano
	 * @param num_mes Integer - Mês
	 * @return Lista de objeto de resumos do TRO 
	 */
	List<ResumoGeralTroVO> findResumosTro(Integer idContrato, List<Integer> idsRodovia, Integer num_ano, Integer num_mes);

	/**
	 * Realiza a consulta do relatório totalizador dos km's de acordo com o idContrato informado
	 * @param idContrato Integer Id do Contrato - Filtrar pelo idContrato
	 * @param num_ano Integer - Ano
	 * @param num_mes Integer - Mês
	 * @param idItem Integer - Id do Item Buffet selecionado
	 * @param idsRodoviaAgrupar List<Integer> - Ids das rodovias a serem agrupdos
	 * @return List<ResumoGeralTroVO> - Lista com dados do relatório 
	 */
	List<ResumoGeralTroVO> findRelatorioTotalizadorKm(Integer idContrato, Integer num_ano, Integer num_mes, Integer idItem, List<Integer> idsRodoviaAgrupar);

	/**
	 * Realiza a contabilização dos tipos de status e classes das notificações a 
	 * partir dos filtros informados
	 * @param idsNivel List<Integer> - Ids dos níveis filtrados
	 * @param txtOS String - Texto para filtro de Objeto ou Serviço
	 * @param idsClasse List<Integer> - Ids das classes filtradas
	 * @param idsStatus List<Integer> - Ids dos status filtrados
	 * @param idContrato Integer - id do contrato
	 * @param idUsuarioSessao String - Usuário na sessão
	 * @return ResumoNotificacaoVO - Dados contabilizados 
	 */
	ResumoNotificacaoVO findResumoNotificacoes(List<Integer> idsNivel, String txtOS,			
			List<Integer> idsClasse, List<Integer> idsStatus, Integer idContrato, String idUsuarioSessao);

	/**
	 * Realiza a exclusão da rodovia da notificação filtrada 
	 * @param idRodovia Integer - id da rodovia  
	 * @param idNotificacao Integer - id da notificação 
	 * @param idContrato Integer - id do contrato
	 * @return true ou false
	 * @throws BusinessException 
	 */
	Boolean deleteRodovia(Integer idRodovia, Integer idNotificacao, Integer idContrato) throws BusinessException;

	/**
	 * Realiza a persistência do responsável pelo atendimento de acordo com o id informado
	 * @param idNotificacao Integer - Id da notificação a ser atualizada
	 * @param idUsuarioAtendimento - Usuário que irá realizar o atendimento
	 * @param idContrato - Id de contrato
	 * @param idUsuarioSessao - Usuário logado na sessão
	 * @return true ou false 
	 */
	Boolean saveResponsavelAtendimento(Integer idNotificacao, Integer idUsuarioAtendimento, Integer idContrato, Integer idUsuarioSessao);
	
	/**
	 * Returns nothing, so an implementation can report failure only by throwing. BusinessException
	 * is checked and callers must handle it. justificativa is a free-text String carried with the
	 * closing.
	 */
	void executeEncerrar(Notificacao notificacao, Integer idUsuarioSessao, String justificativa) throws BusinessException;
	
	/**
	 * This is the counterpart of executeEncerrar, but it declares no checked exception. Callers
	 * therefore need no try/catch, and an implementation can fail only with unchecked exceptions.
	 * Adding a throws clause later would break every caller that does not handle it.
	 */
	void executeReabertura(Notificacao notificacao, Integer idUsuarioSessao, String motivo);
	
	/**
	 * Realiza a exclusão de notificação.
	 * @param idNotificacao Integer - Id da notificação.
	 * @param idContrato - Id de contrato
	 * @return true ou false 
	 */
	Boolean deleteNotificacao(Integer idNotificacao, Integer idContrato);

	/**
	 * Localiza as notificações de um item contratual .
	 * @param idItemContratual Integer -Id do item contratual.
	 * @param idContrato Integer - Id de contrato
	 * @return List<Notificacao> - notificações do item contratual
	 */
	List<Notificacao> findNotificacoesByItemContratual(Integer idItemContratual, Integer idContrato);
}
