package br.com.galmetec.gesconsys.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Resolve, durante a importação em lote da planilha, a cadeia de revisões de cada protocolo:
 * agrupa as linhas por protocolo, adota a demanda já existente na base quando houver e sinaliza
 * revisões repetidas no lote, fora de ordem ou com buraco na cadeia.
 */
public final class CadeiaRevisoesFaixaDominio {

  /** Consulta na base, injetável. */
  public interface ConsultaBase {

    /** Valores de Demanda.ID que carregam o protocolo. */
    List<Integer> idsPorProtocolo(String protocolo);

    /** Se a revisão existe na cadeia daquela demanda. */
    boolean existeRevisaoNaCadeia(Integer idDemanda, Integer revisao);
  }

  public enum Situacao {

    /** Protocolo sem cadeia no banco e no lote: nascerá nova cadeia na primeira revisão importada. */
    NOVA_CADEIA,

    /** Cadeia já existente (no banco ou no lote): esta revisão entra nela. */
    REVISAO_DA_CADEIA,

    /** A mesma (protocolo, REV.) já veio em outra linha deste lote. */
    REVISAO_REPETIDA_NO_LOTE
  }

  /**
   * Estado de um protocolo ao longo do lote.
   *
   * <p>{@code idDemanda} é nulo enquanto o protocolo ainda não tem cadeia (protocolo novo) e passa a
   * valer assim que a primeira revisão for de fato importada.
   * {@code adotadaDaBase} distingue uma cadeia que EXISTIA antes da carga da que a própria carga
   * criou.
   */
  @Getter
  public static final class Grupo {

    private final String protocolo;

    private Integer idDemanda;

    private boolean adotadaDaBase;

    /** REV. da demanda → linha da planilha. */
    private final Map<Integer, Integer> linhaPorRevisao = new LinkedHashMap<>();

    /** Revisões gravadas, para o resumo do lote. */
    private final List<Integer> revisoesImportadas = new ArrayList<>();

    /** Avisos do protocolo como um todo. */
    private final List<String> avisos = new ArrayList<>();

    /**
     * This is the last revision accepted for the protocol in line order, not the highest. The
     * out-of-order check compares against it.
     */
    private Integer ultimaRevisaoVista;

    private Grupo(final String protocolo) {
      this.protocolo = protocolo;
    }
  }

  /**
   * Resultado da análise de uma linha: o que fazer com ela.
   */
  @Getter
  public static final class Decisao {

    private final Situacao situacao;

    /** ID da cadeia adotada, nulo enquanto o protocolo não tiver cadeia. */
    private final Integer idDemanda;

    /** Revisão normalizada (0 quando não informada), que é a que entra na chave do grupo. */
    private final Integer revisao;

    /** A revisão já existe na base. */
    private final boolean revisaoJaExisteNaBase;

    private final List<String> avisos;

    /** Preenchido quando a linha deve ser recusada. Avisos nunca recusam. */
    private final String erro;

    private Decisao(final Situacao situacao,
                    final Integer idDemanda,
                    final Integer revisao,
                    final boolean revisaoJaExisteNaBase,
                    final List<String> avisos,
                    final String erro) {
      this.situacao = situacao;
      this.idDemanda = idDemanda;
      this.revisao = revisao;
      this.revisaoJaExisteNaBase = revisaoJaExisteNaBase;
      this.avisos = avisos;
      this.erro = erro;
    }

    public boolean isRepetidaNoLote() {
      return Situacao.REVISAO_REPETIDA_NO_LOTE.equals(this.situacao);
    }
  }

  private final ConsultaBase consulta;

  /** Chave: protocolo. Ordem de inserção preservada. */
  private final Map<String, Grupo> grupos = new LinkedHashMap<>();

  public CadeiaRevisoesFaixaDominio(final ConsultaBase consulta) {
    if (consulta == null) {
      throw new IllegalArgumentException("ConsultaBase não pode ser nula.");
    }
    this.consulta = (consulta);
  }

