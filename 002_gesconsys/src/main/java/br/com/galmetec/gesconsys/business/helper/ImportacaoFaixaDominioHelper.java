/*
 * Imports Faixa de Domínio demands from the first sheet of an uploaded workbook. The company's
 * catalogs are loaded once and the header is mapped once; each non-blank row is then parsed,
 * checked and resolved against one revision chain that lives for the whole file. That chain is
 * backed by DemandaService queries, so a revision is placed against both the database and earlier
 * rows. Rows are saved one at a time, and each outcome becomes a "Linha N" message in the returned
 * ProcessoImportacao.
 */
package br.com.galmetec.gesconsys.business.helper;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.OpcoesCargaFaixaDominio;
import br.com.galmetec.gesconsys.beans.shared.ProcessoImportacao;
import br.com.galmetec.gesconsys.beans.shared.ResultadoCargaFaixaDominioVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Carga das demandas de Faixa de Domínio a partir da primeira aba da planilha do template: cada linha vira uma
 * revisão ({@link FaixaDominioSheetParser}), agrupada na cadeia do seu processo ({@link CadeiaRevisoesFaixaDominio})
 * e gravada por {@link DemandaService#importarFaixaDominio}.
 */
@Component
public class ImportacaoFaixaDominioHelper extends BaseImportHelper {

	private static final Logger LOG = LoggerFactory.getLogger(ImportacaoFaixaDominioHelper.class);

	@Autowired
	private DemandaService demandaService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private SegurancaService segurancaService;
	@Autowired
	private CoreService coreService;

	/**
	 * Importa as demandas da primeira aba. Linhas com erro ficam fora e são listadas em {@code erros}; revisões
	 * que já existem na base são ignoradas.
	 *
	 * @param usuario login (ou e-mail) do usuário da carga
	 */
	public ProcessoImportacao<Demanda> importarDemandas(Integer idEmpresa, String usuario, InputStream istream) {
		// Checked before anything is opened, so a missing company fails without a
		// ProcessoImportacao.
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		// Counters start at zero and the item list exists, so the increments and add calls below
		// never meet null.
		ProcessoImportacao<Demanda> processo = new ProcessoImportacao<>();
		processo.setHorarioInicio(LocalDateTime.now());
		processo.setLinhasProcessadas(0);
		processo.setLinhasImportadas(0);
		processo.setItens(new ArrayList<>());

		// Opened outside the try, so a file that cannot be read throws without reaching the
		// finally block.
		Workbook wb = abrir(istream);
		try {
			Sheet sheet = wb.getSheetAt(0);
			// Catalogs are fetched once here, and the parser resolves every row's texts against
			// these in-memory lists.
			FaixaDominioSheetParser parser = new FaixaDominioSheetParser(carregarCadastros(idEmpresa));
			List<String> avisos = new ArrayList<>();
			// The header is the sheet's first physical row; its mapping warnings become info
			// messages.
			Map<String, Integer> colunas = parser.mapearCabecalho(sheet.getRow(sheet.getFirstRowNum()), avisos);
			avisos.forEach(processo::addInfoMsg);

			// A single chain serves every row, so a revision imported on an earlier row is visible
			// to later rows of the same process.
			CadeiaRevisoesFaixaDominio cadeia = new CadeiaRevisoesFaixaDominio(consultaBase(idEmpresa));
			OpcoesCargaFaixaDominio opcoes = new OpcoesCargaFaixaDominio();

			// getLastRowNum is the 0-based index of the last row and is included; the loop starts
			// just after the header.
			for (int idx = sheet.getFirstRowNum() + 1; idx <= sheet.getLastRowNum(); idx++) {
				Row row = sheet.getRow(idx);
				// Blank rows are skipped before counting, so they never add to linhasProcessadas.
				if (parser.isLinhaVazia(row, colunas)) {
					continue;
				}
				// POI rows are 0-based, so idx 4 is reported as "Linha 5".
				int numeroLinha = idx + 1;
				processo.setLinhasProcessadas(processo.getLinhasProcessadas() + 1);

				LinhaFaixaDominioVO linha = parser.mapearLinha(row, colunas, idEmpresa);
				// The trecho is deduced before the validity check, so its warnings are reported
				// even for rows refused below.
				parser.deduzirTrecho(linha);
				linha.getAvisos().forEach(aviso -> processo.addInfoMsg("Linha " + numeroLinha + ": " + aviso));
				if (!linha.isValida()) {
					linha.getErros().forEach(erro -> processo.addErrorMsg("Linha " + numeroLinha + ": " + erro));
					continue;
				}

				Demanda demanda = linha.getDemanda();
				// The chain decides the demand id and revision from the process number and the
				// REV. read from the sheet; the row number goes into its messages.
				CadeiaRevisoesFaixaDominio.Decisao decisao = cadeia.resolver(demanda.getNroProtocolo(),
						demanda.getId().getVersao(), numeroLinha);
				decisao.getAvisos().forEach(aviso -> processo.addInfoMsg("Linha " + numeroLinha + ": " + aviso));
				if (decisao.getErro() != null) {
					processo.addErrorMsg("Linha " + numeroLinha + ": " + decisao.getErro());
					continue;
				}
				// A revision already in the database is an info message, not an error, and is not
				// counted as imported.
				if (decisao.isRevisaoJaExisteNaBase()) {
					processo.addInfoMsg(String.format("Linha %d: processo '%s' revisão %d já existe na base; linha ignorada.",
							numeroLinha, demanda.getNroProtocolo(), decisao.getRevisao()));
					continue;
				}
				// The sheet's id and version are replaced by the chain's decision; versaoAtual
				// takes the decided revision only when the sheet left it empty.
				demanda.getId().setIdDemanda(decisao.getIdDemanda());
				demanda.getId().setVersao(decisao.getRevisao());
				if (demanda.getVersaoAtual() == null) {
					demanda.setVersaoAtual(decisao.getRevisao());
				}

				// Only BusinessException is caught per row, so one refused row does not stop the
				// rest; any other exception ends the import, and the finally block still runs.
				try {
					ResultadoCargaFaixaDominioVO resultado = demandaService.importarFaixaDominio(demanda, usuario, opcoes);
					Demanda gravada = resultado.getDemanda();
					resultado.getAvisos().forEach(aviso -> processo.addInfoMsg("Linha " + numeroLinha + ": " + aviso));
					// Registered with the saved values, so later rows of the same process attach
					// to this idDemanda.
					cadeia.registrarImportada(gravada.getNroProtocolo(), gravada.getId().getVersao(),
							gravada.getId().getIdDemanda());
					processo.getItens().add(gravada);
					processo.setLinhasImportadas(processo.getLinhasImportadas() + 1);
				} catch (BusinessException bizExc) {
					processo.addErrorMsg("Linha " + numeroLinha + ": " + bizExc.getMessage());
				}
			}
			// Warnings about whole process groups are added after every row has been read, without
			// a row prefix.
			cadeia.grupos().forEach(grupo -> grupo.getAvisos().forEach(processo::addInfoMsg));
		} finally {
			// Closing and stamping the end time happen even when a row throws.
			fechar(wb);
			processo.setHorarioTermino(LocalDateTime.now());
		}
		return processo;
	}

	/**
	 * Tipo de demanda de cada revisão (processo e REV.) das linhas válidas da primeira aba, indexado por
	 * {@link FaixaDominioAnexosPlanilha#chave(String, int)}.
	 */
	public Map<String, Integer> tiposPorRevisao(Integer idEmpresa, Workbook wb) {
		// Second pass over a workbook the caller already opened and closes itself. Header warnings
		// are discarded, and rows are neither validated nor given a deduced trecho.
		Map<String, Integer> tipos = new HashMap<>();
		Sheet sheet = wb.getSheetAt(0);
		FaixaDominioSheetParser parser = new FaixaDominioSheetParser(carregarCadastros(idEmpresa));
		Map<String, Integer> colunas = parser.mapearCabecalho(sheet.getRow(sheet.getFirstRowNum()), new ArrayList<>());
		for (int idx = sheet.getFirstRowNum() + 1; idx <= sheet.getLastRowNum(); idx++) {
			Row row = sheet.getRow(idx);
			if (parser.isLinhaVazia(row, colunas)) {
				continue;
			}
			Demanda demanda = parser.mapearLinha(row, colunas, idEmpresa).getDemanda();
			// Only process number and type are needed; rows missing either add nothing.
			if (demanda.getNroProtocolo() == null || demanda.getIdTipo() == null) {
				continue;
			}
			Integer revisao = demanda.getId().getVersao();
			// A missing REV. is keyed as revision 0, and putIfAbsent lets the first row of each
			// key win.
			tipos.putIfAbsent(FaixaDominioAnexosPlanilha.chave(demanda.getNroProtocolo(), revisao == null ? 0 : revisao),
					demanda.getIdTipo());
		}
		return tipos;
	}

	/** Cadastros da empresa que o parser consulta para resolver os textos da planilha. */
	private CadastrosFaixaDominioVO carregarCadastros(Integer idEmpresa) {
		CadastrosFaixaDominioVO cadastros = new CadastrosFaixaDominioVO();
		// The company's roads scope the trechos and cities loaded next; naoNulo turns a null
		// answer into an empty list.
		List<Rodovia> rodovias = naoNulo(cadastroService.findRodovias(null, idEmpresa, null));
		cadastros.setRodovias(new ArrayList<>(rodovias));
		cadastros.setTrechos(new ArrayList<>(naoNulo(cadastroService.findTrechosByRodovias(rodovias))));
		// Cities come from the trecho-city links; null cities are dropped and duplicates removed
		// by equals.
		cadastros.setCidades(new ArrayList<>(naoNulo(cadastroService.findCidadesTrechoByEmpresa(rodovias)).stream()
				.map(TrechoCidade::getCidade)
				.filter(Objects::nonNull)
				.distinct()
				.toList()));
		// Objectives are limited to the Faixa de Domínio demand type code.
		cadastros.setObjetivos(new ArrayList<>(naoNulo(demandaService.findObjetivos(idEmpresa, null, TipoDemanda.FAIXA_DOMINIO.getCode()))));
		cadastros.setTipos(new ArrayList<>(naoNulo(demandaService.findTipos(idEmpresa, null, null))));
		cadastros.setStatus(new ArrayList<>(naoNulo(demandaService.findStatus(idEmpresa, null))));
		cadastros.setAreasDemanda(new ArrayList<>(naoNulo(demandaService.findAreas(idEmpresa, null))));
		cadastros.setAreasEmpresa(new ArrayList<>(naoNulo(cadastroService.findAreasByEmpresa(idEmpresa, false))));
		cadastros.setUsuarios(new ArrayList<>(naoNulo(segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, false))));
		cadastros.setPadraoSentido((String) coreService.getRefValueByName(idEmpresa, TipoRefCode.DEMANDA_PADRAO_SENTIDO));
		return cadastros;
	}

	/**
	 * Adapter that binds idEmpresa, so the chain asks only for process number, demand id and
	 * revision.
	 */
	private CadeiaRevisoesFaixaDominio.ConsultaBase consultaBase(Integer idEmpresa) {
		return new CadeiaRevisoesFaixaDominio.ConsultaBase() {
			@Override
			public List<Integer> idsPorProtocolo(String protocolo) {
				return demandaService.findIdsFaixaDominioPorProtocolo(idEmpresa, protocolo);
			}

			@Override
			public boolean existeRevisaoNaCadeia(Integer idDemanda, Integer revisao) {
				// A chain without a demand id answers false without querying.
				return idDemanda != null && demandaService.existeRevisaoNaCadeia(idEmpresa, idDemanda, revisao);
			}
		};
	}

	private static Workbook abrir(InputStream istream) {
		try {
			return createWorkbook(new BufferedInputStream(istream));
		} catch (Exception exc) {
			// Any failure while opening becomes one BusinessException carrying the cause's
			// message.
			throw new BusinessException("Arquivo enviado não é uma planilha válida (.xlsx): " + exc.getMessage());
		}
	}

	private static void fechar(Workbook wb) {
		try {
			wb.close();
		} catch (Exception exc) {
			// A close failure is only logged at debug level, so it cannot replace the import's
			// result or its exception.
			LOG.debug("Falha ao fechar a planilha de carga: {}", exc.getMessage());
		}
	}

	private static <T> List<T> naoNulo(List<T> lista) {
		// The empty replacement is immutable, which is why callers copy it into a new ArrayList
		// before storing it.
		return lista == null ? List.of() : lista;
	}
}
