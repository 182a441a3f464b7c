/*
 * Backs a view-scoped page that shows the company's contractual structure as a tree. For the nodes
 * the user selects, it lists the related obligations, correspondences, notifications, licenses and
 * claims together. initView loads the top-level structures for the parent chooser. Once idItemPai
 * is set, handleSelectItemPai builds the tree beneath it. Once selectedNode is set,
 * handleSelectTree gathers the selected ids and calls fillItensContratuais, which fills
 * itensExecucao and parametrosDesempenho. getContagemByTipo and getPercentualByTipo read
 * itensExecucao for per-type counts and percentages, and return defaults until a selection has
 * been processed.
 */
package br.com.galmetec.gesconsys.actions.obrigacao;

import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.ParametroDesempenhoItem;
import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.LicencaService;
import br.com.galmetec.gesconsys.business.services.NotificacaoService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.dto.ItemContratualVO;

import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("arvoreContratualMBean")
@ViewScoped
public class ArvoreContratualMBean implements Serializable {
	private static final long serialVersionUID = -1133344335305560953L;
	private final Logger LOG = LoggerFactory.getLogger(ArvoreContratualMBean.class);

	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private CoreService coreService;
	@Autowired
	private CorrespondenciaService correspondenciaService;
	@Autowired
	private ObrigacaoService obrigacaoService;
	@Autowired
	private LicencaService licencaService;	
	@Autowired
	private PleitoService pleitoService;
	@Autowired
	private NotificacaoService notificacaoService;
	
	@Autowired
	private CoreMBean coreMBean;
	
	/**
	 * Structures with no parent, offered as the roots the user can choose from.
	 */
	private List<EstruturaPer> 		itensPai;
	private Integer 				idItemPai;
	private LocalDate 				datInicial;
	private LocalDate 				datFinal;
	
	/**
	 * Rebuilt on each handleSelectItemPai; its root is a placeholder node whose children are the
	 * direct children of idItemPai.
	 */
	private TreeNode<EstruturaPer> 				  arvore;
	private List<TreeNode<EstruturaPer>> 		  selectedNode;
	/**
	 * Result list shared by the selection handler and the count getters. It is cleared and
	 * refilled on each selection, with one row per related record, and each row's type code drives
	 * the counts and percentages.
	 */
	private List<ItemContratualVO> 				  itensExecucao;
	private List<ParametroDesempenhoItem> 		  parametrosDesempenho;
	private ParametroDesempenhoItem				  selecaoParametro;
	
	public List<EstruturaPer> getItensPai() {
		return itensPai;
	}
	
	public Integer getIdItemPai() {
		return idItemPai;
	}
	public void setIdItemPai(Integer idItemPai) {
		this.idItemPai = idItemPai;
	}
	public LocalDate getDatInicial() {
		return datInicial;
	}
	public void setDatInicial(LocalDate datInicial) {
		this.datInicial = datInicial;
	}
	public LocalDate getDatFinal() {
		return datFinal;
	}
	public void setDatFinal(LocalDate datFinal) {
		this.datFinal = datFinal;
	}
	public TreeNode<EstruturaPer> getArvore() {
		return arvore;
	}
	
	public List<TreeNode<EstruturaPer>> getSelectedNode() {
		return selectedNode;
	}
	public void setSelectedNode(List<TreeNode<EstruturaPer>> selectedNode) {
		this.selectedNode = selectedNode;
	}
	public List<ItemContratualVO> getItensExecucao() {
		return itensExecucao;
	}
	
	public List<ParametroDesempenhoItem> getParametrosDesempenho() {
		return parametrosDesempenho;
	}
	
	public ParametroDesempenhoItem getSelecaoParametro() {
		return selecaoParametro;
	}
	public void setSelecaoParametro(ParametroDesempenhoItem selecaoParametro) {
		this.selecaoParametro = selecaoParametro;
	}
	
