/*
 * Streams a stored file to the browser in one of two modes, chosen by the request parameters; the
 * modes cannot both run, since one requires "uuid" to be absent and the other requires it to be
 * present. With "src", the encoded path is decoded, checked against the company's repository
 * directory, read fully into memory and written inline. With "idEmpresa" and a non-empty "uuid",
 * the file's metadata comes from the document service, a history entry is recorded when "usuario"
 * is given, and the file at its full path is copied through a FileChannel. Such files are sent
 * inline for PDFs and images and as an attachment otherwise. When neither mode applies, or no file
 * is found, no body is written.
 */
package br.com.galmetec.gesconsys.servlets;

import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.ged.GedUtils;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

@WebServlet("/viewFile")
public class ViewFileServlet extends HttpServlet {
	private static Logger logger = LoggerFactory.getLogger(ViewFileServlet.class);

	private static final long serialVersionUID = -7198977235262211663L;

	/**
	 * 10 KiB, used both as the response buffer size and as the buffer of the output stream
	 * wrapper.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 10240;

	@Autowired
	private GedService gedService;

	@Autowired
	private CoreService coreService;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		SpringBeanAutowiringSupport.processInjectionBasedOnServletContext(this, config.getServletContext());
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		// reset discards any status, headers and buffered body already on the response; the
		// servlet API throws IllegalStateException here if the response is already committed.
		response.reset();
		BufferedOutputStream output = null;

		String path = request.getParameter("src");
		String uuid = request.getParameter("uuid");
		String idEmpresaTxt = request.getParameter("idEmpresa");
		String userName = request.getParameter("usuario");

		// Processando arquivo Local
		if (path != null && uuid == null) {
			// ":*:" stands for "/" and ":**:" for "\", so "docs:*:a:*:b.pdf" becomes
			// "docs/a/b.pdf". The first pattern needs a ':' right after one '*', so it never
			// consumes part of ":**:".
			path = path.replaceAll(":\\*:", "\\/");
			path = path.replaceAll(":\\*\\*:", "\\\\");

			File file = loadFileFromPath(path, idEmpresaTxt);

			if (file != null) {
				try {

					response.setBufferSize(DEFAULT_BUFFER_SIZE);
					response.setHeader("Cache-Control", "no-cache");
					response.setHeader("Content-Disposition", String.format("inline;filename=\"%s\"", file.getName()));
					// The length is cast to int, so the header is exact only for files up to
					// Integer.MAX_VALUE bytes.
					response.setContentLength((int)file.length());
					response.setContentType(Files.probeContentType(file.toPath()));

					output = new BufferedOutputStream(response.getOutputStream(), DEFAULT_BUFFER_SIZE);
					
					// The whole file is held in one array; readFully throws EOFException if the
					// file is shorter than the length read just above.
					byte[] imgDataBa = new byte[(int)file.length()];
					
					try (DataInputStream dataIs = new DataInputStream(new FileInputStream(file))) {
						dataIs.readFully(imgDataBa);
						output.write(imgDataBa);
					}
				} catch (IOException ioExc) {
					logger.error("IOExc", ioExc);
					return;
				}
			}
		}

		logger.debug("idEmpresa={}, uuid={}", idEmpresaTxt, uuid);

		// Processando arquivo do repositório externo
		if (idEmpresaTxt != null && uuid != null && !uuid.isEmpty()) {
			// A non-numeric idEmpresa throws NumberFormatException, and nothing in doGet catches
			// it.
			Integer idEmpresa = Integer.valueOf(idEmpresaTxt);

			UploadedFileInfo fileRepo = loadFromRepo(idEmpresa, uuid, userName);
			logger.debug("fileRepo.name={}", fileRepo != null ? fileRepo.getFileName() : "null");

			if (fileRepo == null) {
				return;
			}
			try {
				
				response.setHeader("Cache-Control", "no-cache");

				String extensao = FilenameUtils.getExtension(fileRepo.getFileName());
				// "inline" lets the browser display the file when GedUtils classifies the
				// extension as a PDF or an image; any other extension is offered as a download.
				String disposition = GedUtils.isUploadPdf(extensao) || GedUtils.isUploadImage(extensao) ?"inline" : "attachment";
				response.setHeader("Content-Disposition", String.format("%s;filename=\"%s\"", disposition, fileRepo.getFileName()));
				
				Long fSize = fileRepo.getSize();				
				response.setContentLength(fSize.intValue());
				response.setContentType(fileRepo.getContentType());

				RandomAccessFile reader = new RandomAccessFile(fileRepo.getFullPath(), "r");
				
				FileChannel fileChannel = reader.getChannel();

				try (WritableByteChannel outChannel = Channels.newChannel(response.getOutputStream())) {					
				    long position = 0;
				    long size = fileChannel.size();
				    // Copies the file's bytes from offset 0 up to its size at this moment into the
				    // response channel; closing outChannel also closes the response output stream.
				    fileChannel.transferTo(position, size, outChannel);
				}finally {
					if (reader!=null) {
						// Closing the RandomAccessFile also closes its channel, so the isOpen
						// check below finds it already closed.
						reader.close();
					}
					
					if (fileChannel!=null && fileChannel.isOpen()) {
						fileChannel.close();
					}
				}

				// Only the full path is read here, so the input stream carried by the metadata is
				// closed unread.
				if (fileRepo.getInputStream() != null) {
					fileRepo.getInputStream().close();
				}
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				close(fileRepo.getInputStream());
				return;
			}
		}
		// output is non-null only after the local-file branch has written; closing it flushes the
		// bytes still held in the BufferedOutputStream to the response.
		close(output);
	}

	/**
	 * Closes a resource and tolerates null, logging an IOException instead of rethrowing it so
	 * that cleanup never ends the request with an exception.
	 */
	private static void close(Closeable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
			}
		}
	}

	private File loadFileFromPath(String filePath, String idEmpresaTxt) {
		if (filePath == null || filePath.isEmpty() || idEmpresaTxt == null) {
			return null;
		}
		// only a file of the company's repository is served, once the path's '..' segments are resolved
		Path basePath = Paths.get(coreService.getRepoPath(Integer.valueOf(idEmpresaTxt))).toAbsolutePath().normalize();
		File file = Paths.get(filePath).toAbsolutePath().normalize().toFile();
		// Path.startsWith compares whole name elements: with base /repo/1, the path
		// /repo/1/../2/x.pdf normalizes to /repo/2/x.pdf and is rejected, and /repo/10/x.pdf does
		// not match /repo/1 either. A relative src is resolved against the process's working
		// directory before the check.
		if (file.exists() && file.toPath().startsWith(basePath)) {
			return file;
		} else {
			logger.error(String.format("Arquivo '%s', não foi encontrado.", filePath));
			return null;
		}
	}

	/**
	 * Returns the file metadata for the node, or null when the company id or uuid is missing. The
	 * history entry is written after the lookup whenever a user name is given, even if the lookup
	 * returned null.
	 */
	private UploadedFileInfo loadFromRepo(Integer idEmpresa, String nodeUuid, String usuario) {
		if (idEmpresa == null) {
			return null;
		}

		if (nodeUuid == null || nodeUuid.isEmpty()) {
			return null;
		}

		UploadedFileInfo stream = gedService.getFileInfoByUuid(idEmpresa, nodeUuid, true);
		if (usuario != null) {
			gedService.criarHistorico(idEmpresa, null, nodeUuid, "Visualização/Download de arquivo", usuario);
		}

		return stream;
	}
}
