package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPleitoVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleitoVO;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudoAnexo;
import br.com.galmetec.gesconsys.beans.pleito.TipoHistorico;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.SelecaoAnexos;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import jakarta.faces.view.ViewScoped;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Backing bean of the pleito record screen.
 */
@Component("fichaPleitoMBean")
@ViewScoped
public class FichaPleitoMBean extends BaseMBean implements Serializable {
	
	private Logger logger = LoggerFactory.getLogger(FichaPleitoMBean.class);
	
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

	private Pleito pleito;
	private Integer idEmpresa;
	private List<Empresa> empresas;
	private List<HistoricoPleito> historicos;
	private final SelecaoAnexos selecaoEstudoAnexos = new SelecaoAnexos();
	private List<Usuario> usuariosHolding;
	private Boolean acessoExterno;
	// Gestão PER dos grupos.
	private List<EstruturaPer> gruposPerSearch; // Grupos PER para seleção.
	private EstruturaPer itemPerSelecionado; // Usado para buscar e associar itens de contrato.
	// Dados dos históricos...
	private List<HistoricoPleitoVO> historicosVO; // Histórico base do sistema.
	private HistoricoPleitoVO historicoVO;
	// Busca e vínculo de correspondências ao pleito...
	private List<Correspondencia> correspondencias;
	private Correspondencia correspondencia;
	private List<EmpresaArea> areasInteressadas;
	private List<DicionarioPropertyVO> preferencias;
	private List<Usuario> responsaveisAreaInteressada;
	private List<Usuario> responsaveisAreaResponsavel;
	private List<Integer> selectedAreas;
	private String filtroCorrespondencias;
	private KeyValue lovCorrespondencia;
	// Estudos, anexos e evolução...
	private List<PleitoEstudo> pleitoEstudos;
	private PleitoEstudo pleitoEstudo;
	private List<PleitoEstudoAnexo> pleitoEstudoAnexos;
	private PleitoEstudoAnexo pleitoEstudoAnexo;
	
