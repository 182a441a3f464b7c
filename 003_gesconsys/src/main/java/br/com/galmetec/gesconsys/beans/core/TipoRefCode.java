/*
 * Declares a fixed catalogue of typed configuration entries, each tying a dotted key string to a
 * value class, a global flag, a default value and a restrito flag. Callers find an entry by its
 * key with fromString, which matches the dotted key case-insensitively and never the Java constant
 * name. They then turn stored raw text into a typed value with parse, which falls back to the
 * default on missing or blank text and otherwise builds a String, Integer, Boolean, Double or
 * Float. The default value is the only state that can change: setDefaultValue rewrites it on the
 * shared constant, so every later parse of that entry in the same class loader sees the new
 * default.
 */
package br.com.galmetec.gesconsys.beans.core;

/**
 * Constants pass their arguments by position, in constructor order. A constant's Java name often
 * equals its key with the first underscore turned into a dot, but not always
 * (CORRESPONDENCIA_PROTOCOLO_INTERNO uses CORRESPONDENCIA.TIPO_PROTOCOLO_INTERNO). Look entries up
 * by key through fromString, and never derive the key from name().
 */
public enum TipoRefCode {
  // REFERÊNCIA                                   CHAVE, VALOR_TIPADO, GLOBAL, VALOR_DEFAULT, RESTRITO
  API_INTEGRACAO_EXTERNA                          ("API.INTEGRACAO_EXTERNA", String.class,  false,   null,                            false),
  /**
   * The type is Boolean but the default is null, so blank text parses to null rather than false; a
   * caller unboxing the result to boolean would hit a NullPointerException.
   */
  ASSINATURA_DIGITAL_ATIVA                        ("ASSINATURA_DIGITAL.ATIVA", Boolean.class, false,   null,                            false),
  ASSINATURA_DIGITAL_PAGINAS_QRCODE               ("ASSINATURA_DIGITAL.PAGINAS_QRCODE", String.class,  false,   "ULT",                           false),
  /**
   * The default is stored exactly as written and nothing in this enum checks it against the
   * declared class. The literal 30.0 boxes to Double and so matches Double.class, whereas 30 would
   * box to Integer and make parse return a different type for blank input than for real input.
   */
  ASSINATURA_DIGITALIZADA_Y_POS                   ("ASSINATURA_DIGITALIZADA.Y_POS", Double.class,  false,    30.0,                           false),
  ASSINATURA_DOCUSIGN_CLIENT_ID                   ("ASSINATURA_DOCUSIGN.CLIENT_ID", String.class,  false,   null,                            false),
  ASSINATURA_DOCUSIGN_AUTH_SERVER                 ("ASSINATURA_DOCUSIGN.AUTH_SERVER", String.class,  false,   "account-d.docusign.com",        false),
  ASSINATURA_DOCUSIGN_KEY_PATH                    ("ASSINATURA_DOCUSIGN.KEY_PATH", String.class,  false,   "/docusign/docusign_privatekey.key", false),
  ASSINATURA_DOCUSIGN_USER_ID                     ("ASSINATURA_DOCUSIGN.USER_ID", String.class,  false,   null,                            false),
  CORRESPONDENCIA_CALCULO_PRAZO                   ("CORRESPONDENCIA.CALCULO_PRAZO", String.class,  false,   "DFP",                           false),
  /**
   * The list default is a single String. parse hands String values back unchanged, so any
   * splitting on ';' happens wherever the entry is read, not here.
   */
  CORRESPONDENCIA_CLASSES_DOCUMENTO               ("CORRESPONDENCIA.CLASSES_DOCUMENTO", String.class,  false,   "COE;COR;OBR;LIC;NTF",           false),
  CORRESPONDENCIA_COMUNICACAO_AREA_PROTOCOLO      ("CORRESPONDENCIA.COMUNICACAO_AREA_PROTOCOLO", Integer.class, false,   null,                            false),
  CORRESPONDENCIA_FLUXO_APROVACAO                 ("CORRESPONDENCIA.FLUXO_APROVACAO", String.class,  false,   "S",                             false),
  CORRESPONDENCIA_JUSTIFICAR_ENCERRAMENTO         ("CORRESPONDENCIA.JUSTIFICAR_ENCERRAMENTO", Boolean.class, false,   false,                           false),
  CORRESPONDENCIA_LISTAGEM_PENDENCIAS             ("CORRESPONDENCIA.LISTAGEM_PENDENCIAS", String.class,  false,  "M",                              false),
  CORRESPONDENCIA_TIPO_PENDENCIAS                 ("CORRESPONDENCIA.TIPO_PENDENCIAS", String.class,  false,  "AMBAS",                          false),
  CORRESPONDENCIA_OBRIGAR_TEMA_APROVACAO          ("CORRESPONDENCIA.OBRIGAR_TEMA_APROVACAO", Boolean.class, false,   false,                           false),
  CORRESPONDENCIA_PERMITE_APROVACAO_PARALELA      ("CORRESPONDENCIA.PERMITE_APROVACAO_PARALELA", Boolean.class, false,   true,                            false),
  CORRESPONDENCIA_PRAZO_EXTERNO                   ("CORRESPONDENCIA.PRAZO_EXTERNO", Boolean.class, false,   false,                           false),
  /**
   * Here the key carries TIPO_ even though the constant name does not, so a lookup must use the
   * key text shown.
   */
  CORRESPONDENCIA_PROTOCOLO_INTERNO               ("CORRESPONDENCIA.TIPO_PROTOCOLO_INTERNO", String.class,  false,   "PRTCI",                         false),
  /**
   * The default packs several semicolon-separated key=value entries into one String. parse keeps
   * it as one String, exactly as for any other String entry.
   */
  CORRESPONDENCIA_TIPOS_PROTOCOLO                 ("CORRESPONDENCIA.TIPOS_PROTOCOLO", String.class,  false,   "1=e-mail;2=Local;3=Correios;4=SEI",  false),
  CORRESPONDENCIA_UTILIZAR_DIA_UTIL               ("CORRESPONDENCIA.UTILIZAR_DIA_UTIL", Boolean.class, false,   false,                           false),
  CORRESPONDENCIA_UTILIZAR_PROTOCOLO_ENTRADA      ("CORRESPONDENCIA.UTILIZAR_PROTOCOLO_ENTRADA", Boolean.class, false,   false,                           false),
  CORRESPONDENCIA_WORKFLOW_AREA_RECEBIDAS         ("CORRESPONDENCIA.WORKFLOW_AREA_RECEBIDAS", Boolean.class, false,   true,                            false), 
  CORRESPONDENCIA_WORKFLOW_AREA_ENVIADAS          ("CORRESPONDENCIA.WORKFLOW_AREA_ENVIADAS", Boolean.class, false,   true,                            false),
  CORRESPONDENCIA_WORKFLOW_RESPONSAVEL_AREA_RECEBIDAS ("CORRESPONDENCIA.WORKFLOW_RESPONSAVEL_AREA_RECEBIDAS", Boolean.class, false,   true,                        false),
  CORRESPONDENCIA_WORKFLOW_RESPONSAVEL_AREA_ENVIADAS  ("CORRESPONDENCIA.WORKFLOW_RESPONSAVEL_AREA_ENVIADAS", Boolean.class, false,   true,                        false),
  CORRESPONDENCIA_WORKFLOW_EMAIL_COR              ("CORRESPONDENCIA.WORKFLOW_EMAIL_COR", String.class,  false,   "NOVA;EDICAO;ENCERRA;PROTO;NPROTO", false),
  CORRESPONDENCIA_WORKFLOW_EMAIL_COE              ("CORRESPONDENCIA.WORKFLOW_EMAIL_COE", String.class,  false,   "PROTO",                         false),
  /**
   * The default is an array written in JSON style with escaped quotes. Because the declared type
   * is String, parse returns the raw text and never decodes the array. The key also lacks the
   * _RECEBIDAS suffix that the constant name has.
   */
  CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS    ("CORRESPONDENCIA.WORKFLOW_ANDAMENTO", String.class,  false,   "[\"INCLUSAO_APROVADOR\", \"APROVAR_CORRESPONDENCIA\", \"REPROVAR_CORRESPONDENCIA\"]", false),
  CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS     ("CORRESPONDENCIA.WORKFLOW_ANDAMENTO_ENVIADAS", String.class,  false,   "[\"INCLUSAO_APROVADOR\", \"APROVAR_CORRESPONDENCIA\", \"REPROVAR_CORRESPONDENCIA\"]", false),
  CORRESPONDENCIA_ENVIO_EMAIL_APROVADORES         ("CORRESPONDENCIA.ENVIO_EMAIL_APROVADORES", String.class,  false,   "C",                             false),
  CORRESPONDENCIA_USUARIOS_COPIA                  ("CORRESPONDENCIA.USUARIOS_COPIA", Boolean.class, false,   true,                            false),
  CORRESPONDENCIA_USUARIOS_PRORROGACAO            ("CORRESPONDENCIA.USUARIOS_PRORROGACAO", String.class,  false,   null,                            false),
  /**
   * Worked case: parse("15") on this entry returns Integer 15, and parse("") returns this default,
   * which is also Integer 15. parse("abc") throws IllegalArgumentException with the message "Erro
   * ao converter 'abc' para Integer (ref: CORRESPONDENCIA.PRAZO_PADRAO)".
   */
  CORRESPONDENCIA_PRAZO_PADRAO                    ("CORRESPONDENCIA.PRAZO_PADRAO", Integer.class, false,   15,                              false),
  CORRESPONDENCIA_PRIORIDADE_PADRAO               ("CORRESPONDENCIA.PRIORIDADE_PADRAO", String.class,  false,   "CRI=2;ALT=7;MED=15",           false),
  CORRESPONDENCIA_FLUXO_FAIXA_DOMINIO             ("CORRESPONDENCIA.FLUXO_FAIXA_DOMINIO", Boolean.class, false,   false,                           false),
  /**
   * The key repeats the CORRESPONDENCIA prefix inside its second segment, so fromString only finds
   * this entry with that doubled text.
   */
  CORRESPONDENCIA_RESTRITA_PADRAO                 ("CORRESPONDENCIA.CORRESPONDENCIA_RESTRITA_PADRAO", Boolean.class, false,   true,                            false),
  /**
   * These EMAIL entries set restrito to true but global to false. This enum only stores and
   * returns both flags and acts on neither of them.
   */
  EMAIL_SMTPHOST_CRP                              ("EMAIL.SMTPHOST_CRP", String.class,  false,   null,                            true),
  EMAIL_SMTPPORT_CRP                              ("EMAIL.SMTPPORT_CRP", Integer.class, false,   587,                             true),
  EMAIL_STARTTLS_CRP                              ("EMAIL.STARTTLS_CRP", Boolean.class, false,   true,                            true),
  EMAIL_SSLTRUST_CRP                              ("EMAIL.SSLTRUST_CRP", String.class,  false,   null,                            true),
  EMAIL_USERNAME_CRP                              ("EMAIL.USERNAME_CRP", String.class,  false,   null,                            true),
  EMAIL_PASSWORD_CRP                              ("EMAIL.PASSWORD_CRP", String.class,  false,   null,                            true),
  EMAIL_USERACCT_CRP                              ("EMAIL.USERACCT_CRP", String.class,  false,   null,                            true),
  EMAIL_USERLABEL_CRP                             ("EMAIL.USERLABEL_CRP", String.class,  false,   null,                            true),
  GERAL_PERFIL_COORDENACAO_OBRAS                  ("GERAL.PERFIL_COORDENACAO_OBRAS", Integer.class, false,   null,                            false),
  /**
   * This entry sets global to true. Like every flag here, it is only exposed through getGlobal.
   */
  GERAL_PERFIL_PADRAO_USUARIO                     ("GERAL.PERFIL_PADRAO_USUARIO", String.class,  true,    null,                            false),
  IBGE_ANO_PIB                                    ("IBGE.ANO_PIB", Integer.class, true,    null,                            false),
  IBGE_ANO_POPULACAO                              ("IBGE.ANO_POPULACAO", Integer.class, true,    null,                            false),
  IBGE_API_PIB                                    ("IBGE.API_PIB", String.class,  true,    null,                            false),
  IBGE_API_POPULACAO                              ("IBGE.API_POPULACAO", String.class,  true,    null,                            false),
  INFRA_AD_DOMAIN                                 ("INFRA.AD_DOMAIN", String.class,  true,    null,                            true),
  INFRA_AD_DOMAIN_LDAP                            ("INFRA.AD_DOMAIN_LDAP", String.class,  true,    null,                            true),
  INFRA_AD_SEARCH                                 ("INFRA.AD_SEARCH", String.class,  true,    null,                            true),
  INFRA_AD_URL                                    ("INFRA.AD_URL", String.class,  true,    null,                            true),
  INFRA_AD_ADMIN_USER                             ("INFRA.AD_ADMIN_USER", String.class,  true,    null,                            true),
  INFRA_AD_ADMIN_PASSWORD                         ("INFRA.AD_ADMIN_PASSWORD", String.class,  true,    null,                            true),
  /**
   * The default is the empty string rather than null. Blank raw text therefore parses to "", which
   * lets callers concatenate the result without a null check.
   */
  INFRA_BACKGROUND_EMPRESA                        ("INFRA.BACKGROUND_EMPRESA", String.class,  false,   "",                              true),
  INFRA_EMPRESA_AUTENTICACAO                      ("INFRA.EMPRESA_AUTENTICACAO", Boolean.class, true,    false,                           true),
  INFRA_EMPRESA_PADRAO                            ("INFRA.EMPRESA_PADRAO", Integer.class, true,    null,                            true),
  INFRA_ENVIAR_EMAIL_SEG                          ("INFRA.ENVIAR_EMAIL_SEG", Boolean.class, true,    true,                            true),
  INFRA_ENVIAR_EMAIL_CRP                          ("INFRA.ENVIAR_EMAIL_CRP", Boolean.class, true,    true,                            true),
  INFRA_ENVIAR_EMAIL_GED                          ("INFRA.ENVIAR_EMAIL_GED", Boolean.class, true,    true,                            true),
  INFRA_ENVIAR_EMAIL_PLT                          ("INFRA.ENVIAR_EMAIL_PLT", Boolean.class, true,    true,                            true),
  INFRA_ENVIAR_EMAIL_MAM                          ("INFRA.ENVIAR_EMAIL_MAM", Boolean.class, true,    true,                            true),
  INFRA_ENVIAR_EMAIL_DEM                          ("INFRA.ENVIAR_EMAIL_DEM", Boolean.class, true,    true,                            true),
  INFRA_ENVIAR_EMAIL_OBR                          ("INFRA.ENVIAR_EMAIL_OBR", Boolean.class, true,    true,                            true),
  INFRA_ENVIAR_EMAIL_RLI                          ("INFRA.ENVIAR_EMAIL_RLI", Boolean.class, true,    true,                            true),
  INFRA_ENVIAR_EMAIL_CSV                          ("INFRA.ENVIAR_EMAIL_CSV", Boolean.class, true,    true,                            true),
  INFRA_ENVIAR_EMAIL_NTF                          ("INFRA.ENVIAR_EMAIL_NTF", Boolean.class, true,    true,                            true),
  INFRA_ENVIAR_EMAIL_ATV                          ("INFRA.ENVIAR_EMAIL_ATV", Boolean.class, true,    true,                            true),
  INFRA_ENVIAR_EMAIL_LAB                          ("INFRA.ENVIAR_EMAIL_LAB", Boolean.class, true,    true,                            true),
  INFRA_ENVIAR_EMAIL_SIG                          ("INFRA.ENVIAR_EMAIL_SIG", Boolean.class, true,    true,                            true),
  INFRA_ENVIAR_EMAIL_GAC                          ("INFRA.ENVIAR_EMAIL_GAC", Boolean.class, true,    true,                            true),
  INFRA_ENVIAR_EMAIL_EST                          ("INFRA.ENVIAR_EMAIL_EST", Boolean.class, true,    true,                            true),
  INFRA_ENVIAR_EMAIL_QUA                          ("INFRA.ENVIAR_EMAIL_QUA", Boolean.class, true,    true,                            true),
  INFRA_EMAIL_TRANSACIONAL                        ("INFRA.EMAIL_TRANSACIONAL", Boolean.class, true,    true,                            true),
  /**
   * The Integer default 5120 boxes to Integer and so matches the declared class. This enum
   * attaches no unit to it.
   */
  INFRA_EMAIL_TAMANHO_MAXIMO_ANEXO                ("INFRA.EMAIL_TAMANHO_MAXIMO_ANEXO", Integer.class, true,    5120,                            true),
  INFRA_GED_DROP_FOLDER                           ("INFRA.GED_DROP_FOLDER", String.class,  true,    null,                            true),
  INFRA_MODULOS_ATIVOS                            ("INFRA.MODULOS_ATIVOS", String.class,  false,   "CRP;OBR",                       true),
  INFRA_MODULOS_OPERACAO                          ("INFRA.MODULOS_OPERACAO", String.class,  true,    null,                            true),
  INFRA_PATH_GERAL                                ("INFRA.PATH_GERAL", String.class,  false,   "",                              true),
  INFRA_PATH_LEITURA                              ("INFRA.PATH_LEITURA", String.class,  false,   "",                              true),
  INFRA_LOGIN_MULTIPLO                            ("INFRA.LOGIN_MULTIPLO", Boolean.class, true,    false,                           true),
  /**
   * Blank text gives Integer 3. A non-numeric value throws instead of falling back to 3, because
   * parse only uses the default when the text is null or blank.
   */
  INFRA_MAXIMO_TENTATIVAS_LOGIN                   ("INFRA.MAXIMO_TENTATIVAS_LOGIN", Integer.class, true,    3,                               true),
  INFRA_LOGOMARCA                                 ("INFRA.LOGOMARCA", String.class,  false,   null,                            true),
  INFRA_LOGOMARCA_EXTERIOR                        ("INFRA.LOGOMARCA_EXTERIOR", String.class,  false,   null,                            true),
  INFRA_PATH_EXTERIOR                             ("INFRA.PATH_EXTERIOR", String.class,  false,   null,                            true),
  INFRA_SSO_GRUPO_ACESSO                          ("INFRA.SSO_GRUPO_ACESSO", Integer.class, true,    null,                            true),
  INFRA_SSO_CLIENT_ID                             ("INFRA.SSO_CLIENT_ID", String.class,  true,    null,                            true),
  INFRA_SSO_CLIENT_SECRET                         ("INFRA.SSO_CLIENT_SECRET", String.class,  true,    null,                            true),
  INFRA_SSO_TENANT_ID                             ("INFRA.SSO_TENANT_ID", String.class,  true,    null,                            true),
  INFRA_SSO_MOBILE_TENANT_ID                      ("INFRA.SSO_MOBILE_TENANT_ID", String.class,  false,   null,                            true),
  INFRA_SSO_MOBILE_CLIENT_ID                      ("INFRA.SSO_MOBILE_CLIENT_ID", String.class,  false,   null,                            true),
  INFRA_SSO_MOBILE_REDIRECT_URI                   ("INFRA.SSO_MOBILE_REDIRECT_URI", String.class,  false,   null,                            true),
  LABORATORIO_MAXIMO_LINHAS_ENSAIOS               ("LABORATORIO.MAXIMO_LINHAS_ENSAIOS", String.class,  false,   null,                            false),
  LABORATORIO_PERFIL_AUDITOR                      ("LABORATORIO.PERFIL_AUDITOR", Integer.class, false,   null,                            false),
  LABORATORIO_PERFIL_TERCEIRO                     ("LABORATORIO.PERFIL_TERCEIRO", Integer.class, false,   null,                            false),
  LABORATORIO_RESPONSAVEL_ENSAIOS                 ("LABORATORIO.RESPONSAVEL_ENSAIOS", String.class,  false,   null,                            false),
  MEIO_AMBIENTE_PERFIL_ADMIN                      ("MEIO_AMBIENTE.PERFIL_ADMIN", Integer.class, false,   null,                            false),
  MEIO_AMBIENTE_PERFIL_COORDENACAO_AMBIENTAL      ("MEIO_AMBIENTE.PERFIL_COORDENACAO_AMBIENTAL", Integer.class, false,   null,                            false),
  MEIO_AMBIENTE_PERFIL_SUPERVISAO_AMBIENTAL       ("MEIO_AMBIENTE.PERFIL_SUPERVISAO_AMBIENTAL", Integer.class, false,   null,                            false),
  MEIO_AMBIENTE_PERFIL_TERCEIRO                   ("MEIO_AMBIENTE.PERFIL_TERCEIRO", Integer.class, false,   null,                            false),
  OBRIGACAO_DIA_UTIL_CALCULO                      ("OBRIGACAO.DIA_UTIL_CALCULO", Boolean.class, false,   false,                           false),
  OBRIGACAO_DIA_UTIL_POSTERIOR                    ("OBRIGACAO.DIA_UTIL_POSTERIOR", Boolean.class, false,   true,                            false),
  OBRIGACAO_EVIDENCIA_ENCERRAMENTO                ("OBRIGACAO.EVIDENCIA_ENCERRAMENTO", Boolean.class, false,   true,                            false),
  PLEITO_ANO_APROVACAO_ATUAL                      ("PLEITO.ANO_APROVACAO_ATUAL", Integer.class, false,   1995,                            false),
  PLEITO_BRIDGE                                   ("PLEITO.BRIDGE", Boolean.class, true,    false,                           false),
  PLEITO_TIPO_VISAO                               ("PLEITO.TIPO_VISAO", String.class,  false,   "C",                             false),
  PLEITO_VPL                                      ("PLEITO.VPL", Boolean.class, false,   false,                           false),
  PLEITO_CALCULAR_VPL                             ("PLEITO.CALCULAR_VPL", Boolean.class, false,   false,                           false),
  /**
   * The key is PER.PER_ORIGINAL, with the prefix repeated. The default 1 is an Integer.
   */
  PER_ORIGINAL                                    ("PER.PER_ORIGINAL", Integer.class, false,   1,                               false),
  RELATORIOS_DATA_REVISAO                         ("RELATORIOS.DATA_REVISAO", String.class,  false,   null,                            false),
  RELATORIOS_NOME_DIRETOR                         ("RELATORIOS.NOME_DIRETOR", String.class,  false,   null,                            false),
  RELATORIOS_NRO_REVISAO                          ("RELATORIOS.NRO_REVISAO", Integer.class, false,   0,                               false),
  RELATORIOS_SETOR                                ("RELATORIOS.SETOR", String.class,  false,   null,                            false),
  SISDEMANDA_AREA_RESPONSAVEL                     ("SISDEMANDA.AREA_RESPONSAVEL", Integer.class, false,   null,                            false),
  /**
   * This pattern-like default is an ordinary String that parse returns verbatim. Nothing in this
   * enum reads or interprets it.
   */
  SISDEMANDA_FORMATO_PROTOCOLO                    ("SISDEMANDA.FORMATO_PROTOCOLO", String.class,  false,   "yyMMdd-000",                   false),
  SISDEMANDA_GRUPO_ACESSO                         ("SISDEMANDA.GRUPO_ACESSO", Integer.class, false,   null,                            false),
  /**
   * The default is Integer 0 rather than null, so blank text for this entry gives a usable number.
   */
  SISDEMANDA_PERMITIR_CPFCNPJ                     ("SISDEMANDA.PERMITIR_CPFCNPJ", Integer.class, false,   0,                               false),
  SISDEMANDA_STATUS_PENDENTE                      ("SISDEMANDA.STATUS_PENDENTE", Integer.class, false,   null,                            false),
  SISDEMANDA_URL_API_OPERACAO                     ("SISDEMANDA.URL_API_OPERACAO", String.class,  false,   null,                            false),
  SISDEMANDA_ULT_INTEGRACAO_API_OPERACAO          ("SISDEMANDA.ULT_INTEGRACAO_API_OPERACAO", String.class,  false,   null,                            false),
  DEMANDA_PERMITIR_ALTERAR_SOLICITACAO            ("DEMANDA.PERMITIR_ALTERAR_SOLICITACAO", String.class,  false,   "S",                             false),
  DEMANDA_PAGAMENTO_LINK                          ("DEMANDA.PAGAMENTO_LINK", String.class,  false,   null,                            false),
  DEMANDA_PAGAMENTO_OBSERVACAO                    ("DEMANDA.PAGAMENTO_OBSERVACAO", String.class,  false,   null,                            false),
  /**
   * The key ends in ENVIAR_EMAILS (plural) while the constant name ends in ENVIAR_EMAIL.
   */
  SCHEDULER_ENVIAR_EMAIL                          ("SCHEDULER.ENVIAR_EMAILS", Boolean.class, true,    true,                            false),
  SCHEDULER_PRAZOS_CORRESPONDENCIA                ("SCHEDULER.PRAZOS_CORRESPONDENCIA", Boolean.class, true,    true,                            false),
  SCHEDULER_PRAZOS_OBRIGACAO                      ("SCHEDULER.PRAZOS_OBRIGACAO", Boolean.class, true,    true,                            false),
  SCHEDULER_PRAZOS_RAC                            ("SCHEDULER.PRAZOS_RAC", Boolean.class, true,    true,                            false),
  SCHEDULER_USUARIO_API                           ("SCHEDULER.USUARIO_API", String.class,  true,    null,                            false),
  CORRESPONDENCIA_RETIRAR_PRAZOS                  ("CORRESPONDENCIA.RETIRAR_PRAZOS", Boolean.class, false,   true,                            false),
  CORRESPONDENCIA_CALCULAR_DATA_FINAL             ("CORRESPONDENCIA.CALCULAR_DATA_FINAL", Boolean.class, false,   true,                            false),
  CORRESPONDENCIA_INCLUIR_DOCUMENTOS              ("CORRESPONDENCIA.INCLUIR_DOCUMENTOS", Boolean.class, false,   false,                           false),
  /**
   * Both flags are true here. The default address is a plain String, and parse does no URL
   * validation.
   */
  URL_API_CONTEXT                                 ("URL.API_CONTEXT", String.class,  true,    "http://localhost:8080/api",     true),
  URL_WEBAPP_CONTEXT                              ("URL.WEBAPP_CONTEXT", String.class,  true,    "http://localhost:8080/gesconsys",true),
  URL_SISDEMANDA_CONTEXT                          ("URL.SISDEMANDA_CONTEXT", String.class,  false,   "http://localhost:8080",         true),
  URL_FAIXADOMINIO_CONTEXT                        ("URL.FAIXADOMINIO_CONTEXT", String.class,  false,   "http://localhost:8080",         true),
  FAIXADOMINIO_DOMINIOS_EMPRESA                   ("FAIXADOMINIO.DOMINIOS_EMPRESA", String.class,  true,   null,                            false),
  CORRESPONDENCIA_WORKFLOW_PADRAO_ENVIO_EMAIL     ("CORRESPONDENCIA.WORKFLOW_PADRAO_ENVIO_EMAIL", String.class,  false,   null,                            false),
  CORRESPONDENCIA_WORKFLOW_AUTORIZAR_PADRAO_ENVIO_EMAIL ("CORRESPONDENCIA.WORKFLOW_AUTORIZAR_PADRAO_ENVIO_EMAIL", Boolean.class, false, false,                       false),
  CORRESPONDENCIA_CONSULTA_PERIODO_MESES          ("CORRESPONDENCIA.CONSULTA_PERIODO_MESES", Integer.class, false, 12, false),
  CORRESPONDENCIA_PERMITIR_EDICAO_PRAZO           ("CORRESPONDENCIA.PERMITIR_EDICAO_PRAZO", Boolean.class, false, false, false),
  CORRESPONDENCIA_PRORROGACAO_SEM_MINUTA          ("CORRESPONDENCIA.PRORROGACAO_SEM_MINUTA", Boolean.class, false, false, false),
  CORRESPONDENCIA_RESTRINGIR_PRAZO_AREAS          ("CORRESPONDENCIA.RESTRINGIR_PRAZO_AREAS", String.class, false, null, false),
  CORRESPONDENCIA_SUGESTAO_IA_HABILITADA          ("CORRESPONDENCIA.SUGESTAO_IA_HABILITADA", Boolean.class, false, false, false),
  /**
   * Double.valueOf expects a dot as decimal separator. "0.8" parses, but "0,8" raises
   * NumberFormatException, which parse rethrows as IllegalArgumentException naming this key.
   */
  CORRESPONDENCIA_SUGESTAO_IA_LIMIAR              ("CORRESPONDENCIA.SUGESTAO_IA_LIMIAR", Double.class, false, 0.75, false),
  /**
   * Integer default 5. Text such as "5.0" is rejected because Integer.valueOf does not accept a
   * decimal point.
   */
  CORRESPONDENCIA_SUGESTAO_IA_TOPK                ("CORRESPONDENCIA.SUGESTAO_IA_TOPK", Integer.class, false, 5, false),
  DEMANDA_PADRAO_SENTIDO                          ("DEMANDA.PADRAO_SENTIDO", String.class, false, null, false),
  FAIXADOMINIO_AREA_RESPONSAVEL                   ("FAIXADOMINIO.AREA_RESPONSAVEL", Integer.class, false, null, false),
  FEDERACAO_HABILITADO                            ("FEDERACAO.HABILITADO", Boolean.class, false, false, false),
  FEDERACAO_URL_API                               ("FEDERACAO.URL_API", String.class, false, null, false),
  /**
   * Flags are set entry by entry, not per key prefix. This entry is restrito while its neighbour
   * FEDERACAO_URL_API is not.
   */
  FEDERACAO_USUARIO_API                           ("FEDERACAO.USUARIO_API", String.class, false, null, true),
  FEDERACAO_SENHA_API                             ("FEDERACAO.SENHA_API", String.class, false, null, true),
  FEDERACAO_SIGLA_EMPRESA_REMOTA                  ("FEDERACAO.SIGLA_EMPRESA_REMOTA", String.class, false, null, false),
  FEDERACAO_TIMEOUT_SEGUNDOS                      ("FEDERACAO.TIMEOUT_SEGUNDOS", Integer.class, false, 30, false),
  IMPORTACAO_CRIA_AREA_AUTOMATICA                 ("IMPORTACAO.CRIA_AREA_AUTOMATICA", Boolean.class, false, false, false),
  IMPORTACAO_CRIA_USUARIO_SENHA_DEFAULT           ("IMPORTACAO.CRIA_USUARIO_SENHA_DEFAULT", Boolean.class, false, false, false),
  INFRA_EXPIRACAO_ACESSO_ATIVA                    ("INFRA.EXPIRACAO_ACESSO_ATIVA", Boolean.class, true, false, true),
  INFRA_MINUTOS_BLOQUEIO_LOGIN                    ("INFRA.MINUTOS_BLOQUEIO_LOGIN", Integer.class, true, 15, true),
  INFRA_MINUTOS_JANELA_TENTATIVAS_LOGIN           ("INFRA.MINUTOS_JANELA_TENTATIVAS_LOGIN", Integer.class, true, 15, true),
  INTEGRACAO_DEMANDAS_EXPOR_PII                   ("INTEGRACAO_DEMANDAS.EXPOR_PII", Boolean.class, false, false, false),
  INTEGRACAO_DEMANDAS_HISTORICO_INTERNO           ("INTEGRACAO_DEMANDAS.HISTORICO_INTERNO", Boolean.class, false, false, false),
  /**
   * The default is 0 rather than null, so blank text yields a number instead of null.
   */
  INTEGRACAO_DEMANDAS_LIMITE_HORA                 ("INTEGRACAO_DEMANDAS.LIMITE_HORA", Integer.class, false, 0, false),
  INTEGRACAO_DEMANDAS_TAMANHO_LOTE                ("INTEGRACAO_DEMANDAS.TAMANHO_LOTE", Integer.class, false, null, false),
  INTEGRACAO_IA_PROVEDOR                          ("INTEGRACAO_IA.PROVEDOR", String.class, false, "GEMINI", false),
  INTEGRACAO_IA_API_KEY                           ("INTEGRACAO_IA.API_KEY", String.class, false, null, true),
  INTEGRACAO_IA_RESUMO_URL                        ("INTEGRACAO_IA.RESUMO_URL", String.class, false, "https://generativelanguage.googleapis.com/v1beta/models/gemini-2.0-flash:generateContent", false),
  INTEGRACAO_IA_EMBEDDING_URL                     ("INTEGRACAO_IA.EMBEDDING_URL", String.class, false, "https://generativelanguage.googleapis.com/v1beta/models/text-embedding-004:embedContent", false),
  INTEGRACAO_IA_RESUMO_MODELO                     ("INTEGRACAO_IA.RESUMO_MODELO", String.class, false, null, false),
  INTEGRACAO_IA_EMBEDDING_MODELO                  ("INTEGRACAO_IA.EMBEDDING_MODELO", String.class, false, null, false),
  INTEGRACAO_IA_DATA_INICIO                       ("INTEGRACAO_IA.DATA_INICIO", String.class, true, null, false),
  KARTADO_API_URL                                 ("KARTADO.API_URL", String.class, false, "https://api.kartado.com.br", false),
  KARTADO_USERNAME                                ("KARTADO.USERNAME", String.class, false, null, true),
  KARTADO_PASSWORD                                ("KARTADO.PASSWORD", String.class, false, null, true),
  KARTADO_COMPANY_UUID                            ("KARTADO.COMPANY_UUID", String.class, false, null, false),
  KARTADO_AREAS_PERMITIDAS                        ("KARTADO.AREAS_PERMITIDAS", String.class, false, null, false),
  KARTADO_CLASSES_APONTAMENTO                     ("KARTADO.CLASSES_APONTAMENTO", String.class, false, null, false),
  KARTADO_CLASSES_INVENTARIO                      ("KARTADO.CLASSES_INVENTARIO", String.class, false, null, false),
  KARTADO_FIRM_UUID                               ("KARTADO.FIRM_UUID", String.class, false, null, false),
  KARTADO_STATUS_ABERTO_UUID                      ("KARTADO.STATUS_ABERTO_UUID", String.class, false, null, false),
  KARTADO_STATUS_BAIXADO_UUID                     ("KARTADO.STATUS_BAIXADO_UUID", String.class, false, null, false),
  OBRIGACAO_CONSULTA_PERIODO_MESES                ("OBRIGACAO.CONSULTA_PERIODO_MESES", Integer.class, false, 12, false),
  /**
   * This entry and the next one differ only in their key suffix, global flag, restrito flag and
   * type-identical default. fromString keeps them apart by the full key.
   */
  SEGURANCA_RESET_SENHA_HABILITADO                ("SEGURANCA.RESET_SENHA_HABILITADO", Boolean.class, true, true, true),
  SEGURANCA_RESET_SENHA_HABILITADO_EMPRESA        ("SEGURANCA.RESET_SENHA_HABILITADO_EMPRESA", Boolean.class, false, true, false),
  SEGURANCA_RESET_SENHA_LIMITE_HORA               ("SEGURANCA.RESET_SENHA_LIMITE_HORA", Integer.class, false, 5, false),
  SEGURANCA_RESET_SENHA_LIMITE_IP_HORA            ("SEGURANCA.RESET_SENHA_LIMITE_IP_HORA", Integer.class, true, 20, true),
  /**
   * The semicolon closes the constant list. Java requires it before the fields and methods that
   * follow.
   */
  SEGURANCA_RESET_SENHA_VALIDADE_MINUTOS          ("SEGURANCA.RESET_SENHA_VALIDADE_MINUTOS", Integer.class, false, 60, false);

