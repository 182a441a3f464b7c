package br.com.galmetec.gesconsys.business;

import br.com.galmetec.gesconsys.beans.core.BatchStatus;
import br.com.galmetec.gesconsys.beans.core.BloqueioModulo;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfaceVO;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.DicionarioVO;
import br.com.galmetec.gesconsys.beans.core.IndiceHistorico;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.RefCode;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.UsuarioPreferencia;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.EmailExterno;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;
import br.com.galmetec.gesconsys.beans.geral.Calendario;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.IntegracaoExterna;
import br.com.galmetec.gesconsys.beans.geral.ParametroDesempenho;
import br.com.galmetec.gesconsys.beans.geral.ParametroDesempenhoItem;
import br.com.galmetec.gesconsys.beans.geral.TipoEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Contract for the core services: companies, file repository paths, RefCode configuration, e-mail
 * queue, module locks, user and company preferences, field dictionaries, adjustment indices,
 * calendars and working days, batch status, sequences, performance parameters and user areas.
 * Several methods declare BusinessException for rule violations, and the rest declare no checked
 * exceptions.
 */
public interface CoreService {

	/**
	 * Listar empresas
	 * @param nome Parte do nome da empresa
	 * @param tipo Tipo da empresa
	 *
	 * @return Lista de empresas
	 */
	List<Empresa> findEmpresas(String nome, TipoEmpresa tipo);

	/**
	 * Localizar empresas por holding
	 * @param idHolding ID da holding
	 *
	 * @return Lista de empresas
	 */
	List<Empresa> findEmpresasByHolding(Integer idHolding);

	/**
	 * Localizar empresas por siglas
	 * @param siglas Siglas das empresas
	 *
	 * @return Lista de empresas
	 */
	List<Empresa> findEmpresasBySigla(List<String> siglas);


	/**
	 * Obter empresa por ID
	 * @param idEmpresa Identificador Único da Empresa
	 *
	 * @return Registro de Empresa
	 */
	Empresa getEmpresaById(Integer idEmpresa);

	/**
	 * Obter empresa por CNPJ
	 * @param numeroCNPJ Número do CNPJ da Empresa
	 *
	 * @return Registro de Empresa
	 */
	Empresa getEmpresaByCnpj(String numeroCNPJ);

	/**
	 * Obter empresa por sigla
	 * @param sigla Sigla da Empresa
	 *
	 * @return Registro de Empresa
	 */
	Empresa getEmpresaBySigla(String sigla);

	/**
	 * Obter empresa por domínio
	 * @param domain Domínio utilizado
	 *
	 * @return Registro de Empresa
	 */
	Empresa getEmpresaByDomain(String domain);

	/**
	 * Salvar registro de Empresa
	 * @param empresa Registro de Empresa
	 * @param login Login do usuário atual
	 *
	 * @return Registro salvo
	 * @throws BusinessException
	 */
	Empresa saveEmpresa(Empresa empresa, String login) throws BusinessException;

	/**
	 * Excluir registro de Empresa
	 * @param idEmpresa Identificador da Empresa
	 *
	 * @return Status da operação
	 * @throws BusinessException
	 */
	Boolean deleteEmpresa(Integer idEmpresa) throws BusinessException;

	/**
	 * Limpar registro de Empresa
	 * @param empresa Registro de Empresa
	 *
	 * @return Registro limpo
	 */
	Empresa makeSafeEmpresa(Empresa empresa);


	/**
	 * Obter caminho do repositório de arquivos
	 * @param idEmpresa Identificador da Empresa
	 *
	 * @return Caminho do repositório
	 */
	String getRepoPath(Integer idEmpresa);

	/**
	 * Obter caminho do repositório de arquivos para backup
	 * @param idEmpresa Identificador da Empresa
	 *
	 * @return Caminho do repositório
	 */
	String getBackPath(Integer idEmpresa);

	/**
	 * Obter caminho do repositório de arquivos para backup
	 * @param sigla Sigla da Empresa
	 *
	 * @return Caminho do repositório
	 */
	String getBackPath(String sigla);

	/**
	 * Obter caminho do repositório de arquivos
	 * @param sigla Sigla da Empresa
	 *
	 * @return Caminho do repositório
	 */
	String getRepoPath(String sigla);
	
