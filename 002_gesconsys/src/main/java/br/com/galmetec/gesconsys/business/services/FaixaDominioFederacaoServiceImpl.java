/*
 * Serves federation clients with road right-of-way demands, and demands of other groups, for one
 * company at a time. Reads load entities through DemandaService, CadastroService,
 * SegurancaService, CoreService and GedService and map them to DTOs, mostly via
 * FaixaDominioFederadaMapper. Writes build entities from incoming DTOs and hand them to
 * DemandaService. Each public entry point rejects a null company id, directly or through the
 * overload it delegates to. The area, user, objective, type, highway, city, segment and attachment
 * ids carried by create, update, responsible and third-party lot writes are checked against that
 * company's own lists. Creation and update share aplicarDados, and update first compares the base
 * version and alteration time with the stored record.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.demanda.DemandaAnexo;
import br.com.galmetec.gesconsys.beans.demanda.DemandaControleTerceiro;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavel;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoOrigemHistorico;
import br.com.galmetec.gesconsys.beans.federacao.AnexoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.AreaEmpresaFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.CidadeFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.CombosFaixaDominioDTO;
import br.com.galmetec.gesconsys.beans.federacao.ControleTerceiroFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.HistoricoEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.HistoricoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.ItemComboDTO;
import br.com.galmetec.gesconsys.beans.federacao.LogFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.OpcaoDTO;
import br.com.galmetec.gesconsys.beans.federacao.ResponsavelEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.ResponsavelFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.RespostaEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.ResumoFaixaDominioFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.ResumoItemFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.RodoviaFederadaDTO;
import br.com.galmetec.gesconsys.beans.federacao.SituacaoEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.TerceiroEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.TipoArquivoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.TipoFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.VersaoFederadaDTO;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.TipoFaixa;
import br.com.galmetec.gesconsys.beans.shared.TipoSentido;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.helper.federacao.FaixaDominioFederadaMapper;
import br.com.galmetec.gesconsys.business.helper.federacao.FederacaoRegistroAlteradoException;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean with no per-request fields: besides static constants it holds only injected
 * services, so every value travels through method parameters and the service calls.
 */
@Service
public class FaixaDominioFederacaoServiceImpl implements FaixaDominioFederacaoService {

  /**
   * Used by criar for its creation audit line, and by buscarAnexo and idsDe, which log an
   * unreadable attachment or malformed id and skip it instead of failing.
   */
  private static final Logger logger = LoggerFactory.getLogger(FaixaDominioFederacaoServiceImpl.class);

  /**
   * Anexos que comprovam a cobranca (quitacao).
   */
  private static final Set<String> TIPOS_ANEXO_COMPROVANTE = Set.of("CP1", "CP2", "NF1", "NF2");

  /**
   * Main delegate for demand reads and writes, including histories, responsibles and third-party
   * lots. The one exception is the single-attachment lookup in buscarAnexo, which goes through
   * gedService.
   */
  @Autowired
  private DemandaService demandaService;

  /**
   * Supplies highways, segments, segment cities and company areas, used both for the combo lists
   * and for the ownership checks.
   */
  @Autowired
  private CadastroService cadastroService;

  /**
   * Looks up users and their company links, both to put names on user ids and to confirm that a
   * user id is linked to the requesting company.
   */
  @Autowired
  private SegurancaService segurancaService;

  /**
   * Provides the company record, whose sigla accompanies history uploads, and the company's
   * configured direction setting.
   */
  @Autowired
  private CoreService coreService;

  /**
   * Used only by buscarAnexo, to resolve the attachment ids stored in third-party lots.
   */
  @Autowired
  private GedService gedService;

  /**
   * Overload that pins the group to FAIXA_DOMINIO, so the objectives and types returned are those
   * of the right-of-way group.
   */
  @Override
  @Transactional(readOnly = true)
  public CombosFaixaDominioDTO getCombos(Integer idEmpresa) {
    // Grupo padrao: Faixa de Dominio.
    return getCombos(idEmpresa, TipoDemanda.FAIXA_DOMINIO.getCode());
  }

  @Override
  @Transactional(readOnly = true)
  public CombosFaixaDominioDTO getCombos(Integer idEmpresa, Integer grupo) {
    validarEmpresa(idEmpresa);

    // Rodovias e trechos sao escopados pela empresa da requisicao.
    List<Rodovia> rodovias = naoNulo(cadastroService.findRodovias(null, idEmpresa, null));
    // Segments and segment cities are looked up from the company's highways, not by company id, so
    // they stay within the same scope as the highway list.
    List<Trecho> trechos = naoNulo(cadastroService.findTrechosByRodovias(rodovias));
    List<TrechoCidade> trechosCidade = naoNulo(cadastroService.findCidadesTrechoByEmpresa(rodovias));

    // Areas, statuses and company areas are company-wide; only objectives depend on the group
    // passed in.
    List<DemandaArea> areas = naoNulo(demandaService.findAreas(idEmpresa, null));
    List<DemandaObjetivo> objetivos = naoNulo(demandaService.findObjetivos(idEmpresa, null, grupo));
    List<DemandaStatus> status = naoNulo(demandaService.findStatus(idEmpresa, null));
    List<EmpresaArea> areasEmpresa = naoNulo(cadastroService.findAreasByEmpresa(idEmpresa, false));

    // Filtra tipos pela lista de objetivos retornada (que ja e' filtrada pelo grupo recebido),
    // pois o findTipos nao filtra por grupo.
    Set<Integer> idsObjetivosFxd = objetivos.stream()
        .map(DemandaObjetivo::getId)
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());

    // A type with a null objective id is dropped as well, so only types whose objective appears in
    // objetivos remain. For example, with objectives {5, 8}, a type under objective 9 is left out.
    List<TipoFederadoDTO> tipos = naoNulo(demandaService.findTipos(idEmpresa, null, null)).stream()
        .filter(tipo -> tipo.getIdObjetivo() != null && idsObjetivosFxd.contains(tipo.getIdObjetivo()))
        .map(tipo -> new TipoFederadoDTO(
            tipo.getId(), tipo.getDescricao(), tipo.getIdObjetivo(), tipo.getClassificacao()))
        .toList();

    // Descricao da rodovia por id, usada para montar o rotulo "Rodovia - Trecho".
    Map<Integer, String> descricaoPorRodovia = rodovias.stream()
        .filter(rodovia -> rodovia.getId() != null)
        .collect(Collectors.toMap(Rodovia::getId, Rodovia::getDescricao, (atual, novo) -> atual));

