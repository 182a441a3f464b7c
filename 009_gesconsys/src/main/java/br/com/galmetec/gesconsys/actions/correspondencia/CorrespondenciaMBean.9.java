package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.BloqueioModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaEnvelope;
import br.com.galmetec.gesconsys.beans.documentos.TipoStatusAssinatura;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.ExclusaoLote;
import br.com.galmetec.gesconsys.faces.models.LinhaPorChave;
import br.com.galmetec.gesconsys.utils.io.SelecaoAnexos;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.RowEditEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This view-scoped bean backs the correspondence edit form: attachments and their deletion,
 * digital signature status, and the edit lock.
 */
@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable,KartadoIntegravel {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);

	@Autowired
	private CoreService coreService;
	@Autowired private CorrespondenciaService correspondenciaService;
	@Autowired private CoreMBean coreMBean;

	private Correspondencia correspondencia;
	private List<CorrespondenciaAnexo> anexos;
	private CorrespondenciaAnexo anexoItem;
	/** Seleção dos anexos adicionais para exclusão em lote. */
	private final SelecaoAnexos selecaoAnexos = new SelecaoAnexos();
	private CorrespondenciaResponsavel responsavel;
	private Integer idCorrespondencia;
	private Integer idEmpresa;
	private Boolean locked;
	private Boolean multiplo;
	private String tipoAnexo;
	private String tipoClasseCorresp;
	private AssinaturaDigital assinatura;
	private Map<Integer, AssinaturaDigitalItem> itensAssinatura = new HashMap<>();
	private AssinaturaEnvelope envelopeAssinatura;
	private UploadedFile uploadedFile;
	private UploadedFileInfo uploadedFileInfo;
	private String descricaoNovaMinuta;

	/** Severidade (cor) da situação geral da assinatura; null quando não há assinatura. */
	public String getSituacaoAssinaturaSeverity() {
		// A signature that is absent or not yet persisted (no id) gets no severity.
		// getSituacaoAssinaturaStyle then supplies the grey inline style instead.
		if (assinatura == null || assinatura.getId() == null) {
			return null;
		}
		// A closed signature is "success" whatever the state of its items.
		if (TipoStatusAssinatura.ENCERRADA.getCode().equals(assinatura.getStatus())) {
			return "success";
		}
		// With no items, total is 0 and the result is "warning", never "info", so an empty item
		// map does not count as fully signed. Example: 3 items with 3 concluded gives "info"; 3
		// items with 2 concluded gives "warning".
		int total = itensAssinatura.size();
		if (total > 0 && getQtdAssinaturasConcluidas() == total) {
			return "info";
		}
		return "warning";
	}

	/** Estilo inline usado quando a situação da assinatura não tem severidade. */
	public String getSituacaoAssinaturaStyle() {
		// The view gets either a severity or this grey style, never both.
		return getSituacaoAssinaturaSeverity() == null ? "background:#B0BEC5;color:#121212" : null;
	}

	/** Status do item de um assinador: Assinado (A), Pendente (demais) ou Não enviado (sem item). */
	public String getStatusAssinadorLabel(Integer idAssinador) {
		// Items are keyed by signer id, and a signer without an entry was never sent the document.
		AssinaturaDigitalItem item = itensAssinatura.get(idAssinador);
		if (item == null) {
			return "Não enviado";
		}
		// Only status "A" counts as signed. Any other status, null included, reads as pending.
		return "A".equals(item.getStatus()) ? "Assinado" : "Pendente";
	}

	/** Cor semântica do status individual do assinador. */
	public String getStatusAssinadorSeverity(Integer idAssinador) {
		AssinaturaDigitalItem item = itensAssinatura.get(idAssinador);
		if (item == null) {
			return null;
		}
		return "A".equals(item.getStatus()) ? "success" : "warning";
	}

	/** Estilo inline usado quando o status do assinador não tem severidade. */
	public String getStatusAssinadorStyle(Integer idAssinador) {
		// As with the overall situation, the grey style applies only when there is no severity.
		return getStatusAssinadorSeverity(idAssinador) == null ? "background:#B0BEC5;color:#121212" : null;
	}

	public LocalDateTime getDataAssinaturaAssinador(Integer idAssinador) {
		AssinaturaDigitalItem item = itensAssinatura.get(idAssinador);
		// This is null both for a signer without an item and for an item with no signing time.
		return item == null ? null : item.getDatHorAssinatura();
	}

	public Boolean isEnvelopeDocusignLiberado() {
		// The envelope counts as released only once it has a send timestamp; creating it is not
		// enough.
		return envelopeAssinatura != null && envelopeAssinatura.getDatHorEnvio() != null;
	}

	public Boolean isAssinaturaDocusignEmCurso() {
		// In progress means type "DCS", a released envelope, and a signature not yet closed.
		return assinatura != null
				&& "DCS".equals(assinatura.getTipo())
				&& isEnvelopeDocusignLiberado()
				&& !TipoStatusAssinatura.ENCERRADA.getCode().equals(assinatura.getStatus());
	}

	public Boolean isMinutaAssinadaDocusign() {
		// Envelope status "A" or "C" counts as signed. Unlike the in-progress check, this does not
		// require a send timestamp.
		return assinatura != null
				&& "DCS".equals(assinatura.getTipo())
				&& envelopeAssinatura != null
				&& ("A".equals(envelopeAssinatura.getStatus())
					|| "C".equals(envelopeAssinatura.getStatus()));
	}

	public String getLabelBotaoAssinatura() {
		return isEnvelopeDocusignLiberado() ? "Acompanhar assinatura" : "Assinatura digital";
	}

	public String updateUpload(String tipoAnexo) {
		// tipoAnexo must not be null, since equals is called on it. Order matters here: a
		// responsavel with a reprovacao sends every type except ofício and documento to panelResp,
		// including carta protocolo and plain attachments, because that test runs before the carta
		// protocolo branch.
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
			return ":correspEditForm:pnlUploadOficio";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
			return ":correspEditForm:pnlUploadReferencia";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())
				|| tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())
				|| (responsavel != null && responsavel.getReprovacao() != null)) {
			return ":correspEditForm:panelResp";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())){
			return ":correspEditForm:tableResp";
		} else {
			return ":correspEditForm:tableArq";
		}
	}

	public void removeAnexo(Integer sequencia, String tipo) {
		if (!hasAuthorization(coreMBean, "Remover Anexo correspondência", tipoClasseCorresp, false)) {
			return;
		}
		Integer seqAnexo = sequencia;
		String tipoAnexo = tipo;

		// When the view passes no sequence or type, the selected anexoItem supplies them.
		if (seqAnexo == null && anexoItem != null) {
			seqAnexo = anexoItem.getId().getSequencia();
		}
		if (tipoAnexo == null && anexoItem != null) {
			tipoAnexo = anexoItem.getTipoAnexo();
		}

		if (seqAnexo == null || tipoAnexo == null) {
			return;
		}

		// Carta resposta is never removed here, and the method returns without any message.
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
			return;
		}

		try {
			Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
			Integer idEmpresa = correspondencia.getId().getIdEmpresa();
			if(correspondenciaService.removeAnexo(idCorresp, idEmpresa, seqAnexo, coreMBean.getUsuario().getId(), getIPExterno())) {
				anexos = correspondenciaService.findAnexos(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
				initAnexos();
				// Cria historico de remoção de anexo
				String descricaoHistorico = null;
				// Types not matched here leave the description null, and the history entry is
				// still created.
				if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode())) {
					descricaoHistorico = "Anexo excluído";
				} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
					descricaoHistorico = "Anexo do ofício excluído";
				} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
					descricaoHistorico = "Anexo documento excluído";
				} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
					descricaoHistorico = "Carta protocolo excluída";
				} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
					descricaoHistorico = "Carta resposta responsável excluída";
				}
				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), descricaoHistorico, null, coreMBean.getUsuario().getId());
				fillHistoricos();
				addFlashMessage("growl", "Exclusão", "Anexo foi excluído com sucesso");
			} else {
				addErrorMessage(null, "Erro","Não foi possivel excluir o anexo selecionado");
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc",bizExc);
			addErrorMessage(null, "Erro removendo anexo",bizExc);
		}
	}

	/**
	 * Exclusão de anexo permitida pelo estado da tela: correspondência não travada
	 * e usuário com a permissão de remoção de anexo.
	 */
	public boolean isExclusaoAnexoPermitida() {
		// A null locked counts as unlocked, while a null permission answer counts as denied.
		return !Boolean.TRUE.equals(locked)
				&& Boolean.TRUE.equals(hasPermissaoCorresp("Remover Anexo correspondência"));
	}

	/**
	 * Permissão efetiva da coluna Exclusão para a linha informada: o estado global
	 * ({@link #isExclusaoAnexoPermitida()}) e, com correspondência encerrada, o critério
	 * por linha de inclusão pós-encerramento.
	 */
	public boolean isExclusaoAnexoLinhaPermitida(CorrespondenciaAnexo linha) {
		// When the correspondence is closed, only rows flagged as included after closing may be
		// deleted, and a null row is refused.
		return isExclusaoAnexoPermitida()
				&& (!Boolean.TRUE.equals(isEncerrada())
					|| (linha != null && linha.isIncluidoAposEncerramento()));
	}

	/**
	 * Exclui o anexo da linha informada, conferido contra a chave (sequência) enviada
	 * no parâmetro de requisição "reg823Chave".
	 */
	public void excluirAnexoLinha(CorrespondenciaAnexo linha) {
		if (!podeExcluirAnexo()) {
			return;
		}
		CorrespondenciaAnexo alvo;
		try {
			// The row sent by the view is checked against the key in the "reg823Chave" request
			// parameter. A BusinessException from that check is shown as a warning, and nothing is
			// deleted.
			String chave = (String) getFacesCtx().getExternalContext()
					.getRequestParameterMap().get("reg823Chave");
			alvo = LinhaPorChave.resolver(getAnexosAdicionais(), linha,
					a -> String.valueOf(a.getId().getSequencia()), chave);
		} catch (BusinessException bizExc) {
			addFlashWarningMessage("growl", "Exclusão", bizExc.getMessage());
			return;
		}
		// A single row goes through the same batch path, so the reload and the result message are
		// shared.
		exibirResultadoExclusao(ExclusaoLote.excluir(List.of(alvo), this::nomeAnexo, this::excluirAnexo));
	}

	/**
	 * Exclui, em lote, todos os anexos marcados nos checkboxes.
	 */
	public void excluirAnexosSelecionados() {
		if (!podeExcluirAnexo()) {
			return;
		}
		// Marked rows are matched by their Anexo among the additional attachments. An empty
		// selection gives an empty result, which exibirResultadoExclusao ignores.
		List<CorrespondenciaAnexo> alvo = selecaoAnexos.linhasMarcadas(
				getAnexosAdicionais(), CorrespondenciaAnexo::getAnexo);
		exibirResultadoExclusao(ExclusaoLote.excluir(alvo, this::nomeAnexo, this::excluirAnexo));
	}

	// --- Inclusão de anexo com correspondência encerrada/em edição --------------

	/**
	 * Inclusão de anexo é sempre permitida.
	 */
	public boolean isInclusaoAnexoPermitida() {
		// This always returns true, so recusaInclusaoAnexoEncerrada never refuses.
		return true;
	}

	/**
	 * Recusa a inclusão de anexo comum quando a inclusão não é permitida.
	 *
	 * @return {@code true} se a inclusão foi recusada (o caller deve apenas encerrar)
	 */
	private boolean recusaInclusaoAnexoEncerrada(String tipoAnexo) {
		// Only plain attachments (TIPO_ANEXO) are checked; every other type passes.
		if (TipoAnexoCorrespondencia.TIPO_ANEXO.getCode().equals(tipoAnexo)
				&& !isInclusaoAnexoPermitida()) {
			addErrorMessage(null, "Anexo",
					"Correspondência protocolada ou encerrada: não é possível incluir anexo.");
			return true;
		}
		return false;
	}

	/**
	 * Recusa a inclusão de anexo comum com a correspondência em edição travada
	 * por outro usuário.
	 *
	 * @return {@code true} se a inclusão foi recusada (o caller deve apenas encerrar)
	 */
	private boolean recusaInclusaoAnexoEmEdicao(String tipoAnexo) {
		if (TipoAnexoCorrespondencia.TIPO_ANEXO.getCode().equals(tipoAnexo)
				&& Boolean.TRUE.equals(locked)) {
			addErrorMessage(null, "Anexo", "Correspondência em edição por outro usuário.");
			return true;
		}
		return false;
	}

	/**
	 * Marca o anexo como incluído após a protocolização quando a correspondência está encerrada.
	 * Só se aplica a anexo comum.
	 */
	private void marcarInclusaoAposEncerramento(CorrespondenciaAnexo anexo) {
		if (anexo != null && TipoAnexoCorrespondencia.TIPO_ANEXO.getCode().equals(anexo.getTipoAnexo())) {
			// The flag is 1 when the correspondence is closed and 0 otherwise. It is set only for
			// plain attachments, and other types keep their value.
			anexo.setPosEncerramento(Boolean.TRUE.equals(isEncerrada()) ? 1 : 0);
		}
	}

	/**
	 * Guarda compartilhada pelas duas ações de exclusão: autorização e estado travado.
	 */
	private boolean podeExcluirAnexo() {
		if (!hasAuthorization(coreMBean, "Remover Anexo correspondência", tipoClasseCorresp, false)) {
			return false;
		}
		if (!isExclusaoAnexoPermitida()) {
			addErrorMessage(null, "Exclusão", "Correspondência em edição por outro usuário.");
			return false;
		}
		return true;
	}

	/**
	 * Nome do anexo para exibição (nome do {@link Anexo} ou, sem ele, a URL do anexo).
	 */
	private String nomeAnexo(CorrespondenciaAnexo linha) {
		// This falls back to the URL when there is no Anexo, so link-only rows still get a name in
		// the result message.
		return linha.getAnexo() != null ? linha.getAnexo().getNome() : linha.getUrlAnexo();
	}

	/**
	 * Exclui um anexo: carta resposta nunca sai por aqui e, em correspondência encerrada,
	 * só anexos incluídos após o encerramento podem ser excluídos.
	 */
	private void excluirAnexo(CorrespondenciaAnexo linha) {
		String tipoAnexo = linha.getTipoAnexo();
		// tipoAnexo must not be null. The refusal is thrown as a BusinessException so ExclusaoLote
		// reports it for this row.
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
			throw new BusinessException("Carta resposta não pode ser excluída por aqui.");
		}
		if (Boolean.TRUE.equals(isEncerrada()) && !linha.isIncluidoAposEncerramento()) {
			throw new BusinessException("incluído antes do protocolo/encerramento; reabra a correspondência para excluir");
		}
		Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
		Integer idEmpresa = correspondencia.getId().getIdEmpresa();
		String descricaoHistorico = null;
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode())) {
			descricaoHistorico = "Anexo excluído";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
			descricaoHistorico = "Anexo do ofício excluído";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
			descricaoHistorico = "Anexo documento excluído";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
			descricaoHistorico = "Carta protocolo excluída";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
			descricaoHistorico = "Carta resposta responsável excluída";
		}
		// Here the history description is passed to removeAnexo itself, unlike the public
		// removeAnexo, which calls criarHistorico on its own. A false return is turned into a
		// failure for this row by falharSe.
		ExclusaoLote.falharSe(!correspondenciaService.removeAnexo(idCorresp, idEmpresa,
				linha.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno(),
				descricaoHistorico), "Não foi possível excluir o anexo.");
	}

	/**
	 * Recarrega a lista de anexos após uma exclusão e mostra o resultado ao usuário.
	 */
	private void exibirResultadoExclusao(ExclusaoLote.Resultado<CorrespondenciaAnexo> r) {
		// An empty result means nothing was processed, so nothing is reloaded or reported.
		if (r.isVazio()) {
			return;
		}
		anexos = correspondenciaService.findAnexos(
				correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
		initAnexos();
		// Only the rows actually deleted are unmarked, so rows whose deletion failed stay selected
		// for another attempt.
		anexoItem = null;
		selecaoAnexos.desmarcar(r.excluidos().stream().map(CorrespondenciaAnexo::getAnexo).toList());
		fillHistoricos();
		// Full success shows an info growl; otherwise the same message is shown as a warning.
		if (r.isTudoCerto()) {
			addFlashMessage("growl", "Exclusão", r.getMensagem());
		} else {
			addFlashWarningMessage("growl", "Exclusão", r.getMensagem());
		}
	}

	/**
	 * Remove o bloqueio associado ao ID da correspondência atual.
	 */
	public void removeBloqueio() {
		// Verifica se a correspondência e o ID são nulos
		if (correspondencia == null || correspondencia.getId() == null || correspondencia.getId().getIdCorrespondencia() == null) {
			return; // Retorna sem fazer nada se o ID for nulo
		}

		// Busca o bloqueio associado ao ID da correspondência
		BloqueioModulo bloqueio = coreService.getBloqueioById(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia());

		// Verifica se o bloqueio existe e se o session ID corresponde
		if (bloqueio != null && bloqueio.getSessao().equals(coreMBean.getSessao().getSessionId()) ) {
			coreService.deleteBloqueio(bloqueio.getId().getIdEmpresa(), bloqueio.getId().getIdChave());
		}
	}

	public void limparUploadNovaMinuta() {
		uploadedFile = null;
		descricaoNovaMinuta = null;
	}

	public void handleUploadNovaMinuta(FileUploadEvent event) {
		uploadedFile = event.getFile();
		// The bytes are copied into memory so the file can be read again later from a
		// ByteArrayInputStream after this stream is closed. On IOException, uploadedFileInfo keeps
		// whatever value it had before.
		try (InputStream istream = uploadedFile.getInputStream()) {
			byte[] fileContent = istream.readAllBytes();
			uploadedFileInfo = new UploadedFileInfo(
					uploadedFile.getFileName(),
					uploadedFile.getContentType(),
					uploadedFile.getSize(),
					new ByteArrayInputStream(fileContent)
			);
		}
		catch(IOException ioExc) {
			logger.error("IOExc",ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}
	}

	public void adicionarNovaMinuta() {
		logger.debug("Efetuando upload Minuta, arquivo="+uploadedFile.getFileName());

		CorrespondenciaAnexo anexoUploaded = new CorrespondenciaAnexo();

		try {
			if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {
				return;
			}

			this.tipoAnexo = null;
			this.multiplo = false;

			anexoUploaded.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
			anexoUploaded.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
			// A new minute is stored with the deactivated carta resposta type and linked to the
			// correspondence's response user.
			anexoUploaded.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA.getCode());
			anexoUploaded.setIdResponsavel(correspondencia.getIdUsuarioResposta());
			anexoUploaded.setAnexo(new Anexo());
			anexoUploaded.getAnexo().setObservacao(descricaoNovaMinuta);

			internalUploadAnexo(anexoUploaded, uploadedFile.getFileName(), uploadedFile.getContentType(), uploadedFile.getSize());

			// The sequence is requested after internalUploadAnexo and is scoped by correspondence,
			// company, type and responsible user.
			anexoUploaded.getId().setSequencia(
				correspondenciaService.getSequenciaAnexo(
					correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa(),
					TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA,
					anexoUploaded.getIdResponsavel()
				)
			);
		}
		catch(BusinessException bizExc) {
			logger.error("bizExc",bizExc);
			addErrorMessage(null, "Erro upload",bizExc);
		}
		catch(Exception exc) {
			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		// This check runs after the try block, and the save goes ahead only when file info is
		// present.
		if (uploadedFileInfo == null) {
			logger.error("Erro uploadedfileInfo estava null");
			addErrorMessage(null, "Erro I/O", "Falha ao ler upload de arquivo.");
			return;
		}

		saveAnexo(anexoUploaded, uploadedFileInfo);
		anexos = correspondenciaService.findAnexos(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
		initAnexos();
		// This clears the file and description so the next upload starts empty.
		limparUploadNovaMinuta();
	}

	public void onRowEdit(RowEditEvent<CorrespondenciaAnexo> event) {
		CorrespondenciaAnexo minuta = event.getObject();
		try {
			minuta.getAnexo().getObservacao();
			correspondenciaService.updateAnexo(minuta.getAnexo());
			String descricao = String.format("Descrição da minuta %s atualizada", minuta.getAnexo().getNome());
			// The history entry is keyed by this bean's idEmpresa and idCorrespondencia fields.
			correspondenciaService.criarHistorico(idEmpresa,idCorrespondencia,descricao,null,coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Sucesso", "Descrição atualizada com sucesso.");
		} catch (Exception e) {
			// Any failure ends as an error growl carrying the exception message.
			addFlashErrorMessage("growl", "Erro", "Erro ao atualizar descrição:" + e.getMessage());
		}
	}

}
