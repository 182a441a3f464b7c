package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoGrupo;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoNivel;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import jakarta.faces.view.ViewScoped;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A view-scoped bean for the correspondence screen. It handles attachment uploads by type and
 * calculates the notification value. It is Serializable so its state can be stored with the view.
 */
@Component(value = "correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);

	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private CoreMBean coreMBean;

	private Correspondencia correspondencia;
	private List<CorrespondenciaAnexo> anexos;
	private CorrespondenciaAnexo anexoOficio;
	private CorrespondenciaAnexo anexoProtocoloEntrada;
	private CorrespondenciaAnexo anexoEnvioProtocolo;
	private CorrespondenciaAnexo anexoEncerramento;
	private Integer idCorrespondencia;
	private Boolean multiplo;
	private String tipoAnexo;
	private List<NotificacaoGrupo> gruposNotificacao;
	private List<NotificacaoNivel> niveisNotificacao;
	private String tipoClasseCorresp;

	public void handleUploadAnexoOficio(final FileUploadEvent event) {

		logger.debug("Efetuando upload Anexo Ofício, arquivo=" + event.getFile().getFileName());

		// Authorization is checked before any field is touched, so a refused upload leaves the
		// view state and tipoAnexo unchanged.
		if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {

			return;
		}

		this.tipoAnexo = "OFC";

		this.anexoOficio = new CorrespondenciaAnexo();
		this.anexoOficio.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
		this.anexoOficio.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
		this.anexoOficio.setTipoAnexo(this.tipoAnexo);

		try {

			this.internalUploadAnexo(this.anexoOficio, event.getFile().getFileName(),
					event.getFile().getContentType(), event.getFile().getSize());

			// The sequence is taken after internalUploadAnexo, since it is computed from the
			// attachment's responsible id.
			this.anexoOficio.getId()
					.setSequencia(this.correspondenciaService.getSequenciaAnexo(
							this.correspondencia.getId().getIdCorrespondencia(),
							this.correspondencia.getId().getIdEmpresa(),
							TipoAnexoCorrespondencia.fromString(this.anexoOficio.getTipoAnexo()),
							this.anexoOficio.getIdResponsavel()));

		} catch (BusinessException bizExc) {

			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);

		} catch (Exception exc) {

			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		final UploadedFile file = event.getFile();

		// The stream is closed by try-with-resources once saveAnexo returns or fails.
		try (InputStream istream = file.getInputStream()) {

			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(),
					istream);

			this.saveAnexo(this.anexoOficio, fileInfo);

			// In multiple mode the field is cleared after each save, so it never holds one file of
			// the batch. The reloaded anexos list shows them all.
			if (multiplo != null && multiplo) {

				this.anexoOficio = null;
			}

			// The list is reloaded after the save so it includes the attachment just stored with
			// its new sequence.
			this.anexos = this.correspondenciaService.findAnexos(this.correspondencia.getId().getIdCorrespondencia(),
					this.correspondencia.getId().getIdEmpresa());

		} catch (IOException ioExc) {

			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}
	}

	/** Upload de Protocolo */
	public void handleUploadAnexoProtocolo(final FileUploadEvent event) {

		logger.debug("Efetuando upload Anexo Protocolo, arquivo=" + event.getFile().getFileName());

		if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {

			return;
		}

		this.tipoAnexo = "CPT";

		Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
		Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();

		CorrespondenciaAnexo uploadTemp = new CorrespondenciaAnexo();
		uploadTemp.getId().setIdEmpresa(idEmpresa);
		uploadTemp.getId().setIdCorrespondencia(idCorresp);
		uploadTemp.setTipoAnexo(tipoAnexo);

		try {

			// Here the sequence is taken right after the key fields are set, with no
			// internalUploadAnexo step beforehand.
			uploadTemp.getId().setSequencia(this.correspondenciaService.getSequenciaAnexo(idCorresp, idEmpresa,
					TipoAnexoCorrespondencia.fromString(tipoAnexo), uploadTemp.getIdResponsavel()));

		} catch (BusinessException bizExc) {

			logger.error("bizExc", bizExc);

			addErrorMessage(null, "Erro upload", bizExc);

		} catch (Exception exc) {

			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		UploadedFile file = event.getFile();
		String extensao = FilenameUtils.getExtension(file.getFileName()).toLowerCase();

		// The extension is checked before the stream is opened, so an invalid file is never read
		// or registered.
		if (!validaDocumento(extensao)) {

			addErrorMessage(null, "Arquivo", "Extensão do arquivo não é válida!");
			return;
		}

		// Limita o nome do anexo aos últimos 150 caracteres do nome do arquivo
		String nomeAnexo = file.getFileName();
		int max = 150;

		// Only the last 150 characters are kept, so the extension survives. A 200-character name
		// keeps characters 50 to 199.
		if (nomeAnexo.length() > max) {

			nomeAnexo = nomeAnexo.substring(nomeAnexo.length() - max, nomeAnexo.length());
		}

		try (InputStream istream = file.getInputStream()) {

			UploadedFileInfo fileInfo = new UploadedFileInfo(nomeAnexo, file.getContentType(), file.getSize(), istream);

			// Protocol letters are registered through the service rather than saveAnexo. The
			// stored id and content are copied back onto the temporary attachment.
			CorrespondenciaAnexo anexoDB = this.correspondenciaService.registraUploadAnexo(uploadTemp, fileInfo,
					this.correspondencia.getIdArea(), this.coreMBean.getUsuario().getId());

			uploadTemp.setIdAnexo(anexoDB.getIdAnexo());
			uploadTemp.setAnexo(anexoDB.getAnexo());

		} catch (IOException ioExc) {

			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}

		// The history entry uses the full original file name, not the truncated one stored with
		// the attachment.
		String descricaoHistorico = String.format("Carta protocolo '%s' incluída", file.getFileName());

		this.correspondenciaService.criarHistorico(idEmpresa, idCorresp, descricaoHistorico, null,
				this.coreMBean.getUsuario().getId());
	}

	/**
	 * Runs once after a batch of protocol uploads. It reloads the list, attachments and history a
	 * single time rather than once per file.
	 */
	public void handleCompleteUploadAnexoProtocolo() {

		logger.debug("Upload Anexo Protocolo, completo");

		Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
		Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();

		this.anexos = this.correspondenciaService.findAnexos(idCorresp, idEmpresa);

		this.initAnexos();
		this.fillHistoricos();

		addFlashMessage("growl", "Arquivo", "Carta protocolo incluída(s) com sucesso.");
	}

	public void handleUploadAnexoProtocoloEntrada(final FileUploadEvent event) {

		logger.debug("Upload Anexo Protocolo entrada, arquivo=" + event.getFile().getFileName());

		if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {

			return;
		}

		// The type code comes from the enum, so fromString below maps it back to the same
		// constant.
		this.tipoAnexo = TipoAnexoCorrespondencia.TIPO_PROTOCOLO_ENTRADA.getCode();

		this.anexoProtocoloEntrada = new CorrespondenciaAnexo();
		this.anexoProtocoloEntrada.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
		this.anexoProtocoloEntrada.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
		this.anexoProtocoloEntrada.setTipoAnexo(this.tipoAnexo);

		try {

			this.internalUploadAnexo(this.anexoProtocoloEntrada, event.getFile().getFileName(),
					event.getFile().getContentType(), event.getFile().getSize());

			this.anexoProtocoloEntrada.getId().setSequencia(this.correspondenciaService.getSequenciaAnexo(
					this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getId().getIdEmpresa(),
					TipoAnexoCorrespondencia.fromString(this.anexoProtocoloEntrada.getTipoAnexo()),
					this.anexoProtocoloEntrada.getIdResponsavel()));

		} catch (BusinessException bizExc) {

			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);

		} catch (Exception exc) {

			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		final UploadedFile file = event.getFile();

		try (InputStream istream = file.getInputStream()) {

			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(),
					istream);

			this.saveAnexo(this.anexoProtocoloEntrada, fileInfo);

			if (multiplo != null && multiplo) {

				this.anexoProtocoloEntrada = null;
			}

			this.anexos = this.correspondenciaService.findAnexos(this.correspondencia.getId().getIdCorrespondencia(),
					this.correspondencia.getId().getIdEmpresa());

		} catch (IOException ioExc) {

			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}

	}

	public void handleUploadAnexoEncerramento(final FileUploadEvent event) {

		logger.debug("Efetuando upload Anexo Encerramento, arquivo=" + event.getFile().getFileName());

		if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {

			return;
		}

		TipoAnexoCorrespondencia anexoTipo = TipoAnexoCorrespondencia.TIPO_ENCERRAMENTO;

		this.tipoAnexo = anexoTipo.getCode();

		this.anexoEncerramento = new CorrespondenciaAnexo();
		this.anexoEncerramento.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
		this.anexoEncerramento.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
		this.anexoEncerramento.setTipoAnexo(anexoTipo.getCode());

		try {

			this.internalUploadAnexo(this.anexoEncerramento, event.getFile().getFileName(),
					event.getFile().getContentType(), event.getFile().getSize());

			this.anexoEncerramento.getId().setSequencia(this.correspondenciaService.getSequenciaAnexo(
					this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getId().getIdEmpresa(),
					anexoTipo, this.anexoEncerramento.getIdResponsavel()));

		} catch (BusinessException bizExc) {

			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);

		} catch (Exception exc) {

			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		final UploadedFile file = event.getFile();

		try (InputStream istream = file.getInputStream()) {

			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(),
					istream);

			this.saveAnexo(this.anexoEncerramento, fileInfo);

			if (multiplo != null && multiplo) {

				this.anexoEncerramento = null;
			}

			this.anexos = this.correspondenciaService.findAnexos(this.correspondencia.getId().getIdCorrespondencia(),
					this.correspondencia.getId().getIdEmpresa());

		} catch (IOException ioExc) {

			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}

	}

	public void handleUploadAnexoEnvioProtocolo(final FileUploadEvent event) {

		logger.debug("Efetuando upload Envio Protocolo, arquivo=" + event.getFile().getFileName());

		if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {

			return;
		}

		TipoAnexoCorrespondencia anexoTipo = TipoAnexoCorrespondencia.TIPO_ENVIO_PROTOCOLO;

		this.tipoAnexo = anexoTipo.getCode();

		this.anexoEnvioProtocolo = new CorrespondenciaAnexo();
		this.anexoEnvioProtocolo.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
		this.anexoEnvioProtocolo.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
		this.anexoEnvioProtocolo.setTipoAnexo(anexoTipo.getCode());

		try {

			this.internalUploadAnexo(this.anexoEnvioProtocolo, event.getFile().getFileName(),
					event.getFile().getContentType(), event.getFile().getSize());

			this.anexoEnvioProtocolo.getId().setSequencia(this.correspondenciaService.getSequenciaAnexo(
					this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getId().getIdEmpresa(),
					anexoTipo, this.anexoEnvioProtocolo.getIdResponsavel()));

		} catch (BusinessException bizExc) {

			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);

		} catch (Exception exc) {

			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		final UploadedFile file = event.getFile();

		try (InputStream istream = file.getInputStream()) {

			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(),
					istream);

			this.saveAnexo(this.anexoEnvioProtocolo, fileInfo);

			if (multiplo != null && multiplo) {

				this.anexoEnvioProtocolo = null;
			}

			this.anexos = this.correspondenciaService.findAnexos(this.correspondencia.getId().getIdCorrespondencia(),
					this.correspondencia.getId().getIdEmpresa());

		} catch (IOException ioExc) {

			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}

	}

	public void handleUploadAprovarReprovar(final FileUploadEvent event) {

		logger.debug("Efetuando upload Anexo Aprovar/Reprovar, arquivo=" + event.getFile().getFileName());

		if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {

			return;
		}

		TipoAnexoCorrespondencia anexoTipo = TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL;

		this.tipoAnexo = anexoTipo.getCode();

		Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
		Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();

		// This attachment is a local variable, so, unlike the other upload kinds, it is not kept
		// in a field or cleared in multiple mode.
		CorrespondenciaAnexo anexoAprovaReprova = new CorrespondenciaAnexo();
		anexoAprovaReprova.getId().setIdEmpresa(idEmpresa);
		anexoAprovaReprova.getId().setIdCorrespondencia(idCorresp);
		anexoAprovaReprova.setTipoAnexo(anexoTipo.getCode());

		try {

			this.internalUploadAnexo(anexoAprovaReprova, event.getFile().getFileName(),
					event.getFile().getContentType(), event.getFile().getSize());

			anexoAprovaReprova.getId().setSequencia(this.correspondenciaService.getSequenciaAnexo(idCorrespondencia,
					idEmpresa, anexoTipo, anexoAprovaReprova.getIdResponsavel()));

		} catch (BusinessException bizExc) {

			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);

		} catch (Exception exc) {

			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		final UploadedFile file = event.getFile();

		try (InputStream istream = file.getInputStream()) {

			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(),
					istream);

			this.saveAnexo(anexoAprovaReprova, fileInfo);

			this.anexos = this.correspondenciaService.findAnexos(idCorresp, idEmpresa);

		} catch (IOException ioExc) {

			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}

	}

	public void cancelProtocolar() {

		logger.debug("cancelProtocolar()");
	}

	/**
	 * Calculates the notification value from the selected group and level. The value stays null
	 * when either is missing or the group has no multa.
	 */
	public void calculaValorNotificacao() {

		if (this.correspondencia == null) {

			return;
		}

		// The value is cleared first, so any early return below leaves it null rather than stale
		// from a previous calculation.
		this.correspondencia.setValorNotificacao(null);

		Integer idGrupo = this.correspondencia.getIdNotificacaoGrupo();
		Integer idNivel = this.correspondencia.getIdNotificacaoNivel();

		NotificacaoGrupo grupoNotif = null;
		NotificacaoNivel nivelNotif = null;

		// Encontra o grupo nos dados carregados anteriormente, com base no id do grupo
		// correspondido
		if (this.gruposNotificacao != null) {

			for (NotificacaoGrupo grpNtf : this.gruposNotificacao) {

				// The first entry whose id matches wins. A null id on the correspondence matches
				// nothing, which ends in the early return below.
				if (grpNtf.getId().equals(idGrupo)) {

					grupoNotif = grpNtf;
					break;
				}
			}
		}

		// Encontra o nivel nos dados carregados anteriormente, com base no id do nivel
		// correspondido
		if (this.niveisNotificacao != null) {

			for (NotificacaoNivel nvlNtf : this.niveisNotificacao) {

				if (nvlNtf.getId().equals(idNivel)) {

					nivelNotif = nvlNtf;
					break;
				}
			}
		}

		// Both the group and the level must be present in the lists loaded for the view; otherwise
		// no value is set.
		if (grupoNotif == null || nivelNotif == null) {

			return;
		}

		NotificacaoNivel nivel = nivelNotif;

		// The chosen group and level are stored on the correspondence even when the group has no
		// multa and no value is computed below.
		this.correspondencia.setNotificacaoGrupo(grupoNotif);
		this.correspondencia.setNotificacaoNivel(nivelNotif);

		// Efetua o calculo apenas se ambos existirem
		logger.debug("Calculando valor da notificação...");

		Double baseCalculo = null;
		BigDecimal valPenalidade = nivel.getPenalidade();
		if (valPenalidade == null) {
			valPenalidade = BigDecimal.ZERO;
		}
		// Penalidade is a percentage of the group's multa, so 10 becomes 0.10. A missing
		// penalidade counts as zero, which yields a value of zero rather than null.
		double valPorcentagem = valPenalidade.doubleValue() / 100d;

		if (grupoNotif.getMulta() != null) {
			baseCalculo = grupoNotif.getMulta().doubleValue() * valPorcentagem;
		}

		// A missing dias or multiplicador counts as 1, so it leaves the product unchanged.
		Integer dias = this.correspondencia.getDiasNotificacao();
		if (dias == null) {
			dias = 1;
		}

		Integer multiplicador = this.correspondencia.getMultiplicadorNotificacao();
		if (multiplicador == null) {
			multiplicador = 1;
		}

		Double agravante = 0d;

		if (this.correspondencia.getValorAgravante() != null) {

			// Agravante and atenuante are also percentages: 20 becomes 0.20 and raises the value
			// by 20%. An atenuante of 100 or more drives the result to zero or below.
			agravante = ((double) this.correspondencia.getValorAgravante().doubleValue()) / 100d;
		}

		Double atenuante = 0d;

		if (this.correspondencia.getValorAtenuante() != null) {

			atenuante = ((double) this.correspondencia.getValorAtenuante().doubleValue()) / 100d;
		}

		// Sem multa no grupo não há base de cálculo; o valor fica nulo
		if (baseCalculo == null) {
			return;
		}

		// Result = base × multiplicador × dias × (1 + agravante) × (1 − atenuante). With multa
		// 1000 and penalidade 10, the base is 100. With multiplicador 2 and dias 3, that gives
		// 600. Agravante 20 raises it to 720, and atenuante 10 lowers it to 648.
		Double resultado = baseCalculo
				* (multiplicador.intValue() * dias.intValue() * (1.0d + agravante) * (1.0d - atenuante));

		// The BigDecimal is built from the double's decimal string rather than from the double
		// itself, so 648.0 stays "648.0" instead of its exact binary expansion.
		this.correspondencia.setValorNotificacao(new BigDecimal(resultado.toString()));

		logger.debug("Nivel={}, Penalidade={}, Valor da notificação = {}", nivel.getNivel(), valPenalidade, resultado);
	}

}