	public void initView() {
		LOG.debug("InitView ArvoreContratualMBean...");
		
		Integer idEmpresa = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
		List<EstruturaPer> itens = this.cadastroService.findEstruturasPer(idEmpresa, null, null);
		
		this.itensPai = new ArrayList<EstruturaPer>();
		// Keeps only items without a parent.
		for(EstruturaPer item : itens) {
			if(item.getIdEstruturaPerPai() == null)
				this.itensPai.add(item);
		}
	}
	
	public void handleSelectItemPai() {
		LOG.debug("Selecionando ItemPai...");
		
		Integer idEmpresa = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
		// The full structure list is fetched again here rather than reused from initView.
		List<EstruturaPer> itens = this.cadastroService.findEstruturasPer(idEmpresa, null, null);
		
		DefaultTreeNode<EstruturaPer> root = new DefaultTreeNode<EstruturaPer>("root", null, null);
		
		TreeNode<EstruturaPer> nodePai = null;
		// Single pass in list order: an item is attached only if its parent is idItemPai or is
		// already placed in the tree, so an item listed before its parent is left out. Top-level
		// items are skipped.
		for(EstruturaPer item : itens) {
			if(item.getIdEstruturaPerPai() == null) {
				continue;
			}
			
			TreeNode<EstruturaPer> node = null;
			if(item.getIdEstruturaPerPai().equals(this.idItemPai)) {
				node = new DefaultTreeNode<EstruturaPer>(item, root);
			} else {
				nodePai = getTreeNodePai(item.getId().getIdEmpresa(), item.getIdEstruturaPerPai(), root);
				if(nodePai == null) {
					continue;
				}
				
				node = new DefaultTreeNode<EstruturaPer>(item, nodePai);
			}
			// Every placed node is expanded, so the tree is shown fully open.
			node.setExpanded(true);
		}
		
		this.arvore = root;
	}
	
	public void handleSelectTree() {
		LOG.debug("Selecionando tree (sz={})...", this.selectedNode != null ? this.selectedNode.size() : 0);
		
		// The list is emptied before the empty-selection check, so clearing the selection also
		// leaves an empty result table.
		if(this.itensExecucao == null) {
			this.itensExecucao = new ArrayList<ItemContratualVO>();	
		} else {
			this.itensExecucao.clear();
		}
		
		if(this.selectedNode == null || this.selectedNode.isEmpty()) {
			return;
		}
		
		List<Integer> estruturasId = new ArrayList<Integer>();
		List<String>  estruturasPer = new ArrayList<String>();
		
		// Ids and itemPer codes are kept in selection order; fillItensContratuais uses index 0 of
		// each for the non-obligation lookups.
		for(TreeNode<EstruturaPer> item : this.selectedNode) {
			estruturasId.add(item.getData().getId().getIdEstrutura());
			estruturasPer.add(item.getData().getItemPer());
		}
		
		Integer idEmpresa = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
		
		fillItensContratuais(idEmpresa, estruturasId, estruturasPer);
	}
	
