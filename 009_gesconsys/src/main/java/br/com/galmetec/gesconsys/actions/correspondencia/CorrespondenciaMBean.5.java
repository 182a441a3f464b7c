package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaProrrogacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaReferencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaReferenciaVO;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusProrrogacao;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.CalendarioEvento;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.CorrespondenciaReferenciaTreeNode;
import br.com.galmetec.gesconsys.ged.business.GedService;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements java.io.Serializable, KartadoIntegravel {

	private Logger logger =  LoggerFactory.getLogger(CorrespondenciaMBean.class);
	
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private GedService gedService;
	
	@Autowired
	private SegurancaService segurancaService;
	
	@Autowired
	private ObrigacaoService obrigacaoService;

	private Correspondencia correspondencia;
	private List<CorrespondenciaProrrogacao> prorrogacoes;
	
	private List<CorrespondenciaAnexo> anexos;
	private br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo anexoResposta;

	private StreamedContent file;
	
	private List<CorrespondenciaResponsavel> responsaveis;
	private CorrespondenciaResponsavel responsavel;
	
	private List<br.com.galmetec.gesconsys.beans.geral.SetorEntidade> setoresCache;
	private List<SetorEntidadeResponsavel> responsaveisSetor;

	private Integer totalPrazoResposta;
	
	private List<CorrespondenciaObrigacao> obrigacoes;

	private List<Usuario> usuariosResposta;
	
	private List<String> categorias;
	private String categoria;
	
	private List<SetorEntidade> setores;
	
	private List<CorrespondenciaDestinatario> destinatarios;
	
	private CorrespondenciaReferencia referencia;
	private List<CorrespondenciaReferencia> referencias;
	
	private List<CorrespondenciaDestinatario> responsaveisInfo;
	
	private CorrespondenciaReferenciaTreeNode arvore;

	private List<CorrespondenciaRelacao> relacoesCalc;

	private List<ObrigacaoLancamento> lancamentos;
	
	private List<CalendarioEvento> linhaTempo;

	private Map<String,String> cacheDoctos;
	
	public void prepareDownloadMinuta(br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo minuta) {
		// Clearing file when there is no minuta or attachment keeps an earlier download from being
		// offered again.
		if(minuta==null) {
			this.file = null;
			return;
		}
		Anexo anexo = minuta.getAnexo();
		if(anexo!=null) {
			// The bytes are fetched once here. The supplier below opens a new stream on each call,
			// so the content can be read more than once.
			byte[] bytes = gedService.getFileBytesByUUID(anexo.getId().getIdEmpresa(), anexo.getUuid(), null);
			this.file = DefaultStreamedContent.builder()
						.stream(() -> new ByteArrayInputStream(bytes))
						.contentType(anexo.getTipo())
						.name(anexo.getNome())
						.build();
		}else {
			this.file = null;
		}
	}

	private void getAnexoSeq() {
		// If several attachments match the minuta sequence the last one wins; if none match,
		// anexoResposta keeps its earlier value.
		for(br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo anexo : anexos) {
			if(anexo.getId().getSequencia().equals(this.correspondencia.getSeqAnexoMinuta())) {
				this.anexoResposta = anexo;
			}
		}
	}

	private void initDestinatarios() {
		logger.debug("Init destinatários...");
		try {
			this.destinatarios = new ArrayList<>();
			List<CorrespondenciaDestinatario> destDB = this.correspondenciaService.findDestinatarios(this.correspondencia.getId().getIdEmpresa(), this.correspondencia.getId().getIdCorrespondencia());
			if(destDB!=null) {
				for(CorrespondenciaDestinatario dest : destDB) {
					// Type 3 recipients are left out here and loaded as responsaveisInfo.
					if(!dest.getTipo().equals(3)) {
						this.destinatarios.add(dest);
					}
				}
			}
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Destinatários", "Erro carregando destinatários.");
		}
	}

	private void initLinhaTempo() {
		logger.debug("Init linhaTempo...");
		try {
			this.linhaTempo = new ArrayList<>();
			LocalDate sysDate = LocalDate.now();
			if(this.correspondencia!=null) {
				CalendarioEvento evento = null;

				Correspondencia crp = this.correspondencia;
				Set<Integer> statusIgnorados = 
						Set.of(TipoStatusCorrespondencia.PROTOCOLADO.getCode(), TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode(), TipoStatusCorrespondencia.ENCERRADO.getCode());
				if(crp.getDatFinalProtocolo()!=null) {
					// The overdue marker appears only when today is past the protocol deadline and
					// the status is not protocolled, not-protocolled or closed; otherwise a
					// conclusion event is tried instead.
					if(sysDate.compareTo(crp.getDatFinalProtocolo())>0 && !statusIgnorados.contains(crp.getStatus())) {
						evento = new CalendarioEvento();
						// Days overdue are shown positive by negating prazo, so a prazo of -3
						// gives "Atrasada (3 dias)".
						evento.setTitulo("Atrasada ("+(crp.getPrazo()*-1)+" dias)");
						evento.setStatus(-1);
						evento.setDataFim(sysDate);
						// Deadline events use the ESQ side; extension and approval events use DIR.
						evento.setLocal("ESQ");
						this.linhaTempo.add(evento);
					}else {
						evento = criarEventoConclusao(crp);
						if (evento != null) {
							this.linhaTempo.add(evento);
						}
					}
				}

				// The forecast event is always added, even when prazoOficio and the deadline are
				// both null.
				evento = new CalendarioEvento();
				if(crp.getPrazoOficio()!=null) {
					evento.setTitulo(String.format("Previsão (%d dias)", crp.getPrazoOficio()));
				}
				if(crp.getDatFinalProtocolo()!=null) {
					evento.setDataFim(crp.getDatFinalProtocolo());
				}
				evento.setLocal("ESQ");
				this.linhaTempo.add(evento);

				if(crp.getDatFinalProtocolo()!=null) {
					// "Data atual" is added only while the deadline has not passed, so it never
					// appears alongside the overdue marker.
					if(sysDate.compareTo(crp.getDatFinalProtocolo())<=0) {
						evento = new CalendarioEvento();
						evento.setTitulo("Data atual");
						evento.setDataFim(sysDate);
						evento.setLocal("ESQ");
						this.linhaTempo.add(evento);
					}
				}

				if(crp.getDatRecebimento()!=null) {
					evento = new CalendarioEvento();
					evento.setTitulo("Recebimento");
					evento.setData(crp.getDatRecebimento());
					evento.setLocal("ESQ");
					this.linhaTempo.add(evento);
				}

				if(this.prorrogacoes!=null) {
					for(CorrespondenciaProrrogacao prorroga : this.prorrogacoes) {
						evento = new CalendarioEvento();
						evento.setTitulo("Prorrogação - Solicitação");
						evento.setDatHorSolicitacao(prorroga.getDatHorProrrogar());
						evento.setPrazo(prorroga.getDias());
						evento.setLocal("DIR");
						this.linhaTempo.add(evento);

						// Every extension adds a request event. Only approved or rejected status
						// adds a second event; a null or other status adds nothing more.
						if(prorroga.getStatus()!=null) {
							if(prorroga.getStatus().equals(TipoStatusProrrogacao.APROVADA.getCode())) {
								evento = new CalendarioEvento();
								evento.setTitulo("Prorrogação - Aprovação");
								evento.setDescricao(prorroga.getMotivoAprovaReprova());
								evento.setDatHorSolicitacao(prorroga.getDatHorProrrogar());
								evento.setDatHorAprovacao(prorroga.getDatHorAprovacao());
								evento.setPrazo(prorroga.getDias());
								evento.setLocal("DIR");
								this.linhaTempo.add(evento);
							}else if(prorroga.getStatus().equals(TipoStatusProrrogacao.REPROVADA.getCode())) {
								evento = new CalendarioEvento();
								evento.setTitulo("Prorrogação - Reprovação");
								evento.setDescricao(prorroga.getMotivoAprovaReprova());
								evento.setDatHorSolicitacao(prorroga.getDatHorProrrogar());
								evento.setDatHorAprovacao(prorroga.getDatHorAprovacao());
								evento.setPrazo(prorroga.getDias());
								evento.setLocal("DIR");
								this.linhaTempo.add(evento);
							}
						}
					}
				}

				if(this.responsaveis!=null) {
					for(CorrespondenciaResponsavel resp : this.responsaveis) { 
						String nomeResp = resp.getResponsavel()!=null?resp.getResponsavel().getNome():null;

						if(resp.getDatHorReprovacao()!=null) {
							evento = new CalendarioEvento();
							evento.setTitulo("Reprovado");
							evento.setNome(nomeResp);
							evento.setDescricao(resp.getReprovacao());
							evento.setDatHorAprovacao(resp.getDatHorReprovacao());
							evento.setStatus(-1);
							evento.setLocal("DIR");
							this.linhaTempo.add(evento);
						}

						if(resp.getDatHorAprovacao()!=null) {
							evento = new CalendarioEvento();
							evento.setTitulo("Aprovado");
							evento.setNome(nomeResp);
							evento.setDescricao(resp.getAprovacao());
							evento.setDatHorAprovacao(resp.getDatHorAprovacao());
							evento.setStatus(1);
							evento.setLocal("DIR");
							this.linhaTempo.add(evento);
						}

						// A responsible with neither rejection nor approval time counts as
						// pending. Having both times adds both events.
						if(resp.getDatHorReprovacao()==null && resp.getDatHorAprovacao()==null) {
							evento = new CalendarioEvento();
							evento.setTitulo("Aguardando aprovação");
							evento.setNome(nomeResp);
							evento.setDatHorSolicitacao(resp.getDatHorCadastro());
							evento.setLocal("DIR");
							this.linhaTempo.add(evento);
						}

					}
				}

				// Newest first. Each event's date is taken from approval time, then request time,
				// then dataFim, then data, with dates at midnight. Events with no date compare
				// equal to everything.
				Collections.sort(this.linhaTempo, (l1,l2)->{
					LocalDateTime data1 = l1.getDatHorAprovacao();
					if(data1==null) {
						data1 = l1.getDatHorSolicitacao();
					}
					if(data1==null && l1.getDataFim()!=null) {
						data1 = l1.getDataFim().atStartOfDay(ZoneId.systemDefault()).toLocalDateTime();
					}
					if(data1==null && l1.getData()!=null) {
						data1 = l1.getData().atStartOfDay(ZoneId.systemDefault()).toLocalDateTime();
					}
					LocalDateTime data2 = l2.getDatHorAprovacao();
					if(data2==null) {
						data2 = l2.getDatHorSolicitacao();
					}
					if(data2==null && l2.getDataFim()!=null) {
						data2 = l2.getDataFim().atStartOfDay(ZoneId.systemDefault()).toLocalDateTime();
					}
					if(data2==null && l2.getData()!=null) {
						data2 = l2.getData().atStartOfDay(ZoneId.systemDefault()).toLocalDateTime();
					}
					if(data1==null || data2==null) {
						return 0;
					}else {
						return data1.compareTo(data2)*-1;
					}
				});

			}
		}catch(BusinessException bizExc) {}
	}

	private void initObrigacoes() {
		try {
			this.lancamentos = this.obrigacaoService.findLancamentosByCorrespondencia(this.correspondencia.getId().getIdEmpresa(), this.correspondencia.getId().getIdCorrespondencia());
			this.obrigacoes = this.correspondenciaService.findObrigacoes(this.correspondencia.getId().getIdEmpresa(), this.correspondencia.getId().getIdCorrespondencia());
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Obrigações", bizExc.getMessage());
		}
	}
	
	private void initRelacoes() {
		try {
			// The relations list is cleared at most once per call, so when both numbers changed
			// the document fill adds to the process results instead of wiping them.
			boolean flagRefresh = false;
			String nroDocto = this.correspondencia.getNroProcesso();
			String cached = this.cacheDoctos.get("processo");
			// Refills only when the process number is set and differs from the last one loaded. A
			// null number leaves the cache and the list as they were.
			if(nroDocto!=null && (cached==null || !cached.equals(nroDocto))) {
				flagRefresh = true;
				this.relacoesCalc = new ArrayList<>();
				this.cacheDoctos.put("processo", nroDocto);
				this.fillRelacoesByProcesso();
			}

			nroDocto = this.correspondencia.getNroDocumento();
			cached = this.cacheDoctos.get("documento");
			if(nroDocto!=null && (cached==null || !cached.equals(nroDocto))) {
				if(!flagRefresh) {
					flagRefresh = true;
					this.relacoesCalc = new ArrayList<>();
				}
				this.cacheDoctos.put("documento", nroDocto);
				this.fillRelacoesByDocumento();
			}
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "initRelacoes", bizExc.getMessage());
		}
	}

	private void initReferencias() {
		try {
			Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();
			this.referencias = new ArrayList<>();
			List<CorrespondenciaReferencia> ref = this.correspondenciaService.findReferenciasCruzadas(this.correspondencia.getId().getIdEmpresa(), idCorresp);
			// Duplicates are dropped with contains, which relies on
			// CorrespondenciaReferencia.equals.
			for(CorrespondenciaReferencia referencia: ref) {
				if(!this.referencias.contains(referencia)) {
					this.referencias.add(referencia);
				}
			}

			//Carrega a arvore de referências
			List<CorrespondenciaReferenciaVO> arvoreTmp = new ArrayList<>();
			for(CorrespondenciaReferencia refItem : this.referencias) {
				// Depth 0 marks first-level items; the list is deduplicated again because distinct
				// references can yield equal tree items.
				CorrespondenciaReferenciaVO treeItem = new CorrespondenciaReferenciaVO(idCorresp, refItem, 0);
				if(!arvoreTmp.contains(treeItem)) {
					arvoreTmp.add(treeItem);
				}
			}

			Collections.sort(arvoreTmp, new CorrespondenciaReferenciaVO().new CorrespondenciaReferenciaComparator());

			this.arvore = new CorrespondenciaReferenciaTreeNode("root", null, null);
			this.arvore.setExpanded(true);

			ArrayList<CorrespondenciaReferenciaVO> treeRefs = new ArrayList<>();
			for(CorrespondenciaReferenciaVO treeItem : arvoreTmp) {
				treeRefs.add(treeItem);
				CorrespondenciaReferenciaTreeNode nodeItem = 
						new CorrespondenciaReferenciaTreeNode("default", treeItem, this.arvore);
				nodeItem.setExpanded(true);
				internalIterateRefItem(treeItem.getIdEmpresa(), idCorresp, treeItem.getIdCorrespondencia(), nodeItem);
			}		
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Referências", "Erro carregando referências.");
		}
	}

	/**
	 * Builds the subtree depth first by following each referenced correspondence's own references.
	 * idCorrespondencia is the root correspondence and is passed unchanged to every level.
	 */
	private void internalIterateRefItem(Integer idEmpresa, Integer idCorrespondencia, Integer idCorrespReferencia, CorrespondenciaReferenciaTreeNode node) {
		List<CorrespondenciaReferencia> items = this.correspondenciaService.findReferenciasByCorrespondencia(idEmpresa, idCorrespReferencia);
		if(items!=null && !items.isEmpty()) {
			for(CorrespondenciaReferencia item : items) {
				CorrespondenciaReferenciaTreeNode nodeItem = 
						new CorrespondenciaReferenciaTreeNode("default", new CorrespondenciaReferenciaVO(idCorrespondencia, item, 0), node);
				internalIterateRefItem(item.getId().getIdEmpresa(), idCorrespondencia, item.getIdCorrespReferencia(), nodeItem);
			}
		}
	}

	private void initResponsaveis() {
		try {
			// Type 3 recipients go to responsaveisInfo; initDestinatarios leaves out the same
			// type, so the two lists split the recipients.
			this.responsaveisInfo = this.correspondenciaService.findDestinatariosByTipo(this.correspondencia.getId().getIdEmpresa(), 
					this.correspondencia.getId().getIdCorrespondencia(), 3);
			
			this.responsaveis = this.correspondenciaService.findResponsaveis(this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getId().getIdEmpresa());
			logger.debug("initResponsaveis: total={}", this.responsaveis!=null?this.responsaveis.size():0);
			if (this.responsaveis!=null) {
				for (CorrespondenciaResponsavel r : this.responsaveis) {
					logger.debug("initResponsaveis: responsavel={}, status={}, datHorAprovacao={}", 
						r.getIdResponsavel(), r.getStatus(), r.getDatHorAprovacao());
				}
			}
			
			this.usuariosResposta = this.segurancaService.findUsuarios(null, false);
			
			// An existing responsavel is kept so data being entered survives a reload.
			if(this.responsavel==null) {
				this.responsavel = new CorrespondenciaResponsavel();
			}
			
			// Sum of the individual deadlines, skipping nulls: 5, null and 10 give 15.
			this.totalPrazoResposta = 0;
			for(CorrespondenciaResponsavel resp : this.responsaveis) {
				if(resp.getPrazo()!=null) {
					this.totalPrazoResposta += resp.getPrazo();
				}
			}
			
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Responsáveis", "Erro carregando responsáveis.");
		}
	}

	private void initSetoresEntidade() {
		if(this.correspondencia==null) {
			return;
		}
		try {
			if(this.correspondencia.getIdEntidade()!=null) {
				Integer idEntidade = this.correspondencia.getIdEntidade();
				this.setoresCache = this.cadastroService.findSetoresByEntidade(idEntidade);

				// Categories and setor data are loaded only when the entity has at least one
				// setor.
				if(setoresCache!=null && !setoresCache.isEmpty()) {
					
					if(this.correspondencia.getIdSetor()!=null) {
						this.setores = this.cadastroService.findSetoresByEntidade(idEntidade);
						if(this.setores!=null) {
							for(SetorEntidade setor : this.setores) {
								// The category comes from the first setor that matches the
								// correspondence's setor and has one.
								if(setor.getId().equals(correspondencia.getIdSetor()) && setor.getCategoria()!=null) {
									this.categoria = setor.getCategoria();
									break;
								}
							}
						}
					}
					
					Integer idSetor = this.correspondencia.getIdSetor();
					if(idSetor!=null) {
						this.responsaveisSetor = this.cadastroService.findResponsaveisBySetor(idEntidade, idSetor);
					}
					
					// Fallback over the cached list. Here the last matching setor with a category
					// wins.
					if(this.categoria==null) {
						for(SetorEntidade str : this.setoresCache) {
							if(str.getId().equals(idSetor) && str.getCategoria()!=null) {
								this.categoria = str.getCategoria();
							}
						}
					}
					
					//PREENCHIMENTO DAS CATEGORIAS
					for(SetorEntidade str : this.setoresCache) {
						if(str.getCategoria()!=null) {
							if(!this.categorias.contains(str.getCategoria())) {
								this.categorias.add(str.getCategoria());
							}
						}
					}
					// The dependent selection is refreshed only when a category was resolved.
					if(this.categoria!=null) {
						this.handleSelectCategoria();
					}
					
				}
			}
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Setores", "Erro carregando setores.");
		}
	}
	
	
	
	
}
