/*
 * Declares the contract between callers and the correspondence service: it has only method
 * signatures, and the behaviour belongs to whatever class implements it. Many operations address
 * one record by an idLicenca and idCorrespondencia pair. createCorrespondencia hands back a
 * CorrespondenciaPK, and processarAnexos takes that key, so attachments for a new record can only
 * be uploaded once its key exists. Searches return three shapes: a plain List, a Spring Data Page
 * of full Correspondencia entities, or a Page of the lighter CorrespondenciaProjection. Many write
 * operations declare the checked BusinessException, so callers must handle or rethrow it, while
 * others declare nothing.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaApiIntegracao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAprovacaoTema;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAssinador;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistorico;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaNumero;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPleitoVO;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaProrrogacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaReferencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRevisao;
import br.com.galmetec.gesconsys.beans.correspondencia.FiltroCorrespondenciaVO;
import br.com.galmetec.gesconsys.beans.correspondencia.GrupoVinculosVO;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinatura;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloMinuta;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloNumeracao;
import br.com.galmetec.gesconsys.beans.correspondencia.ProcessoInterno;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoGeralCorrespondenciaVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.LocalizarAnexoVO;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import br.com.galmetec.gesconsys.vos.CorrespondenciaProjection;
import br.com.galmetec.gesconsys.vos.CorrespondenciaRequestDTO;
import br.com.galmetec.gesconsys.vos.VinculoObrigacaoVO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

/**
 * All members are abstract signatures. Adding, removing or reordering a parameter breaks every
 * implementation and every caller at compile time. Many methods have adjacent parameters of the
 * same type, such as several Integer ids in a row, so passing arguments in the wrong order still
 * compiles.
 */
public interface CorrespondenciaService {

    /**
     * Takes 23 positional arguments, and many neighbours share a type. Swapping idResponsavel and
     * idAprovador, or idLicenca and idModelo, compiles without complaint. It returns a List even
     * though a pageSize is passed. Its argument order also differs from the full-text searches
     * below: here texto comes second and numero fourth.
     */
    List<Correspondencia> findCorrespondencias(List<Integer> idLicencas, String texto, List<Integer> idTipos, String numero,
    		String tipoAcesso, Integer idResponsavel, List<Integer> idAreas, List<Integer> idSetores, LocalDate dataInicio, 
    		LocalDate dataFim, Integer idAprovador, Integer idOutros, String area, Integer idStatus, Integer idCorrespondenciaLicenca, 
    		String ordenacao, Integer pageSize, Boolean itensEncerrados, Integer idLicenca, Integer idModelo, String referencia,
    		Integer idDestinatario, Integer idFluxo);

	/**
	 * This 32-argument overload of findCorrespondenciasFullText filters by a single Integer
	 * idPrioridade and idOrigem, but takes idStatus as a List. The compiler picks this overload or
	 * the one at 89 purely by argument count, 32 against 34.
	 */
	Page<Correspondencia> findCorrespondenciasFullText(List<Integer> idLicencas, String numero, List<Integer>idTipos, String tipoAcesso,
			List<Integer> idAreas, String texto, Integer idResponsavel, List<Integer> idSetores, List<Integer> idStatus,
			LocalDate dataInicio, LocalDate dataFim, List<String> camposAdicionais, Integer idDestinatario, String descricao,
			String observacoes, Integer idCorrespondencia, Integer idLicenca, String ordenacao, List<Integer> idUsuarios,
			Boolean itensEncerrados, Integer pageSize, String termosBusca, Integer idModelo, String numeroProrrogacao,
			String numeroProtocolo, String item, String fase, Integer idFluxo, Integer idTema, Integer idPrioridade,
			Integer idOrigem, String referencia);

	/**
	 * Same 32 parameters as the full-text overload at 65, in the same order, but it returns
	 * Page<CorrespondenciaProjection> instead of full entities. A caller switching between the two
	 * only changes the element type it reads.
	 */
	Page<CorrespondenciaProjection> findCorrespondenciasFullTextSpec(List<Integer> idLicencas, String numero, List<Integer>idTipos, String tipoAcesso,
			List<Integer> idAreas, String texto, Integer idResponsavel, List<Integer> idSetores, List<Integer> idStatus,
			LocalDate dataInicio, LocalDate dataFim, List<String> camposAdicionais, Integer idDestinatario, String descricao,
			String observacoes, Integer idCorrespondencia, Integer idLicenca, String ordenacao, List<Integer> idUsuarios,
			Boolean itensEncerrados, Integer pageSize, String termosBusca, Integer idModelo, String numeroProrrogacao,
			String numeroProtocolo, String item, String fase, Integer idFluxo, Integer idTema, Integer idPrioridade,
			Integer idOrigem, String referencia);

	/**
	 * The 34-argument projection variant inserts List<Integer> idsPrioridade and idsOrigem before
	 * the single idPrioridade and idOrigem. A caller therefore passes both the list and the
	 * single-value form, positionally, in that order.
	 */
	Page<CorrespondenciaProjection> findCorrespondenciasFullTextSpec(List<Integer> idLicencas, String numero, List<Integer>idTipos, String tipoAcesso,
			List<Integer> idAreas, String texto, Integer idResponsavel, List<Integer> idSetores, List<Integer> idStatus,
			LocalDate dataInicio, LocalDate dataFim, List<String> camposAdicionais, Integer idDestinatario, String descricao,
			String observacoes, Integer idCorrespondencia, Integer idLicenca, String ordenacao, List<Integer> idUsuarios,
			Boolean itensEncerrados, Integer pageSize, String termosBusca, Integer idModelo, String numeroProrrogacao,
			String numeroProtocolo, String item, String fase, Integer idFluxo, Integer idTema, List<Integer> idsPrioridade,
			List<Integer> idsOrigem, Integer idPrioridade, Integer idOrigem, String referencia);

