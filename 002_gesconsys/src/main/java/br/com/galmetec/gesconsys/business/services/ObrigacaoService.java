package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.LocalizarAnexoVO;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoAnexo;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoHistorico;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItem;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamentoResponsavel;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoPlanoAcao;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoReferencia;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoResponsavelObrigacao;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoResponsavel;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * Classe responsável por encapsular a lógica de negócio para o processamento de ObrigacaoContratuals
 * 
 */
public interface ObrigacaoService {


	/**
	 * Realiza consulta do objeto ObrigacaoContratual de acordo com o id informado 
	 * @param idObrigacao Integer  - Id da obrigação a ser consultada
	 * @param idContrato Integer  - Id do contrato para validação dos dados
	 * @return ObrigacaoContratual - Objeto com os dados pertinentes
	 */
	ObrigacaoContratual getById(Integer idObrigacao, Integer idContrato);
	
	
	/**
	 * Realiza consulta do objeto ObrigacaoContratual de acordo com o id informado, com a lista de item contratuais da obrigação carregadas 
	 * @param idObrigacao Integer  - Id da obrigação a ser consultada
	 * @param idContrato Integer  - Id do contrato para validação dos dados
	 * @return ObrigacaoContratual - Objeto com os dados pertinentes
	 */
	ObrigacaoContratual getByIdWithItemsContratuais(Integer idObrigacao, Integer idContrato);


