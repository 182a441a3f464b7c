/*
 * Maps one profile row per user, keyed by the user's id, holding the password, status indicators
 * and personal and work details. Status columns are integers where 1 means set and 0 means unset.
 * The Flag and Boolean accessors turn them into Boolean values, and the Boolean setters write them
 * back as 1 or 0. Lombok @Data generates the plain getters, setters, equals, hashCode and
 * toString.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Table(name = "usuario_extensao_perfil")
@Data
public class UsuarioPerfil implements Serializable {

    private static final long serialVersionUID = -5447451599816288770L;

    public static Integer TIPO_AUTH_NATIVO = 0;
    public static Integer TIPO_AUTH_NUCLEO = 1;

    /**
     * The same oid_usuario column is also the join column of usuario below, so this field is the
     * only one that writes it.
     */
    @Id
    @Column(name = "oid_usuario", unique = true, nullable = false)
    private Integer idUsuario;

    @Column(name = "des_senha", nullable = false, length = 32)
    private String senha;

    @Column(name = "ind_bloqueado", nullable = false)
    private Integer bloqueado;

    @Column(name = "ind_admin", nullable = false)
    private Integer administrador;

    /**
     * Nullable, unlike bloqueado and administrador; the accessors below read a null here
     * differently.
     */
    @Column(name = "ind_inativo")
    private Integer inativo;

    @Column(name = "ind_assinatura_digital")
    private Integer tipoAssinatura;

    @Column(name = "oid_usuario_inativacao")
    private Integer idUsuarioInativacao;

    @Column(name = "dat_hor_inativacao")
    private LocalDateTime datHorInativacao;

    @Column(name = "dat_hor_expiracao")
    private LocalDateTime datHorExpiracao;

    @Column(name = "des_nro_cpf", length = 20)
    private String cpfCnpj;

    @Column(name = "des_nro_matricula", length = 20)
    private String nroMatricula;

    @Column(name = "oid_fornecedor")
    private Integer idFornecedor;

    @Column(name = "des_endereco", length = 100)
    private String endereco;

    @Column(name = "des_cidade", length = 50)
    private String cidade;

    @Column(name = "des_uf", length = 2)
    private String uf;

    @Column(name = "des_local_trabalho", length = 50)
    private String localTrabalho;

    @Column(name = "ind_formacao", length = 4)
    private String formacao;

    @Column(name = "oid_rodovia")
    private Integer idRodovia;

    @Column(name = "ind_utiliza_rodovia")
    private Integer utilizacaoRodovia;

    @Column(name = "ind_tipo_veiculo")
    private Integer tipoVeiculo;

    @Column(name = "des_superior_imediato", length = 70)
    private String superiorImediato;

    @Column(name = "nro_telefone", length = 20)
    private String telefone;

    @Column(name = "des_avatar_url", length = 500)
    private String avatarUrl;

    @Column(name = "ind_dados_anonimos")
    private Integer dadosAnonimos;

    /**
     * Excluded from the generated equals, hashCode and toString, so those methods do not read the
     * lazily loaded association.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_usuario", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private Usuario usuario;

    public Boolean isAdministradorFlag() {
        return administrador !=null && administrador.equals(1);
    }

    public Boolean isAtivoFlag() {
        // A null indicator counts as active, while isInativoFlag counts it as not inactive. A
        // value of 2 makes both methods return false.
        if (inativo == null)
            return true;
        else
            return inativo.equals(0);
    }

    public Boolean isInativoFlag() {
        return inativo != null && inativo.equals(1);
    }

    public Boolean isBloqueadoFlag() {
        return bloqueado != null && bloqueado.equals(1);
    }

    /**
     * A block left by failed logins (the user has failed authentications counted) can be undone
     * by redefining the password through the e-mailed link; a block set by an administrator
     * cannot.
     */
    public Boolean isBloqueadoDesfazivelPorEmailFlag() {
        // Returns false when usuario is null, so a block counts as undoable by e-mail only when
        // the association is available.
        return isBloqueadoFlag() && usuario != null && usuario.getFalhasAutenticacao() != null
                && usuario.getFalhasAutenticacao() > 0;
    }

    public Boolean getAdministradorBoolean() {
        // The Integer is unboxed before comparing with 1, so only the value 1 gives true.
        return administrador != null && administrador == 1;
    }

    public void setAdministradorBoolean(Boolean adminBool) {
        // A null argument stores 0, so the column is never left null by this setter.
        administrador = adminBool != null && adminBool ? 1 : 0;
    }

    public Boolean getInativoBoolean() {
        return inativo != null && inativo == 1;
    }

    public void setInativoBoolean(Boolean adminBool) {
        inativo = adminBool != null && adminBool ? 1 : 0;
    }

    public Boolean isDadosAnonimosFlag() {
        return dadosAnonimos !=null && dadosAnonimos.equals(1);
    }

    public void setDadosAnonimosFlag(Boolean dadosAnonimos) {
        // A null argument stores 0, the same as false.
        this.dadosAnonimos = dadosAnonimos !=null && dadosAnonimos ? 1 : 0;
    }

}