    /**
     * Entity-returning twin of the overload at 81, with the same 34 parameters in the same order.
     * Here the sector filter is named idSetorAreas instead of idSetores.
     */
    Page<Correspondencia> findCorrespondenciasFullText(List<Integer> idLicencas, String numero, List<Integer> idTipos,
    		String tipoAcesso, List<Integer> idAreas, String texto, Integer idResponsavel, List<Integer> idSetorAreas,
    		List<Integer> idStatus, LocalDate dataInicio, LocalDate dataFim, List<String> camposAdicionais,
    		Integer idDestinatario, String descricao, String observacoes, Integer idCorrespondencia, Integer idLicenca, 
    		String ordenacao, List<Integer> idUsuarios, Boolean itensEncerrados, Integer pageSize, String termosBusca, 
    		Integer idModelo, String numeroProrrogacao, String numeroProtocolo, String item, String fase, Integer idFluxo,
    		Integer idTema, List<Integer> idsPrioridade, List<Integer> idsOrigem, Integer idPrioridade, Integer idOrigem,
    		String referencia);

    /**
     * Takes a single idTipo and idLicenca, unlike the list filters of the main searches, and is
     * anchored on one idCorrespondencia.
     */
    List<Correspondencia> findCorrespondenciasAssociar(Integer idCorrespondencia, String texto, String numero, Integer idTipo,
    		Integer idResponsavel, Integer idLicenca);

    /**
     * Takes a List of licence ids, although the parameter name is singular.
     */
    List<Correspondencia> findCorrespondenciasLicenca(List<Integer> idLicenca, String termosBusca);

    List<Correspondencia> findCorrespondenciasByLicenca(Integer idLicenca, Integer idTipo);

    /**
     * Argument order is idLicenca then idCorrespondencia. Other members reverse this, such as
     * findIntegracoes and allowAssinaturaDigital. Both arguments are Integer, so the compiler will
     * not catch a swap.
     */
    Correspondencia getCorrespondenciaById(Integer idLicenca, Integer idCorrespondencia);

    /**
     * Returns the approval status as a raw Integer code rather than a typed value.
     */
    Integer getStatusAprovacao(Integer idLicenca, Integer idCorrespondencia);

    /**
     * Returns a primitive boolean and declares no checked exception.
     * removeCorrespondenciaComVinculos at 391 takes the same six parameters but declares
     * BusinessException, so changing which of the two a caller uses changes its exception
     * handling.
     */
    boolean removeCorrespondencia(Integer idLicenca, Integer idCorrespondencia, String motivoCancelamento, String correspondenciaLicenca,
    		Integer idCorrespondenciaLicenca, String tipoCorrespondencia);

    Integer removeCorrespondenciaLicenca(Integer idLicenca);

    /**
     * The two-argument findAnexos returns CorrespondenciaAnexo entities. The eleven-argument
     * overload at 141 returns LocalizarAnexoVO rows instead.
     */
    List<CorrespondenciaAnexo> findAnexos(Integer idLicenca, Integer idCorrespondencia);

    List<CorrespondenciaResponsavel> findResponsaveis(Integer idLicenca, Integer idCorrespondencia);

    /**
     * Returns a Set of CorrespondenciaPK rather than entities. A caller checks each element of its
     * input list by key, which relies on CorrespondenciaPK equality and hashing.
     */
    Set<CorrespondenciaPK> filtrarAprovaveisPeloUsuario(List<Correspondencia> correspondencias, Integer idAreaAtividade);

    /**
     * Has exactly the same parameter list as findCorrespondenciasByResponsavelResposta at 123.
     * Only the method name tells the two apart.
     */
    List<Correspondencia> findCorrespondenciasByResponsavelArea(List<Integer> idLicencas, Integer idTipo, Integer idAreaAtividade,
    		String termosBusca, List<Integer> idSetorAreas, List<Integer> idsStatus);

    List<Correspondencia> findCorrespondenciasByResponsavelResposta(List<Integer> idLicencas, Integer idTipo,
    		Integer idAreaAtividade, String termosBusca, List<Integer> idSetorAreas, List<Integer> idsStatus);

    List<Correspondencia> findCorrespondenciasByAprovador(List<Integer> idLicencas, Integer idTipo);

    /**
     * Here idSetorAreas is a single Integer, while the searches at 120 and 123 take a List under
     * the same name.
     */
    List<Correspondencia> findPendenciasUsuario(List<Integer> idLicencas, Integer idSetorAreas, Integer idUsuario,
    		String termosBusca, List<Integer> idsStatus, List<Integer> idTipos, String ordenacao, Boolean itensEncerrados);

    /**
     * Adds idLicenca and pageSize after ordenacao, which findPendenciasUsuario at 128 does not
     * take. It also omits itensEncerrados.
     */
    List<Correspondencia> findParticipacoesUsuario(List<Integer> idLicencas, Integer idSetorAreas, Integer idUsuario,
    		String termosBusca, List<Integer> idsStatus, List<Integer> idTipos, String ordenacao, Integer idLicenca, Integer pageSize);

    /**
     * idsStatus is a Set here, while most other status filters in this interface are Lists.
     */
    List<Correspondencia> findCorrespondenciasByStatus(Integer idLicenca, Set<Integer> idsStatus, Integer idTipo);

    List<CorrespondenciaResponsavel> findResponsaveisByCorrespondencia(List<Integer> idLicencas, List<Integer> idsCorrespondencia, Integer idCorrespondenciaLicenca);

    List<CorrespondenciaResponsavel> findAprovadoresRelatorio(List<Integer> idsLicencas, LocalDate dataInicio, LocalDate dataFim,
    		List<Integer> idAreas, Integer idResponsavel, List<Integer> idsTipos);

