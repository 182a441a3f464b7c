/*
 * Keeps documents (anexos) for each company: file bytes go to disk, and metadata, extracted text,
 * permissions, themes and history go to the database through the DAOs. Every create overload
 * funnels into internalCreateAnexo, which validates the input, derives the version and a
 * name-based UUID, saves the rows and then writes the file with storeFile (plus a thumbnail for
 * images). Reads turn a UUID into an Anexo and build the disk path with
 * extractPath/internalExtractPath, so create, read, replace and delete must agree on that path
 * layout. Batch jobs (generateUuid, postFillFiles, deleteAnexos, updateStatusToRemoval) migrate,
 * import or purge files in capped chunks per call. The remaining methods cover hierarchies,
 * dynamic forms, image rotation and the notification email.
 */
package br.com.galmetec.gesconsys.ged.business;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.ged.AnexoConteudo;
import br.com.galmetec.gesconsys.beans.ged.AnexoIdVO;
import br.com.galmetec.gesconsys.beans.ged.AnexoPermissao;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.beans.AnexoHierarquia;
import br.com.galmetec.gesconsys.ged.beans.AnexoHistorico;
import br.com.galmetec.gesconsys.ged.beans.AnexoTema;
import br.com.galmetec.gesconsys.ged.beans.FormDinamico;
import br.com.galmetec.gesconsys.ged.beans.FormDinamicoItem;
import br.com.galmetec.gesconsys.ged.beans.TipoStatusGed;
import br.com.galmetec.gesconsys.ged.dao.AnexoConteudoDAO;
import br.com.galmetec.gesconsys.ged.dao.AnexoDAO;
import br.com.galmetec.gesconsys.ged.dao.AnexoHierarquiaDAO;
import br.com.galmetec.gesconsys.ged.dao.AnexoHistoricoDAO;
import br.com.galmetec.gesconsys.ged.dao.AnexoPermissaoDAO;
import br.com.galmetec.gesconsys.ged.dao.FormDinamicoDAO;
import br.com.galmetec.gesconsys.ged.dao.FormDinamicoItemDAO;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;
import br.com.galmetec.gesconsys.utils.UUIDGenerator;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import br.com.lanlarex.gesconsys.util.ImageStamper;

import jakarta.persistence.EntityNotFoundException;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DatabindException;
import tools.jackson.databind.json.JsonMapper;

@Service
@Transactional(readOnly = true)
public class GedServiceImpl implements GedService {
	private static Logger logger = LoggerFactory.getLogger(GedServiceImpl.class); 
	
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private SegurancaService segurancaService;
	/**
	 * These five collaborators are static and are assigned in the constructor, so the static
	 * helpers (internalCreateAnexo, criarHistorico, storeFile, the static extractPath) can reach
	 * them. Each new instance reassigns them for the whole class.
	 */
	private static CoreService coreService;
	private static AnexoDAO anexoDAO;
	private static AnexoConteudoDAO anexoConteudoDAO;
	private static AnexoHistoricoDAO anexoHistoricoDAO;
	private static AnexoPermissaoDAO anexoPermissaoDAO;
	@Autowired
	private AnexoHierarquiaDAO anexoHierarquiaDAO;
	@Autowired
	private FormDinamicoDAO formDinamicoDAO;
	@Autowired
	private FormDinamicoItemDAO formDinamicoItemDAO;
	
	/**
	 * Constructor injection fills the static fields above; the field-injected DAOs and services
	 * are set separately by Spring.
	 */
	public GedServiceImpl(CoreService coreService, 
			AnexoDAO anexoDAO,
			AnexoConteudoDAO anexoConteudoDAO,
			AnexoHistoricoDAO anexoHistoricoDAO,
			AnexoPermissaoDAO anexoPermissaoDAO) {
		GedServiceImpl.coreService = coreService;
		GedServiceImpl.anexoDAO = anexoDAO;
		GedServiceImpl.anexoConteudoDAO = anexoConteudoDAO;
		GedServiceImpl.anexoHistoricoDAO = anexoHistoricoDAO;
		GedServiceImpl.anexoPermissaoDAO = anexoPermissaoDAO;
	}

	@Override
	public List<Anexo> fullSearch(Integer idEmpresa, String searchTxt, LocalDate dataInicial, LocalDate dataFinal, 
			String modulo, Integer fetchHits, List<Integer> areas) {
		// Turns the optional day range into an inclusive timestamp range: dataInicial becomes
		// 00:00 of that day and dataFinal becomes LocalTime.MAX (23:59:59.999999999) of that day,
		// so a one-day range D..D covers the whole day. A null bound stays null and is passed to
		// the DAO as an open end.
		LocalDateTime datHorInicial=null, datHorFinal=null;
		if (dataInicial != null) {
			datHorInicial = dataInicial.atStartOfDay();
		}
		if (dataFinal != null) {
			datHorFinal = LocalDateTime.of(dataFinal, LocalTime.MAX);
		}
		ArrayList<Anexo> anexos = new ArrayList<>();
		List<AnexoConteudo> conteudos = anexoConteudoDAO.fullText(idEmpresa, searchTxt, datHorInicial, 
				datHorFinal, modulo, fetchHits, areas);
		// Content rows whose Anexo link is null are dropped, so the result can be shorter than
		// fetchHits and follows the DAO's hit order.
		for (AnexoConteudo conteudo : conteudos) {
			if (conteudo.getAnexo() == null) {
				continue;
			}
			anexos.add(conteudo.getAnexo());
		}
		return anexos;
	}

