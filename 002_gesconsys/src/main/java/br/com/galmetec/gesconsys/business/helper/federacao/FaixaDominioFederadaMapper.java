/*
 * Converts demand entities (Demanda and its attachments, history entries, responsibles, versions
 * and logs) into federation DTOs. It offers a compact summary form and a detail form, and the
 * detail form nests requester, location, GUT matrix and financial sub-records. Every method is
 * static and holds no state, so call order doesn't matter. Lookup entities are flattened to
 * id/description pairs through the toItemCombo overloads, and each demand version is identified
 * outwardly by the string from handle. A null single object maps to null and a null collection
 * maps to an empty list, and the closed/cancelled flags stay null when the status data needed for
 * them is absent.
 */
package br.com.galmetec.gesconsys.business.helper.federacao;

import br.com.galmetec.gesconsys.beans.demanda.DemandaAnexo;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.DemandaLog;
import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavel;
import br.com.galmetec.gesconsys.beans.federacao.AnexoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioResumoDTO;
import br.com.galmetec.gesconsys.beans.federacao.FinanceiroFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.HandleFederado;
import br.com.galmetec.gesconsys.beans.federacao.HistoricoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.ItemComboDTO;
import br.com.galmetec.gesconsys.beans.federacao.LocalizacaoFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.LogFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.MatrizGutFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.ObjetivoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.RequerenteFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.ResponsavelFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.StatusFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.VersaoFederadaDTO;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;

import java.util.List;
import java.util.Objects;

public final class FaixaDominioFederadaMapper {

    private FaixaDominioFederadaMapper() {
    }

    /**
     * A null list gives an empty immutable list. A null element is kept as a null entry, because
     * toResumo returns null for it, no filter follows, and Stream.toList accepts nulls.
     */
    public static List<FaixaDominioResumoDTO> toResumos(List<Demanda> demandas) {
        if (demandas == null) {
            return List.of();
        }

        return demandas.stream()
                .map(FaixaDominioFederadaMapper::toResumo)
                .toList();
    }

    /**
     * Summary of one version. The second and third arguments are this row's version and the
     * demand's current version, so a caller can tell an old version from the latest. Lookups are
     * reduced to ItemComboDTO, and the requester appears only as its plain getRequerente value.
     */
    public static FaixaDominioResumoDTO toResumo(Demanda demanda) {
        if (demanda == null) {
            return null;
        }

        return new FaixaDominioResumoDTO(
                handle(demanda),
                demanda.getId().getVersao(),
                demanda.getVersaoAtual(),
                demanda.getNroProtocolo(),
                demanda.getTitulo(),
                demanda.getDatHorSolicitacao(),
                toItemCombo(demanda.getObjetivo()),
                toItemCombo(demanda.getTipo()),
                toItemCombo(demanda.getArea()),
                toStatus(demanda.getStatusInfo()),
                toItemCombo(demanda.getCidade()),
                toItemCombo(demanda.getRodovia()),
                toItemCombo(demanda.getTrecho()),
                demanda.getKmInicial(),
                demanda.getKmFinal(),
                demanda.getRequerente(),
                toItemCombo(demanda.getAreaEmpresa()),
                toItemCombo(demanda.getResponsavelArea()),
                toItemCombo(demanda.getUsuario()),
                demanda.getDatHorEncerramento(),
                demanda.getPrazoDemanda(),
                isEncerrada(demanda));
    }