  /**
   * The dotted key that fromString matches and that parse puts into its error messages. No setter
   * exists, so it keeps the value given by the constructor.
   */
  private String refName;
  /**
   * The value class that picks the branch in parse. Only String, Integer, Boolean, Double and
   * Float have branches; any other class makes parse throw.
   */
  private Class<?> classType;
  /**
   * Stored as a boxed Boolean and returned as is. This enum never reads it.
   */
  private Boolean global;
  /**
   * The value parse returns for missing or blank text. It is the one field with a setter, so it
   * can change after class loading.
   */
  private Object defaultValue;
  /**
   * A per-entry flag stored as a boxed Boolean. It is only returned by getRestrito and not used
   * elsewhere in this enum.
   */
  private Boolean restrito;
  
  /**
   * Runs once per constant when the enum class initialises. It copies its arguments into the
   * fields without checking them, so a default whose type differs from clazz is accepted.
   */
  TipoRefCode(final String refName,
                   final Class<?> clazz,
                   final Boolean global,
                   final Object defValue,
                   final Boolean restrito) {
    this.refName = refName;
    this.classType = clazz;
    this.global = global;
    this.defaultValue = defValue;
    this.restrito = restrito;
  }

  /**
   * Returns the dotted key, for example "INFRA.AD_URL" for INFRA_AD_URL, and not the constant
   * name.
   */
  public String getRefName() {
    return refName;
  }