	/**
	 * Requires itensExecucao to be non-null and both lists to be non-empty, as handleSelectTree
	 * ensures; rows are appended, not reset, here. Obligations are fetched for all selected ids.
	 * Correspondences, notifications and licenses use only the first id, and claims only the first
	 * itemPer code.
	 */
	public void fillItensContratuais(Integer idEmpresa, List<Integer> estruturasId, List<String> estruturasPer) {
		LocalDate localDate = LocalDate.now();
		
		this.parametrosDesempenho = this.coreService.findParametrosDesempenhoByItensContrato(idEmpresa, estruturasId);
		
		List<ObrigacaoLancamento> obrigacoes = this.obrigacaoService.findObrigacoesByItensContratuais(idEmpresa, estruturasId);
			
		for(ObrigacaoLancamento obriga : obrigacoes) {
			// Obligations dated after today are left out, so only entries that are due or past
			// appear.
			if(obriga.getDatObrigacao().isAfter(localDate)) {
				continue;
			}
			
			ItemContratualVO itemVO = new ItemContratualVO(TipoModulo.OBRIGACOES.getSigla());
			itemVO.setIdEmpresa(idEmpresa);
			itemVO.setId(obriga.getId().getIdObrigacao());
			itemVO.setTitulo(obriga.getObrigacao().getNome());
			itemVO.setDescricao(obriga.getObrigacao().getDescricao());
			itemVO.setDataItem(obriga.getDatObrigacao());
			itemVO.setStatus(obriga.getStatusDesc());
			// A closed obligation keeps its status description and gets the closing date. An open
			// one becomes "Atraso" when its date is before today and "Pendente" when it is due
			// today, since later dates were skipped above.
			if(obriga.getDatEncerramento() != null) {
				itemVO.setDataConclusao(obriga.getDatEncerramento().toLocalDate());
			} else {
				if(localDate.isAfter(obriga.getDatObrigacao())) {
					itemVO.setStatus("Atraso");
				} else {
					itemVO.setStatus("Pendente");
				}
			}
			
			this.itensExecucao.add(itemVO);
		}
		
		
		Integer idItem 	 = estruturasId.get(0);
		String itemPer  = estruturasPer.get(0);
		
		List<Correspondencia> itensCorresp = this.correspondenciaService.findCorrespondenciasByItemContratual(idEmpresa, idItem);
		for(Correspondencia corresp : itensCorresp) {
			ItemContratualVO row = new ItemContratualVO(TipoModulo.CORRESPONDENCIAS.getSigla());
			row.setIdEmpresa(corresp.getId().getIdEmpresa());
			// Rows without a receipt date get no item date.
			if(corresp.getDatRecebimento() != null) {
				LocalDate datRec = corresp.getDatRecebimento();
				row.setDataItem(datRec);
			}
			
			row.setTitulo(corresp.getAssunto());
			row.setNumero(corresp.getId().getIdCorrespondencia().toString());
			
			this.itensExecucao.add(row);
		}
		
		List<Notificacao> itensNotif = this.notificacaoService.findNotificacoesByItemContratual(idEmpresa, idItem);
		for(Notificacao notifica : itensNotif) {
			ItemContratualVO row = new ItemContratualVO(TipoModulo.NOTIFICACOES.getSigla());
			row.setIdEmpresa(notifica.getId().getIdEmpresa());
			
			if(notifica.getDatRecebimento() != null) {
				row.setDataItem(notifica.getDatRecebimento());
			}
			
			row.setTitulo(notifica.getDescricao());
			row.setNumero(notifica.getNroDocumento());
			
			this.itensExecucao.add(row);
		}
		
		List<Licenca> itensLicenca = this.licencaService.findLicencasByItemContratual(idEmpresa, idItem);
		for(Licenca licenca : itensLicenca) {
			// Licenses use the literal type code "LIC" instead of a TipoModulo code, so the count
			// getters must be called with that code to include them.
			ItemContratualVO row = new ItemContratualVO("LIC");
			row.setIdEmpresa(licenca.getIdEmpresa());
			
			if(licenca.getDataVencimento() != null) {
				row.setDataItem(licenca.getDataVencimento());
			}
			
			row.setTitulo(licenca.getDescricao());
			row.setNumero(licenca.getNroLicenca());
			
			this.itensExecucao.add(row);
		}
		
		
		List<Pleito> itensPleitos = this.pleitoService.findPleitosByItemContratual(idEmpresa, itemPer);
		for(Pleito pleito : itensPleitos) {
			ItemContratualVO row = new ItemContratualVO(TipoModulo.PLEITOS.getSigla());
			row.setIdEmpresa(pleito.getId().getIdEmpresa());
			// Date fallback order: triggering-fact date, then contract base date, then start date,
			// then the date part of the registration timestamp.
			if(pleito.getDataFatoGerador() != null) {
				row.setDataItem(pleito.getDataFatoGerador());
			} else {
				if(pleito.getDataBaseContrato() != null) {
					row.setDataItem(pleito.getDataBaseContrato());
				} else {
					if(pleito.getDataInicial() != null) {
						row.setDataItem(pleito.getDataInicial());
					} else {
						row.setDataItem(pleito.getDatHorCadastro().toLocalDate());
					}
				}
			} 
			
			row.setTitulo(pleito.getDescricao());
			row.setNumero(pleito.getId().getIdPleito().toString());
			
			this.itensExecucao.add(row);
		}
	}
	