    /**
     * Detail view of one version. The comprovantes are passed in separately rather than read from
     * the demand, and they end up inside the financial sub-record via toFinanceiro. Unlike
     * toResumo, the objective keeps its detailed description and payment flag through toObjetivo.
     * The requester, location, GUT matrix and financial groups are always built, even when all
     * their fields are null.
     */
    public static FaixaDominioFederadaDTO toDetalhe(
            Demanda demanda,
            List<DemandaAnexo> comprovantes) {

        if (demanda == null) {
            return null;
        }

        return new FaixaDominioFederadaDTO(
                handle(demanda),
                demanda.getId().getVersao(),
                demanda.getVersaoAtual(),
                demanda.getNroProtocolo(),
                demanda.getTitulo(),
                demanda.getDatHorSolicitacao(),
                toObjetivo(demanda.getObjetivo()),
                toItemCombo(demanda.getTipo()),
                toItemCombo(demanda.getArea()),
                toStatus(demanda.getStatusInfo()),
                null,
                toItemCombo(demanda.getCidade()),
                toItemCombo(demanda.getRodovia()),
                toItemCombo(demanda.getTrecho()),
                demanda.getKmInicial(),
                demanda.getKmFinal(),
                demanda.getFaixa(),
                demanda.getSentido(),
                demanda.getNumeroTermoAutorizativo(),
                toItemCombo(demanda.getUsuario()),
                toRequerente(demanda),
                demanda.getDiasPrazo(),
                demanda.getTipoPrazo(),
                demanda.getPrazoDemanda(),
                demanda.getObservacoes(),
                demanda.getJustificativa(),
                demanda.getDatHorEncerramento(),
                toItemCombo(demanda.getAreaEmpresa()),
                toItemCombo(demanda.getResponsavelArea()),
                toLocalizacao(demanda),
                toMatrizGut(demanda),
                toFinanceiro(demanda, comprovantes),
                demanda.getIndicePriorizaMunic(),
                demanda.getIndicePriorizaTrafego(),
                demanda.getIndicePriorizaAcidente(),
                demanda.getIndicePriorizacaoGlobal(),
                isEncerrada(demanda),
                isCancelada(demanda),
                demanda.getDatHorAlteracao());
    }

    /**
     * Groups the requester fields and always returns an object, never null, even when every field
     * is empty.
     */
    private static RequerenteFederadoDTO toRequerente(Demanda demanda) {
        return new RequerenteFederadoDTO(
                demanda.getTipoRequerente(),
                demanda.getRequerente(),
                demanda.getCpfRequerente(),
                demanda.getCnpjRequerente(),
                demanda.getIndAberturaOutraParte(),
                demanda.getAceitePagamento());
    }

    /**
     * Always returns an object; a demand without coordinates yields a location whose fields are
     * all null.
     */
    private static LocalizacaoFederadaDTO toLocalizacao(Demanda demanda) {
        return new LocalizacaoFederadaDTO(
                demanda.getLocal(),
                demanda.getNomenclaturaAlca(),
                demanda.getLatitudeInicial(),
                demanda.getLatitudeFinal(),
                demanda.getLongitudeInicial(),
                demanda.getLongitudeFinal());
    }

    private static MatrizGutFederadaDTO toMatrizGut(Demanda demanda) {
        return new MatrizGutFederadaDTO(
                demanda.getGravidade(),
                demanda.getUrgencia(),
                demanda.getTendencia(),
                demanda.getInovacao());
    }

    /**
     * A null comprovantes list becomes an empty attachment list through toAnexos, so the financial
     * record never holds a null list.
     */
    private static FinanceiroFederadoDTO toFinanceiro(
            Demanda demanda,
            List<DemandaAnexo> comprovantes) {
        return new FinanceiroFederadoDTO(
                demanda.getValorDemanda(),
                demanda.getValorAdicional(),
                demanda.getIsentoPagamento(),
                toAnexos(comprovantes));
    }