  /**
   * Returns the class that parse converts raw text into.
   */
  public Class<?> getClassType() {
    return classType;
  }

  /**
   * Returns the boxed flag as stored, so callers comparing it should prefer equals or
   * Boolean.TRUE.equals.
   */
  public Boolean getGlobal() {
    return global;
  }

  /**
   * Returns the current default, which setDefaultValue may have replaced since class loading.
   */
  public Object getDefaultValue() {
    return defaultValue;
  }

  /**
   * Enum constants are singletons, so this changes the default for every user of the constant in
   * the same class loader, and for all later parse calls. It does not check the new value against
   * classType.
   */
  public void setDefaultValue(final Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  /**
   * Returns the boxed restrito flag as stored.
   */
  public Boolean getRestrito() {
    return restrito;
  }

  /**
   * Finds the constant whose key matches the argument, ignoring case. It throws when nothing
   * matches, so it never returns null.
   */
  public static TipoRefCode fromString(final String refName) throws IllegalArgumentException {
    // A null argument skips the scan and reaches the throw with the message "Constant null not
    // found".
    if (refName != null) {
      // values() returns a fresh array on each call, and the scan is linear in declaration order.
      // If two entries ever shared a key, the first one declared would win.
      for (final TipoRefCode rfc : TipoRefCode.values()) {
        // Worked case: "infra.ad_url" matches INFRA_AD_URL, but the constant name "INFRA_AD_URL"
        // matches nothing, because it has an underscore where the key has a dot.
        if (refName.equalsIgnoreCase(rfc.getRefName())) {
          return rfc;
        }
      }
    }
    // IllegalArgumentException is unchecked, so the throws clause only documents it and callers
    // are not forced to catch it.
    throw new IllegalArgumentException(String.format("Constant %s not found", refName));
  }

  /**
   * Turns stored text into a value of classType, or returns the default when there is no text.
   * Conversion failures all surface as IllegalArgumentException carrying the raw text, the class's
   * simple name and the key.
   */
  public Object parse(final String rawValue) {
    // isBlank treats whitespace-only text such as "   " like null and returns the default, which
    // may itself be null.
    if (rawValue == null || rawValue.isBlank())
        return defaultValue;
    
    try {
        // Class objects are compared by identity, which works here because each wrapper class is
        // loaded once by the bootstrap loader.
        if (classType == String.class) {
            // The text is returned without trimming, so surrounding spaces stay in the value.
            return rawValue;
        } else if (classType == Integer.class) {
            // Integer.valueOf does not trim. " 15" fails, and "2147483648" overflows int and also
            // fails with NumberFormatException.
            return Integer.valueOf(rawValue);
        } else if (classType == Boolean.class) {
            // Booleans go through the strict helper below instead of Boolean.valueOf directly.
            return parseBoolean(rawValue);
        } else if (classType == Double.class) {
            // Unlike Integer.valueOf, Double.valueOf trims surrounding whitespace and accepts
            // forms such as "1e3" and "NaN".
            return Double.valueOf(rawValue);
        } else if (classType == Float.class) {
            // Float.valueOf follows the same rules as Double.valueOf but yields a Float.
            return Float.valueOf(rawValue);
        }
        // This throw happens inside the try, so the catch below rewraps it in the conversion
        // message and keeps it as the cause.
        throw new IllegalArgumentException("Tipo não suportado: " + classType.getName());
        
    } catch (final NumberFormatException e) {
        // Converte NumberFormatException em IllegalArgumentException
        throw new IllegalArgumentException(
            String.format("Erro ao converter '%s' para %s (ref: %s)", 
                rawValue, classType.getSimpleName(), refName), e);
    } catch (final IllegalArgumentException e) {
        // NumberFormatException is a subclass of IllegalArgumentException, so its catch must come
        // first; otherwise it would be unreachable and the code would not compile. This branch
        // catches the strict boolean failure and the unsupported-type failure.
        throw new IllegalArgumentException(
            String.format("Erro ao converter '%s' para %s (ref: %s)", 
                rawValue, classType.getSimpleName(), refName), e);
    }
  }

  /**
   * Accepts only "true" or "false" in any letter case, and rejects everything else.
   */
  private Boolean parseBoolean(final String value) {
    // Boolean.valueOf alone would silently map any other text, such as "yes" or "1", to false. The
    // explicit check makes such text an error instead.
    if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
        return Boolean.valueOf(value);
    }
    // Caught by parse, which rethrows it wrapped with the key. For "yes" the outer message reads
    // "Erro ao converter 'yes' para Boolean (ref: ...)".
    throw new IllegalArgumentException("Valor inválido para boolean: " + value);
  }

}
