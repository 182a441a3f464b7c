/*
 * JPA entity for a row of assinatura_digital that ties a signature to a correspondence and,
 * optionally, to a signature model. The foreign keys are written only through the plain id
 * columns, while the two lazy associations reuse those columns read-only. New instances start with
 * the digital-signature type code and the pending status code, and getStatusTxt turns the stored
 * status code into a Portuguese label.
 */
package br.com.galmetec.gesconsys.beans.documentos;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinatura;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Keeping the two lazy associations out of toString, equals and hashCode stops those generated
 * methods from loading them.
 */
@Data
@ToString(exclude = { "correspondencia", "modeloAssinatura" })
@EqualsAndHashCode(callSuper = false, exclude = { "correspondencia", "modeloAssinatura" })
@Entity
@Table(name = "assinatura_digital")
public class AssinaturaDigital implements Serializable {

   private static final long serialVersionUID = 5255677741784601404L;

   // Each insert takes the next value from the seq_table row keyed by
   // "assinatura_digital.oid_assinatura". An allocation size of 1 means no values are reserved in
   // advance.
   @Id
   @Column(name = "oid_assinatura")
   @TableGenerator(name = "assinaturaSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "assinatura_digital.oid_assinatura", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
   @GeneratedValue(strategy = GenerationType.TABLE, generator = "assinaturaSeq")
   private Integer id;

   // Together with idCorrespondencia this forms the composite key of the correspondencia join, so
   // both must be set here before persisting.
   @Column(name = "oid_empresa", nullable = false)
   private Integer idEmpresa;

   @Column(name = "oid_correspondencia", nullable = false)
   private Integer idCorrespondencia;
   
   @Column(name = "oid_modelo_assinatura")
   private Integer idModeloAssinatura;
   
   @Column(name = "ind_tipo", length = 3, nullable = false)
   private String tipo = TipoAssinatura.ASSINATURA_DIGITAL.getCode();
   
   @Column(name = "ind_status", length = 3, nullable = false)
   private String status = TipoStatusAssinatura.PENDENTE.getCode();
   
   @Column(name = "oid_envelope")
   private Integer idEnvelope;
   
   @Column(name = "nro_uuid_template", length = 50)
   private String uuidTemplate;
   
   // Changing this object does not change the stored keys, because the join columns are neither
   // insertable nor updatable.
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumns({ @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false), @JoinColumn(name = "oid_correspondencia", referencedColumnName = "oid_correspondencia", insertable = false, updatable = false) })
   private Correspondencia correspondencia;
   
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "oid_modelo_assinatura", referencedColumnName = "oid_modelo", insertable = false, updatable = false)
   private ModeloAssinatura modeloAssinatura;
   
   // Returns null when status is null or matches none of the three codes. For example, a status
   // equal to the ENCERRADA code yields "Encerrada".
   public String getStatusTxt() {
      if (status == null) {
         return null;
      }
      if (status.equals(TipoStatusAssinatura.ENCERRADA.getCode())) {
         return "Encerrada";
      }
      if (status.equals(TipoStatusAssinatura.PENDENTE.getCode())) {
         return "Pendente / Não iniciada";
      }
      if (status.equals(TipoStatusAssinatura.ANDAMENTO.getCode())) {
         return "Em andamento / Iniciada";
      }
      return null;
   }

}