	/**
	 * Takes the company id like getRepoPath(Integer) and returns the path as a String.
	 */
	String getRepoPathLeitura(Integer idEmpresa);

	/**
	 * Obter configuração global por tipo
	 * @param tipo Tipo identificador da informação
	 *
	 * @return Conteúdo configurado
	 */
	Object getGlobalRefValueByName(TipoRefCode tipo);	
	
	/**
	 * Obter configuração por tipo
	 * @param idEmpresa ID da Empresa
	 * @param tipo Tipo identificador da informação
	 *
	 * @return Conteúdo configurado
	 */
	Object getRefValueByName(Integer idEmpresa, TipoRefCode tipo);


	/**
	 * Processar modelo com mapa de dados
	 * @param idEmpresa ID da Empresa
	 * @param template Modelo a ser processado
	 * @param mapDados Dados para o modelo
	 *
	 * @return Modelo processado
	 */
	String processTemplate(Integer idEmpresa, String template, Map<String, Object> mapDados);

	/**
	 * Obter RefCodes Globais
	 * @param tipo Indicador de tipo
	 *
	 * @return Lista de RefCodes
	 */	
	
	List<RefCode> findGlobalRefCodes(String tipo);
	
	/**
	 * Obter RefCodes
	 * @param tipo Indicador de tipo
	 * @param codigo Código do RefCode
	 *
	 * @return Lista de RefCodes
	 */
	List<RefCode> findRefCodes(String tipo, String codigo);	
	
	/**
	 * Obter RefCodes
	 * @param idEmpresa Identificador da empresa
	 * @param tipo Indicador de tipo
	 *
	 * @return Lista de RefCodes
	 */
	List<RefCode> findRefCodes(Integer idEmpresa, String tipo);

	/**
	 * Obter RefCodes com mapa de dados
	 * @param idEmpresa Identificador da empresa
	 * @param tipo Indicador de tipo
	 *
	 * @return Mapa com dados
	 */
	Map<String, Object> findRefCodesMapValues(Integer idEmpresa, String tipo, Boolean value);

	/**
	 * Salvar RefCodes
	 * @param idEmpresa Identificador da empresa
	 * @param refCodes Mapa de dados
	 *
	 */
	void saveRefCodes(Integer idEmpresa, Map<String, String> refCodes);

	/**
	 * Salvar lista de RefCodes
	 * @param idEmpresa Identificador da empresa
	 * @param refCodes Lista de RefCodes
	 *
	 * @return Lista de RefCodes salvos
	 */
	List<RefCode> saveRefCodes(Integer idEmpresa, List<RefCode> refCodes);	
	
	/**
	 * Salvar RefCode
	 * @param idEmpresa Identificador da empresa
	 * @param chave Chave do RefCode
	 * @param value Valor do RefCode
	 *
	 * @return Valor ou RefCode salvo
	 */
	RefCode saveRefCode(Integer idEmpresa, String chave, String value);

	/**
	 * Salvar e-mail
	 * @param email E-mail a ser salvo/enviado
	 * @param login Login do usuário atual
	 *
	 * @return ID do email salvo
	 * @throws BusinessException
	 */
	Integer saveEmail(Email email, String login);

	/**
	 * Remover e-mails armazenados
	 *
	 * @return Status da operação
	 * @throws BusinessException
	 */
	Boolean cleanupCachedMail() throws BusinessException;

	/**
	 * Remover sessões em aberto
	 *
	 * @return Status da operação
	 * @throws BusinessException
	 */
	Boolean cleanupOpenSessions() throws BusinessException;

	/**
	 * Localizar e-mail por ID
	 * @param idEmpresa Identificador da empresa
	 * @param idEmail Identificador Único do e-mail
	 *
	 * @return Registro localizado
	 */
	Email getEmailById(Integer idEmpresa, Integer idEmail);

	/**
	 * Localizar e-mail por assunto
	 * @param idEmpresa Identificador da empresa
	 * @param assunto Assunto do e-mail
	 *
	 * @return Registro localizado
	 */
	Email getEmailByAssunto(Integer idEmpresa, String assunto);