    /**
     * Null elements are dropped: toAnexo returns null only for a null element, and the filter
     * removes it. toHistoricos and toResponsaveis follow the same pattern.
     */
    public static List<AnexoFederadoDTO> toAnexos(List<DemandaAnexo> anexos) {
        if (anexos == null) {
            return List.of();
        }

        return anexos.stream()
                .map(FaixaDominioFederadaMapper::toAnexo)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Each part of the link row is read defensively. A missing composite id leaves the sequence
     * null. A missing file leaves uuid, name, extension and size null, while the link's own type,
     * date and user are still copied.
     */
    public static AnexoFederadoDTO toAnexo(DemandaAnexo demandaAnexo) {
        if (demandaAnexo == null) {
            return null;
        }
        // Read once so the four file fields below share one null check.
        var arquivo = demandaAnexo.getAnexo();
        return new AnexoFederadoDTO(
                demandaAnexo.getId() != null ? demandaAnexo.getId().getSequencia() : null,
                demandaAnexo.getIdAnexo(),
                arquivo != null ? arquivo.getUuid() : null,
                arquivo != null ? arquivo.getNome() : null,
                arquivo != null ? arquivo.getExtensao() : null,
                arquivo != null ? arquivo.getTamanho() : null,
                demandaAnexo.getTipoAnexo(),
                demandaAnexo.getDatHorCadastro(),
                toItemCombo(demandaAnexo.getUsuario()));
    }

    /**
     * Builds the DTO from a bare file with no link row, so the sequence and the uploading user are
     * null and the type comes from the caller. The id is taken from the file's composite id, and
     * the upload time stands in for the registration date.
     */
    public static AnexoFederadoDTO toAnexo(Anexo arquivo, String tipoAnexo) {
        if (arquivo == null) {
            return null;
        }

        return new AnexoFederadoDTO(
                null,
                arquivo.getId() != null ? arquivo.getId().getIdAnexo() : null,
                arquivo.getUuid(),
                arquivo.getNome(),
                arquivo.getExtensao(),
                arquivo.getTamanho(),
                tipoAnexo,
                arquivo.getDatHorUpload(),
                null);
    }

    public static List<HistoricoFederadoDTO> toHistoricos(List<DemandaHistorico> historicos) {
        if (historicos == null) {
            return List.of();
        }

        return historicos.stream()
                .map(FaixaDominioFederadaMapper::toHistorico)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * The answered entry is mapped with toHistoricoSemResposta, so only one level of reply is
     * carried. If A replies to B and B replies to C, A's DTO holds B and B's reply field is null,
     * which also keeps a cycle of replies from recursing without end. The attachment is built from
     * the entry's own file and type.
     */
    public static HistoricoFederadoDTO toHistorico(DemandaHistorico historico) {
        if (historico == null) {
            return null;
        }

        return new HistoricoFederadoDTO(
                historico.getId() != null ? historico.getId().getSequencia() : null,
                historico.getId() != null ? historico.getId().getVersao() : null,
                historico.getDatHorHistorico(),
                historico.getDescricao(),
                historico.getDescricaoHtml(),
                toItemCombo(historico.getUsuario()),
                historico.getTipoAcesso(),
                historico.getTipoAnexo(),
                historico.getOrigem(),
                toAnexo(historico.getAnexo(), historico.getTipoAnexo()),
                toHistoricoSemResposta(historico.getHistoricoResposta()),
                historico.getSeqHistoricoOrigem(),
                historico.getIndAnonimo());
    }

    /**
     * Same mapping as toHistorico except that the reply field is fixed to null; keep the two
     * argument lists in step whenever HistoricoFederadoDTO changes.
     */
    private static HistoricoFederadoDTO toHistoricoSemResposta(DemandaHistorico historico) {
        if (historico == null) {
            return null;
        }

        return new HistoricoFederadoDTO(
                historico.getId() != null ? historico.getId().getSequencia() : null,
                historico.getId() != null ? historico.getId().getVersao() : null,
                historico.getDatHorHistorico(),
                historico.getDescricao(),
                historico.getDescricaoHtml(),
                toItemCombo(historico.getUsuario()),
                historico.getTipoAcesso(),
                historico.getTipoAnexo(),
                historico.getOrigem(),
                toAnexo(historico.getAnexo(), historico.getTipoAnexo()),
                null,
                historico.getSeqHistoricoOrigem(),
                historico.getIndAnonimo());
    }

    public static List<ResponsavelFederadoDTO> toResponsaveis(List<DemandaResponsavel> responsaveis) {
        if (responsaveis == null) {
            return List.of();
        }

        return responsaveis.stream()
                .map(FaixaDominioFederadaMapper::toResponsavel)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Sequence and version come from the composite id and are null when it is missing; area and
     * responsible user become id/description pairs.
     */
    public static ResponsavelFederadoDTO toResponsavel(DemandaResponsavel responsavel) {
        if (responsavel == null) {
            return null;
        }

        return new ResponsavelFederadoDTO(
                responsavel.getId() != null ? responsavel.getId().getSequencia() : null,
                responsavel.getId() != null ? responsavel.getId().getVersao() : null,
                responsavel.getOrdem(),
                toItemCombo(responsavel.getArea()),
                toItemCombo(responsavel.getResponsavel()),
                responsavel.getPrazo(),
                responsavel.getObservacao());
    }

    /**
     * Null entries are filtered before mapping. The last flag is true only when the demand's
     * current version equals the row's own version: with current version 3 and rows 1, 2 and 3,
     * only row 3 is marked, and a null current version marks none.
     */
    public static List<VersaoFederadaDTO> toVersoes(List<Demanda> versoes) {
        if (versoes == null) {
            return List.of();
        }

        return versoes.stream()
                .filter(Objects::nonNull)
                .map(versao -> new VersaoFederadaDTO(
                        handle(versao),
                        versao.getId().getVersao(),
                        versao.getNroProtocolo(),
                        versao.getTitulo(),
                        versao.getDatHorAlteracao(),
                        versao.getVersaoAtual() != null
                                && versao.getVersaoAtual().equals(versao.getId().getVersao())))
                .toList();
    }

    /**
     * Null entries are dropped before mapping, and a log without a composite id keeps a null
     * sequence.
     */
    public static List<LogFederadoDTO> toLogs(List<DemandaLog> logs) {
        if (logs == null) {
            return List.of();
        }

        return logs.stream()
                .filter(Objects::nonNull)
                .map(log -> new LogFederadoDTO(
                        log.getId() != null ? log.getId().getSequencia() : null,
                        log.getDatHorHistorico(),
                        log.getDescricaoHistorico(),
                        log.getDescricaoComplementar(),
                        toItemCombo(log.getUsuario())))
                .toList();
    }

    /**
     * Keeps the detailed description and payment flag that the toItemCombo overload for the same
     * type leaves out.
     */
    public static ObjetivoFederadoDTO toObjetivo(DemandaObjetivo objetivo) {
        if (objetivo == null) {
            return null;
        }

        return new ObjetivoFederadoDTO(
                objetivo.getId(),
                objetivo.getDescricao(),
                objetivo.getDescricaoDetalhada(),
                objetivo.getPagamento());
    }

    public static StatusFederadoDTO toStatus(DemandaStatus status) {
        if (status == null) {
            return null;
        }

        return new StatusFederadoDTO(
                status.getId(),
                status.getDescricao(),
                status.getStatus(),
                status.getPrazo(),
                status.getPermitirComentario());
    }

    /**
     * The toItemCombo overloads share one rule: null in gives null out, otherwise the id plus a
     * display text, which is getDescricao for every type except Usuario, where it is getNome.
     */
    public static ItemComboDTO toItemCombo(DemandaArea area) {
        return area == null ? null : new ItemComboDTO(area.getId(), area.getDescricao());
    }

    public static ItemComboDTO toItemCombo(DemandaTipo tipo) {
        return tipo == null ? null : new ItemComboDTO(tipo.getId(), tipo.getDescricao());
    }

    public static ItemComboDTO toItemCombo(DemandaObjetivo objetivo) {
        return objetivo == null ? null : new ItemComboDTO(objetivo.getId(), objetivo.getDescricao());
    }

    public static ItemComboDTO toItemCombo(Cidade cidade) {
        return cidade == null ? null : new ItemComboDTO(cidade.getId(), cidade.getDescricao());
    }

    public static ItemComboDTO toItemCombo(Rodovia rodovia) {
        return rodovia == null ? null : new ItemComboDTO(rodovia.getId(), rodovia.getDescricao());
    }

    public static ItemComboDTO toItemCombo(Trecho trecho) {
        return trecho == null ? null : new ItemComboDTO(trecho.getId(), trecho.getDescricao());
    }

    public static ItemComboDTO toItemCombo(EmpresaArea area) {
        return area == null ? null : new ItemComboDTO(area.getId(), area.getDescricao());
    }

    public static ItemComboDTO toItemCombo(Usuario usuario) {
        return usuario == null ? null : new ItemComboDTO(usuario.getId(), usuario.getNome());
    }

    /**
     * Outward identifier for one demand version: company id, demand id and version from the
     * composite id are passed to HandleFederado.encode. A null demand or id gives null, so the DTO
     * then carries no handle.
     */
    public static String handle(Demanda demanda) {
        if (demanda == null || demanda.getId() == null) {
            return null;
        }

        return HandleFederado.encode(
                demanda.getId().getIdEmpresa(),
                demanda.getId().getIdDemanda(),
                demanda.getId().getVersao());
    }

    /**
     * Tri-state: null when the status info or the group is missing, otherwise the entity's own
     * isEncerrada answer. The demanda must be non-null, which both callers check before getting
     * here.
     */
    private static Boolean isEncerrada(Demanda demanda) {
        if (demanda.getStatusInfo() == null || demanda.getGrupo() == null) {
            return null;
        }
        return demanda.isEncerrada();
    }

    /**
     * Unlike isEncerrada, only the status info is required, not the group; without it the result
     * is null.
     */
    private static Boolean isCancelada(Demanda demanda) {
        if (demanda.getStatusInfo() == null) {
            return null;
        }
        return demanda.isCancelada();
    }
}
