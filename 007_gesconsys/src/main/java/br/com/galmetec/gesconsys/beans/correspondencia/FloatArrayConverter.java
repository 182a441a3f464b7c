package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.nio.ByteBuffer;

/**
 * Stores an embedding vector as raw bytes (bytea), four big-endian bytes per float. A null vector
 * maps to a null column and back.
 */
@Converter
public class FloatArrayConverter implements AttributeConverter<float[], byte[]> {

	@Override
	public byte[] convertToDatabaseColumn(float[] vetor) {
		if (vetor == null) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.allocate(vetor.length * Float.BYTES);
		buffer.asFloatBuffer().put(vetor);
		return buffer.array();
	}

	@Override
	public float[] convertToEntityAttribute(byte[] dados) {
		if (dados == null) {
			return null;
		}
		float[] vetor = new float[dados.length / Float.BYTES];
		ByteBuffer.wrap(dados).asFloatBuffer().get(vetor);
		return vetor;
	}
}