	/**
	 * Localizar e-mail por chave de acesso
	 * @param idEmpresa Identificador da empresa
	 * @param chaveAcesso Chave de acesso
	 * @param tpStatus Lista de status de envio
	 *
	 * @return Optional do registro localizado
	 */
	Optional<Email> getEmailByChaveAcesso(Integer idEmpresa, String chaveAcesso, List<TipoStatusEmail> tpStatus);

	/**
	 * Localizar e-mails
	 * @param assunto Parte do assunto do e-mail
	 * @param destinatario Parte do nome do destinatário
	 * @param dataEnvio Data do envio
	 * @param dataFim Data final
	 * @param status Status do envio
	 * @param idEmpresa Identificador da empresa
	 * @param modulo Módulo envolvido com o e-mail
	 *
	 * @return Lista com registros localizados
	 */
	List<Email> findEmails(String assunto, String destinatario, LocalDate dataEnvio, LocalDate dataFim, TipoStatusEmail status, Integer idEmpresa, TipoModulo modulo);

	/**
	 * Listar destinatários de e-mail
	 * @param idEmpresa Identificador da empresa
	 * @param idEmail Identificador do e-mail
	 *
	 * @return Lista de destinatários do e-mail
	 */
	List<EmailDestinatario> findDestinatariosByEmail(Integer idEmpresa, Integer idEmail);

	
	/**
	 * Listar destinatários de e-mail externos
	 * @param idEmpresa Identificador da empresa
	 * @param idEmail Identificador do e-mail
	 *
	 * @return Lista de destinatários do e-mail
	 */
	List<EmailExterno> findDestinatariosExternosByEmail(Integer idEmpresa, Integer idEmail);		
	
	/**
	 * Obter registro de bloqueio por chave
	 * @param idEmpresa Identificador da empresa
	 * @param idChave Identificador único
	 * @param idModulo Identificador do módulo
	 *
	 * @return Registro de bloqueio
	 */
	BloqueioModulo getBloqueioById(Integer idEmpresa, Integer idChave, Integer idModulo);

	/**
	 * Salvar registro de bloqueio por chave
	 * @param empresa Objeto de Empresa
	 * @param idChave Identificador único
	 * @param idModulo Identificador do módulo
	 * @param usuario Sessão do usuário atual
	 *
	 * @return Registro de bloqueio salvo
	 * @throws BusinessException
	 */
	BloqueioModulo saveBloqueio(Empresa empresa, Integer idChave, Integer idModulo, UsuarioSessao   usuario) throws BusinessException;

	/**
	 * Remover registro de bloqueio por chave
	 * @param empresa Objeto de Empresa
	 * @param idChave Identificador único
	 * @param idModulo Identificador do módulo
	 * @param usuario Sessão do usuário atual
	 *
	 * @return Registro de bloqueio removido
	 * @throws BusinessException
	 */
	BloqueioModulo deleteBloqueio(Empresa empresa, Integer idChave, Integer idModulo, UsuarioSessao usuario) throws BusinessException;

	/**
	 * Remover registros de bloqueio por data e hora
	 * @param datHorBloqueio Data e hora para remoção
	 *
	 * @return Status da remoção
	 * @throws BusinessException
	 */
	Boolean deleteBloqueiosAntigos(LocalDateTime datHorBloqueio) throws BusinessException;

	/**
	 * Atualizar registro de bloqueio
	 * @param empresa Objeto de Empresa
	 * @param idChave Identificador único
	 * @param idModulo Identificador do módulo
	 * @param usuario Sessão do usuário atual
	 *
	 * @return Registro de bloqueio atualizado
	 */
	BloqueioModulo updateBloqueio(Empresa empresa, Integer idChave, Integer idModulo, UsuarioSessao   usuario);

	/**
	 * Bloqueio das telas web, por empresa e chave (BloqueioDAO); null quando não existe.
	 */
	BloqueioModulo getBloqueioById(Integer idEmpresa, Integer idChave);

	/**
	 * Salva o bloqueio das telas web, já preenchido pelo chamador.
	 */
	BloqueioModulo saveBloqueio(BloqueioModulo bloqueio, String usuario) throws BusinessException;

	/**
	 * Remove o bloqueio das telas web, se existir.
	 */
	void deleteBloqueio(Integer idEmpresa, Integer idChave) throws BusinessException;

