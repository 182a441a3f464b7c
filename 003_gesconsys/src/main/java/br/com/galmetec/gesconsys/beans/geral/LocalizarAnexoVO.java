package br.com.galmetec.gesconsys.beans.geral;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.ged.Anexo;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of the attachment search screen: an attachment of a claim, correspondence or obligation
 * with the data shown and the path of its file.
 */
@Data
@NoArgsConstructor
public class LocalizarAnexoVO implements Serializable {

	private static final long serialVersionUID = 6795238801468437224L;

	private Integer sequencia;
	private String modulo;
	private Integer idEmpresa;
	private Integer idPleito;
	private Integer idCorrespondencia;
	private Integer idObrigacao;
	private Integer idAnexo;
	private Integer seqArquivo;
	private String siglaPleito;
	private String siglaArea;
	private String descricaoArea;
	private String descricao;
	private String tipoAnexo;
	private String tipoArquivo;
	private String nomeArquivo;
	private String descricaoArquivo;
	private String extensao;
	private Integer tamanho;
	private LocalDateTime dataUpload;
	private String usuario;
	private String nroDocumento;
	private String nroProtocolo;
	private String remetente;
	private String destinatario;
	private String pathFile;
	private String uuid;

	/**
	 * Row of a correspondence attachment: keys from its id, subject and document number from its
	 * correspondence, file data from its Anexo and the company sigla as the prefix of the folder name.
	 */
	public LocalizarAnexoVO(CorrespondenciaAnexo anexo) {
		this.modulo = TipoModulo.CORRESPONDENCIAS.getSigla();
		this.idEmpresa = anexo.getId().getIdEmpresa();
		this.idCorrespondencia = anexo.getId().getIdCorrespondencia();
		this.seqArquivo = anexo.getId().getSequencia();
		this.idAnexo = anexo.getIdAnexo();
		this.tipoAnexo = anexo.getTipoAnexo();
		this.dataUpload = anexo.getDatHorCadastro();
		if (anexo.getEmpresa() != null) {
			this.siglaPleito = anexo.getEmpresa().getSigla();
		}
		if (anexo.getCorrespondencia() != null) {
			this.descricao = anexo.getCorrespondencia().getAssunto();
			this.nroDocumento = anexo.getCorrespondencia().getNroDocumento();
		}
		Anexo arquivo = anexo.getAnexo();
		if (arquivo != null) {
			this.nomeArquivo = arquivo.getNome();
			this.descricaoArquivo = arquivo.getDescricao();
			this.extensao = arquivo.getExtensao();
			this.tamanho = arquivo.getTamanho();
			this.tipoArquivo = arquivo.getTipo();
			this.uuid = arquivo.getUuid();
		}
	}

}
