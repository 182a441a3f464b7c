package br.com.galmetec.gesconsys.actions.reports;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;
import br.com.galmetec.gesconsys.beans.per.CronogramaPerAnoVO;
import br.com.galmetec.gesconsys.beans.per.CronogramaPerEventoVO;
import br.com.galmetec.gesconsys.beans.per.CronogramaPerRevisaoVO;
import br.com.galmetec.gesconsys.beans.per.EventoCronogramaPer;
import br.com.galmetec.gesconsys.beans.per.TipoEventoPer;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.helper.ContratoHelper;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.business.services.RelatorioService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.reports.pleitos.RelatorioPerRevisaoExcel;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.util.Callbacks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Mbean para gerenciar a exportacao do Relatorio Cronograma PER por Revisao
 * Tarifaria.
 */
@Component(value = "relatorioPerMBean")
@ViewScoped
public class RelatorioCronogramaPerRevisaoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -8515478390740555716L;

	private Logger logger = LoggerFactory.getLogger(RelatorioCronogramaPerRevisaoMBean.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private RelatorioService relatorioService;

	@Autowired
	private CoreMBean coreMBean;

	private Integer idEmpresa;
	private Integer idRevisao;
	private Integer idPerOriginal;

	private List<Empresa> empresas;
	private List<RevisaoTarifaria> revisoes;
	private Empresa empresaRelatorio;
	private List<CronogramaPerRevisaoVO> cronogramas;
	private List<CronogramaPerEventoVO> resumoEventos;
	private List<CronogramaPerEventoVO> itensObrigatorios;

	private List<String> anosCronograma;
	private List<KeyValue> anosConcessao;
	private List<EventoCronogramaPer> anosEvento;

	// campos de pesquisa
	private String desPesquisa;
	private Integer nroFicha;
	private String itemPer;
	private List<String> tiposCaracteristica;

	// arquivo para download
	private StreamedContent downloadFile;
	private Integer tipoRelatorio;

	// eventos do per
	private List<TipoEventoPer> tiposEventos;

	// guarda o id do tipo do evento para manutencao (atualizar)
	private Integer idTipoEvento;

	// guarda o nivel de arvore de estrutura do per selecionado
	private Integer nivel;
	
	private CronogramaPerEventoVO perOriginal;
	private CronogramaPerEventoVO totalCronograma;
	// total dos anos do evento em manutencao
	private BigDecimal totalEvento;

	
	@PostConstruct
	public void init() {
		logger.debug("Instanciando Relatório PER...");
	}

	/**
	 * Inicializa os dados para componentes de filtro e da pesquisa
	 * resultante do relatorio.
	 */
	public void initView() {
		logger.debug("InitView RelatórioCronogramaPerRevisao...");

		tipoRelatorio = 1;

		if (!coreMBean.getPermissoesAcesso().containsKey("Cronograma PER - Revis\u00e3o tarif\u00e1ria")) {
			try {
				ExternalContext ectx = super.getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + this.coreMBean.getMainPage());
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
		}

		this.idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();

		try {
			this.empresaRelatorio = coreService.getEmpresaById(this.idEmpresa);
			this.empresas = coreService.findEmpresas(null, null);
			this.revisoes = cadastroService.findRevisoesTarifarias(this.idEmpresa, null, true);
			this.tiposEventos = pleitoService.findTiposEventosPer(null);
			this.idPerOriginal = (Integer) coreService.getRefValueByName(this.idEmpresa, TipoRefCode.PER_ORIGINAL);
		} catch (BusinessException bizExc) {
			this.addErrorMessage(null, "Erro buscando", bizExc);
			logger.error("EJBExc, initView", bizExc);
		}
	}

	/**
	 * Pesquisa dos dados de cronograma PER por revisao para exibicao
	 * na tabela do xhtml e posterior exportacao para XLS.
	 */
	public void search() {
		logger.debug("Executando relatório Cronograma PER Revisão...");
		try {
			if(this.idEmpresa != null)
				this.empresaRelatorio = this.coreService.getEmpresaById(this.idEmpresa);
			
			if(this.idPerOriginal == null) {
				this.addErrorMessage(null, "Contrato Original", "Contrato Original padrão não definido nas configurações.");
				return;
			}

			fillAnosCronograma();

			List<Character> tipoCaractLst = new ArrayList<Character>();
			if(this.tiposCaracteristica != null && !this.tiposCaracteristica.isEmpty()) {
				for(String itemTipo : this.tiposCaracteristica) {
					tipoCaractLst.add(itemTipo.charAt(0));
				}
			}
			
			this.cronogramas = relatorioService.findRelatorioPerRevisao(this.idEmpresa, this.desPesquisa,
					this.nroFicha, this.idRevisao, this.itemPer, this.nivel, tipoCaractLst);
			// obtem apenas os itens PER para pesquisar os eventos da revisao
			List<String> cronoPer = new ArrayList<String>();
			for (CronogramaPerRevisaoVO itemLoop : this.cronogramas) {
				cronoPer.add(itemLoop.getItemSearch());
			}
			// obtem os valores dos eventos de revisao dos itens PER
			List<CronogramaPerEventoVO> eventos = relatorioService.findRelatorioPerEventos(this.idEmpresa, this.nroFicha,
					this.idRevisao, this.itemPer, (Integer) null, (Integer) null, false);
			// preenche a lista com os eventos por revisao e os eventos
			// obrogatorios
			fillEventosPer();
			if (this.resumoEventos == null)
				return;

			// totaliza a soma dos valores por revisao
			Integer revisao = null;
			CronogramaPerRevisaoVO cronograma = null;
			CronogramaPerEventoVO evento = null;
			CronogramaPerEventoVO evtObriga = null;
			BigDecimal valorTotalRevisao = null;
			BigDecimal valoresAno[] = null;
			Map<String, CronogramaPerRevisaoVO> cronoMap = new HashMap<String, CronogramaPerRevisaoVO>();

			for (CronogramaPerEventoVO perEvento : eventos) {
				// pesquisa apenas os eventos dos itens do PER da pesquisa
				if (!cronoPer.contains(perEvento.getItemPer()))
					continue;

				if (revisao == null || !perEvento.getIdRevisao().equals(revisao)) {
					// atribui os valores para exibicao
					if (evento != null) {
						evento.setTotalValoresAnos(valorTotalRevisao);
						evento.setValoresAno(valoresAno);
						if (evtObriga != null) {
							evtObriga.setTotalValoresAnos(valorTotalRevisao);
							evtObriga.setValoresAno(valoresAno);
						}
					}

					revisao = perEvento.getIdRevisao();

					// inicializa as variaveis de calculo de eventos por revisao
					valorTotalRevisao = BigDecimal.ZERO;
					valoresAno = new BigDecimal[this.anosCronograma.size()];

					// obtem o correspondente evento do cronograma PER por
					// revisao
					evento = getEventoPerByItemPer(this.resumoEventos, perEvento.getIdEmpresa(), perEvento.getIdRevisao(),
							perEvento.getIdTipoEvento());
					
					// obtem o correspondente evento do cronograma PER das
					// revisoes de itens obrigatorios
					evtObriga = null;
					if(perEvento.isItemObrigatorio()) {
						evtObriga = getEventoPerByItemPer(this.itensObrigatorios, perEvento.getIdEmpresa(), perEvento.getIdRevisao(),
								perEvento.getIdTipoEvento());
					}
				}

				// totaliza valores do item de eventos por revisao
				valorTotalRevisao = valorTotalRevisao.add(perEvento.getTotalValoresAnos());

				// totaliza valores de cada ano do item de eventos por revisao
				for (int idx = 0; idx < this.anosCronograma.size(); idx++) {
					if (perEvento.getValorAno(idx) != null) {
						if (valoresAno[idx] == null)
							valoresAno[idx] = BigDecimal.ZERO;
						valoresAno[idx] = valoresAno[idx].add(perEvento.getValorAno(idx));
					}
				}

				String fluxoCxa = "";
				
				// guarda o item PER de eventos por revisao em HashMap
				StringBuilder keyMap = new StringBuilder();
				keyMap.append(perEvento.getItemPer()).append("::").append(perEvento.getIdRevisao())
						.append("::").append(perEvento.getIdTipoEvento()).append("::").append(fluxoCxa);
				cronograma = cronoMap.get(keyMap.toString());
				if (cronograma == null) {
					cronograma = new CronogramaPerRevisaoVO(this.anosCronograma.size(), null);
					cronograma.setItemSearch(perEvento.getItemPer());
					cronograma.setIdRevisao(perEvento.getIdRevisao());
					cronograma.setIdTipoEventoPer(perEvento.getIdTipoEvento());
					cronograma.setOrigem(String.format("%dª REV.", perEvento.getIdRevisao()));
					cronograma.setEventos(perEvento.getDescricao());
					cronograma.setValor(perEvento.getTotalValoresAnos());
					cronograma.setValoresAno(perEvento.getValoresAno());
					cronograma.setTotalValoresAnos(perEvento.getTotalValoresAnos());
					cronoMap.put(keyMap.toString(), cronograma);
				}
			}

			// seta o ultimo item de revisao
			if (evento != null) {
				evento.setTotalValoresAnos(valorTotalRevisao);
				evento.setValoresAno(valoresAno);
				if (evtObriga != null) {
					evtObriga.setTotalValoresAnos(valorTotalRevisao);
					evtObriga.setValoresAno(valoresAno);
				}
			}

			// adiciona intens de eventos por revisao na lista de retorno da
			// consulta
			for (String key : cronoMap.keySet()) {
				cronograma = cronoMap.get(key);
				// pesquisa no resultado pela posição onde devera ser inserido o
				// item do total de eventos
				int idx = 0;
				CronogramaPerRevisaoVO eventoRevisao = null;
				for (idx = 0; idx < this.cronogramas.size(); idx++) {
					CronogramaPerRevisaoVO itemLoop = this.cronogramas.get(idx);
					if (itemLoop.getItemSearch() != null && itemLoop.getIdRevisao() != null
							&& itemLoop.getItemSearch().equals(cronograma.getItemSearch())
							&& itemLoop.getIdRevisao().equals(cronograma.getIdRevisao())) {

						this.cronogramas.add(idx + 1, cronograma);
						eventoRevisao = cronograma;
						break;
					}
				}

				// mantem valor de eventos por revisao para adicionar as
				// revisoes
				// subsequentes e alteracao tarifaria
				if (eventoRevisao != null) {
					for (; idx < this.cronogramas.size(); idx++) {
						CronogramaPerRevisaoVO itemLoop = this.cronogramas.get(idx);
						if (itemLoop == null || itemLoop.getIdRevisao() == null)
							continue;

						if (itemLoop.getEventos() != null
								&& itemLoop.getEventos().equals(TipoEventoPer.EVENTO_VARIACAO)
								&& itemLoop.getIdRevisao().equals(eventoRevisao.getIdRevisao())
								&& itemLoop.getItemSearch().equals(eventoRevisao.getItemSearch())) {

							cronograma = this.cronogramas.get(idx);
							cronograma.setValor(cronograma.getValor().add(eventoRevisao.getValor()));
							// soma valor dos eventos de mesma revisao
							// e itemSearch
							int idxAno = 0;
							for (CronogramaPerAnoVO anoVO : eventoRevisao.getValoresAno()) {
								if (anoVO.getValor() == null) {
									idxAno++;
									continue;
								}

								CronogramaPerAnoVO tempVO = cronograma.getValoresAno().get(idxAno);
								if (tempVO.getValor() == null)
									tempVO.setValor(BigDecimal.ZERO);

								tempVO.setValor(tempVO.getValor().add(anoVO.getValor()));
								idxAno++;
							}
							cronograma.setTotalValoresAnos(
									cronograma.getTotalValoresAnos().add(eventoRevisao.getTotalValoresAnos()));
							break;
						} else if (!itemLoop.getIdRevisao().equals(eventoRevisao.getIdRevisao())
								|| !itemLoop.getItemSearch().equals(eventoRevisao.getItemSearch())) {

							// create item and replicates event item
							cronograma = new CronogramaPerRevisaoVO(this.anosCronograma.size() - 1, null);
							cronograma.setItemSearch(eventoRevisao.getItemSearch());
							cronograma.setIdRevisao(eventoRevisao.getIdRevisao());
							cronograma.setIdTipoEventoPer(eventoRevisao.getIdTipoEventoPer());
							cronograma.setOrigem(String.format("%dª REV.", eventoRevisao.getIdRevisao()));
							cronograma.setEventos(TipoEventoPer.EVENTO_VARIACAO);
							cronograma.setValor(eventoRevisao.getValor());
							cronograma.setValoresAno(eventoRevisao.getValoresAno());
							cronograma.setTotalValoresAnos(eventoRevisao.getTotalValoresAnos());

							this.cronogramas.add(idx, cronograma);
							break;
						}
					}
				}
			}

			this.perOriginal = getEventoPerByItemPer(this.resumoEventos, this.idEmpresa, this.idPerOriginal, null);
			if(this.perOriginal == null)
				return;
			
			// preenche o total do PER original
			BigDecimal total = BigDecimal.ZERO;
			List<BigDecimal> totalGeralAnos = new ArrayList<BigDecimal>(this.anosCronograma.size() - 1);
			for (int i = 0; i < this.anosCronograma.size(); i++)
				totalGeralAnos.add(BigDecimal.ZERO);

			Map<Integer, CronogramaPerEventoVO> revisoesMap = new HashMap<Integer, CronogramaPerEventoVO>();
			for (CronogramaPerRevisaoVO itemCrono : this.cronogramas) {
				if (itemCrono.getIdRevisao() == null)
					continue;

				if (this.idPerOriginal.equals(itemCrono.getIdRevisao())) {
					total = total.add(itemCrono.getValor());

					// totaliza valores dos anos do PER original
					for (int i = 0; i < this.anosCronograma.size(); i++) {
						if (itemCrono.getValorAno(i) == null || itemCrono.getValorAno(i).getValor() == null)
							continue;

						totalGeralAnos.set(i, totalGeralAnos.get(i).add(itemCrono.getValorAno(i).getValor()));
						this.perOriginal.getValoresAno().get(i).setValor(totalGeralAnos.get(i));
					}
				} else if (itemCrono.getIdTipoEventoPer() == null) {
					CronogramaPerEventoVO revisaoAprovada = revisoesMap.get(itemCrono.getIdRevisao());
					if (revisaoAprovada == null) {
						revisaoAprovada = new CronogramaPerEventoVO(this.anosCronograma.size() - 1);
						revisoesMap.put(itemCrono.getIdRevisao(), revisaoAprovada);
					}

					BigDecimal totalRevisao = revisaoAprovada.getTotalValoresAnos();
					if (totalRevisao == null)
						totalRevisao = BigDecimal.ZERO;
					totalRevisao = totalRevisao.add(itemCrono.getValor());
					revisaoAprovada.setTotalValoresAnos(totalRevisao);

					// atualiza o valor dos anos
					revisaoAprovada.addValoresAnos(itemCrono.getValoresAno());
				}
			}

			this.perOriginal.setTotalValoresAnos(total);
			
			// preencher as demais colunas do cronograma e preenchimento da
			// linha de cronograma total
			// usadas quando um item do PER e por Ficha de Caracteristica
			// acompanham o pai
			this.totalCronograma = new CronogramaPerEventoVO(this.anosCronograma.size() - 1);
			total = BigDecimal.ZERO;
			BigDecimal totalVpl = BigDecimal.ZERO;
			for (CronogramaPerRevisaoVO itemCrono : this.cronogramas) {
				if (itemCrono.getEstruturaPer() != null
						&& itemCrono.getEstruturaPer().getIdEstruturaPerPai() == null) {
					total = total.add(itemCrono.getValor());
					if (itemCrono.getValorVpl() != null)
						totalVpl = totalVpl.add(itemCrono.getValorVpl());

					// totaliza valores dos anos dos itens raiz da estrutura PER
					for (int idxAno = 0; idxAno < this.anosCronograma.size() - 1; idxAno++) {
						if (itemCrono.getValorAno(idxAno) == null
								|| itemCrono.getValorAno(idxAno).getValor() == null)
							continue;

						CronogramaPerAnoVO anoVO = this.totalCronograma.getValoresAno().get(idxAno);
						if (anoVO.getValor() == null)
							anoVO.setValor(BigDecimal.ZERO);
						anoVO.setValor(anoVO.getValor().add(itemCrono.getValorAno(idxAno).getValor()));
					}
				}
			}

			this.totalCronograma.setTotalValoresAnos(total);
			this.totalCronograma.setTotalVpl(totalVpl);

			for (Integer idRevisao : revisoesMap.keySet()) {
				CronogramaPerEventoVO eventoVO = revisoesMap.get(idRevisao);
				for (CronogramaPerEventoVO itemLoop : this.resumoEventos) {
					if (itemLoop.getIdEmpresa().equals(this.idEmpresa)
							&& itemLoop.getIdRevisao().equals(idRevisao)
							&& itemLoop.getDescricao().equalsIgnoreCase(TipoEventoPer.EVENTO_APROVADO)) {

						itemLoop.setTotalValoresAnos(eventoVO.getTotalValoresAnos());
						itemLoop.setValoresAno(eventoVO.getValoresAno());
						break;
					}
				}

				calculaVariacaoRevisao(idRevisao);
				calculaVariacaoEvento(idRevisao, this.resumoEventos);
				calculaVariacaoEvento(idRevisao, this.itensObrigatorios);
			}

		} catch (BusinessException bizExc) {
			logger.error("Erro relatório", bizExc);
			this.addErrorMessage(null, "Erro relatório", bizExc.getMessage());
		}
	}

	private CronogramaPerEventoVO getEventoPerByItemPer(List<CronogramaPerEventoVO> eventos, Integer idEmpresa, Integer idRevisao,
			Integer tipoEvento) {
		for (CronogramaPerEventoVO evento : eventos) {
			if (evento.getIdEmpresa().equals(idEmpresa) && evento.getIdRevisao().equals(idRevisao)) {
				if (tipoEvento != null) {
					if (evento.getIdTipoEvento() != null && evento.getIdTipoEvento().equals(tipoEvento))
						return evento;
				} else {
					return evento;
				}
			}
		}
		return null;
	}

	/**
	 * Gera a planilha Excel com o relatorio (lista) a ser enviado para
	 * download.
	 * 
	 * @return Sempre null.
	 */
	public String exportXLS() {
		logger.debug("Exportando Cronograma PER em XLS");

		// executa geracao do relatorio conforme tipo selecionado
		byte[] bytes = new RelatorioPerRevisaoExcel().executeXLS(this.tipoRelatorio, this.cronogramas, this.itensObrigatorios);

		if (bytes != null && bytes.length > 0) {
			logger.debug("Escrevendo response stream");

			// stream para download do arquivo gerado
			this.downloadFile = DefaultStreamedContent.builder().contentType("application/excel")
					.name("Relatório Cronograma PER.xlsx").contentLength((long) bytes.length)
					.stream((Callbacks.SerializableSupplier<InputStream> & Serializable) () -> {
						return new ByteArrayInputStream(bytes);
					}).build();
		}

		return null;
	}

	/**
	 * Carrega o path da logomarca (imagem) do cabecalho do relatorio
	 * PDF.
	 * 
	 * @param idEmpresa
	 *            Id da Empresa para buscar o nome do logo em
	 *            Configuracoes.
	 * @param resourcePath
	 *            path do diretorio img do projeto.
	 * @return Objeto File do logo ou NULL caso nao exista.
	 */
	public File loadLogomarca(Integer idEmpresa, String resourcePath) {
		String logomarca = (String) this.coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_LOGOMARCA);
		if (resourcePath != null && !resourcePath.trim().equals("")) {
			File logoFile = new File(resourcePath + File.separator + "img" + File.separator + logomarca);
			logger.debug("Carregando logormarca, path=" + logoFile.getAbsolutePath());
			if (logoFile.exists())
				return logoFile;
		}
		return null;
	}

	/**
	 * Preenche uma lista com a descricao dos anos do cronograma do PER
	 * a ser optido com base na data de inicio do contrato e no prazo da
	 * concessao em anos.
	 * */
	private void fillAnosCronograma() {
		this.anosCronograma = new ArrayList<String>();
		this.anosConcessao = new ArrayList<KeyValue>();

		LocalDate inicioContrato = LocalDate.now();
		Integer idxAnos = 1;
		if (this.empresaRelatorio != null) {
			idxAnos = this.empresaRelatorio.getAnosConcessao();

			if (this.empresaRelatorio.getDatInicioContrato() != null)
				inicioContrato = this.empresaRelatorio.getDatInicioContrato();
		}

		Integer anoContrato = inicioContrato.getYear();

		for (int i = 0; i <= idxAnos; i++) {
			this.anosCronograma.add("Ano " + i);
			this.anosConcessao.add(new KeyValue(i, String.format("Ano %d (%d)", i, (anoContrato + i))));
		}
	}

	/**
	 * Carrega as revisões (comboBox) da empresa selecionada para
	 * visualizacao do cronograma PER, alem de descobrir o PER original
	 * padrao definido.
	 */
	public void handleSelectEmpresa() {
		if (this.idEmpresa == null)
			return;

		logger.debug("Executando handleSelect dos anos por tipo de evento...");
		try {
			this.revisoes = cadastroService.findRevisoesTarifarias(this.idEmpresa, null, true);
			this.idPerOriginal = (Integer) coreService.getRefValueByName(this.idEmpresa, TipoRefCode.PER_ORIGINAL);
		} catch (BusinessException bizExc) {
			this.addErrorMessage(null, "Erro buscando Revisões e PER Original", bizExc);
			logger.error("EJBExc, buscando Revisões/PER Original", bizExc);
		}
	}

	/**
	 * Executa a pesquisa de valores de um determinado tipo de evento
	 * pelos anos do cronograma.
	 */
	public void handleSelectAnos() {
		logger.debug("Executando handleSelectAnos evento...");
		if (this.idTipoEvento == null) {
			this.addErrorMessage(null, "Tipo do evento não selecionado.", "Erro Tipo de Evento");
			return;
		}

		if (this.anosEvento == null || this.anosEvento.isEmpty()) {
			this.addErrorMessage(null, "Não há informações de Anos de cronograma, verifique",
					"Erro Anos Cronogramas");
			return;
		}

		EventoCronogramaPer evento = this.anosEvento.get(0);
		List<CronogramaPerEventoVO> eventosDB = relatorioService.findRelatorioPerEventos(evento.getIdEmpresa(),
				this.nroFicha, evento.getIdRevisao(), evento.getItemPer(), evento.getIdTipoFluxoCaixa(), getIdTipoEvento(), true);

		BigDecimal totalValores = BigDecimal.ZERO;
		for (int idx = 0; idx < this.anosEvento.size(); idx++) {
			evento = this.anosEvento.get(idx);
			evento.setIdTipoEvento(this.idTipoEvento);
			for (CronogramaPerEventoVO eventoDB : eventosDB) {
				if (eventoDB.getIdEmpresa().equals(evento.getIdEmpresa())
						&& eventoDB.getIdRevisao().equals(evento.getIdRevisao())
						&& eventoDB.getItemPer().equals(evento.getItemPer())) {
					if (eventoDB.getValorAno(idx) != null) {
						evento.setValor(eventoDB.getValorAno(idx));
						totalValores = totalValores.add(eventoDB.getValorAno(idx));
						break;
					}
				}
			}
		}
		
		this.totalEvento = totalValores;
	}

	/**
	 * Prepara a lista de valores para cada ano da concessao para
	 * manutencao (inclusao/edicao) dos eventos do Cronograma PER Revisao.
	 */
	public void prepareAddEvento() {
		logger.debug("Incluindo novo evento...");

		Map<String, String> params = super.getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer idEmpresa = null;
		if (params.containsKey("idEmpresa"))
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		if (idEmpresa == null) {
			this.addErrorMessage(null, "Erro parâmetro", "Empresa não informada.");
			return;
		}

		String itemPer = null;
		if (params.containsKey("itemPer"))
			itemPer = params.get("itemPer");
		if (itemPer == null || itemPer.isEmpty()) {
			this.addErrorMessage(null, "Erro parâmetro", "Número do Item PER não informado.");
			return;
		}

		Integer idRevisao = null;
		if (params.containsKey("idRevisao"))
			idRevisao = Integer.valueOf(params.get("idRevisao"));
		if (idRevisao == null) {
			this.addErrorMessage(null, "Erro parâmetro", "Revisão não informada.");
			return;
		}

		Integer idTipoFcx = null;
		if (params.containsKey("idTipoFluxo"))
			idTipoFcx = Integer.valueOf(params.get("idTipoFluxo"));
		if (idTipoFcx == null) {
			this.addErrorMessage(null, "Erro parâmetro", "Fluxo de caixa não informado.");
			return;
		}

		this.idTipoEvento = null;
		if (this.anosEvento == null)
			this.anosEvento = new ArrayList<EventoCronogramaPer>();
		else
			this.anosEvento.clear();

		Integer anoContrato = ContratoHelper.extractAnoInicioContrato(this.empresaRelatorio.getDatInicioContrato());
		for (int idx = 0; idx < this.anosCronograma.size(); idx++) {
			EventoCronogramaPer anoEvt = new EventoCronogramaPer();
			anoEvt.setIdEmpresa(idEmpresa);
			anoEvt.setIdRevisao(idRevisao);
			anoEvt.setItemPer(itemPer);
			anoEvt.setIdTipoFluxoCaixa(idTipoFcx);
			anoEvt.setAnoEvento(idx);
			anoEvt.setAnoContrato(anoContrato + idx);
			this.anosEvento.add(anoEvt);
		}
		
		this.totalEvento = BigDecimal.ZERO;
	}

	/**
	 * Salva no banco os anos do evento que possuem valor diferente de
	 * nulo e atualiza a pesquisa.
	 */
	public void saveEvento() {
		logger.debug("Salvando evento de cronograma...");
		if (this.idTipoEvento == null) {
			this.addErrorMessage(null, "Erro Evento", "Tipo de evento não foi informado.");
			return;
		}

		try {
			List<EventoCronogramaPer> eventos = new ArrayList<EventoCronogramaPer>();
			if(this.anosEvento != null && !this.anosEvento.isEmpty()) {
				for(EventoCronogramaPer evento : this.anosEvento) {
					if(evento.getValor() != null) {
						evento.setIdTipoEvento(this.idTipoEvento);
						eventos.add(evento);
					}
				}
			}
			
			if(!eventos.isEmpty() && this.pleitoService.saveEventosCronograma(eventos, this.coreMBean.getUsuario().getId())) {
				search();
				this.addInfoMessage(null, "Modificar eventos", "A alteração dos eventos foi realizada com sucesso.");
			}
			
			// Atualiza a pesquisa
			search();
		} catch (BusinessException bizExc) {
			this.addErrorMessage(null, "Erro salvando eventos", bizExc);
			logger.error("EJBExc, salvando eventos", bizExc);
		}
	}

	/**
	 * Busca os eventos PER das revisoes tarifarias ate a revisao atual
	 * selecionada para preencher a lista de eventos do Cronograma da PER.
	 * 
	 * */
	private void fillEventosPer() {
		try {
			List<Integer> revisoes = new ArrayList<Integer>();
			List<RevisaoTarifaria> revisoesTarifas = cadastroService.findRevisoesTarifarias(this.idEmpresa, null,
					true);
			RevisaoTarifaria perOriginal = null;
			for (RevisaoTarifaria revisao : revisoesTarifas) {
				if (revisao.getId().getIdRevisao().equals(this.idPerOriginal))
					perOriginal = revisao;

				if (revisao.getId().getIdRevisao().compareTo(this.idRevisao) <= 0)
					revisoes.add(revisao.getId().getIdRevisao());
			}

			this.resumoEventos = new ArrayList<CronogramaPerEventoVO>();
			this.itensObrigatorios = new ArrayList<CronogramaPerEventoVO>();

			// adiciona por padrao o item de Revisao PER original
			this.addItemEvento(this.resumoEventos, perOriginal, null, TipoEventoPer.EVENTO_APROVADO);
			this.addItemEvento(this.itensObrigatorios, perOriginal, null, TipoEventoPer.EVENTO_TOTAL);

			// adiciona eventos por revisao para visualizar os valores do
			// cronograma
			for (RevisaoTarifaria revisao : revisoesTarifas) {
				if (!revisoes.contains(revisao.getId().getIdRevisao()))
					continue;

				if (!revisao.getId().getIdRevisao().equals(this.idPerOriginal)) {
					this.addItemEvento(this.resumoEventos, revisao, null, TipoEventoPer.EVENTO_APROVADO);
					this.addItemEvento(this.resumoEventos, revisao, null, TipoEventoPer.EVENTO_VARIACAO);

					// eventos dos itens obrigatorios da PER
					this.addItemEvento(this.itensObrigatorios, revisao, null, TipoEventoPer.EVENTO_TOTAL);
					this.addItemEvento(this.itensObrigatorios, revisao, null, TipoEventoPer.EVENTO_VARIACAO);

					for (TipoEventoPer tipoEvento : this.tiposEventos) {
						this.addItemEvento(this.resumoEventos, revisao, tipoEvento.getId(), tipoEvento.getDescricao());
						this.addItemEvento(this.itensObrigatorios, revisao, tipoEvento.getId(), tipoEvento.getDescricao());
					}
				}
			}
		} catch (BusinessException bizExc) {
			this.resumoEventos = null;
			this.itensObrigatorios = null;
			this.addErrorMessage(null, "Erro buscando eventos", bizExc);
			logger.error("BizExc", bizExc);
		}
	}

	/**
	 * Adiciona um novo evento na lista de eventos do Cronograma PER por
	 * Revisão Tarifária.
	 * 
	 * @param eventos
	 *            Lista de eventos onde será adicionada do novo item.
	 * @param revisao
	 *            Objeto da revisao que foi selecionada.
	 * @param idTipoEvento
	 *            ID do tipo do evento que será inserido na lista.
	 * @param strTipoEvento
	 *            Texto da descrição do evento a ser inserido no Cronograma.
	 */
	private void addItemEvento(List<CronogramaPerEventoVO> eventos, RevisaoTarifaria revisao, Integer idTipoEvento,
			String strTipoEvento) {
		if (revisao == null || revisao.getId() == null)
			return;

		CronogramaPerEventoVO evento = new CronogramaPerEventoVO(this.anosCronograma.size());
		evento.setIdEmpresa(revisao.getId().getIdEmpresa());
		evento.setIdRevisao(revisao.getId().getIdRevisao());
		evento.setRevisao(revisao.getDescricao());
		if (idTipoEvento != null) {
			evento.setIdTipoEvento(idTipoEvento);
		}

		evento.setDescricao(strTipoEvento);

		eventos.add(evento);
	}

	/**
	 * Método que calcula a variação total do valor da revisão atual -
	 * revisão anterior.
	 * 
	 * @param idRevisao
	 *            ID da revisão para efetuar o cálculo.
	 */
	private void calculaVariacaoRevisao(Integer idRevisao) {
		if (idRevisao == null || idRevisao <= 1)
			return;

		CronogramaPerRevisaoVO revisaoAtual = null;
		CronogramaPerRevisaoVO revisaoAnterior = null;
		CronogramaPerRevisaoVO variacaoRevisao = null;

		// localiza o item da variacao da revisao atual anterior
		for (CronogramaPerRevisaoVO revisao : this.cronogramas) {
			if (revisao.getIdRevisao() == null)
				continue;

			if (revisao.getIdRevisao().equals(idRevisao)) {
				if (revisao.getDescricao() != null && revisao.getDescricao().equals(TipoEventoPer.EVENTO_VARIACAO)) {
					variacaoRevisao = revisao;
				} else if (revisao.getIdTipoEventoPer() == null) {
					revisaoAtual = revisao;
				}
			} else if (revisao.getIdRevisao().equals(idRevisao - 1) && revisao.getIdTipoEventoPer() == null
					&& revisao.getDescricao() != null
					&& revisao.getDescricao().equals(TipoEventoPer.EVENTO_APROVADO)) {
				revisaoAnterior = revisao;
			}
		}

		if (variacaoRevisao == null || revisaoAtual == null)
			return;

		// atualiza o valor do item da variacao
		BigDecimal variacaoTotal = BigDecimal.ZERO;
		BigDecimal variacaoAnos[] = new BigDecimal[this.anosCronograma.size()];
		for (int idx = 0; idx < variacaoAnos.length; idx++) {
			BigDecimal valorAnoAnt = BigDecimal.ZERO;
			BigDecimal valorAnoAtu = BigDecimal.ZERO;

			if (revisaoAnterior != null && revisaoAnterior.getValorAno(idx) != null
					&& revisaoAnterior.getValorAno(idx).getValor() != null) {
				valorAnoAnt = revisaoAnterior.getValorAno(idx).getValor();
			}

			if (revisaoAtual.getValorAno(idx) != null && revisaoAtual.getValorAno(idx).getValor() != null) {
				valorAnoAtu = revisaoAtual.getValorAno(idx).getValor();
			}

			variacaoAnos[idx] = valorAnoAtu.subtract(valorAnoAnt);
			variacaoTotal = variacaoTotal.add(variacaoAnos[idx]);
		}

		variacaoRevisao.setValoresAno(variacaoAnos);
		variacaoRevisao.setValor(variacaoTotal);
	}
	
	/**
	 * Método que calcula a variação total do valor da revisão atual -
	 * revisão anterior.
	 * 
	 * @param idRevisao
	 *            ID da revisão para efetuar o cálculo.
	 */
	private void calculaVariacaoEvento(Integer idRevisao, List<CronogramaPerEventoVO> eventos) {
		if (idRevisao == null || idRevisao <= 1)
			return;

		CronogramaPerEventoVO eventoAtual = null;
		CronogramaPerEventoVO eventoAnterior = null;
		CronogramaPerEventoVO eventoRevisao = null;

		// localiza o item da variacao da revisao atual anterior
		for (CronogramaPerEventoVO evento : eventos) {
			if (evento.getIdRevisao() == null)
				continue;

			if (evento.getIdRevisao().equals(idRevisao)) {
				if (evento.getDescricao() != null && evento.getDescricao().equals(TipoEventoPer.EVENTO_VARIACAO)) {
					eventoRevisao = evento;
				} else if (evento.getIdTipoEvento() == null) {
					eventoAtual = evento;
				}
			} else if (evento.getIdRevisao().equals(idRevisao - 1) && evento.getIdTipoEvento() == null
					&& evento.getDescricao() != null
					&& evento.getDescricao().equals(TipoEventoPer.EVENTO_APROVADO)) {
				eventoAnterior = evento;
			}
		}

		if (eventoRevisao == null || eventoAtual == null || eventoAnterior == null)
			return;

		// atualiza o valor do item da variacao
		BigDecimal variacaoTotal = BigDecimal.ZERO;
		BigDecimal variacaoAnos[] = new BigDecimal[this.anosCronograma.size()];
		for (int idx = 0; idx < variacaoAnos.length; idx++) {
			BigDecimal valorAnoAnt = BigDecimal.ZERO;
			BigDecimal valorAnoAtu = BigDecimal.ZERO;

			if (eventoAnterior.getValorAno(idx) != null && eventoAnterior.getValorAno(idx) != null) {
				valorAnoAnt = eventoAnterior.getValorAno(idx);
			}

			if (eventoAtual.getValorAno(idx) != null && eventoAtual.getValorAno(idx) != null) {
				valorAnoAtu = eventoAtual.getValorAno(idx);
			}

			variacaoAnos[idx] = valorAnoAtu.subtract(valorAnoAnt);
			variacaoTotal = variacaoTotal.add(variacaoAnos[idx]);
		}

		eventoRevisao.setValoresAno(variacaoAnos);
		eventoRevisao.setTotalValoresAnos(variacaoTotal);
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdRevisao() {
		return idRevisao;
	}

	public void setIdRevisao(Integer idRevisao) {
		this.idRevisao = idRevisao;
	}

	public Integer getIdPerOriginal() {
		return idPerOriginal;
	}

	public void setIdPerOriginal(Integer idPerOriginal) {
		this.idPerOriginal = idPerOriginal;
	}

	public List<Empresa> getEmpresas() {
		return empresas;
	}

	public Empresa getEmpresaRelatorio() {
		return empresaRelatorio;
	}

	public void setEmpresaRelatorio(Empresa empresaRelatorio) {
		this.empresaRelatorio = empresaRelatorio;
	}

	public List<RevisaoTarifaria> getRevisoes() {
		return revisoes;
	}

	public void setRevisoes(List<RevisaoTarifaria> revisoes) {
		this.revisoes = revisoes;
	}

	public List<CronogramaPerRevisaoVO> getCronogramas() {
		return cronogramas;
	}

	public void setCronogramas(List<CronogramaPerRevisaoVO> cronogramas) {
		this.cronogramas = cronogramas;
	}

	public List<CronogramaPerEventoVO> getItensObrigatorios() {
		return itensObrigatorios;
	}

	public List<CronogramaPerEventoVO> getResumoEventos() {
		return resumoEventos;
	}

	public List<String> getAnosCronograma() {
		return anosCronograma;
	}

	public List<KeyValue> getAnosConcessao() {
		return anosConcessao;
	}

	public List<EventoCronogramaPer> getAnosEvento() {
		return anosEvento;
	}

	public void setAnosEvento(List<EventoCronogramaPer> anosEvento) {
		this.anosEvento = anosEvento;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public Integer getNroFicha() {
		return nroFicha;
	}

	public void setNroFicha(Integer nroFicha) {
		this.nroFicha = nroFicha;
	}

	public String getItemPer() {
		return itemPer;
	}

	public void setItemPer(String itemPer) {
		this.itemPer = itemPer;
	}

	public List<String> getTiposCaracteristica() {
		return tiposCaracteristica;
	}

	public void setTiposCaracteristica(List<String> tiposCaracteristica) {
		this.tiposCaracteristica = tiposCaracteristica;
	}

	public StreamedContent getDownloadFile() {
		return downloadFile;
	}

	public Integer getTipoRelatorio() {
		return tipoRelatorio;
	}

	public void setTipoRelatorio(Integer tipoRelatorio) {
		this.tipoRelatorio = tipoRelatorio;
	}

	public List<TipoEventoPer> getTiposEventos() {
		return tiposEventos;
	}

	public void setTiposEventos(List<TipoEventoPer> tiposEventos) {
		this.tiposEventos = tiposEventos;
	}

	public Integer getIdTipoEvento() {
		return idTipoEvento;
	}

	public void setIdTipoEvento(Integer idTipoEvento) {
		this.idTipoEvento = idTipoEvento;
	}

	public Integer getNivel() {
		return nivel;
	}

	public void setNivel(Integer nivel) {
		this.nivel = nivel;
	}

	public CronogramaPerEventoVO getPerOriginal() {
		return perOriginal;
	}

	public CronogramaPerEventoVO getTotalCronograma() {
		return totalCronograma;
	}

	public BigDecimal getTotalEvento() {
		return totalEvento;
	}
	
}