	/**
	 * Renova a sincronização do bloqueio quando pertence à sessão informada e devolve o bloqueio
	 * (null quando não existe).
	 */
	BloqueioModulo updateBloqueio(Integer idEmpresa, Integer idChave, String sessao);

	/**
	 * Atualizar data de envio de e-mail
	 * @param idEmpresa Identificador da Empresa
	 * @param idEmail Identificador Único do E-mail
	 * @param datHorEnvio Data e hora do envio
	 * @param tpStatus Status do envio
	 *
	 * @return Registros atualizados
	 */
	Integer updateEnvioMail(Integer idEmpresa, Integer idEmail, LocalDateTime datHorEnvio, TipoStatusEmail tpStatus);
	
	/**
	 * Atualizar erro de envio de e-mail
	 * @param idEmpresa Identificador da Empresa
	 * @param idEmail Identificador Único do E-mail
	 * @param erroEnvio Descritivo do erro ocorrido
	 *
	 * @return Registros atualizados
	 */
	Integer updateMailError(Integer idEmpresa, Integer idEmail, String erroEnvio);

	/**
	 * Atualizar data de cancelamento de e-mail
	 * @param idEmpresa Identificador da Empresa
	 * @param idEmail Identificador Único do E-mail
	 * @param motCancelamento Motivo do cancelamento
	 * @param idUsuario Identificador do usuário logado
	 *
	 * @return Registros atualizados
	 */
	Integer updateMailCancel(Integer idEmpresa, Integer idEmail, String motCancelamento, Integer idUsuario);

	/**
	 * Obter preferência do usuário por chave
	 * @param idUsuario Identificador do usuário logado
	 * @param idChave Identificador da preferência
	 * @param tipo Tipo de relação
	 *
	 * @return Preferência localizada
	 */
	UsuarioPreferencia getPreferenciaByTipo(Integer idUsuario, String idChave, String tipo);

	/**
	 * Listar preferências do usuário
	 * @param idUsuario Identificador do usuário logado
	 * @param idChave Identificador da preferência
	 * @param tipo Tipo de relação
	 *
	 * @return Preferências localizadas
	 */
	List<UsuarioPreferencia> findPreferenciasByTipo(Integer idUsuario, String idChave, String tipo);

	/**
	 * Salvar preferência do usuário
	 * @param idEmpresa Identificador da empresa
	 * @param idUsuario Identificador do usuário logado
	 * @param idChave Identificador da preferência
	 * @param idRef Referência da preferência
	 * @param valor Valor a ser salvo
	 *
	 * @throws BusinessException
	 */
	void savePreferencia(Integer idEmpresa, Integer idUsuario, String idChave, String idRef, String valor) throws BusinessException;

	
	/**
	 * Obter contagem de registros por tabela e coluna
	 * @param tabela Nome da tabela
	 * @param coluna Coluna a ser contada
	 * @param valor Valor utilizado no filtro
	 *
	 * @return Número de registros
	 */
	Integer getCountTable(String tabela, String coluna, Object valor);

	/**
	 * Obter contagem de registros por tabela e colunas
	 * @param tabela Nome da tabela
	 * @param colunas Colunas a serem contadas
	 * @param valores Valores utilizados no filtro
	 *
	 * @return Número de registros
	 */
	Integer getCountTable(String tabela, String[] colunas, Object[] valores);

	/**
	 * Obter resultado de busca por tabela e colunas
	 * @param tabela Nome da tabela
	 * @param idEntidade Nome da coluna de informação
	 * @param colunas Colunas a serem retornadas
	 * @param filtros Filtros da busca
	 * @param order Ordenação do resultado
	 *
	 * @return Lista de valores
	 */
	List<Object[]> findByTableAndColumns(String tabela, String idEntidade, List<String> colunas, List<KeyValue> filtros, String order);

	/**
	 * 
	 * Salvar ou excluir preferência de empresa
	 * 
	 * @param idEmpresa ID da empresa
	 * @param tipo Tipo de preferência
	 * @param idPreferencia ID da preferência
	 * @param descricao Descrição para pesquisa
	 * @param valor Valor dos dados
	 * @param usuario Usuário atual 
	 * @throws BusinessException Exceção de negócio
	 */
	void saveEmpresaPreferencia(final Integer idEmpresa,
			final String tipo,
			final Integer idPreferencia,
			final String descricao,
			final String valor,
			final String usuario) throws BusinessException;