    /**
     * The date range uses java.util.Date, unlike the LocalDate ranges of the correspondence
     * searches. Callers holding LocalDate values must convert them first.
     */
    List<LocalizarAnexoVO> findAnexos(Integer idLicenca, Integer idCorrespondencia, String nomeArquivo, String numeroNotificacao,
    		Date dataInicio, Date dataFim, List<String> extensoes, List<Integer> idTipos, String nomeUsuario, String tipoAcesso,
    		String textoAnexado);

    /**
     * Returns the new record's CorrespondenciaPK, which processarAnexos then takes. Obligations,
     * attachments and recipients arrive as separate lists beside the entity, and any failure
     * surfaces as BusinessException.
     */
    CorrespondenciaPK createCorrespondencia(Correspondencia correspondencia, List<CorrespondenciaObrigacao> obrigacoes, List<CorrespondenciaAnexo> anexos,
    		List<CorrespondenciaDestinatario> destinatarios, String referencia, String numeroNotificacao, String nomeUsuario) throws BusinessException;

    /**
     * Fills the transient responsaveis list of the loaded correspondence and returns it.
     */
    Correspondencia enrichCorrespondencia(Correspondencia correspondencia);

    /**
     * Uploads the files of a new correspondence as its attachments; the i-th file gets the i-th
     * entry of tiposAnexo (TIPO_ANEXO when absent). The "correspondencia" part is not a file.
     */
    void processarAnexos(MultiValueMap<String, MultipartFile> arquivos, CorrespondenciaRequestDTO correspondencia,
    		CorrespondenciaPK correspPK, UsuarioSessao sessaoUsuario) throws BusinessException;

    /**
     * definirResponsavel is a primitive boolean and cannot be null. The result is a boxed Boolean.
     */
    Boolean updateCorrespondencia(Correspondencia correspondencia, String referencia, String tipoAcesso, String nomeUsuario, boolean definirResponsavel)
    		throws BusinessException;

    Boolean saveCorrespondenciaTipo(Integer idLicenca, Integer idCorrespondencia, Integer idCorrespondenciaLicenca, Integer idTipo, String nomeUsuario,
    		String tipoAcesso) throws BusinessException;

    /**
     * Takes the shared Anexo type, not CorrespondenciaAnexo, and declares no exception.
     */
    void updateAnexo(Anexo anexo);

    /**
     * Unlike the registraUploadAnexo overloads at 180 to 185, which take the same leading three
     * arguments, saveAnexo declares no BusinessException.
     */
    CorrespondenciaAnexo saveAnexo(CorrespondenciaAnexo anexo, Integer idCorrespondenciaLicenca, Integer idCorrespondencia);

    /**
     * Returns the number as a String. This is separate from the structured CorrespondenciaNumero
     * returned by the protocol-number methods below.
     */
    String saveNumeroMinuta(Integer idLicenca, Integer idCorrespondencia, Integer idCorrespondenciaAnexo, Integer idTipo, Integer idUsuario)
    		throws BusinessException;

    /**
     * calcularNumeroProtocoloInterno declares no exception and ends with idArea then
     * idNumeroUnico. gerarNumeroProtocoloInterno at 175 declares BusinessException and ends with
     * idUsuario then idArea. All of these are Integer, so mixing up the two orders compiles.
     */
    CorrespondenciaNumero calcularNumeroProtocoloInterno(Integer idLicenca, Integer idCorrespondencia, Integer idTipo, Integer idArea, Integer idNumeroUnico);

    CorrespondenciaNumero gerarNumeroProtocoloInterno(Integer idLicenca, Integer idCorrespondencia, Integer idTipo, Integer idUsuario, Integer idArea)
    		throws BusinessException;

    Boolean savePleito(Integer idLicenca, Integer idCorrespondencia, Integer idStatusPleito, Integer idUsuario) throws BusinessException;

    CorrespondenciaAnexo registraUploadAnexo(CorrespondenciaAnexo anexo, Integer idCorrespondenciaLicenca, Integer idCorrespondencia) throws BusinessException;

    /**
     * Adds an UploadedFileInfo to the three-argument form at 180.
     */
    CorrespondenciaAnexo registraUploadAnexo(CorrespondenciaAnexo anexo, UploadedFileInfo fileInfo, Integer idCorrespondenciaLicenca, Integer idCorrespondencia)
    		throws BusinessException;

    /**
     * Extends the overload at 182 with desativarAnexo, which is passed as a String rather than a
     * boolean.
     */
    CorrespondenciaAnexo registraUploadAnexo(CorrespondenciaAnexo anexo, UploadedFileInfo fileInfo, Integer idCorrespondenciaLicenca, Integer idCorrespondencia,
    		String desativarAnexo) throws BusinessException;

    /**
     * The two removeAnexo overloads share their first three Integer types. They are selected by
     * arity: five arguments here, six at 191, where the fourth is idGrupo instead of idAnexo.
     */
    Boolean removeAnexo(Integer idLicenca, Integer idCorrespondencia, Integer idAnexo, Integer idCorrespondenciaLicenca, String nomeUsuario)
    		throws BusinessException;

    Boolean removeAnexo(Integer idLicenca, Integer idCorrespondencia, Integer idGrupo, Integer idLicencaArquivo, String tipoAcesso, String nomeUsuario)
    		throws BusinessException;

    CorrespondenciaAnexo getAnexoBySeq(Integer idLicenca, Integer idCorrespondencia, Integer idArquivo);

    /**
     * Identifies the attachment by a table name String plus an id.
     */
    CorrespondenciaAnexo getAnexoByTipo(Integer idLicenca, Integer idCorrespondencia, String nomeTabela, Integer idArquivosGeral);

