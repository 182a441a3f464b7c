/*
 * Holds one characteristic of a claim for a given revision, flattening a CaracteristicaPleito and
 * its base record into serializable fields. The copy constructor fills the initial budgeted,
 * approved and VPL values from an entity, while toCaracteristica builds a new entity from the
 * current ones. A round trip therefore moves those values from the initial fields to the current
 * fields, and leaves them null unless the current fields are set in between. Both directions
 * choose the index by revision type: REVISAO_ORCADA or a null type uses the initial index, and any
 * other type uses the current one.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import br.com.galmetec.gesconsys.beans.core.TipoRevisao;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class CaracteristicaRevisaoVO implements Serializable {

    private static final long serialVersionUID = 7101875102724978178L;

    private Integer idPleito;

    private Integer idEmpresa;

    private Integer seqCaracteristica;

    private Integer revisao;

    /**
     * Compared against TipoRevisao.REVISAO_ORCADA.getCode(), and a null value takes the same index
     * branch as the budgeted type.
     */
    private Character tipoRevisao;

    private Integer idTipoCaracteristica;

    private String tipoCaracteristica;

    private LocalDate dataCaracteristica;

    private String localizacao;

    private String descricao;

    private BigDecimal valorOrcadoInicial;

    private BigDecimal valorOrcadoAtual;

    private BigDecimal valorAprovadoInicial;

    private BigDecimal valorAprovadoAtual;

    private BigDecimal valorVplInicial;

    private BigDecimal valorVplAtual;

    /**
     * Only its first character reaches the entity, in toCaracteristica.
     */
    private String statusCaracteristica;

    private Integer depreciacao;

    private String itemAbertoPER;

    private Integer idItemPer;

    private Integer idTipoFluxoCaixa;

    private BigDecimal valorTir;

    private BigDecimal valorTirAprovado;

    private Integer idIndiceInicial;

    private Integer idIndiceAtual;

    private String indiceInicial;

    private String indiceAtual;

    private BigDecimal valorIrtInicial;

    private BigDecimal valorIrtAprovado;

    private LocalDateTime datHorCadastro;

    private Integer idUsuarioIns;

    private Boolean newVisao;

    private List<CaracteristicaCronograma> anosCronogramas;

    private Integer idAnexo;

    public CaracteristicaRevisaoVO() {
        super();
    }

    /**
     * getBase() is dereferenced without a null check, so the entity must arrive with its base
     * record loaded.
     */
    public CaracteristicaRevisaoVO(final CaracteristicaPleito caracteristica) {
        if (caracteristica.getId() != null) {
            this.setIdPleito(caracteristica.getId().getIdPleito());
            this.setSeqCaracteristica(caracteristica.getId().getSequencia());
            this.setRevisao(caracteristica.getId().getRevisao());
        }
        this.localizacao = caracteristica.getBase().getLocalizacao();
        this.descricao = caracteristica.getBase().getDescricao();
        this.depreciacao = caracteristica.getBase().getDepreciacao();
        this.itemAbertoPER = caracteristica.getBase().getItemPer();
        this.idItemPer = caracteristica.getBase().getIdItemPer();
        this.idTipoCaracteristica = caracteristica.getBase().getIdTipoCaracteristica();
        if (caracteristica.getBase().getTipoCaracteristica() != null) {
            this.tipoCaracteristica = caracteristica.getBase().getTipoCaracteristica().getDescricao();
        }
        this.tipoRevisao = caracteristica.getBase().getTipo();
        this.idAnexo = caracteristica.getIdAnexo();
        this.dataCaracteristica = caracteristica.getDataCaracteristica();

        // Entity amounts land only in the initial fields, and the current fields stay null until
        // set separately.
        this.valorOrcadoInicial = caracteristica.getOrcamento();
        this.valorAprovadoInicial = caracteristica.getAprovado();
        this.valorVplInicial = caracteristica.getValVpl();
        this.datHorCadastro = caracteristica.getDatHorCadastro();
        this.idUsuarioIns = caracteristica.getIdUsuarioIns();
        this.idEmpresa = caracteristica.getId().getIdEmpresa();
        this.idTipoFluxoCaixa = caracteristica.getIdTipoFluxoCaixa();
        this.valorTir = caracteristica.getValTir();
        this.idIndiceInicial = caracteristica.getIdIndice();
        // For the budgeted type the current index id stays null, so only the initial index is
        // known.
        if (tipoRevisao != null && !tipoRevisao.equals(TipoRevisao.REVISAO_ORCADA.getCode())) {
            this.idIndiceAtual = caracteristica.getIdIndice();
        }
        if (caracteristica.getIndiceReajuste() != null) {
            // revision type 'O' keeps the index description as the initial one
            if (tipoRevisao == null || tipoRevisao.equals(TipoRevisao.REVISAO_ORCADA.getCode())) {
                this.indiceInicial = caracteristica.getIndiceReajuste().getDescricao();
            } else {
                this.indiceAtual = caracteristica.getIndiceReajuste().getDescricao();
            }
        }
    }

    /**
     * Uses the current pair if either current value is set, otherwise the initial pair, and treats
     * a missing side as zero, e.g. current approved 150 with no current budget gives 150 - 0 =
     * 150. Returns zero, not null, when all four values are absent.
     */
    public BigDecimal getDiferenca() {
        if (this.valorOrcadoAtual != null || this.valorAprovadoAtual != null) {
            return (this.valorAprovadoAtual != null ? this.valorAprovadoAtual : BigDecimal.ZERO)
                    .subtract(this.valorOrcadoAtual != null ? this.valorOrcadoAtual : BigDecimal.ZERO);
        } else if (this.valorOrcadoInicial != null || this.valorAprovadoInicial != null) {
            return (this.valorAprovadoInicial != null ? this.valorAprovadoInicial : BigDecimal.ZERO)
                    .subtract(this.valorOrcadoInicial != null ? this.valorOrcadoInicial : BigDecimal.ZERO);
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Subtracts current from initial, the reverse order of getDiferenca, e.g. initial 100 and
     * current 80 give 20. Returns null only when both VPL values are missing.
     */
    public BigDecimal getDiferencaVpl() {
        BigDecimal vplInicial = this.valorVplInicial;
        BigDecimal vplAtual = this.valorVplAtual;
        if (vplInicial != null || vplAtual != null) {
            if (vplInicial == null) {
                vplInicial = BigDecimal.ZERO;
            }
            if (vplAtual == null) {
                vplAtual = BigDecimal.ZERO;
            }
            return vplInicial.subtract(vplAtual);
        }
        return null;
    }

    /**
     * Relies on the new entity already holding a non-null id, since getId() is used without a
     * check; the base record is created below only if absent.
     */
    public CaracteristicaPleito toCaracteristica() {
        final CaracteristicaPleito caracteristica = new CaracteristicaPleito();
        caracteristica.getId().setIdPleito(this.idPleito);
        caracteristica.getId().setRevisao(this.revisao);
        caracteristica.getId().setSequencia(this.seqCaracteristica);
        caracteristica.getId().setIdEmpresa(this.idEmpresa);
        caracteristica.setDataCaracteristica(this.dataCaracteristica);

        if (caracteristica.getBase() == null) {
            caracteristica.setBase(new CaracteristicaPleitoBase());
        }
        // The base id receives no revision; the revision is stored through setRevisao on the base
        // instead.
        caracteristica.getBase().getId().setIdPleito(this.idPleito);
        caracteristica.getBase().getId().setSequencia(this.seqCaracteristica);
        caracteristica.getBase().getId().setIdEmpresa(this.idEmpresa);
        caracteristica.getBase().setLocalizacao(this.localizacao);
        caracteristica.getBase().setDescricao(this.descricao);
        caracteristica.getBase().setDatHorCadastro(this.datHorCadastro);
        caracteristica.getBase().setIdUsuarioIns(this.idUsuarioIns);
        caracteristica.setIdAnexo(this.idAnexo);

        // Optional base fields are copied only when present, so absent values keep whatever
        // defaults the new entity has.
        if (idTipoCaracteristica != null) {
            caracteristica.getBase().setIdTipoCaracteristica(this.idTipoCaracteristica);
        }
        caracteristica.getBase().setRevisao(this.revisao);
        if (tipoRevisao != null) {
            caracteristica.getBase().setTipo(this.tipoRevisao);
        }
        if (depreciacao != null) {
            caracteristica.getBase().setDepreciacao(this.depreciacao);
        }
        // An empty item text is treated like null and not copied.
        if (itemAbertoPER != null && !itemAbertoPER.isEmpty()) {
            caracteristica.getBase().setItemPer(this.itemAbertoPER);
        }
        // Mirrors the constructor: non-budgeted types persist the current index, and the budgeted
        // type or a null type persists the initial one.
        if (this.tipoRevisao != null && !this.tipoRevisao.equals(TipoRevisao.REVISAO_ORCADA.getCode())) {
            caracteristica.setIdIndice(this.idIndiceAtual);
        } else {
            caracteristica.setIdIndice(this.idIndiceInicial);
        }
        if (this.idItemPer != null) {
            caracteristica.getBase().setIdItemPer(this.idItemPer);
        }
        if (statusCaracteristica != null) {
            // An empty status string would make charAt(0) throw StringIndexOutOfBoundsException.
            caracteristica.setStatus(this.statusCaracteristica.charAt(0));
        }
        caracteristica.setIdTipoFluxoCaixa(this.idTipoFluxoCaixa);
        caracteristica.setValTir(this.valorTir);
        caracteristica.setDatHorCadastro(this.datHorCadastro);
        caracteristica.setIdUsuarioIns(this.idUsuarioIns);
        // Writes the current amounts, not the initial ones read by the constructor.
        caracteristica.setOrcamento(this.valorOrcadoAtual);
        caracteristica.setAprovado(this.valorAprovadoAtual);
        caracteristica.setValVpl(this.valorVplAtual);
        return caracteristica;
    }

    /**
     * True only when a revision type is set and an initial budgeted value exists; the result is
     * never null.
     */
    public Boolean isVisaoConcessao() {
        return (this.tipoRevisao != null && this.valorOrcadoInicial != null);
    }

    /**
     * Same test as isVisaoConcessao but keyed on the initial approved value, so both can be true
     * together.
     */
    public Boolean isVisaoAgencia() {
        return (this.tipoRevisao != null && this.valorAprovadoInicial != null);
    }
}