  /**
   * Resolve uma linha. O protocolo é usado sem espaços nas pontas e a revisão pode ser nula, que
   * vira 0.
   *
   * @param numeroLinha linha da planilha, usada na mensagem de revisão repetida no lote
   */
  public Decisao resolver(final String protocolo,
                          final Integer revisao,
                          final int numeroLinha) {
    final List<String> avisos = new ArrayList<>();

    final String chave = CadeiaRevisoesFaixaDominio.chave(protocolo);
    final Integer rev = normalizar(revisao);

    /* Protocolo ausente: a linha segue como demanda nova, sem agrupamento. */
    if (chave == null) {
      // The line returns without a group, so lines with a blank protocol are never checked for
      // repeats or gaps.
      return new Decisao(Situacao.NOVA_CADEIA, null, rev, false, avisos, null);
    }

    Grupo grupo = this.grupos.get(chave);

    /* Primeira vez que o protocolo aparece na carga: é aqui que a base entra. */
    if (grupo == null) {
      grupo = new Grupo(chave);
      // The group is stored before the lookup, so the base is queried once per protocol per batch,
      // even when the lookup finds no chain.
      this.grupos.put(chave, grupo);

      final List<Integer> ids = this.consulta.idsPorProtocolo(chave);
      if (ids != null && !ids.isEmpty()) {
        /*
         * O banco pode guardar mais de uma cadeia para o mesmo protocolo. A escolha é
         * determinística, sempre a de menor ID, e o usuário é avisado.
         */
        grupo.idDemanda = Collections.min(ids);
        grupo.adotadaDaBase = true;

        if (ids.size() > 1) {
          grupo.avisos.add(String.format(
              "Processo '%s' tem %d cadeias de revisão na base (demandas %s), de carga anterior ao"
                  + " agrupamento por revisão. Esta carga usou a demanda %d; as demais NÃO foram"
                  + " consolidadas e continuam existindo como demandas separadas na consulta.",
              chave, ids.size(), ids, grupo.idDemanda));
        }
      }
    }

    /* Mesma (protocolo, revisão) duas vezes na planilha: a segunda linha é recusada. */
    final Integer linhaAnterior = grupo.linhaPorRevisao.get(rev);
    if (linhaAnterior != null) {
      // This returns before the group is touched, so the first line's number and the last seen
      // revision stay unchanged.
      return new Decisao(Situacao.REVISAO_REPETIDA_NO_LOTE, grupo.idDemanda, rev, false, avisos,
          String.format(
              "Processo '%s' revisão %d já apareceu na linha %d desta planilha; linha recusada "
                  + "(duas linhas não podem gravar a mesma revisão da demanda).",
              chave, rev, linhaAnterior));
    }

    // This is queried for every accepted line. It only fills the decision flag and never refuses
    // the line.
    final boolean jaExisteNaBase = this.consulta.existeRevisaoNaCadeia(grupo.idDemanda, rev);

    /* Planilha fora de ordem: apenas avisa, a linha é importada. */
    if (grupo.ultimaRevisaoVista != null && rev < grupo.ultimaRevisaoVista) {
      avisos.add(String.format(
          "As linhas do processo '%s' não estão em ordem crescente de REV (revisão %d veio depois"
              + " da %d); a linha foi importada mesmo assim.",
          chave, rev, grupo.ultimaRevisaoVista));
    }

    /*
     * O grupo é só a visão parcial que o lote vai montando; a consulta ao banco completa a
     * verificação da revisão anterior.
     */
    if (rev > 0) {
      final int anterior = rev - 1;
      final boolean naoExisteNoLote = !grupo.linhaPorRevisao.containsKey(anterior);
      // Because of short-circuiting, the base is asked about the previous revision only when the
      // batch lacks it. REV 3 after REV 2 in the batch makes no query, while REV 3 alone queries
      // REV 2.
      final boolean naoExisteNaBase = naoExisteNoLote
          && !this.consulta.existeRevisaoNaCadeia(grupo.idDemanda, anterior);

      if (naoExisteNoLote && naoExisteNaBase) {
        avisos.add(String.format(
            "Revisão %d do processo '%s' não existe nesta cadeia nem nesta planilha;"
                + " a cadeia de revisões fica com buraco.",
            anterior, chave));
      }
    }

    // Take revisions 2, 0, 1 in that order: 0 warns (0 < 2), then the last seen becomes 0, so 1
    // does not warn.
    grupo.linhaPorRevisao.put(rev, numeroLinha);
    grupo.ultimaRevisaoVista = rev;

    // Every line of a new protocol stays NOVA_CADEIA until registrarImportada supplies an id.
    final Situacao situacao = (grupo.idDemanda != null)
        ? Situacao.REVISAO_DA_CADEIA
        : Situacao.NOVA_CADEIA;

    return new Decisao(situacao, grupo.idDemanda, rev, jaExisteNaBase, avisos, null);
  }

  /**
   * Registra uma revisão importada. É aqui que uma cadeia nova passa a ter id, para que a próxima
   * revisão do mesmo protocolo caia no ramo de cadeia existente.
   */
  public void registrarImportada(final String protocolo,
                                 final Integer revisao,
                                 final Integer idDemanda) {
    final String chave = CadeiaRevisoesFaixaDominio.chave(protocolo);

    if (chave == null) {
      return;
    }

    final Grupo grupo = this.grupos.get(chave);

    // A protocol that never passed through resolver is ignored here.
    if (grupo == null) {
      return;
    }

    // Only the first id sticks. A chain adopted from the base, or set by an earlier import, is
    // never replaced.
    if (grupo.idDemanda == null) {
      grupo.idDemanda = idDemanda;
    }

    grupo.revisoesImportadas.add(normalizar(revisao));
  }

  public Collection<Grupo> grupos() {
    // This returns a copy, so callers cannot add or remove groups, but the Grupo objects
    // themselves are shared.
    return new ArrayList<>(this.grupos.values());
  }

  /** Grupos que efetivamente gravaram alguma revisão, para o resumo por protocolo. */
  public Collection<Grupo> gruposComImportacao() {
    // This excludes protocols whose lines were resolved but never imported, and adopted chains
    // that wrote nothing in this batch.
    return this.grupos.values().stream()
        .filter(g -> g.idDemanda != null && !g.revisoesImportadas.isEmpty())
        .collect(Collectors.toCollection(ArrayList::new));
  }

  private static String chave(final String protocolo) {
    if (protocolo == null || protocolo.trim().isEmpty()) {
      /* Sem protocolo a linha não está ligada a cadeia alguma: cada uma nasce demanda nova. */
      return null;
    }
    return protocolo.trim();
  }

  private static Integer normalizar(final Integer revisao) {
    /* Revisão ausente conta como 0. */
    return (revisao == null) ? 0 : revisao;
  }
}
