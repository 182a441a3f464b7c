/*
 * Backs a JSF view that maintains two kinds of index records: reajuste indices, which belong to
 * the logged-in user's company, and historico entries whose referencia is a month/year string.
 * init loads both lists and derives the distinct years from the historico referencias. When a year
 * is chosen, handleSelectDataAtual or handleSelectDataContrato fills the month choices for that
 * year, and saveReajuste joins the chosen month and year back into text. The prepare, edit, save
 * and delete actions share the selected indiceReajuste and indiceHistorico fields, so edit and
 * delete need a row already selected.
 */
package br.com.galmetec.gesconsys.actions.core;

import br.com.galmetec.gesconsys.beans.core.IndiceHistorico;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.primefaces.event.SelectEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("indiceMBean")
@ViewScoped
public class IndiceMBean extends BaseMBean implements Serializable{

	private static final long serialVersionUID = 7603337793855740781L;

	private Logger logger = LoggerFactory.getLogger(IndiceMBean.class);
	
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private CoreService coreService;
	
	/**
	 * The reajuste row being created or edited; prepareAddReajuste replaces it with a new instance
	 * and editReajuste with a copy reloaded by id.
	 */
	private IndiceReajuste indiceReajuste;
	private List<IndiceReajuste> indicesReajuste;
	
	/**
	 * The historico row being created or edited, replaced the same way by prepareAddHistorico and
	 * editHistorico.
	 */
	private IndiceHistorico indiceHistorico;
	private List<IndiceHistorico> indicesHistorico;

	private String desPesquisa;
	
	private String focus;
	
	/**
	 * Picker selections for the two data base dates; prepareAddReajuste clears both.
	 */
	private KeyValue lovDataBaseAtual;
	private KeyValue lovDataBaseContrato;
	/**
	 * Revisões tarifárias of the user's company, loaded with no other filter by prepareAddReajuste
	 * and editReajuste.
	 */
	private List<RevisaoTarifaria> revisoes;

	/**
	 * Distinct years parsed from the historico referencias, newest first; built by init.
	 */
	private List<Integer> anosContrato;
	/**
	 * Month choices for the contract and current years, rebuilt by handleSelectDataContrato and
	 * handleSelectDataAtual; init resets both to empty.
	 */
	private List<Integer> mesesContratoBase;
	private List<Integer> mesesContratoAtual;
	/**
	 * Month and year are picked separately in the form; saveReajuste joins each pair into the text
	 * stored on indiceReajuste.
	 */
	private Integer anoDatabaseContrato;
	private Integer mesDatabaseContrato;
	private Integer anoDatabaseAtual;
	private Integer mesDatabaseAtual;
	
	
	@Autowired
	private CoreMBean coreMBean;
	
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public CoreService getCoreService() {
		return coreService;
	}

	public void setCoreService(CoreService coreService) {
		this.coreService = coreService;
	}

	public IndiceReajuste getIndiceReajuste() {
		return indiceReajuste;
	}

	public void setIndiceReajuste(IndiceReajuste indiceReajuste) {
		this.indiceReajuste = indiceReajuste;
	}

	public List<IndiceReajuste> getIndicesReajuste() {
		return indicesReajuste;
	}

	public void setIndicesReajuste(List<IndiceReajuste> indicesReajuste) {
		this.indicesReajuste = indicesReajuste;
	}

	public IndiceHistorico getIndiceHistorico() {
		return indiceHistorico;
	}

	public void setIndiceHistorico(IndiceHistorico indiceHistorico) {
		this.indiceHistorico = indiceHistorico;
	}

	public List<IndiceHistorico> getIndicesHistorico() {
		return indicesHistorico;
	}

