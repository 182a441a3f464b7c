/*
 * Lists the placeholder variables a minuta template may use, each tagged with a Grupo, a
 * description and a supplier that builds a sample value. The nested Grupo enum gives a display
 * description and an icon string, and finds its variables by scanning every constant in
 * declaration order. Name lookups go through the constant name itself, so getNome and isVariavel
 * match exactly, with letter case mattering.
 */
package br.com.galmetec.gesconsys.business.helper;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Variáveis disponíveis nos modelos de minuta, cada uma com seu grupo, descrição e valor de
 * exemplo.
 */
public enum VariavelMinuta {

  // --- Minuta ------------------------------------------------------------------------------
  V_NRO_MINUTA(Grupo.MINUTA,
      "Número da minuta gerado para a correspondência",
      () -> "ABCD 2026 DED 0962"),
  /**
   * The sample is computed from today's date on each getExemplo call, so it changes from day to
   * day instead of being fixed when the enum loads.
   */
  V_DATA_MINUTA(Grupo.MINUTA,
      "Data em que a minuta foi gerada",
      () -> CriarMinutaHelper.FMT_DATA.format(LocalDate.now())),
  V_DATA_MINUTA_EXTENSO(Grupo.MINUTA,
      "Data de geração da minuta, com o mês por extenso",
      () -> CriarMinutaHelper.FMT_DATA_EXTENSO.format(LocalDate.now())),

  // --- Correspondência ---------------------------------------------------------------------
  V_ASSUNTO(Grupo.CORRESPONDENCIA,
      "Assunto da correspondência",
      () -> "Solicitação de informações sobre obras"),
  V_NRO_DOCUMENTO(Grupo.CORRESPONDENCIA,
      "Número do documento recebido",
      () -> "Ofício nº 123/2026"),
  V_NRO_PROCESSO(Grupo.CORRESPONDENCIA,
      "Número do processo",
      () -> "102030.991000/2026-11"),
  V_REMETENTE(Grupo.CORRESPONDENCIA,
      "Remetente da correspondência",
      () -> "Maria Oliveira"),
  /**
   * The sample is five days before today: if today is the 10th, the sample shows the 5th,
   * formatted with the same FMT_DATA as the other dates.
   */
  V_DATA_RECEBIMENTO(Grupo.CORRESPONDENCIA,
      "Data de recebimento da correspondência",
      () -> CriarMinutaHelper.FMT_DATA.format(LocalDate.now().minusDays(5))),
  V_DATA_RESPOSTA(Grupo.CORRESPONDENCIA,
      "Data da resposta. Só é preenchida no envio; ao gerar a minuta costuma ficar em branco",
      () -> CriarMinutaHelper.FMT_DATA.format(LocalDate.now())),
  V_OBSERVACAO(Grupo.CORRESPONDENCIA,
      "Observação registrada na correspondência",
      () -> "Resposta em conjunto com a DED"),

  // --- Responsáveis ------------------------------------------------------------------------
  V_RESPONSAVEL(Grupo.RESPONSAVEIS,
      "Nome do responsável pela resposta",
      () -> "João da Silva"),
  V_RESPONSAVEL_RESPOSTA_CARGO(Grupo.RESPONSAVEIS,
      "Cargo do responsável pela resposta",
      () -> "Analista de Regulação"),
  V_RESPONSAVEL_AREA(Grupo.RESPONSAVEIS,
      "Nome do responsável da área",
      () -> "Ana Souza"),
  V_RESPONSAVEL_AREA_CARGO(Grupo.RESPONSAVEIS,
      "Cargo do responsável da área",
      () -> "Diretora de Contrato"),
  V_RESPONSAVEL_SETOR(Grupo.RESPONSAVEIS,
      "Contato do setor da entidade",
      () -> "Carlos Pereira"),

