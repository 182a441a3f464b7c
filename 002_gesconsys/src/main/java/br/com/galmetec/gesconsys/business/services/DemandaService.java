/*
 * Declares the service contract for demands (demandas) and the records around them: areas, types,
 * statuses, objectives, priority indices and weights, history entries, attachments, responsibles,
 * third-party controls, logs, FAQ and contact entries, GUT matrix data, correspondence links and
 * domain-strip (faixa de domínio) imports. Most lookups are scoped by a company id (idEmpresa),
 * and many writes also take the acting user id or a city id, so each call must carry that context
 * itself. Many mutating methods declare BusinessException; DocumentoServiceImpl throws it from
 * methods with no throws clause, so it is unchecked and the declaration documents failure without
 * forcing callers to catch it.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.demanda.DemandaAnexo;
import br.com.galmetec.gesconsys.beans.demanda.DemandaControleTerceiro;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.DemandaLog;
import br.com.galmetec.gesconsys.beans.demanda.DemandaMatrizGutDTO;
import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavel;
import br.com.galmetec.gesconsys.beans.demanda.FaleConosco;
import br.com.galmetec.gesconsys.beans.demanda.IndicePriorizacao;
import br.com.galmetec.gesconsys.beans.demanda.PerguntaFrequente;
import br.com.galmetec.gesconsys.beans.demanda.PesoPriorizacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoOrigemHistorico;
import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioResumoDTO;
import br.com.galmetec.gesconsys.beans.federacao.FiltroFaixaDominioFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.PaginaFederadaDTO;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivoModeloAnexo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoSolicitante;
import br.com.galmetec.gesconsys.beans.shared.OpcoesCargaFaixaDominio;
import br.com.galmetec.gesconsys.beans.shared.ProcessoImportacao;
import br.com.galmetec.gesconsys.beans.shared.ResultadoCargaFaixaDominioVO;
import br.com.galmetec.gesconsys.business.beans.importacao.AnexoCargaFaixaDominioVO;
import br.com.galmetec.gesconsys.business.beans.importacao.PreviewCadastroFaixaDominioVO;
import br.com.galmetec.gesconsys.business.beans.importacao.RevisaoFaixaDominioVO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface DemandaService {

	/**
	 * Every filter arrives as its own argument: id lists for areas, objetivos, status, tipos,
	 * cidades and rodovias, plus single values such as trecho, grupo and publica. statusCodes is a
	 * List<Character> filter kept apart from the List<Integer> status ids. The date range uses
	 * java.util.Date, unlike findDemandasWithDate.
	 */
	public List<Demanda> findDemandas(List<Integer> idEmpresa, String desPesquisa, Integer idUsuarioDemanda, Date datInicial, Date datFinal, List<Character> statusCodes, String orderFields, List<Integer> areas, List<Integer> objetivos, List<Integer> status, List<Integer> tipos, List<Integer> cidades, List<Integer> rodovias, Integer trecho, String usuario, Integer grupo, Integer publica, Boolean todasDemandas);

	/**
	 * Takes its range as LocalDateTime and adds paging through pagina and qtdRegistros plus an
	 * order string; the result is a plain List with no total count attached.
	 */
	public List<Demanda> findDemandasWithDate(final List<Integer> idsEmpresas, String descricao, Integer idResponsavel, LocalDateTime dataIni, LocalDateTime dataFim, List<Character> situacao, String setor, List<Integer> idareas, List<Integer> idtipos, List<Integer> idstatus, List<Integer> objetivos, List<Integer> priorizacao, List<Integer> indices, Integer idCidade, String order, Integer pagina, Integer qtdRegistros, Boolean ativos);

	/**
	 * Takes two separate ids, idDemanda and idDemandas, after the company id; keep them in the
	 * declared order, since both are Integer and a swap still compiles.
	 */
	public Demanda getDemandaById(Integer idEmpresa, Integer idDemanda, Integer idDemandas);

	/**
	 * The public lookup takes a city id as its third argument where getDemandaById takes a second
	 * demand id.
	 */
	public Demanda getDemandaPublicaById(Integer idEmpresa, Integer idDemanda, Integer idCidade);

	/**
	 * Versions of one demand are addressed by company and demand id; getLastVersao returns the
	 * last version number as a boxed Integer.
	 */
	public List<Demanda> findVersoesDemanda(Integer idEmpresa, Integer idDemanda);

	/**
	 * The three creation entry points share the (Demanda, idOwner, MultipartFile[]) shape, but
	 * createDemanda and createDemandaPublic take attachment ids as List<String> while
	 * createFaixaDominio takes List<Integer>.
	 */
	public Demanda createDemanda(Demanda demanda, String idOwner, MultipartFile[] arquivos, List<String> mapNewAnexos) throws BusinessException;

	public Demanda createDemandaPublic(Demanda demanda, String idOwner, MultipartFile[] arquivos, List<String> idAnexos) throws BusinessException;

	public Demanda createFaixaDominio(Demanda demanda, String idOwner, MultipartFile[] arquivos, List<Integer> idAnexos) throws BusinessException;

	/**
	 * Delete, close and reopen all return Boolean; closing takes an idDevolutiva and a motivo,
	 * reopening an idReabertura, and only these two take an idCidade.
	 */
	public Boolean deleteDemanda(Integer idEmpresa, Integer idDemanda, Integer idUsuario, String motivo) throws BusinessException;

	public Boolean encerrarDemanda(final Integer idEmpresa, final Integer idDemanda, final Integer idUsuario, Integer idDevolutiva, String motivo, Integer idCidade) throws BusinessException;

	public Boolean reabrirDemanda(final Integer idEmpresa, final Integer idDemanda, Integer idUsuario, Integer idReabertura, Integer idCidade) throws BusinessException;

	public Integer getLastVersao(Integer idEmpresa, Integer idDemanda);

	/**
	 * Area CRUD sets the pattern reused for status, tipos, objetivos, índices, pesos and tipos de
	 * solicitante: find by company plus a text filter, get by id, save returning the stored
	 * entity, delete by id.
	 */
	public List<DemandaArea> findAreas(Integer idEmpresa, String nomeArea);

	public DemandaArea getAreaById(Integer idArea);

	public DemandaArea saveArea(DemandaArea area, Integer idUsuario) throws BusinessException;

	public void deleteArea(Integer idArea) throws BusinessException;

	/**
	 * Lists history entries by company and demand, with a TipoAcessoHistorico argument passed
	 * alongside them.
	 */
	public List<DemandaHistorico> findHistoricos(Integer idEmpresa, Integer idDemanda, TipoAcessoHistorico tipoAcessoHistorico);

	public DemandaHistorico getHistoricoById(Integer idEmpresa, Integer idDemanda, Integer idHistorico, Integer idUsuario);

	public void saveHistorico(DemandaHistorico demandaHistorico, Integer idCidade) throws BusinessException;

	public void deleteHistorico(Integer idEmpresa, Integer idDemanda, Integer idHistorico, Integer idUsuario) throws BusinessException;

	public List<DemandaStatus> findStatus(Integer idEmpresa, String nomeStatus);

	public DemandaStatus getStatusById(Integer idStatus);

	public DemandaStatus saveStatus(DemandaStatus status, Integer idUsuario) throws BusinessException;

	public void deleteStatus(Integer idStatus) throws BusinessException;

	public List<DemandaTipo> findTipos(Integer idEmpresa, Integer idArea, String descricao);

	public DemandaTipo getTipoById(Integer idTipo);

	public DemandaTipo saveTipo(DemandaTipo demandaTipo, Integer idUsuario) throws BusinessException;

	/**
	 * Has the same signature as saveTipo, so the method name alone decides which save path a
	 * caller gets.
	 */
	public DemandaTipo saveTipoAnexo(DemandaTipo demandaTipo, Integer idUsuario) throws BusinessException;

	public void deleteTipo(Integer idTipo) throws BusinessException;

	public Demanda updateDemanda(Demanda demanda, Integer idUsuario) throws BusinessException;

	/**
	 * Partial update takes a loose Map<String, Object> and an idType instead of a Demanda, and
	 * returns a String rather than the updated entity.
	 */
	public String updateDemandaParcial(Map<String, Object> request, Integer idType, Integer idDemanda, Integer idCidade) throws BusinessException;

	/**
	 * The two overloads differ in context and file source: this one takes idEmpresa, idUsuario and
	 * a MultipartFile; the next takes an owner string, idCidade and an UploadedFileInfo.
	 */
	public DemandaHistorico saveAnexoHistorico(Integer idEmpresa, DemandaHistorico historico, String txtHistorico, Integer idUsuario, MultipartFile multipartFile) throws BusinessException;

	public DemandaHistorico saveAnexoHistorico(String owner, DemandaHistorico historico, String txtHistorico, Integer idCidade, UploadedFileInfo fileInfo) throws BusinessException;

	public Boolean removeAnexoHistorico(Integer idEmpresa, Integer idDemanda, Integer idHistorico, Integer idAnexo, Integer idUsuario) throws BusinessException;

	/**
	 * Overloads saveArea(DemandaArea, Integer) by parameter type; this form takes a whole Demanda
	 * and a city id, returns Boolean and declares no BusinessException.
	 */
	public Boolean saveArea(Demanda demanda, Integer idCidade);

	public Boolean saveResponsavelArea(Demanda demanda, Integer idCidade);

	/**
	 * Both mail builders take a remetente and a params map; only the internal one takes a user id,
	 * and only the external one takes the reabertura flag.
	 */
	public Boolean generateMailInterno(Demanda demanda, Integer idUsuario, String remetente, Map<String, Object> params) throws BusinessException;

	public Boolean generateMailExterno(Demanda demanda, String remetente, Map<String, Object> params, Boolean reabertura) throws BusinessException;

	public void deleteObjetivo(Integer idObjetivo) throws BusinessException;

	/**
	 * Unlike the other catalog saves, objectives are saved with a city id rather than a user id.
	 */
	public DemandaObjetivo saveObjetivo(DemandaObjetivo objetivo, Integer idCidade) throws BusinessException;

	public DemandaObjetivo getObjetivoById(Integer idObjetivo);

	public List<DemandaObjetivo> findObjetivos(Integer idEmpresa, String nome, Integer idArea);

	/**
	 * One overload takes a single MultipartFile and returns the created DemandaHistorico; the next
	 * takes a MultipartFile array plus a list of demmandaIds and returns only a Boolean.
	 */
	public DemandaHistorico createHistorico(Integer idEmpresa, Integer idDemanda, String user, String txtHistorico, MultipartFile multipartFile, String os) throws BusinessException;

	public Boolean createHistorico(Integer demanda, Integer idEmpresa, String atendente, String resolucao, MultipartFile[] anexos, List<Integer> demmandaIds) throws BusinessException;

	/**
	 * Overloaded later by a form that adds a tipoAnexo string and a Usuario; both take a primitive
	 * boolean for the anonymous flag.
	 */
	public DemandaHistorico createHistoricoAnonymousUser(Integer idEmpresa, Integer idDemanda, String nome, String email, MultipartFile multipartFile, String commentText, boolean anonymoususer) throws BusinessException;

	/**
	 * Saving an answer takes a Character situacao, an API URL and a TipoOrigemHistorico besides
	 * the company, demand, history entry and user ids.
	 */
	public DemandaHistorico saveResposta(Integer idEmpresa, Integer idDemanda, Integer idHistorico, final Integer idUsuario, Character situacao, String resposta, String urlAPI, Integer idCidade, TipoOrigemHistorico tipoOrigem) throws BusinessException;

	public List<Demanda> findAllDemandasByCidade(Integer id);

	public List<IndicePriorizacao> findIndices(Integer idEmpresa, String descricao);

	public IndicePriorizacao getIndiceById(Integer idIndice);

	public IndicePriorizacao saveIndice(IndicePriorizacao priorizacao, Integer idUsuario) throws BusinessException;

	/**
	 * deleteIndice takes the user id, while deletePeso takes only the id.
	 */
	public void deleteIndice(Integer id, Integer idUsuario) throws BusinessException;

	public List<PesoPriorizacao> findPesos(Integer idEmpresa, String descricao);

	public PesoPriorizacao getPesoById(Integer idPeso);

	public PesoPriorizacao savePeso(PesoPriorizacao priorizacao, Integer idUsuario) throws BusinessException;

	public void deletePeso(Integer id) throws BusinessException;

	public List<DemandaResponsavel> findByDemanda(Integer idEmpresa, Integer idDemanda);

	public DemandaResponsavel saveDemandaResponsavel(DemandaResponsavel responsavel, Integer idUsuario) throws BusinessException;

	/**
	 * Removing a responsible needs company, demand, user and city ids in addition to the record
	 * id.
	 */
	public void deleteDemandaResponsavel(Integer id, Integer idEmpresa, Integer idDemanda, Integer idUsuario, Integer idCidade) throws BusinessException;

	/**
	 * Counts are returned in a String-keyed map; this one-argument form takes a single id, and the
	 * overload below adds a group filter.
	 */
	public Map<String, Integer> findResumoDemandasByStatus(Integer id);

	/**
	 * FAQ and contact (FaleConosco) operations declare no BusinessException, and their deletes
	 * report the outcome as a Boolean.
	 */
	public PerguntaFrequente savePerguntaFrequente(PerguntaFrequente descricao, Integer idUsuario);

	public List<PerguntaFrequente> findPerguntasFrequentes(Integer idEmpresa, String descricao);

	public PerguntaFrequente getPerguntaFrequenteById(Integer idPerguntaFrequente);

	public Boolean deletePerguntaFrequente(Integer idPerguntaFrequente);

	public List<FaleConosco> findFaleConosco(Integer idEmpresa, String nome);

	public FaleConosco getFaleConoscoById(Integer idfaleconosco);

	public FaleConosco saveFaleConosco(FaleConosco faleConosco, Integer idUsuario);

	public Boolean deleteFaleConosco(Integer idFaleConosco);

	/**
	 * The attachment id travels as a String here and the method returns a String, while
	 * deleteAnexo takes the id as Integer plus a separate anexo string.
	 */
	public String saveAnexo(Integer idEmpresa, Integer idDemanda, final String idOwner, String idAnexo, UploadedFileInfo fileInfo) throws BusinessException;

	public List<DemandaAnexo> findAnexos(Integer idEmpresa, Integer idDemanda);

	public Boolean deleteAnexo(Integer idEmpresa, Integer idDemanda, Integer idAnexo, Integer idUsuario, String anexo) throws BusinessException;

	/**
	 * Lookup takes attachment ids together with type names, not a company or demand id.
	 */
	public List<DemandaAnexo> findAnexosByTipo(List<Integer> idAnexos, List<String> nomeTipos);

	public List<DemandaControleTerceiro> findControlesTerceiros(Integer idEmpresa, Integer idDemanda);

	/**
	 * The third-party control flow is split across send, send-for-approval, save, approve and
	 * reject calls, each taking the DemandaControleTerceiro record.
	 */
	public DemandaControleTerceiro envioControleTerceiro(DemandaControleTerceiro terceiro, Integer idUsuario) throws BusinessException;

	public DemandaControleTerceiro envioAprovacaoControleTerceiro(DemandaControleTerceiro requestDemandaTerceiro, Integer userId) throws BusinessException;

	public void saveControleTerceiro(DemandaControleTerceiro term) throws BusinessException;

	public Demanda saveDemandaRevisao(Integer idEmpresa, Integer idDemanda, Integer idUsuario) throws BusinessException;

	/**
	 * Parameter order here is user, demand, company, city, unlike most methods where the company
	 * id comes first; all four are Integer, so a swap still compiles.
	 */
	public void deleteDemandaVersao(Integer userId, Integer demandId, Integer orgId, Integer cidadeId) throws BusinessException;

	public Boolean createLog(Integer idEmpresa, Integer idDemanda, String useName, String text, Integer idCidade) throws BusinessException;

	public List<DemandaLog> findLogs(Integer idEmpresa, Integer idDemanda);

	public void aprovarControleTerceiro(DemandaControleTerceiro terceiro, Integer idUsuario) throws BusinessException;

	public void reprovarControleTerceiro(DemandaControleTerceiro terceiro, Integer idUsuario) throws BusinessException;

	/**
	 * GUT matrix: calculate for one demand, for every demand of a company, or update stored GUT
	 * data with a responsible id; the Demanda overload further below declares no exception.
	 */
	public DemandaMatrizGutDTO calcularMatrizGut(Integer demanda, Integer idEmpresa, Integer idCidade) throws BusinessException;

	public List<DemandaMatrizGutDTO> calcularMatrizGutEmpresa(Integer idEmpresa) throws BusinessException;

	public DemandaMatrizGutDTO atualizarDadosGut(Integer idDemanda, Integer idEmpresa, Integer idCidade, DemandaMatrizGutDTO dadosGut, Integer idResponsavelMatriz) throws BusinessException;

	/**
	 * Both paginated searches take the same FiltroFaixaDominioFederadaDTO and return a
	 * PaginaFederadaDTO of FaixaDominioResumoDTO.
	 */
	public PaginaFederadaDTO<FaixaDominioResumoDTO> findFaixasDominioPaginado(Integer idEmpresa, Integer idUsuarioDemanda, FiltroFaixaDominioFederadaDTO filtro);

	public PaginaFederadaDTO<FaixaDominioResumoDTO> findDemandasIntegradasPaginado(Integer idEmpresa, Integer idUsuarioDemanda, FiltroFaixaDominioFederadaDTO filtro);

	/**
	 * Argument order is demand, company, version here, whereas getDemandaById starts with the
	 * company id.
	 */
	public Demanda getDemandaByIdDestacada(Integer idDemanda, Integer idEmpresa, Integer versao);

	public Integer getGrupoById(Integer idEmpresa, Integer idDemanda);

	public ResultadoCargaFaixaDominioVO importarFaixaDominio(Demanda demanda, String usuario, OpcoesCargaFaixaDominio opcoes) throws BusinessException;

	public void limparContextoPersistencia();

	/**
	 * Protocol and revision checks return primitive boolean, so implementations cannot return null
	 * for them.
	 */
	public boolean existeFaixaDominioPorProtocolo(Integer idEmpresa, String nroProtocolo, Integer versao);

	public List<Integer> findIdsFaixaDominioPorProtocolo(Integer idEmpresa, String nroProtocolo);

	public boolean existeRevisaoNaCadeia(Integer idEmpresa, Integer idDemanda, Integer versao);

	public boolean revisaoNasceuDeImportacao(Integer idEmpresa, Integer idDemanda, Integer versao);

	public Integer equalizarVersaoAtualFaixaDominio(Integer idEmpresa, Integer idDemanda);

	public List<RevisaoFaixaDominioVO> findRevisoesFaixaDominio(Integer idEmpresa, String nroProtocolo, Integer versao);

	/**
	 * An attachment in a revision is matched by file name together with a Long size.
	 */
	public boolean existeAnexoNaRevisao(Integer idEmpresa, Integer idDemanda, Integer versao, String nomeArquivo, Long tamanho);

	public List<Integer> findSeqTiposArquivoNaRevisao(Integer idEmpresa, Integer idDemanda, Integer versao);

	/**
	 * Receives attachment data and its content as a separate InputStream and returns the history
	 * entry it creates.
	 */
	public DemandaHistorico importarAnexoFaixaDominio(AnexoCargaFaixaDominioVO dados, InputStream conteudo) throws BusinessException;

	public List<DemandaTipoSolicitante> findTiposSolicitante(Integer idEmpresa, Integer idArea, String search);

	public DemandaTipoSolicitante getTipoSolicitanteById(Integer idTipoSolicitante);

	public DemandaTipoSolicitante saveTipoSolicitante(DemandaTipoSolicitante tipoSolicitante, Integer idUsuario) throws BusinessException;

	public void deleteTipoSolicitante(Integer idTipoSolicitante) throws BusinessException;

	/**
	 * Returns GED Anexo records, not DemandaAnexo, for the models linked to an objective.
	 */
	public List<Anexo> findModelosByObjetivo(Integer idObjetivo);

	public DemandaObjetivoModeloAnexo saveModeloObjetivo(Integer idEmpresa, Integer idObjetivo, Integer idAnexo, Integer idUsuario) throws BusinessException;

	public void removeModeloObjetivo(Integer idEmpresa, Integer idObjetivo, Integer idAnexo) throws BusinessException;

	public DemandaHistorico createHistoricoAnonymousUser(Integer idEmpresa, Integer idDemanda, String descricao, String login, MultipartFile file, String tipoAnexo, boolean isAnonimo, Usuario usuario) throws BusinessException;

	/**
	 * Grupo nulo conta as demandas de todos os grupos.
	 */
	public Map<String, Integer> findResumoDemandasByStatus(Integer idEmpresa, Integer grupo);

	/**
	 * Takes a preview of domain-strip records and returns the import as a
	 * ProcessoImportacao<Object>.
	 */
	public ProcessoImportacao<Object> importCadastrosFaixaDominio(Integer idEmpresa, Integer idUsuario, PreviewCadastroFaixaDominioVO preview) throws BusinessException;

	public DemandaMatrizGutDTO calcularMatrizGut(Demanda demanda);

	/**
	 * Converts a raw km text into BigDecimal and declares BusinessException for input it cannot
	 * parse.
	 */
	public BigDecimal parseValorKm(String valorBruto) throws BusinessException;

	public CorrespondenciaRelacao createRelacaoCorrespondenciaDemanda(Demanda demanda, Integer idUsuarioIns, Integer idEmpresa, Integer idCorrespondencia);

	public void deleteRelacaoCorrespondenciaDemanda(CorrespondenciaRelacao relacao);

	/**
	 * Lists links filtered by company, correspondence, demand and a TipoDemanda.
	 */
	public List<CorrespondenciaRelacao> findRelacoesCorrespondenciaByDemanda(Integer idEmpresa, Integer idCorrespondencia, Integer idDemanda, TipoDemanda tipoDemanda);

}