	/**
	 * 
	 * Localizar configuração de campos da empresa
	 * 
	 * @param idEmpresa ID da empresa
	 * @param modulo Referência do módulo
	 * @return Mapa de configurações
	 */
	Map<String, DicionarioPropertyVO> findConfiguracaoCampos(final Integer idEmpresa, final TipoModulo modulo);

	/**
	 * 
	 * Localizar configuração de campos das empresas
	 * 
	 * @param idsEmpresa Lista de IDs de empresa
	 * @param modulo Referência do módulo
	 * @return Mapa de configurações
	 */
	Map<String, DicionarioPropertyVO> findConfiguracaoCampos(final List<Integer> idsEmpresa, final TipoModulo modulo);


	/**
	 * Obtem a configuração da interface
	 *
	 * @param modulo módulo da configuração
	 * @param idEmpresa ID da Empresa acessando
	 * @param nomePage nome da pagina que a configuração é aplicavel
	 * @return Estrutura da configuração da interface
	 */
	ConfiguracaoInterfaceVO findConfiguracaoInterface(TipoModulo modulo, Integer idEmpresa, String nomePage);


	/**
	 * Obtem a configuração da interface a partir da aplicação
	 *
	 * @param tipoInterface tipo ou função da interface
	 * @param idEmpresa ID da Empresa acessando
	 * @param nomePage nome da pagina que a configuração é aplicavel
	 * @return Estrutura da configuração da interface
	 */
	ConfiguracaoInterfaceVO findConfiguracaoInterfaceByFluxo(String tipoInterface, Integer idEmpresa, String nomePage);

	/**
	 * The configurations of one page in the module's configuration file, by flow type (the
	 * document class, or "ALL"); null when the file is missing or unreadable.
	 */
	Map<String, ConfiguracaoInterfaceVO> findConfiguracaoInterfaceByFluxo(TipoModulo modulo, Integer idEmpresa, String nomePage);

	/**
	 * Returns the dictionary entries for one module as a list.
	 */
	List<DicionarioVO> loadDicionario(TipoModulo modulo);

	/**
	 * Narrows the dictionary to a single entity within the module. The map is keyed by String,
	 * with the same value type as findConfiguracaoCampos, so results from both can be handled
	 * alike.
	 */
	Map<String, DicionarioPropertyVO> loadEntidadeDicionario(TipoModulo modulo, String nomeEntidade);

	/**
	 * 
	 * Excluir índice
	 * 
	 * @param idIndice Identificador do índice
	 * 
	 * @return Status da exclusão
	 */
	Boolean deleteIndiceReajuste(Integer idIndice) throws BusinessException;

	/**
	 * 
	 * Salvar índice
	 * 
	 * @param indice Objeto do índice
	 * @param idUsuario Identificador do usuário atual
	 * 
	 * @return Objeto salvo
	 */
	IndiceReajuste saveIndiceReajuste(IndiceReajuste indice, Integer idUsuario) throws BusinessException;

	/**
	 * 
	 * Localizar indice por chave
	 * 
	 * @param idIndice Identificador do índice
	 * 
	 * @return Indice localizado
	 */
	IndiceReajuste getIndiceReajusteById(Integer idIndice);

	/**
	 * 
	 * Listar indices de reajuste
	 * 
	 * @param nomeIndice Nome do índice
	 * @param idEmpresa Identificador da empresa
	 * 
	 * @return Lista de índices
	 */
	List<IndiceReajuste> findIndicesReajuste(String nomeIndice, Integer idEmpresa);

	/**
	 * Índice da empresa cuja data-base atual ("MM/yyyy") cai no ano informado: o índice do ano PLP
	 * dos relatórios; null quando nenhum cai nele.
	 */
	IndiceReajuste getIndiceReajusteByAno(Integer idEmpresa, Integer ano);

	/**
	 * 
	 * Indices de reajuste e historico de valores
	 * 
	 * @param codigoIndice Código do índice
	 * @return Lista de históricos
	 */
	List<IndiceHistorico> findIndicesHistorico(String codigoIndice);

