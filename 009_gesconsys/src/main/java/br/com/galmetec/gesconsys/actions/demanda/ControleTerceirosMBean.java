/*
 * View-scoped bean behind a screen that lists third-party control records of the logged-in user's
 * company and lets the user attach files to a chosen record, remove them and send it for approval.
 * `search` loads the records through `DemandaService`. For each record it turns the
 * comma-separated user ids into a name text and the comma-separated attachment ids into `Anexo`
 * objects from `GedService`. The record held in `demanda` is the target of `handleUploadAnexo`,
 * `removeAnexo`, `getNomeArquivo` and `envioAprovacao`, so the page must set it before calling
 * them. Each of those writes changes back through `DemandaService.saveControleTerceiro` or the
 * approval call.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.demanda.DemandaControleTerceiro;
import br.com.galmetec.gesconsys.beans.demanda.DemandaControleTerceiroPK;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("controleTerceirosMBean")
@ViewScoped
public class ControleTerceirosMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -3820517120006098065L;
	private static Logger LOG = LoggerFactory.getLogger(ControleTerceirosMBean.class);

	@Autowired
	private DemandaService demandaService;
	
	@Autowired
	private SegurancaService segurancaService;
	
	@Autowired
	private GedService gedService;
	
	@Autowired
	private CoreMBean coreMBean;
	
	private String desPesquisa;
	
	/**
	 * Stays null, not an empty list, when the query returns null or no rows.
	 */
	private List<DemandaControleTerceiro> demandas;
	/**
	 * Selected record for the upload, removal and approval actions; `handleUploadAnexo` and
	 * `getNomeArquivo` use it without a null check, while `removeAnexo` returns early when it is
	 * null.
	 */
	private DemandaControleTerceiro demanda;
	
	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public List<DemandaControleTerceiro> getDemandas() {
		return demandas;
	}

	public void setDemandas(List<DemandaControleTerceiro> demandas) {
		this.demandas = demandas;
	}

	public DemandaControleTerceiro getDemanda() {
		return demanda;
	}

	public void setDemanda(DemandaControleTerceiro demanda) {
		this.demanda = demanda;
	}

	@PostConstruct
	public void init() {
		LOG.debug("Iniciando ControleTerceirosMBean...");
	}
	
	public void initView() {
		search();
	}
	
	public void search() {
		LOG.debug("Executando search...");
		
		// Cleared first so a previous result does not stay on screen when the new query finds
		// nothing.
		demandas = null;
		
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		List<DemandaControleTerceiro> demandasDB = demandaService.findControlesTerceiros(idEmpresa, null);
		if ((demandasDB != null) && (!demandasDB.isEmpty())) {
			demandas = demandasDB;
			
			// The company's users are fetched once per search and matched in memory against every
			// record, instead of one lookup per id.
			List<UsuarioEmpresa> usuariosEmp = segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, null);
			
			for(DemandaControleTerceiro dem : demandasDB) {
				// Atualizando nome dos usuarios
				if ((dem.getUsuarios() == null) || (dem.getUsuarios().trim().isEmpty())) {
					dem.setUsuariosNomes("");
				} else {
					// For example, usuarios " 3, 7" splits into "3" and " 7", each token is
					// trimmed, and matching users give "nameOf3 / nameOf7"; ids with no matching
					// user add nothing.
					String[] usersData = dem.getUsuarios().trim().split(",");
					StringBuilder usersTxt = new StringBuilder();
					for (String userData : usersData) {
						if ((userData != null) && (!userData.trim().isEmpty())) {
							for (UsuarioEmpresa usuEmp : usuariosEmp) {
								// The match compares text, so a token such as "07" does not match
								// user id 7.
								if (usuEmp.getId().getIdUsuario().toString().equals(userData.trim())) {
									if (usersTxt.length() > 0) {
										usersTxt.append(" / ");
									}
									usersTxt.append(usuEmp.getUsuario().getNome());
								}
							}
						}
					}
					dem.setUsuariosNomes(usersTxt.toString());
				}

				// Atualizando anexos
				if ((dem.getAnexos() == null) || (dem.getAnexos().trim().isEmpty())) {
					dem.setAnexosData(new ArrayList<>());
				} else {
					String[] anexosData = dem.getAnexos().trim().split(",");
					ArrayList<Anexo> anexosLst = new ArrayList<>();
					for (String anexoData : anexosData) {
						if ((anexoData != null) && (!anexoData.trim().isEmpty())) {
							// A token that is not a number makes `Integer.valueOf` throw
							// `NumberFormatException`, which is not caught in this method.
							Integer anexoId = Integer.valueOf(anexoData.trim());
							Anexo anexo = gedService.getAnexoById(idEmpresa, anexoId);
							// Ids with no stored attachment are dropped, so `anexosData` can be
							// shorter than the id list.
							if (anexo != null) {
								anexosLst.add(anexo);
							}
						}
					}
					dem.setAnexosData(anexosLst);
				}
			}
		}
	}

	public void prepareEnvio() {
		LOG.debug("Prepare envio ({})...",((demanda != null) ? demanda.getId() : null));
	}
	
	public void handleUploadAnexo(FileUploadEvent event) {
		// Slot defaults to "1" when the upload component carries no `sequenciaAnexo` attribute;
		// any value other than "1" fills the second slot.
		String sequenciaAnexo="1";
		Object seqAnexoObj = event.getComponent().getAttributes().get("sequenciaAnexo");
        if (seqAnexoObj != null) {
        	sequenciaAnexo=(String)seqAnexoObj;
        }
        LOG.debug("Efetuando upload Anexo, arquivo = {}, seqAnexo={}",event.getFile().getFileName(), sequenciaAnexo);
        Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		Integer idUsuario = coreMBean.getUsuario().getId();
		
		DemandaControleTerceiroPK demandaPK = this.demanda.getId();
		// This local shadows the `demanda` field; the full demand is loaded only to supply its
		// company area to the new attachment.
		Demanda demanda = demandaService.getDemandaById(demandaPK.getIdDemanda(), demandaPK.getIdEmpresa(), null);
		
		UploadedFile file = event.getFile();
		// try-with-resources closes the upload stream whether `createAnexo` succeeds or throws.
		try (InputStream istream = file.getInputStream() ) {
			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(),
					file.getSize(), istream);
			Anexo anexoBase = gedService.createAnexo(idEmpresa, TipoModulo.FAIXA_DOMINIO.getSigla(), "Terceiros", null,
					"FaixaDominio\\ControleTerceiros", null, demanda.getIdAreaEmpresa(), fileInfo, idUsuario,
					LocalDateTime.now(), null, null);
	        if (sequenciaAnexo.equals("1")) {
	        	this.demanda.setIdAnexoEntrega(anexoBase.getId().getIdAnexo());
	        } else {
	        	this.demanda.setIdAnexo2Entrega(anexoBase.getId().getIdAnexo());
	        }
			// Persists the record so the new attachment id in the chosen slot is stored.
			demandaService.saveControleTerceiro(this.demanda);
			addFlashMessage("growl", "Revisão", "Upload do arquivo realizado com sucesso.");
		} catch (BusinessException bizExc) {
			LOG.error("handleUploadAnexo", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			LOG.error("handleUploadAnexo", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
	}
	
	/**
	 * `search` runs after both success and `BusinessException`, so the list is reloaded in either
	 * case.
	 */
	public void envioAprovacao() {
		try {
			Integer idUsuario = coreMBean.getUsuario().getId();
			demandaService.envioAprovacaoControleTerceiro(demanda, idUsuario);
			addFlashMessage("growl", "Revisão", "Envio para aprovação realizado com sucesso.");
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
		search();
	}

	/**
	 * Returns null both for a null id and for an id with no stored attachment; the lookup uses the
	 * company of the selected record.
	 */
	public String getNomeArquivo(Integer idAnexo) {
		if (idAnexo == null) {
			return null;
		}
		Anexo anexo = gedService.getAnexoById(demanda.getId().getIdEmpresa(), idAnexo);
		if (anexo != null) {
			return anexo.getNome();
		} else {
			return null;
		}
	}
	
	
	public void removeAnexo(Integer seqAnexo) {
		if (demanda == null) {
			return;
		}

		// Only slots 1 and 2 are handled; any other value does nothing.
		if (seqAnexo == 1) {
			if (demanda.getIdAnexoEntrega() != null) {
				Integer idAnexo = demanda.getIdAnexoEntrega();
				// The name is read before deletion so the message can still show it.
				String anxNome = getNomeArquivo(idAnexo);
				// The record is saved without the reference before the attachment itself is
				// removed.
				demanda.setIdAnexoEntrega(null);
				demandaService.saveControleTerceiro(demanda);
				gedService.removeAnexo(demanda.getId().getIdEmpresa(), idAnexo);
				addFlashMessage("growl", "Revisão", String.format("Anexo '%s' excluído.", anxNome));
			}
		} else if (seqAnexo == 2) {
			if (demanda.getIdAnexo2Entrega() != null) {
				Integer idAnexo = demanda.getIdAnexo2Entrega();
				String anxNome = getNomeArquivo(idAnexo);
				demanda.setIdAnexo2Entrega(null);
				demandaService.saveControleTerceiro(demanda);
				gedService.removeAnexo(demanda.getId().getIdEmpresa(), idAnexo);
				addFlashMessage("growl", "Revisão", String.format("Anexo '%s' excluído.", anxNome));
			}
		}
	}
}