    /**
     * Takes the TipoAnexoCorrespondencia type and an idLocal, and returns the sequence as an
     * Integer.
     */
    Integer getSequenciaAnexo(Integer idLicenca, Integer idCorrespondencia, TipoAnexoCorrespondencia tipo, Integer idLocal);

    /**
     * Returns the removed CorrespondenciaResponsavel rather than a flag. Note that
     * correspondenciaLicenca is a String while idCorrespondenciaLicenca is an Integer.
     */
    CorrespondenciaResponsavel deleteResponsavel(Integer idLicenca, Integer idCorrespondencia, Integer idResponsavel, Integer idCorrespondenciaLicenca,
    													String correspondenciaLicenca);

    /**
     * executeProtocolar, executeEnvioProtocolo and executeEncerrar share this exact signature and
     * all declare BusinessException. executeReabertura at 234 has the same parameters but declares
     * no checked exception.
     */
    Boolean executeProtocolar(Correspondencia correspondencia, Integer idCorrespondenciaLicenca, String tipoCorrespondencia) throws BusinessException;

    Boolean executeEnvioProtocolo(Correspondencia correspondencia, Integer idCorrespondenciaLicenca, String tipoCorrespondencia) throws BusinessException;

    Boolean executeEncerrar(Correspondencia correspondencia, Integer idCorrespondenciaLicenca, String tipoCorrespondencia) throws BusinessException;

	/**
	 * Takes the full entity, the responsible party and an idAreaAtividade. It returns a
	 * CorrespondenciaResponsavel.
	 */
	CorrespondenciaResponsavel saveResponsavel(Correspondencia correspondencia,
    		CorrespondenciaResponsavel correspondenciaResponsavel, Integer idAreaAtividade) throws BusinessException;

    Boolean modificarFluxoAprovacao(Integer idLicenca, Integer idCorrespondencia, Integer idFluxoAprovacao) throws BusinessException;

    /**
     * Returns an Integer rather than a Boolean, unlike the revisar and reprovar methods next to
     * it.
     */
    Integer aprovarCorrespondencia(Integer idLicenca, Integer idCorrespondencia, Integer idCorrespondenciaLicenca, String tipoCorrespondencia,
    		Integer idCorrespondenciaAprovacao, String nomeUsuario) throws BusinessException;

    /**
     * Ends with a String correspondenciaLicenca. reprovarCorrespondencia at 220 instead puts a
     * String tipoCorrespondencia third and idCorrespondenciaLicenca fourth, so the argument orders
     * are not interchangeable.
     */
    Boolean revisarCorrespondencia(Integer idLicenca, Integer idCorrespondencia, Integer idCorrespondenciaLicenca, String correspondenciaLicenca)
    		throws BusinessException;

    /**
     * idAprovadorAnterior is an Integer sitting just before nomeUsuario.
     */
    Boolean reprovarCorrespondencia(Integer idLicenca, Integer idCorrespondencia, String tipoCorrespondencia, Integer idCorrespondenciaLicenca,
    		Integer idAprovadorAnterior, String nomeUsuario) throws BusinessException;

    /**
     * Addresses the approval through a CorrespondenciaResponsavel instead of an id pair.
     */
    Boolean reabrirAprovacao(CorrespondenciaResponsavel correspondenciaResponsavel, Integer idCorrespondenciaLicenca, String tipoCorrespondencia)
    		throws BusinessException;

    void deleteAnexo(CorrespondenciaAnexo anexo) throws BusinessException;

    Boolean cancelarAprovacaoCorrespondencia(CorrespondenciaResponsavel correspondenciaResponsavel) throws BusinessException;

    /**
     * Selects the attachment by responsible party plus a String fase.
     */
    CorrespondenciaAnexo getAnexoByResponsavel(Integer idLicenca, Integer idCorrespondencia, Integer idResponsavel, String fase);

	List<CorrespondenciaPleitoVO> findHistoricoCorrespondencia(Integer idLicenca, Integer idCorrespondencia);

	Boolean executeReabertura(Correspondencia correspondencia, Integer idCorrespondenciaLicenca, String tipoCorrespondencia);

	/**
	 * Argument order is idLicenca, idDestinatario, idCorrespondencia, with the record id last.
	 * Compare getCorrespondenciaById at 105.
	 */
	CorrespondenciaDestinatario getDestinatarioById(Integer idLicenca, Integer idDestinatario, Integer idCorrespondencia);

	List<CorrespondenciaDestinatario> findDestinatarios(Integer idLicenca, Integer idTipoContato);

	CorrespondenciaDestinatario saveDestinatario(CorrespondenciaDestinatario destinatario, Integer idCorrespondenciaLicenca) throws BusinessException;

	/**
	 * Batch form of saveDestinatario at 240. It takes one idCorrespondenciaLicenca for the whole
	 * list.
	 */
	List<CorrespondenciaDestinatario> saveDestinatarios(List<CorrespondenciaDestinatario> correspondenciaDestinatarios, Integer idCorrespondenciaLicenca)
			throws BusinessException;

	/**
	 * Declares no checked exception, unlike saveDestinatario.
	 */
	void removeDestinatario(Integer idLicenca, Integer idCorrespondencia, Integer idDestinatario);

	List<CorrespondenciaHistorico> findHistoricos(Integer idLicenca, Integer idCorrespondencia);

	/**
	 * Returns a boxed Boolean and declares no exception.
	 */
	Boolean criarHistorico(Integer idLicenca, Integer idCorrespondencia, String motivo, String referencia,
			Integer idCorrespondenciaLicenca);

	/**
	 * Results are keyed by String rather than by CorrespondenciaPK. A caller must therefore derive
	 * the same String key the implementation produces in order to look up a record.
	 */
	Map<String, LocalDateTime> findDatasInsercaoMinuta(List<CorrespondenciaPK> correspondencias);