    // Arguments follow the DTO constructor order: areas, objectives, filtered types, statuses,
    // segment cities (null results of toCidade removed), labelled segments, company areas with
    // responsible and substitute, directions and lanes. A segment whose highway id is not in the
    // map gets a null highway description, and its label is the segment description alone.
    return new CombosFaixaDominioDTO(
        areas.stream().map(FaixaDominioFederadaMapper::toItemCombo).toList(),
        objetivos.stream().map(FaixaDominioFederadaMapper::toObjetivo).toList(),
        tipos,
        status.stream().map(FaixaDominioFederadaMapper::toStatus).toList(),
        trechosCidade.stream().map(this::toCidade).filter(Objects::nonNull).toList(),
        trechos.stream()
            .map(trecho -> new RodoviaFederadaDTO(
                trecho.getId(),
                trecho.getDescricao(),
                trecho.getIdRodovia(),
                descricaoPorRodovia.get(trecho.getIdRodovia()),
                rotuloRodovia(descricaoPorRodovia.get(trecho.getIdRodovia()), trecho.getDescricao())))
            .toList(),
        areasEmpresa.stream()
            .map(area -> new AreaEmpresaFederadaDTO(
                area.getId(),
                area.getDescricao(),
                FaixaDominioFederadaMapper.toItemCombo(area.getResponsavel()),
                FaixaDominioFederadaMapper.toItemCombo(area.getSubstituto())))
            .toList(),
        sentidosDe(idEmpresa),
        faixas());
  }

  /**
   * Returns an empty list, not an error, when the type id is null, the type is unknown, it has no
   * files, or it belongs to another company. The caller therefore sees the same result in all four
   * cases.
   */
  @Override
  @Transactional(readOnly = true)
  public List<TipoArquivoFederadoDTO> findArquivosDoTipo(Integer idEmpresa, Integer idTipo) {
    validarEmpresa(idEmpresa);
    if (idTipo == null) {
      return List.of();
    }

    // 'idEmpresa' bloqueia que um cliente da federacao leia arquivos de um tipo pertencente a
    // outra empresa.
    DemandaTipo tipo = demandaService.getTipoById(idTipo);
    if (tipo == null || tipo.getArquivos() == null) {
      return List.of();
    }
    if (!idEmpresa.equals(tipo.getIdEmpresa())) {
      return List.of();
    }

    // Each file yields its sequence within the type (null when the file has no composite id),
    // order, name, file kind, mandatory flag and maximum upload size.
    return tipo.getArquivos().stream()
        .map(arquivo -> new TipoArquivoFederadoDTO(
            arquivo.getId() != null ? arquivo.getId().getSequencia() : null,
            arquivo.getOrdem(),
            arquivo.getNomeArquivo(),
            arquivo.getTipoArquivo(),
            arquivo.getObrigatorio(),
            arquivo.getTamanhoMaximoUpload()))
        .toList();
  }

  /** Valores de sentido conforme a configuracao de sentidos da empresa. */
  private List<OpcaoDTO> sentidosDe(Integer idEmpresa) {
    // The setting is cast to String and read twice: getByConfig builds the option list, and
    // Padrao.fromConfig decides whether 'Ambos' is appended.
    String padrao = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.DEMANDA_PADRAO_SENTIDO);
    var opcoes = new ArrayList<OpcaoDTO>();
    for (TipoSentido sentido : TipoSentido.getByConfig(padrao)) {
      opcoes.add(new OpcaoDTO(sentido.getCode(), sentido.getDescricao()));
    }
    // No padrao convencional acrescenta a opcao 'Ambos'.
    if (TipoSentido.Padrao.fromConfig(padrao) == TipoSentido.Padrao.CONVENCIONAL) {
      opcoes.add(new OpcaoDTO("A", "Ambos"));
    }
    return opcoes;
  }

  /**
   * Covers every TipoFaixa constant in declaration order. The option value is the constant's
   * toString() and the label is its code.
   */
  private static List<OpcaoDTO> faixas() {
    return Arrays.stream(TipoFaixa.values())
        .map(faixa -> new OpcaoDTO(faixa.toString(), faixa.getCode()))
        .toList();
  }

  /**
   * Builds a city combo entry labelled like 'Cidade - [Km 12 ao Km 30]'. Returns null when the
   * segment city or its city is missing, and getCombos removes those entries.
   */
  private CidadeFederadaDTO toCidade(TrechoCidade trechoCidade) {
    if (trechoCidade == null || trechoCidade.getCidade() == null) {
      return null;
    }

    // A new NumberFormat is created on each call in the JVM default locale, with grouping on and
    // zero to two decimals. Under an English locale 1234.567 prints as 1,234.57 and 12.0 as 12.
    NumberFormat nmf = DecimalFormat.getInstance();
    nmf.setGroupingUsed(true);
    nmf.setMaximumFractionDigits(2);
    nmf.setMinimumFractionDigits(0);
    StringBuilder rotulo = new StringBuilder();
    rotulo.append(trechoCidade.getCidade().getDescricao());
    rotulo.append(" - ");
    rotulo.append("[Km ").append(nmf.format(trechoCidade.getKmInicial()));
    rotulo.append(" ao Km ");
    // With no final km, the label ends as '[Km 12 ao Km ]'.
    if (trechoCidade.getKmFinal() != null) {
      rotulo.append(nmf.format(trechoCidade.getKmFinal()));
    }
    rotulo.append("]");

    return new CidadeFederadaDTO(
        trechoCidade.getId(),
        trechoCidade.getIdCidade(),
        trechoCidade.getCidade().getDescricao(),
        trechoCidade.getIdTrecho(),
        trechoCidade.getTrecho() != null ? trechoCidade.getTrecho().getDescricao() : null,
        trechoCidade.getIdRodovia(),
        trechoCidade.getKmInicial(),
        trechoCidade.getKmFinal(),
        rotulo.toString());
  }

  // Junta as descricoes de rodovia e trecho, omitindo a que estiver vazia.
  private static String rotuloRodovia(String descricaoRodovia, String descricaoTrecho) {
    // A blank value counts as missing: ('BR-101', ' ') gives 'BR-101', (null, 'Trecho 2') gives
    // 'Trecho 2', and both present give 'BR-101 - Trecho 2'. When the highway is missing, the
    // segment value is returned as is, even if it is also null or blank.
    if (descricaoRodovia == null || descricaoRodovia.isBlank()) {
      return descricaoTrecho;
    }
    if (descricaoTrecho == null || descricaoTrecho.isBlank()) {
      return descricaoRodovia;
    }
    return descricaoRodovia + " - " + descricaoTrecho;
  }

  @Override
  @Transactional(readOnly = true)
  public FaixaDominioFederadaDTO getDetalhe(Integer idEmpresa, Integer idDemanda, Integer versao) {
    validarEmpresa(idEmpresa);
    // The demand service takes the demand id before the company id. A missing record yields null
    // here, whereas atualizar and salvarAnexoHistorico throw.
    Demanda demanda = demandaService.getDemandaById(idDemanda, idEmpresa, versao);
    if (demanda == null) {
      return null;
    }

    // Os comprovantes so sao carregados quando o objetivo exige pagamento.
    List<DemandaAnexo> comprovantes = List.of();
    // Only an objective whose payment flag is 'S', in any case, loads attachments. Attachment
    // types are upper-cased before matching, so 'cp1' counts as a receipt just like 'CP1'.
    if (demanda.getObjetivo() != null && "S".equalsIgnoreCase(demanda.getObjetivo().getPagamento())) {
      comprovantes = naoNulo(demandaService.findAnexos(idEmpresa, idDemanda)).stream()
          .filter(anexo -> anexo.getTipoAnexo() != null
              && TIPOS_ANEXO_COMPROVANTE.contains(anexo.getTipoAnexo().toUpperCase()))
          .toList();
    }

    return FaixaDominioFederadaMapper.toDetalhe(demanda, comprovantes);
  }

  @Override
  @Transactional(readOnly = true)
  public List<HistoricoFederadoDTO> findHistoricos(Integer idEmpresa, Integer idDemanda, Integer versao,
      TipoAcessoHistorico acessoHistorico) {
    validarEmpresa(idEmpresa);
    // The access-level filter is applied by demandaService; this method only narrows by version
    // afterwards. A null list reaches the mapper unchanged.
    List<DemandaHistorico> historicos = demandaService.findHistoricos(idDemanda, idEmpresa, acessoHistorico);

    // Quando informada a versao, filtra a lista pela versao.
    if (versao != null && historicos != null) {
      // When a version is requested, a history without a composite id is excluded, because its
      // version cannot be compared.
      historicos = historicos.stream()
          .filter(hist -> hist.getId() != null && versao.equals(hist.getId().getVersao()))
          .toList();
    }

    return FaixaDominioFederadaMapper.toHistoricos(historicos);
  }

  @Override
  @Transactional(readOnly = true)
  public List<AnexoFederadoDTO> findAnexos(Integer idEmpresa, Integer idDemanda) {
    validarEmpresa(idEmpresa);
    // Pass-through: the company id scopes the query, and the mapper receives the list exactly as
    // returned, null included.
    return FaixaDominioFederadaMapper.toAnexos(demandaService.findAnexos(idEmpresa, idDemanda));
  }

  @Override
  @Transactional(readOnly = true)
  public List<ResponsavelFederadoDTO> findResponsaveis(Integer idEmpresa, Integer idDemanda) {
    validarEmpresa(idEmpresa);
    // Responsibles come from findByDemand and are mapped in the order the service returns them.
    return FaixaDominioFederadaMapper.toResponsaveis(demandaService.findByDemanda(idEmpresa, idDemanda));
  }

  @Override
  @Transactional(readOnly = true)
  public List<VersaoFederadaDTO> findVersoes(Integer idEmpresa, Integer idDemanda) {
    validarEmpresa(idEmpresa);
    // Versions are read with the company id first and mapped without further filtering.
    return FaixaDominioFederadaMapper.toVersoes(demandaService.findVersoesDemanda(idEmpresa, idDemanda));
  }

  @Override
  @Transactional(readOnly = true)
  public List<LogFederadoDTO> findLogs(Integer idEmpresa, Integer idDemanda) {
    validarEmpresa(idEmpresa);
    // Logs are read with the company id first and mapped without further filtering.
    return FaixaDominioFederadaMapper.toLogs(demandaService.findLogs(idEmpresa, idDemanda));
  }

  @Override
  @Transactional(readOnly = true)
  public List<ControleTerceiroFederadoDTO> findControlesTerceiros(Integer idEmpresa, Integer idDemanda) {
    validarEmpresa(idEmpresa);
    List<DemandaControleTerceiro> lotes = naoNulo(demandaService.findControlesTerceiros(idEmpresa, idDemanda));
    // When there are no lots, the method returns at once and skips the user lookup that the name
    // map would need.
    if (lotes.isEmpty()) {
      return List.of();
    }

    // Mapa id -> nome montado a partir dos usuarios vinculados a empresa.
    Map<Integer, String> nomePorUsuario = naoNulo(
        segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, null)).stream()
        .filter(vinculo -> vinculo.getId() != null && vinculo.getUsuario() != null)
        .collect(Collectors.toMap(
            vinculo -> vinculo.getId().getIdUsuario(),
            vinculo -> vinculo.getUsuario().getNome(),
            (atual, novo) -> atual));

    // The name map is built once and shared by all lots. A user id that appears twice keeps its
    // first name, and a user with no link to the company gets a null name rather than causing a
    // failure.
    return lotes.stream()
        .map(lote -> toControleTerceiro(idEmpresa, lote, nomePorUsuario))
        .toList();
  }

  /**
   * Maps one lot. Attachments can trigger one gedService lookup per listed id plus two for the
   * delivery ids, and buscarAnexo turns each failed lookup into a skipped entry.
   */
  private ControleTerceiroFederadoDTO toControleTerceiro(Integer idEmpresa, DemandaControleTerceiro lote,
      Map<Integer, String> nomePorUsuario) {
    // O campo de usuarios e' uma lista "<id>,<id>,..."; nomes sao resolvidos pelo mapa.
    List<ItemComboDTO> usuarios = idsDe(lote.getUsuarios()).stream()
        .map(idUsuario -> new ItemComboDTO(idUsuario, nomePorUsuario.get(idUsuario)))
        .toList();

    // Anexos enviados ao terceiro chegam em lista separada por virgula; cada id e'
    // resolvido para {@code AnexoFederadoDTO}, na ordem do lote.
    List<AnexoFederadoDTO> anexos = idsDe(lote.getAnexos()).stream()
        .map(idAnexo -> buscarAnexo(idEmpresa, idAnexo))
        .filter(Objects::nonNull)
        .toList();

    // Os dois campos de entrega sao simples IDs; unificados numa lista (quando nao ha id,
    // o item fica fora).
    var anexosEntrega = new ArrayList<AnexoFederadoDTO>();
    // The first delivery attachment is always added before the second. A missing or unreadable one
    // just shortens the list, so a single remaining entry may come from either field.
    adicionarSeExistir(anexosEntrega, buscarAnexo(idEmpresa, lote.getIdAnexoEntrega()));
    adicionarSeExistir(anexosEntrega, buscarAnexo(idEmpresa, lote.getIdAnexo2Entrega()));

    // An approver is built only when an approval or rejection user is recorded. Its name can still
    // be null if that user is not linked to the company.
    ItemComboDTO aprovador = lote.getIdUsuarioAprovacaoReprovacao() != null
        ? new ItemComboDTO(lote.getIdUsuarioAprovacaoReprovacao(),
            nomePorUsuario.get(lote.getIdUsuarioAprovacaoReprovacao()))
        : null;

    // The lot's sequence is null when the lot has no composite id.
    return new ControleTerceiroFederadoDTO(
        lote.getId() != null ? lote.getId().getSequencia() : null,
        lote.getDatHorEnvio(),
        usuarios,
        anexos,
        lote.getDatPrevisaoEntrega(),
        lote.getStatus(),
        lote.getObservacaoEntrega(),
        lote.getDatHorEntrega(),
        anexosEntrega,
        lote.getDatHorAprovacaoReprovacao(),
        aprovador);
  }

  /** Resolve o metadado de um anexo; null quando ausente ou ilegivel (nao quebra o lote). */
  private AnexoFederadoDTO buscarAnexo(Integer idEmpresa, Integer idAnexo) {
    // Null ids are expected here, since either delivery field of a lot may be empty.
    if (idAnexo == null) {
      return null;
    }
    try {
      return FaixaDominioFederadaMapper.toAnexo(gedService.getAnexoById(idEmpresa, idAnexo), null);
    } catch (Exception exc) {
      // Um anexo ilegivel nao deve derrubar a leitura do lote; loga e segue.
      logger.warn("Federação: anexo {} não pôde ser lido (empresa={}).", idAnexo, idEmpresa, exc);
      return null;
    }
  }

  /**
   * Keeps the null results of buscarAnexo out of the delivery list.
   */
  private static void adicionarSeExistir(List<AnexoFederadoDTO> destino, AnexoFederadoDTO anexo) {
    if (anexo != null) {
      destino.add(anexo);
    }
  }

  /** Converte a lista de ids separada por virgula numa lista; ignora valores invalidos. */
  private static List<Integer> idsDe(String valores) {
    // For '3, 7,,x,9', the split gives '3', ' 7', '', 'x', '9'. Trimming and the empty filter drop
    // the blank, 'x' is logged and dropped, and the result is [3, 7, 9], with order and duplicates
    // kept. Null or blank input returns an immutable empty list; otherwise the list is a mutable
    // ArrayList.
    if (valores == null || valores.isBlank()) {
      return List.of();
    }
    return Arrays.stream(valores.trim().split(","))
        .map(String::trim)
        .filter(item -> !item.isEmpty())
        .map(item -> {
          try {
            return Integer.valueOf(item);
          } catch (NumberFormatException exc) {
            logger.warn("Federação: id inválido ignorado em controle de terceiros: '{}'", item);
            return null;
          }
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * Overload for the right-of-way group; it is the group code that unlocks the faixa, sentido and
   * status defaults below.
   */
  @Override
  public String criar(Integer idEmpresa, String loginActing, FaixaDominioEscritaDTO dados) {
    // Grupo padrao: Faixa de Dominio.
    return criar(idEmpresa, loginActing, dados, TipoDemanda.FAIXA_DOMINIO.getCode());
  }

  @Override
  public String criar(Integer idEmpresa, String loginActing, FaixaDominioEscritaDTO dados, Integer grupo) {
    // Both guards run before resolverUsuario, so a missing company or body fails before any user
    // lookup.
    validarEmpresa(idEmpresa);
    validarDados(dados);

    // Resolve o operador na instalacao de origem.
    Usuario usuario = resolverUsuario(loginActing);

    // O grupo decide se o registro e' criado como Faixa de Dominio ou como demanda comum.
    Demanda demanda = new Demanda();
    // Company and group are set before aplicarDados because its objective check reads both back
    // from the demand. The requester defaults to the acting operator, and aplicarDados may replace
    // it with idDemandante or loginDemandante.
    demanda.getId().setIdEmpresa(idEmpresa);
    demanda.setGrupo(grupo);
    demanda.setIdUsuarioDemanda(usuario.getId());
    // The request time comes from the server clock at creation, not from the client.
    demanda.setDatHorSolicitacao(LocalDateTime.now());
    aplicarDados(demanda, dados);
    // Carrega o objetivo completo a partir do id informado.
    if (demanda.getIdObjetivo() != null) {
      // The full objective is loaded only after aplicarDados has confirmed that the id belongs to
      // the company's group.
      demanda.setObjetivo(demandaService.getObjetivoById(demanda.getIdObjetivo()));
    }

    final Demanda criada;
    // Defaults are filled after aplicarDados because it copies faixa and sentido only when
    // present, and status only when given. For the right-of-way group, a request without these
    // ends up with 'FAIXA_1', direction 'C', status 1 and public flag 0.
    if (TipoDemanda.FAIXA_DOMINIO.getCode().equals(grupo)) {
      // Valores padrao de faixa, sentido, status e publicidade quando nao informados.
      if (demanda.getFaixa() == null) {
        demanda.setFaixa("FAIXA_1");
      }
      if (demanda.getSentido() == null) {
        demanda.setSentido('C');
      }
      if (demanda.getStatus() == null) {
        demanda.setStatus(1);
      }
      if (demanda.getDemandaPublica() == null) {
        demanda.setDemandaPublica(0);
      }
      criada = demandaService.createFaixaDominio(demanda, usuario.getLogin(), null, null);
    } else {
      // Other groups get only the public-flag default; faixa, sentido and status stay as
      // aplicarDados left them.
      if (demanda.getDemandaPublica() == null) {
        demanda.setDemandaPublica(0);
      }
      criada = demandaService.createDemanda(demanda, usuario.getLogin(), null, null);
    }
    // A null from either create call becomes a BusinessException, so this method never returns a
    // handle for a missing record.
    if (criada == null) {
      throw new BusinessException("O registro não pôde ser criado na instalação de origem.");
    }
    logger.info("Federação: registro {} aberto por '{}' (empresa={}, grupo={}).",
        criada.getNroProtocolo(), usuario.getLogin(), idEmpresa, grupo);
    // The string returned to the client is the mapper's handle derived from the created demand.
    return FaixaDominioFederadaMapper.handle(criada);
  }

  @Override
  public void atualizar(Integer idEmpresa, Integer idDemanda, Integer versao, Integer idUsuario,
      FaixaDominioEscritaDTO dados) {
    validarEmpresa(idEmpresa);
    validarDados(dados);

    // Carrega a versao pedida destacada e grava via demandaService.updateDemanda.
    Demanda demanda = demandaService.getDemandaByIdDestacada(idDemanda, idEmpresa, versao);
    // A missing record raises an exception here instead of returning null as getDetalhe does.
    if (demanda == null) {
      throw new BusinessException("Registro não encontrado na instalação de origem.");
    }

    // Concorrencia otimista: a versao e o DAT_HOR_ALTERACAO carregados pelo cliente devem
    // coincidir com os atuais.
    conferirVersao(demanda, dados.versaoBase());
    // Both checks run before aplicarDados, so a stale client changes nothing. A null base value
    // skips its own check, and a null stored version or timestamp also lets the request through.
    conferirAlteracao(demanda, dados.datHorAlteracaoBase());

    aplicarDados(demanda, dados);
    // This new timestamp is the value the next editor must send back as datHorAlteracaoBase to
    // pass conferirAlteracao.
    demanda.setDatHorAlteracao(LocalDateTime.now());
    demandaService.updateDemanda(demanda, idUsuario);
  }

  /**
   * Copies the write DTO onto the entity after checking the referenced ids against the demand's
   * own company. Most fields are copied as given, so a null clears the stored value. Faixa,
   * sentido, status and the requester are different: they keep their current value when the DTO
   * leaves them out.
   */
  private void aplicarDados(Demanda demanda, FaixaDominioEscritaDTO dados) {
    // The company is read from the demand rather than passed in, so the method serves creation,
    // where criar has just set it, and update, where it was loaded.
    Integer idEmpresaDem = demanda.getId().getIdEmpresa();
    // These six checks run before any field is written, and each issues its own query. When a city
    // and a segment are given, the company's highways are fetched up to three times.
    exigirObjetivoDaEmpresa(idEmpresaDem, demanda.getGrupo(), dados.idObjetivo());
    exigirTipoDaEmpresa(idEmpresaDem, dados.idTipo());
    exigirRodoviaDaEmpresa(idEmpresaDem, dados.idRodovia());
    exigirCidadeDaEmpresa(idEmpresaDem, dados.idCidade());
    exigirTrechoDaEmpresa(idEmpresaDem, dados.idTrecho());
    exigirAreaDemandaDaEmpresa(idEmpresaDem, dados.idAreaDemanda());

    demanda.setTitulo(dados.titulo());
    demanda.setIdObjetivo(dados.idObjetivo());
    demanda.setIdTipo(dados.idTipo());
    demanda.setIdAreaDemanda(dados.idAreaDemanda());
    demanda.setIdCidade(dados.idCidade());
    demanda.setIdRodovia(dados.idRodovia());
    demanda.setIdTrecho(dados.idTrecho());
    demanda.setKmInicial(dados.kmInicial());
    demanda.setKmFinal(dados.kmFinal());

    // Faixa e sentido so' entram quando vierem preenchidos; nulo aqui significa 'nao vieram',
    // nunca 'limpar'.
    if (dados.faixa() != null) {
      demanda.setFaixa(dados.faixa());
    }
    if (dados.sentido() != null) {
      demanda.setSentido(dados.sentido());
    }
    demanda.setNumeroTermoAutorizativo(dados.numeroTermoAutorizativo());

    // Demandante por id ou por login; sem nenhum dos dois, mantem o atual.
    if (dados.idDemandante() != null) {
      exigirUsuarioDaEmpresa(demanda.getId().getIdEmpresa(), dados.idDemandante(), "O demandante");
      demanda.setIdUsuarioDemanda(dados.idDemandante());
    } else if (dados.loginDemandante() != null && !dados.loginDemandante().isBlank()) {
      Usuario demandante = resolverUsuario(dados.loginDemandante());
      exigirUsuarioDaEmpresa(demanda.getId().getIdEmpresa(), demandante.getId(), "O demandante");
      demanda.setIdUsuarioDemanda(demandante.getId());
    }

    demanda.setTipoRequerente(dados.tipoRequerente());
    demanda.setRequerente(dados.requerente());
    demanda.setCpfRequerente(dados.cpfRequerente());
    demanda.setCnpjRequerente(dados.cnpjRequerente());
    demanda.setDiasPrazo(dados.diasPrazo());
    demanda.setTipoPrazo(dados.tipoPrazo());
    demanda.setPrazoDemanda(dados.prazoDemanda());
    demanda.setObservacoes(dados.observacoes());
    // O status so muda quando informado; reabrir/encerrar tem operacao dedicada de situacao.
    if (dados.status() != null) {
      demanda.setStatus(dados.status());
    }

    // Unlike the first six checks, these two run after most fields have been copied. The exception
    // still stops criar and atualizar before their save call.
    exigirAreaDaEmpresa(idEmpresaDem, dados.idAreaEmpresa());
    exigirUsuarioDaEmpresa(idEmpresaDem, dados.idResponsavelArea(), "O responsável pela área");

    demanda.setIdAreaEmpresa(dados.idAreaEmpresa());
    demanda.setIdResponsavelArea(dados.idResponsavelArea());

    demanda.setLocal(dados.local());

    demanda.setNomenclaturaAlca(dados.nomenclaturaAlca());
    demanda.setLatitudeInicial(dados.latitudeInicial());
    demanda.setLatitudeFinal(dados.latitudeFinal());
    demanda.setLongitudeInicial(dados.longitudeInicial());
    demanda.setLongitudeFinal(dados.longitudeFinal());
    demanda.setGravidade(dados.gravidade());
    demanda.setUrgencia(dados.urgencia());
    demanda.setTendencia(dados.tendencia());
    demanda.setInovacao(dados.inovacao());

    demanda.setValorDemanda(dados.valorDemanda());
    demanda.setValorAdicional(dados.valorAdicional());
    demanda.setIsentoPagamento(dados.isentoPagamento());
  }

  /**
   * Concorrencia otimista pela versao: a versao carregada pelo cliente ({@code versaoBase})
   * deve ser a versao atual do registro. {@code null} desliga a checagem.
   */
  private static void conferirVersao(Demanda demanda, Integer versaoBase) {
    // For example, a client that opened version 2 sends versaoBase 2. If a revision has since made
    // version 3 current, the save is rejected with FederacaoRegistroAlteradoException.
    if (versaoBase == null) {
      return;
    }
    if (demanda.getVersaoAtual() != null && !demanda.getVersaoAtual().equals(versaoBase)) {
      throw new FederacaoRegistroAlteradoException("O registro foi alterado na instalação de origem"
          + " depois que esta tela foi aberta. Recarregue antes de gravar para não sobrescrever a"
          + " alteração.");
    }
  }

  /**
   * Concorrencia otimista na edicao in-place, onde a versao nao muda: compara o instante da
   * ultima alteracao ({@code DAT_HOR_ALTERACAO}). {@code null} desliga a checagem.
   */
  private static void conferirAlteracao(Demanda demanda, LocalDateTime datHorAlteracaoBase) {
    // LocalDateTime.equals compares down to the nanosecond, so the client must send back exactly
    // the value it loaded; a copy truncated to seconds does not match.
    if (datHorAlteracaoBase == null) {
      return;
    }
    if (demanda.getDatHorAlteracao() != null
        && !demanda.getDatHorAlteracao().equals(datHorAlteracaoBase)) {
      throw new FederacaoRegistroAlteradoException("O registro foi alterado na instalação de origem"
          + " depois que esta tela foi aberta. Recarregue antes de gravar para não sobrescrever a"
          + " alteração.");
    }
  }

  @Override
  public Integer salvarHistorico(Integer idEmpresa, Integer idDemanda, Integer idUsuario, HistoricoEscritaDTO dados) {
    validarEmpresa(idEmpresa);
    if (dados == null) {
      throw new BusinessException("Andamento não informado.");
    }

    DemandaHistorico historico = new DemandaHistorico();
    historico.getId().setIdEmpresa(idEmpresa);
    historico.getId().setIdDemanda(idDemanda);
    historico.getId().setVersao(dados.versao());
    // The sequence is copied only when the client sends one; version, demand and company always
    // come from the request.
    if (dados.sequencia() != null) {
      historico.getId().setSequencia(dados.sequencia());
    }
    historico.setDescricao(dados.descricao());
    historico.setDescricaoHtml(dados.descricaoHtml());
    // Time and origin are always set here, never taken from the client, and the access level falls
    // back to INTERNO's code when omitted.
    historico.setDatHorHistorico(LocalDateTime.now());
    historico.setOrigem(TipoOrigemHistorico.DEMANDA.getCode());
    historico
        .setTipoAcesso(dados.tipoAcesso() != null ? dados.tipoAcesso() : TipoAcessoHistorico.INTERNO.getCode());
    historico.setTipoAnexo(dados.tipoAnexo());

    // O autor do andamento e' o operador local.
    historico.setIdUsuarioHistorico(idUsuario);
    demandaService.saveHistorico(historico, idUsuario);

    // The sequence is read from the same object after saveHistorico, so it reflects any value the
    // save placed on that object.
    return historico.getId().getSequencia();
  }

  @Override
  public void excluirHistorico(Integer idEmpresa, Integer idDemanda, Integer sequencia, Integer versao) {
    validarEmpresa(idEmpresa);
    // The demand service takes the demand id before the company id, the reverse of this method's
    // parameters.
    demandaService.deleteHistorico(idDemanda, idEmpresa, sequencia, versao);
  }

  @Override
  public Integer salvarResposta(Integer idEmpresa, Integer idDemanda, Integer idUsuario, RespostaEscritaDTO dados) {
    validarEmpresa(idEmpresa);
    if (dados == null) {
      throw new BusinessException("Resposta não informada.");
    }

    // The reply is saved first. The returned history is saved a second time only to add a
    // non-blank tipoAnexo.
    DemandaHistorico resposta = demandaService.saveResposta(idEmpresa, idDemanda, dados.sequencia(),
        dados.versao(), dados.tipoResposta(), dados.resposta(), dados.respostaHtml(), idUsuario,
        TipoOrigemHistorico.DEMANDA);

    // Quando informado, o 'tipoAnexo' e' gravado no historico da resposta.
    if (resposta != null && dados.tipoAnexo() != null && !dados.tipoAnexo().isBlank()) {
      resposta.setTipoAnexo(dados.tipoAnexo());
      demandaService.saveHistorico(resposta, idUsuario);
    }

    // Returns null, rather than failing, when the reply or its id is missing.
    return resposta != null && resposta.getId() != null ? resposta.getId().getSequencia() : null;
  }

  @Override
  public void salvarAnexoHistorico(Integer idEmpresa, Integer idDemanda, Integer versao, Integer sequencia,
      Integer idUsuario, String nomeArquivo, String contentType, Long tamanho, InputStream conteudo) {
    validarEmpresa(idEmpresa);

    // Both the demand version and the history must exist before the file is stored. The upload is
    // then saved with the company's sigla, the demand's protocol number and the acting user.
    Demanda demanda = demandaService.getDemandaById(idDemanda, idEmpresa, versao);
    if (demanda == null) {
      throw new BusinessException("Registro não encontrado na instalação de origem.");
    }
    DemandaHistorico historico = demandaService.getHistoricoById(idDemanda, idEmpresa, sequencia, versao);
    if (historico == null) {
      throw new BusinessException("Andamento não encontrado na instalação de origem.");
    }

    Empresa empresa = coreService.getEmpresaById(idEmpresa);
    UploadedFileInfo fileInfo = new UploadedFileInfo(nomeArquivo, contentType, tamanho, conteudo);
    demandaService.saveAnexoHistorico(empresa.getSigla(), historico, demanda.getNroProtocolo(),
        idUsuario, fileInfo);
  }

  @Override
  public String salvarAnexo(Integer idEmpresa, Integer idDemanda, String tipoAnexo,
      String loginActing, String nomeArquivo, String contentType, Long tamanho, InputStream conteudo) {
    validarEmpresa(idEmpresa);
    // The operator is resolved only to pass along its canonical login, so an e-mail given as
    // loginActing reaches saveAnexo as that user's login.
    Usuario usuario = resolverUsuario(loginActing);

    UploadedFileInfo fileInfo = new UploadedFileInfo(nomeArquivo, contentType, tamanho, conteudo);
    // Returns whatever string demandaService gives for the stored attachment.
    return demandaService.saveAnexo(idEmpresa, idDemanda, tipoAnexo, usuario.getLogin(), fileInfo);
  }

  @Override
  public void excluirAnexo(Integer idEmpresa, Integer idDemanda, Integer sequencia, Integer idUsuario,
      String ipExterno) {
    validarEmpresa(idEmpresa);
    demandaService.deleteAnexo(idEmpresa, idDemanda, sequencia, idUsuario, ipExterno);
  }

  @Override
  public void alterarSituacao(Integer idEmpresa, Integer idDemanda, Integer idUsuario, SituacaoEscritaDTO dados) {
    validarEmpresa(idEmpresa);
    // A target status is required in both directions. isReabrir picks the path, and the
    // justification is passed only when closing.
    if (dados == null || dados.status() == null) {
      throw new BusinessException("Situação de destino não informada.");
    }

    if (dados.isReabrir()) {
      demandaService.reabrirDemanda(idEmpresa, idDemanda, dados.versao(), dados.status(), idUsuario);
    } else {
      demandaService.encerrarDemanda(idEmpresa, idDemanda, dados.versao(), dados.status(), dados.justificativa(),
          idUsuario);
    }
  }

  @Override
  public String gerarRevisao(Integer idEmpresa, Integer idDemanda, Integer idUsuario) {
    validarEmpresa(idEmpresa);

    // Creates a new revision of the demand and returns the mapper's handle for that revision.
    Demanda revisao = demandaService.saveDemandaRevisao(idEmpresa, idDemanda, idUsuario);
    return FaixaDominioFederadaMapper.handle(revisao);
  }

  @Override
  public void excluirRevisao(Integer idEmpresa, Integer idDemanda, Integer versao, Integer idUsuario) {
    validarEmpresa(idEmpresa);
    demandaService.deleteDemandaVersao(idEmpresa, idDemanda, versao, idUsuario);
  }

  @Override
  public void excluirFaixaDominio(Integer idEmpresa, Integer idDemanda, Integer idUsuario, String ipExterno) {
    validarEmpresa(idEmpresa);
    // The demand service again takes the demand id before the company id.
    demandaService.deleteDemanda(idDemanda, idEmpresa, idUsuario, ipExterno);
  }

  @Override
  public void salvarResponsavel(Integer idEmpresa, Integer idDemanda, Integer idUsuario, ResponsavelEscritaDTO dados) {
    validarEmpresa(idEmpresa);
    // Area and responsible are mandatory here, while aplicarDados lets its area and responsible be
    // null. Both are then checked against the company.
    if (dados == null || dados.idResponsavel() == null || dados.idArea() == null) {
      throw new BusinessException("Área e responsável são obrigatórios.");
    }

    exigirAreaDaEmpresa(idEmpresa, dados.idArea());
    exigirUsuarioDaEmpresa(idEmpresa, dados.idResponsavel(), "O responsável");

    DemandaResponsavel responsavel = new DemandaResponsavel();
    responsavel.getId().setIdEmpresa(idEmpresa);
    responsavel.getId().setIdDemanda(idDemanda);
    // The version comes from the client, and the sequence is copied only when sent.
    responsavel.getId().setVersao(dados.versao());
    if (dados.sequencia() != null) {
      responsavel.getId().setSequencia(dados.sequencia());
    }
    // The order defaults to 1 when absent; intValue converts the DTO's numeric value to int.
    responsavel.setOrdem(dados.ordem() != null ? dados.ordem().intValue() : 1);
    responsavel.setIdArea(dados.idArea());
    responsavel.setIdResponsavel(dados.idResponsavel());
    responsavel.setPrazo(dados.prazo());
    responsavel.setObservacao(dados.observacao());

    // The acting user is passed separately from the responsible being assigned.
    demandaService.saveDemandaResponsavel(responsavel, idUsuario);
  }

  @Override
  public void excluirResponsavel(Integer idEmpresa, Integer idDemanda, Integer sequencia, Integer idResponsavel,
      Integer versao) {
    validarEmpresa(idEmpresa);
    demandaService.deleteDemandaResponsavel(idEmpresa, idDemanda, sequencia, idResponsavel, versao);
  }

  @Override
  @Transactional(readOnly = true)
  public ResumoFaixaDominioFederadoDTO getResumoDashboard(Integer idEmpresa) {
    // Grupo padrao: Faixa de Dominio.
    return getResumoDashboard(idEmpresa, TipoDemanda.FAIXA_DOMINIO.getCode());
  }

  @Override
  @Transactional(readOnly = true)
  public ResumoFaixaDominioFederadoDTO getResumoDashboard(Integer idEmpresa, Integer grupo) {
    validarEmpresa(idEmpresa);

    // Empresa unica; a consulta aceita uma lista de empresas.
    List<Integer> empresas = List.of(idEmpresa);
    // Of the many filters, only the company list, the group and the final flag true are set; all
    // the others are null.
    List<Demanda> demandas = naoNulo(demandaService.findDemandas(empresas, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, grupo, null, true));
    // With no demands, the empty summary is returned, so neither the attachment query nor the
    // status chart query runs.
    if (demandas.isEmpty()) {
      return ResumoFaixaDominioFederadoDTO.vazio();
    }

    // Receita total somada na lista carregada. Receita paga: o anexo CP1 comprova o valor da
    // demanda e o CP2 o valor adicional.
    double receitaTotal = 0.0;
    // Total revenue adds the base and additional value of every loaded demand, treating null as
    // zero.
    for (Demanda demanda : demandas) {
      if (demanda.getValorDemanda() != null) {
        receitaTotal += demanda.getValorDemanda().doubleValue();
      }
      if (demanda.getValorAdicional() != null) {
        receitaTotal += demanda.getValorAdicional().doubleValue();
      }
    }
    double receitaPaga = 0.0;
    // Paid revenue is summed per loaded demand, once per comprovante type. A demand with a CP1 adds
    // its valorDemanda and one with a CP2 adds its valorAdicional. With valorDemanda 100,
    // valorAdicional 20 and only a CP1, the total is 120, paid is 100 and pending is 20. The type
    // match here is exact, unlike the upper-cased check in getDetalhe.
    Set<Integer> demandasCp1 = new HashSet<>();
    Set<Integer> demandasCp2 = new HashSet<>();
    // The attachment query covers the whole company, not just the loaded demands. Ids of demands
    // outside the group also enter the sets, but they add nothing, because only loaded demands are
    // looked up next.
    for (DemandaAnexo anexo : naoNulo(demandaService.findAnexosByTipo(empresas, List.of("CP1", "CP2")))) {
      if ("CP1".equals(anexo.getTipoAnexo())) {
        demandasCp1.add(anexo.getId().getIdDemanda());
      }
      if ("CP2".equals(anexo.getTipoAnexo())) {
        demandasCp2.add(anexo.getId().getIdDemanda());
      }
    }
    for (Demanda demanda : demandas) {
      // A demand with a receipt but a null value adds nothing to the paid revenue.
      if (demandasCp1.contains(demanda.getId().getIdDemanda()) && demanda.getValorDemanda() != null) {
        receitaPaga += demanda.getValorDemanda().doubleValue();
      }
      if (demandasCp2.contains(demanda.getId().getIdDemanda()) && demanda.getValorAdicional() != null) {
        receitaPaga += demanda.getValorAdicional().doubleValue();
      }
    }

    // Distinct status labels in alphabetical order; a demand without status info shows as 'Não
    // informada'.
    List<String> situacoes = demandas.stream()
        .map(FaixaDominioFederacaoServiceImpl::descricaoStatus)
        .distinct()
        .sorted()
        .toList();

    // The chart data comes from a separate per-status query, not from the loaded list.
    Map<String, Integer> dadosGrafico = demandaService.findResumoDemandasByStatus(idEmpresa, grupo);

    // Summary order: status labels, type tree, highway tree, total, paid, pending.
    return new ResumoFaixaDominioFederadoDTO(
        situacoes,
        agruparPorTipo(demandas),
        agruparPorRodovia(demandas),
        receitaTotal,
        receitaPaga,
        receitaTotal - receitaPaga,
        dadosGrafico);
  }

  /**
   * Builds a count tree keyed 'status', 'status:area' and 'status:area:type'. Sorting first keeps
   * each group contiguous, so the LinkedHashMap lists a parent just before its children. For
   * example, two Aberta/Obras/Acesso demands and one Aberta/Obras/Placa give Aberta=3,
   * Aberta:Obras=3, Aberta:Obras:Acesso=2 and Aberta:Obras:Placa=1.
   */
  private static List<ResumoItemFederadoDTO> agruparPorTipo(List<Demanda> demandas) {
    LinkedHashMap<String, Integer> contagem = new LinkedHashMap<>();
    List<Demanda> ordenadas = demandas.stream()
        .sorted(Comparator
            .comparing(FaixaDominioFederacaoServiceImpl::descricaoStatus, Comparator.nullsLast(String::compareTo))
            .thenComparing(FaixaDominioFederacaoServiceImpl::descricaoArea, Comparator.nullsLast(String::compareTo))
            .thenComparing(FaixaDominioFederacaoServiceImpl::descricaoTipo, Comparator.nullsLast(String::compareTo)))
        .toList();

    for (Demanda demanda : ordenadas) {
      StringBuilder chave = new StringBuilder(descricaoStatus(demanda));
      somar(contagem, chave.toString());
      chave.append(":").append(descricaoArea(demanda));
      somar(contagem, chave.toString());
      chave.append(":").append(descricaoTipo(demanda));
      somar(contagem, chave.toString());
    }

    return contagem.entrySet().stream()
        .map(item -> {
          // The level is the number of parts: 1 for status, 2 for area, 3 for type. parte fills
          // deeper positions with null, and the last two descriptive slots stay null.
          String[] partes = item.getKey().split(":");
          return new ResumoItemFederadoDTO(
              parte(partes, 0), parte(partes, 1), parte(partes, 2), null, null,
              partes.length, item.getValue());
        })
        .toList();
  }

  /**
   * Same scheme with up to four levels: status, type, city and, when the demand has a highway, the
   * highway's description. Demands without a highway stop at level 3, so a level-3 count can
   * exceed the sum of its level-4 children.
   */
  private static List<ResumoItemFederadoDTO> agruparPorRodovia(List<Demanda> demandas) {
    LinkedHashMap<String, Integer> contagem = new LinkedHashMap<>();
    List<Demanda> ordenadas = demandas.stream()
        .sorted(Comparator
            .comparing(FaixaDominioFederacaoServiceImpl::descricaoStatus, Comparator.nullsLast(String::compareTo))
            .thenComparing(FaixaDominioFederacaoServiceImpl::descricaoTipo, Comparator.nullsLast(String::compareTo))
            .thenComparing(FaixaDominioFederacaoServiceImpl::descricaoCidade, Comparator.nullsLast(String::compareTo))
            .thenComparing(d -> d.getRodovia() != null ? d.getRodovia().getDescricao() : null,
                Comparator.nullsLast(String::compareTo)))
        .toList();

    for (Demanda demanda : ordenadas) {
      StringBuilder chave = new StringBuilder(descricaoStatus(demanda));
      somar(contagem, chave.toString());
      chave.append(":").append(descricaoTipo(demanda));
      somar(contagem, chave.toString());
      chave.append(":").append(descricaoCidade(demanda));
      somar(contagem, chave.toString());
      if (demanda.getRodovia() != null) {
        chave.append(":").append(demanda.getRodovia().getDescricao());
        somar(contagem, chave.toString());
      }
    }

    return contagem.entrySet().stream()
        .map(item -> {
          String[] partes = item.getKey().split(":");
          // Here the area slot stays null, and the parts fill the status, type, city and highway
          // positions.
          return new ResumoItemFederadoDTO(
              parte(partes, 0), null, parte(partes, 1), parte(partes, 2), parte(partes, 3),
              partes.length, item.getValue());
        })
        .toList();
  }

  /**
   * merge starts a new key at 1 and adds 1 on each repeat.
   */
  private static void somar(Map<String, Integer> contagem, String chave) {
    contagem.merge(chave, 1, Integer::sum);
  }

  /**
   * An out-of-range position becomes null, which is how shallower levels leave their deeper slots
   * empty.
   */
  private static String parte(String[] partes, int indice) {
    return partes.length > indice ? partes[indice] : null;
  }

  private static String descricaoStatus(Demanda demanda) {
    return demanda.getStatusInfo() != null ? demanda.getStatusInfo().getDescricao() : "Não informada";
  }

  private static String descricaoArea(Demanda demanda) {
    // The area label needs both the id and the loaded area; a loaded area with a null id still
    // falls back to 'Não informada'.
    return demanda.getIdAreaDemanda() != null && demanda.getArea() != null
        ? demanda.getArea().getDescricao()
        : "Não informada";
  }

  private static String descricaoTipo(Demanda demanda) {
    // Type falls back to the masculine 'Não informado', while status, area and city use 'Não
    // informada'; in the counts these group like any other label.
    return demanda.getTipo() != null ? demanda.getTipo().getDescricao() : "Não informado";
  }

  private static String descricaoCidade(Demanda demanda) {
    return demanda.getCidade() != null ? demanda.getCidade().getDescricao() : "Não informada";
  }

  @Override
  @Transactional(readOnly = true)
  public List<ItemComboDTO> findUsuariosDaEmpresa(Integer idEmpresa) {
    // Unlike findControlesTerceiros, this passes false as the last filter and takes the id from
    // the user itself rather than from the link's id.
    validarEmpresa(idEmpresa);
    // Usuarios vinculados a empresa.
    return naoNulo(segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, false))
        .stream()
        .filter(vinculo -> vinculo.getUsuario() != null)
        .map(vinculo -> new ItemComboDTO(vinculo.getUsuario().getId(), vinculo.getUsuario().getNome()))
        .toList();
  }

  @Override
  public Integer enviarLoteTerceiros(Integer idEmpresa, Integer idDemanda, Integer idUsuario, TerceiroEscritaDTO dados) {
    validarEmpresa(idEmpresa);
    // Both lists must be non-empty. The checks that follow require every attachment to come from
    // an internal history of this demand, and every recipient to be linked to the company.
    if (dados == null || dados.idsUsuarios().isEmpty()) {
      throw new BusinessException("Informe ao menos um destinatário para o lote.");
    }
    if (dados.idsAnexos().isEmpty()) {
      throw new BusinessException("Informe ao menos um arquivo para enviar ao terceiro.");
    }

    // Os anexos devem vir de andamentos internos da demanda e os destinatarios, da empresa.
    exigirAnexosDaDemanda(idEmpresa, idDemanda, dados.idsAnexos());
    exigirUsuariosDaEmpresa(idEmpresa, dados.idsUsuarios());

    DemandaControleTerceiro controle = new DemandaControleTerceiro();
    controle.getId().setIdEmpresa(idEmpresa);
    controle.getId().setIdDemanda(idDemanda);
    // Ids are stored as comma-joined text, the form that idsDe parses back when the lots are read.
    controle.setUsuarios(juntarIds(dados.idsUsuarios()));
    controle.setAnexos(juntarIds(dados.idsAnexos()));
    controle.setDatPrevisaoEntrega(dados.datPrevisaoEntrega());

    controle = demandaService.envioControleTerceiro(controle, idUsuario);
    // Returns the sequence of the saved lot, or null when the service returns nothing or no id.
    return controle != null && controle.getId() != null ? controle.getId().getSequencia() : null;
  }

  @Override
  public void decidirLoteTerceiros(Integer idEmpresa, Integer idDemanda, Integer sequencia, Integer idUsuario,
      boolean aprovar) {
    validarEmpresa(idEmpresa);
    if (sequencia == null) {
      throw new BusinessException("Lote de terceiros não informado.");
    }

    // O lote e' buscado entre os desta demanda na empresa da requisicao.
    DemandaControleTerceiro lote = naoNulo(demandaService.findControlesTerceiros(idEmpresa, idDemanda)).stream()
        .filter(item -> item.getId() != null && sequencia.equals(item.getId().getSequencia()))
        .findFirst()
        .orElseThrow(() -> new BusinessException("Lote de terceiros não encontrado na instalação de origem."));

    if (aprovar) {
      demandaService.aprovarControleTerceiro(lote, idUsuario);
    } else {
      demandaService.reprovarControleTerceiro(lote, idUsuario);
    }
  }

  /**
   * [4, null, 9] becomes '4,9', and an empty list becomes an empty string.
   */
  private static String juntarIds(List<Integer> ids) {
    return ids.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(","));
  }

  /**
   * Identifica o operador que age na instalacao de origem: por e-mail quando o valor contem '@',
   * senao por login.
   */
  private Usuario resolverUsuario(String login) {
    // Blank input fails before any lookup. The error message echoes the untrimmed input, while the
    // lookup uses the trimmed value.
    if (login == null || login.isBlank()) {
      throw new BusinessException("Usuário responsável pela operação não informado.");
    }
    String acting = login.trim();
    // Any value containing '@' is looked up only by e-mail, never by login.
    Usuario usuario = acting.contains("@")
        ? segurancaService.getUsuarioByEmail(acting)
        : segurancaService.getUsuarioEntidadeByLogin(acting);
    if (usuario == null) {
      throw new BusinessException("Usuário '" + login + "' não existe na instalação de origem.");
    }
    return usuario;
  }

  private static void validarDados(FaixaDominioEscritaDTO dados) {
    if (dados == null) {
      throw new BusinessException("Dados da Faixa de Domínio não informados.");
    }
  }

  /**
   * Shared guard used by each public entry point; it checks only that the id is present, not that
   * the company exists.
   */
  private static void validarEmpresa(Integer idEmpresa) {
    if (idEmpresa == null) {
      throw new BusinessException("Identificador da empresa não informado.");
    }
  }

  /**
   * Valida que uma {@code EmpresaArea} informada pelo client pertence a empresa da requisicao.
   * Aceita {@code idArea} nulo.
   */
  private void exigirAreaDaEmpresa(Integer idEmpresa, Integer idArea) {
    if (idArea == null) {
      return;
    }
    // A fresh area query runs on each call; salvarResponsavel and aplicarDados both depend on it.
    boolean pertence = naoNulo(cadastroService.findAreasByEmpresa(idEmpresa, false)).stream()
        .anyMatch(area -> idArea.equals(area.getId()));
    if (!pertence) {
      throw new BusinessException("A área informada não pertence à empresa da requisição.");
    }
  }

  /** Area (setor) da demanda - nao confundir com EmpresaArea (responsavel). */
  private void exigirAreaDemandaDaEmpresa(Integer idEmpresa, Integer idArea) {
    if (idArea == null) {
      return;
    }
    // Checked against the demand areas from demandService, the same list that getCombos offers as
    // areas.
    boolean pertence = naoNulo(demandaService.findAreas(idEmpresa, null)).stream()
        .anyMatch(area -> idArea.equals(area.getId()));
    if (!pertence) {
      throw new BusinessException("A área da demanda informada não pertence à empresa da requisição.");
    }
  }

  /**
   * Valida que um trecho pertence (via rodovia) a empresa da requisicao, usando a lista de
   * trechos das rodovias da empresa.
   */
  private void exigirTrechoDaEmpresa(Integer idEmpresa, Integer idTrecho) {
    if (idTrecho == null) {
      return;
    }
    // Segment ownership goes through the company's highways, because segments are fetched by
    // highway.
    List<Rodovia> rodovias = naoNulo(cadastroService.findRodovias(null, idEmpresa, null));
    boolean pertence = naoNulo(cadastroService.findTrechosByRodovias(rodovias)).stream()
        .anyMatch(trecho -> idTrecho.equals(trecho.getId()));
    if (!pertence) {
      throw new BusinessException("O trecho informado não pertence à empresa da requisição.");
    }
  }

  /**
   * Valida que todo anexo referenciado por um lote de terceiros pertence a um andamento interno
   * da demanda.
   */
  private void exigirAnexosDaDemanda(Integer idEmpresa, Integer idDemanda, List<Integer> idsAnexos) {
    // The service is asked for internal histories, and the stream re-checks the access code. Only
    // histories whose tipoAcesso equals INTERNO's code contribute attachment ids.
    Set<Integer> permitidos = naoNulo(demandaService.findHistoricos(idDemanda, idEmpresa, TipoAcessoHistorico.INTERNO))
        .stream()
        .filter(hist -> TipoAcessoHistorico.INTERNO.getCode().equals(hist.getTipoAcesso()))
        .map(DemandaHistorico::getIdAnexo)
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
    // A null id, or any id missing from the set, rejects the whole lot. An empty list passes here,
    // but enviarLoteTerceiros has already refused it.
    for (Integer idAnexo : idsAnexos) {
      if (idAnexo == null || !permitidos.contains(idAnexo)) {
        throw new BusinessException("Um dos anexos informados não pertence a esta demanda.");
      }
    }
  }

  /** Valida que cada destinatario do lote pertence a empresa da requisicao. */
  private void exigirUsuariosDaEmpresa(Integer idEmpresa, List<Integer> idsUsuarios) {
    for (Integer idUsuario : idsUsuarios) {
      // Nulls are rejected here because exigirUsuarioDaEmpresa returns without error for a null
      // id.
      if (idUsuario == null) {
        throw new BusinessException("Destinatário inválido no lote de terceiros.");
      }
      exigirUsuarioDaEmpresa(idEmpresa, idUsuario, "O destinatário");
    }
  }

  /**
   * Valida que um usuario informado (responsavel, demandante) pertence a empresa da requisicao,
   * consultando os vinculos do usuario. Tolera {@code null} (campos opcionais).
   */
  private void exigirUsuarioDaEmpresa(Integer idEmpresa, Integer idUsuario, String rotulo) {
    if (idUsuario == null) {
      return;
    }
    // A null result, or a user with no link to this company, counts as not belonging.
    List<UsuarioEmpresa> vinculos = segurancaService.findEmpresasByUsuario(idUsuario);
    boolean pertence = vinculos != null && vinculos.stream()
        .anyMatch(v -> v.getEmpresa() != null && idEmpresa.equals(v.getEmpresa().getId()));
    if (!pertence) {
      throw new BusinessException(rotulo + " informado não pertence à empresa da requisição.");
    }
  }

  /**
   * Valida que o objetivo (finalidade) pertence a empresa da requisicao, pela lista do grupo.
   */
  private void exigirObjetivoDaEmpresa(Integer idEmpresa, Integer grupo, Integer idObjetivo) {
    if (idObjetivo == null) {
      return;
    }
    // Objectives are checked within the demand's group, so an objective of the same company but
    // another group is refused.
    boolean ok = naoNulo(demandaService.findObjetivos(idEmpresa, null, grupo)).stream()
        .anyMatch(objetivo -> idObjetivo.equals(objetivo.getId()));
    if (!ok) {
      throw new BusinessException("O objetivo informado não pertence à empresa da requisição.");
    }
  }

  /**
   * Valida que o tipo pertence a empresa da requisicao, sobre a lista inteira de tipos da empresa.
   */
  private void exigirTipoDaEmpresa(Integer idEmpresa, Integer idTipo) {
    if (idTipo == null) {
      return;
    }
    boolean ok = naoNulo(demandaService.findTipos(idEmpresa, null, null)).stream()
        .anyMatch(tipo -> idTipo.equals(tipo.getId()));
    if (!ok) {
      throw new BusinessException("O tipo informado não pertence à empresa da requisição.");
    }
  }

  /** Valida que a rodovia pertence a empresa da requisicao. */
  private void exigirRodoviaDaEmpresa(Integer idEmpresa, Integer idRodovia) {
    if (idRodovia == null) {
      return;
    }
    // The highway list is the same company-scoped query that getCombos uses.
    boolean ok = naoNulo(cadastroService.findRodovias(null, idEmpresa, null)).stream()
        .anyMatch(rodovia -> idRodovia.equals(rodovia.getId()));
    if (!ok) {
      throw new BusinessException("A rodovia informada não pertence à empresa da requisição.");
    }
  }

  /**
   * Valida que a cidade pertence a empresa da requisicao, via rodovias da empresa e suas
   * cidades de trecho.
   */
  private void exigirCidadeDaEmpresa(Integer idEmpresa, Integer idCidade) {
    if (idCidade == null) {
      return;
    }
    List<Rodovia> rodovias = naoNulo(cadastroService.findRodovias(null, idEmpresa, null));
    // A city counts only if some segment of one of the company's highways lists it as a segment
    // city.
    boolean ok = naoNulo(cadastroService.findCidadesTrechoByEmpresa(rodovias)).stream()
        .anyMatch(trechoCidade -> idCidade.equals(trechoCidade.getIdCidade()));
    if (!ok) {
      throw new BusinessException("A cidade informada não pertence à empresa da requisição.");
    }
  }

  private static <T> List<T> naoNulo(List<T> lista) {
    // Null becomes an immutable empty list, and a non-null list is returned as the same instance.
    // Callers here only stream or iterate the result.
    return lista == null ? List.of() : lista;
  }

}
