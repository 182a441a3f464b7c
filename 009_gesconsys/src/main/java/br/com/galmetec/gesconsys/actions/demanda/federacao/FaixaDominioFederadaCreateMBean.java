package br.com.galmetec.gesconsys.actions.demanda.federacao;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.federacao.CidadeFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.CombosFaixaDominioDTO;
import br.com.galmetec.gesconsys.beans.federacao.HistoricoEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.ItemComboDTO;
import br.com.galmetec.gesconsys.beans.federacao.ObjetivoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.OpcaoDTO;
import br.com.galmetec.gesconsys.beans.federacao.RodoviaFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.TipoArquivoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.TipoFederadoDTO;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.helper.DescricaoAnexoAbertura;
import br.com.galmetec.gesconsys.business.helper.federacao.FederacaoApiClient;
import br.com.galmetec.gesconsys.business.helper.federacao.FederacaoIndisponivelException;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Backing bean da abertura de Faixa de Domínio no fluxo federado. Os combos
 * em cascata e os anexos do tipo vêm da API federada. A persistência é
 * delegada à API federada via {@code abrir}, seguida do envio de cada anexo
 * ao endpoint de histórico.
 */
@Component("faixaDominioFederadaCreateMBean")
@ViewScoped
public class FaixaDominioFederadaCreateMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -3162154980181245418L;
	private static final Logger logger = LoggerFactory.getLogger(FaixaDominioFederadaCreateMBean.class);

	@Autowired
	private transient FederacaoApiClient federacaoApiClient;

	@Autowired
	private CoreMBean coreMBean;

	private Integer idEmpresa;
	private boolean indisponivel;

	private CombosFaixaDominioDTO combos;
	private FaixaDominioFederadaForm form = new FaixaDominioFederadaForm();

	/** Tipos de anexo do tipo selecionado. */
	private List<TipoArquivoFederadoDTO> anexosTipo;

	/** Uploads em memória, indexados por sequencia do tipo de anexo. */
	private final Map<Integer, ArquivoFederadoUpload> arquivosUpload = new HashMap<>();

	@PostConstruct
	public void init() {
		this.idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		try {
			// If this fails, combos stays null and every combo getter returns an empty list.
			this.combos = federacaoApiClient.combos(this.idEmpresa, loginUsuario());
		} catch (FederacaoIndisponivelException indispExc) {
			this.indisponivel = true;
			logger.warn("Abertura federada: origem indisponível ao carregar combos (empresa={}).", this.idEmpresa);
		} catch (BusinessException bizExc) {
			this.indisponivel = true;
			addErrorMessage(null, "Faixa de Domínio", bizExc);
		}
	}

	/** Ao mudar o tipo, carrega os anexos do tipo e descarta uploads obsoletos. */
	public void handleSelectTipo() {
		// Cleared before the null check, so uploads for a previous tipo can neither satisfy
		// validation nor be sent.
		this.anexosTipo = null;
		this.arquivosUpload.clear();
		if (this.form.getIdTipo() == null) {
			return;
		}
		try {
			this.anexosTipo = federacaoApiClient.arquivosDoTipo(this.idEmpresa, loginUsuario(), this.form.getIdTipo());
		} catch (FederacaoIndisponivelException indispExc) {
			// Here the attachment list stays null; validar tries to load it again before
			// saving.
			this.indisponivel = true;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Anexos do tipo", bizExc);
		}
	}

	/** Ao mudar o objetivo, zera o tipo dependente. */
	public void handleSelectObjetivo() {
		// Tipos are filtered by objetivo, so a tipo chosen earlier may not belong to the new
		// objetivo.
		this.form.setIdTipo(null);
		this.anexosTipo = null;
		this.arquivosUpload.clear();
	}

	/**
	 * Ao selecionar a cidade, propaga cidade, trecho e rodovia do
	 * {@code idTrechoCidade} escolhido.
	 */
	public void handleSelectCidade() {
		// If the chosen idTrechoCidade matches no cidade, the cidade, trecho and rodovia fields
		// keep their previous values.
		CidadeFederadaDTO cidade = cidadeSelecionada();
		if (cidade == null) {
			return;
		}
		this.form.setIdCidade(cidade.idCidade());
		this.form.setIdTrecho(cidade.idTrecho());
		this.form.setIdRodovia(cidade.idRodovia());
	}

	/** Recebe o upload de um anexo, identificado pelo atributo {@code sequencia} do componente. */
	public void handleUploadTipo(FileUploadEvent event) {
		Object seqObj = event.getComponent().getAttributes().get("sequencia");
		if (seqObj == null) {
			return;
		}
		// The cast fails if the component attribute holds anything other than an Integer.
		Integer sequencia = (Integer) seqObj;
		UploadedFile arquivo = event.getFile();
		if (arquivo == null) {
			return;
		}
		byte[] conteudo = arquivo.getContent();
		// When getContent yields nothing, the bytes are read from the stream instead. A truly
		// empty file still ends up stored with zero bytes.
		if (conteudo == null || conteudo.length == 0) {
			try (InputStream istream = arquivo.getInputStream()) {
				conteudo = istream.readAllBytes();
			} catch (IOException ioExc) {
				addErrorMessage(null, "Erro no upload", ioExc.getMessage());
				return;
			}
		}
		// Keyed by sequencia, so a new upload for the same attachment type replaces the previous
		// one.
		this.arquivosUpload.put(sequencia, new ArquivoFederadoUpload(
				arquivo.getFileName(), arquivo.getContentType(), conteudo));
	}

	public void removeUploadTipo(Integer sequencia) {
		this.arquivosUpload.remove(sequencia);
	}

	public String getUploadedFileName(Integer sequencia) {
		ArquivoFederadoUpload arquivo = arquivosUpload.get(sequencia);
		return arquivo != null ? arquivo.getNome() : null;
	}

	/**
	 * Valida o formulário (campos principais e anexos obrigatórios do tipo),
	 * abre a Faixa de Domínio na API federada e, para cada anexo, registra uma
	 * entrada no histórico e envia o arquivo.
	 */
	public String save() {
		// Validation runs before any remote call, so nothing is opened while fields or required
		// attachments are missing.
		List<String> faltantes = validar();
		if (!faltantes.isEmpty()) {
			addErrorMessage(null, "Erro ao enviar solicitação",
					"Informe: " + String.join(", ", faltantes) + ".");
			return null;
		}
		String login = loginUsuario();
		String handle;
		try {
			handle = federacaoApiClient.abrir(this.idEmpresa, login, this.form.toDTO(login));
		} catch (FederacaoIndisponivelException indispExc) {
			addErrorMessage(null, "Faixa de Domínio",
					"O serviço está temporariamente indisponível. A solicitação não foi enviada.");
			return null;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro ao enviar solicitação", bizExc);
			return null;
		}
		// Attachments can only go out after abrir, because every history entry and upload needs
		// the returned handle.
		List<String> naoEnviados = enviarAnexos(handle, login);
		// A Faixa de Domínio já foi aberta; o usuário segue para a edição,
		// onde os anexos que falharem podem ser reenviados.
		if (naoEnviados.isEmpty()) {
			addFlashMessage("growl", "Solicitação enviada", "Faixa de Domínio aberta com sucesso.");
		} else {
			addFlashWarningMessage("growl", "Solicitação enviada com pendência",
					"A Faixa de Domínio foi aberta, mas estes anexos não puderam ser enviados: "
					+ String.join(", ", naoEnviados) + ". Reenvie pela tela de edição.");
		}
		return "faixaDominioFederadaEdit.faces?faces-redirect=true&handle=" + handle;
	}

	/**
	 * Envia cada anexo: registra no histórico (devolvendo a sequência) e
	 * faz o upload do arquivo. Retorna os nomes dos anexos que falharam.
	 */
	private List<String> enviarAnexos(String handle, String login) {
		List<String> naoEnviados = new ArrayList<>();
		// HashMap order, so attachments are not necessarily sent in sequencia order.
		for (Map.Entry<Integer, ArquivoFederadoUpload> entry : arquivosUpload.entrySet()) {
			ArquivoFederadoUpload arquivo = entry.getValue();
			try {
				String nomeTipoArquivo = nomeTipoArquivo(entry.getKey());
				HistoricoEscritaDTO historico = new HistoricoEscritaDTO(
						null, null,
						DescricaoAnexoAbertura.texto(nomeTipoArquivo, arquivo.getNome()),
						DescricaoAnexoAbertura.html(nomeTipoArquivo, arquivo.getNome()),
						TipoAcessoHistorico.INTERNO.getCode(), null);
				// The file is attached to the sequence returned here, so the history entry must
				// exist before the upload. If this call fails, the upload is skipped.
				Integer sequencia = federacaoApiClient.incluirHistorico(this.idEmpresa, login, handle, historico);
				federacaoApiClient.enviarAnexoHistorico(this.idEmpresa, login, handle, sequencia,
						arquivo.getNome(), arquivo.getContentType(), arquivo.getConteudo());
			} catch (Exception exc) {
				logger.error("Abertura federada: falha ao enviar o anexo '{}' (handle={}).",
						arquivo.getNome(), handle, exc);
				naoEnviados.add(arquivo.getNome());
			}
		}
		return naoEnviados;
	}

	private String nomeTipoArquivo(Integer sequencia) {
		// Null when the tipo's attachment list is unknown or has no entry for this sequencia. That
		// null is then passed to DescricaoAnexoAbertura.
		if (anexosTipo == null || sequencia == null) {
			return null;
		}
		return anexosTipo.stream()
				.filter(tipo -> sequencia.equals(tipo.sequencia()))
				.map(TipoArquivoFederadoDTO::nomeArquivo)
				.findFirst()
				.orElse(null);
	}

	/** Campos obrigatórios do formulário e anexos obrigatórios do tipo. */
	private List<String> validar() {
		List<String> faltantes = new ArrayList<>();
		if (form.getTitulo() == null || form.getTitulo().isBlank()) {
			faltantes.add("Título");
		}
		if (form.getIdObjetivo() == null) {
			faltantes.add("Objetivo");
		}
		if (form.getIdTipo() == null) {
			faltantes.add("Tipo");
		}
		if (form.getIdAreaDemanda() == null) {
			faltantes.add("Área");
		}
		// The Cidade check looks at idTrechoCidade, while Rodovia looks at idTrecho, which
		// handleSelectCidade fills from the chosen cidade.
		if (form.getIdTrechoCidade() == null) {
			faltantes.add("Cidade");
		}
		if (form.getIdTrecho() == null) {
			faltantes.add("Rodovia");
		}
		// Without a tipo no attachment is required; a list that failed to load is fetched again
		// here.
		if (anexosTipo == null && form.getIdTipo() != null) {
			try {
				anexosTipo = federacaoApiClient.arquivosDoTipo(this.idEmpresa, loginUsuario(), form.getIdTipo());
			} catch (FederacaoIndisponivelException indispExc) {
				faltantes.add("anexos do tipo");
			} catch (BusinessException bizExc) {
				faltantes.add("anexos do tipo");
			}
		}
		if (anexosTipo != null) {
			for (TipoArquivoFederadoDTO esperado : anexosTipo) {
				if (esperado.isObrigatorio() && !arquivosUpload.containsKey(esperado.sequencia())) {
					faltantes.add("anexo obrigatório '" + esperado.nomeArquivo() + "'");
				}
			}
		}
		return faltantes;
	}

	public String cancel() {
		return "consultaFaixaDominioFederada.faces?faces-redirect=true";
	}

	private CidadeFederadaDTO cidadeSelecionada() {
		if (combos == null || form.getIdTrechoCidade() == null) {
			return null;
		}
		// If several cidades share an idTrechoCidade, the first one wins.
		return combos.cidades().stream()
				.filter(cidade -> form.getIdTrechoCidade().equals(cidade.idTrechoCidade()))
				.findFirst()
				.orElse(null);
	}

	private String loginUsuario() {
		Usuario usuario = coreMBean.getUsuario();
		return usuario != null ? usuario.getLogin() : null;
	}

	public List<ItemComboDTO> getAreas() {
		return combos != null ? combos.areas() : List.of();
	}

	public List<ObjetivoFederadoDTO> getObjetivos() {
		return combos != null ? combos.objetivos() : List.of();
	}

	public List<CidadeFederadaDTO> getCidades() {
		return combos != null ? combos.cidades() : List.of();
	}

	public List<RodoviaFederadaDTO> getRodovias() {
		return combos != null ? combos.rodovias() : List.of();
	}

	public List<OpcaoDTO> getSentidos() {
		return combos != null ? combos.sentidos() : List.of();
	}

	/** Tipos dependentes do objetivo escolhido. */
	public List<TipoFederadoDTO> getTipos() {
		// Without an objetivo no tipo is offered, matching the reset done in handleSelectObjetivo.
		if (combos == null || form.getIdObjetivo() == null) {
			return List.of();
		}
		return combos.tipos().stream()
				.filter(tipo -> form.getIdObjetivo().equals(tipo.idObjetivo()))
				.toList();
	}

	public boolean isIndisponivel() {
		return indisponivel;
	}

	public List<TipoArquivoFederadoDTO> getAnexosTipo() {
		return anexosTipo;
	}

	public FaixaDominioFederadaForm getForm() {
		return form;
	}

	public void setForm(FaixaDominioFederadaForm form) {
		this.form = form;
	}
}
