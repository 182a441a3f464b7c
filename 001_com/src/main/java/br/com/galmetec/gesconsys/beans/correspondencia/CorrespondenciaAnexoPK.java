/*
 * Embeddable composite primary key of a correspondence attachment: company, correspondence and
 * attachment sequence, each a non-null column and an indexed search field, with only the
 * correspondence id sortable.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.search.engine.backend.types.Sortable;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Embeddable
public class CorrespondenciaAnexoPK implements Serializable {

    private static final long serialVersionUID = 5810414808838021089L;

    @Column(name = "oid_empresa", nullable = false)
    @GenericField
    private Integer idEmpresa;

    @Column(name = "oid_correspondencia", nullable = false)
    @GenericField(sortable = Sortable.YES)
    private Integer idCorrespondencia;

    @Column(name = "seq_anexo", nullable = false)
    @GenericField
    private Integer sequencia;


    /**
     * Builds a display key from the non-null parts: company plus a colon, then correspondence and
     * sequence with no separator, so company 1, correspondence 23, sequence 4 gives "1:234".
     */
    public String getKeyTxt() {
        StringBuilder keyId = new StringBuilder();

        if(idEmpresa != null){
            keyId.append(idEmpresa).append(":");
        }
        if(idCorrespondencia != null){
            keyId.append(idCorrespondencia);
        }
        if(sequencia != null){
            keyId.append(sequencia);
        }
        return keyId.toString();
    }


}
