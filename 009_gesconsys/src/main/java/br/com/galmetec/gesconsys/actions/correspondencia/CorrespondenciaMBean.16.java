package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.BloqueioModulo;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaProrrogacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloMinuta;
import br.com.galmetec.gesconsys.beans.correspondencia.ProcessoInterno;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoClasse;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoGrupo;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoNivel;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatus;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatusProcesso;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresaAreaVO;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DocumentoService;
import br.com.galmetec.gesconsys.business.services.NotificacaoService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import org.primefaces.PrimeFaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {
	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);
	
	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private CorrespondenciaService correspondenciaService;
	@Autowired
	private DocumentoService documentoService;
	@Autowired
	private NotificacaoService notificacaoService;
	@Autowired
	private SegurancaService segurancaService;	
	@Autowired
	private PleitoService pleitoService;
	
	@Autowired
	private CoreMBean coreMBean;

	
	private Correspondencia correspondencia;
	private CorrespondenciaProrrogacao prorrogacao;
	private List<CorrespondenciaProrrogacao> prorrogacoes;
	
	private List<CorrespondenciaAnexo> anexos;
	private CorrespondenciaAnexo anexoView;

	private Integer idCorrespondencia;
	private Integer idEmpresa;
	
	private List<TipoDocumento> tiposCorrespondenciaCache;
	
	private Pleito pleito;
	
	private List<EmpresaArea> areas;

	private KeyValue lovEntidade;
	private KeyValue lovEntidade2;
	private KeyValue lovEntidade3;
	private KeyValue lovEntidade4;
	private String classe;
	private KeyValue lovPleito;
	private KeyValue lovResponsavelResposta;
	private Boolean locked;
	
	private List<ModeloMinuta> modelos;
	private Integer modelo;
	
	private KeyValue lovObra;
	private Boolean multiplo;
	
	private List<Trecho> trechos;
	
	private Integer entidadesAdicionais;
	
	private List<NotificacaoGrupo> gruposNotificacao;
	private List<NotificacaoNivel> niveisNotificacao;
	private List<NotificacaoStatus> statusNotificacao;
	private List<TipoDocumento> tiposCorrespondenciaFilho;
	private String tipoCorrespondenciaPai;
	private String tipoCorrespondenciaFilho;
	private String tipoClasseCorresp;
	
	private AssinaturaDigital assinatura;
	private List<CorrespondenciaRelacao> licencasRel;
	private List<CorrespondenciaRelacao> condicionantesRel;
	private List<CorrespondenciaRelacao> relacoes;
	
	private List<NotificacaoClasse> notificacoesClasse;
	private List<NotificacaoStatusProcesso> notificacoesStatusProcesso;
	private Boolean retiraPrazos;
	
	private List<UsuarioArea> usuariosArea;
	private List<UsuarioArea> usuariosAreaResposta;
	
	private ProcessoInterno processoInterno;
	
	private KeyValue lovTemaAprovacao;

	/**
	 * Builds the label for the response responsible. Example: for an area with sigla "S1" and no
	 * user, the label is "S1 - <area description>". With a user it is "S1 - <user name>". If the
	 * area is not in areas, the label is only the user name, or empty. The key keeps both the user
	 * id, which may be null, and the area id.
	 */
	private void montarLovResponsavelResposta() {
		Integer idResponsavel = correspondencia.getIdUsuarioResposta();
		StringBuilder usuarioAreaTxt = new StringBuilder();
		if (areas != null) {
			for (EmpresaArea area : areas) {
				if (area.getId().equals(correspondencia.getIdAreaResposta())) {
					// The builder is still empty here, so the sigla ends up before the separator.
					usuarioAreaTxt.insert(0, area.getSigla());
					if (idResponsavel != null) {
						usuarioAreaTxt.append(" - ");
					} else
						usuarioAreaTxt.append(" - ").append(area.getDescricao());
					// Only the first area with a matching id is used.
					break;
				}
			}
		}

		if (idResponsavel != null) {
			Usuario usr = segurancaService.getUsuarioById(idResponsavel);
			if (usr != null) {
				usuarioAreaTxt.append(usr.getNome());
			}
		}
		this.lovResponsavelResposta = new KeyValue(
			new UsuarioEmpresaAreaVO(idResponsavel, correspondencia.getIdAreaResposta()),
			usuarioAreaTxt.toString()
		);
	}
	
	/**
	 * A failure while loading the area users is reported, but the histories and the restriction
	 * check still run.
	 */
	private void refreshAposTrocaResponsavel() {
		if (this.correspondencia == null)
			return;
		try {
			if (this.correspondencia.getIdAreaResposta() != null)
				this.usuariosAreaResposta
						= segurancaService.findUsuariosByArea(correspondencia.getIdAreaResposta());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Usuários da área", bizExc.getMessage());
		}
		fillHistoricos();
		validateRestrita();
	}
	
	/**
	 * Returns false in three cases, each time after a message has been queued: the record was not
	 * found (the user is also redirected), validateRestrita rejects access, or a BusinessException
	 * occurs. With no id there is nothing to load, and it returns true.
	 */
	private Boolean refreshView() {
		logger.debug("Executando refreshView");
		try {
			// The cast requires the reference value to be stored as a Boolean.
			this.retiraPrazos =
					(Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_RETIRAR_PRAZOS);
			if (this.correspondencia != null
					&& this.correspondencia.getId() != null
					&& this.correspondencia.getId().getIdCorrespondencia() != null) {
				// Ids already set, for example from request parameters, take precedence over the
				// ones on the current entity.
				if (this.idEmpresa == null)
					this.idEmpresa = this.correspondencia.getId().getIdEmpresa();
				if (this.idCorrespondencia == null)
					this.idCorrespondencia = this.correspondencia.getId().getIdCorrespondencia();
			}
			tiposCorrespondenciaCache = cadastroService.findTiposDocumentos(idEmpresa, null);
			tiposCorrespondenciaFilho = new ArrayList<>();
			// entidadesAdicionais counts the main entity plus each of entities 2 to 4 that is
			// filled in, so it ranges from 1 to 4. Example: with idEntidade2 and idEntidade4 set
			// it becomes 3.
			this.entidadesAdicionais = 1;
			if (idCorrespondencia != null) {
				correspondencia = correspondenciaService.getCorrespondenciaById(idCorrespondencia, idEmpresa);
				if (correspondencia == null) {
					// A flash message is used so that it survives the redirect that follows.
					addFlashErrorMessage(null, "Erro", "Correspondência não encontrada.");
					redirect(coreMBean.getMainPage());
					return false;
				}
				fillAreas();
				if (this.correspondencia.getIdArea() != null)
					this.usuariosArea = segurancaService.findUsuariosByArea(correspondencia.getIdArea());
				if (this.correspondencia.getIdAreaResposta() != null)
					this.usuariosAreaResposta
						= segurancaService.findUsuariosByArea(correspondencia.getIdAreaResposta());

				if (correspondencia.getTipoCorrespondencia().getClasse().equals("NTF")) {
					this.notificacoesClasse
						= notificacaoService.findNotificacoesClasse(this.correspondencia.getId().getIdEmpresa(), null);
					if (this.correspondencia.getIdNotificacaoClasse() != null) {
						this.internalHandleSelectNotificacaoClasse();
					}
					this.notificacoesStatusProcesso
						= notificacaoService.findNotificacoesStatusProcesso(this.correspondencia.getId().getIdEmpresa(), null);

				}
				this.assinatura = documentoService.getAssinaturaByIdCorrespondencia(idCorrespondencia, idEmpresa);
				this.initSituacaoAssinatura();
				if (correspondencia.getIdEntidade() != null) {
					Entidade ent = cadastroService.getEntidadeById(correspondencia.getIdEntidade());
					lovEntidade = new KeyValue(ent.getId(), ent.getNome());
				}
				// A missing envioProtocolo is normalised to 0.
				if (correspondencia.getEnvioProtocolo() == null)
					correspondencia.setEnvioProtocolo(0);
				this.relacoes
					= correspondenciaService.findRelacoesByCorrespondencia(correspondencia.getId().getIdEmpresa(),
																		   correspondencia.getId().getIdCorrespondencia());
				this.licencasRel = new ArrayList<>();
				this.condicionantesRel = new ArrayList<>();
				// Relations whose type is neither licences nor conditions stay only in relacoes.
				if (this.relacoes != null) {
					for (CorrespondenciaRelacao rel : relacoes) {
						if (rel.getTipo().equals(TipoRelacaoCorrespondencia.LICENCAS.getSigla())) {
							this.licencasRel.add(rel);
						}
						if (rel.getTipo().equals(TipoRelacaoCorrespondencia.CONDICIONANTES.getSigla())) {
							this.condicionantesRel.add(rel);
						}
					}
				}
				if (correspondencia.getIdPleito() != null) {
					pleito = pleitoService.getPleitoById(correspondencia.getIdPleito(), correspondencia.getId().getIdEmpresa());
					this.lovPleito = new KeyValue(pleito.getId().getIdPleito(), pleito.getDescricao());
				}
				if (correspondencia.getIdObra() != null) {
					EstruturaPer estr = cadastroService.getEstruturaPerById(correspondencia.getId().getIdEmpresa(),
																			correspondencia.getIdObra());
					// Label rules: number and description give "P - D", a number without a
					// description gives "P - N/A", and with no number it is "itemPer - descricao".
					if (estr.getNroElementoPep() != null) {
						if (estr.getDescricaoElementoPep() != null)
							lovObra = new KeyValue(
								estr.getId().getIdEstrutura(),
								String.format("%s - %s", estr.getNroElementoPep(), estr.getDescricaoElementoPep())
							);
						else
							lovObra = new KeyValue(
								estr.getId().getIdEstrutura(),
								String.format("%s - N/A", estr.getNroElementoPep())
							);
					} else {
						lovObra = new KeyValue(
							estr.getId().getIdEstrutura(),
							String.format("%s - %s", estr.getItemPer(), estr.getDescricao())
						);
					}
				}
				montarLovResponsavelResposta();
				this.initAssinadores();
				Integer idTipoCorresp = correspondencia.getIdTipoCorrespondencia();
				TipoDocumento tipoDocto = cadastroService.getTipoDocumentoById(idEmpresa, idTipoCorresp);
				classe = tipoDocto.getClasse();
				this.tipoClasseCorresp = classe;
				// The class is read again from the type loaded by id. For NTF types with a parent,
				// pai holds the parent description and filho holds the type's own description.
				// Without a parent, pai holds the type's own description.
				if (tipoClasseCorresp.equals("NTF")) {
					this.gruposNotificacao = this.notificacaoService.findGrupos(this.idEmpresa, null);
					this.niveisNotificacao = this.notificacaoService.findNiveis(this.idEmpresa, null);
					this.statusNotificacao = this.notificacaoService.findStatus(this.idEmpresa, null);

					if (tipoDocto != null) {
						if (tipoDocto.getIdTipoDocumentoPai() != null) {
							TipoDocumento tipoDoctoPai = cadastroService
									.getTipoDocumentoById(idEmpresa, tipoDocto.getIdTipoDocumentoPai());
							if (tipoDoctoPai != null) {
								tipoCorrespondenciaPai = tipoDoctoPai.getDescricao();
								tipoCorrespondenciaFilho = tipoDocto.getDescricao();
							}
						} else
							tipoCorrespondenciaPai = tipoDocto.getDescricao();
					}
				} else
					tipoCorrespondenciaPai = tipoDocto.getDescricao();
				
				anexos = correspondenciaService.findAnexos(idCorrespondencia, idEmpresa);
				prorrogacao = correspondenciaService.getLastProrrogacao(idEmpresa, idCorrespondencia);
				prorrogacoes = correspondenciaService.findProrrogacoes(idEmpresa, idCorrespondencia);
				List<Rodovia> rodovias = cadastroService.findRodovias(null, correspondencia.getId().getIdEmpresa(), null);
				trechos = cadastroService.findTrechosByRodovias(rodovias);
				multiplo = false;
				initAnexos();
				initReferencias();
				initResponsaveis();
				initLinhaTempo();
				initDestinatarios();
				initSetoresEntidade();
				initObrigacoes();
				initRelacoes();
				fillHistoricos();
				if (correspondencia.getIdArea() != null)
					this.internalHandleSelectArea();
				
				this.incluirResponsavelAreaGravado();
				
				// When access is refused, the internal process, the extra entities and the
				// approval theme are left unloaded.
				if (!validateRestrita())
					return false;

				if (correspondencia.getIdProcessoInterno() != null)
					this.processoInterno = correspondenciaService.getProcessoInternoById(idEmpresa, correspondencia.getIdProcessoInterno());
				else
					this.processoInterno = new ProcessoInterno();

				if (correspondencia.getIdEntidade2() != null)
					this.entidadesAdicionais++;
				if (correspondencia.getIdEntidade3() != null)
					this.entidadesAdicionais++;
				if (correspondencia.getIdEntidade4() != null)
					this.entidadesAdicionais++;
				if (correspondencia.getIdEntidade2() != null) {
					Entidade ent = cadastroService.getEntidadeById(correspondencia.getIdEntidade2());
					lovEntidade2 = new KeyValue(ent.getId(), ent.getNome());
				}
				if (correspondencia.getIdEntidade3() != null) {
					Entidade ent = cadastroService.getEntidadeById(correspondencia.getIdEntidade3());
					lovEntidade3 = new KeyValue(ent.getId(), ent.getNome());
				}
				if (correspondencia.getIdEntidade4() != null) {
					Entidade ent = cadastroService.getEntidadeById(correspondencia.getIdEntidade4());
					lovEntidade4 = new KeyValue(ent.getId(), ent.getNome());
				}
				if (correspondencia.getIdTemaAprovacao() != null) {
					Tema tema = cadastroService.getTemaById(correspondencia.getIdTemaAprovacao());
					lovTemaAprovacao = new KeyValue(tema.getId(), tema.getDescricao());
				}
			}
			return true;
		} catch (BusinessException ejbExc) {
			logger.error("BizExc", ejbExc);
			addErrorMessage(null, "Erro buscando", ejbExc);
			return false;
		}
	}
	
	/**
	 * Renews the edit lock for this session. If another session holds the lock, the view is marked
	 * locked and a warning names that user. If no lock comes back, the user is redirected to the
	 * internal or external edit page. Afterwards the status, draft number, responsible user,
	 * attachments and histories are pulled in if they changed after the last alteration.
	 */
	public void refreshData() throws IOException {
		try {
			this.locked = false;
			BloqueioModulo bloqueio = null;
			if (this.correspondencia != null) {
				bloqueio = coreService
						.updateBloqueio(this.correspondencia.getId().getIdEmpresa(),
										this.correspondencia.getId().getIdCorrespondencia(),
										coreMBean.getSessao().getSessionId());
			}
			if (bloqueio != null) {
				// A lock held by this same session leaves locked false and shows no warning.
				if (!bloqueio.getSessao().equals(coreMBean.getSessao().getSessionId())) {
					this.locked = true;
					// Only the date of the remote sync is shown, in dd/MM/yyyy form.
					DateTimeFormatter dataFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");
					addWarningMessage(null, "Erro acessando",
							String.format("Correspondência em uso, não é possível fazer alteração, "
									+ "usuário '%s'. Referência remota: '%s'"
									, bloqueio.getUsuario().getNome(),
									bloqueio.getDatHorSincronizado().format(dataFmt)));
				}
			} else if (this.locked.equals(false)) {
				if (this.correspondencia == null)
					return;
				
				// Sem bloqueio: redireciona para a tela de edição conforme o tipo de usuário
				if (!coreMBean.getUsuario().isExterno()) {
					ExternalContext ectx = getFacesCtx().getExternalContext();
					HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
					ectx.redirect(
						req.getContextPath() + String.format(
							"/pages/correspondencias/correspondenciaEdit.faces?faces-redirect=true"
								+ "&idCorrespondencia=%d&idEmpresa=%d",
							this.correspondencia.getId().getIdCorrespondencia(),
							this.correspondencia.getId().getIdEmpresa()
						)
					);
					return;
				}
				
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(
					req.getContextPath() + String.format(
						"/pages/correspondencias/externo/correspondenciaExternoEdit.faces?faces-redirect=true"
							+ "&idCorrespondencia=%d&idEmpresa=%d",
						this.correspondencia.getId().getIdCorrespondencia(),
						this.correspondencia.getId().getIdEmpresa()
					)
				);
			}
			// The change check uses the last alteration time as its reference. It falls back to
			// the creation time for records that were never altered. Any count the service returns
			// above zero means something changed after this moment.
			LocalDateTime refreshDate = this.correspondencia.getDatHorAlteracao();
			if (refreshDate == null) {
				refreshDate = this.correspondencia.getDatHorCadastro();
			}
			Correspondencia correspDB
				= correspondenciaService.refreshData(this.correspondencia.getId().getIdEmpresa(),
													 this.correspondencia.getId().getIdCorrespondencia(),
													 refreshDate);
			if (correspDB != null) {
				List<String> anexosAntes = chavesAnexosAdicionais();
				
				correspondencia.setStatusAprovacao(correspDB.getStatusAprovacao());
				// nroMinuta and idUsuarioResposta mirror the DB. When the DB value is null, the
				// view value is cleared too.
				if (correspDB.getNroMinuta() != null) {
					if (this.correspondencia.getNroMinuta() == null || !this.correspondencia.getNroMinuta().equals(correspDB.getNroMinuta()))
						this.correspondencia.setNroMinuta(correspDB.getNroMinuta());
				} else if (this.correspondencia.getNroMinuta() != null) {
					this.correspondencia.setNroMinuta(null);
				}
				if (correspDB.getIdUsuarioResposta() != null) {
					if (this.correspondencia.getIdUsuarioResposta() == null
						|| !this.correspondencia.getIdUsuarioResposta().equals(correspDB.getIdUsuarioResposta())) {
						this.correspondencia.setIdUsuarioResposta(correspDB.getIdUsuarioResposta());
					}
				} else if (this.correspondencia.getIdUsuarioResposta() != null) {
					this.correspondencia.setIdUsuarioResposta(null);
				}
				
				if (correspDB.getAnexosUpdateCount() != null && correspDB.getAnexosUpdateCount() > 0) {
					initAnexos();
				}
				if (correspDB.getHistoricosUpdateCount() != null && correspDB.getHistoricosUpdateCount() > 0) {
					fillHistoricos();
					List<CorrespondenciaAnexo> anexosDB
						= correspondenciaService.findAnexos(correspDB.getId().getIdCorrespondencia(),
															correspDB.getId().getIdEmpresa());
					// The attachment list is replaced when the DB returns an empty list while the
					// view still holds attachments. It is also replaced when the two lists differ
					// in size.
					if (anexosDB != null && !anexosDB.isEmpty()) {
						if (this.anexos == null || this.anexos.size() != anexosDB.size()) {
							this.anexos = anexosDB;
							initAnexos();
						} else {
							Boolean flagDiff = false;
							for (CorrespondenciaAnexo anexoDB : anexosDB) {
								for (CorrespondenciaAnexo anexoView : anexos) {
									if (!anexoDB.equals(anexoView)) {
										flagDiff = true;
										break;
									}
								}
							}
							if (flagDiff) {
								this.anexos = anexosDB;
								initAnexos();
							}
						}
					} else if (this.anexos != null && this.anexos.size() > 0) {
						this.anexos = anexosDB;
						initAnexos();
					}
				}
				
				if (!anexosAntes.equals(chavesAnexosAdicionais())) {
					PrimeFaces.current().ajax().update(new String[] {"pnlBaixarAnexos", "tableArq"});
				}
				this.initResponsaveis();
			}
		} catch (BusinessException ejbExc) {
			logger.error("BizExc", ejbExc);
			addErrorMessage(null, "Erro buscando", ejbExc);
		}
	}

	/**
	 * Returns an empty list when there are no additional attachments. The keys follow list order,
	 * and the result cannot be modified.
	 */
	private List<String> chavesAnexosAdicionais() {
		List<CorrespondenciaAnexo> lista = getAnexosAdicionais();
		if (lista == null)
		    return List.of();
		return lista.stream().map((a) -> a.getId().getKeyTxt()).toList();
	}

	/**
	 * These are the PrimeFaces update targets for auto-refresh. When the view is unlocked, only
	 * this component and .cartaInfoData are updated. When it is locked, or the lock state is not
	 * yet known, every .autoRefresh element is updated.
	 */
	public String getAutoRefreshCtrls() {
		if (this.locked != null && this.locked.equals(false))
			return "@this @(.cartaInfoData)";
		
		return "@(.autoRefresh)";
	}

	/**
	 * The previous choice is always cleared. A single available template is preselected. With none
	 * available, an error is shown and modelo stays null.
	 */
	public void prepareGerarMinuta() {
		logger.debug("Executando prepareGerarMinuta...");
		try {
			this.modelo = null;
			this.modelos
					= correspondenciaService.findModelosMinuta(correspondencia.getId().getIdEmpresa(),
																correspondencia.getIdArea(),
																correspondencia.getIdEntidade());
			if (this.modelos == null || this.modelos.isEmpty()) {
				addErrorMessage(null, "Minuta", "Não há modelo de Carta-Resposta disponível.");
				return;
			}
			if (this.modelos.size() == 1) {
				this.modelo = this.modelos.get(0).getId();
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro Buscando", bizExc);
		}
	}
}