	/**
	 * 
	 * Localizar indice de historico
	 * 
	 * @param idIndice Identificador do índice
	 * 
	 * @return Indice localizado
	 */
	IndiceHistorico getIndiceHistoricoById(Integer idIndice);

	/**
	 * 
	 * Salvar indice de historico
	 * 
	 * @param indice Objeto do índice
	 * @param idUsuario Identificador do usuário atual
	 * 
	 * @return Indice salvo
	 */
	IndiceHistorico saveIndiceHistorico(IndiceHistorico indice, Integer idUsuario) throws BusinessException;

	/**
	 * 
	 * Excluir indice de historico
	 * 
	 * @param idIndice Identificador do índice
	 * 
	 * @return Status de exclusão
	 */
	Boolean deleteIndiceHistorico(Integer idIndice) throws BusinessException;

	/**
	 * Filters external integrations by company, module and RefCode type together.
	 */
	List<IntegracaoExterna> findIntegracoesExternas(Integer idEmpresa, TipoModulo modulo, TipoRefCode tipoRef);

	/**
	 * 
	 * Lista calendário por empresa
	 * 
	 * @param idEmpresa ID da empresa
	 * @param data data do filtro
	 * @return Lista do calendário
	 */
	List<Calendario> findCalendarios(Integer idEmpresa, LocalDate data);

	/**
	 * 
	 * Lista calendário por empresa descrescente para carregamento
	 * 
	 * @param idEmpresa ID da empresa
	 * @param data data do filtro
	 * @return Lista do calendário
	 */
	List<Calendario> findCalendariosDescending(Integer idEmpresa, LocalDate data);
	
	/**
	 * 
	 * Pega dados do calendario para uma data
	 * 
	 * @param idEmpresa ID da empresa
	 * @param data Data do filtro
	 * @return Registro do calendário
	 */
	Calendario getCalendario(Integer idEmpresa, LocalDate data);

	/**
	 * 
	 * Gerar calendário da empresa por data
	 * 
	 * @param idEmpresa Identificador da Empresa
	 * @param ano Ano do calendário
	 * @param mes Mês do calendário
	 */
	void gerarCalendario(Integer idEmpresa, Integer ano, Integer mes);

	/**
	 * 
	 * Pegar calendário para um intervalo de datas
	 * 
	 * @param idEmpresa Identificador da empresa
	 * @param dataIni Data inicial
	 * @param dataFim Data final
	 * @return Lista do período
	 */
	List<Calendario> findCalendarioByIntervalo(Integer idEmpresa, LocalDate dataIni, LocalDate dataFim);

	/**
	 * 
	 * Avançar dias uteis para uma data
	 * 
	 * @param idEmpresa Identificador da empresa
	 * @param dataBase Data base para o cálculo
	 * @param dias Número de dias para avanço
	 * @param subst Tipo de substituto
	 * @return Data com os dias uteis avançados 
	 */
	LocalDate calcularDiarUtil(Integer idEmpresa, LocalDate dataBase, Integer dias, String subst);

	/**
	 * 
	 * Calcular dia útil anterior
	 * 
	 * @param idEmpresa Identificador da empresa
	 * @param dataBase Data base para o cálculo
	 * @param dias Quantidade de dias
	 * @return Dia Útil Anterior
	 */
	LocalDate calcularDiaUtilAnterior(Integer idEmpresa, LocalDate dataBase, Integer dias);

	/**
	 * 
	 * Calcular dias uteis
	 * 
	 * @param idEmpresa Identificador da empresa
	 * @param dataBase Data Inicial
	 * @param dataFim Data final
	 * @return Diferença de dias úteis
	 */
	Integer calcularDiasUteis(Integer idEmpresa, LocalDate dataBase, LocalDate dataFim);

	/**
	 * 
	 * Avançar próximo dia de expediente
	 * 
	 * @param idEmpresa Identificador da empresa
	 * @param dataBase Data base para o cálculo
	 * @return Data da próxima verificação
	 */
	LocalDate calcularProximoDiaUtil(Integer idEmpresa, LocalDate dataBase);

	/**
	 * Salvar calendário
	 *
	 * @param calendario Registro do calendário
	 */
	void saveCalendario(Calendario calendario) throws BusinessException;