	/**
	 * Shared creation path for every createAnexo overload; synchronized static, so all creations
	 * in the JVM run one at a time on the class lock. Order: validate, fill metadata, truncate
	 * long names, take the next id for the UUID, compute the version, save the Anexo, save the
	 * empty content row and the initial permission, repoint the parent to the new version, then
	 * write the file, add the history entry and make a thumbnail. A BusinessException thrown after
	 * the saves rolls back the caller's transaction.
	 */
	private synchronized static Anexo internalCreateAnexo(Integer idEmpresa, String modulo, String moduloItem, String descricao, 
			String fileName, String contentType, Long fileSize,
			String hierarquia, String categoria, Integer idArea, InputStream inputStream,
			Integer idUsuario, LocalDateTime datHorUpload, Integer idAnexoPai, Integer tipoVersao, 
			CoreService coreService, String observacao)
			throws UnsupportedEncodingException, BusinessException {
		if (fileName == null || fileName.isEmpty()) {
			throw new BusinessException("Nome do arquivo não foi informado.");
		}
		if (modulo == null || modulo.isEmpty()) {
			throw new BusinessException("Módulo não foi informado.");
		}
		if (moduloItem == null || moduloItem.isEmpty()) {
			throw new BusinessException("Item do módulo não foi informado.");
		}
		// A missing content type only logs; the null or empty value is stored as the Anexo type.
		if (contentType == null || contentType.isEmpty()) {
			logger.debug("Content=Type não informado...");
		}
		Anexo anexo = new Anexo();
		anexo.getId().setIdEmpresa(idEmpresa);
		if (observacao != null) {
			anexo.setObservacao(observacao);
		}
		anexo.setModulo(modulo);
		anexo.setItemModulo(moduloItem);
		anexo.setIdArea(idArea);
		anexo.setNome(fileName);
		// Descrição
		if (descricao != null && !descricao.isEmpty()) {
			anexo.setDescricao(descricao);
		} else {
			anexo.setDescricao(fileName);
		}
		anexo.setCategoria(categoria);
		anexo.setHierarquia(hierarquia);

		// The extension is lowercased from the original name. Names over 150 chars are cut to 145
		// chars plus "." plus extension, so a 200-char "...pdf" name becomes 149 chars.
		// Descriptions are cut to exactly 150 with no suffix.
		String extensao = FilenameUtils.getExtension(fileName).toLowerCase();
		if (anexo.getNome().length() > 150) {
			anexo.setNome( anexo.getNome().substring(0, 145) + "." + extensao );
		}
		if (anexo.getDescricao().length() > 150) {
			anexo.setDescricao( anexo.getDescricao().substring(0, 150) );
		}
		anexo.setExtensao(extensao);
		anexo.setTipo(contentType);
		anexo.setTamanho(fileSize.intValue());
		anexo.setDatHorUpload(datHorUpload);
		
		// The UUID is derived from the id returned by getNextId and from whatever version the new
		// Anexo holds at this point, since setVersao runs further down; createUUID treats a null
		// version as "0.0". The stored id is read back from the saved entity afterwards.
		Integer idAnexo = anexoDAO.getNextId(idEmpresa);
		anexo.setUuid( createUUID(idEmpresa, idAnexo, anexo.getNome(), anexo.getVersao()).toString() );
		// With no base path and no file name, internalExtractPath returns the existing repoPath
		// or, if that is empty, the relative folder module/yyyy/MM/dd from datHorUpload. This
		// relative part is what gets persisted.
		anexo.setRepoPath(extractPath(anexo, false, false, null, coreService));
		anexo.setIdProprietario(idUsuario);

		// Versions are "major.minor" strings that default to "1.0". With a parent and tipoVersao
		// 1, a parent at "2.3" gives "2.4"; with tipoVersao 2 it gives "3.0". Any other
		// tipoVersao, a parent not found, or a parent without a version keeps "1.0", but
		// idAnexoPai is still recorded.
		String nroVersao = "1.0";
		Anexo anexoPai = null;
		if (tipoVersao != null && idAnexoPai != null) {
			anexo.setIdAnexoPai(idAnexoPai);
			anexoPai = anexoDAO.getById(idEmpresa, idAnexoPai);
			if (anexoPai != null) {
				String versaoTxt = anexoPai.getVersao();
				if ( versaoTxt != null ) {
					String[] versaoMeta = versaoTxt.split("[.]");
					// Minor version
					if ( tipoVersao.equals(1) ) {
						Integer valorAnterior = Integer.valueOf( versaoMeta[1] );
						Integer calc = valorAnterior + 1;
						nroVersao = versaoMeta[0] + "." + calc.toString();
					}
					// Major version
					else if ( tipoVersao.equals(2) ) {
						Integer valorAnterior = Integer.valueOf( versaoMeta[0] );
						Integer calc = valorAnterior + 1;
						nroVersao = calc.toString() + ".0";
					}
				}
			}
		}
		anexo.setVersao(nroVersao);

		// Salva os metadados do anexo
		anexo = anexoDAO.saveAnexo(anexo);
		// Obtem ID gerado
		idAnexo = anexo.getId().getIdAnexo();
		
		// The content row starts empty with the same composite key (company, anexo);
		// updateMetadata later fills in the text, metadata and themes.
		AnexoConteudo conteudo = new AnexoConteudo();
		conteudo.getId().setIdEmpresa( anexo.getId().getIdEmpresa() );
		conteudo.getId().setIdAnexo( anexo.getId().getIdAnexo() );
		anexoConteudoDAO.saveAnexoConteudo(conteudo).setAnexo(anexo);

		// The first permission row grants the upload area; when no user id is given, the
		// insert-user column falls back to 1.
		AnexoPermissao permissao = new AnexoPermissao();
		permissao.getId().setIdEmpresa( anexo.getId().getIdEmpresa() );
		permissao.getId().setIdAnexo( anexo.getId().getIdAnexo() );
		permissao.setIdArea(idArea);
		permissao.setIdUsuarioIns(idUsuario != null ? idUsuario : 1);
		anexoPermissaoDAO.saveAnexoPermissao(permissao);

		// The parent's idVersaoAtual now points at the new row, so following the chain from an old
		// version leads to the newest one.
		if (anexoPai != null) {
			anexoPai.setIdVersaoAtual(idAnexo);
			anexoDAO.saveAnexo(anexoPai);
		}
		// A null stream creates only the database rows, with no file, history or thumbnail.
		// IOExceptions are logged and rethrown as BusinessException.
		try {
			if (inputStream != null) {
				String repoDirPath = extractPath(anexo, false, true, null, coreService);
				String filePath = storeFile(anexo, inputStream, repoDirPath);
				if (filePath == null || filePath.isEmpty()) {
					throw new BusinessException("Não foi possível armazenar o anexo em disco. Verifique os logs.");
				}
				criarHistorico(idEmpresa, idAnexo, null, "Inclusão do anexo", idUsuario);
				// Thumbnail creation returns null when the image can't be read; that result is
				// ignored and creation still succeeds.
				if (anexo.isUploadImage()) {
					createThumbnail(filePath);
				}
			}
		} catch (FileNotFoundException fnfExc) {
			logger.error("fnfExc", fnfExc);
			throw new BusinessException(fnfExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			throw new BusinessException(ioExc);
		}
		return anexo;
	}
	
	/**
	 * Armazena um arquivo em disco (depósito de documentos)
	 * @param anexo
	 * @param istream Stream de entrada
	 * @param repoDirPath path destino (repositorio)
	 * @return o caminho do arquivo gravado, ou null se o path destino não foi informado
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static String storeFile(Anexo anexo, InputStream istream, String repoDirPath) throws FileNotFoundException, IOException {
		// Creates the target folder tree when it is missing and writes the bytes as
		// <uuid>.<extension>. For example, folder /r/LAB/x, UUID U and extension pdf give
		// /r/LAB/x/U.pdf. An existing file with that name is overwritten. Files.copy reads the
		// stream to its end but leaves closing it to the caller.
		if (repoDirPath == null || repoDirPath.isEmpty()) {
			return null;
		}
		File fileDirPath = new File(repoDirPath);
		if ( !fileDirPath.exists() ) {
			if ( !fileDirPath.mkdirs() ) {
				throw new java.io.FileNotFoundException("Não foi possível criar os diretórios auxiliares para o repositório.");
			}
		}
		// Neste ponto o diretório deve existir...
		if ( !fileDirPath.exists() ) {
			throw new java.io.FileNotFoundException("Não foi possível encontrar os diretórios auxiliares do repositório.");
		}
		
		Path filePath = Path.of(fileDirPath.getAbsolutePath(), anexo.getUuid() + "." + anexo.getExtensao());
		Files.copy(istream, filePath, StandardCopyOption.REPLACE_EXISTING);
		
		return filePath.toString();
	}

	/**
	 * Multipart upload with no parent, version type, category or observation, so the new row is
	 * always version "1.0". The IOException from getInputStream is wrapped in a BusinessException.
	 */
	@Override
	@Transactional
	public Anexo createAnexo(Integer idEmpresa, String modulo, String moduloItem, String descricao,
			String hierarquia, Integer idArea, MultipartFile file, Integer idUsuario, LocalDateTime datHorUpload)
			throws BusinessException {
		try {
			Integer tipoRevisao = null;
			Integer idAnexoPai = null;
			String categoria = null;
			
			return internalCreateAnexo(idEmpresa, modulo, moduloItem, descricao, file.getOriginalFilename(), file.getContentType(),
					file.getSize(), hierarquia, categoria, idArea, file.getInputStream(), idUsuario, 
					datHorUpload, idAnexoPai, tipoRevisao, coreService, null);
		} catch (IOException ioExc) {
			logger.error("IOExc",ioExc);
			throw new BusinessException(ioExc);
		}
	}

	/**
	 * Overload that passes idAnexoPai and tipoVersao, so the upload can be chained as a minor or
	 * major version of an existing anexo. fileSize stays 0 when no file info is given.
	 */
	@Override
	@Transactional
	public Anexo createAnexo(Integer idEmpresa, String modulo, String moduloItem, String descricao,
			String hierarquia, String categoria, Integer idArea, UploadedFileInfo file, Integer idUsuario, 
			LocalDateTime datHorUpload, Integer idAnexoPai, Integer tipoVersao) throws BusinessException {
		try {
			Long fileSize = 0l;
			if ( file != null ) {
				fileSize = file.getSize();
			}
			return internalCreateAnexo(idEmpresa, modulo, moduloItem, descricao, file.getFileName(), 
					file.getContentType(), fileSize, 
					hierarquia, categoria, idArea, file.getInputStream(), idUsuario, 
					datHorUpload, idAnexoPai, tipoVersao, coreService, null);
		} catch (UnsupportedEncodingException uenExc) {
			logger.error("uenExc",uenExc);
			throw new BusinessException(uenExc.getMessage());
		}
	}

	/**
	 * Same as the previous overload, but it also stores the observation text on the new Anexo.
	 */
	@Override
	@Transactional
	public Anexo createAnexo(Integer idEmpresa, String modulo, String moduloItem, String descricao, String hierarquia, 
			String categoria, Integer idArea, UploadedFileInfo file, Integer idUsuario, LocalDateTime datHorUpload, 
			Integer idAnexoPai, Integer tipoVersao, String observacao) throws BusinessException {
		try {
			Long fileSize = 0l;
			if ( file != null ) {
				fileSize = file.getSize();
			}
			return internalCreateAnexo(idEmpresa, modulo, moduloItem, descricao, file.getFileName(), 
					file.getContentType(), fileSize, 
					hierarquia, categoria, idArea, file.getInputStream(), idUsuario, 
					datHorUpload, idAnexoPai, tipoVersao, coreService, observacao);
		} catch (UnsupportedEncodingException uenExc) {
			logger.error("uenExc",uenExc);
			throw new BusinessException(uenExc.getMessage());
		}
	}

	/**
	 * Raw-stream overload; the caller supplies the name, type and size, and remains the owner of
	 * the stream (it is not closed here).
	 */
	@Override
	@Transactional
	public Anexo createAnexo(Integer idEmpresa, String modulo, String moduloItem, String descricao,
			String hierarquia, Integer idArea, String fileName, String contentType, Long fileSize,
			InputStream inputStream, Integer idUsuario, LocalDateTime datHorUpload) throws BusinessException {
		try {
			Integer tipoRevisao = null;
			Integer idAnexoPai = null;
			String categoria = null;
			
			return internalCreateAnexo(idEmpresa, modulo, moduloItem, descricao, fileName, contentType, fileSize,
					hierarquia, categoria, idArea, inputStream, idUsuario, 
					datHorUpload, idAnexoPai, tipoRevisao, coreService, null);
		} catch (UnsupportedEncodingException uenExc) {
			logger.error("uenExc",uenExc);
			throw new BusinessException(uenExc.getMessage());
		}
	}

	/**
	 * Image upload pipeline. If a max width or height is given, the image is resized and written
	 * to a temp file, which replaces the upload stream. Stamp values, when present, are drawn on
	 * by ImageStamper into a second temp file. The last stream in that chain is handed to
	 * internalCreateAnexo and closed in the finally block. fileSize follows each replacement so
	 * the stored size matches the bytes written.
	 */
	@Override
	@Transactional
	public Anexo createAnexoImagem(Integer idEmpresa, String modulo, String moduloItem, String descricao, 
			String hierarquia, Integer idArea, MultipartFile file, Integer larguraMaxImg, Integer alturaMaxImg, 
			Integer idUsuario, LocalDateTime datHorUpload, Map<String, Object> stampValues) throws BusinessException {
		try {
			Integer tipoRevisao = null;
			Integer idAnexoPai = null;
			String categoria = null;
			
			InputStream istream = file.getInputStream();
			Long fileSize = file.getSize();
			String extensao = FilenameUtils.getExtension(file.getOriginalFilename()).toLowerCase();

			String tmpDir = System.getProperty("java.io.tmpdir");
			// Holds epoch seconds; together with a random UUID it keeps the temp file names
			// unique.
			long millisec = LocalDateTime.now().atZone(ZoneOffset.systemDefault()).toEpochSecond();
			if (larguraMaxImg != null || alturaMaxImg != null) {
				BufferedImage oldImg = ImageIO.read(istream);
				if (oldImg != null) {
					BufferedImage scaledImg = null;
					// Width wins when both limits are set; FIT_TO_WIDTH keeps the aspect ratio, so
					// a 4000x3000 image with larguraMaxImg 1000 becomes 1000x750.
					if ( larguraMaxImg != null ) {
						scaledImg = Scalr.resize(oldImg, Scalr.Mode.FIT_TO_WIDTH, larguraMaxImg);
					} else if ( alturaMaxImg != null ) {
						scaledImg = Scalr.resize(oldImg, Scalr.Mode.FIT_TO_HEIGHT, alturaMaxImg);
					}
					File outputFile = new File(tmpDir + File.separator + "img_scale-" + millisec + "-" + UUID.randomUUID() + "." + extensao);
					// The "jfif" extension is passed to ImageIO as the "jpeg" format name; every
					// other extension is used as the format name as it is.
					ImageIO.write(scaledImg, ( extensao.equals("jfif") ? "jpeg" : extensao ), outputFile);
					istream.close();
					istream = new FileInputStream(outputFile);
					fileSize = outputFile.length();
					logger.debug("Armazenando imagem '{}', compactada...", outputFile);
				} else {
					// ImageIO could not decode the upload: the raw bytes are copied to a temp file
					// named with "readerror" and that copy is stored unchanged. reset() rewinds
					// the stream that ImageIO.read consumed, and an IOException from it falls to
					// the outer catch.
					Path destFileName = Path.of(tmpDir, "imageIO-readerror-" + millisec + "-" + UUID.randomUUID() + "." + extensao);
					logger.error("userId:{} - Impossível ler a imagem '{}', transferindo para '{}'.",idUsuario, file.getOriginalFilename(), destFileName);
					istream.reset();

					Files.copy(istream, destFileName, StandardCopyOption.REPLACE_EXISTING);
					istream.close();
					istream = Files.newInputStream(destFileName);
				}
			}
			
			if (istream == null) {
				return null;
			}
			
			// When stamping returns null, the current stream and size are kept and the image is
			// stored without a stamp.
			if ( stampValues != null && stampValues.size() > 0 ) {
				ImageStamper stamper = new ImageStamper();
				ByteArrayOutputStream baos = stamper.execute(istream, extensao, stampValues);
				if ( baos != null ) {
					byte[] bytes = baos.toByteArray();
					
					File outputFile = new File(System.getProperty("java.io.tmpdir") + File.separator + "img_stamp-" + LocalDateTime.now().atZone(ZoneOffset.systemDefault()).toEpochSecond() + "-" + UUID.randomUUID() + "." + extensao);
					Files.write(outputFile.toPath(), bytes);
					
					fileSize = (long) bytes.length;
					istream.close();
					istream = new FileInputStream(outputFile);
					logger.debug("Armazenando imagem '{}', stamper...", outputFile);
				}
			}
			
			// The finally block closes whichever stream is current: the original upload, the
			// resized temp file or the stamped temp file.
			try {
				return internalCreateAnexo(idEmpresa, modulo, moduloItem, descricao, file.getOriginalFilename(), file.getContentType(),
						fileSize, hierarquia, categoria, idArea, istream, idUsuario, datHorUpload, idAnexoPai, tipoRevisao,
						coreService, null);
			} finally {
				istream.close();
			}
		} catch (IOException ioExc) {
			logger.error("IOExc",ioExc);
			throw new BusinessException(ioExc);
		}
	}

	@Override
	public String createScaledImage(String filePath, String repoPath, Integer width, String alternatePath) {
		File file = new File(filePath);
		if ( !file.exists() ) {
			return file.toString();
		}

		if (alternatePath == null || alternatePath.isEmpty()) {
			throw new BusinessException("Path alternativo/leitura não definido.");
		}

		String extensao = FilenameUtils.getExtension(filePath).toLowerCase();
		String baseFile = FilenameUtils.getName(filePath);
		try {
			BufferedImage img = ImageIO.read(file);
			if (width == 0) {
				width = 512;
			}
			BufferedImage scaledImg = Scalr.resize(img, Scalr.Mode.FIT_TO_WIDTH, width); 
			Path outputPath = Paths.get(alternatePath, repoPath, baseFile);
			File outputFile = outputPath.toFile();
			outputFile.mkdirs();
			ImageIO.write(scaledImg, extensao, outputFile);
			
			return outputFile.toString();
		} catch (IOException ioExc) {
			return null;
		}
	}

	/**
	 * Cria uma versão miniatura de uma imagem.
	 * @param filePath caminho do arquivo da imagem
	 * @return Se a operação foi bem sucedida, retorna o caminho do arquivo
	 */
	private static String createThumbnail(String filePath) {
		File file = new File(filePath);
		if ( !file.exists() ) {
			return file.toString();
		}
		String extensao = FilenameUtils.getExtension(filePath).toLowerCase();
		if ( extensao.equals("jfif") ) {
			extensao = "jpeg";
		}
		
		String baseFile = filePath.substring(0, filePath.length() - extensao.length() - 1);
		try {
			BufferedImage img = ImageIO.read(file);
			if ( img != null ) {
				BufferedImage scaledImg = Scalr.resize(img, Scalr.Mode.FIT_TO_WIDTH, 256); 
				File output = new File(baseFile + "-thumb." + extensao);
				
				ImageIO.write(scaledImg, extensao, output);
				return output.toString();
			} else {
				logger.debug("Arquivo '{}' não pode ser lido.", filePath);
				return null;
			}
		} catch (IOException ioExc) {
			return null;
		}
	}
	
	/**
	 * Mirrors the naming in createThumbnail. Returns true when the source file is gone, without
	 * touching any thumbnail; otherwise it returns the result of File.delete on the thumbnail,
	 * which is false when no thumbnail exists.
	 */
	private Boolean deleteThumbnail(String filePath) {
		File file = new File(filePath);
		if ( !file.exists() ) {
			return true;
		}
		
		String extensao = FilenameUtils.getExtension(filePath).toLowerCase();
		if ( extensao.equals("jfif") ) {
			extensao = "jpeg";
		}
		String baseFile = filePath.substring(0, filePath.length() - extensao.length() - 1);
		baseFile += "-thumb." + extensao;
		logger.debug("Deleting file.thumb = {}", baseFile);
		File output = new File(baseFile);
		return output.delete();
	}

	@Override
	public Anexo getAnexoById(Integer idEmpresa, Integer idAnexo) {
		return anexoDAO.getById(idEmpresa, idAnexo);
	}

	/**
	 * The DAO can signal a missing row with EntityNotFoundException; here that becomes null.
	 */
	@Override
	public AnexoConteudo getAnexoConteudoById(Integer idEmpresa, Integer idAnexo) {
		try {
			return anexoConteudoDAO.getById(idEmpresa, idAnexo);
		} catch (EntityNotFoundException enfExc) {
			return null;
		}
	}

	/**
	 * Deletes in order: permissions, thumbnail, file, themes, then the row. A file deletion error
	 * throws and rolls back the permission deletes. A file removed before a later failure cannot
	 * be restored.
	 */
	@Override
	@Transactional
	public Boolean removeAnexo(Integer idEmpresa, Integer idAnexo) throws BusinessException {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da Empresa não informado.");
		}
		if (idAnexo == null) {
			throw new BusinessException("Identificador do Anexo não informado.");
		}
		Anexo anexo = getAnexoById(idEmpresa, idAnexo);
		if (anexo == null) {
			throw new BusinessException("Anexo informado não foi encontrado.");
		}
		// Permissões
		List<AnexoPermissao> permissoes = findPermissoesAnexo(idEmpresa, idAnexo);
		for (AnexoPermissao perm : permissoes) {
			deleteAnexoPermissao(perm.getId().getIdEmpresa(), perm.getId().getIdAnexo(), perm.getId().getSequencia());
		}
		
		// Remove o arquivo do sistema de arquivos
		Path path = Paths.get( extractPath(anexo, true, true, null) );
		File file = path.toFile();
		// The thumbnail is removed before the main file and its boolean result is ignored, so a
		// missing thumbnail never blocks the removal.
		deleteThumbnail(path.toString());
		if ( file.exists() ) {
			logger.debug("Removendo arquivo '{}'", file.getAbsolutePath());
			try {
				Files.delete(path);
			} catch (IOException ioExc) {
				throw new BusinessException("Erro I/O:" + ioExc.getMessage(), ioExc);
			}
		}
		// Remove os temas cadastrados
		List<AnexoTema> temas = findTemasAnexo(idEmpresa, idAnexo);
		// Themes are deleted in bulk whenever the lookup returns a list, even an empty one.
		if ( temas != null ) {
			anexoDAO.deleteTemasByAnexo(idEmpresa, idAnexo);
		}
		anexoDAO.delete(anexo);
		return true;
	}

