package br.com.galmetec.gesconsys.faces.models;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import br.com.galmetec.gesconsys.utils.io.ZipAnexosWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.primefaces.PrimeFaces;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Download de anexos do GED para as telas: arquivo único ou vários em ZIP, com
 * conferência prévia de disponibilidade e histórico de auditoria por anexo.
 *
 * <p>O usuário logado é responsabilidade das subclasses ({@link #getLoginUsuario()}).
 */
public abstract class AbstractAnexoDownloadMBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(AbstractAnexoDownloadMBean.class);

	/**
	 * Minute precision, so two ZIPs built in the same minute get the same name.
	 */
	private static final DateTimeFormatter CARIMBO = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm");

	@Autowired
	private GedService gedService;

	/** Usuário responsável pela operação (pode ser nulo fora de operação por usuário). */
	protected abstract String getLoginUsuario();

	/** Exibe um aviso ao usuário (ex.: arquivo não encontrado no repositório). */
	protected abstract void avisar(String mensagem);

	/**
	 * Conteúdo para download — ou {@code null} (com {@link #avisar(String)}) quando
	 * o anexo não está disponível.
	 */
	public StreamedContent baixar(Anexo anexo) {
		// The file is opened here to confirm it exists. That same open stream is what the download
		// content hands out. History is recorded before any byte is sent.
		if (anexo == null || !anexo.isDownloadDisponivel()) {
			return null;
		}
		UploadedFileInfo info = abrirComAviso(anexo);
		if (info == null) {
			return null;
		}
		historicoSemFalhar(anexo, "Download de arquivo");
		return DefaultStreamedContent.builder()
				.name(anexo.getNome())
				.contentType(info.getContentType())
				.stream(info::getInputStream)
				.build();
	}

	/*
	 * Conferência de disponibilidade antes do download; o resultado volta à tela
	 * pelo parâmetro de callback "reg834Disponivel".
	 */

	/** Disponível se o arquivo existe no repositório. */
	public void conferir(Anexo anexo) {
		responderConferencia(existeParaDownload(anexo));
	}

	/**
	 * Um único anexo disponível é conferido no repositório; vários são aceitos
	 * (baixados em ZIP). Nada selecionado disponível avisa e nega.
	 */
	public void conferirSelecionados(List<Anexo> anexos) {
		// A null list is treated as empty, and null items are dropped.
		List<Anexo> disponiveis = anexos == null ? List.of()
				: anexos.stream().filter(a -> a != null && a.isDownloadDisponivel()).toList();
		if (disponiveis.isEmpty()) {
			avisarSemDisponiveis(anexos);
			responderConferencia(false);
		} else if (disponiveis.size() == 1) {
			responderConferencia(existeParaDownload(disponiveis.get(0)));
		} else {
			// Several files are not checked in the repository. Missing ones are skipped when the
			// ZIP is written.
			responderConferencia(true);
		}
	}

	protected void responderConferencia(boolean disponivel) {
		// The page reads this exact parameter name.
		PrimeFaces.current().ajax().addCallbackParam("reg834Disponivel", disponivel);
	}

	/* Confere a existência abrindo o anexo e fechando o stream sem lê-lo. */
	private boolean existeParaDownload(Anexo anexo) {
		if (anexo == null || !anexo.isDownloadDisponivel()) {
			return false;
		}
		UploadedFileInfo info = abrirComAviso(anexo);
		if (info == null) {
			return false;
		}
		// The stream is closed unread. The real download opens the file again.
		fecharSemFalhar(info.getInputStream());
		return true;
	}

	/** Fecha o stream da conferência; uma falha ao fechar só é logada. */
	private static void fecharSemFalhar(InputStream in) {
		try {
			in.close();
		} catch (IOException ioExc) {
			logger.debug("REG-834 stream de verificação não fechou: {}", ioExc.getMessage());
		}
	}

	/**
	 * Seleção de anexos. Um só disponível → baixa arquivo único; vários →
	 * {@code <prefixoZip>-<timestamp>.zip}. Nada disponível → só aviso ({@code null}).
	 */
	public StreamedContent baixarSelecionados(List<Anexo> anexos, String prefixoZip) {
		List<Anexo> disponiveis = anexos == null ? List.of()
				: anexos.stream().filter(a -> a != null && a.isDownloadDisponivel()).toList();
		if (disponiveis.isEmpty()) {
			avisarSemDisponiveis(anexos);
			return null;
		}
		if (disponiveis.size() == 1) {
			return baixar(disponiveis.get(0));
		}
		/* o supplier abre o anexo ao ser chamado e registra o histórico
		   SÓ se havia conteúdo (arquivo ausente não gera histórico) */
		var entradas = disponiveis.stream()
				.map(a -> new ZipAnexosWriter.Entrada(a.getNome(), () -> {
					InputStream in = abrirStream(a);
					if (in != null) {
						historicoSemFalhar(a, "Download em lote (ZIP)");
					}
					return in;
				}))
				.toList();
		var nome = String.format("%s-%s.zip", prefixoZip, LocalDateTime.now().format(CARIMBO));
		return DefaultStreamedContent.builder()
				.name(nome)
				.contentType("application/zip")
				.writer(saida -> {
					try {
						var r = ZipAnexosWriter.escrever(saida, entradas);
						// Skipped or truncated entries are only logged; the user still receives
						// the ZIP without them.
						if (!r.ignorados().isEmpty()) {
							logger.warn("REG-823 ZIP {}: não encontrados no repositório = {}", nome, r.ignorados());
						}
						if (!r.incompletos().isEmpty()) {
							logger.warn("REG-823 ZIP {}: leitura falhou no meio = {}", nome, r.incompletos());
						}
					} catch (IOException ioExc) {
						throw new UncheckedIOException(ioExc);
					}
				})
				.build();
	}

	/**
	 * Abre o conteúdo do anexo, logando (não exibindo) a indisponibilidade: anexo
	 * não encontrado devolve {@code null}; outras falhas viram
	 * {@link FalhaLeituraException}.
	 */
	protected UploadedFileInfo abrirInfo(Anexo anexo) {
		try {
			return lerDoGed(anexo);
		} catch (BusinessException bizExc) {
			// BusinessException from the repository means "not found" and becomes null instead of
			// an error.
			logger.warn("REG-834 anexo {} não encontrado: {}", anexo.getUuid(), bizExc.getMessage());
			return null;
		} catch (RuntimeException exc) {
			/*
			 * Qualquer outra falha de leitura: logar com o stack inteiro antes de
			 * embrulhar, para que a causa real apareça no log.
			 */
			logger.error("REG-834 falha ao ler anexo {}", anexo.getUuid(), exc);
			// Wrapped so callers can tell a read failure apart from a missing file.
			throw new FalhaLeituraException(exc);
		}
	}

	/**
	 * {@link #abrirInfo} mapeado para o usuário: indisponível no repositório e
	 * qualquer falha de leitura viram aviso em vez de erro.
	 */
	private UploadedFileInfo abrirComAviso(Anexo anexo) {
		try {
			UploadedFileInfo info = abrirInfo(anexo);
			// An info whose stream is null counts as missing too.
			if (info != null && info.getInputStream() != null) {
				return info;
			}
			avisar(String.format("Arquivo '%s' não foi encontrado no repositório.", anexo.getNome()));
			return null;
		} catch (FalhaLeituraException falhaExc) {
			avisar(String.format("Não foi possível ler o arquivo '%s'. Tente novamente; se persistir, acione o suporte.",
					anexo.getNome()));
			return null;
		}
	}

	/** Aviso comum de seleção sem nada disponível (ou sem nada selecionado). */
	private void avisarSemDisponiveis(List<Anexo> anexos) {
		// True when at least one non-null item was selected. An empty or all-null selection gets
		// "select at least one".
		if (anexos != null && !anexos.stream().noneMatch(a -> a != null)) {
			avisar("Os anexos selecionados não estão disponíveis para download.");
		} else {
			avisar("Selecione ao menos um anexo.");
		}
	}

	/** Leitura do GED; subclasses podem sobrescrever. */
	protected UploadedFileInfo lerDoGed(Anexo anexo) {
		return gedService.getFileInfoByUuid(anexo.getId().getIdEmpresa(), anexo.getUuid(), true);
	}

	/** Registra o histórico de download sem deixar uma falha interromper o download. */
	private void historicoSemFalhar(Anexo anexo, String descricao) {
		// Without a logged-in user no history is written.
		if (getLoginUsuario() == null) {
			return; // contexto fora de usuário
		}
		/*
		 * O histórico é secundário: uma falha ao gravá-lo não pode impedir o download.
		 */
		try {
			registrarHistorico(anexo, descricao);
		} catch (RuntimeException exc) {
			logger.warn("REG-823 histórico de download não gravado ({}): {}", anexo.getUuid(), exc.getMessage());
		}
	}

	/** Histórico de auditoria por anexo; subclasses podem sobrescrever. */
	protected void registrarHistorico(Anexo anexo, String descricao) {
		gedService.criarHistorico(anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo(), anexo.getUuid(), descricao, getLoginUsuario());
	}

	/**
	 * Stream para o ZIP. Anexo não encontrado ou com falha de leitura vira entrada
	 * ignorada ({@code null}).
	 */
	private InputStream abrirStream(Anexo anexo) {
		try {
			UploadedFileInfo info = abrirInfo(anexo);
			return info == null ? null : info.getInputStream();
		} catch (FalhaLeituraException falhaExc) {
			// Already logged in abrirInfo; null makes the ZIP skip this entry.
			return null;
		}
	}

	/** Falha de leitura de um anexo que não é BusinessException. */
	private static class FalhaLeituraException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		FalhaLeituraException(Throwable causa) {
			super(causa);
		}
	}
}
