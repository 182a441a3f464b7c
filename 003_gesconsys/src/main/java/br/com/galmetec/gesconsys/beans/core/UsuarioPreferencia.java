package br.com.galmetec.gesconsys.beans.core;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Modela um objeto com a estrutura do BD para armazenar preferencias de usuarios.
 */
@Data
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Entity
@Table(name = "usuario_preferencia")
public class UsuarioPreferencia implements Serializable {

    /** Identificador unico, necessario apenas por questoes de serializacao */
    private static final long serialVersionUID = 1720997576682924423L;

    /** Identificador da preferencia */
    @Id
    @Column(name = "oid_preferencia")
    @TableGenerator(name = "usrPrefSeq",
                    table = "seq_table",
                    pkColumnName = "oid_sequencia",
                    pkColumnValue = "usuarioPreferencia.oid_preferencia",
                    valueColumnName = "nro_sequencia",
                    initialValue = 1,
                    allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "usrPrefSeq")
    private Integer id;

    /** Identificador do usuario */
    @Column(name = "oid_usuario", nullable = false)
    private Integer idUsuario;

    /** Tipo da preferencia */
    @Column(name = "ref_tipo", nullable = false, length = 80)
    private String tipo;

    /** Descricao da preferencia */
    @Column(name = "des_preferencia", nullable = false, length = 100)
    private String descricao;

    /** Identificador da empresa */
    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    /** Preferencia */
    @Column(name = "txt_preferencia", columnDefinition = "TEXT")
    private String preferencia;

    /** Instante da insercao da preferencia */
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    private LocalDateTime datHorCadastro;

    /** Identificador do usuario da insercao da preferencia */
    @Column(name = "oid_usuario_ins", updatable = false)
    private Integer idUsuarioIns;

    /** Instante da alteracao da preferencia */
    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    /** Identificador do usuario da alteracao da preferencia */
    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;

}