	@Override
	@Transactional
	public Boolean removeAnexo(Anexo anexo, String resourcePath) throws BusinessException {
		if (anexo == null) {
			throw new BusinessException("Anexo informado não foi encontrado.");
		}
		// A row in PRE_CARREGADO status has had no file stored by replaceStreamInfo yet, so only
		// its database row is removed; in every other status, including null, the file and
		// thumbnail are deleted first.
		if (anexo.getStatusGed() == null 
				|| !anexo.getStatusGed().equals(TipoStatusGed.PRE_CARREGADO.getCode())) {
			// Remove o arquivo do sistema de arquivos
			String anexoRepoPath = extractPath(anexo, true, true, null);
			deleteThumbnail(anexoRepoPath);
			deleteFileRepo(anexoRepoPath);
		}
		anexoDAO.delete(anexo);
		return true;
	}

	/**
	 * Migration job for rows whose UUID is still their numeric id, the form rawSaveAnexo assigns.
	 * Each such file <id>.<ext> is renamed to <uuid>.<ext>, and the new UUID plus the on-disk size
	 * are written back. Base paths come from each company's INFRA_PATH_GERAL value. Returns false
	 * only when the DAO finds nothing to process.
	 */
	@Override
	@Transactional
	public Boolean generateUuid() throws BusinessException {
		List<Empresa> empresas = coreService.findEmpresas("", null);
		HashSet<Integer> empresasId = new HashSet<>();
		HashMap<Integer, String> resourcePaths = new HashMap<>();
		for (Empresa empresa : empresas) {
			empresasId.add(empresa.getId());
			
			String resourcePath = (String) coreService.getRefValueByName(empresa.getId(), TipoRefCode.INFRA_PATH_GERAL);
			resourcePaths.put(empresa.getId(), resourcePath);
		}
		List<Anexo> anexos = anexoDAO.findAnexosGenerate();
		if ( anexos == null || anexos.isEmpty() ) {
			return false;
		}
		logger.debug("Anexos processar UUID: {}", anexos.size());
		ArrayList<Anexo> anexosProcesso = new ArrayList<>();
		List<Anexo> anexosErro = new ArrayList<>();
		int idx = 0;
		// Selection: rows without errors are taken first; idx++ > 100 stops after the 102nd. When
		// fewer than 100 clean rows were found, error rows are appended, most errors first, until
		// the total reaches 101. For example, 30 clean rows pull in 71 error rows.
		for (Anexo anexo : anexos) {
			if ( anexo.getNroErrosGed() != null && anexo.getNroErrosGed() > 0 ) {
				anexosErro.add(anexo);
				continue;
			}
			anexosProcesso.add(anexo);
			if (idx++ > 100) {
				break;
			}
		}
		// Adiciona os erros, se necessário
		if ( idx < 100 ) {
			anexosErro = sortErrosDesc(anexosErro);
			for (Anexo anexo : anexosErro) {
				anexosProcesso.add(anexo);
				if (++idx > 100) {
					break;
				}
			}
		}
		
		idx = 0;
		for (Anexo anexo : anexosProcesso) {
			Integer idEmpresa = anexo.getId().getIdEmpresa();
			Integer idAnexo = anexo.getId().getIdAnexo();
			// Ignora os anexos que já possuem UUID
			if ( !anexo.getUuid().equals( anexo.getId().getIdAnexo().toString() ) ) {
				continue;
			}
			
			String resPath = resourcePaths.get( anexo.getId().getIdEmpresa() );
			try {
				Path origFile = Paths.get(resPath, anexo.getRepoPath(), 
						anexo.getId().getIdAnexo() + "." + anexo.getExtensao());
				logger.info("resPath={}, repoPath={}, anexoId={}, extensao={}, finalPath={}",
						resPath, anexo.getRepoPath(), anexo.getId().getIdAnexo(), 
						anexo.getExtensao(), origFile.toFile().toString());
				if ( origFile.toFile().exists() ) {
					UUID nroUuid = createUUID(idEmpresa, idAnexo, anexo.getNome(), anexo.getVersao());
					logger.info("Movendo arquivo {}.{} para {}.{}, repoPath={}", 
							anexo.getId().getIdAnexo(), anexo.getExtensao(), 
							nroUuid, anexo.getExtensao(), anexo.getRepoPath());
					anexo.setUuid(  nroUuid.toString() );
					
					Path destFile = Paths.get(resPath, anexo.getRepoPath(), 
							anexo.getUuid() + "." + anexo.getExtensao());
					// The move replaces any existing target. The size comes from a FileChannel on
					// the moved file, and the DAO update stores it together with the new UUID.
					Path resultFile = Files.move(origFile, destFile, StandardCopyOption.REPLACE_EXISTING);
					if (resultFile != null) {
						FileChannel channel = FileChannel.open(destFile);
						anexoDAO.updateUuidInfo(anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo(), 
								anexo.getUuid(), (channel.size()) );
						channel.close();
					}
				} else {
					logger.info("Arquivo '{}' não foi encontrado.", origFile.toAbsolutePath().toString());
					
					// A missing file increments nroErrosGed and marks the row NAO_ENCONTRADO; on
					// later runs such rows are only picked when there are too few clean ones,
					// highest error count first.
					Integer errorCount = anexo.getNroErrosGed();
					if (errorCount == null) {
						errorCount = 0;
					}
					anexo.setNroErrosGed(++errorCount);
					anexo.setStatusGed( TipoStatusGed.NAO_ENCONTRADO.getCode() );
					
					anexoDAO.updateErroGed(anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo(), 
							anexo.getErroGed(), anexo.getNroErrosGed(), anexo.getStatusGed());
				}
			} catch (IOException ioExc) {
				// An I/O failure on one row is logged and the loop moves on to the next row.
				logger.error("IOExc", ioExc);
			}
			if ( idx++ > 500 ) {
				break;
			}
		}
		return true;
	}