	/**
	 * Depth-first search below nodes for the node whose data matches both company and structure
	 * id. It returns the first match, or null when nothing matches or an argument is null. Nodes
	 * without data are skipped.
	 */
	private TreeNode<EstruturaPer> getTreeNodePai(Integer idEmpresa, Integer idEstrutura, TreeNode<EstruturaPer> nodes) {
		TreeNode<EstruturaPer> nodeEstr = nodes;
		if(idEmpresa == null || idEstrutura == null || nodeEstr == null)
			return null;
			
		for(TreeNode<EstruturaPer> node : nodes.getChildren()) {
			EstruturaPer nodeData = node.getData();
			if(nodeData == null) {
				continue;
			}
			
			if(nodeData.getId().getIdEmpresa().equals(idEmpresa) &&
					nodeData.getId().getIdEstrutura().equals(idEstrutura))
				return node;
			
			if(node.getChildCount() > 0) {
				TreeNode<EstruturaPer> nodePai = getTreeNodePai(idEmpresa, idEstrutura, node);
				if(nodePai != null)
					return nodePai;
			}
		}
		
		return null;
	}
	
	/**
	 * Takes either a plain type code, counting every row of that type, or "type:Atraso", counting
	 * rows of that type whose status equals atraso ignoring case. For example, with rows X/Atraso,
	 * X/Pendente and Y, "X" gives "2" and "X:Atraso" gives "1". Any suffix other than Atraso gives
	 * "0", and "N/A" is returned before any selection.
	 */
	public String getContagemByTipo(String tipo) {
		if(tipo == null || this.itensExecucao == null) {
			return "N/A";
		}
		
		String[] tipos = tipo.split(":");
		
		Integer contagem = 0;
		for(ItemContratualVO itemExec : this.itensExecucao) {
			if(tipos.length > 1) {
				if(itemExec.getTipo().equals(tipos[0])) {
					if(tipos.length > 1 && tipos[1].equalsIgnoreCase("Atraso") && itemExec.getStatus().equalsIgnoreCase("atraso")) {
						++contagem;
					}
				}
			} else if(itemExec.getTipo().equals(tipo)) {
				++contagem;
			}
		}
		
		return contagem.toString();
	}
	
	/**
	 * Percentage of rows of the given type that are not marked atraso, truncated toward zero; rows
	 * with a null status count as not late. For example, 4 rows with 1 late give 3 / 4 * 100 = 75.
	 */
	public Integer getPercentualByTipo(String tipo) {
		if(tipo == null || this.itensExecucao == null) {
			return 0;
		}
		
		Integer total = 0;
		Integer atraso = 0;
		for(ItemContratualVO itemExec : this.itensExecucao) {
			if(!itemExec.getTipo().equals(tipo))
				continue;
			
			if(itemExec.getStatus() != null && itemExec.getStatus().equalsIgnoreCase("atraso")) {
				++atraso;
			}
			++total;
		}
		
		Integer pendentes = total - atraso;
		// With no rows of the type this is 0.0 / 0.0, which is NaN, and its intValue is 0.
		Double percentual = ((1d * pendentes) / (1d * total)) * 100;
		
		return percentual.intValue();
	}
	
}
