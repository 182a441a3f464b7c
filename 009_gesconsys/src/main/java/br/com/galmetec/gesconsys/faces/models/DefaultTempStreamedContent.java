/*
 * Builds a PrimeFaces StreamedContent through its nested Builder and also carries the name of a
 * temporary file. The stream supplier must be serializable, which keeps the whole object
 * serializable.
 */
package br.com.galmetec.gesconsys.faces.models;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.primefaces.model.StreamedContent;
import org.primefaces.util.Callbacks;

/**
 * StreamedContent que guarda também o nome do arquivo temporário (em java.io.tmpdir) com uma cópia
 * do conteúdo enviado.
 */
public class DefaultTempStreamedContent implements StreamedContent, Serializable {

	private static final long serialVersionUID = -3507815938463180937L;

	private Callbacks.SerializableSupplier<InputStream> stream;
	private String contentType;
	private String name;
	private Long contentLength;
	/**
	 * Only stored here; nothing in this class creates, reads or deletes the file.
	 */
	private String tempFileName;

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Supplier<InputStream> getStream() {
		return stream;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getContentEncoding() {
		// No encoding and no writer are given; the stream supplier is the one content source this
		// class offers.
		return null;
	}

	@Override
	public Long getContentLength() {
		return contentLength;
	}

	@Override
	public Consumer<OutputStream> getWriter() {
		return null;
	}

	public String getTempFileName() {
		return tempFileName;
	}

	public static final class Builder {

		/**
		 * Created once per Builder, and build returns this same object, so calling a setter after
		 * build changes the object already handed out.
		 */
		private final DefaultTempStreamedContent content = new DefaultTempStreamedContent();

		public Builder stream(Callbacks.SerializableSupplier<InputStream> stream) {
			content.stream = stream;
			return this;
		}

		public Builder contentType(String contentType) {
			content.contentType = contentType;
			return this;
		}

		public Builder name(String name) {
			content.name = name;
			return this;
		}

		public Builder contentLength(Long contentLength) {
			content.contentLength = contentLength;
			return this;
		}

		public Builder tempFileName(String tempFileName) {
			content.tempFileName = tempFileName;
			return this;
		}

		public DefaultTempStreamedContent build() {
			return content;
		}
	}
}
