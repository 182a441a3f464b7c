package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaNumero;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacao;
import br.com.galmetec.gesconsys.beans.correspondencia.ObrigacaoLctoVO;
import br.com.galmetec.gesconsys.beans.correspondencia.ProcessoInterno;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.licencas.LicencaObra;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.LicencaService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDto;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.RegExpUtil;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.primefaces.PrimeFaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable,KartadoIntegravel
{
	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);
	@Autowired private CadastroService cadastroService;
	@Autowired private CorrespondenciaService correspondenciaService;
	@Autowired private LicencaService licencaService;
	@Autowired private ObrigacaoService obrigacaoService;
	@Autowired private CoreMBean coreMBean;
	@Autowired private CadastraEntidadeMBean cadastroEntidadeMB;
	
	private Correspondencia correspondencia;
	private Integer idEmpresa;
	private List<CorrespondenciaObrigacao> obrigacoes;
	private CorrespondenciaObrigacao obrigacao;
	private EntidadeDto entidade;
	private String classe;
	private KeyValue lovObra;
	private List<EstruturaPer> obras;
	private String filtroObras;
	private EstruturaPer obra;
	private Integer idTipoCorrespondenciaPai;
	private Integer idTipoCorrespondenciaFilho;
	
	private String tipoClasseCorresp;
	
	private String filtroProcessos;
	private ProcessoInterno processoInterno;
	private List<Tema> temas;
	private KeyValue lovTema;
	private List<ProcessoInterno> processosInternos;
	private CorrespondenciaNumero numeroProtocolo;
	
	
	public List<KeyValue> completeObra(String searchToken)
	{
		try
		{
			List<KeyValue> keys = new ArrayList<KeyValue>();
			obras = new ArrayList<EstruturaPer>();
			
			Integer idEmpresa = null;
			if (correspondencia.getId().getIdEmpresa() != null) idEmpresa = correspondencia.getId().getIdEmpresa();
			else if (this.idEmpresa != null) idEmpresa = this.idEmpresa;
			else idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			
			
			List<EstruturaPer> obrasDB = cadastroService.findEstruturasPer(idEmpresa, null, searchToken);
			
			//se for null nao tem licenca
			if (correspondencia.getIdLicenca() == null)
			{
				for (EstruturaPer estr : obrasDB)
				{
					if (estr.getNroElementoPep() != null)
					{
						if (estr.getDescricaoElementoPep() != null)
						{
							keys.add(new KeyValue(estr.getId().getIdEstrutura(),
									String.format("%s - %s",estr.getNroElementoPep(),estr.getDescricaoElementoPep())));
						}
						else
						{
							keys.add(new KeyValue(estr.getId().getIdEstrutura(),
									String.format("%s - N/A",estr.getNroElementoPep())));
						}
						
					}
					else keys.add(new KeyValue(estr.getId().getIdEstrutura(),
							String.format("%s - %s",estr.getItemPer(),estr.getDescricao())));
						
				}
			}
			else
			{
				List<LicencaObra> licObras = new ArrayList<LicencaObra>();
				licObras = licencaService.findObrasByLicenca(correspondencia.getIdLicenca());
				
				List<EstruturaPer> obrasLicenca = new ArrayList<EstruturaPer>();
				
				for (LicencaObra lic : licObras)
				{
					obrasLicenca.add(lic.getContrato());
				}
				
				for (EstruturaPer obra : obrasDB)
				{
					if (!obrasLicenca.contains(obra)) obrasLicenca.add(obra);
				}
				
				//transformando
				for (EstruturaPer estr : obrasLicenca)
				{
					if ((estr.getNroElementoPep() != null) && (estr.getDescricaoElementoPep() != null))
						keys.add(new KeyValue(estr.getId().getIdEstrutura(),
								String.format("%s - %s",estr.getNroElementoPep(),estr.getDescricaoElementoPep())));
					else if ((estr.getNroElementoPep() != null) && (estr.getDescricaoElementoPep() == null))
						keys.add(new KeyValue(estr.getId().getIdEstrutura(),
								String.format("%s - N/A",estr.getNroElementoPep())));
					else keys.add(new KeyValue(estr.getId().getIdEstrutura(),
							String.format("%s - %s",estr.getItemPer(),estr.getDescricao())));
				}
			}
			
			return keys;
		}
		catch (BusinessException bizExc)
		{
			addErrorMessage(null,"Erro buscando obra",bizExc);
			logger.error("bizExc",bizExc);
			return null;
		}
	}
	
	public void handleSelectObra()
	{
		logger.debug("handleSelectObra...");
		
		if (lovObra != null)
		{
			correspondencia.setIdObra(Integer.valueOf(lovObra.getKey().toString()));
		}
	}
	
	public void handleSelectProcessoInterno()
	{
		logger.debug("handleSelectProcessoInterno...");
		
		if (processoInterno == null) return;
		
		try
		{
			correspondencia.setIdProcessoInterno(processoInterno.getId().getIdProcessoInterno());
			correspondencia.setNroProtocoloInterno(processoInterno.getNroProcessoInterno().toString());
			
			correspondenciaService.updateProcessoInterno(correspondencia.getId().getIdEmpresa(), 
					correspondencia.getId().getIdCorrespondencia(), processoInterno.getId().getIdProcessoInterno(), correspondencia.getNroProtocoloInterno());
		}
		catch (BusinessException bizExc)
		{
			logger.error("bizExc",bizExc);
			addErrorMessage(null,"handleSelectProcessoInterno",bizExc);
		}
	}
	
	public void cancelProcessosInternos()
	{
		logger.debug("cancelProcessosInternos");
		
		filtroProcessos = null;
		processosInternos = null;
		processoInterno = null;
	}
	
	/**
	 * Limpa o campo de filtro e o resultado da busca de obras
	 */
	public void prepareAddObra()
	{
		logger.debug("Preparando addObra");
		
		filtroObras = null;
		obras = null;
	}
	
	public void prepareAddTema()
	{
		logger.debug("prepareAddTema");
		
		if (processoInterno == null) processoInterno = new ProcessoInterno();
		if (processoInterno.getTema() == null)
		{
			processoInterno.setTema(new Tema());
			processoInterno.getTema().setIdEmpresa(correspondencia.getId().getIdEmpresa());
		}
	}
	
	public void handleSearchObras()
	{
		logger.debug("Iterando obras, via cache...");
	
		obras = new ArrayList<EstruturaPer>();
		
		if (filtroObras != null)
		{
			Integer idEmpresa = this.idEmpresa;
			if (correspondencia.getId().getIdEmpresa() != null) idEmpresa = correspondencia.getId().getIdEmpresa();
			else idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			
			
			for (EstruturaPer obr : cadastroService.findEstruturasPer(idEmpresa, null, filtroObras))
			{
				obras.add(obr);
			}
			
			//se for null nao tem licenca
			if (correspondencia.getIdLicenca() != null)
			{
				List<LicencaObra> licObras = licencaService.findObrasByLicenca(correspondencia.getIdLicenca());
				for (LicencaObra lic : licObras)
				{
					if (!obras.contains(lic.getContrato()))
						obras.add(lic.getContrato());
				}
			}
		}
	}
	
	public void handleSearchProcessosInternos()
	{
		logger.debug("Buscando processos internos...");
		
		Integer idEmpresa = correspondencia.getId().getIdEmpresa();
		processosInternos = correspondenciaService.findProcessosInternos(idEmpresa, filtroProcessos, null, null);
	}
	
	public void handleAddObra()
	{
		logger.debug("handleAddObra...");
		
		if (obra == null)
		{
			addErrorMessage("msgObraDialog","Obras","A obra não foi selecionada.");
			return;
		}
		
		correspondencia.setIdObra(obra.getId().getIdEstrutura());
		
		if (obra.getNroElementoPep() != null)
		{
			lovObra = new KeyValue(obra.getId().getIdEstrutura(),
					String.format("%s - %s",obra.getNroElementoPep(),obra.getDescricaoElementoPep()));
		}
		else
			lovObra = new KeyValue(obra.getId().getIdEstrutura(),
					String.format("%s - %s",obra.getItemPer(),obra.getDescricao()));
	}
	
	public void handleAddObrigacao(Integer idObrigacao, Integer seqObrigacao)
	{
		logger.debug("handleAddObrigacao...");
		
		CorrespondenciaObrigacao obrigacao = null;
		if ((idObrigacao != null) && (seqObrigacao  != null))
		{
			obrigacao = new CorrespondenciaObrigacao();
			
			obrigacao.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
			obrigacao.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
			obrigacao.getId().setIdObrigacao(idObrigacao);
			obrigacao.getId().setSeqObrigacao(seqObrigacao);
		}
		
		if (obrigacao == null)
		{
			addErrorMessage(null, "Obrigações","A obrigação não foi selecionada.");
			return;
		}
		
		Boolean newCorresp = this.correspondencia.getId().getIdCorrespondencia() == null;
		if (!newCorresp)
		{
		
			try
			{
				correspondenciaService.saveObrigacao(obrigacao, this.coreMBean.getUsuario().getId());
				initObrigacoes();
			}
			catch (BusinessException bizExc)
			{
				logger.error("bizExc",bizExc);
				addErrorMessage(null, "Obrigações", bizExc);
				return;
			}
		}
		else
		{
			//se for para uma nova, nao temos como gravar imediatamente
			//vamos apenas manter o registro em memoria ateh efetuar o salvamento da nova
			if (this.obrigacoes == null) this.obrigacoes = new ArrayList<CorrespondenciaObrigacao>();
			
			//agora montamos o lancamento para a lista UI tambem
			ObrigacaoLancamento lcto = this.obrigacaoService.getLancamentoById(
					this.getIdEmpresa(),obrigacao.getId().getIdObrigacao(),obrigacao.getId().getSeqObrigacao());
			
			ObrigacaoLctoVO lctoVO = new ObrigacaoLctoVO();
			lctoVO.setDatObrigacao(lcto.getDatObrigacao());
			lctoVO.setDescricao(lcto.getObrigacao().getDescricao());
			lctoVO.setNome(lcto.getObrigacao().getNome());
			lctoVO.setSequencia(lcto.getId().getSequencia());
			lctoVO.setStatus(lcto.getStatus());
			
			obrigacao.setLancamento(lctoVO);
			this.obrigacoes.add(obrigacao);
		}
	}
	
	public void prepareEditTipoCorresp()
	{
		logger.debug("prepareEditTipoCorresp...");
		
		if (classe != null) 
		{
			this.tipoClasseCorresp = classe;
			this.internalHandleSelectClasse();
		}
		
		if ("NTF".equals(classe))
		{
			//se for um filho...
			if (this.idTipoCorrespondenciaFilho != null)
			{
				this.idTipoCorrespondenciaFilho = this.correspondencia.getIdTipoCorrespondencia();
				TipoDocumento tipoDocto = this.cadastroService.getTipoDocumentoById(this.idEmpresa, this.idTipoCorrespondenciaFilho);
				this.idTipoCorrespondenciaPai = tipoDocto.getIdTipoDocumentoPai();
			}
			else this.idTipoCorrespondenciaPai = this.correspondencia.getIdTipoCorrespondencia();
		}
		else
		{
			//senao entao o tipo do cabecalho, soh pode ter um apenas
		
			this.idTipoCorrespondenciaPai = this.correspondencia.getIdTipoCorrespondencia();
		}
	}
	
	public void saveProcessoTema()
	{
		logger.debug("saveProcessoTema...");
		
		if (processoInterno == null) return;
		
		try
		{
			Tema tema = processoInterno.getTema();
			Tema temaAux = cadastroService.saveTema(tema, coreMBean.getUsuario().getLogin());
			
			this.temas = cadastroService.findTemas(null, correspondencia.getId().getIdEmpresa());
			
			if (temaAux != null)
				lovTema = new KeyValue(temaAux.getId(),temaAux.getDescricao());
		}
		catch (BusinessException bizExc)
		{
			logger.error("BizExc",bizExc);
			addErrorMessage(null,"Erro salvando tema do processo",bizExc);
		}
	}
	
	public void saveProtocoloInterno()
	{
		logger.debug("saveProtocoloInterno...");
		
		try
		{
			Integer idEmpresa = correspondencia.getId().getIdEmpresa();
			Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
			
			Map<String,String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
			Integer idArea = null;
			
			if (params.containsKey("idArea")) idArea = Integer.valueOf(params.get("idArea"));
			
			CorrespondenciaNumero numeroProto = calcularNroProtocoloInterno();
			
			if (numeroProto != null)
			{
				numeroProtocolo = correspondenciaService.gerarNumeroProtocoloInterno(idCorresp,idEmpresa,
						numeroProto.getIdUsuarioIns(), numeroProtocolo.getIdModeloNumeracao(), idArea);
			}
			
			correspondenciaService.updateProcessoInterno(idEmpresa, idCorresp, null, correspondencia.getNroProtocoloInterno());
		}
		catch (BusinessException bizExc)
		{
			logger.error("BizExc",bizExc);
			addErrorMessage(null,"Erro salvando Protocolo interno",bizExc);
		}
	}
	
	public void saveProcessoInterno(Boolean prosseguirProcessos)
	{
		logger.debug("saveProcessoInterno...");
		
		if (processoInterno == null) return;
		
		try
		{
			Integer idEmpresa = correspondencia.getId().getIdEmpresa();
			Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
			Integer idArea = correspondencia.getIdArea();
			Integer idUsuario = coreMBean.getUsuario().getId();
			
			if (processoInterno.getId().getIdEmpresa() == null) 
				processoInterno.getId().setIdEmpresa(idEmpresa);
			
			if (lovTema != null)
			{
				processoInterno.setIdTema(Integer.valueOf(lovTema.getKey().toString()));
			}
			
			processosInternos = correspondenciaService.findProcessosInternos(idEmpresa, null, null, 
					processoInterno.getNroProcessoInterno());
			
			
			if ((processosInternos != null) && (processosInternos.size() > 0))
			{
				if ((prosseguirProcessos == null) || (!prosseguirProcessos))
				{
					PrimeFaces.current().executeScript("PF('cnfGerarProcIntDup').show();");
					return;
				}
			}
			
			if (this.numeroProtocolo != null)
			{
				numeroProtocolo = this.correspondenciaService.gerarNumeroProtocoloInterno(idCorresp, idEmpresa, 
						idUsuario, this.numeroProtocolo.getIdModeloNumeracao(), idArea);
				
				String protIntTxt = null;
				
				if (numeroProtocolo.getNroMinuta() != null)
				{
					protIntTxt = RegExpUtil.onlyNumbers(numeroProtocolo.getNroMinuta());
				}
				
				if ((protIntTxt != null) && (!protIntTxt.isEmpty()))
				{
					Integer idProcessoInterno = Integer.valueOf(protIntTxt);
					processoInterno.setNroProcessoInterno(idProcessoInterno);
				}
			}
			else
			{
				if (processoInterno.getIdTema() == null)
				{
					for (ProcessoInterno procInt : processosInternos)
					{
						processoInterno.setIdTema(procInt.getIdTema());
						break;
					}
				}
			}
			
			correspondenciaService.saveProcessoInterno(processoInterno, coreMBean.getUsuario().getLogin());
			
			//agora coloca em correspondencia os valores
			
			if (processoInterno != null)
			{
				if (processoInterno.getIdTema() != null)
				{
					if (processoInterno.getTema() == null)
					{
						for (Tema tema : this.temas)
						{
							if (tema.getId().equals(processoInterno.getIdTema()))
							{
								processoInterno.setTema(tema);
								break;
							}
						}
					}
				}
			}
			
			handleSelectProcessoInterno();
		}
		catch (BusinessException bizExc)
		{
			logger.error("BizExc",bizExc);
			addErrorMessage(null,"Erro salvando processo interno",bizExc);
		}
	}
	
	public String saveTipoCorresp()
	{
		logger.debug("saveTipoCorrespondencia...");
		
		try
		{
			Integer idTipoCorresp = this.idTipoCorrespondenciaPai;
			
			if (this.tipoClasseCorresp.equals("NTF"))
			{
				if (this.idTipoCorrespondenciaFilho != null)
					idTipoCorresp = this.idTipoCorrespondenciaFilho;
			}
			
			if (!this.correspondenciaService.saveCorrespondenciaTipo(this.correspondencia.getId().getIdCorrespondencia(), 
					this.correspondencia.getId().getIdEmpresa(), 
					idTipoCorresp, this.coreMBean.getUsuario().getId(), 
					getIPExterno(), this.coreMBean.getSessao().getSessionId()))
			{
				return null;
			}
			
			StringBuilder fwdPage = new StringBuilder();
			
			fwdPage.append("/pages/correspondencias");
			
			if (!coreMBean.isUsuarioExterno()) fwdPage.append("/correspondenciaEdit.faces");
			else fwdPage.append("/externo/correspondenciaExternoEdit.faces");
			
			fwdPage.append("?faces-redirect=true");
			fwdPage.append("&idEmpresa=").append(this.correspondencia.getId().getIdEmpresa());
			fwdPage.append("&idCorrespondencia=").append(this.correspondencia.getId().getIdCorrespondencia());
			
			return fwdPage.toString();
		}
		catch (BusinessException bizExc)
		{
			logger.error("BizExc",bizExc);
			addErrorMessage(null,"Erro Modificando Tipo",bizExc);
			return null;
		}
	}
	
	public void deleteReferencia()
	{
		logger.debug("deleteReferencia...");
		
		Map<String,String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		
        Integer idCorrespondencia = null;
        Integer idEmpresa = null;
        Integer sequencia = null;
        
        if (params.containsKey("idCorrespondencia")) idCorrespondencia = Integer.valueOf(params.get("idCorrespondencia"));
        if (params.containsKey("idEmpresa")) idEmpresa = Integer.valueOf(params.get("idEmpresa"));
        if (params.containsKey("sequencia")) sequencia = Integer.valueOf(params.get("sequencia"));
        
        try
		{
        	if ((idCorrespondencia != null) && (idEmpresa != null) && (sequencia != null))
        	{
        		this.correspondenciaService.deleteReferencia(idCorrespondencia, idEmpresa, sequencia);
        		initReferencias();
        	}
		}
        catch (BusinessException bizExc)
		{
			logger.error("BizExc",bizExc);
			addErrorMessage(null,"Erro removendo referência.",bizExc);
		}
	}
	
	public void removeObrigacao()
	{
		logger.debug("Executando removeObrigação..");
		
		if (this.obrigacao == null)
		{
			addErrorMessage(null, null, "Obrigação não selecionada.");
			return;
		}
		
		try
		{
			this.correspondenciaService.deleteObrigacao(this.obrigacao.getId().getIdEmpresa(), 
					this.obrigacao.getId().getIdCorrespondencia(), 
					this.obrigacao.getId().getIdObrigacao(), 
					this.obrigacao.getId().getSeqObrigacao(),
					this.coreMBean.getUsuario().getId());
			
			initObrigacoes();
		}
		catch (BusinessException bizExc)
		{
			logger.error("BizExc",bizExc);
			addErrorMessage(null,"Remover obrigação",bizExc);
		}
	}
	
	public void saveEntidade()
	{
		try
		{
			logger.debug("Salvando nova entidade...");
			
			Entidade entidadeDB = this.cadastroEntidadeMB.saveEntidade();
			
			if (entidadeDB != null)
			{
				//colocamos esta entidade no objeto e disparamos a selecao
				this.entidade = new EntidadeDto(entidadeDB.getId(), entidadeDB.getNome());
				handleSelectEntidade();
			}
		}
		catch (BusinessException bizExc)
		{
			logger.error("BizExc",bizExc);
			addErrorMessage(null, "Erro cadastrando entidade", bizExc);
		}
	}
}
