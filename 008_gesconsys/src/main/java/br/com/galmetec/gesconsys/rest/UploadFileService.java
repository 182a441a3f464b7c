/*
 * Accepts a multipart POST at /api/file/upload with an optional "files" array, reads each part's
 * stream to its end, and answers with a plain-text message naming a file.
 */
package br.com.galmetec.gesconsys.rest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/api/file")
public class UploadFileService {
  
	@PostMapping(consumes = "multipart/form-data", value = "/upload")
	public ResponseEntity<String> uploadFile(@RequestParam(name = "files", required = false) MultipartFile[] files) {
		// Stays empty when no files are sent, so the success message then ends with no name;
		// otherwise it holds the last part's original name.
		String fileName = "";
		if (files != null) {
			for (MultipartFile inputPart : files) {
				InputStream inputStream;
				try {
					fileName = inputPart.getOriginalFilename();
					inputStream = inputPart.getInputStream();
					// The inner finally closes the stream even when the read throws, before the
					// outer catch runs.
					try {
						IOUtils.toByteArray(inputStream);
					} finally {
						inputStream.close();
					}
				} catch (IOException e) {
					// Stops at the first unreadable part with a 500 naming that part; any later
					// parts are not read.
					e.printStackTrace();
					return new ResponseEntity<>("uploadFile failed to read file : " + fileName, HttpStatus.INTERNAL_SERVER_ERROR);
				}
			}
		}
		return new ResponseEntity<>("uploadFile is called, Uploaded file name : " + fileName, HttpStatus.OK);
	}
}