  // --- Entidade (destinatário da correspondência) -----------------------------------------
  V_ENTIDADE_NOME(Grupo.ENTIDADE,
      "Nome da entidade",
      () -> "Agência Reguladora de Transportes"),
  V_ENTIDADE_ENDERECO(Grupo.ENTIDADE,
      "Endereço (logradouro)",
      () -> "Rua das Acácias"),
  V_ENTIDADE_NUMERO(Grupo.ENTIDADE,
      "Número do endereço",
      () -> "250"),
  V_ENTIDADE_COMPLEMENTO(Grupo.ENTIDADE,
      "Complemento do endereço",
      () -> "3º andar"),
  V_ENTIDADE_BAIRRO(Grupo.ENTIDADE,
      "Bairro",
      () -> "Jardim Exemplo"),
  V_ENTIDADE_CEP(Grupo.ENTIDADE,
      "CEP",
      () -> "01000-000"),
  V_ENTIDADE_CIDADE(Grupo.ENTIDADE,
      "Cidade",
      () -> "São Paulo"),
  V_ENTIDADE_UF(Grupo.ENTIDADE,
      "UF",
      () -> "SP"),

  // --- Setor da entidade ------------------------------------------------------------------
  V_SETOR_ENTIDADE(Grupo.SETOR,
      "Nome do setor da entidade",
      () -> "Gestão e Administração do Contrato"),
  V_SETOR_ENTIDADE_SIGLA(Grupo.SETOR,
      "Sigla do setor",
      () -> "GAC"),
  V_SETOR_ENTIDADE_CATEGORIA(Grupo.SETOR,
      "Categoria do setor",
      () -> "GEACC");

  /**
   * Agrupamento das variáveis, com descrição e ícone.
   */
  @Getter
  @RequiredArgsConstructor
  public enum Grupo {
    /**
     * The first value is the display description and the second the icon string, both exposed
     * through the Lombok getters.
     */
    MINUTA("Minuta", "pi pi-file"),
    CORRESPONDENCIA("Correspondência", "pi pi-envelope"),
    RESPONSAVEIS("Responsáveis", "pi pi-users"),
    ENTIDADE("Entidade (destinatário)", "pi pi-building"),
    SETOR("Setor da entidade", "pi pi-sitemap");

    private final String descricao;
    private final String icone;

    /**
     * Filters values() by identity on grupo each time it is called, so the list follows
     * declaration order and is rebuilt on every call. For MINUTA it yields the three minuta
     * constants. Stream.toList gives an unmodifiable list.
     */
    public List<VariavelMinuta> getVariaveis() {
      return Arrays.stream(VariavelMinuta.values())
          .filter(v -> v.grupo == this)
          .toList();
    }
  }

  private final Grupo grupo;
  private final String descricao;

  /**
   * Kept as a Supplier so date-based samples are evaluated when read, not once at enum
   * initialization.
   */
  private final Supplier<String> exemplo;

  VariavelMinuta(Grupo grupo, String descricao, Supplier<String> exemplo) {
    this.grupo = grupo;
    this.descricao = descricao;
    this.exemplo = exemplo;
  }

  /**
   * Returns the constant name unchanged, e.g. V_ASSUNTO, which is the exact text isVariavel
   * accepts.
   */
  public String getNome() {
    return name();
  }

  public Grupo getGrupo() {
    return grupo;
  }

  public String getDescricao() {
    return descricao;
  }

  public String getExemplo() {
    return exemplo.get();
  }

  /**
   * Linear scan with exact, case-sensitive equals. An unknown or null name returns false, where
   * valueOf would throw instead.
   */
  public static boolean isVariavel(String nome) {
    for (VariavelMinuta v : values()) {
      if (v.name().equals(nome)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Wraps a fresh values() array, so the list is fixed-size and in declaration order, MINUTA first
   * and SETOR last.
   */
  public static List<Grupo> getGrupos() {
    return Arrays.asList(Grupo.values());
  }

}
