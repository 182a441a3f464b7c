/*
 * Carries an uploaded file's name, paths, content type, size, module fields and content, with both
 * a stream field and a byte-array field; Lombok @Data supplies the accessors, equals and toString.
 */
package br.com.galmetec.gesconsys.utils.io;

import java.io.InputStream;

import lombok.Data;

@Data
public class UploadedFileInfo {
    private String fileName;
    private String fullPath;
    private String contentType;
    private Long size;
    private String modulo;
    private String itemModulo;
    private String repoPath;
    private InputStream inputStream;
    private byte[] fileBytes;

    public UploadedFileInfo() {}

    /**
     * Fills only the name, type, size and stream; the paths, module fields and bytes stay null
     * until they are set.
     */
    public UploadedFileInfo(String fileName, String contentType, Long size, InputStream istream) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.size = size;
        this.inputStream = istream;
    }

    /**
     * Delegates to the four-argument constructor, then also records the full path.
     */
    public UploadedFileInfo(String fileName, String contentType, Long size, InputStream istream, String fullPath) {
        this(fileName, contentType, size, istream);
        this.fullPath = fullPath;
    }
}
