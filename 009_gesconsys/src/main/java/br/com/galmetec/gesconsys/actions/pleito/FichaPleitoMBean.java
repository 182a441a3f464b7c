package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.TipoFluxoCaixa;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaCronograma;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaRevisaoVO;
import br.com.galmetec.gesconsys.beans.pleito.FaixaValor;
import br.com.galmetec.gesconsys.beans.pleito.GrupoTrabalho;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleitoVO;
import br.com.galmetec.gesconsys.beans.pleito.NivelAgencia;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoArquivo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoBridge;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudoAnexo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatus;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatusExecucao;
import br.com.galmetec.gesconsys.beans.pleito.PleitoTipoDesequilibrio;
import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovado;
import br.com.galmetec.gesconsys.beans.pleito.PossibilidadeExito;
import br.com.galmetec.gesconsys.beans.pleito.PrioridadePleito;
import br.com.galmetec.gesconsys.beans.pleito.ResumoCaracteristicaVO;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.StatusAgencia;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristica;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoPleito;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.SelecaoAnexos;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component named fichaPleitoMBean, carrying the Faces ViewScoped annotation. Its fields
 * hold the state of one pleito form between requests: the pleito, its revisions, characteristics,
 * history, files, correspondence, studies and the option lists the form offers.
 */
@Component("fichaPleitoMBean")
@ViewScoped
public class FichaPleitoMBean extends BaseMBean implements Serializable {

	private Logger logger = LoggerFactory.getLogger(FichaPleitoMBean.class);

	/**
	 * Keep this value fixed. Changing it makes instances serialized under the current value fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = -7302221314008713094L;

	private Pleito pleito;
	
	/**
	 * The services and coreMBean are injected by Spring into fields, so they are null if the class
	 * is constructed directly with new.
	 */
	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private GedService gedService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private CoreMBean coreMBean;

	/**
	 * The Integer ids idPleito, idEmpresa, idRevisao, idRodovia and idUsuario start as null. They
	 * hold a value only after a setter or a form binding assigns one.
	 */
	private Integer idPleito;

	private Integer idEmpresa;
	/**
	 * Has no setter, so EL can read this list but the view cannot replace it. The same holds for
	 * empresaFicha, caracteristicasRevisao, usuarios, usuariosHolding, revisoesTarifarias and
	 * tiposFluxoCaixa.
	 */
	private List<Empresa> empresas;

	private Empresa empresaFicha;

	private List<RevisaoPleito> revisoes;

	private List<RevisaoPleito> revisoesAprovadas;

	private List<RevisaoPleito> revisoesOrcadas;

	private Integer idRevisao;

	private List<CaracteristicaPleito> caracteristicas;

	private List<CaracteristicaRevisaoVO> caracteristicasVO;

	private List<CaracteristicaPleito> caracteristicasRevisao;

	private CaracteristicaRevisaoVO selecaoCaracteristica;

	private ResumoCaracteristicaVO selecaoResumo;

	private List<ResumoCaracteristicaVO> resumoCaracteristica;

	private List<HistoricoPleito> historicos;

	private List<PleitoArquivo> arquivos;

	/**
	 * Final and created with the bean, with no setter, so the view always binds into this one
	 * instance and a selection lasts as long as the bean. It is a separate object from
	 * selecaoEstudoAnexos, so choices made here never show up in the study attachment selection.
	 */
	private final SelecaoAnexos selecaoArquivos = new SelecaoAnexos();

	/**
	 * Selection for the study attachments listed in pleitoEstudoAnexos. Like selecaoArquivos, it
	 * is one final instance for the life of the bean.
	 */
	private final SelecaoAnexos selecaoEstudoAnexos = new SelecaoAnexos();

	private List<Rodovia> rodovias;

	private List<TipoPleito> tiposPleitos;

	private List<Pleito> pleitos;

	private HistoricoPleito historico;

	private Integer idRodovia;

	private List<NivelAgencia> niveisAgencia;

	private List<PrioridadePleito> prioridades;

	private Integer idUsuario;

	private List<Usuario> usuarios;

	private List<Usuario> usuariosHolding;

	private CaracteristicaPleito caracteristica;

	/**
	 * The setter stores the caller's array reference, not a copy. Later writes to that array show
	 * through getOrcamentoAtual, and writes through the getter reach the caller's array.
	 */
	private BigDecimal[] orcamentoAtual;

	/**
	 * Shares its array with the caller in the same way as orcamentoAtual.
	 */
	private BigDecimal[] aprovadoAtual;

	private RevisaoPleito revisao;
	