	/**
	 * Uses the same String-keyed convention as findDatasInsercaoMinuta, returned as a Set.
	 */
	Set<String> findChavesComMinutaAtiva(List<CorrespondenciaPK> correspondencias);

	Boolean executePostagem(Integer idLicenca, Integer idCorrespondencia, Integer idCorrespondenciaLicenca) throws BusinessException;

	/**
	 * Takes the TipoAprovacaoCorrespondencia type and an optional-looking initiating id. It
	 * declares no exception.
	 */
	Boolean updateStatusAprovacao(Integer idLicenca, Integer idCorrespondencia, Integer idCorrespondenciaLicenca, TipoAprovacaoCorrespondencia tipoAprovacao,
			Integer idCorrespondenciaIniciadora);

	/**
	 * Takes the attachment entity plus the id of the reply record, and returns nothing.
	 */
	void trocaCartaReposta(CorrespondenciaAnexo correspondenciaAnexo, Integer idCorrespondenciaResposta);

	void desativarCartaResposta(Integer idLicenca, Integer idCorrespondencia, Integer idCorrespondenciaAnterior);

	Boolean saveResponsavelResposta(Integer idLicenca, Integer idCorrespondencia, Integer idCorrespondenciaLicenca, Integer idCorrespondenciaAnexo,
			Integer idCorrespondenciaResposta);

	Boolean saveTipoProtocolo(Integer idLicenca, Integer idCorrespondencia, Integer idCorrespondenciaAnexo, Integer idResponsavel);

	/**
	 * templateParams is a String-to-Object map handed to mail generation. tipoAcessoUsuario is a
	 * boxed Boolean.
	 */
	Boolean generateMail(Correspondencia correspondencia, List<Integer> idLicencaContato, Integer idTipo, String assunto, Map<String, Object> templateParams,
			Boolean tipoAcessoUsuario, String nomeUsuario);

	/**
	 * The two removeNumeroMinuta overloads differ in return type as well as parameters. This one
	 * returns the updated Correspondencia, while the one at 275 returns a Boolean and takes the
	 * number as a String.
	 */
	Correspondencia removeNumeroMinuta(Integer idLicenca, Integer idCorrespondencia, Integer idCorrespondenciaLicenca, String tipoAcesso) throws BusinessException;

	Boolean removeNumeroMinuta(Integer idLicenca, String numero, Integer idCorrespondencia) throws BusinessException;

	/**
	 * saveArea and saveResponsavelArea at 279 both return a primitive boolean and take the whole
	 * entity plus one Integer.
	 */
	boolean saveArea(Correspondencia correspondencia, Integer idTema);

    boolean saveResponsavelArea(Correspondencia correspondencia, Integer idResponsavel);

	Correspondencia getCorrespondenciaByNroCarta(String numero, Integer idCorrespondencia);

	List<String> findResumoPeriodos(String periodo, Integer idLicenca);

	/**
	 * Takes no arguments and returns an Integer count. It depends only on stored state.
	 */
	Integer fillResumoCorrespondencias();

	/**
	 * Returns an array of KeyValue, not a List. periodo is a String.
	 */
	KeyValue[] findResumoStatusCorrespondencias(String periodo, Integer idLicenca, Integer idAreaAtividade, String tipoAcesso, List<Integer> idAreas,
			String termosBusca, List<Integer> idResponsaveis, List<Integer> idOutros);

	/**
	 * Returns untyped Object[] rows, so callers index columns by position. statuses is a single
	 * String, not a List.
	 */
	List<Object[]> findItensResumoByStatusPrazo(String periodo, Integer idLicenca, Integer idAreaAtividade, String tipoAcesso,
			List<Integer> idAreas, String termosBusca, List<Integer> idResponsaveis, List<Integer> idOutros, String statuses);

	/**
	 * findResumoCorrespondencias ends with itensVencidos, while the dashboard variant at 297 ends
	 * with selecaoGeral. Their first ten parameters match.
	 */
	ResumoGeralCorrespondenciaVO findResumoCorrespondencias(Integer idLicenca, Integer idAreaAtividade, Integer idUsuario, String ordenacao,
			List<Integer> idAreas, String termosBusca, List<Integer> idResponsaveis, Boolean itensEncerrados,
			Boolean itensAtivos, List<Integer> idFases, Boolean itensVencidos);

	ResumoGeralCorrespondenciaVO findResumoCorrespondenciasDashboard(Integer idLicenca, Integer idAreaAtividade, Integer idUsuario, String ordenacao,
			List<Integer> idAreas, String termosBusca, List<Integer> idResponsaveis, Boolean itensEncerrados,
			Boolean itensAtivos, List<Integer> idFases, Boolean selecaoGeral);

	/**
	 * Takes a destination licence id and returns an Integer.
	 */
	Integer updateLicencaCorrespondencia(Integer idLicenca, Integer idCorrespondencia, Integer idLicencaDestino);

	List<Correspondencia> findDetalhamentoCorrespondencia(Integer idLicenca, Integer idCorrespondencia, String descricao, Integer idResumo, Integer idUsuario);

	List<CorrespondenciaAnexo> findAnexosByTipo(Integer idLicenca, Integer idCorrespondencia, String tipo);

	/**
	 * Takes the caller's last known ultimaAlteracao timestamp along with the id pair.
	 */
	Correspondencia refreshData(Integer idLicenca, Integer idCorrespondencia, LocalDateTime ultimaAlteracao);

	List<ModeloMinuta> findModelosMinuta(Integer idLicenca, Integer idAreaAtividade, Integer idUsuario);