	public void setIndicesHistorico(List<IndiceHistorico> indicesHistorico) {
		this.indicesHistorico = indicesHistorico;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	public KeyValue getLovDataBaseAtual() {
		return lovDataBaseAtual;
	}

	public void setLovDataBaseAtual(KeyValue lovDataBaseAtual) {
		this.lovDataBaseAtual = lovDataBaseAtual;
	}

	public KeyValue getLovDataBaseContrato() {
		return lovDataBaseContrato;
	}

	public void setLovDataBaseContrato(KeyValue lovDataBaseContrato) {
		this.lovDataBaseContrato = lovDataBaseContrato;
	}
	
	public List<RevisaoTarifaria> getRevisoes() {
		return revisoes;
	}

	public void setRevisoes(List<RevisaoTarifaria> revisoes) {
		this.revisoes = revisoes;
	}
	
	public List<Integer> getAnosContrato() {
		return anosContrato;
	}

	public List<Integer> getMesesContratoBase() {
		return mesesContratoBase;
	}

	public List<Integer> getMesesContratoAtual() {
		return mesesContratoAtual;
	}

	public Integer getAnoDatabaseContrato() {
		return anoDatabaseContrato;
	}

	public void setAnoDatabaseContrato(Integer anoDatabaseContrato) {
		this.anoDatabaseContrato = anoDatabaseContrato;
	}

	public Integer getMesDatabaseContrato() {
		return mesDatabaseContrato;
	}

	public void setMesDatabaseContrato(Integer mesDatabaseContrato) {
		this.mesDatabaseContrato = mesDatabaseContrato;
	}

	public Integer getAnoDatabaseAtual() {
		return anoDatabaseAtual;
	}

	public void setAnoDatabaseAtual(Integer anoDatabaseAtual) {
		this.anoDatabaseAtual = anoDatabaseAtual;
	}

	public Integer getMesDatabaseAtual() {
		return mesDatabaseAtual;
	}

	public void setMesDatabaseAtual(Integer mesDatabaseAtual) {
		this.mesDatabaseAtual = mesDatabaseAtual;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando indiceMBean...");
		// The reajuste list is filtered by the user's company, while the historico list is
		// requested with a null search.
		indicesReajuste = coreService.findIndicesReajuste(null,coreMBean.getEmpresaUser().getEmpresa().getId());
		indicesHistorico = coreService.findIndicesHistorico(null);
		logger.debug("indicesReajuste.size="+indicesReajuste.size());
		logger.debug("indicesHistorico.size="+indicesHistorico.size());
		anosContrato = new ArrayList<Integer>();
		mesesContratoAtual = new ArrayList<Integer>();
		mesesContratoBase = new ArrayList<Integer>();
		// Each referencia must be month/year with numeric parts, or split or Integer.valueOf
		// throws and the whole load stops; the year is the second part, so "07/2019" gives 2019,
		// and contains keeps each year once.
		for (IndiceHistorico row : indicesHistorico) {
			String[] infoRow = row.getReferencia().split("/");
			Integer ano = Integer.valueOf(infoRow[1].trim());
			if(ano != null && !anosContrato.contains(ano)) {
				anosContrato.add(ano);				
			}
		}
		// Negating compareTo reverses natural order, so [2019, 2021, 2020] sorts to [2021, 2020,
		// 2019].
		Comparator<Integer> comparatorDesc = new Comparator<Integer>() {
			@Override
			public int compare(Integer o1, Integer o2) {
				return (o1.compareTo(o2) ) * -1;
			}
		};
		Collections.sort(anosContrato, comparatorDesc);
	}
	
	public void saveReajuste() {
		logger.debug("Iniciando saveIndiceReajuste...");
		try {
			// A date is overwritten only when both its month and year are chosen; with either
			// missing the entity keeps its earlier value.
			if(mesDatabaseContrato != null && anoDatabaseContrato != null) {
				// %02d pads the month, so month 3 and year 2020 give "03/2020", the text
				// editReajuste later compares against historico referencias.
				String anoMes = String.format ("%02d/%d", mesDatabaseContrato, anoDatabaseContrato);
				indiceReajuste.setDatabaseContrato(anoMes);
			}
			if(mesDatabaseAtual != null && anoDatabaseAtual != null) {
				String anoMes = String.format ("%02d/%d", mesDatabaseAtual, anoDatabaseAtual);
				indiceReajuste.setDatabaseAtual(anoMes);
			}
			// The company always comes from the logged-in user, overriding whatever the entity
			// held.
			indiceReajuste.setIdEmpresa(coreMBean.getEmpresaUser().getEmpresa().getId());
			coreService.saveIndiceReajuste(indiceReajuste,coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando índice reajuste.", "Índice reajuste salvo com sucesso.");
			// Only the reajuste list is refreshed; the historico list and the years stay as they
			// were.
			indicesReajuste = coreService.findIndicesReajuste(null,coreMBean.getEmpresaUser().getEmpresa().getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}
	
	
	public void saveHistorico() {
		logger.debug("Iniciando saveIndiceHistorico...");
		try {
			coreService.saveIndiceHistorico(indiceHistorico,coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando índice histórico.", "Índice histórico salvo com sucesso.");
			// init rebuilds both lists and anosContrato, so a year first introduced by the saved
			// referencia appears in the year choices.
			init();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}
	
	public void deleteReajuste() {
		logger.debug("Removendo índice reajuste...");
		// With no row selected nothing is deleted and init is not called.
		if(indiceReajuste == null) {
			addErrorMessage(null, "Erro", "Selecione um índice de reajuste para remover.");
			return;
		}
		coreService.deleteIndiceReajuste(indiceReajuste.getId());
		addFlashMessage("growl", "Excluindo índice de reajuste.", "Índice de reajuste removido com sucesso.");
		// init reloads both lists and empties the month lists.
		init();
	}
	
	public void deleteHistorico() {
		logger.debug("Removendo índice histórico...");
		if(indiceHistorico == null) {
			addErrorMessage(null, "Erro", "Selecione um índice de histórico para remover.");
			return;
		}
		coreService.deleteIndiceHistorico(indiceHistorico.getId());
		addFlashMessage("growl", "Excluindo índice de histórico.", "Índice de histórico removido com sucesso.");
		init();
	}
	
	public void prepareAddReajuste() {
		logger.debug("Iniciando prepareAddReajuste");
		// Month, year and picker values are cleared so values left from an earlier edit do not
		// reach the new record through saveReajuste.
		indiceReajuste = null;
		lovDataBaseAtual = null;
		lovDataBaseContrato = null;
		mesDatabaseContrato = null;
		anoDatabaseContrato = null;
		mesDatabaseAtual = null;
		anoDatabaseAtual = null;
		indiceReajuste = new IndiceReajuste();
		revisoes = cadastroService.findRevisoesTarifarias(coreMBean.getEmpresaUser().getEmpresa().getId(), null, null);
	}
	
	public void prepareAddHistorico() {
		logger.debug("Iniciando prepareAddHistorico");
		indiceHistorico = null;
		indiceHistorico = new IndiceHistorico();
		setFocus("referencia");
	}
	
	public void editReajuste() {
		logger.debug("Editando índice de reajuste...");
		if(indiceReajuste == null) {
			addErrorMessage(null, "Erro", "Selecione um índice de reajuste para alterar.");
			return;
		}
		setFocus("descricao");
		try {
			// Reloads by id so the form edits the stored state rather than the row object taken
			// from the table.
			indiceReajuste = coreService.getIndiceReajusteById(indiceReajuste.getId());
			revisoes = cadastroService.findRevisoesTarifarias(coreMBean.getEmpresaUser().getEmpresa().getId(), null, null);
			// Reloaded so the matching below and the month lists work on current referencias.
			indicesHistorico = coreService.findIndicesHistorico(null);
			// Month and year fields are set only when a referencia equals the stored date exactly.
			// When nothing matches, they are left empty.
			mesDatabaseAtual = null;
			anoDatabaseAtual = null;
			mesDatabaseContrato = null;
			anoDatabaseContrato = null;
			// If several referencias equal the stored text, the last one in the list sets the
			// fields; a stored "03/2020" does not match a referencia "3/2020".
			for (IndiceHistorico ind : indicesHistorico) {
				if(indiceReajuste.getDatabaseAtual() != null && ind.getReferencia().equals(indiceReajuste.getDatabaseAtual())) {
					String[] anoMes = ind.getReferencia().split("/");
					mesDatabaseAtual = Integer.valueOf(anoMes[0].trim());
					anoDatabaseAtual = Integer.valueOf(anoMes[1].trim());
				}
				if(indiceReajuste.getDatabaseContrato() != null && ind.getReferencia().equals(indiceReajuste.getDatabaseContrato())) {
					String[] anoMes = ind.getReferencia().split("/");
					mesDatabaseContrato = Integer.valueOf(anoMes[0].trim());
					anoDatabaseContrato = Integer.valueOf(anoMes[1].trim());
				}
			}
			// Fills the month choices for each matched year so the month selectors can show the
			// stored month.
			if(anoDatabaseAtual != null) {
				handleSelectDataAtual();
			}
			if(anoDatabaseContrato != null) {
				// handleSelectDataContrato does not read its event argument, so null is passed.
				handleSelectDataContrato(null);
			}
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	public void editHistorico() {
		logger.debug("Editando índice de histórico...");
		if(indiceHistorico == null) {
			addErrorMessage(null, "Erro", "Selecione um índice de histórico para alterar.");
			return;
		}
		setFocus("referencia");
		try {
			// Reloads by id so the form shows the stored state of the selected row.
			indiceHistorico = coreService.getIndiceHistoricoById(indiceHistorico.getId());
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	public List<KeyValue> completeDatas(String searchToken){
		try {
			// Matches are filtered by tipo de índice, so one must be chosen first; otherwise the
			// message goes to the msgIndicadores component and null is returned instead of a list.
			if(indiceReajuste.getTipoIndice() == null) {
				addErrorMessage("msgIndicadores", "Erro", "Selecione um tipo de índice.");
				return null;
			}
			List<KeyValue> keys = new ArrayList<KeyValue>();
			// The search result is kept local, so indicesHistorico stays the full list used by
			// handleSelectDataAtual and handleSelectDataContrato.
			List<IndiceHistorico> encontrados = coreService.findIndicesHistorico(searchToken);
			if(encontrados != null) {
				for (IndiceHistorico ind : encontrados) {
					// Keeps only rows of the same tipo; each suggestion pairs the row id with its
					// referencia text.
					if(ind.getTipoIndice().equals(indiceReajuste.getTipoIndice()))
						keys.add(new KeyValue(ind.getId(), ind.getReferencia()));
				}
			}
			return keys;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando datas", bizExc);
			logger.error("bizExc", bizExc);
			return null;
		}
	}
	
	public void handleSelectDataAtual() {
		try {
			// With no year chosen nothing changes and the previous month list stays.
			if(anoDatabaseAtual != null) {
				mesesContratoAtual = new ArrayList<Integer>();
				for (IndiceHistorico row : indicesHistorico) {
					String[] infoRow = row.getReferencia().split("/");
					Integer mes = Integer.valueOf(infoRow[0].trim());
					Integer ano = Integer.valueOf(infoRow[1].trim());
					// Only months of the chosen year are kept, once each: referencias 01/2021,
					// 12/2020 and 03/2021 with year 2021 give [1, 3], which the sort below turns
					// into [3, 1].
					if(ano.equals(anoDatabaseAtual)) {
						if(mes != null && !mesesContratoAtual.contains(mes)) {
							mesesContratoAtual.add(mes);
						}
					}
				}
				Comparator<Integer> comparatorDesc = new Comparator<Integer>() {
					@Override
					public int compare(Integer o1, Integer o2) {
						return (o1.compareTo(o2) ) * -1;
					}
				};
				Collections.sort(mesesContratoAtual, comparatorDesc);
			}			
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro", bizExc);
			logger.error("bizExc", bizExc);
		}
	}
	
	public void handleSelectDataContrato(SelectEvent event) {
		try {
			// Same steps as handleSelectDataAtual, but for the contract year, writing
			// mesesContratoBase.
			if(anoDatabaseContrato != null) {
				mesesContratoBase = new ArrayList<Integer>();
				for (IndiceHistorico row : indicesHistorico) {
					String[] infoRow = row.getReferencia().split("/");
					Integer mes = Integer.valueOf(infoRow[0].trim());
					Integer ano = Integer.valueOf(infoRow[1].trim());
					if(ano.equals(anoDatabaseContrato)) {
						if(mes != null && !mesesContratoBase.contains(mes)) {
							mesesContratoBase.add(mes);
						}
					}
				}
				Comparator<Integer> comparatorDesc = new Comparator<Integer>() {
					@Override
					public int compare(Integer o1, Integer o2) {
						return (o1.compareTo(o2) ) * -1;
					}
				};
				Collections.sort(mesesContratoBase, comparatorDesc);
			}			
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro", bizExc);
			logger.error("bizExc", bizExc);
		}
	}
}