	/**
	 * totalResumo and totalCaracteristica are plain lists replaced whole through their setters.
	 * The bean does not compute them from resumoCaracteristica or caracteristicasVO.
	 */
	private List<BigDecimal> totalResumo;

	private List<BigDecimal> totalCaracteristica;

	private List<String> tiposCaracteristicas;

	private List<String> statusCaracteristicas;

	private TipoCaracteristicaPleito tipoCaracteristica;

	/**
	 * A Boolean wrapper, where null means not set and is different from false. Unboxing a null
	 * value in a condition throws NullPointerException. The same applies to acessoExterno,
	 * reordenaHist and visaoBasica.
	 */
	private Boolean indPleitoAprovado;

	private Boolean acessoExterno;

	private PleitoArquivo pleitoArquivo;

	private PleitoValorAprovado pleitoValorAprovado;

	private List<PleitoValorAprovado> valoresAprovados;

	private PleitoBridge pleitoBridge;

	private Boolean reordenaHist;
	
	/**
	 * A Character that is null when no revision type is chosen. getIndTipoRevisaoDesc exposes it
	 * to the view as a String.
	 */
	private Character indTipoRevisao;
	
	private List<CaracteristicaCronograma> cronogramas;
	
	/**
	 * A single BigDecimal that is null until set. It is not derived from cronogramas inside this
	 * bean.
	 */
	private BigDecimal totalCronograma;
	
	private List<RevisaoTarifaria> revisoesTarifarias;

	private List<TipoFluxoCaixa> tiposFluxoCaixa;
	
	private List<EstruturaPer> gruposPerSearch;
	
	private EstruturaPer itemPerSelecionado;
	
	private String filtroGrupoPer;

	private TipoPleito tipoPleitoExterno;

	private NivelAgencia nivelAgenciaExterno;
	
	private Rodovia rodovia;

	private List<HistoricoPleitoVO> historicosVO;

	private HistoricoPleitoVO historicoVO;

	private List<Correspondencia> correspondencias;

	private Correspondencia correspondencia;

	private CorrespondenciaAnexo correspondenciaAnexo;

	private Email email;
	
	private List<EmpresaArea> areasInteressadas;
	
	private List<EmpresaArea> areasResponsaveis;
	
	private List<StatusAgencia> statusAgencias;
	
	private List<PossibilidadeExito> possibilidadesAdm;
	
	private List<PossibilidadeExito> possibilidadesJur;
	
	private List<PossibilidadeExito> complexidades;
	
	private List<PossibilidadeExito> disponibilidades;
	
	private List<PleitoTipoDesequilibrio> tipoDesequilibio;
	
	private List<PleitoStatus> statusPleito;
	
	private List<PleitoStatusExecucao> statusExecucao;
	
	private List<DicionarioPropertyVO> preferencias;
	
	private List<Usuario> responsaveisAreaInteressada;
	
	private List<Usuario> responsaveisAreaResponsavel;
	
	/**
	 * Holds ids, not entities. selectedAreas and selectedRodovias carry the chosen keys from the
	 * form.
	 */
	private List<Integer> selectedAreas;
	
	private List<Integer> selectedRodovias;
	
	private List<TipoCaracteristica> caracteristicasTipo;
	
	private String filtroCorrespondencias;

	private KeyValue lovCorrespondencia;

	private List<PleitoEstudo> pleitoEstudos;
	
	private PleitoEstudo pleitoEstudo;

	private Boolean visaoBasica;
	
	private List<PleitoEstudoAnexo> pleitoEstudoAnexos;

	private PleitoEstudoAnexo pleitoEstudoAnexo;

	private StreamedContent streamedContent;

	private List<GrupoTrabalho> gruposTrabalho;
	
	private List<FaixaValor> faixasValores;

	private List<IndiceReajuste> indiceReajuste;

	private Anexo anexoCaracteristica;

	private List<Anexo> anexosCaracteristica;

	public Pleito getPleito() {
		return pleito;
	}

	public void setPleito(Pleito pleito) {
		this.pleito = pleito;
	}

	public Integer getIdPleito() {
		return idPleito;
	}