	/**
	 * The two saveModeloMinuta overloads are chosen by arity. This one takes an idRecurso; the one
	 * at 313 takes a record id, a java.io.File and an observation String.
	 */
	ModeloMinuta saveModeloMinuta(ModeloMinuta modelo, Integer idRecurso);

	ModeloMinuta saveModeloMinuta(ModeloMinuta modelo, Integer idCorrespondencia, File arquivo, String observacao);

	ModeloMinuta getModeloById(Integer idModelo);

	Boolean deleteModeloMinuta(Integer idModelo);

	/**
	 * Declares FileNotFoundException and IOException rather than BusinessException. Since the
	 * first extends the second, a single catch of IOException covers both.
	 */
	CorrespondenciaAnexo executeGerarMinuta(Integer idLicenca, Integer idCorrespondencia, Integer idModelo, Integer idCorrespondenciaLicenca) throws FileNotFoundException, IOException;

	Integer updateAnexoResponsavel(Integer idAnexo, Integer idResponsavel);

	Integer updatePleito(Integer idLicenca, Integer idCorrespondencia);

	Integer updateProcessoInterno(Integer idLicenca, Integer idCorrespondencia, Integer idProcessoInterno, String numeroProtocolo);

	/**
	 * Returns an Integer and declares no exception, even though it takes a full AssinaturaDigital.
	 */
	Integer saveAssinatura(AssinaturaDigital assinatura, Correspondencia correspondencia, Integer idCorrespondenciaLicenca);

	Correspondencia getCorrespondenciaByLicenca(Integer idLicenca);

	CorrespondenciaAnexo getAnexoCorrespondenciaByAssinatura(Integer idLicenca, Integer idAnexo);

	List<CorrespondenciaReferencia> findReferenciasByCorrespondencia(Integer idLicenca, Integer idTipoContato);

	List<CorrespondenciaReferencia> findReferenciasCruzadas(Integer idReferencia, Integer idReferenciado);

	/**
	 * Takes the referring entity together with both ids and a licence id.
	 */
	Boolean associarCorrespondencia(Integer idReferencia, Integer idReferenciado, Correspondencia referencia, Integer idCorrespondenciaLicencaReferencia)
			throws BusinessException;

	void deleteReferencia(Integer idReferenciado, Integer idReferencia, Integer idLicencaReferencia) throws BusinessException;

	/**
	 * Imports a list of Correspondencia into one licence and returns nothing.
	 */
	void saveCorrespondenciaImportacao(Integer idLicenca, List<Correspondencia> registrosImportacao, Integer idTipoContato) throws BusinessException;

	AssinaturaDigital getAssinaturaById(Integer idAssinatura);

	List<CorrespondenciaObrigacao> findObrigacoes(Integer idLicenca, Integer idCorrespondencia);

	Boolean saveObrigacao(CorrespondenciaObrigacao correspondenciaObrigacao, Integer idObrigacao) throws BusinessException;

	/**
	 * Takes five Integer ids in a row, ending with idSetorMinuta, so their order must be respected
	 * exactly.
	 */
	void deleteObrigacao(Integer idCorrespondenciaObrigacao, Integer idLicenca, Integer idCorrespondencia, Integer idCorrespondenciaLicenca, Integer idSetorMinuta)
			throws BusinessException;

	List<CorrespondenciaDestinatario> findDestinatariosByTipo(Integer idLicenca, Integer idCorrespondencia, Integer idMotivoTipo);

	/**
	 * Returns an Integer and declares BusinessException.
	 */
	Integer confirmaLeitura(Integer idLicenca, Integer idCorrespondencia, Integer idDestinatario) throws BusinessException;

	/**
	 * Takes idCorrespondencia before idLicenca.
	 */
	Boolean allowAssinaturaDigital(Integer idCorrespondencia, Integer idLicenca, Integer idConfiguracaoCorrespondencia)
			throws BusinessException;

	/**
	 * Takes no arguments and returns nothing.
	 */
	void rebuildIndexes();

	/**
	 * findIntegracoes and saveIntegracoesExternas at 364 both take idCorrespondencia before
	 * idLicenca.
	 */
	List<CorrespondenciaApiIntegracao> findIntegracoes(Integer idCorrespondencia, Integer idLicenca);

	void saveIntegracoesExternas(Integer idCorrespondencia, Integer idLicenca, List<CorrespondenciaApiIntegracao> integracoes) throws BusinessException;

	/**
	 * Uses java.util.Date for its range, and takes periodo and tipo as Strings.
	 */
	List<Correspondencia> findIntegracoesCorrespondencias(List<Integer> idLicencas, String termosBusca, String periodo, String tipo, String tipoAcesso,
			List<Integer> idMotivos, Date dataInicio, Date dataFim, Integer idCorrespondencia, String ordenacao);

	/**
	 * The three relation lookups place idLicenca differently. Here it comes last. At 371 it comes
	 * second after idTipoAcessoSistema. At 373 it follows idCorrespondencia.
	 */
	List<CorrespondenciaRelacao> findRelacoesByCondicionante(Integer idCorrespondencia, Integer idTipoAcessoSistema, Integer idLicenca);

	List<CorrespondenciaRelacao> findRelacoesByLicenca(Integer idTipoAcessoSistema, Integer idLicenca, Integer idCorrespondencia);

	List<CorrespondenciaRelacao> findRelacoesByCorrespondencia(Integer idCorrespondencia, Integer idLicenca);

	List<GrupoVinculosVO> findGruposVinculos(Integer idLicenca);

	/**
	 * Returns each edge as a primitive int array. The array length is not fixed by this signature.
	 */
	List<int[]> findEdgesCRP(Integer idLicenca);

	List<CorrespondenciaRelacao> findRelacoesByNotificacao(Integer idCorrespondencia, Integer idLicencaNotificacao, Integer idCorrespondenciaNotificacao);