	/**
	 * Sorts the list in place by nroErrosGed, highest first, with null counted as 0: counts [1,
	 * null, 3] become [3, 1, null].
	 */
	private List<Anexo> sortErrosDesc(List<Anexo> anexos) {
		anexos.sort( new Comparator<Anexo>() {
			@Override
			public int compare(Anexo o1, Anexo o2) {
				if (o1 == null || o2 == null) {
					return 0;
				}
				Integer e1 = o1.getNroErrosGed();
				if (e1 == null) {
					e1 = 0;
				}
				Integer e2 = o2.getNroErrosGed();
				if (e2 == null) {
					e2 = 0;
				}
				return -1 * e1.compareTo(e2);
			}
		} );
		return anexos;
	}

	@Override
	public File getFileByUUID(Integer idEmpresa, String uuId, String alternatePath) {
		if (uuId == null || uuId.isEmpty()) {
			return null;
		}
		// Verifica se o UUID é válido...
		Anexo anexo = anexoDAO.getAnexoByNodeId(idEmpresa, uuId);
		if ( anexo == null ) {
			throw new BusinessException("Anexo não foi encontrado para o UUID informado.");
		}
		String fullPath = extractPath(anexo, true, true, alternatePath);
		File file = new File(fullPath);
		if ( file.exists() ) {
			return file;
		}
		return null;
	}

	/**
	 * Opens the stored file; the caller must close the returned stream.
	 */
	@Override
	public InputStream getStreamByUUID(Integer idEmpresa, String uuId, String alternatePath) {
		if (uuId == null || uuId.isEmpty()) {
			return null;
		}
		// Verifica se o UUID é válido...
		Anexo anexo = anexoDAO.getAnexoByNodeId(idEmpresa, uuId);
		if ( anexo == null ) {
			throw new BusinessException("Anexo não foi encontrado para o UUID informado.");
		}
		String fullPath = extractPath(anexo, true, true, alternatePath);
		File file = new File(fullPath);
		if ( file.exists() ) {
			try {
				return new FileInputStream(fullPath);
			} catch (FileNotFoundException fnfExc) {
				logger.error( fnfExc.getMessage() );
				return null;
			}
		}
		return null;
	}

