/*
 * Keeps one DocumentoExtratorDTO for each HTTP session under Spring's session scope. A caller
 * stores it with setDadosExtraidos, checks temDadosPendentes before using it, and discards it with
 * limpar.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.vos.DocumentoExtratorDTO;

import java.io.Serializable;

import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.SessionScope;

/**
 * Bean de sessão para armazenar dados extraídos de documentos entre requisições.
 */
@Component("documentoExtracaoSessaoBean")
@SessionScope
public class DocumentoExtracaoSessaoBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private DocumentoExtratorDTO dadosExtraidos;
	
	public DocumentoExtratorDTO getDadosExtraidos() {
		return dadosExtraidos;
	}
	
	public void setDadosExtraidos(DocumentoExtratorDTO dadosExtraidos) {
		this.dadosExtraidos = dadosExtraidos;
	}
	
	/**
	 * True only when a DTO is stored and its own temDados check reports content, so a stored but
	 * empty DTO counts as having nothing pending.
	 */
	public boolean temDadosPendentes() {
		return dadosExtraidos != null && dadosExtraidos.temDados();
	}
	
	public void limpar() {
		this.dadosExtraidos = null;
	}
}
