/*
 * Serializable request record carrying the fields of a correspondence form, plus lists of
 * attachments, recipients and attachment types. Its static toCorrespondencia builds a new
 * Correspondencia entity from the scalar fields. classeDocumento and the three lists are not
 * copied by it, so anything needing them must read them from the record.
 */
package br.com.galmetec.gesconsys.vos;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

public record CorrespondenciaRequestDTO(
                Integer idEmpresa,
                Integer anoReferencia,
                Integer mesReferencia,
                String classeDocumento,
                Integer idTipoCorrespondenciaPai,
                Integer idTipoCorrespondenciaFilho,
                Boolean restrita,
                String numeroDocumento,
                String numeroProcesso,
                Integer idArea,
                Integer idResponsavelArea,
                String assunto,
                Integer idEntidade,
                Integer idEntidade2,
                Integer idEntidade3,
                Integer idEntidade4,
                Integer idSetorEntidade,
                Integer idResponsavelSetor,
                LocalDate datElaboracao,
                LocalDate datRecebimento,
                String tipoPrazo,
                Integer prazoOficio,
                Integer prazoInterno,
                LocalDate datFinalProtocolo,
                String numeroProtocoloInterno,
                String descricaoHistorico,
                List<CorrespondenciaAnexo> anexos,
                List<CorrespondenciaDestinatario> destinatarios,
                List<TipoAnexoCorrespondencia> tiposAnexo) implements Serializable {
        private static final long serialVersionUID = -4144675784057910193L;

        /**
         * corresp must not be null, and each call returns a fresh entity. Fields are copied as
         * given, so a null in the request becomes a null on the entity, apart from the two guarded
         * cases below.
         */
        public static Correspondencia toCorrespondencia(CorrespondenciaRequestDTO corresp) {

                Correspondencia correspData = new Correspondencia();

                // getId() is dereferenced here, so the new entity must already hold an id object.
                // A null idEmpresa leaves that id's company untouched.
                if (corresp.idEmpresa() != null)
                        correspData.getId().setIdEmpresa(corresp.idEmpresa());
                correspData.setAnoReferencia(corresp.anoReferencia());
                correspData.setMesReferencia(corresp.mesReferencia());
                // The child type wins over the parent: filho 12 with pai 3 stores 12, filho null
                // with pai 3 stores 3, and both null leave the type unset.
                if (corresp.idTipoCorrespondenciaFilho() != null)
                        correspData.setIdTipoCorrespondencia(corresp.idTipoCorrespondenciaFilho());
                else if (corresp.idTipoCorrespondenciaPai() != null)
                        correspData.setIdTipoCorrespondencia(corresp.idTipoCorrespondenciaPai());
                // Only Boolean.TRUE maps to 1; false and null both map to 0.
                correspData.setRestrita(Boolean.TRUE.equals(corresp.restrita()) ? 1 : 0);
                // Request names map to shorter entity names, e.g. numeroProcesso to nroProcesso
                // and idSetorEntidade to idSetor.
                correspData.setNroDocumento(corresp.numeroDocumento());
                correspData.setNroProcesso(corresp.numeroProcesso());
                correspData.setIdArea(corresp.idArea());
                correspData.setIdResponsavelArea(corresp.idResponsavelArea());
                correspData.setAssunto(corresp.assunto());
                correspData.setIdEntidade(corresp.idEntidade());
                correspData.setIdEntidade2(corresp.idEntidade2());
                correspData.setIdEntidade3(corresp.idEntidade3());
                correspData.setIdEntidade4(corresp.idEntidade4());
                correspData.setIdSetor(corresp.idSetorEntidade());
                correspData.setIdResponsavelSetor(corresp.idResponsavelSetor());
                correspData.setDatElaboracao(corresp.datElaboracao());
                correspData.setDatRecebimento(corresp.datRecebimento());
                correspData.setTipoPrazo(corresp.tipoPrazo());
                correspData.setPrazoOficio(corresp.prazoOficio());
                correspData.setPrazoInterno(corresp.prazoInterno());
                correspData.setDatFinalProtocolo(corresp.datFinalProtocolo());
                correspData.setNroProtocoloInterno(corresp.numeroProtocoloInterno());
                correspData.setDescricaoHistorico(corresp.descricaoHistorico());

                return correspData;
        }

}