	/**
	 * Serves the existing thumbnail or, failing that, creates one from the full file and opens it.
	 * If the source itself is missing, createThumbnail returns the source path, the open fails,
	 * and null is returned.
	 */
	@Override
	public InputStream getThumbnailByUUID(Integer idEmpresa, String uuId, String alternatePath) {
		if (uuId == null || uuId.isEmpty()) {
			return null;
		}
		// Verifica se o UUID é válido...
		Anexo anexo = anexoDAO.getAnexoByNodeId(idEmpresa, uuId);
		if ( anexo == null ) {
			throw new BusinessException("Anexo não foi encontrado para o UUID informado.");
		}
		String fullPath = extractPath(anexo, true, true, alternatePath);
		String extensao = FilenameUtils.getExtension(fullPath).toLowerCase();
		if ( extensao.equals("jfif") ) {
			extensao = "jpeg";
		}
		String baseFile = fullPath.substring(0, fullPath.length() - extensao.length() - 1);
		File file = new File(baseFile + "-thumb." + extensao);
		if ( file.exists() ) {
			// Tenta abrir o thumbnail
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException fnfExc) {
				logger.error( fnfExc.getMessage() );
				return null;
			}
		}
		// Tenta criar o thumbnail
		String thumbFile = createThumbnail(fullPath);
		if (thumbFile != null) {
			try {
				return new FileInputStream(thumbFile);
			} catch (FileNotFoundException fnfExc) {
				logger.error( fnfExc.getMessage() );
				return null;
			}
		}
		return null;
	}

	/**
	 * Loads the whole file into memory; read errors are logged and give null.
	 */
	@Override
	public byte[] getFileBytesByUUID(Integer idEmpresa, String uuId, String alternatePath) {
		if (uuId == null || uuId.isEmpty()) {
			return null;
		}
		// Verifica se o UUID é válido...
		Anexo anexo = anexoDAO.getAnexoByNodeId(idEmpresa, uuId);
		if ( anexo == null ) {
			throw new BusinessException("Anexo não foi encontrado para o UUID informado.");
		}
		String fullPath = extractPath(anexo, true, true, alternatePath);
		File file = new File(fullPath);
		if ( file.exists() ) {
			try {
				return Files.readAllBytes( file.toPath() );
			} catch (FileNotFoundException fnfExc) {
				logger.error( fnfExc.getMessage() );
				return null;
			} catch (IOException ioExc) {
				logger.error( ioExc.getMessage() );
				return null;
			}
		}
		return null;
	}

	@Override
	public UploadedFileInfo getFileInfoByUuid(Integer idEmpresa, String uuId, Boolean includeStream) {
		if (uuId == null || uuId.isEmpty()) {
			return null;
		}
		// Verifica se o UUID é válido...
		Anexo anexo = anexoDAO.getAnexoByNodeId(idEmpresa, uuId);
		if ( anexo == null ) {
			throw new BusinessException("Anexo não foi encontrado para o UUID informado.");
		}
		String fullPath = extractPath(anexo, true, true, null);
		InputStream istream=null;
		if (includeStream != null && includeStream) {
			File file = new File(fullPath);
			if ( file.exists() ) {
				try {
					istream = new FileInputStream(fullPath);
				} catch (FileNotFoundException fnfExc) {
					logger.error("Path: {}, Exc:{}",fullPath, fnfExc.getMessage() );
					return null;
				}
			} else {
				logger.error("Arquivo não encontrado. Path:{}", fullPath);
			}
		}
		
		Long fileSize = Long.valueOf( anexo.getTamanho().toString() );
		UploadedFileInfo fileInfo = new UploadedFileInfo(anexo.getNome(), anexo.getTipo(), fileSize, istream, fullPath);
		fileInfo.setModulo( anexo.getModulo() );
		fileInfo.setItemModulo( anexo.getItemModulo() );
		fileInfo.setRepoPath(anexo.getRepoPath());
		
		return fileInfo;
	}

	/**
	 * Obtem o path no disco rígido, onde são salvos os documentos (anexos).
	 * 
	 * @param anexo Anexo/arquivo
	 * @param includeFilePath inclui o nome do arquivo (UUID e extensão)
	 * @param includeBasePath inclui o path base do repositório da empresa
	 * @param alternatePath se informado, usa o path de leitura do repositório
	 * @param coreService serviço usado para obter os paths do repositório
	 * @return O path do arquivo. Exemplos: 
	 * <br/>
	 * <code>
	 * /home/user/repositorio/...arquivos...
	 * <br/>
	 * D:/Temp/repositorio/...arquivos...
	 * </code>
	 */
	private static String extractPath(Anexo anexo, Boolean includeFilePath, Boolean includeBasePath, String alternatePath, CoreService coreService) {
		String resourcePath = null;
		if ( alternatePath != null && !alternatePath.isEmpty() ) {
			resourcePath = coreService.getRepoPathLeitura(anexo.getId().getIdEmpresa());
		} else {
			if (includeBasePath) {
				resourcePath = coreService.getRepoPath( anexo.getId().getIdEmpresa() );
			}
		}
		return internalExtractPath(resourcePath, anexo, includeFilePath);
	}

	@Override
	public String extractPath(Anexo anexo, Boolean includeFilePath, Boolean includeBasePath, String alternatePath) {
		String resourcePath = null;
		if ( alternatePath != null && !alternatePath.isEmpty() ) {
			resourcePath = coreService.getRepoPathLeitura(anexo.getId().getIdEmpresa());
		} else if (includeBasePath) {
			resourcePath = coreService.getRepoPath( anexo.getId().getIdEmpresa() );
		}
		return internalExtractPath(resourcePath, anexo, includeFilePath);
	}
	
	@Override
	public String extractPath(String resourcePath, Anexo anexo, Boolean includeFilePath) {
		return internalExtractPath(resourcePath, anexo, includeFilePath);
	}

	/**
	 * Layout: [base/](repoPath | module/yyyy/MM/dd)[/uuid.ext], with year padded to 4 digits and
	 * month and day to 2. Base /data/repo, module LAB, upload month 5, day 7, UUID U and pdf give
	 * /data/repo/LAB/yyyy/05/07/U.pdf. A stored repoPath replaces the date folders, and
	 * datHorUpload is only read when repoPath is empty.
	 */
	private static String internalExtractPath(String resourcePath, Anexo anexo, Boolean includeFilePath) {
		final StringBuilder outPath = new StringBuilder();
		if (resourcePath != null) {
			outPath.append(resourcePath);
		}
		if (anexo.getRepoPath() != null && !anexo.getRepoPath().isEmpty() ) {
			if ( outPath.length() > 0 ) {
				outPath.append(File.separator);
			}
			outPath.append(anexo.getRepoPath());
		} else {
			if ( outPath.length() > 0 ) {
				outPath.append(File.separator);
			}
			outPath.append(anexo.getModulo()).append(File.separator);
			outPath.append( String.format("%04d", anexo.getDatHorUpload().getYear())).append(File.separator);
			outPath.append( String.format("%02d", anexo.getDatHorUpload().getMonthValue())).append(File.separator);
			outPath.append( String.format("%02d", anexo.getDatHorUpload().getDayOfMonth())); 
		}
		if (includeFilePath) {
			outPath.append(File.separator);
			outPath.append(anexo.getUuid()).append(".").append(anexo.getExtensao());
		}
		return outPath.toString();
	}

	/**
	 * Deterministic type-5 UUID over "idEmpresa:idAnexo:fileName:versao", for example
	 * "3:42:laudo.pdf:1.0". The same inputs always give the same UUID, and renaming or
	 * re-versioning gives a new one, which replaceStreamInfo checks to know when the old file must
	 * go.
	 */
	private static UUID createUUID(Integer idEmpresa, Integer idAnexo, String fileName, String versao) throws UnsupportedEncodingException {
		StringBuilder baseHash = new StringBuilder();
		baseHash.append(idEmpresa).append(":");
		baseHash.append(idAnexo).append(":");
		baseHash.append(fileName).append(":");
		if (versao == null) {
			versao = "0.0";
		}
		baseHash.append(versao);
		return UUIDGenerator.generateType5UUID("ged-namespace.example", 
				baseHash.toString());
	}

	@Override
	public void rebuildIndexes() {
		try {
			logger.debug("Iniciando rebuildIndexes GED...");
			anexoConteudoDAO.rebuildIndexes();
		} catch (InterruptedException itrExc) {
			logger.error("BizExc",itrExc);
			throw new BusinessException(itrExc.getMessage());
		}
	}

	@Override
	public AnexoHierarquia getHierarquiaById(Integer idEmpresa, Integer idHierarquia) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idHierarquia == null) {
			throw new BusinessException("Identificador da hierarquia não informado.");
		}
		
		return anexoHierarquiaDAO.getById(idEmpresa, idHierarquia);
	}

	@Override
	public List<AnexoHierarquia> findHierarquiaByModulo(Integer idEmpresa, TipoModulo tipoModulo, List<Integer> areas) {
		// A company id of 0 is rejected as well as null.
		if (idEmpresa == null || idEmpresa.equals(0)) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		// Obtem todos por empresa...
		List<AnexoHierarquia> listDb = anexoHierarquiaDAO.findAll(idEmpresa, tipoModulo, areas);

		return listDb;
	}

	@Override
	@Transactional
	public Boolean deleteHierarquia(Integer idEmpresa, Integer idHierarquia) throws BusinessException {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idHierarquia == null) {
			throw new BusinessException("Identificador da hierarquia não informado.");
		}
		// Valida se existem outros documentos associados
		Long filhos = anexoDAO.getCountByHierarquia(idHierarquia);
		if (filhos != null && filhos > 0) {
			throw new BusinessException("Hierarquia em uso em outros documentos. "
					+ "Referências encontradas: " + filhos + "."
				);
		}
		AnexoHierarquia estrutura = anexoHierarquiaDAO.getById(idEmpresa, idHierarquia);
		if (estrutura != null) {
			try {
				anexoHierarquiaDAO.delete(estrutura);
				return true;
			} catch (DataAccessException daoExc) {
				throw new BusinessException(daoExc.getMessage());
			}
		}
		return false;
	}

	@Override
	public List<Anexo> findAnexosByModulo(Integer idEmpresa, TipoModulo tipoModulo, String itemModulo, 
			String search, String hierarquia) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da Empresa não informado.");
		}
		return anexoDAO.findAnexosByModulo(idEmpresa, tipoModulo, itemModulo, search, hierarquia);
	}

	@Override
	public List<AnexoIdVO> findProcessar(Boolean reprocessar) {
		List<Object[]> anexos = anexoDAO.findAnexosProcessar(false);
		if (anexos == null || anexos.isEmpty()) {
			anexos = anexoDAO.findAnexosProcessar(true);
		}
		// Gera a lista de IDs de Anexo para processamento
		ArrayList<AnexoIdVO> anexosId = new ArrayList<>();
		for (Object[] anexo : anexos) {
			anexosId.add(new AnexoIdVO(anexo[0].toString(), (Integer)anexo[1]));
		}
		return anexosId;
	}

	@Override
	@Transactional
	public AnexoHierarquia saveHierarquia(AnexoHierarquia hierarquia, Integer idUsuario) throws BusinessException {
		if (hierarquia == null) {
			throw new BusinessException("Estrutura não informada.");
		}
		if (hierarquia.getIdEmpresa() == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		// A null id marks a new hierarchy and sets the creation audit fields; otherwise the update
		// audit fields are set.
		if (hierarquia.getId() == null) {
			hierarquia.setDatHorCadastro( LocalDateTime.now() );
			hierarquia.setIdUsuarioIns(idUsuario);
		} else {
			hierarquia.setDatHorAlteracao( LocalDateTime.now() );
			hierarquia.setIdUsuarioUpd(idUsuario);
		}
		
		return anexoHierarquiaDAO.saveHierarquia(hierarquia);
	}

	@Override
	public Map<String, Long> findByHierarquia(Integer idEmpresa) {
		Map<String, Long> hierarquias;
		try {
			hierarquias = anexoDAO.findHierarquias(idEmpresa);
		} catch (Exception exc) {
			logger.error("exc {}", exc.toString());
			throw new BusinessException(exc.getMessage());
		}
		return hierarquias;
	}

	@Override
	public List<Anexo> findVersoesAnexo(Integer idEmpresa, Integer idAnexo) {
		List<Anexo> versoes = new ArrayList<>();
		// Carrega o anexo
		Anexo anexoDB = getAnexoById(idEmpresa, idAnexo);
		if (anexoDB != null) {
			// Versões anteriores - Anexo Pai
			if (anexoDB.getIdAnexoPai() != null) {
				Anexo anexoPai = getAnexoById(idEmpresa, anexoDB.getIdAnexoPai());
				versoes.add(anexoPai);
				while (anexoPai != null && anexoPai.getIdAnexoPai() != null) {
					anexoPai = getAnexoById(idEmpresa, anexoPai.getIdAnexoPai());
					if (anexoPai != null) {
						versoes.add(anexoPai);
					}
				}
			}
			
			return versoes;
		}
		return null;
	}

	@Override
	public List<AnexoHistorico> findHistoricosAnexo(Integer idEmpresa, Integer idAnexo) {
		return anexoHistoricoDAO.findAllByAnexo(idEmpresa, idAnexo);
	}

	@Override
	@Transactional
	public void manualIndex(Integer idEmpresa, Integer idAnexo) {
		// Reindexes the anexo row and its content row together, in the same transaction.
		anexoDAO.manualIndex(idEmpresa, idAnexo);
		anexoConteudoDAO.manualIndex(idEmpresa, idAnexo);
	}

	@Override
	@Transactional
	public Boolean updatePermissao(Integer idEmpresa, Integer idAnexo, String permissao, Integer idUsuario) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não foi informado.");
		}
		if (idAnexo == null) {
			throw new BusinessException("Identificador do anexo não foi informado.");
		}
		Anexo anexo = getAnexoById(idEmpresa, idAnexo);
		if (anexo == null) {
			throw new BusinessException("Anexo não foi encontrado para o identificador informado.");
		}
		anexo.setPermissao(permissao);
		anexoDAO.save(anexo);
		
		if (permissao != null && permissao.length() > 0) {
			JsonMapper mapper = JsonMapper.builder()
					.build();
			Map mapJson;
			try {
				mapJson = mapper.readValue(permissao, Map.class);
				if ( mapJson.containsKey("areas") ) {
					ArrayList<EmpresaArea> permissoesAreas = new ArrayList<>();
					List<Integer> areasId = (List<Integer>) mapJson.get("areas");
					if (areasId != null && !areasId.isEmpty()) {
						List<EmpresaArea> areas = cadastroService.findAreasByEmpresa( anexo.getId().getIdEmpresa(), false);
						for (EmpresaArea area : areas) {
							for (Integer areaId : areasId) {
								if ( areaId.equals(area.getId()) ) {
									permissoesAreas.add(area);
									break;
								}
							}
						}
					}
					if (permissoesAreas.size() > 0) {
						// Obtem os responsáveis e substitutos das áreas, sem repetição...
						// Envia notificações...
						ArrayList<Integer> usuarios = new ArrayList<>();
						for (EmpresaArea area : permissoesAreas) {
							if (area.getIdResponsavel() != null) {
								if (usuarios.contains(area.getIdResponsavel()) ) {
								} else {
									usuarios.add(area.getIdResponsavel());
								}
							}
							if (area.getIdSubstituto() != null) {
								if (usuarios.contains(area.getIdSubstituto()) ) {
								} else {
									usuarios.add(area.getIdSubstituto());
								}
							}
						}
						generateMail(anexo, usuarios, idUsuario, "Publicação de documento", null);
					}
				}
			} catch (DatabindException e) {
				// DatabindException is a subtype of JacksonException; both outcomes return false.
				return false;
			} catch (JacksonException e) {
				return false;
			}
		}
		return true;
	}

	@Override
	@Transactional
	public Anexo updateAnexo(Anexo anexo) throws BusinessException {
		return anexoDAO.saveAnexo(anexo);
	}

	@Override
	@Transactional
	public Anexo updateAnexoOrFile(String empresa, String uuidAnexo, String descricao, String hierarquia, String categoria, 
			String usuario, LocalDateTime datHorUpdate, Integer versao, MultipartFile file) throws BusinessException {
		PublicUser usu = segurancaService.getUsuarioByLogin(usuario);
		Empresa emp = coreService.getEmpresaBySigla(empresa);
		Anexo anexo = anexoDAO.getAnexoByNodeId(emp.getId(), uuidAnexo);
		if (anexo == null) {
			return null;
		}
		String nroVersao = anexo.getVersao();
		if (versao != null) {
			nroVersao = versao.toString();
		}
		if (file != null) {
			// Remove o arquivo anterior
			removeAnexo(anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo());
			// Cria novo arquivo...
			Anexo anexoDb = createAnexo(emp.getId(), TipoModulo.LABORATORIO.getSigla(), "Fichas", descricao, 
					hierarquia, null, file, usu.getId(), datHorUpdate);
			anexo.getId().setIdAnexo( anexoDb.getId().getIdAnexo() );
		}
		
		// tipoVersao is set to 2 here, so the major branch runs: "3.1" becomes "4.0", a versao
		// argument of 5 turns "5" into "6.0", and a non-numeric major part counts as 1 and gives
		// "2.0".
		Integer tipoVersao = 2;
		// Modifica a versão do anexo
		String[] versaoMeta = nroVersao.split("[.]");
		Integer calc=null;
		// Minor version
		if ( tipoVersao.equals(1) ) {
			try {
				calc = Integer.valueOf( versaoMeta[1] );
			} catch (NumberFormatException nmfExc) {
				calc = 1;
			}
			Integer valorAnterior = calc;
			calc = valorAnterior + 1;
			nroVersao = versaoMeta[0] + "." + calc.toString();
		}
		// Major version
		else if ( tipoVersao.equals(2) ) {
			try {
				calc = Integer.valueOf( versaoMeta[0] );
			} catch (NumberFormatException nmfExc) {
				calc = 1;
			}
			Integer valorAnterior = calc;
			calc = valorAnterior + 1;
			nroVersao = calc.toString() + ".0";
		}
		anexo.setDescricao(descricao);
		anexo.setHierarquia(hierarquia);
		anexo.setCategoria(categoria);
		anexo.setVersao(nroVersao);
		anexo.setDatHorUpload(datHorUpdate);
		anexoDAO.updateAnexo(anexo);
	
		return anexo;
	}

	/**
	 * Gera um email para um aviso importante
	 * @param anexo Documento relacionado ao aviso
	 * @param usuariosEnvio Usuários destinatários
	 * @param idUsuario Usuário que executou a ação
	 * @param evento Nome do evento ocorrido
	 * @param params Valores adicionais para o template
	 * @return TRUE: Email foi gerado com sucesso
	 */
	@SuppressWarnings("unlikely-arg-type")
	private Boolean generateMail(Anexo anexo, List<Integer> usuariosEnvio, Integer idUsuario, String evento, 
			Map<String, Object> params) {
		Empresa empresa = coreService.getEmpresaById( anexo.getId().getIdEmpresa() );
		String webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		
		if (webAppCtx == null || webAppCtx.isEmpty()) {
			throw new BusinessException("Application Context URL não informada.");
		}
		Map<String, Object> tplData = new HashMap<>();
		tplData.put("evento", evento);
		tplData.put("empresa", empresa);
		tplData.put("documento", anexo);
		tplData.put("usuario", segurancaService.getUsuarioById(idUsuario) );
		tplData.put("sysDate", LocalDateTime.now());
		StringBuilder outLink = new StringBuilder();
		// The in-app link, for example
		// /pages/documentos/consultaDocumentos.faces?idEmpresa=3&idAnexo=42, is encoded and passed
		// as fwId to <context>/forwardUrl.
		outLink.append("/pages/documentos/consultaDocumentos.faces");
		outLink.append("?idEmpresa=").append(anexo.getId().getIdEmpresa());
		outLink.append("&idAnexo=").append(anexo.getId().getIdAnexo());
		
		String encodedURL = new EncodeDecodeURL().encode( outLink.toString() );
		outLink = new StringBuilder();
		outLink.append(webAppCtx);
		outLink.append("/forwardUrl?fwId=").append(encodedURL);
		
		tplData.put("externalLink", outLink.toString());
		// Extra params are copied last, so a key that is already set (for example "evento") is
		// overwritten.
		if (params != null && params.size() > 0) {
			for (String key : params.keySet()) {
				tplData.put(key, params.get(key) );
			}
		}
		String emailContent = coreService.processTemplate(empresa.getId(), "documentos.tpl", tplData);
		
		String chave = String.format("%d", anexo.getId().getIdAnexo() );
		Optional<Email> emailDb = coreService.getEmailByChaveAcesso(anexo.getId().getIdEmpresa(), 
				chave, List.of(TipoStatusEmail.CACHE, TipoStatusEmail.PENDENTE) );
		Email email = emailDb.orElseGet(() -> {
				Email mailData = new Email();
				mailData.getId().setIdEmpresa( empresa.getId() );
				mailData.setOrigem( TipoModulo.DOCUMENTOS.getSigla() );
				mailData.setAssunto(evento);
				mailData.setChaveAcesso( chave );
				mailData.setStatus( TipoStatusEmail.CACHE.getCode() );
				return mailData;
			});
		// Carrega os destinatarios
		ArrayList<EmailDestinatario> destinatarios = new ArrayList<>();
		// Obtêm o usuário SOLICITANTE
		destinatarios.add( new EmailDestinatario(empresa.getId(), idUsuario, TipoDestinatario.EMAIL_TO) ); 
		// Obtêm os usuários destinatários...
		if (usuariosEnvio != null) {
			// Adiciona os destinatários do TO... o solicitante já foi definido acima...
			for (Integer idUsersEnvio : usuariosEnvio) {
				destinatarios.add( new EmailDestinatario(empresa.getId(), idUsersEnvio, TipoDestinatario.EMAIL_TO) ); 
			}
		}
		// Obtêm os usuários da empresa (definidos como destinatários do CC)
		List<UsuarioEmailEmpresa> usuariosEmpresa = cadastroService.findUsuariosEmailByEmpresa(anexo.getId().getIdEmpresa(), "G");
		if (usuariosEmpresa != null) {
			for (UsuarioEmailEmpresa usrMail : usuariosEmpresa) {
				destinatarios.add( new EmailDestinatario(empresa.getId(), usrMail.getId().getIdUsuario(), 
						TipoDestinatario.EMAIL_CC) ); 
			}
		}
		
		email.setDestinatarios(destinatarios);
		email.setAssunto(evento);
		coreService.saveEmail(email, emailContent);
		return true;
	}

	@Override
	public File getFileFromRepo(Integer idEmpresa, String repoPath, String fileName) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não foi informado.");
		}
		if (repoPath == null || repoPath.isEmpty()) {
			throw new BusinessException("Path do repositório não informado.");
		}
		if (fileName == null || fileName.isEmpty()) {
			throw new BusinessException("Nome do arquivo não informado.");
		}
		// Monta o path de leitura para o arquivo do repositório
		StringBuilder fullPath = new StringBuilder();
		String resourcePath = coreService.getRepoPath(idEmpresa);
		fullPath.append(resourcePath);
		if ( !repoPath.endsWith(File.separator) && !repoPath.startsWith(File.separator) ) {
			fullPath.append(File.separator);
		}
		fullPath.append(repoPath).append(File.separator);
		fullPath.append(fileName);

		File fileRepo = new File( fullPath.toString() );
		Path basePath = Paths.get(resourcePath != null ? resourcePath : "").toAbsolutePath().normalize();
		if ( !fileRepo.toPath().toAbsolutePath().normalize().startsWith(basePath) ) {
			throw new BusinessException(String.format("O arquivo '%s' não pertence ao repositório.", fileName) );
		}
		if ( !fileRepo.exists() ) {
			throw new BusinessException(String.format("O arquivo '%s' não foi encontrado em '%s'.", fileName, fullPath.toString()) );
		}
		
		return fileRepo;
	}

	/**
	 * Persiste os dados de texto e os metadados de um arquivo, associando
	 * os temas encontrados no conteúdo.
	 * @param conteudo Deve constar os campos ID possuindo o ID Empresa e Anexo.
	 * Ex: conteudo.getId().getIdEmpresa() trará o id da empresa
	 * @param reindex se TRUE, reindexa o conteúdo e o anexo
	 */
	@Override
	@Transactional
	public void updateMetadata(AnexoConteudo conteudo, Boolean reindex) throws BusinessException {
		if (conteudo == null) {
			throw new BusinessException("Dados do Arquivo não foram informados.");
		}
		// A null id or a null company or anexo id returns silently; only a null conteudo throws.
		if (conteudo.getId() == null) {
			return;
		}
		Integer idEmpresa = conteudo.getId().getIdEmpresa();
		Integer idAnexo = conteudo.getId().getIdAnexo();
		if (idEmpresa == null || idAnexo == null) {
			return;
		}
		List<Tema> temas = cadastroService.findTemas(null, idEmpresa);
		HashMap<String, Tema> temasMap = new HashMap<>();
		for (Tema tema : temas) {
			// Theme descriptions are lowercased as map keys; if two descriptions match
			// case-insensitively, the later one wins.
			temasMap.put(tema.getDescricao().toLowerCase(), tema);
		}
		if (conteudo.getConteudo() != null) {
			// Tokeniza o conteudo, procurando ocorrências dos temas
			ArrayList<Tema> selecao = new ArrayList<>();
			// Matching is per whitespace-separated token and must be exact after lowercasing, so
			// "Qualidade," with a comma or a description containing a space never matches. Each
			// matched theme is saved once, even before the anexo is confirmed to exist.
			StringTokenizer tokens = new StringTokenizer(conteudo.getConteudo());
			while ( tokens.hasMoreTokens() ) {
				String token = tokens.nextToken();
				Tema tema = temasMap.get(token.toLowerCase());
				if (tema != null) {
					if (selecao.contains(tema)) {
					} else {
						selecao.add(tema);
					}
				}
			}
			// Salva os temas...
			if (selecao != null) {
				for (Tema item : selecao) {
					AnexoTema temaAnexo = new AnexoTema();
					temaAnexo.getId().setIdEmpresa(idEmpresa);
					temaAnexo.getId().setIdAnexo(idAnexo);
					temaAnexo.setIdTema(item.getId());
					anexoDAO.saveTema(temaAnexo);
				}
			}
		}
		Anexo anexo = anexoDAO.getById(idEmpresa, idAnexo);
		if (anexo == null) {
			return;
		}
		// Persiste os dados...
		AnexoConteudo conteudoDB = anexoConteudoDAO.getById(idEmpresa, idAnexo);
		// When no content row exists yet, the incoming object itself is saved; the Anexo link is
		// cleared before saving.
		if (conteudoDB == null) {
			conteudoDB = conteudo;
		}
		conteudoDB.setConteudo( conteudo.getConteudo() );
		conteudoDB.setMetadata( conteudo.getMetadata() );
		conteudoDB.setTemas( conteudo.getTemas() );
		conteudoDB.setAnexo(null);
		
		conteudoDB = anexoConteudoDAO.save(conteudoDB);
		// Atualiza o status de processamento...
		anexoDAO.updateStatusGed(anexo);
		// Atualiza a indexação...
		if (reindex) {
			logger.debug("Reindexando AnexoConteudo e Anexo");
			anexoConteudoDAO.manualIndex(idEmpresa, idAnexo);
			anexoDAO.manualIndex(idEmpresa, idAnexo);
		}
	}

	@Override
	public List<AnexoTema> findTemasAnexo(Integer idEmpresa, Integer idAnexo) {
		return anexoDAO.findTemas(idEmpresa, idAnexo);
	}

	@Override
	@Transactional
	public Boolean criarHistorico(Integer idEmpresa, Integer idAnexo, String nodeUid, String descricao, String usuario) throws BusinessException {
		PublicUser usr = segurancaService.getUsuarioByLogin(usuario);
		return criarHistorico(idEmpresa, idAnexo, nodeUid, descricao, usr.getId());
	}

	@Transactional
	public static Boolean criarHistorico(Integer idEmpresa, Integer idAnexo, String nodeUid, String descricao, Integer idUsuario)
			throws BusinessException {
		if (idAnexo == null) {
			if (nodeUid == null || nodeUid.isEmpty()) {
				throw new BusinessException("Anexo não informado.");
			}
			Anexo anexo = anexoDAO.getAnexoByNodeId(idEmpresa, nodeUid);
			idAnexo = anexo.getId().getIdAnexo();
		}
		AnexoHistorico hist = new AnexoHistorico();
		hist.getId().setIdEmpresa(idEmpresa);
		hist.getId().setIdAnexo(idAnexo);
		hist.setIdUsuario(idUsuario);
		if (descricao != null && !descricao.isEmpty()) {
			hist.setDescricao(descricao);
		}
		
		return anexoHistoricoDAO.save(hist, idUsuario) != null;
	}

	// ----------------------------------------------------
	// FormDinamico
	// ----------------------------------------------------
	
	@Override
	public FormDinamico getFormDinamicoById(Integer idForm) {
		// Lookups by form id; the DAO decides what a missing id returns.
		return formDinamicoDAO.getById(idForm);
	}

	@Override
	public List<FormDinamico> findFormsDinamicos(Integer idEmpresa) {
		return formDinamicoDAO.findAll(idEmpresa, null);
	}

	@Override
	public List<AnexoPermissao> findPermissoesAnexo(Integer idEmpresa, Integer idAnexo) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da Empresa não informado.");
		}
		if (idAnexo == null) {
			throw new BusinessException("Identificador do anexo não informado.");
		}
		return anexoPermissaoDAO.findPermissoesAnexo(idEmpresa, idAnexo);
	}

	@Override
	public List<AnexoPermissao> findAnexosCompartilhadosByUsuario(Integer idEmpresa, Integer idUsuario) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da Empresa não informado.");
		}
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}
		return anexoPermissaoDAO.findAnexosByUsuario(idEmpresa, idUsuario);
	}

	@Override
	public List<AnexoPermissao> findPermissoesByArea(Integer idEmpresa, Integer idArea) {
		// Returns the permission rows of one area after checking both ids.
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da Empresa não informado.");
		}
		if (idArea == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}
		return anexoPermissaoDAO.findPermissoesByArea(idEmpresa, idArea);
	}

	@Override
	public AnexoPermissao getPermissaoById(Integer idEmpresa, Integer idAnexo, Integer sequencia) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da Empresa não informado.");
		}
		if (idAnexo == null) {
			throw new BusinessException("Identificador do anexo não informado.");
		}
		if (sequencia == null) {
			throw new BusinessException("Identificador da sequência não informado.");
		}
		return anexoPermissaoDAO.getPermissaoById(idEmpresa, idAnexo, sequencia);
	}

	@Override
	@Transactional
	public FormDinamico saveFormDinamico(FormDinamico formulario, Integer idUsuario) throws BusinessException {
		// A form needs a non-blank description before it is saved with the acting user id.
		if (formulario == null) {
			throw new BusinessException("Dados do formulário não foram informados.");
		}
		if (formulario.getDescricao() == null || formulario.getDescricao().isBlank()) {
			throw new BusinessException("Informe a descrição do formulário.");
		}
		return formDinamicoDAO.save(formulario, idUsuario);
	}

	@Override
	@Transactional
	public AnexoPermissao saveAnexoPermissao(AnexoPermissao anexo) throws BusinessException {
		if (anexo == null) {
			throw new BusinessException("Estrutura não informada.");
		}
		return anexoPermissaoDAO.saveAnexoPermissao(anexo);
	}

	@Override
	@Transactional
	public Boolean deleteFormDinamico(Integer idForm) throws BusinessException {
		FormDinamico form = getFormDinamicoById(idForm);
		if (form != null) {
			formDinamicoDAO.delete(form);
			return true;
		}
		return false;
	}

	@Override
	@Transactional
	public Boolean deleteAnexoPermissao(Integer idEmpresa, Integer idAnexo, Integer sequencia) throws BusinessException {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		}
		if (idAnexo == null) {
			throw new BusinessException("Identificador do anexo não informado.");
		}
		if (sequencia == null) {
			throw new BusinessException("Identificador da sequencia não informado.");
		}
		AnexoPermissao anexo = anexoPermissaoDAO.getPermissaoById(idEmpresa, idAnexo, sequencia);
		if (anexo != null) {
			try {
				anexoPermissaoDAO.delete(anexo);
				return true;
			} catch (DataAccessException daoExc) {
				throw new BusinessException(daoExc.getMessage());
			}
		}
		return false;
	}

	@Override
	public FormDinamicoItem getFormDinamicoItemById(Integer idForm, Integer sequencia) {
		return formDinamicoItemDAO.getById(idForm, sequencia);
	}

	@Override
	public List<FormDinamicoItem> findCamposFormDinamico(Integer idForm) {
		return formDinamicoItemDAO.findAllByForm(idForm, null);
	}

	@Override
	@Transactional
	public FormDinamicoItem saveFormDinamicoItem(FormDinamicoItem itemForm, Integer idUsuario) throws BusinessException {
		if (itemForm == null) {
			throw new BusinessException("Dados do campo de formulário não foram informados.");
		}
		return formDinamicoItemDAO.save(itemForm, idUsuario);
	}

	@Override
	@Transactional
	public Integer updateResumo(Integer idEmpresa, Integer idAnexo, LocalDate datRevisao, LocalDate datExpiracao)
			throws BusinessException {
		// Both ids are required; the result is the DAO's count of updated rows.
		if (idEmpresa == null || idAnexo == null) {
			throw new BusinessException("Dados de ID do Anexo não informados.");
		}
		return anexoDAO.updateResumo(idEmpresa, idAnexo, datRevisao, datExpiracao);
	}

	@Override
	@Transactional
	public Boolean deleteFormDinamicoItem(Integer idForm, Integer sequencia) throws BusinessException {
		FormDinamicoItem form = getFormDinamicoItemById(idForm, sequencia);
		if (form != null) {
			formDinamicoItemDAO.delete(form);
			return true;
		}
		return false;
	}

	@Override
	@Transactional
	public Integer updateObservacao(Integer idEmpresa, Integer idAnexo, String observacao) throws BusinessException {
		if (idEmpresa == null || idAnexo == null) {
			throw new BusinessException("Dados de ID do Anexo não informados.");
		}
		return anexoConteudoDAO.updateObservacao(idEmpresa, idAnexo, observacao);
	}

	@Override
	@Transactional
	public Anexo rawSaveAnexo(Anexo anexo) throws BusinessException {
		// Obtem a sequence para o ID_ANEXO...
		Integer idAnexo = anexoDAO.getNextId(anexo.getId().getIdEmpresa());
		anexo.getId().setIdAnexo(idAnexo);
		// Verifica a descrição, se está preenchida
		String descricao = anexo.getDescricao();
		if (descricao == null || descricao.isEmpty()) {
			anexo.setDescricao( anexo.getNome() );
		}
		// Verifica a data/hora upload
		if (anexo.getDatHorUpload() == null) {
			anexo.setDatHorUpload(LocalDateTime.now());
		}
		// Verifica UUID
		if (anexo.getUuid() == null) {
			anexo.setUuid( idAnexo.toString() );
		}
		if (anexo.getTamanho() == null) {
			anexo.setTamanho(1);
		}
		// Atualiza o path do repositório
		anexo.setRepoPath(extractPath(anexo, false, false, null));
		
		// Persiste os dados
		anexo = anexoDAO.save(anexo);
		return anexo;
	}

	@Override
	@Transactional
	public List<Anexo> rawSaveAnexos(List<Anexo> anexos) throws BusinessException {
		if (anexos == null) {
			return null;
		}
		Integer idEmpresa = anexos.get(0).getId().getIdEmpresa();
		int idAnexo = anexoDAO.getNextId(idEmpresa);
		for (Anexo anexo : anexos) {
			if ( idEmpresa != anexo.getId().getIdEmpresa() ) {
				idEmpresa = anexo.getId().getIdEmpresa();
				// Obtem o próximo ID
				idAnexo = anexoDAO.getNextId(idEmpresa);
			}

			if (anexo.getId().getIdAnexo() == null) {
				anexo.getId().setIdAnexo(idAnexo++);
			}
			if (anexo.getUuid() == null) {
				anexo.setUuid( anexo.getId().getIdAnexo().toString() );
			}
		}
		// Persiste os dados
		return anexoDAO.saveAll(anexos);
	}

	@Override
	@Transactional
	public Anexo replaceStreamInfo(Anexo anexo, String contentType, long fileSize, LocalDateTime datHorUpload, InputStream inputStream, String usuario) throws BusinessException {
		String oldRepoPath = extractPath(anexo, true, true, null);
		
		Integer idEmpresa = anexo.getId().getIdEmpresa();
		Integer idAnexo = anexo.getId().getIdAnexo();
		
		anexo.setTipo(contentType);
		anexo.setTamanho(Long.valueOf(fileSize).intValue());
		// A null upload time keeps the stored one, which girarImagem relies on.
		if (datHorUpload != null) {
			anexo.setDatHorUpload(datHorUpload);
		}
		boolean changedUuid = false;
		try {
			String newUuid = createUUID(idEmpresa, idAnexo, anexo.getNome(), anexo.getVersao()).toString();
			if ( !newUuid.equals( anexo.getUuid() ) ) {
				changedUuid = true;
				anexo.setUuid(newUuid);
			}
		} catch (UnsupportedEncodingException useExc) {
			logger.error("useExc",useExc);
			throw new BusinessException(useExc);
		}
		
		// Atualiza o path do repositório
		String newRepoPath = extractPath(anexo, false, false, null);
		anexo.setRepoPath(newRepoPath);
		
		if ( anexo.getStatusGed() != null 
				&& anexo.getStatusGed().equals( TipoStatusGed.PRE_CARREGADO.getCode() )) {
			anexo.setStatusGed(TipoStatusGed.PROCESSADO.getCode());
		}
		// Salva os metadados
		anexo = anexoDAO.saveAnexo(anexo);
		
		try {
			String repoDirPath = extractPath(anexo, false, true, null);
			logger.debug("Storing file '{}' on repo.path:{}", anexo.getNome(), repoDirPath);
			String filePath = storeFile(anexo, inputStream, repoDirPath);
			if (filePath == null || filePath.isEmpty()) {
				throw new BusinessException("Não foi possível armazenar o anexo em disco. Verifique os logs.");
			}
			criarHistorico(idEmpresa, idAnexo, null, "Inclusão do anexo", usuario);
			if (anexo.isUploadImage()) {
				createThumbnail(filePath);
			}
			if (changedUuid) {
				deleteThumbnail(oldRepoPath);
				deleteFileRepo(oldRepoPath);
			}
		} catch (FileNotFoundException fnfExc) {
			logger.error("fnfExc", fnfExc);
			throw new BusinessException(fnfExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			throw new BusinessException(ioExc);
		}
		return anexo;
	}

	@Override
	@Transactional
	public Integer postFillFiles(String usuario) {
		// Obtem o diretório de arquivos para processar
		String gedDropFolder = (String) 
				coreService.getRefValueByName(null, TipoRefCode.INFRA_GED_DROP_FOLDER);
		if (gedDropFolder == null || gedDropFolder.isEmpty()) {
			return 0;
		}
		try {
			Map<String, String> mimeTypes = new HashMap<>();
			mimeTypes.put("png", "image/png");
			mimeTypes.put("jpg", "image/jpeg");
			mimeTypes.put("jpeg", "image/jpeg");
			mimeTypes.put("bmp", "image/bmp");
			mimeTypes.put("doc", "application/msword");
			mimeTypes.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
			mimeTypes.put("pdf", "application/pdf");
			mimeTypes.put("xls", "application/vnd.ms-excel");
			mimeTypes.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

			// Somente as pastas para processar...
			Set<String> modulos=null;
			ArrayList<Path> processed = new ArrayList<>();
			// Obtem apenas os diretórios para iterar (não é recursivo)
			try (Stream<Path> stream = Files.list( Paths.get(gedDropFolder) )) {
				modulos = stream.filter( file -> Files.isDirectory(file) )
						.map(Path::getFileName)
						.map(Path::toString)
						.collect(Collectors.toSet());
			}
			HashMap<String, TipoModulo> modulosMap = new HashMap<>();
			for (TipoModulo modulo : TipoModulo.values()) {
				modulosMap.put(modulo.getSigla(), modulo);
			}
			List<Path> arquivos = null;
			int idxArq = 0;
			boolean foundProcessar=false;
			for (String modulo : modulos) {
				logger.debug("Iterando diretório/modulo={}", modulo);
				// Modulo deve ser uma sigla válida do Gesconsys...
				TipoModulo tipoModulo = modulosMap.get(modulo);
				if (tipoModulo == null) {
					continue;
				}
				// Itera os arquivos do diretório, incluindo os sub-itens...
				try (Stream<Path> stream = Files.walk(Paths.get(gedDropFolder, modulo), 6) ) {
				    arquivos = stream.filter( entry -> Files.isRegularFile(entry) )
				        .collect(Collectors.toList());
				}
				if ( arquivos == null || arquivos.isEmpty() ) {
					continue;
				}
				logger.debug("Arquivos.size={}, encontrados no diretório (Repo)", arquivos.size());
				// Obtem os anexos futuros a processar...
				List<Object[]> processar = anexoDAO.findNomesAnexosByModulo(tipoModulo, TipoStatusGed.PRE_CARREGADO.getCode());
				logger.debug("Arquivos.size={}, pendentes de processamento (DB)", processar.size());
				foundProcessar = false;
				String nomeProcessar = null;
				// Itera os arquivos para processar...
				for (Path arquivo : arquivos) {
					String nomeArquivo = FilenameUtils.getName(arquivo.toString());
					foundProcessar=false;
					// Verifica se o nome do arquivo está como pendente de processar...
					for (Object[] itemProcessar : processar) {
						nomeProcessar = FilenameUtils.getName( itemProcessar[2].toString() );
						if ( !nomeProcessar.trim().equalsIgnoreCase( nomeArquivo.trim() ) ) {
							continue;
						}
						// Obtem o caminho completo
						Path fullFilePath = arquivo;
						// Monta o tipo de conteúdo
						String extensao = FilenameUtils.getExtension( arquivo.toString() ).toLowerCase();
						// Unknown extensions are stored as application/octet-stream.
						String contentType = mimeTypes.get(extensao);
						if (contentType == null) {
							contentType = "application/octet-stream";
							logger.debug("ContentType não encontrado, extensão: {}, Anexo={}", extensao, nomeArquivo);
						}
						InputStream istream = Files.newInputStream(fullFilePath);
						
						Anexo anexo = anexoDAO.getById((Integer) itemProcessar[0], (Integer)itemProcessar[1]);
						if (anexo.getExtensao() == null || !extensao.equals(anexo.getExtensao())) {
							anexo.setExtensao(extensao);
						}
						// Chama o método para atualizar
						Anexo anexoDB = replaceStreamInfo(anexo, contentType, Files.size(fullFilePath), LocalDateTime.now(), istream, usuario);
						istream.close();
						if (anexoDB != null) {
							// Adiciona para remoção futura
							processed.add(fullFilePath);
						}
						foundProcessar=true;
						// idxArq++ > 300 is first true on the 302nd imported file; the outer check
						// then stops the walk, deletes the files imported so far and returns. A
						// progress log is written at 50, 100 ... 300.
						if (idxArq++ > 300) {
							logger.debug("idxArq > 300");
						} else if (idxArq % 50 == 0) {
							// Printa a cada 50 arquivos
							logger.debug("idxArq: {}", idxArq);
						}
						break;
					}
					// Precisa sair do for anterior (arquivos)
					if (idxArq > 300) {
						break;
					}
					// Verifica os aquivos físicos que não estão como pendentes de processar
					if ( !foundProcessar ) {
						logger.debug("Arquivo físico '{}' não foi encontrado no BD, para processamento.", arquivo);
						// Move para um diretório específico
						Path destPath = Paths.get(Paths.get(gedDropFolder).getParent().toString(), "404_bd");
						Files.createDirectories(destPath);
						Path destFile = Paths.get(destPath.toString(), nomeArquivo);
						Path movedPath = Files.move(arquivo, destFile, StandardCopyOption.REPLACE_EXISTING);
						logger.debug("Arquivo movido: {}", movedPath);
					}
				}
				
				// Removes os anexos processados com sucesso até o momento...
				logger.debug("Excluindo {} arquivos processados.", processed.size());
				for (Path anexoDel : processed) {
					boolean result = Files.deleteIfExists(anexoDel);
					if ( !result ) {
						logger.error("Não foi possível remover o arquivo '{}'", anexoDel);
					}
				}
				processed.clear();
				if (idxArq > 300) {
					return null;
				}
			}
		} catch (IOException ioExc) {
			logger.error("ioExc",ioExc);
			throw new BusinessException(ioExc);
		}
		return null;
	}

	@Override
	public Integer getNextId(Integer idEmpresa) {
		return anexoDAO.getNextId(idEmpresa);
	}
	
	private void deleteFileRepo(String resourcePath) {
		// Missing files are ignored; a delete failure is wrapped in a BusinessException, which
		// rolls back the calling transaction.
		logger.debug("Deleting file={}", resourcePath);
		// Remove o arquivo do sistema de arquivos
		Path path = Paths.get(resourcePath);
		File file = path.toFile();
		if ( file.exists() ) {
			logger.debug("Removendo arquivo '{}'", file.getAbsolutePath());
			try {
				Files.delete(path);
			} catch (IOException ioExc) {
				throw new BusinessException("Erro I/O:" + ioExc.getMessage(), ioExc);
			}
		}
	}

	@Override
	@Transactional
	public Boolean girarImagem(String empresa, Integer idAnexo, Integer angulo, String usuario) throws BusinessException {
		Empresa emp = coreService.getEmpresaBySigla(empresa);
		if (emp == null) {
			throw new BusinessException("Empresa não foi encontrada.");
		}
		Anexo anexo = getAnexoById(emp.getId(), idAnexo);
		if (anexo != null) {
			try {
				// Path do anexo...
				InputStream fis = getStreamByUUID(emp.getId(), anexo.getUuid(), null);
				BufferedImage bufferedImg = ImageIO.read(fis);
				fis.close();
				
				BufferedImage rotatedImg = rotateImage(bufferedImg, angulo);
				String formato = "png";
				if (anexo.getExtensao().equalsIgnoreCase("jpg") || anexo.getExtensao().equalsIgnoreCase("jpeg")) {
					formato = "jpeg";
				}
				byte[] bytes = writeImage(rotatedImg, formato, 100);
				ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				replaceStreamInfo(anexo, anexo.getTipo(), bytes.length, null, bis, usuario);
				if (bis != null) {
					bis.close();
				}
				return true;
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				return false;
			}
		}
		return false;
	}
	
	public BufferedImage rotateImage(BufferedImage source, Integer angleDegrees) {
	   // Calculate the new size of the image based on the angle of rotation
	    int w = source.getWidth();
	    int h = source.getHeight();
	    double rads = Math.toRadians(angleDegrees);
	    double sin = Math.abs(Math.sin(rads)), cos = Math.abs(Math.cos(rads));
	    int newWidth = (int) Math.floor(w * cos + h * sin);
	    int newHeight = (int) Math.floor(h * cos + w * sin);
	    
	    // Create a new image
	    BufferedImage rotated = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g2d = rotated.createGraphics();
	    
	    // Transform the origin point around the anchor point
	    AffineTransform at = new AffineTransform();
	    at.translate((newWidth-w)/2, (newHeight-h)/2);
	    
	    // Calculate the "anchor" point around which the image will be rotated
	    int x = w / 2;
	    int y = h / 2;
	    
	    at.rotate(rads, x, y);
	    g2d.setTransform(at);
	    // Paint the original image
	    g2d.drawImage(source, 0, 0, null);
	    g2d.dispose();
	    
	    return rotated;
	}

	/**
	 * Gera a imagem para um array de bytes
	 * @return bytes da imagem no formato informado
	 * @throws IOException
	 */
	public byte[] writeImage(BufferedImage image, String format, int quality) throws IOException { 
	    // Images with alpha are first redrawn onto an RGB canvas, so the writer always gets an
	    // image without transparency.
	    if (image.getColorModel().hasAlpha()) {
	        image = removeAlphaChannel(image);
	    }
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageWriter writer = getWriterByFormat(format);
		writer.setOutput( new MemoryCacheImageOutputStream(baos) );
		ImageWriteParam params = writer.getDefaultWriteParam();
		setCompressionQuality(params, quality);
	    writer.write(null, new IIOImage(image, null, null), params);
	    writer.dispose();
	    byte[] bytes = baos.toByteArray();
	    baos.close();
	    return bytes;
	}
	
	private BufferedImage removeAlphaChannel(BufferedImage img) {
	    if (!img.getColorModel().hasAlpha()) {
	        return img;
	    }
	    BufferedImage target = createImage(img.getWidth(), img.getHeight(), false);
	    Graphics2D g = target.createGraphics();
	    g.fillRect(0, 0, img.getWidth(), img.getHeight());
	    g.drawImage(img, 0, 0, null);
	    g.dispose();
	    return target;
	}

	private BufferedImage createImage(int width, int height, boolean hasAlpha) {
	    return new BufferedImage(width, height,
	        hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
	}

	public ImageWriter getWriterByFormat(String format) {
		// Uses the first ImageIO writer registered for the format name; an unknown name throws
		// IllegalArgumentException.
		java.util.Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName(format);
		if ( iter.hasNext() ) {
	        return iter.next();
	    } else {
			throw new IllegalArgumentException("Image format [" + format + "] is not supported");
	    }
	}
	
	/**
	 * Set the compression quality. 
	 * Please note that the compression quality <em>is not</em> related to 
	 * the quality of the file or output stream, but instead, it is the 
	 * amount of compression, or reduction in size of the image. 
	 * 
	 * Different compression formats will do this in different ways. 
	 * <p>
	 * For compression formats that are lossless the quality doesn't 
	 * affect the final image, only the size of the image.
	 * @param quality Quality value between 1 and 100
	 */
	private static void setCompressionQuality(ImageWriteParam params, int quality) {
		// Quality is clamped to 1..100 and scaled to 0.01..1.0. Writers that cannot write
		// compressed output throw from setCompressionMode; that exception is swallowed and the
		// default parameters are used.
		if ( quality <= 0 ) {
			quality = 1;
		}
		if ( quality > 100 ) {
			quality = 100;
		}
		
	    try {
			params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		    params.setCompressionQuality( quality / 100.0F );
	    }
	    catch ( Exception ex ) {
	    }
	}
	@Override
	@Transactional
	public Integer deleteAnexos() throws BusinessException {
		logger.debug("Executando deleteAnexos ...");
		List<Anexo> anexos = anexoDAO.findAnexosRemover();
		int count = 0;
		int countFile=0;
		for (Anexo anexo : anexos) {
			if (anexo.getStatusGed() != null && anexo.getStatusGed().equals( TipoStatusGed.REMOVER.getCode() ) ) {
				// Remove o arquivo do sistema de arquivos
				String anexoRepoPath = extractPath(anexo, true, true, null);
				logger.debug("Emp: {} - Removendo arquivo ({})", anexo.getId().getIdEmpresa(), anexoRepoPath);
				deleteThumbnail(anexoRepoPath);
				deleteFileRepo(anexoRepoPath);
				countFile++;
			}
			// Its permission rows reference the anexo, so they go first, as in removeAnexo
			for (AnexoPermissao perm : findPermissoesAnexo(anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo())) {
				deleteAnexoPermissao(perm.getId().getIdEmpresa(), perm.getId().getIdAnexo(), perm.getId().getSequencia());
			}
			anexoDAO.delete(anexo);
			if ( ++count > 500 || countFile > 200 ) {
				break;
			}
		}
		return count;
	}
	@Override
	@Transactional
	public Integer updateStatusToRemoval(Integer idEmpresa, List<Integer> anexosId) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da Empresa não informado.");
		}

		// Atualiza os status em lotes
		int total=0, count=0;
		ArrayList<Integer> anexosParm = new ArrayList<>();
		for (Integer anexoId : anexosId) {
			count++;
			anexosParm.add(anexoId);
			
			if (count > 1500) {
				// Atualiza os status
				total += anexoDAO.updateStatusAnexos(idEmpresa, anexosParm);
				// Prepara para outra atualização
				anexosParm.clear();
				count=0;
			}
			
		}
		// Salva o restante...
		if (count > 0) {
			total += anexoDAO.updateStatusAnexos(idEmpresa, anexosParm);
			anexosParm.clear();
			count=0;
		}
		
		return total;
	}

	@Override
	@Transactional
	public AnexoConteudo saveConteudo(AnexoConteudo conteudo) throws BusinessException {
		return anexoConteudoDAO.save(conteudo);
	}

	@Override
	public void persistAnexoCorrespondencia(Integer idEmpresa, Integer idAnexo, Integer idCorresp) {
		Anexo anexo = getAnexoById(idEmpresa, idAnexo);
		// Obtem o path completo
		Path sourcePath = Paths.get( extractPath(anexo, true, true, null));

		File sourceFile = sourcePath.toFile();
		String persistFolderName = "RepositorioAnexosCRP";
		
		if ( sourceFile.exists() ){
			String repoPath = coreService.getRepoPath(idEmpresa);
			
			// Diretório destino por idCorresp
			Path targetDir = Paths.get(repoPath, persistFolderName, idCorresp.toString()) ; 
			try {
				Files.createDirectories(targetDir);

				// Combina o diretório de destino com o nome do arquivo de origem
				Path targetPath = targetDir.resolve(sourceFile.getName());

				// Copia o arquivo, substituindo se já existir
				Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new RuntimeException("Falha ao persistir anexo", e);
			}
		}

	}

	@Override
	public List<Anexo> findAnexosExpiracao(Integer idEmpresa, LocalDate datExpiracao) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da Empresa não informado.");
		}
		return anexoDAO.findByDataExpiracao(idEmpresa, datExpiracao);
	}

	@Override
	public List<Anexo> findAnexosRevisao(Integer idEmpresa, LocalDate datRevisao) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da Empresa não informado.");
		}
		return anexoDAO.findByDataRevisao(idEmpresa, datRevisao);
	}

	@Override
	public long contarVinculosAnexo(Integer idEmpresa, Integer idAnexo) {
		return anexoDAO.countVinculos(idEmpresa, idAnexo);
	}

	@Override
	public Map<String, Integer> findIndicadoresAnexos(Integer idEmpresa) {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da Empresa não informado.");
		}
		HashMap<String, Integer> indicadores = new HashMap<>();
		List<Object[]> rows = anexoDAO.findIndicadores(idEmpresa);
		for (Object[] row : rows) {
			Long contagem = (Long) row[1];
			indicadores.put( (String) row[0], contagem != null ? contagem.intValue() : 0 );
		}
		return indicadores;
	}

}
