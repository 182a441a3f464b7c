/*
 * Holds one uploaded file's name, content type and bytes, fixed at construction. The byte array is
 * stored and returned as the same reference, not copied, so changes made to it through either side
 * show through.
 */
package br.com.galmetec.gesconsys.actions.demanda.federacao;

import java.io.Serializable;

/**
 * Arquivo recebido no upload, guardado em memória até ser enviado à API federada.
 */
public class ArquivoFederadoUpload implements Serializable {

    private static final long serialVersionUID = 4471023310285931167L;

    private final String nome;
    private final String contentType;
    private final byte[] conteudo;

    public ArquivoFederadoUpload(String nome, String contentType, byte[] conteudo) {
        this.nome = nome;
        this.contentType = contentType;
        this.conteudo = conteudo;
    }

    public String getNome() {
        return nome;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getConteudo() {
        return conteudo;
    }
}