	/**
	 * Job ids are Long in this interface, while BatchStatusDAO.getNextId takes an Integer job id,
	 * so callers bridging the two must convert.
	 */
	BatchStatus getLastStatusById(Long idJob);
	/**
	 * Appends a status message for the job. Rule violations are reported through
	 * BusinessException.
	 */
	void addBatchStatus(Long idJob, String message) throws BusinessException;
	/**
	 * The user id here is a Long, while the other e-mail and preference methods take Integer user
	 * ids.
	 */
	List<Email> findEmailsPendentes(Integer idEmpresa, Long idUsuario);
	/**
	 * Lists e-mails in error for one company. getCountEmailsErro gives the matching count as a
	 * Long.
	 */
	List<Email> findEmailsErro(Integer idEmpresa);
	Long getCountEmailsErro(Integer idEmpresa);

	/**
	 * Registrar sequencia global e específica
	 * @param idEmpresa Identificador da empresa
	 * @param campo Campo da sequência
	 * @param tipo Tipo da sequência
	 * @param refChave Chave de referência
	 * @return Sequência registrada
	 */
	Integer registrarSequencia(Integer idEmpresa, String campo, String tipo, String refChave);

	/**
	 * Salvar destinatário de e-mail
	 * @param idEmpresa Identificador da empresa
	 * @param idEmail Identificador do e-mail
	 * @param idUsuario Identificador do usuário
	 * @param refDestinatario Referência do destinatário
	 *
	 * @return Registro do destinatário
	 * @throws BusinessException Erro de negócio
	 */
	EmailDestinatario saveDestinatarioEmail(Integer idEmpresa, Integer idEmail, Integer idUsuario, String refDestinatario) throws BusinessException;

	/**
	 * Deletar destinatário de e-mail
	 * @param idEmpresa Identificador da empresa
	 * @param idEmail Identificador do e-mail
	 * @param idUsuario Identificador do usuário	
	 *
	 * @return Status da exclusão
	 * @throws BusinessException Erro de negócio
	 */
	Boolean deleteDestinatarioEmail(Integer idEmpresa, Integer idEmail, Integer idUsuario) throws BusinessException;

	/**
	 * 
	 * Localiza param de desempenho
	 * 
	 * @param idEmpresa Identificador da empresa
	 * @return Lista de params
	 */
	List<ParametroDesempenho> findParametrosDesempenho(Integer idEmpresa);

	/**
	 * 
	 * Localiza param de desempenho by id
	 * 
	 * @param idParam Identificador do param
	 * @return Objeto Param Desempenho
	 */
	ParametroDesempenho getParametroDesempenhoById(Integer idParam);

	/**
	 * 
	 * Localiza items de param de desempenho
	 * 
	 * @param idParametro Identificador do param
	 * @return Lista de itens
	 */
	List<ParametroDesempenhoItem> findItensParametrosDesempenho(Integer idParametro);

	/**
	 * 
	 * Recuperar lista de parametros de desempenho por itens do contrato
	 * 
	 * @param idContrato Identificador do contrato
	 * @param idItemContrato Identificadores dos itens do contrato
	 * @return Lista de item parametro desempenho
	 */
	List<ParametroDesempenhoItem> findParametrosDesempenhoByItensContrato(Integer idContrato, List<Integer> idItemContrato);

	/**
	 * 
	 * Salvar usuários em área
	 * 
	 * @param listUsuarios Lista de usuários
	 * @param idArea Identificador da área
	 * 
	 * @return Lista salva
	 */
	List<UsuarioArea> saveUsuariosArea(List<UsuarioArea> listUsuarios, Integer idArea) throws BusinessException;

	/**
	 * 
	 * Exclui usuário de área
	 * 
	 * @param idUsuario Identificador do usuário
	 * @param idArea Identificador da área
	 * 
	 * @return Status da exclusão
	 */
	Boolean deleteUsuarioArea(Integer idUsuario, Integer idArea) throws BusinessException;

	
	/**
	 * 
	 * Obter sessão de usuário pelo token atual
	 * 
	 * @param token Token de acesso
	 * 
	 * @return Objeto Sessão de Usuário
	 */
	UsuarioSessao getUsuarioSessaoByToken(String token);
	
	
}
