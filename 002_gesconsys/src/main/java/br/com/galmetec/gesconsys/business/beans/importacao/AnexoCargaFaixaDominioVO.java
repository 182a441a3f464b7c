/*
 * Holds the metadata of one attachment for an import load. It carries company, demand, version,
 * type and area keys, an origin code, a plain and an HTML description, a timestamp, a file name, a
 * content type, a size and a user id.
 */
package br.com.galmetec.gesconsys.business.beans.importacao;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class AnexoCargaFaixaDominioVO implements Serializable {

  private static final long serialVersionUID = 1L;

  Integer idEmpresa;

  Integer idDemanda;

  Integer versao;

  Integer idTipoDemanda;

  Integer idAreaEmpresa;

  Integer seqTipoArquivo;

  Integer origem;

  String descricao;

  String descricaoHtml;

  LocalDateTime datHorHistorico;

  String nomeArquivo;

  String contentType;

  /**
   * The size is a Long, so values beyond the int range fit.
   */
  Long tamanho;

  Integer idUsuario;

}