	public void setIdPleito(Integer idPleito) {
		this.idPleito = idPleito;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public List<Empresa> getEmpresas() {
		return empresas;
	}

	public Empresa getEmpresaFicha() {
		return empresaFicha;
	}

	public Integer getIdRodovia() {
		return idRodovia;
	}

	public void setIdRodovia(Integer idRodovia) {
		this.idRodovia = idRodovia;
	}

	public List<RevisaoPleito> getRevisoes() {
		return revisoes;
	}

	public void setRevisoes(List<RevisaoPleito> revisoes) {
		this.revisoes = revisoes;
	}

	public List<RevisaoPleito> getRevisoesAprovadas() {
		return revisoesAprovadas;
	}

	public void setRevisoesAprovadas(List<RevisaoPleito> revisoesAprovadas) {
		this.revisoesAprovadas = revisoesAprovadas;
	}

	public List<RevisaoPleito> getRevisoesOrcadas() {
		return revisoesOrcadas;
	}

	public void setRevisoesOrcadas(List<RevisaoPleito> revisoesOrcadas) {
		this.revisoesOrcadas = revisoesOrcadas;
	}

	public Integer getIdRevisao() {
		return idRevisao;
	}

	public void setIdRevisao(Integer idRevisao) {
		this.idRevisao = idRevisao;
	}

	public List<CaracteristicaRevisaoVO> getCaracteristicasVO() {
		return caracteristicasVO;
	}

	public void setCaracteristicasVO(List<CaracteristicaRevisaoVO> caracteristicasVO) {
		this.caracteristicasVO = caracteristicasVO;
	}

	public List<CaracteristicaPleito> getCaracteristicasRevisao() {
		return caracteristicasRevisao;
	}

	public CaracteristicaRevisaoVO getSelecaoCaracteristica() {
		return selecaoCaracteristica;
	}

	public void setSelecaoCaracteristica(CaracteristicaRevisaoVO selecaoCaracteristica) {
		this.selecaoCaracteristica = selecaoCaracteristica;
	}

	public ResumoCaracteristicaVO getSelecaoResumo() {
		return selecaoResumo;
	}

	public void setSelecaoResumo(ResumoCaracteristicaVO selecaoResumo) {
		this.selecaoResumo = selecaoResumo;
	}

	public List<ResumoCaracteristicaVO> getResumoCaracteristica() {
		return resumoCaracteristica;
	}

	public void setResumoCaracteristica(List<ResumoCaracteristicaVO> resumoCaracteristica) {
		this.resumoCaracteristica = resumoCaracteristica;
	}

	public List<HistoricoPleito> getHistoricos() {
		return historicos;
	}

	/**
	 * Overload of setHistorico(HistoricoPleito) that replaces the whole list returned by
	 * getHistoricos. Its name does not match that getter, so JavaBeans introspection pairs
	 * getHistorico with setHistorico(HistoricoPleito) as the "historico" property. In EL bindings,
	 * "historicos" stays read-only. Renaming either method changes which property the view can
	 * write.
	 */
	public void setHistorico(List<HistoricoPleito> historicos) {
		this.historicos = historicos;
	}

	public List<PleitoArquivo> getArquivos() {
		return arquivos;
	}

	public SelecaoAnexos getSelecaoArquivos() {
		return selecaoArquivos;
	}

	public SelecaoAnexos getSelecaoEstudoAnexos() {
		return selecaoEstudoAnexos;
	}

	/**
	 * Derived on every call from the current arquivos through SelecaoAnexos.baixaveis, taking each
	 * PleitoArquivo's Anexo. Nothing is cached, so replacing arquivos changes the result at once.
	 * JSF may evaluate this getter several times in one request, so the work is repeated each
	 * time.
	 */
	public List<Anexo> getArquivosDownload() {
		return SelecaoAnexos.baixaveis(arquivos, PleitoArquivo::getAnexo);
	}

	/**
	 * Same derivation as getArquivosDownload, run over pleitoEstudoAnexos and taking each
	 * PleitoEstudoAnexo's Anexo.
	 */
	public List<Anexo> getEstudoAnexosDownload() {
		return SelecaoAnexos.baixaveis(pleitoEstudoAnexos, PleitoEstudoAnexo::getAnexo);
	}

	public void setArquivos(List<PleitoArquivo> arquivos) {
		this.arquivos = arquivos;
	}

	public List<Rodovia> getRodovias() {
		return rodovias;
	}

	public void setRodovias(List<Rodovia> rodovias) {
		this.rodovias = rodovias;
	}

	public List<TipoPleito> getTiposPleitos() {
		return tiposPleitos;
	}

	public void setTiposPleitos(List<TipoPleito> tiposPleitos) {
		this.tiposPleitos = tiposPleitos;
	}

	public List<Pleito> getPleitos() {
		return pleitos;
	}

	public void setPleitos(List<Pleito> pleitos) {
		this.pleitos = pleitos;
	}

	public HistoricoPleito getHistorico() {
		return historico;
	}

	/**
	 * This is the setter introspection binds to "historico", because its parameter type matches
	 * getHistorico. The list overload above is not part of any property.
	 */
	public void setHistorico(HistoricoPleito historico) {
		this.historico = historico;
	}

	public List<NivelAgencia> getNiveisAgencia() {
		return niveisAgencia;
	}

	public void setNiveisAgencia(List<NivelAgencia> niveisAgencia) {
		this.niveisAgencia = niveisAgencia;
	}

	public List<PrioridadePleito> getPrioridades() {
		return prioridades;
	}

	public void setPrioridades(List<PrioridadePleito> prioridades) {
		this.prioridades = prioridades;
	}

	public Integer getIdUsuario() {
		return idUsuario;
	}

	public void setIdUsuario(Integer idUsuario) {
		this.idUsuario = idUsuario;
	}

	public List<Usuario> getUsuarios() {
		return usuarios;
	}

	public List<Usuario> getUsuariosHolding() {
		return usuariosHolding;
	}

	public CaracteristicaPleito getCaracteristica() {
		return caracteristica;
	}

	public void setCaracteristica(CaracteristicaPleito caracteristica) {
		this.caracteristica = caracteristica;
	}

	public BigDecimal[] getOrcamentoAtual() {
		return orcamentoAtual;
	}

	public void setOrcamentoAtual(BigDecimal[] orcamentoAtual) {
		this.orcamentoAtual = orcamentoAtual;
	}

	public BigDecimal[] getAprovadoAtual() {
		return aprovadoAtual;
	}

	public void setAprovadoAtual(BigDecimal[] aprovadoAtual) {
		this.aprovadoAtual = aprovadoAtual;
	}

	public RevisaoPleito getRevisao() {
		return revisao;
	}

	public void setRevisao(RevisaoPleito revisao) {
		this.revisao = revisao;
	}

	public List<BigDecimal> getTotalResumo() {
		return totalResumo;
	}

	public void setTotalResumo(List<BigDecimal> totalResumo) {
		this.totalResumo = totalResumo;
	}

	public List<BigDecimal> getTotalCaracteristica() {
		return totalCaracteristica;
	}

	public void setTotalCaracteristica(List<BigDecimal> totalCaracteristica) {
		this.totalCaracteristica = totalCaracteristica;
	}

	public List<String> getTiposCaracteristicas() {
		return tiposCaracteristicas;
	}

	public void setTiposCaracteristicas(List<String> tiposCaracteristicas) {
		this.tiposCaracteristicas = tiposCaracteristicas;
	}

	public List<String> getStatusCaracteristicas() {
		return statusCaracteristicas;
	}

	public void setStatusCaracteristicas(List<String> statusCaracteristicas) {
		this.statusCaracteristicas = statusCaracteristicas;
	}

	public TipoCaracteristicaPleito getTipoCaracteristica() {
		return tipoCaracteristica;
	}

	public void setTipoCaracteristica(TipoCaracteristicaPleito tipoCaracteristica) {
		this.tipoCaracteristica = tipoCaracteristica;
	}

	public Boolean getIndPleitoAprovado() {
		return indPleitoAprovado;
	}

	public void setIndPleitoAprovado(Boolean indPleitoAprovado) {
		this.indPleitoAprovado = indPleitoAprovado;
	}

	public Boolean getAcessoExterno() {
		return acessoExterno;
	}

	public void setAcessoExterno(Boolean acessoExterno) {
		this.acessoExterno = acessoExterno;
	}

	public PleitoArquivo getPleitoArquivo() {
		return pleitoArquivo;
	}

	public void setPleitoArquivo(PleitoArquivo pleitoArquivo) {
		this.pleitoArquivo = pleitoArquivo;
	}

	public PleitoValorAprovado getPleitoValorAprovado() {
		return pleitoValorAprovado;
	}

	public void setPleitoValorAprovado(PleitoValorAprovado pleitoValorAprovado) {
		this.pleitoValorAprovado = pleitoValorAprovado;
	}

	public List<PleitoValorAprovado> getValoresAprovados() {
		return valoresAprovados;
	}

	public void setValoresAprovados(List<PleitoValorAprovado> valoresAprovados) {
		this.valoresAprovados = valoresAprovados;
	}

	public PleitoBridge getPleitoBridge() {
		return pleitoBridge;
	}

	public void setPleitoBridge(PleitoBridge pleitoBridge) {
		this.pleitoBridge = pleitoBridge;
	}

	public Boolean getReordenaHist() {
		return reordenaHist;
	}

	public void setReordenaHist(Boolean reordenaHist) {
		this.reordenaHist = reordenaHist;
	}

	public Character getIndTipoRevisao() {
		return indTipoRevisao;
	}

	public void setIndTipoRevisao(Character indTipoRevisao) {
		this.indTipoRevisao = indTipoRevisao;
	}

	/**
	 * Returns the indicator as a one-character String, so 'A' becomes "A". It returns null while
	 * indTipoRevisao is unset. No lookup of a longer label happens here.
	 */
	public String getIndTipoRevisaoDesc() {
		if (this.indTipoRevisao != null) {
			return indTipoRevisao.toString();
		}
		return null;
	}

	public List<CaracteristicaCronograma> getCronogramas() {
		return cronogramas;
	}

	public void setCronogramas(List<CaracteristicaCronograma> cronogramas) {
		this.cronogramas = cronogramas;
	}

	public BigDecimal getTotalCronograma() {
		return totalCronograma;
	}

	public void setTotalCronograma(BigDecimal totalCronograma) {
		this.totalCronograma = totalCronograma;
	}

	public List<RevisaoTarifaria> getRevisoesTarifarias() {
		return revisoesTarifarias;
	}

	public List<TipoFluxoCaixa> getTiposFluxoCaixa() {
		return tiposFluxoCaixa;
	}
	
	public List<EstruturaPer> getGruposPerSearch() {
		return gruposPerSearch;
	}

	public void setGruposPerSearch(List<EstruturaPer> gruposPerSearch) {
		this.gruposPerSearch = gruposPerSearch;
	}

	public EstruturaPer getItemPerSelecionado() {
		return itemPerSelecionado;
	}

	public void setItemPerSelecionado(EstruturaPer itemPerSelecionado) {
		this.itemPerSelecionado = itemPerSelecionado;
	}
	
	public String getFiltroGrupoPer() {
		return filtroGrupoPer;
	}
	
	public void setFiltroGrupoPer(String filtroGrupoPer) {
		this.filtroGrupoPer = filtroGrupoPer;
	}

	public TipoPleito getTipoPleitoExterno() {
		return tipoPleitoExterno;
	}

	public void setTipoPleitoExterno(TipoPleito tipoPleitoExterno) {
		this.tipoPleitoExterno = tipoPleitoExterno;
	}

	public NivelAgencia getNivelAgenciaExterno() {
		return nivelAgenciaExterno;
	}

	public void setNivelAgenciaExterno(NivelAgencia nivelAgenciaExterno) {
		this.nivelAgenciaExterno = nivelAgenciaExterno;
	}

	public Rodovia getRodovia() {
		return rodovia;
	}

	public void setRodovia(Rodovia rodovia) {
		this.rodovia = rodovia;
	}

	public List<HistoricoPleitoVO> getHistoricosVO() {
		return historicosVO;
	}

	public void setHistoricosVO(List<HistoricoPleitoVO> historicosVO) {
		this.historicosVO = historicosVO;
	}

	public List<Correspondencia> getCorrespondencias() {
		return correspondencias;
	}

	public void setCorrespondencias(List<Correspondencia> correspondencias) {
		this.correspondencias = correspondencias;
	}

	public Correspondencia getCorrespondencia() {
		return correspondencia;
	}

	public void setCorrespondencia(Correspondencia correspondencia) {
		this.correspondencia = correspondencia;
	}

	public CorrespondenciaAnexo getCorrespondenciaAnexo() {
		return correspondenciaAnexo;
	}

	public void setCorrespondenciaAnexo(CorrespondenciaAnexo correspondenciaAnexo) {
		this.correspondenciaAnexo = correspondenciaAnexo;
	}

	public HistoricoPleitoVO getHistoricoVO() {
		return historicoVO;
	}

	public void setHistoricoVO(HistoricoPleitoVO historicoVO) {
		this.historicoVO = historicoVO;
	}

	public Email getEmail() {
		return email;
	}

	public void setEmail(Email email) {
		this.email = email;
	}

	public List<EmpresaArea> getAreasInteressadas() {
		return areasInteressadas;
	}

	public void setAreasInteressadas(List<EmpresaArea> areasInteressadas) {
		this.areasInteressadas = areasInteressadas;
	}

	public List<EmpresaArea> getAreasResponsaveis() {
		return areasResponsaveis;
	}

	public void setAreasResponsaveis(List<EmpresaArea> areasResponsaveis) {
		this.areasResponsaveis = areasResponsaveis;
	}

	public List<StatusAgencia> getStatusAgencias() {
		return statusAgencias;
	}

	public void setStatusAgencias(List<StatusAgencia> statusAgencias) {
		this.statusAgencias = statusAgencias;
	}

	public List<PossibilidadeExito> getPossibilidadesAdm() {
		return possibilidadesAdm;
	}

	public void setPossibilidadesAdm(List<PossibilidadeExito> possibilidadesAdm) {
		this.possibilidadesAdm = possibilidadesAdm;
	}

}