	CorrespondenciaRelacao getRelacaoById(Integer idRelacao, Integer idCorrespondenciaVinculada, Integer idCorrespondencia);

	/**
	 * tipoCorrespondencia is an Integer here, while other members pass it as a String.
	 */
	CorrespondenciaRelacao saveRelacao(CorrespondenciaRelacao correspondenciaRelacao, Integer tipoCorrespondencia) throws BusinessException;

	void deleteRelacao(Integer idCorrespondenciaRelacao, Integer idCorrespondencia, Integer idCondicionante) throws BusinessException;

	List<CorrespondenciaRelacao> findVinculosCruzados(Integer idCorrespondenciaRelacao, Integer idCorrespondenciaVinculada);

	/**
	 * Returns an Integer and declares BusinessException.
	 */
	Integer removeVinculosCruzados(Integer idCorrespondenciaRelacao, Integer idCorrespondenciaVinculada, Integer idCorrespondenciaLicenca) throws BusinessException;

	boolean removeCorrespondenciaComVinculos(Integer idLicenca, Integer idCorrespondencia, String motivoCancelamento, String correspondenciaLicenca,
			Integer idCorrespondenciaLicenca, String tipoCorrespondencia) throws BusinessException;

	List<VinculoObrigacaoVO> findVinculosByObrigacao(Integer idLicenca, Integer idCorrespondenciaVinculada);

	/**
	 * desvinculaObrigacao and excluiObrigacaoComVinculos at 398 take identical parameters. Only
	 * the name tells them apart.
	 */
	Integer desvinculaObrigacao(Integer idLicenca, Integer idCorrespondenciaLicenca, Integer idCorrespondenciaVinculada) throws BusinessException;

	Integer excluiObrigacaoComVinculos(Integer idLicenca, Integer idCorrespondenciaLicenca, Integer idCorrespondenciaVinculada) throws BusinessException;

	ModeloAssinatura getModeloAssinaturaById(Integer idCorrespondencia);

	List<ModeloAssinatura> findModelosAssinatura(Integer idLicenca);

	/**
	 * Takes the entity plus a separate idModeloAssinatura.
	 */
	ModeloAssinatura saveModeloAssinatura(ModeloAssinatura modeloAssinatura, Integer idModeloAssinatura) throws BusinessException;

	Boolean deleteModeloAssinatura(Integer idModeloAssinatura) throws BusinessException;

	List<CorrespondenciaRevisao> findRevisoes(Integer idLicenca, Integer idCorrespondencia);

	/**
	 * The second argument is idTipoObrigacao, sitting between the licence and revision ids.
	 */
	CorrespondenciaRevisao getRevisaoById(Integer idLicenca, Integer idTipoObrigacao, Integer idRevisao);

	CorrespondenciaRevisao saveRevisao(CorrespondenciaRevisao correspondenciaRevisao, Integer idLicenca) throws BusinessException;

	void deleteRevisao(Integer idLicenca, Integer idCorrespondencia, Integer idRevisao) throws BusinessException;

	/**
	 * Takes the new LocalDate and the CorrespondenciaResponsavel it applies to.
	 */
	Integer updatePrevisaoResposta(LocalDate previsaoRespostaSaida, CorrespondenciaResponsavel correspondenciaResposta) throws BusinessException;

	/**
	 * Takes LocalDate bounds and Lists of responsible parties and types.
	 */
	List<Correspondencia> findRelatorioTerceiros(List<Integer> idLicencas, String tipoAcesso, LocalDate dataInicio, LocalDate dataFim, List<Integer> idResponsaveis, List<Integer> idTipos);

	/**
	 * Takes no arguments and returns a Boolean, but declares BusinessException.
	 */
	Boolean updatePrazoCorrespondencias() throws BusinessException;
	
	/**
	 * calcularDataPrazoInterno and calcularDataFinalPorPrazo at 430 share the shape licence, date,
	 * Integer prazo, String tipoPrazo and both return LocalDate. calcularPrazoPorDataFinal at 432
	 * takes two dates and returns an Integer.
	 */
	LocalDate calcularDataPrazoInterno(Integer idLicenca, LocalDate dataInicio, Integer prazo, String tipoPrazo);

	Set<Integer> findAreasVisaoPrazoFatal(Integer idAreaAtividade);

	boolean isPrazoFatalLiberadoPelaOrigem(Correspondencia correspondencia);

	/**
	 * Filters a Collection of candidate user ids and returns a Set of them.
	 */
	Set<Integer> filtrarUsuariosVisaoPrazoFatal(Integer idUsuario, Collection<Integer> usuariosCandidatos);

	LocalDate calcularDataFinalPorPrazo(Integer idLicenca, LocalDate dataFinal, Integer prazo, String tipoPrazo);

	Integer calcularPrazoPorDataFinal(Integer idLicenca, LocalDate dataInicio, LocalDate dataFinal, String tipoPrazo);

	/**
	 * dataPrazo is a LocalDate and linkEmail a String. idCorrespondenciaProrrogacao comes last.
	 */
	Boolean prorrogarPrazo(Integer idLicenca, Integer idCorrespondencia, String motivoProrrogacao, Integer idUsuario,
						LocalDate dataPrazo, String linkEmail, Integer idCorrespondenciaProrrogacao) throws BusinessException;

	/**
	 * aprovado is a boxed Boolean, so a caller can pass null where a primitive would not allow it.
	 */
	Boolean aprovarProrrogacaoPrazo(Integer idLicenca, Integer idCorrespondencia, Boolean aprovado, String observacao, Integer idUsuario)
			throws BusinessException;

	ModeloNumeracao getModeloNumeracaoById(Integer idCorrespondencia);

	/**
	 * Takes three Integer ids: licence, correspondence licence and model licence.
	 */
	List<ModeloNumeracao> findModelosNumeracao(Integer idLicenca, Integer idCorrespondenciaLicenca, Integer idLicencaModelo);

