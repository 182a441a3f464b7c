package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaReferencia;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloMinuta;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.ModeloMinutaDAO;
import br.com.galmetec.gesconsys.business.helper.CriarMinutaHelper;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly=true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {
	private Logger logger = LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);
	@Autowired private CoreService coreService;
	@Autowired private CorrespondenciaDAO correspondenciaDAO;
	@Autowired private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;
	@Autowired private ModeloMinutaDAO modeloMinutaDAO;
	@Autowired private CriarMinutaHelper criarMinutaHelper;

	@Override
	@Transactional
	public ModeloMinuta saveModeloMinuta(ModeloMinuta modelo, Integer idUsuario, File arquivo, String nomeArquivo) {
		if (modelo == null)
			throw new BusinessException("Modelo de minuta não informado.");

		// A new model needs a file. An existing model can be saved without one and keeps its
		// current file and extension.
		if (arquivo == null && modelo.getId() == null)
			throw new BusinessException("Selecione o arquivo .docx do modelo.");

		// Read before setExtensao() overwrites it, so the file stored under the previous extension
		// can be found and removed after the new one is copied.
		String extensaoAnterior = modelo.getExtensao();
		if (arquivo != null) {
			if (!arquivo.exists() || arquivo.length() == 0L)
				throw new BusinessException("O arquivo do modelo está vazio. Selecione o arquivo novamente.");

			// A null name yields an empty extension and is rejected below, so nome is never null
			// past this check.
			String extensao = nomeArquivo == null ? "" : FilenameUtils.getExtension(nomeArquivo).toLowerCase();
			if (!"docx".equals(extensao))
				throw new BusinessException("O modelo deve ser um arquivo Word .docx.");

			String nome = nomeArquivo;
			// Keeps the stored name within 80 characters, extension included. For "docx" the base
			// name is cut to 80 - 4 - 1 = 75 characters, plus ".docx", giving 80.
			if (nome.length() > 80)
				nome = FilenameUtils.getBaseName(nome).substring(0, 80 - extensao.length() - 1) + "." + extensao;

			modelo.setNome(nome);
			modelo.setExtensao(extensao);
		}

		// The repository file is named after the record id, so the record is saved before the file
		// is copied. A new model has no id until this call.
		ModeloMinuta salvo = saveModeloMinuta(modelo, idUsuario);

		if (arquivo != null) {
			File destino = new File(getPathModeloMinuta(salvo.getIdEmpresa(), salvo.getId(), salvo.getExtensao()));
			try {
				File outputDir = destino.getParentFile();
				// mkdirs() also returns false when another request creates the same directory at
				// the same moment, so existence is checked again before treating it as a failure.
				if (!outputDir.exists() && !outputDir.mkdirs() && !outputDir.exists())
					throw new IOException(String.format("Diretório '%s' não existe ou está inacessível.", outputDir));

				Files.copy(arquivo.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);

				logger.debug("{} bytes copiados no upload, arquivo '{}'.", destino.length(), destino.getAbsolutePath());
			} catch (IOException ioExc) {
				logger.error("Erro copiando o arquivo do modelo de minuta", ioExc);
				throw new BusinessException("Não foi possível gravar o arquivo do modelo no repositório. O modelo não foi salvo.");
			}

			// The old file is removed only after the new copy succeeded. With the same extension,
			// REPLACE_EXISTING has already overwritten it at the same path.
			if (extensaoAnterior != null && !extensaoAnterior.equalsIgnoreCase(salvo.getExtensao()))
				apagarArquivoModeloMinuta(salvo.getIdEmpresa(), salvo.getId(), extensaoAnterior);
		}

		// Reloads the saved state from the database before returning it.
		modeloMinutaDAO.refresh(salvo);
		return salvo;
	}

	/**
	 * Layout is <repo of the company>/<module sigla>/MIN/<id>.<ext>. For example, model 12 with
	 * "docx" ends in ".../MIN/12.docx".
	 */
	private String getPathModeloMinuta(Integer idEmpresa, Integer idModelo, String extensao) {
		StringBuilder path = new StringBuilder();

		path.append(coreService.getRepoPath(idEmpresa)).append(File.separator);
		path.append(TipoModulo.CORRESPONDENCIAS.getSigla()).append(File.separator);
		path.append("MIN").append(File.separator);
		path.append(idModelo).append(".").append(extensao);

		return path.toString();
	}

	/**
	 * File removal is best effort. Failures are only logged so they never undo the database change
	 * that came before.
	 */
	private void apagarArquivoModeloMinuta(Integer idEmpresa, Integer idModelo, String extensao) {
		try {
			Files.deleteIfExists(Paths.get(getPathModeloMinuta(idEmpresa, idModelo, extensao)));
		} catch (IOException | RuntimeException exc) {
			logger.warn("Não foi possível remover o arquivo do modelo de minuta {} ({}).", idModelo, extensao, exc);
		}
	}

	@Override
	public ModeloMinuta getModeloById(Integer idModelo) {
		if (idModelo == null)
			throw new BusinessException("Identificador do modelo não informado.");

		return modeloMinutaDAO.getReferenceById(idModelo);
	}

	@Override
	@Transactional
	public Boolean deleteModeloMinuta(Integer idModelo) {
		ModeloMinuta modelo = getModeloById(idModelo);
		if (modelo == null)
			throw new BusinessException("Modelo de minuta não encontrado.");

		// Deletion is refused while any correspondence still points to this model.
		if (coreService.getCountTable("correspondencia", "oid_modelo_minuta", idModelo).intValue() > 0)
			throw new BusinessException("O modelo de minuta selecionado possui relação com correspondências, impossível prosseguir.");

		// Read before the delete, because the file path is built from these values.
		Integer idEmpresa = modelo.getIdEmpresa();
		String extensao = modelo.getExtensao();

		try {
			modeloMinutaDAO.delete(modelo);
			// Flushing runs the delete now, so constraint errors surface here as
			// DataAccessException. The file is then removed only after the database delete went
			// through.
			modeloMinutaDAO.flush();
		} catch (DataAccessException daoExc) {
			// DAO failures reach the caller as BusinessException carrying the DAO message.
			throw new BusinessException(daoExc.getMessage());
		}

		if (extensao != null)
			apagarArquivoModeloMinuta(idEmpresa, idModelo, extensao);

		return true;
	}

	@Override
	@Transactional
	public CorrespondenciaAnexo executeGerarMinuta(Integer idEmpresa, Integer idCorrespondencia, Integer idModelo, Integer idUsuario)
				throws FileNotFoundException, IOException {
		// Obtem informações
		ModeloMinuta modelo = getModeloById(idModelo);
		if (modelo == null)
			throw new BusinessException("Modelo de minuta não encontrado.");

		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
		if (corresp == null)
			throw new BusinessException("Correspondência não foi encontrada.");

		String origemPath = getPathModeloMinuta(idEmpresa, modelo.getId(), modelo.getExtensao());
		File modeloFile = new File(origemPath.toString());
		if (!modeloFile.exists())
			throw new BusinessException(String.format("Modelo de minuta '%s' não foi encontrado no repositório.", modelo.getDescricao()));

		// The sequence is taken before generation so the attachment and the correspondence record
		// both use it.
		Integer seqAnexo = getSequenciaAnexo(corresp.getId().getIdCorrespondencia(), corresp.getId().getIdEmpresa(), TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA, corresp.getIdUsuarioResposta());

		StringBuilder destinoPath = new StringBuilder();
		// The working copy goes to the system temp directory. For correspondence 42 it is
		// "Minuta-<sigla>-42.docx".
		destinoPath.append(System.getProperty("java.io.tmpdir")).append(File.separator);
		destinoPath.append("Minuta-").append(corresp.getEmpresa().getSigla()).append("-").append(String.format("%d", idCorrespondencia)).append(".docx");

		// One timestamp is passed to the helper and stored on the correspondence, so the document
		// and the record carry the same value.
		LocalDateTime datHorMinuta = LocalDateTime.now();
		// Executa a geração do documento de saída
		if (criarMinutaHelper.execute(modelo, corresp, datHorMinuta, origemPath.toString(), destinoPath.toString())) {
			// Cria o anexo
			CorrespondenciaAnexo anexo = new CorrespondenciaAnexo();
			anexo.getId().setIdEmpresa(idEmpresa);
			anexo.getId().setIdCorrespondencia(idCorrespondencia);
			anexo.getId().setSequencia(seqAnexo);
			anexo.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode());
			anexo.setIdResponsavel(corresp.getIdUsuarioResposta());
			anexo.setDatHorCadastro(LocalDateTime.now());
			anexo.setIdUsuarioIns(idUsuario);
			// registra anexo
			File docxFile = new File(destinoPath.toString());
			// The stream is closed when this block ends, so registraUploadAnexo must read it fully
			// before returning.
			try (FileInputStream istream = new FileInputStream(docxFile)) {
				UploadedFileInfo fileInfo = new UploadedFileInfo(
						String.format("Minuta-ID-%d.docx", anexo.getId().getIdCorrespondencia()),
						"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
						docxFile.length(), 
						istream);
				registraUploadAnexo(anexo, fileInfo, corresp.getIdArea(), idUsuario);
			}
			// Atualiza a correspondencia
			try {
				corresp.setIdModeloMinuta(idModelo);
				corresp.setSeqAnexoMinuta(seqAnexo);
				corresp.setDatHorMinuta(datHorMinuta);
				correspondenciaDAO.updateGeracaoMinuta(
						corresp.getId().getIdEmpresa(),
						corresp.getId().getIdCorrespondencia(),
						corresp.getDatHorMinuta(),
						corresp.getSeqAnexoMinuta());

				return anexo;
			} catch (DataAccessException daoExc) {
				throw new BusinessException(daoExc.getMessage());
			}
		}

		// Reached only when the helper reports that generation failed.
		throw new BusinessException("Impossível gerar a minuta, ocorreram erros.");
	}

	@Override
	@Transactional
	public Integer updateAnexoResponsavel(Integer idCorrespondencia, Integer idEmpresa) {
		if (idEmpresa == null)
			throw new BusinessException("Empresa não informada.");
		if (idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");
			
		return correspondenciaDAO.updateAnexoResponsavel(idCorrespondencia, idEmpresa);
	}

	@Override
	@Transactional
	public Integer updatePleito(Integer idCorrespondencia, Integer idEmpresa) {
		if (idEmpresa == null)
			throw new BusinessException("Empresa não informada.");
		if (idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");
			
		return correspondenciaDAO.updatePleito(idCorrespondencia, idEmpresa);
	}

	@Override
	@Transactional
	public Integer updateProcessoInterno(Integer idEmpresa, Integer idCorrespondencia, Integer idProcessoInterno, String processoInterno) {
		if (idEmpresa == null)
			throw new BusinessException("Empresa não informada.");
		if (idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");
			
		return correspondenciaDAO.updateProcessoInterno(idEmpresa, idCorrespondencia, idProcessoInterno, processoInterno);
	}

	/**
	 * The DAO takes seqAnexo before status, so keep that argument order when changing this call.
	 */
	@Transactional
	public Integer updateStatusMinuta(Integer idCorrespondencia, Integer idEmpresa, Integer status, Integer seqAnexo) {
		if (idEmpresa == null)
			throw new BusinessException("Empresa não informada.");
		if (idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");
		if (status == null)
			throw new BusinessException("Status da minuta não informado.");

		return correspondenciaDAO.updateStatusMinuta(idCorrespondencia, idEmpresa, seqAnexo, status);
	}

	@Override
	@Transactional
	public Integer saveAssinatura(AssinaturaDigital assinatura, Correspondencia correspondencia, Integer idUsuario) {
		// Validações básicas
		if (assinatura == null)
			throw new BusinessException("Assinatura digital não informada.");

		if (correspondencia == null)
			throw new BusinessException("Identificador da correspondência não informado.");

		if (idUsuario == null)
			throw new BusinessException("Identificador do usuário não informado.");

		// Carrega correspondência do DB
		Correspondencia correspDB = getCorrespondenciaById(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());

		// Cria histórico no documento 
		criarHistorico(correspDB.getId().getIdEmpresa(), correspDB.getId().getIdCorrespondencia(), "Minuta Assinada digitalmente", null, idUsuario);

		// Obtém IDs dos destinatários padrão para envio do e-mail
		List<Integer> usuariosEnvio = getIdsDefaultDestinatarios(correspDB, correspDB.getIdAreaResposta(), correspDB.getIdUsuarioResposta(), correspDB.getIdResponsavelArea());

		// Se a workflow for configurada para tipo de evento INCLUSÃO DE MINUTA ASSINADA envia o e-mail
		String workflowAndamentoRecebidas = (String) coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
		String workflowAndamentoEnviadas = (String) coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);
		// Mail is sent only when the workflow setting for the class of the correspondence lists
		// INCLUSAO_MINUTA_ASSINADA. "COE" uses the sent-items setting and "COR" the received-items
		// setting.
		boolean workflowEnviadas = workflowAndamentoEnviadas != null && workflowAndamentoEnviadas.contains("INCLUSAO_MINUTA_ASSINADA") && correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
		boolean workflowRecebidas = workflowAndamentoRecebidas != null && workflowAndamentoRecebidas.contains("INCLUSAO_MINUTA_ASSINADA") && correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
		// O e-mail é gerado sem uso do cache
		boolean useCacheMail = true;
		if (workflowRecebidas || workflowEnviadas) {
			useCacheMail = false;
			generateMail(correspDB, usuariosEnvio, idUsuario, "Minuta assinada digitalmente", null, useCacheMail, "INCLUSAO_MINUTA_ASSINADA");
		}

		// Callers always receive null.
		return null;
	}

	@Override
	public CorrespondenciaAnexo getAnexoCorrespondenciaByAssinatura(Integer idAssinatura, Integer idEmpresa) {
		if (idAssinatura == null)
			throw new BusinessException("Identificador da assinatura não foi informado.");
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não foi informado.");
			
		return correspondenciaAnexoDAO.getAnexoByAssinatura(idAssinatura, idEmpresa);
	}

	@Override
	public Correspondencia getCorrespondenciaByLicenca(Integer idLicenca) {
		if (idLicenca == null)
			throw new BusinessException("Identificador da licença não informado.");
		
		return correspondenciaDAO.getByLicenca(idLicenca);
	}

	@Override
	public List<CorrespondenciaReferencia> findReferenciasByCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (idCorrespondencia == null)
			throw new BusinessException("Identificador da correspondência não informado.");

		return correspondenciaDAO.findReferenciasByCorrespondencia(idEmpresa, idCorrespondencia);
	}

	@Override
	public List<CorrespondenciaReferencia> findReferenciasCruzadas(Integer idEmpresa, Integer idCorrespondencia) {
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (idCorrespondencia == null)
			throw new BusinessException("Identificador da correspondência não informado.");

		return correspondenciaDAO.findReferenciasCruzadas(idEmpresa, idCorrespondencia);
	}

	@Override
	@Transactional
	public Boolean associarCorrespondencia(Integer idEmpresa, Integer idCorrespondencia, Correspondencia referencia, Integer idUsuario) throws BusinessException {
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if (idCorrespondencia == null)
			throw new BusinessException("Identificador da correspondência não informado.");

		Correspondencia correspDB = getCorrespondenciaById(idCorrespondencia, idEmpresa);
		if (correspDB == null)
			throw new BusinessException("Correspondência informada não foi encontrada.");

		// References can be added only to correspondences that are still open.
		if (correspDB.getStatus().equals(TipoStatusCorrespondencia.ENCERRADO.getCode()) || correspDB.getStatus().equals(TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode()))
			throw new BusinessException("Correspondência não se encontra em aberto.");

		if (referencia == null)
			throw new BusinessException("Correspondência à associar não informada.");

		// Compares the full composite ids (company and correspondence).
		if (correspDB.getId().equals(referencia.getId()))
			throw new BusinessException("Não é permitido associar a mesma correspondência à seu ID.");
		
		// Itera recursivamente os filhos do elemento não permitindo associar a um ID que já tem associação (folha)
		CorrespondenciaReferencia refItemFilho = internalIterateChildRefs(idEmpresa, idCorrespondencia, referencia.getId().getIdCorrespondencia());
		if (refItemFilho != null)
			throw new BusinessException(String.format("ID '%d' já está associado com outro item na árvore ('ID %s').", 
					referencia.getId().getIdCorrespondencia(), refItemFilho.getIdCorrespReferencia()));

		// Itera recursivamente os pais do elemento não permitindo associar a um ID que já esta associado
		CorrespondenciaReferencia refItemPai = internalIterateParentRefs(idEmpresa, idCorrespondencia , referencia.getId().getIdCorrespondencia());
		if (refItemPai != null)
			throw new BusinessException(String.format("ID '%d' já está associado com outro item na árvore ('ID %s').", 
							referencia.getId().getIdCorrespondencia(), refItemPai.getIdCorrespReferencia()));

		// Associa a referência
		CorrespondenciaReferencia refCorresp = new CorrespondenciaReferencia();
		refCorresp.getId().setIdEmpresa(idEmpresa);
		refCorresp.getId().setIdCorrespondencia(idCorrespondencia);
		refCorresp.setIdCorrespReferencia(referencia.getId().getIdCorrespondencia());
		refCorresp.setReferencia(referencia);
		correspondenciaDAO.saveReferencia(refCorresp, idUsuario);

		return true;
	}

	/**
	 * Walks down the references starting at idCorrespRef. It returns the first link that points
	 * back to idCorrespRef or to idCorrespondencia, since adding the new link would close a loop.
	 * It runs one query per visited node and ends only because the saved links contain no cycle.
	 */
	private CorrespondenciaReferencia internalIterateChildRefs(Integer idEmpresa, Integer idCorrespondencia, Integer idCorrespRef) {
		List<CorrespondenciaReferencia> refsItem = correspondenciaDAO.findReferenciasByCorrespondencia(idEmpresa, idCorrespRef);
		for (CorrespondenciaReferencia refItem : refsItem) {
			Integer idRefCrp = refItem.getIdCorrespReferencia();
			if (idRefCrp.equals(idCorrespRef) || idRefCrp.equals(idCorrespondencia))
				return refItem;

			CorrespondenciaReferencia childFound = internalIterateChildRefs(idEmpresa, idCorrespondencia, idRefCrp);
			if (childFound != null)
				return childFound;
		}

		return null;
	}

	/**
	 * Same walk upwards: follows the correspondences that reference idCorrespRef and stops at the
	 * first one that is idCorrespRef itself or idCorrespondencia.
	 */
	private CorrespondenciaReferencia internalIterateParentRefs(Integer idEmpresa, Integer idCorrespondencia, Integer idCorrespRef) {
		List<CorrespondenciaReferencia> refsItem = correspondenciaDAO.findReferenciasByCorrespReferencia(idEmpresa, idCorrespRef);
		for (CorrespondenciaReferencia refItem : refsItem) {
			Integer idRefCrp = refItem.getId().getIdCorrespondencia();
			if (idRefCrp.equals(idCorrespRef) || idRefCrp.equals(idCorrespondencia))
				return refItem;

			CorrespondenciaReferencia childFound = internalIterateParentRefs(idEmpresa, idCorrespondencia, idRefCrp);
			if (childFound != null)
				return childFound;
		}

		return null;
	}

	private CorrespondenciaReferencia getReferenciaById(Integer idCorrespondencia, Integer idEmpresa, Integer sequencia) {
		if (idCorrespondencia == null)
			throw new BusinessException("Identificador da correspondência não foi encontrado.");
		if (idEmpresa == null)
			throw new BusinessException("Identificador da empresa não foi encontrado.");
		if (sequencia == null)
			throw new BusinessException("Sequência não foi encontrada.");

		return correspondenciaDAO.getReferenciaById(idCorrespondencia, idEmpresa, sequencia);
	}

	@Override
	@Transactional
	public void deleteReferencia(Integer idCorrespondencia, Integer idEmpresa, Integer sequencia) throws BusinessException {
		CorrespondenciaReferencia referencia = getReferenciaById(idCorrespondencia, idEmpresa, sequencia);
		if (referencia == null)
			throw new BusinessException("Referencia para exclusão não foi encontrada.");

		try {
			correspondenciaDAO.deleteReferencia(referencia);
		} catch (DataAccessException daoExc) {
			// DAO failures reach the caller as BusinessException carrying the DAO message.
			throw new BusinessException(daoExc.getMessage());
		}
	}
}