	/**
	 * Rebuilds the history shown on screen from the pleito's own entries plus the tramitation
	 * entries of its linked correspondences.
	 */
	private void fillHistoricoPleito() {
		historicos = pleitoService.findHistoricosPleito(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa(), acessoExterno);
		historicosVO = new ArrayList<HistoricoPleitoVO>();
		HistoricoPleitoVO histVO;
		int seqView = 0; // Usado para definir a ordem de exibição do histórico.
		for(HistoricoPleito hist : historicos) {
			histVO = new HistoricoPleitoVO(TipoHistorico.PLEITO);
			histVO.setDataHistorico(hist.getDatHistorico());
			histVO.setSequenciaAnexo(hist.getSeqArquivo());
			histVO.setSeqView(hist.getSeqView());
			histVO.setIdResponsavel(hist.getIdResponsavel());
			histVO.setResponsavel(hist.getResponsavel().getNome());
			histVO.setResumo(hist.getDescricao());
			histVO.setExterno(hist.getExterno());
			if(hist.getIdAnexo() != null && hist.getAnexo() != null) {
				histVO.setAnexo(hist.getAnexo());
				histVO.setExtensao(hist.getAnexo().getExtensao());
			}
			historicosVO.add(histVO);
			// Obtendo a sequência, para definir a ordem de exibição.
			if(hist.getSeqView() > seqView) {
				seqView = hist.getSeqView();
			}
		}
		// Agrupando as movimentações de trâmitação de correspondências no histórico do Pleito.
		List<CorrespondenciaPleitoVO> correspondencias = correspondenciaService.findHistoricoCorrespondencia(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
		for(CorrespondenciaPleitoVO corresp : correspondencias) {
			histVO = new HistoricoPleitoVO(TipoHistorico.CORRESPONDENCIA);
			histVO.setIdReferencia(corresp.getIdCorrespondencia());
			StringBuilder resumoTxt = new StringBuilder();
			// This must come after setIdReferencia, because the link is built from that id. The
			// link is an opening anchor tag only, and every branch below closes it with "</a>".
			resumoTxt.append(makeLinkHistCorrespondencia(histVO));
			// A protocol letter is dated by its response/protocol date and labelled by letter
			// number, or by minuta number when no letter number exists. Other documents are dated
			// by their receipt date.
			if(corresp.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
				// A data a considerar é a data da resposta/protocolo.
				histVO.setDataHistorico(corresp.getDatResposta());
				if(corresp.getNroCarta() != null && !corresp.getNroCarta().isEmpty()) {
					resumoTxt.append("Carta nº ");
					resumoTxt.append(escapeHtml(corresp.getNroCarta())).append(".");
				} else {
					resumoTxt.append("Minuta nº ");
					resumoTxt.append(escapeHtml(corresp.getNroMinuta())).append(".");
				}
				resumoTxt.append("</a>");
				if(corresp.getNroProtocolo() != null && !corresp.getNroProtocolo().isEmpty()) {
					resumoTxt.append("Protocolo nº ");
					resumoTxt.append(escapeHtml(corresp.getNroProtocolo())).append(".");
				}
				if(corresp.getNroProcesso() != null && !corresp.getNroProcesso().isEmpty()) {
					resumoTxt.append("Processo ");
					resumoTxt.append(escapeHtml(corresp.getNroProcesso())).append(".");
				}
				if(corresp.getHistoricoProtocolo() != null && !corresp.getHistoricoProtocolo().isEmpty()) {
					resumoTxt.append(escapeHtml(corresp.getHistoricoProtocolo()));
				}
			} else {
				if(corresp.getClasseDocumento().equals("COE")) {
					// A data a considerar é a data despacho/recebimento.
					histVO.setDataHistorico(corresp.getDatRecebimento());
					if(corresp.getNroMinuta() != null && !corresp.getNroMinuta().isEmpty()) {
						resumoTxt.append(escapeHtml(corresp.getNroMinuta()));
					} else {
						resumoTxt.append("S/N");
					}
					resumoTxt.append("</a>");
				} else {
					// A data a considerar é a data recebimento.
					histVO.setDataHistorico(corresp.getDatRecebimento());
					if(corresp.getNroDocumento() != null && !corresp.getNroDocumento().isEmpty()) {
						resumoTxt.append(escapeHtml(corresp.getNroDocumento()));
					} else {
						resumoTxt.append("S/N");
					}
					resumoTxt.append("</a>");
				}
				resumoTxt.append(" - ");
				resumoTxt.append(escapeHtml(corresp.getTipoCorrespondencia()));
				if(corresp.getHistorico() != null && !corresp.getHistorico().isEmpty()) {
					resumoTxt.append(escapeHtml(corresp.getHistorico()));
				}
			}
			histVO.setResumo(resumoTxt.toString());
			if(corresp.getIdResponsavel() != null) {
				histVO.setIdResponsavel(corresp.getIdResponsavel());
				histVO.setResponsavel(corresp.getNomeResponsavel());
			} else {
				histVO.setResponsavel("Não informado.");
			}
			// Correspondence entries are numbered after the highest pleito seqView, so the two
			// sources never share a number. Example: pleito entries with seqView 1, 3 and 2 leave
			// seqView at 3, and two correspondences then get 4 and 5. The same number is also used
			// as their sequenciaAnexo.
			seqView++;
			histVO.setSeqView(seqView);
			histVO.setSequenciaAnexo(seqView);
			histVO.setIdAnexo(corresp.getIdAnexo());
			if(histVO.getIdAnexo() != null) {
				// The attachment of a correspondence entry is fetched from GED, using the pleito's
				// empresa.
				histVO.setAnexo(gedService.getAnexoById(pleito.getId().getIdEmpresa(), histVO.getIdAnexo()));
				histVO.setExtensao(histVO.getAnexo().getExtensao());
			}
			historicosVO.add(histVO);
		}
		// Sort na metodologia de visualização, baseada na data.
		Collections.sort(historicosVO, new OrdemParametroComparator());
	}
	
	/**
	 * Escapes the five HTML-significant characters, because the resumo is built as raw HTML around
	 * the link. A null argument becomes the text "null" through String.valueOf.
	 */
	private static String escapeHtml(Object valor) {
		String texto = String.valueOf(valor);
		StringBuilder sb = new StringBuilder(texto.length());
		for(char c : texto.toCharArray()) {
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private void fillUsuariosHolding(Integer idEmpresa) {
		try {
			// The list is recreated before the query, so a failure leaves it empty, not stale.
			usuariosHolding = new ArrayList<>();
			List<UsuarioEmpresa> users = segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, false);
			for(UsuarioEmpresa user : users) {
				usuariosHolding.add(user.getUsuario());
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Usuários Holding", bizExc.getMessage());
			return;
		}
	}
	
	/**
	 * Comparator inner class
	 */
	private final class OrdemParametroComparator implements Comparator<HistoricoPleitoVO> {
		@Override
		public int compare(HistoricoPleitoVO hist, HistoricoPleitoVO outroHist) {
			// An entry without a date compares as equal to any other entry, so it is not moved
			// relative to its neighbours by its date.
			if(hist == null || hist.getDataHistorico() == null) {
				return 0;
			}
			if(outroHist == null || outroHist.getDataHistorico() == null) {
				return 0;
			}
			return hist.getDataHistorico().compareTo(outroHist.getDataHistorico());
		}
	}
	// Preferences and Customized fields...
	public String getFieldLabel(String fieldName) {
		// Returns null when no preference matches, so callers must supply their own default label.
		if(fieldName == null || fieldName.isEmpty()) {
			return null;
		}
		if(preferencias == null || preferencias.isEmpty()) {
			return null;
		}
		for (DicionarioPropertyVO itemDic : preferencias) {
			if(itemDic.getName().equalsIgnoreCase(fieldName)) {
				return itemDic.getLabel();
			}
		}
		return null;
	}
	public Boolean hasColumn(String coluna) {
		if(coluna == null || coluna.isEmpty()) {
			return false;
		}
		// With no configured preferences every column counts as visible. With preferences, only
		// the listed names are visible, compared ignoring case.
		if(preferencias == null || preferencias.isEmpty()) {
			return true;
		}
		for (DicionarioPropertyVO itemDic : preferencias) {
			if(itemDic.getName().equalsIgnoreCase(coluna)) {
				return true;
			}
		}
		return false;
	}
	private void createColumnsConfigPleito() {
		logger.debug("Criando colunas de configuração...");
		Map<String, DicionarioPropertyVO> usrPref;
		// Field configuration comes from the loaded pleito's empresa when it has one, and
		// otherwise from the selected idEmpresa.
		if(pleito != null && pleito.getId().getIdEmpresa() != null) {
			usrPref = coreService.findConfiguracaoCampos(pleito.getId().getIdEmpresa(), TipoModulo.PLEITOS);
		} else {
			usrPref = coreService.findConfiguracaoCampos(idEmpresa, TipoModulo.PLEITOS);
		}
		preferencias = new ArrayList<>();
		if(usrPref != null) {
			for(DicionarioPropertyVO prefIte : usrPref.values()) {
				preferencias.add(prefIte);
			}
		}
	}
	public void handleSelectAreaResponsavel() {
		// Selecionando os responsáveis pela (s) área (s)...
		responsaveisAreaResponsavel = new ArrayList<Usuario>();
		if(selectedAreas == null) {
			return;
		}
		try {
			for(Integer id : selectedAreas) {
				EmpresaArea area = cadastroService.getAreaById(id);
				if(area != null) {
					for (Usuario candidato : cadastroService.findCandidatosResponsavelArea(area)) {
						if(!responsaveisAreaResponsavel.contains(candidato)) {
							responsaveisAreaResponsavel.add(candidato);
						} 
					}
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
			return;
		}
	}
	public void handleSelectAreaInteressada() {
		responsaveisAreaInteressada = new ArrayList<Usuario>();
		// Selecionando os responsáveis pela (s) área (s)...
		if(pleito.getIdAreaInteressada() == null) {
			return;
		}
		try {
			EmpresaArea area = null;
			// The area is looked up in the already loaded areasInteressadas, not through the
			// service. An id absent from that list yields no candidates.
			for(EmpresaArea areaItem : areasInteressadas) {
				if(areaItem.getId().equals(pleito.getIdAreaInteressada())) {
					area = areaItem;
					break;
				}
			}
			if(area != null) {
				responsaveisAreaInteressada.addAll(cadastroService.findCandidatosResponsavelArea(area));
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área Interessada", bizExc.getMessage());
			return;
		}
	}
	public void prepareAddItemContrato() {
		logger.debug("Preparando add. grupo PER");
		gruposPerSearch = null;
	}
	/**
	 * Only copies the selected PER item onto the pleito held by this view. Nothing is saved in
	 * this method.
	 */
	public void saveGruposContrato() {
		logger.debug("Salvando item PER...");
		if(itemPerSelecionado == null) {
			addErrorMessage(null, "Itens Inválidos.", "Selecione corretamente o item.");
			return;
		}
		if(itemPerSelecionado != null) {
			pleito.setItemPER(itemPerSelecionado.getItemPer());
		}
	}
	public Boolean allowResponsavelArea() {
		// True only for zero or one selected area. A null selection gives false.
		if(selectedAreas != null && selectedAreas.size() < 2) {
			return true;
		}
		return false;
	}
	public String makeLinkHistCorrespondencia(HistoricoPleitoVO hist) {
		if(hist == null) {
			return null;
		}
		if(pleito.getId().getIdEmpresa() == null || hist.getIdReferencia() == null) {
			return null;
		}
		// Returns only the opening anchor tag; callers must append the link text and "</a>". The
		// target page differs for external users, and the result is null when the pleito's empresa
		// or the reference id is missing.
		StringBuilder linkTxt = new StringBuilder();
		// Aqui assumindo a empresa proprietária...
		linkTxt.append("<a target=\"_blank\" href=\"/pages/correspondencias");
		if(!coreMBean.isUsuarioExterno()) {
			linkTxt.append("/correspondenciaEdit.faces");
		} else {
			linkTxt.append("/externo/correspondenciaExternoEdit.faces");
		}
		linkTxt.append("?faces-redirect=true");
		linkTxt.append("&idEmpresa=").append(pleito.getId().getIdEmpresa());
		linkTxt.append("&idCorrespondencia=").append(hist.getIdReferencia());
		linkTxt.append("\">");
		return linkTxt.toString();
	}
	public void prepareAddCorrespondencia() {
		logger.debug("Preparando addCorrespondencia");
		filtroCorrespondencias = null;
		correspondencias = null;
	}
	public void saveCorrespondencia() {
		logger.debug("Salvando correspondência ao pleito");
		if(pleito == null || correspondencia == null) {
			return;
		}
		try {
			// Links the chosen correspondence to this pleito. The history is reloaded only when
			// the service reports success.
			if(correspondenciaService.savePleito(
								pleito.getId().getIdEmpresa()
								, correspondencia.getId().getIdCorrespondencia()
								, pleito.getId().getIdPleito()
								, coreMBean.getEmpresaUser().getUsuario().getId())) {
				lovCorrespondencia = new KeyValue(correspondencia.getId().getIdCorrespondencia(), correspondencia.getAssunto());
				addInfoMessage(null, "Correspondência", String.format("Correspondência '%d' associado à pleito."
													, correspondencia.getId()
													.getIdCorrespondencia()));
				fillHistoricoPleito();
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro correspondência", bizExc);
		}
	}
	public void removeCorrespondencia() {
		if(pleito == null) {
			return;
		}
		logger.debug("Removendo correspondência do pleito {}...", pleito.getId().toString());
		try {
			// Passing null as the pleito id detaches the selected history row's correspondence
			// from this pleito. The history is reloaded so the row disappears.
			if(correspondenciaService.savePleito(
									pleito.getId().getIdEmpresa()
									, historicoVO.getIdReferencia()
									, null
									, coreMBean.getEmpresaUser().getUsuario().getId())) {
				fillHistoricoPleito();
				addInfoMessage(null, "Correspondência", String.format("Correspondência '%d' removida do pleito."
														, historicoVO.getIdReferencia()));
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro correspondência", bizExc);
		}
	}
	public List<KeyValue> completeCorrespondencia(String searchToken) {
		try {
			// Searches only the pleito's own empresa. This also replaces the correspondencias
			// field, and returns null instead of an empty list on error.
			List<Integer> empresas = new ArrayList<>();
			empresas.add(pleito.getId().getIdEmpresa());			
			List<KeyValue> keys = new ArrayList<KeyValue>();
			correspondencias = correspondenciaService.findCorrespondencias(empresas
																		, searchToken
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null);
			if(correspondencias != null) {
				for(Correspondencia crp : correspondencias) {
					keys.add(new KeyValue(crp.getId().getIdCorrespondencia()
										, String.format("%d - %s", crp.getId().getIdCorrespondencia()
										, crp.getNroDocumento())));
				}
			}
			return keys;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando pleito", bizExc);
			logger.error("bizExc", bizExc);
		}
		return null;
	}
	public void handleSearchCorrespondencias() {
		// Cleared first so a failed search shows no results from an earlier search.
		correspondencias = null;
		List<Integer> empresas = new ArrayList<>();
		empresas.add(pleito.getId().getIdEmpresa());			
		logger.debug("Buscando correspondencias...");
		try {
			correspondencias = correspondenciaService.findCorrespondencias(empresas
																		, filtroCorrespondencias
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null);
		} catch (BusinessException ejbExc) {
			logger.error("bizExc", ejbExc);
			addErrorMessage(null, "Erro buscando pleitos", ejbExc.getCause().getMessage());
		}
	}
	public void prepareAddEstudo() {
		logger.debug("prepareAddEstudo");
		pleitoEstudo = new PleitoEstudo();
		// A new estudo defaults to today's date.
		pleitoEstudo.setDataEstudo(LocalDate.now());
	}
	public void saveEstudo() {
		logger.debug("saveEstudo");
		try {
			// The empresa and pleito keys are set only for a new estudo. An existing one keeps the
			// keys it was loaded with.
			if(pleitoEstudo.getId() == null) {
				pleitoEstudo.setIdEmpresa(pleito.getId().getIdEmpresa());
				pleitoEstudo.setIdPleito(pleito.getId().getIdPleito());
				addFlashMessage("growl", "Salvando Estudo", "Estudo salvo com sucesso.");
			} else {
				addFlashMessage("growl", "Salvando Estudo", "Estudo editado com sucesso.");
			}
			pleitoService.saveEstudo(pleitoEstudo, coreMBean.getUsuario().getId());
			pleitoEstudos = pleitoService.findEstudos(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro salvando estudo", bizExc);
			logger.error("bizExc", bizExc);
		}
	}
	public void editEstudo() {
		logger.debug("editEstudo");
		if(pleitoEstudo == null) {
			addErrorMessage(null, "Erro", "Selecione um estudo para alterar.");
			return;
		}
		try {
			// Replaces the selected row with a fresh copy from the service before editing.
			pleitoEstudo = pleitoService.getEstudoById(pleitoEstudo.getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
			return;
		}
	}
	public void deleteEstudo() {
		logger.debug("deleteEstudo");
		try {
			pleitoService.deleteEstudo(pleitoEstudo.getId());
			addFlashMessage("growl", "Excluindo Estudo", "Estudo deletado com sucesso.");
			pleitoEstudos = pleitoService.findEstudos(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro deletando estudo", bizExc);
			logger.error("bizExc", bizExc);
		}
	}
	public void prepareEstudoAnexos() {
		logger.debug("prepareEstudoAnexos");
		if(pleitoEstudo == null) {
			addErrorMessage(null, "Error", "Selecione um estudo.");
			return;
		}
		// Clears any previous attachment selection before loading the chosen estudo's attachments.
		selecaoEstudoAnexos.limpar();
		try {
			pleitoEstudoAnexos = pleitoService.findAnexosEstudos(pleitoEstudo.getId()
								, pleitoEstudo.getIdEmpresa(), null, null, true);				
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando anexos de estudo.", bizExc);
			logger.error("bizExc", bizExc);
		}
	}
	public void handleUploadAnexo(FileUploadEvent event) {
		logger.debug("Efetuando upload Anexo, arquivo = " + event.getFile().getFileName());
		// Requires pleitoEstudo to be set, as prepareEstudoAnexos does. The new attachment takes
		// its pleito, empresa and estudo keys from it.
		pleitoEstudoAnexo = new PleitoEstudoAnexo();
		pleitoEstudoAnexo.setIdPleito(pleitoEstudo.getIdPleito());
		pleitoEstudoAnexo.setIdEmpresa(pleitoEstudo.getIdEmpresa());
		pleitoEstudoAnexo.getId().setIdEstudo(pleitoEstudo.getId());
		// Upload como InputStream...
		UploadedFile file = event.getFile();
    	// Salvar...
    	try (InputStream istream = file.getInputStream()) {
			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(), istream);
			// Salvar
			PleitoEstudoAnexo anexoAux = pleitoService.saveAnexoEstudo(pleitoEstudoAnexo, fileInfo, coreMBean.getUsuario().getId());
			// The list is reloaded using the keys of the attachment returned by the service.
			pleitoEstudoAnexos = pleitoService.findAnexosEstudos(anexoAux.getId().getIdEstudo(), anexoAux.getIdEmpresa(), null, null, false);				
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
	}
}