	ModeloNumeracao saveModeloNumeracao(ModeloNumeracao modeloNumeracao,Integer idModeloNumeracao) throws BusinessException;

	void deleteModeloNumeracao(Integer idModeloNumeracao) throws BusinessException;

	/**
	 * Returns the updated Correspondencia.
	 */
	Correspondencia removeNumeroProtocoloInterno(Integer idCorrespondencia, Integer idTipoAcessoSistema, Integer idCorrespondenciaLicenca)
			throws BusinessException;

	Boolean saveMinutaResposta(Integer idLicenca, Integer idCorrespondencia, Integer idCorrespondenciaAnexo, Integer idCorrespondenciaLicenca)
			throws BusinessException;

	CorrespondenciaResponsavel getResponsavelById(Integer idResponsavel, Integer idCorrespondencia, Integer idResposta);

	/**
	 * Takes six String arguments in a row (recipients, copy, subject, message, attachment name),
	 * so their order must match exactly.
	 */
	Boolean generateMailFaixa(Integer idCorrespondencia,Integer idCorrespondenciaFaixa,Integer idCorrespondenciaFaixaNumero,
			String destinatarioPara,String destinatarioCopia,String assunto,String mensagem,String nomeAnexo,Integer usuarioCorrespondencia) throws BusinessException;

	Boolean saveAssinador(Integer idLicenca, Integer idCorrespondencia, Integer idAssinante, Integer idCorrespondenciaLicenca) throws BusinessException;

	List<CorrespondenciaAssinador> findAssinadores(Integer idLicenca, Integer idCorrespondencia);

	Boolean isAssinador(Integer idLicenca, Integer idCorrespondencia, Integer idUsuario);

	List<CorrespondenciaAssinador> findAssinadoresByCorrespondencias(Integer idLicenca, List<Integer> correspondencias);

	/**
	 * Adds several signers in one call and returns an Integer.
	 */
	Integer addAssinadores(Integer idLicenca, Integer idCorrespondencia, List<Integer> assinadores, Integer idCorrespondenciaLicenca)
			throws BusinessException;

	Boolean removeAssinador(Integer idLicenca, Integer idCorrespondencia, Integer idCorrespondenciaAssinador, Integer idUsuario)
			throws BusinessException;

	/**
	 * Takes a list of signer ids and returns nothing.
	 */
	void notificaAssinadores(Integer idLicencaHtml, Integer idCorrespondenciaMenor, Integer idCorrespondencia, List<Integer> idsAssinadores);

	List<Correspondencia> findCorrespondenciasByProcessoOrCarta(Integer idLicenca, String complemento, String termosBusca);

	List<Correspondencia> findCorrespondenciasByItemContratual(Integer idLicenca, Integer idTipo);

	/**
	 * Takes a FiltroCorrespondenciaVO and returns a Page of CorrespondenciaAnexo. idTags is passed
	 * as a single String.
	 */
	Page<CorrespondenciaAnexo> findCorrespondenciasAnexosFullText(FiltroCorrespondenciaVO filtroCorrespondencia, Integer idUsuario, Integer idCorrespondencia, String idTags);

    ProcessoInterno getProcessoInternoById(Integer idLicenca, Integer idProcessoInterno);

    /**
     * ano is a String, not a number.
     */
    List<ProcessoInterno> findProcessosInternos(Integer idLicenca, String numeroProtocolo, String ano, Integer idCorrespondencia);

    /**
     * complemento is a String passed beside the entity.
     */
    ProcessoInterno saveProcessoInterno(ProcessoInterno processoInterno, String complemento) throws BusinessException;

	Integer updateMetadata(Integer idLicenca, Integer idCorrespondenciaAnexo) throws BusinessException;

	List<CorrespondenciaProrrogacao> findProrrogacoes(Integer idCorrespondencia, Integer idCorrespondenciaProrrogacaoCorrespondencia);

	CorrespondenciaProrrogacao getLastProrrogacao(Integer idCorrespondencia, Integer idCorrespondenciaProrrogacaoCorrespondencia);

	List<CorrespondenciaAprovacaoTema> findAprovacoesByTema(Integer idTema, Integer idUsuario);

	/**
	 * Takes the entity plus a separate idCorrespondencia.
	 */
	CorrespondenciaAprovacaoTema saveAprovacaoTema(CorrespondenciaAprovacaoTema correspondenciaAprovacaoTema,
			Integer idCorrespondencia);

	CorrespondenciaAprovacaoTema getAprovacaoTemaById(Integer idAprovacaoTema);

	Boolean deleteAprovacaoTema(Integer idCorrespondencia);

	/**
	 * Takes the entity and two LocalDate bounds, and returns an Integer.
	 */
	Integer calculateDaysPrazo(Correspondencia correspondencia, LocalDate inicioAPrazo, LocalDate fimAPrazo);

	void updateTemaAprovacao(Integer idLicenca, Integer idTema, Integer idCorrespondencia) throws BusinessException;

	/**
	 * Returns a CorrespondenciaPK like createCorrespondencia, but takes a Demanda and a Usuario
	 * and declares no BusinessException.
	 */
	CorrespondenciaPK createCorrespondenciaFromDemanda(Demanda demanda, Usuario usuario, Integer idLicenca);

	/**
	 * Returns a primitive boolean. idCorrespondencia is passed alongside the document number.
	 */
	boolean existsCorrespondenciaNroDocumento(Integer idLicenca, String nroDocumento, Integer idCorrespondencia);

	/**
	 * Returns a primitive int and takes an area and a sector id.
	 */
	int countPendentesAprovacao(Integer idAreaAtividade, Integer idSetorArea);

}
