/*
 * Declares the business contract for pleito records and everything hung on them: the pleito
 * itself, its histories, characteristics, revisions, approved values, files, studies, roads and
 * schedule events, plus a long run of find/get/save/delete groups for lookup tables. Child records
 * are addressed by idEmpresa and idPleito together with a seq, revision or id, so callers must
 * carry that full key between a list call and the later get, update or remove. Write methods that
 * can reject input declare BusinessException, while several reads and some writes declare nothing
 * and report only through their return value.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.geral.LocalizarAnexoVO;
import br.com.galmetec.gesconsys.beans.geral.TipoFluxoCaixa;
import br.com.galmetec.gesconsys.beans.per.EventoCronogramaPer;
import br.com.galmetec.gesconsys.beans.per.TipoEventoPer;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaCronograma;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleitoBase;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaRevisaoVO;
import br.com.galmetec.gesconsys.beans.pleito.FaixaValor;
import br.com.galmetec.gesconsys.beans.pleito.FichaPleito;
import br.com.galmetec.gesconsys.beans.pleito.FinalidadePleito;
import br.com.galmetec.gesconsys.beans.pleito.GrupoTrabalho;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.NivelAgencia;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoArquivo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoBridge;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudoAnexo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoResumoVO;
import br.com.galmetec.gesconsys.beans.pleito.PleitoRodovia;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatus;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatusExecucao;
import br.com.galmetec.gesconsys.beans.pleito.PleitoTipoDesequilibrio;
import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovado;
import br.com.galmetec.gesconsys.beans.pleito.PossibilidadeExito;
import br.com.galmetec.gesconsys.beans.pleito.PrioridadePleito;
import br.com.galmetec.gesconsys.beans.pleito.ResumoGeralPleitoVO;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.StatusAgencia;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristica;
import br.com.galmetec.gesconsys.beans.pleito.TipoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoPossibilidadeExito;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import br.com.galmetec.gesconsys.vo.relatorio.ReequilibrioContratualVO;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface PleitoService {

    	/**
    	 * Single lookup keyed by company and pleito id; the company id is part of the key, so the
    	 * same idPleito under another idEmpresa is a different record.
    	 */
    	Pleito  getPleitoById(Integer idEmpresa, Integer idPleito);
    
    	/**
    	 * Uses the same key as removeValoreAprovado (idEmpresa, idPleito, seq and the Character
    	 * tipo), so a value found here can be removed with the same four arguments; this read also
    	 * takes a usuario.
    	 */
    	PleitoValorAprovado getValorAprovadoById(Integer idEmpresa, Integer idPleito, Integer seq, Character tipo, String usuario);

    	HistoricoPleito getPleitoHistoricoBySeq(Integer idEmpresa, Integer idPleito, Integer seq);
    
    	PleitoArquivo getPleitoArquivoBySeq(Integer idEmpresa, Integer idPleito, Integer seq);
	
	List<Pleito> findPleitos(Integer idEmpresa, String filtroAtivo);
	
	/**
	 * Main save, taking the pleito together with the new histories, characteristics and approved
	 * values, the bridge and a calcularDiferencas flag in one call, and returning a FichaPleito
	 * rather than the Pleito passed in.
	 */
	FichaPleito savePleito(Pleito pleito, List<HistoricoPleito> novosHistoricos, List<CaracteristicaPleito> novasCaracteristicas,
	    List<PleitoValorAprovado> novosValoresAprovados, PleitoBridge bridge, Boolean calcularDiferencas, Integer idEmpresa, String usuario) throws BusinessException;

	/**
	 * Narrower save that takes only the pleito and its new histories, with the same FichaPleito
	 * result and BusinessException contract as savePleito.
	 */
	FichaPleito savePleitoExterno(Pleito pleito, List<HistoricoPleito> novosHistoricos, Integer idEmpresa, String usuario) throws BusinessException;

	/**
	 * Takes two identities: idEmpresa and usuario of the record, and idEmpresaLogada and
	 * usuarioLogado of the session, plus a motivo text.
	 */
	Boolean removePleito(Integer idEmpresa, Integer id, String usuario, String motivo, Integer idEmpresaLogada, String usuarioLogado) throws BusinessException;

	Boolean removeHistorico(Integer idEmpresa, Integer idPleito, Integer seq, Integer idSetor, String usuario) throws BusinessException;

	/**
	 * Unlike removeHistorico and removeRevisao, this removal declares no BusinessException, so the
	 * Boolean is its only signal.
	 */
	Boolean removeValoreAprovado(Integer idEmpresa, Integer idPleito, Integer seq, Character tipo, String usuario);
	
	List<HistoricoPleito> findHistoricosPleito(Integer idEmpresa, Integer idPleito, Boolean ativo);
	
	List<CaracteristicaPleito> findCaracteristicasPleito(Integer idEmpresa, Integer idPleito, Integer revisao, Integer categoria);

	/**
	 * Each row is an untyped Object[] whose column order is set by the implementation; callers
	 * index positions directly.
	 */
	List<Object[]> findCaracteristicasInicioAtual(Integer idEmpresa, Integer idPleito, Integer tipo, Boolean ativo);

	List<CaracteristicaPleitoBase> findCaracteristicasByItemPer(Integer idEmpresa, Integer idItemPer);
	
	List<Object[]> findSummaryCaracteristicasUltimaRevisao(Integer idEmpresa, Integer idPleito);

	/**
	 * comCaracteristicas chooses whether each returned revision comes with its characteristics.
	 */
	List<RevisaoPleito> findRevisoesPleito(Integer idEmpresa, Integer idPleito, Boolean ativo, Boolean comCaracteristicas);

	/**
	 * Saves a revision and its characteristic list in one call under the given pleito key.
	 */
	Boolean saveRevisao(Integer idEmpresa, Integer idPleito, RevisaoPleito revisao, List<CaracteristicaPleito> caracteristicas, Integer idEmpresaLogada) throws BusinessException;

	Boolean removeRevisao(Integer idEmpresa, Integer idPleito, Integer seq, Integer idSetor) throws BusinessException;

	/**
	 * Besides the characteristic it takes a percentualVPL and an ignoraTrocaRevisao flag, and
	 * returns the saved CaracteristicaPleito.
	 */
	CaracteristicaPleito saveCaracteristica(Pleito pleito, CaracteristicaPleito novaCaracteristica, Integer idEmpresaLogada, BigDecimal percentualVPL, Boolean ignoraTrocaRevisao, String usuarioLogado) throws BusinessException;
	
	HistoricoPleito getUltimoHistoricoByPleito(Integer idEmpresa, Integer idPleito);
		
	HistoricoPleito updateInfoUploadHistorico(HistoricoPleito historico, Integer idEmpresaLogada) throws BusinessException;
	
	List<PleitoArquivo> findArquivosByPleito(Integer idEmpresa, Integer idPleito, Boolean ativo);

	/**
	 * Returns an Integer instead of the entity; the flag and revision number are passed separately
	 * from the bean.
	 */
	Integer updateCaracteristicaBase(CaracteristicaPleitoBase caract, Boolean temPrazoEstimado, Integer revisao);

	Integer updateCaracteristica(CaracteristicaPleito caract, Boolean temAtualiza, Integer revisaoAtual);

	/**
	 * Returns nothing; the target is named by company, sector, month and year plus the pleito id,
	 * Character tipo and seq.
	 */
	void updateTipoStatusCaracteristica(CaracteristicaRevisaoVO caracteristica, Integer idEmpresa, Integer idSetor, Integer mes, Integer ano, Integer idPleito, Character tipo, Integer seq) throws BusinessException;

	PleitoValorAprovado updateValorAprovado(PleitoValorAprovado valorAprovado, Integer idEmpresaLogada) throws BusinessException;

	/**
	 * Multi-value filters arrive as lists (company, type, status, responsible ids and codes,
	 * delivery risks), while single-value filters and Boolean switches sit beside them.
	 */
	List<PleitoResumoVO> findResumoPleitos(List<Integer> idsEmpresa, String idResumo, Date dataInicio, Date dataFim, String situacao, List<Integer> idsTipo,
	    List<Integer> idsStatus, List<Integer> idsResponsavel, List<Character> responsaveis, List<Character> riscosEntregaPlanejada,
	    Integer idGrupoTrabalho, Boolean incluiArquivados, Integer idNivelAgencia, Integer responsavel, Boolean pleitoAvulso,
	    Boolean itensPer);

	ResumoGeralPleitoVO findResumoGeralPleito(Integer idEmpresa, Boolean pleitosArquivados);

	Object[] findSumPerOriginal(Integer idEmpresa);

	CaracteristicaPleito getCaracteristicaById(Integer idEmpresa, Integer idPleito, Integer idRevisao, Integer id);

	/**
	 * One of two removal paths for characteristics; deleteCaracteristicaPleito takes a different
	 * argument set.
	 */
	Boolean removeCaracteristica(Integer idEmpresa, Integer idPleito, Integer idRevisao, Integer seq, String usuarioLogado, Integer idEmpresaLogada) throws BusinessException;

	/**
	 * Search over attachments by type, origin, date range, extension list, area ids, name text,
	 * keywords and a mascara string.
	 */
	List<LocalizarAnexoVO> findAnexos(Integer idEmpresa, String tipo, String origem, Date dataInicio, Date dataFim, List<String> listaExtensoes,
	    List<Integer> listaIdAreas, String buscaNome, String palavrasChaves, String mascara);

	List<PleitoValorAprovado> findValoresAprovados(Integer idEmpresa, Integer idPleito);
	
	/**
	 * Results come grouped in a map keyed by String, each key holding its own list of rows.
	 */
	Map<String, List<ReequilibrioContratualVO>> findReequilibrioContratual(List<Integer> idsEmpresa, Integer idPleito,
		Integer revisao, Boolean pleitosArquivados, Integer idGrupoTrabalho);

	PleitoBridge getPleitoBridge(Integer idEmpresa, Integer idPleito);
	
	/**
	 * Returns the schedule rows that updateCronograma takes back as a list with a sector id.
	 */
	List<CaracteristicaCronograma> findCronograma(Integer idEmpresa, Integer idPleito, Integer idRevisao, Integer tipoCaracteristica);

	void updateCronograma(List<CaracteristicaCronograma> listaCaracteristicaCronograma, Integer idSetor) throws BusinessException;


	RevisaoPleito getRevisao(Integer idEmpresa, Integer idPleito, Integer id);

	Boolean removeAnexoHistorico(HistoricoPleito historico, Integer modulo);

	/**
	 * Overloaded lookup by surrogate id; the second overload further down finds the same type by
	 * company, pleito, tipo, history seq and characteristic seq.
	 */
	EventoCronogramaPer getEventoCronogramaById(Integer id);
	
	/**
	 * Schedule-event writes take a sector id and, unlike most saves here, declare no
	 * BusinessException.
	 */
	EventoCronogramaPer saveEventoCronograma(EventoCronogramaPer eventoCronograma, Integer idSetor);
	
	Boolean saveEventosCronograma(List<EventoCronogramaPer> listaEventosCronograma, Integer idSetor);
	
	Boolean removeEventoCronograma(Integer id);
	
	List<EventoCronogramaPer> findEventosCronograma(Integer idEmpresa, Integer idItem, 
		Integer idRevisao, Integer idTipoRevisao, Boolean eventosPrevistos);

	/**
	 * Returns the next sequence number for history attachments within one company and pleito;
	 * getNextSeqArquivo is the separate counterpart for pleito files.
	 */
	Integer getNextSeqArquivoHistorico(Integer idEmpresa, Integer idPleito);

	Integer getNextSeqArquivo(Integer idEmpresa, Integer idPleito);
	

	Integer updateRevisao(RevisaoPleito revisao, Integer idEmpresaLogada) throws BusinessException;
	
	EventoCronogramaPer getEventoCronogramaById(Integer idEmpresa, Integer idPleito, String tipo, Integer seqHistorico,
		Integer seqCarac);

	/**
	 * Takes the subject, sender address, a map of application links and a destinatarios string,
	 * and reports the outcome as a Boolean.
	 */
	Boolean generateMail(Pleito pleito, Integer idEmpresaLogada, String assunto, String email, Map<String, String>  linksAplicacao, String destinatarios);

	/**
	 * Addresses one history entry by its full key and applies the given ativo flag.
	 */
	void updatePleitoHistorico(Integer idEmpresa, Integer idPleito, Integer seq, Boolean ativo);

    	/**
    	 * Agency-status catalogue following the find by filter, get by id, save with
    	 * idEmpresaLogada, delete by id pattern repeated by the groups below.
    	 */
    	List<StatusAgencia> findStatusAgencia(String filtro);

    	StatusAgencia getStatusAgenciaById(Integer id);

    	StatusAgencia saveStatusAgencia(StatusAgencia statusAgencia, Integer idEmpresaLogada) throws BusinessException;

    	void deleteStatusAgencia(Integer id) throws BusinessException;

	/**
	 * Filtered by text and by TipoPossibilidadeExito.
	 */
	List<PossibilidadeExito> findPossibilidades(String filtro, TipoPossibilidadeExito tipo);

	PossibilidadeExito getPossibilidadeById(Integer id);

	PossibilidadeExito savePossibilidade(PossibilidadeExito possibilidadeExito, Integer idEmpresaLogada)
		throws BusinessException;

	void deletePossibilidade(Integer id) throws BusinessException;

	PleitoArquivo saveArquivo(PleitoArquivo arquivo, Integer modulo, String usuario) throws BusinessException;
	
	Boolean removeArquivo(Integer idEmpresa, Integer idPleito, Integer idArquivo, Integer idSetor, String usuario)
	    throws BusinessException;
	
	List<PleitoStatus> findStatusPleito(Integer idEmpresa, String filtro);

	PleitoStatus getStatusPleitoById(Integer id);

	PleitoStatus saveStatusPleito(PleitoStatus pleitoStatus, Integer idEmpresaLogada) throws BusinessException;

	void deleteStatusPleito(Integer id) throws BusinessException;

	List<PleitoStatusExecucao> findStatusExecucaoPleito(Integer idEmpresa, String filtro);

	PleitoStatusExecucao getStatusExecucaoPleitoById(Integer id);

	PleitoStatusExecucao saveStatusExecucaoPleito(PleitoStatusExecucao statusExecucao, Integer idEmpresaLogada)
		throws BusinessException;

	void deleteStatusExecucaoPleito(Integer id) throws BusinessException;

	List<PleitoTipoDesequilibrio> findTiposDesequilibrio(Integer idEmpresa, String filtro);

	PleitoTipoDesequilibrio getTipoDesequilibrioById(Integer id);

	PleitoTipoDesequilibrio saveTipoDesequilibrio(PleitoTipoDesequilibrio tipoDesequilibrio, Integer idEmpresaLogada)
		throws BusinessException;

	void deleteTipoDesequilibrio(Integer id) throws BusinessException;

	/**
	 * Rows are positional Object[] again, selected by company, pleito, tipo and revision.
	 */
	List<Object[]> findVplOrcadoAprovado(Integer idEmpresa, Integer idPleito, Integer tipo, Integer idRevisao);

	List<PleitoResumoVO> findAnalisePleitos(List<Integer> idsEmpresa, Integer idPontoContratual,
		List<Integer> idsPleito);

	List<PleitoRodovia> findRodovias(Integer idEmpresa, Integer idPleito);

	/**
	 * Roads are saved under an explicit idEmpresa and deleted by the composite company, pleito and
	 * seq key.
	 */
	PleitoRodovia saveRodovia(PleitoRodovia rodovia, Integer idEmpresa) throws BusinessException;

	void deleteRodovia(Integer idEmpresa, Integer idPleito, Integer seq) throws BusinessException;

	List<TipoCaracteristica> findTiposCaracteristica(String filtro, Integer idEmpresa);

	/**
	 * Argument order is company first, then id; getNivelAgenciaById takes id first, then company.
	 */
	TipoCaracteristica getTipoCaracteristicaById(Integer idEmpresaLogada, Integer id);

	TipoCaracteristica saveTipoCaracteristica(TipoCaracteristica tipoCaracteristica, Integer idEmpresaLogada)
		throws BusinessException;

	void deleteTipoCaracteristica(Integer idEmpresa, Integer id) throws BusinessException;

	List<CaracteristicaPleito> findCaracteristicasPleitoByEmpresa(Integer idEmpresa);

	List<PleitoEstudo> findEstudos(Integer idEmpresa, Integer idPleito);

	PleitoEstudo getEstudoById(Integer id);

	PleitoEstudo saveEstudo(PleitoEstudo estudo, Integer idEmpresaLogada) throws BusinessException;

	void deleteEstudo(Integer idEstudo) throws BusinessException;

	List<PleitoEstudoAnexo> findAnexosEstudos(Integer idEmpresa, Integer idPleito, String tipo, String filtro,
		Boolean renotificar);

	/**
	 * The uploaded file travels as a separate UploadedFileInfo beside the attachment bean.
	 */
	PleitoEstudoAnexo saveAnexoEstudo(PleitoEstudoAnexo anexo, UploadedFileInfo arquivoUpload,
		Integer idEmpresaLogada) throws BusinessException;

	/**
	 * Study attachments are keyed by idEstudo plus id, for both lookup and delete.
	 */
	PleitoEstudoAnexo getAnexoEstudoById(Integer idEstudo, Integer id);

	void deleteAnexoEstudo(Integer idEstudo, Integer id) throws BusinessException;

	void deleteGrupoTrabalho(Integer id) throws BusinessException;

	GrupoTrabalho saveGrupoTrabalho(GrupoTrabalho grupoTrabalho, Integer idEmpresaLogada) throws BusinessException;

	GrupoTrabalho getGrupoTrabalhoById(Integer id);

	List<GrupoTrabalho> findGruposTrabalho(Integer idEmpresa, String filtro);

	List<FaixaValor> findFaixasValores(String filtro);

	FaixaValor getFaixaValorById(Integer id);

	FaixaValor saveFaixaValor(FaixaValor faixaValor, Integer idEmpresaLogada) throws BusinessException;

	void deleteFaixaValor(Integer id) throws BusinessException;

	/**
	 * Takes the date as a String and amounts as BigDecimal, but returns a Double, so the result
	 * leaves decimal arithmetic.
	 */
	Double calculaVPLAtual(String dataAtual, BigDecimal valorInicial, BigDecimal valor, 
		BigDecimal valorAprovado, Integer idSetor);
	
	/**
	 * Takes the revision and characteristic id in place of the seq used by removeCaracteristica.
	 */
	void deleteCaracteristicaPleito(Integer idEmpresaLogada, Integer idPleito, Integer revisaoVerificada,
			Integer idCaracteristicaPleito) throws BusinessException;

	/**
	 * Here the contract item id is a String, while findCaracteristicasByItemPer takes it as an
	 * Integer.
	 */
	List<Pleito> findPleitosByItemContratual(Integer idEmpresa, String idItemPer);

	/**
	 * incluiDiretoRC toggles inclusion of a subset of pleito types in the result.
	 */
	List<TipoPleito> findTiposPleitos(String filtro, Boolean incluiDiretoRC);

	TipoPleito getTipoPleitoById(Integer id);

	TipoPleito saveTipoPleito(TipoPleito tipoPleito, Integer idEmpresaLogada) throws BusinessException;

	void deleteTipoPleito(Integer id) throws BusinessException;

	List<FinalidadePleito> findFinalidadesPleitos(String filtro);

	FinalidadePleito getFinalidadePleitoById(Integer id);

	/**
	 * Returns void, unlike most catalogue saves; the same holds for saveTipoEventoPer.
	 */
	void saveFinalidadePleito(FinalidadePleito finalidadePleito, Integer idEmpresaLogada) throws BusinessException;

	void deleteFinalidadePleito(Integer id) throws BusinessException;

	List<NivelAgencia> findNiveisAgencia(Integer idEmpresa, String filtro);

	/**
	 * Argument order is id first, then company, the reverse of getTipoCaracteristicaById.
	 */
	NivelAgencia getNivelAgenciaById(Integer id, Integer idEmpresa);

	NivelAgencia saveNivelAgencia(NivelAgencia nivelAgencia, Integer idEmpresaLogada) throws BusinessException;

	void deleteNivelAgencia(Integer idEmpresa, Integer id) throws BusinessException;

	List<TipoEventoPer> findTiposEventosPer(String filtro);

	TipoEventoPer getTipoEventoPerById(Integer id);

	void saveTipoEventoPer(TipoEventoPer tipoEventoPer, Integer idEmpresaLogada) throws BusinessException;

	void deleteTipoEventoPer(Integer id) throws BusinessException;

	List<TipoFluxoCaixa> findTiposFluxosCaixa(String filtro);

	TipoFluxoCaixa getTipoFluxoCaixaById(Integer id);

	TipoFluxoCaixa saveTipoFluxoCaixa(TipoFluxoCaixa tipoFluxoCaixa, Integer idEmpresaLogada) throws BusinessException;

	void deleteTipoFluxoCaixa(Integer id) throws BusinessException;

	List<PrioridadePleito> findPrioridadesPleitos(Integer idEmpresa, String filtro);

	PrioridadePleito getPrioridadePleitoById(Integer id);

	PrioridadePleito savePrioridadePleito(PrioridadePleito prioridadePleito, Integer idEmpresaLogada) throws BusinessException;

	void deletePrioridadePleito(Integer id) throws BusinessException;

}