	/**
	 * Realiza a persistência dos dados do objeto de ObrigacaoContratual de acordo com os dados fornecidos
	 * @param obrigacao - Objeto com os dados da obrigação gerada
	 * @param itens - Lista de itens contratuais a ser atualizados/persistidos
	 * @param referencias - Lista de referências de obrigações vistulas à obrigação
	 * @param idUsuarioSessao Integer Id do usuário que está realizando a requisição
	 * @return ObrigacaoContratual Objeto atualizado com os dados existente na base de dados
	 * @throws BusinessException 
	 */
	ObrigacaoContratual save(ObrigacaoContratual obrigacao
	,List<ObrigacaoItem> itens, List<ObrigacaoReferencia> referencias, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * Takes a batch of obligations and their responsibles in one call, plus a separate Integer
	 * idObrigacaoDelete, and returns a list of obligations. Declares the checked
	 * BusinessException.
	 */
	List<ObrigacaoContratual> saveObrigacoes(Integer idObrigacaoDelete, List<ObrigacaoContratual> obrigacoes
	,List<ObrigacaoResponsavel> responsaveis, Integer idUsuarioSessao ) throws BusinessException;

	/**
	* Realiza a exclusão dos dados do objeto de ObrigacaoContratual de acordo com os Ids informados
	* @param idObrigacao Integer Id da obrigação contratual a ser excluída
	* @param idContrato Integer Id do Contrato da obrigação a ser excluída
	* @throws BusinessException 
	*/
	void delete(Integer idObrigacao, Integer idContrato) throws BusinessException;

	/**
	 * Realiza a persistência da área responsável pela obrigação 
	 * @param obrigacao - Objeto com informações da obrigação gerada
	 * @param idArea Integer  Id da área a ser vincula com a obrigação pemitenha no contrato
	 * @return - true ou false de acordo com sucesso da operação
	 * @throws BusinessException 
	 */
	boolean saveResponsavelArea(ObrigacaoContratual obrigacao, Integer idArea) throws BusinessException;

	/**
	 * Consulta os históricos de negócio de uma obrigação vinculada
	 * @param idObrigacao Integer  Id da obrigação a ser consultada
	 * @param idContrato Integer  Id do contrato da obrigação a ser consultada
	 * @return List<ObrigacaoHistorico> - Lista com informações de histórico
	 */
	List<ObrigacaoHistorico> findHistoricosByObrigacao(Integer idObrigacao, Integer idContrato);

	/**
	 * Realiza a criação de um histórico para a obrigação  
	 * @param idObrigacao Integer  Id da obrigação geradora do histórico
	 * @param idContrato Integer  Id do ontrato da obrigação geradora do histórico
	 * @param descricao String Descrição do título a ser inserida no histórico 
	 * @param txtObservacao String Observação a ser inserida no histórico 
	 * @param idTipoHistorico Integer  Id do tipo de histórico
	 * @return - true ou false
	 */
	Boolean criarHistorico(Integer idObrigacao, Integer idContrato, String descricao, String txtObservacao, Integer idTipoHistorico);

	/**
	 * Realiza consulta de um objeto lançamento referente à chave-primária informada
	 * @param idLancamento Integer  - Id do lançamento a ser consultado
	 * @param idObrigacao Integer  - Id da obrigação a ser consultada
	 * @param idContrato Integer  Id do contrato a que o lançamento e a obrigação se referem
	 * @return ObrigacaoLancamento - Objeto correspondente ao resultado da consulta
	 */
	ObrigacaoLancamento getLancamentoById(Integer idLancamento, Integer idObrigacao, Integer idContrato);

	/**
	 * Realiza exclusão de um objeto lançamento referente à chave-primária informada
	 * @param idLancamento Integer -  Id do lançamento a ser excluído
	 * @param idObrigacao Integer -  Id da obrigação a ser atualizada
	 * @param idContrato Integer Id do contrato a que o lançamento pertence
	 * @throws BusinessException 
	 */
	void deleteLancamento(Integer idLancamento, Integer idObrigacao, Integer idContrato) throws BusinessException;

	/**
	 * Realiza a persistência do objeto lançamento da obrigação 
	 * @param lancamento ObrigacaoLancamento - Objeto a ser atualizado/criado
	 * @param idUsuarioSessao Integer  Id do Usuário na sessão
	 * @return ObrigacaoLancamento - Objeto atualizado com os dados do banco de dados
	 * @throws BusinessException 
	 */
	ObrigacaoLancamento saveLancamento(ObrigacaoLancamento lancamento, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * idsResponsavel is a list filter, passed after the obligation and contract keys.
	 */
	List<ObrigacaoLancamento> findLancamentosByObrigacao(Integer idObrigacao, Integer idContrato, List<Integer> idsResponsavel);

	/**
	 * Returns the saved item. Declares the checked BusinessException.
	 */
	ObrigacaoItem saveItem(ObrigacaoItem item, Integer idUsuarioSessao) throws BusinessException;
	
	/**
	 * The item key idItemContratualLancar comes first, then idObrigacao and idContrato.
	 */
	ObrigacaoItem getItemById(Integer idItemContratualLancar, Integer idObrigacao, Integer idContrato);


	/* Encontra os lançamentos de acordo com o período
	 * 
	 * @param idContrato Id do contrato
	 * @param dataInicio Data de inicio de consulta do filtro
	 * @param dataFim Data de fim de consulta do filtro
	 * @param idObrigacao Id da Obrigação desejada. Caso não seja vazio ou nulo filtra somente as obrigações existentes
	 * @return List<ObrigacaoLancamento> Lancamentos encontrados no período informado
	*/
	List<ObrigacaoLancamento> findLancamentosByPeriodo(Integer idContrato, LocalDate dataInicio, LocalDate dataFim, Integer idObrigacao);

	/* Encontra os lançamentos de acordo com o seguintes filtros
	 * 
	 * @param List<Integer> idsArea - Lista de áreas a serem filtradas
	 * @param String txtObjetoServico - Texto da descrição do objeto e serviço
	 * @param List<Integer> idsResponsavel - Lista de responsáveis a serem filtrados 
	 * @param Integer idTipoDocumento - Id do tipo de documento
	 * @param Boolean boExecutado - Se a obrigação foi executada
	 * @param LocalDate dataInicio -  Data de inicio 
	 * @param LocalDate dataFim - Data final
	 * @param String txtAvisoServico - Texto para aviso de serviço
	 * @param String txtClasse - Texto de classes a serem filtradas
	 * @param String txtSubClasse - Texto de subclasses a serem filtradas
	 * @param Boolean boComAnexo - Se possui anexo ou não
	 * @param Boolean boComPlanoAcao - Se possui plano de ação ou não
	*/
	List<ObrigacaoLancamento> findLancamentosByFiltro(List<Integer> idsArea, String txtObjetoServico, List<Integer> idsResponsavel, Integer idContrato, Integer idTipoDocumento, 
	Integer idUsuarioSessao, Boolean boExecutado, LocalDate dataInicio, LocalDate dataFim, String txtAvisoServico, String txtClasse, String txtSubClasse, Boolean boComAnexo, Boolean boComPlanoAcao);

	/**
	 * Realiza a associação de uma correspondência à obrigação
	 * @param idObrigacao Integer  - Id da obrigação a ser atualizada
	 * @param idCorrespondencia Integer  - Id da correspondência a ser associada
	 * @param idContrato Integer  - Id do contrato a que o lançamento pertence
	 * @param idUsuarioSessao Integer  Id do usuário na sessão
	 * @param idTipoContAss Integer - Id do tipo de conteúdo da correspondência VI ou CO 
	 * @return true ou false de acordo com sucesso da operação
	 */
	Boolean associarCorrespondencia(Integer idObrigacao, Integer idCorrespondencia, Integer idContrato, Integer idUsuarioSessao, Integer idTipoContAss);

	/**
	 * boEncerrarNEmitirDoc is a Boolean wrapper and may be null; unboxing null throws
	 * NullPointerException. The key order is (idObrigacao, idContrato, idCorrespondencia), which
	 * differs from associarCorrespondencia, where the correspondence id is second.
	 */
	Boolean encerrarCorrespondencia(Integer idObrigacao, Integer idContrato, Integer idCorrespondencia
	,Integer idUsuarioSessao, Boolean boEncerrarNEmitirDoc, Integer idTipoDoctoEncerrarSelecionado);

	/**
	 * Lists references for one obligation, keyed by (idObrigacao, idContrato).
	 */
	List<ObrigacaoReferencia> findReferencias(Integer idObrigacao, Integer idContrato);

	/**
	 * idContrato comes before idObrigacao here, while most methods of this interface take
	 * idObrigacao first. Both are Integer, so swapped arguments compile without warning.
	 */
	Boolean associarObrigacao(Integer idContrato, Integer idObrigacao, ObrigacaoContratual obrigacaoSelecionada, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * The key order here is (idObrigacao, idContrato, idAssociacao), with the association id last.
	 * deleteReferencia below takes it first. All three are Integer, so a swap still compiles.
	 */
	ObrigacaoReferencia getReferenciaById(Integer idObrigacao, Integer idContrato, Integer idAssociacao);

	/**
	 * idAssociacao comes first here, unlike getReferenciaById. Declares the checked
	 * BusinessException.
	 */
	void deleteReferencia(Integer idAssociacao, Integer idObrigacao, Integer idContrato) throws BusinessException;

	/**
	 * Takes the wanted types as an array of TipoObrigacaoContratual rather than a list.
	 */
	List<ObrigacaoContratual> findObrigacoesByTipo(Integer idContrato, TipoObrigacaoContratual[] tiposObrigacao);

	/**
	 * Despite the name, results are ObrigacaoLancamento entries, not ObrigacaoContratual. Both
	 * bounds are LocalDate.
	 */
	List<ObrigacaoLancamento> findObrigacoesByIntervalo(Integer idContrato, LocalDate txtPeriodoDe,
			LocalDate txtPeriodoAte);

	/**
	 * Takes the same fourteen parameters, in the same order, as findLancamentosByFiltro. Adjacent
	 * Strings (txtAvisoServico, txtClasse, txtSubClasse), the two LocalDates and the two Booleans
	 * can be swapped without a compile error. The Boolean wrappers admit null, and unboxing a null
	 * throws NullPointerException.
	 */
	List<ObrigacaoLancamento> findObrigacoesEventuais(List<Integer> idsArea, String txtObjetoServico,
			List<Integer> idsResponsavel, Integer idContrato, Integer idTipoDocumento, Integer idUsuarioSessao, Boolean boExecutado,
			LocalDate dataInicio, LocalDate dataFim, String txtAvisoServico, String txtClasse, String txtSubClasse,
			Boolean boComAnexo, Boolean boComPlanoAcao);

	/**
	 * tipoResponsavel narrows the result to one TipoResponsavelObrigacao.
	 */
	List<ObrigacaoResponsavel> findResponsaveis(Integer idObrigacao, Integer idContrato,
			TipoResponsavelObrigacao tipoResponsavel);

	/**
	 * Takes the whole obligation object, not its ids, together with the responsible to save.
	 */
	ObrigacaoResponsavel saveResponsavel(ObrigacaoContratual obrigacao, ObrigacaoResponsavel responsavel, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * Realiza exclusão da relação do usuário com a obrigação  
	 * @param idResponsavel Integer  Id do responsável a ser excluído
	 * @param idObrigacao Integer  Id da obrigação 
	 * @param idContrato Integer  Id do contrato
	 * @param idUsuarioSessao Integer  Id do usuário na sessão
	 * @param txtMotivo String Descrição com o motivo da exclusão
	 * @throws BusinessException 
	 */
	void deleteResponsavel(Integer idResponsavel,Integer idObrigacao, Integer idContrato, Integer idUsuarioSessao, String txtMotivo)  throws BusinessException;

	/**
	 * The key order is (idResponsavel, idObrigacao, idContrato), with no lancamento id.
	 */
	List<ObrigacaoLancamentoResponsavel> findResponsaveisLancamento(Integer idResponsavel, Integer idObrigacao, Integer idContrato);

	/**
	 * idLancamento comes last here, after idObrigacao and idContrato.
	 */
	List<ObrigacaoLancamentoResponsavel> findResponsaveisLancamentoByObrigacao(Integer idObrigacao, Integer idContrato,Integer idLancamento);

	/**
	 * Takes the whole lancamento object with the responsible to save. Declares the checked
	 * BusinessException.
	 */
	ObrigacaoLancamentoResponsavel saveResponsavelLancamento(ObrigacaoLancamento lancamento,
			ObrigacaoLancamentoResponsavel responsavel, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * Recipients are passed as EmailDestinatario objects, unlike NotificacaoService.generateMail,
	 * which takes Integer ids. No checked exception is declared.
	 */
	Boolean generateMailLancamento(ObrigacaoLancamento tarefaSelecionada, Integer tpEmailSelecionado, String rzSocialContrato, Map<String, Object> mapParams,
			List<EmailDestinatario> listDestinatarios);

	/**
	 * Realiza exclusão da relação do usuário responsável pela obrigação  
	 * @param idResponsavel Integer  Id do responsável a ser excluído
	 * @param idLancamento Integer  Id do lançamento
	 * @param idObrigacao Integer  Id da obrigação 
	 * @param idContrato Integer  Id do contrato
	 * @param idUsuarioSessao Integer  Id do usuário na sessão
	 * @param txtMotivo String Descrição com o motivo da exclusão
	 */
	void deleteResponsavelLancamento(Integer idResponsavel, Integer idLancamento, Integer idObrigacao, Integer idContrato, Integer idUsuarioSessao,
			String txtMotivo);

	/**
	 * Keyed by contract and session user only, with no obligation id.
	 */
	List<ObrigacaoLancamento> findLancamentosPendentes(Integer idContrato, Integer idUsuarioSessao);

	/**
	 * Returns the updated ObrigacaoLancamentoResponsavel, whereas reprovarObrigacao returns only a
	 * Boolean. Callers that need the resulting record get it only from this path.
	 */
	ObrigacaoLancamentoResponsavel aprovarObrigacao(ObrigacaoLancamento lancamento,
			ObrigacaoLancamentoResponsavel responsavel, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * Same parameters as aprovarObrigacao but returns a Boolean. Declares the checked
	 * BusinessException.
	 */
	Boolean reprovarObrigacao(ObrigacaoLancamento lancamento, ObrigacaoLancamentoResponsavel responsavel,
			Integer idUsuarioSessao) throws BusinessException;
	
	/**
	 * Registers a bare Anexo and returns an Anexo. Declares the checked BusinessException.
	 */
	Anexo registraUploadAnexo(Anexo anexo) throws BusinessException;

	/**
	 * The session user id is passed along with the attachment id.
	 */
	Anexo getAnexoById(Integer idAnexo, Integer idUsuarioSessao);

	/**
	 * The key order is (idObrigacao, idContrato, idLancamento).
	 */
	List<ObrigacaoAnexo> findAnexos(Integer idObrigacao, Integer idContrato, Integer idLancamento);

	/**
	 * Takes both the ObrigacaoAnexo link and a separate Anexo file record. Declares the checked
	 * BusinessException.
	 */
	ObrigacaoAnexo registraUploadAnexoObrigacao(ObrigacaoAnexo anexo, Anexo arquivo, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * Realiza o encerramento do lançamento
	 * @param idLancamentoExecucao Integer  Id do Lançamento a ser encerrado
	 * @param idObrigacao Integer  - Id da obrigação a ser encerrada
	 * @throws BusinessException
	 */
	Integer executeEncerrar(Integer idLancamentoExecucao, Integer idObrigacao, Integer idContrato, LocalDate dataInicioLancamento, 
	LocalDate dataFimLancamento ,String motivo, Integer idUsuarioSessao, Boolean boEncerrarNEmitirDoc) throws BusinessException;
	
	/**
	 * Realiza o recálculo dos lançamentos da obrigação 
	 * @param obrigacao ObrigacaoContratual objeto da obrigação
	 * @param idUsuarioSessao Integer  Id do usuário na sessão
	 * @throws BusinessException
	 */
	List<ObrigacaoLancamento> executeRecalcular(ObrigacaoContratual obrigacao, Integer idUsuarioSessao) throws BusinessException;


	/**
	 * The correspondence id comes before the contract id.
	 */
	List<ObrigacaoLancamento> findLancamentosByCorrespondencia(Integer idCorrespondencia, Integer idContrato);

	/**
	 * Counterpart of executeEncerrar, returning a Boolean instead of an Integer. Declares the
	 * checked BusinessException.
	 */
	Boolean executeReabrir(Integer idLancamentoReabertura, Integer idObrigacao, Integer idContrato
	,Integer idUsuarioSessao) throws BusinessException;

	/**
	 * The first five parameters are Integer (idContrato, idTipoCAA, idArea, idTipoContAss,
	 * idObrigacao), followed by two Strings. Any misordering within either run compiles silently,
	 * so match argument order to this signature exactly.
	 */
	Correspondencia createCorrespondencia(Integer idContrato, Integer idTipoCAA, Integer idArea, Integer idTipoContAss, Integer idObrigacao, String txtAssunto, String txtConteudo)
	throws BusinessException;

	/**
	 * The key order is (idCorrespondencia, idLancamento, idObrigacao, idContrato), all Integer.
	 */
	Boolean deleteCorrespondencia(Integer idCorrespondencia, Integer idLancamento, Integer idObrigacao, Integer idContrato) throws BusinessException;

	/**
	 * Date bounds are LocalDateTime here, while other period lookups use LocalDate. idTipoArquivo
	 * is a String, and idsObrigacao narrows the search by obligation.
	 */
	List<LocalizarAnexoVO> findAnexosDocumentos(Integer idContrato,LocalDateTime dataInicio, LocalDateTime dataFim, String idTipoArquivo, String txtObjetoServico, String txtNomeArquivo, List<Integer> idsObrigacao);

	/**
	 * Takes a motivo but no session user id, unlike removePlanoAcao and
	 * NotificacaoService.deleteAnexo.
	 */
	Boolean removeAnexo(Integer idAnexo, Integer idLancamento, Integer idObrigacao, Integer idContrato, String motivo) throws BusinessException;

	/**
	 * The key order is (idPlanoAcao, idLancamento, idObrigacao, idContrato), innermost first,
	 * which is the reverse of findAnexos.
	 */
	ObrigacaoPlanoAcao getPlanoAcaoById(Integer idPlanoAcao, Integer idLancamento, Integer idObrigacao, Integer idContrato);

	/**
	 * Lists action plans for one lancamento, keyed innermost first.
	 */
	List<ObrigacaoPlanoAcao> findPlanosAcao(Integer idLancamento, Integer idObrigacao, Integer idContrato);

	/**
	 * Returns the saved plan. Declares the checked BusinessException.
	 */
	ObrigacaoPlanoAcao savePlanoAcao(ObrigacaoPlanoAcao planoAcao, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * Takes the same innermost-first key order as getPlanoAcaoById, plus the session user and a
	 * motivo.
	 */
	Boolean removePlanoAcao(Integer idPlanoAcao, Integer idLancamento,Integer idObrigacao, Integer idContrato, Integer idUsuarioSessao,
			String motivo) throws BusinessException;

	/**
	 * Takes no contract or user id, so nothing in the call itself narrows its scope.
	 */
	Boolean updatePrazoObrigacao() throws BusinessException;

	/**
	 * Realiza a atualização do tipo de documento da obrigação  
	 * @param obrigacaoContratual ObrigacaoContratual obrigação a ser atualizada
	 * @param idTipoNovo Integer ID do tipo novo para realizar a troca
	 * @throws BusinessException 
	 */
	Integer updateTipoDocumento(ObrigacaoContratual obrigacaoContratual, Integer idTipoNovo) throws BusinessException;


	/**
	 * Same parameter types and order as encerrarObrigacao. Calling the wrong one of the two
	 * compiles without complaint.
	 */
	Boolean cancelarObrigacao(Integer idObrigacao, Integer idContrato, String txtMotivo, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * Signature is identical to cancelarObrigacao. Declares the checked BusinessException.
	 */
	Boolean encerrarObrigacao(Integer idObrigacao, Integer idContrato, String txtMotivo, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * idContrato comes first, followed by a list of contractual item ids.
	 */
	List<ObrigacaoLancamento> findObrigacoesByItensContratuais(Integer idContrato, List<Integer> idsItensContratuais);

	/**
	 * Returns the created lancamento. Declares the checked BusinessException.
	 */
	ObrigacaoLancamento createObrigacaoEventual(Integer idItemContratual, Integer idContrato, Integer idUsuarioSessao) throws BusinessException;

	/**
	 * txtAssunto is passed alongside the obligation and correspondence keys. Declares the checked
	 * BusinessException.
	 */
	Boolean encerrarObrigacaoByCorrespondencia(Integer idCorrespondencia, Integer idObrigacao, Integer idContrato, String txtAssunto,
			Integer idUsuarioSessao) throws BusinessException;

	/**
	 * Associa as datas de início e fim à obrigação
	 * @param idObrigacao Integer ID da obrigação
	 * @param idContrato Integer Id do contrato 
	 * @param dataInicio LocalDate data de início a ser associada ao registro
	 * @param dataFim LocalDate data de fim a ser associada ao registro
	 * @param idUsuarioSessao Integer Id do usuário na sessão
	 */
	Integer updateDatasInicioFim(Integer idObrigacao, Integer idContrato,LocalDate dataInicio, LocalDate dataFim, Integer idUsuarioSessao);

	/**
	 * Applies a single dataFim to every entry of the list. Returns nothing and declares no checked
	 * exception, so failure can surface only as an unchecked exception.
	 */
	void updateLancamentosDataFinal(List<ObrigacaoLancamento> listObrLancamentoSalvar, LocalDate dataFim, Integer idContrato);

	
}
