-- Seed data a first start needs: one company, the administrator (login admin, password admin), the users
-- the scheduler (SCH) and the GED extractor (EXT) log in with, one group holding every permission the code checks,
-- and the RefCodes the programs read. Passwords are stored as the MD5 hex that SegurancaService.executeLogin compares.
-- Runs on every start: each row is added only when missing.

INSERT INTO empresa (oid_empresa, des_sigla, des_razao_social, des_nome_fantasia, nro_anos_concessao, ind_tipo_empresa, dat_hor_cadastro, oid_usuario_ins)
VALUES (1, 'GES', 'Gescon Concessionária S.A.', 'Gescon', 30, 1, now(), 1) ON CONFLICT DO NOTHING;

INSERT INTO usuario (oid_usuario, des_login, des_nome, des_email, ind_tipo_usuario, dat_hor_cadastro, oid_usuario_ins) VALUES
  (1, 'admin', 'Administrador', 'admin@gescon.local', 'N', now(), 1),
  (2, 'scheduler', 'Agendador de tarefas', 'scheduler@gescon.local', 'N', now(), 1),
  (3, 'extrator', 'Extrator de documentos', 'extrator@gescon.local', 'N', now(), 1)
ON CONFLICT DO NOTHING;

INSERT INTO usuario_extensao_perfil (oid_usuario, des_senha, ind_bloqueado, ind_admin, ind_inativo) VALUES
  (1, '21232f297a57a5a743894a0e4a801fc3', 0, 1, 0),
  (2, '544c90af1250cb8172492d33290a38e4', 0, 0, 0),
  (3, 'a71d73063f3d996ff86aad16b52306da', 0, 0, 0)
ON CONFLICT DO NOTHING;

INSERT INTO usuario_empresa (oid_empresa, oid_usuario, dat_hor_cadastro, oid_usuario_ins) VALUES
  (1, 1, now(), 1), (1, 2, now(), 1), (1, 3, now(), 1) ON CONFLICT DO NOTHING;

INSERT INTO grupo_usuario (oid_grupo_usuario, des_grupo_usuario, ind_admin, dat_hor_cadastro, oid_usuario_ins)
VALUES (1, 'Administradores', 1, now(), 1) ON CONFLICT DO NOTHING;
INSERT INTO usuario_grupo (oid_grupo_usuario, oid_usuario, dat_hor_cadastro, oid_usuario_ins) VALUES
  (1, 1, now(), 1), (1, 2, now(), 1), (1, 3, now(), 1) ON CONFLICT DO NOTHING;

-- Permissions (modulo_acesso.des_nome) that the REST handlers, the screens and menu.json check
INSERT INTO modulo_acesso (oid_modulo, des_nome, des_modulo, ind_modulo) VALUES
  (1, 'APROVAR_EXTENSAO_PRAZOS_PODER_CONC', 'APROVAR_EXTENSAO_PRAZOS_PODER_CONC', 'CRP'),
  (2, 'APROVAR_SOLICITACAO_EXTENSAO_PRAZOS', 'APROVAR_SOLICITACAO_EXTENSAO_PRAZOS', 'CRP'),
  (3, 'Adicionar correspondência', 'Adicionar correspondência', 'CRP'),
  (4, 'Alterar data prevista da obrigação', 'Alterar data prevista da obrigação', 'OBR'),
  (5, 'CIDADES', 'CIDADES', 'CAD'),
  (6, 'CIDADES_LISTAGEM', 'CIDADES_LISTAGEM', 'CAD'),
  (7, 'Cadastros - Fale Conosco', 'Cadastros - Fale Conosco', 'DEM'),
  (8, 'Cadastros - Perguntas Frequentes', 'Cadastros - Perguntas Frequentes', 'DEM'),
  (9, 'Consultar correspondências', 'Consultar correspondências', 'CRP'),
  (10, 'Demandas - Adicionar demanda', 'Demandas - Adicionar demanda', 'DEM'),
  (11, 'Demandas - Alterar dados básicos', 'Demandas - Alterar dados básicos', 'DEM'),
  (12, 'Demandas - Consulta demandas', 'Demandas - Consulta demandas', 'DEM'),
  (13, 'Demandas - Dashboards', 'Demandas - Dashboards', 'DEM'),
  (14, 'Demandas - Objetivos', 'Demandas - Objetivos', 'DEM'),
  (15, 'Demandas - Pesos de Priorização', 'Demandas - Pesos de Priorização', 'DEM'),
  (16, 'Demandas - Remover demanda', 'Demandas - Remover demanda', 'DEM'),
  (17, 'Demandas - Tipo de Solicitante', 'Demandas - Tipo de Solicitante', 'DEM'),
  (18, 'Demandas - Tipos', 'Demandas - Tipos', 'DEM'),
  (19, 'Demandas - Áreas', 'Demandas - Áreas', 'DEM'),
  (20, 'Demandas Integrada - Consulta demandas', 'Demandas Integrada - Consulta demandas', 'DFD'),
  (21, 'Demandas Integrada - Dashboards', 'Demandas Integrada - Dashboards', 'DFD'),
  (22, 'EMPRESAS', 'EMPRESAS', 'CAD'),
  (23, 'ENTIDADES', 'ENTIDADES', 'CAD'),
  (24, 'EQUIPES', 'EQUIPES', 'CAD'),
  (25, 'EQUIPES_LISTAGEM', 'EQUIPES_LISTAGEM', 'CAD'),
  (26, 'Equipes', 'Equipes', 'CSV'),
  (27, 'Excluir Obrigação Contratual', 'Excluir Obrigação Contratual', 'OBR'),
  (28, 'FORNECEDORES', 'FORNECEDORES', 'CSV'),
  (29, 'Faixa de Domínio - Adicionar demanda', 'Faixa de Domínio - Adicionar demanda', 'DEM'),
  (30, 'Faixa de Domínio - Alterar dados básicos', 'Faixa de Domínio - Alterar dados básicos', 'CAD'),
  (31, 'Faixa de Domínio - Consulta demandas', 'Faixa de Domínio - Consulta demandas', 'DEM'),
  (32, 'Faixa de Domínio - Dashboards', 'Faixa de Domínio - Dashboards', 'DEM'),
  (33, 'Faixa de Domínio Integrada - Adicionar demanda', 'Faixa de Domínio Integrada - Adicionar demanda', 'DFD'),
  (34, 'Faixa de Domínio Integrada - Consulta demandas', 'Faixa de Domínio Integrada - Consulta demandas', 'DFD'),
  (35, 'Faixa de Domínio Integrada - Dashboards', 'Faixa de Domínio Integrada - Dashboards', 'DFD'),
  (36, 'INCLUIR_NOTIFICACAO', 'INCLUIR_NOTIFICACAO', 'NTF'),
  (37, 'INDICES_REAJUSTE', 'INDICES_REAJUSTE', 'CAD'),
  (38, 'Incluir Anexo correspondência', 'Incluir Anexo correspondência', 'CRP'),
  (39, 'Lista Pleitos - Consulta', 'Lista Pleitos - Consulta', 'PLT'),
  (40, 'Lista Pleitos - Remover pleito', 'Lista Pleitos - Remover pleito', 'PLT'),
  (41, 'OBRAS', 'OBRAS', 'CAD'),
  (42, 'OBRAS_LISTAGEM', 'OBRAS_LISTAGEM', 'CAD'),
  (43, 'OBRIGACAO_SUBSTITUICAO_RESPONSAVEIS_LOTE', 'OBRIGACAO_SUBSTITUICAO_RESPONSAVEIS_LOTE', 'OBR'),
  (44, 'PODER_CONCEDENTE', 'PODER_CONCEDENTE', 'CAD'),
  (45, 'Remover Anexo Obrigação', 'Remover Anexo Obrigação', 'OBR'),
  (46, 'Remover Anexo correspondência', 'Remover Anexo correspondência', 'CRP'),
  (47, 'Remover correspondência', 'Remover correspondência', 'CRP'),
  (48, 'TEMAS_TAGS', 'TEMAS_TAGS', 'CAD'),
  (49, 'TIPOS_FLUXO_CAIXA', 'TIPOS_FLUXO_CAIXA', 'CAD'),
  (50, 'UNIDADES_MEDIDA', 'UNIDADES_MEDIDA', 'CAD'),
  (51, 'Índices de Priorização', 'Índices de Priorização', 'DEM')
ON CONFLICT DO NOTHING;
INSERT INTO permissao_grupo (oid_grupo_usuario, oid_modulo, dat_hor_cadastro, oid_usuario_ins)
SELECT 1, oid_modulo, now(), 1 FROM modulo_acesso ON CONFLICT DO NOTHING;

-- Generated keys start above the seeded ones
INSERT INTO seq_table (oid_sequencia, nro_sequencia) VALUES
  ('empresa.oid_empresa', 100), ('grupo_usuario.oid_grupo_usuario', 100), ('refCode.oid_ref_code', 1000)
ON CONFLICT (oid_sequencia) DO UPDATE SET nro_sequencia = GREATEST(seq_table.nro_sequencia, EXCLUDED.nro_sequencia);

-- RefCodes (ref_code.ref_name as TipoRefCode spells it; oid_empresa null = global)
INSERT INTO ref_code (oid_ref_code, oid_empresa, ref_name, ref_val)
SELECT v.id, v.emp, v.nome, v.val FROM (VALUES
  (1, NULL::integer, 'INFRA.EMPRESA_AUTENTICACAO', 'false'),
  (2, NULL, 'INFRA.MAXIMO_TENTATIVAS_LOGIN', '5'),
  (3, NULL, 'SCHEDULER.USUARIO_API', 'scheduler'),
  (4, NULL, 'URL.WEBAPP_CONTEXT', 'http://localhost:8080'),
  (922, 1, 'URL.WEBAPP_CONTEXT', 'http://localhost:8080'),
  (923, 2, 'URL.WEBAPP_CONTEXT', 'http://localhost:8080'),
  (5, NULL, 'SCHEDULER.PRAZOS_CORRESPONDENCIA', 'true'),
  (6, NULL, 'SCHEDULER.PRAZOS_OBRIGACAO', 'true'),
  (7, 1, 'EMAIL.SMTPHOST_CRP', 'localhost'),
  (8, 1, 'EMAIL.SMTPPORT_CRP', '3025'),
  (9, 1, 'EMAIL.USERACCT_CRP', 'gescon@gescon.local'),
  (10, 1, 'EMAIL.USERLABEL_CRP', 'Gescon')
) AS v(id, emp, nome, val)
WHERE NOT EXISTS (SELECT 1 FROM ref_code r WHERE r.ref_name = v.nome AND r.oid_empresa IS NOT DISTINCT FROM v.emp);

-- Screen configuration: one row, with no rule yet, per page and flow the screens name, for GES and TST
-- (GET /api/core/configuracaoTela/{e}/{fluxo}/{page} reads this table; the screens read cfg/telas-*.json).
INSERT INTO configuracao_interface (oid_empresa, ref_page, ref_tipo_fluxo, dat_hor_cadastro, oid_usuario_ins)
SELECT e.id, v.pagina, v.fluxo, now(), 1 FROM (VALUES ('consultaCorrespondencias', 'ALL'), ('dashCorrespondencias', 'ALL'),
  ('correspondenciaNew', 'COR'), ('correspondenciaEdit', 'COR'), ('obrigacaoContratual', 'OBR')) AS v(pagina, fluxo)
CROSS JOIN (VALUES (1), (2)) AS e(id)
ON CONFLICT DO NOTHING;

-- Access screens: the modules the menu offers to company GES, a second company to switch to
-- once a user is linked to it, and the permission the user-actions report checks, under a root module
-- so that the permissions screen lists it.
INSERT INTO ref_code (oid_ref_code, oid_empresa, ref_name, ref_val)
SELECT 911, 1, 'INFRA.MODULOS_ATIVOS', 'CAD;SEG;GED;CRP;PLT;MAM;DEM;DFD;OBR;RLI;CSV;NTF'
WHERE NOT EXISTS (SELECT 1 FROM ref_code r WHERE r.ref_name = 'INFRA.MODULOS_ATIVOS' AND r.oid_empresa = 1);
INSERT INTO empresa (oid_empresa, des_sigla, des_razao_social, des_nome_fantasia, nro_anos_concessao, ind_tipo_empresa, dat_hor_cadastro, oid_usuario_ins)
VALUES (2, 'TST', 'Teste Concessionária S.A.', 'Teste', 30, 1, now(), 1) ON CONFLICT DO NOTHING;
INSERT INTO modulo_acesso (oid_modulo, des_nome, des_modulo, ind_modulo)
SELECT COALESCE(MAX(oid_modulo), 0) + 1, 'SEGURANCA', 'Segurança', 'SEG' FROM modulo_acesso
HAVING NOT EXISTS (SELECT 1 FROM modulo_acesso WHERE des_nome = 'SEGURANCA');
INSERT INTO modulo_acesso (oid_modulo, des_nome, des_modulo, ind_modulo, oid_modulo_pai)
SELECT COALESCE(MAX(oid_modulo), 0) + 1, 'Ações do Usuário', 'Ações do Usuário', 'SEG',
  (SELECT oid_modulo FROM modulo_acesso WHERE des_nome = 'SEGURANCA') FROM modulo_acesso
HAVING NOT EXISTS (SELECT 1 FROM modulo_acesso WHERE des_nome = 'Ações do Usuário');
INSERT INTO permissao_grupo (oid_grupo_usuario, oid_modulo, dat_hor_cadastro, oid_usuario_ins)
SELECT 1, oid_modulo, now(), 1 FROM modulo_acesso WHERE des_nome IN ('SEGURANCA', 'Ações do Usuário') ON CONFLICT DO NOTHING;

-- Claims: the permissions the claim form and search check, granted to the administrators.
INSERT INTO modulo_acesso (oid_modulo, des_nome, des_modulo, ind_modulo)
SELECT (SELECT MAX(oid_modulo) FROM modulo_acesso) + ROW_NUMBER() OVER (), v.nome, v.nome, 'PLT'
FROM (VALUES ('Lista Pleitos - Adicionar pleito'), ('Lista Pleitos - Alterar pleito'), ('Lista Pleitos - Visualizar pleito'),
  ('Ficha Pleito - Revisões - Adicionar'), ('Ficha Pleito - Características - Adicionar'),
  ('Ficha Pleito - Características - Modificar'), ('Ficha Pleito - Características - Remover'),
  ('Ficha Pleito - Históricos - Adicionar'), ('Ficha Pleito - Históricos - Modificar'),
  ('Ficha Pleito - Históricos - Remover'), ('Ficha Pleito - Históricos - Incluir Anexo'),
  ('Ficha Pleito - Arquivos - Incluir Arquivo'), ('Bridge'), ('Reequilíbrio'),
  ('Cronograma PER - Revisão tarifária')) AS v(nome)
WHERE NOT EXISTS (SELECT 1 FROM modulo_acesso m WHERE m.des_nome = v.nome);
INSERT INTO permissao_grupo (oid_grupo_usuario, oid_modulo, dat_hor_cadastro, oid_usuario_ins)
SELECT 1, oid_modulo, now(), 1 FROM modulo_acesso WHERE des_nome LIKE 'Lista Pleitos - %' OR des_nome LIKE 'Ficha Pleito - %'
  OR des_nome IN ('Bridge', 'Reequilíbrio', 'Cronograma PER - Revisão tarifária')
ON CONFLICT DO NOTHING;
-- Claims list and exports: PleitoDAO lists a company's claims through its readjustment index
-- (empresa.oid_indice_reajuste); company GES gets one, with the index history its IRT is computed from, and
-- the CNPJ the company screen requires to save.
INSERT INTO indice_historico (oid_indice, ind_tipo_indice, des_referencia, val_indice_mes, val_acumulado_ano, val_acumulado_anual, val_indice, dat_hor_cadastro, oid_usuario_ins)
VALUES (900, 1, '07/2020', 0.36, 1.58, 2.31, 5000.00, now(), 1), (901, 1, '07/2025', 0.26, 2.99, 5.23, 6500.00, now(), 1)
ON CONFLICT DO NOTHING;
INSERT INTO indice_reajuste (oid_indice, oid_empresa, des_indice, ind_utilizacao, ind_tipo_indice, des_database_contrato, des_database_atual,
  val_indice_contrato, val_indice_atual, val_indice_irt, dat_hor_cadastro, oid_usuario_ins)
VALUES (900, 1, 'IPCA', 'REE', 1, '07/2020', '07/2025', 5000.00, 6500.00, 1.30000, now(), 1) ON CONFLICT DO NOTHING;
INSERT INTO seq_table (oid_sequencia, nro_sequencia) VALUES ('indice_historico.oid_indice', 1000), ('indice_reajuste.oid_indice', 1000)
ON CONFLICT (oid_sequencia) DO UPDATE SET nro_sequencia = GREATEST(seq_table.nro_sequencia, EXCLUDED.nro_sequencia);
UPDATE empresa SET oid_indice_reajuste = 900 WHERE oid_empresa = 1 AND oid_indice_reajuste IS NULL;
UPDATE empresa SET nro_cnpj = '11.222.333/0001-81' WHERE oid_empresa = 1 AND nro_cnpj IS NULL;
-- Report logo: the reports read <repository>/img/<INFRA.LOGOMARCA>; scripts/data.sh puts the file there.
INSERT INTO ref_code (oid_ref_code, oid_empresa, ref_name, ref_val)
SELECT 927, 1, 'INFRA.LOGOMARCA', 'logomarca.png'
WHERE NOT EXISTS (SELECT 1 FROM ref_code r WHERE r.ref_name = 'INFRA.LOGOMARCA' AND r.oid_empresa = 1);

-- Demands and right-of-way: the permissions the demand screens check, granted to the administrators;
-- the pending status a new demand takes; one city, highway and stretch to place demands on.
INSERT INTO modulo_acesso (oid_modulo, des_nome, des_modulo, ind_modulo)
SELECT (SELECT MAX(oid_modulo) FROM modulo_acesso) + ROW_NUMBER() OVER (), v.nome, LEFT(v.nome, 50),
  CASE WHEN v.nome LIKE '%Integrada%' THEN 'DFD' ELSE 'DEM' END
FROM (VALUES ('Demandas - Adicionar anexo'), ('Faixa de Domínio - Importar cadastros'), ('Demandas Integrada - Adicionar responsável'), ('Demandas Integrada - Alterar dados básicos'), ('Demandas Integrada - Baixar anexos'), ('Demandas Integrada - Campos Adicionais'), ('Demandas Integrada - Campos de Local'), ('Demandas Integrada - Encerrar e reabrir demanda'), ('Demandas Integrada - Excluir responsável'), ('Demandas Integrada - Históricos - Excluir'), ('Demandas Integrada - Históricos - Incluir'), ('Demandas Integrada - Históricos - Resposta'), ('Demandas Integrada - Visualizar histórico de atividades'), ('Faixa de Domínio Integrada - Adicionar anexo'), ('Faixa de Domínio Integrada - Adicionar responsável'), ('Faixa de Domínio Integrada - Alterar dados básicos'), ('Faixa de Domínio Integrada - Baixar anexos'), ('Faixa de Domínio Integrada - Campos Adicionais'), ('Faixa de Domínio Integrada - Campos de Local'), ('Faixa de Domínio Integrada - Controle terceiros - Listagem'), ('Faixa de Domínio Integrada - Encerrar e reabrir demanda'), ('Faixa de Domínio Integrada - Excluir Revisões'), ('Faixa de Domínio Integrada - Excluir anexo'), ('Faixa de Domínio Integrada - Excluir responsável'), ('Faixa de Domínio Integrada - Financeiro(Pagamentos)'), ('Faixa de Domínio Integrada - Históricos - Excluir'), ('Faixa de Domínio Integrada - Históricos - Incluir'), ('Faixa de Domínio Integrada - Históricos - Resposta'), ('Faixa de Domínio Integrada - Terceiros - Enviar lote'), ('Demandas - Adicionar demanda'), ('Demandas - Adicionar responsável'), ('Demandas - Alterar dados básicos'), ('Demandas - Baixar anexos'), ('Demandas - Campos Adicionais'), ('Demandas - Campos de Local'), ('Demandas - Consulta demandas'), ('Demandas - Dashboards'), ('Demandas - Encerrar e reabrir demanda'), ('Demandas - Excluir anexo'), ('Demandas - Excluir responsável'), ('Demandas - Históricos - Excluir'), ('Demandas - Históricos - Incluir Anexo'), ('Demandas - Históricos - Incluir'), ('Demandas - Históricos - Modificar'), ('Demandas - Históricos - Resposta'), ('Demandas - Objetivos'), ('Demandas - Pesos de Priorização'), ('Demandas - Remover demanda'), ('Demandas - Tipo de Solicitante'), ('Demandas - Tipos'), ('Demandas - Visualizar histórico de atividades'), ('Demandas - Áreas'), ('Demandas Integrada - Adicionar demanda'), ('Demandas Integrada - Consulta demandas'), ('Demandas Integrada - Dashboards'), ('Demandas Integrada - Remover demanda'), ('Faixa de Domínio - Adicionar anexo'), ('Faixa de Domínio - Adicionar demanda'), ('Faixa de Domínio - Adicionar responsável'), ('Faixa de Domínio - Alterar dados básicos'), ('Faixa de Domínio - Baixar anexos'), ('Faixa de Domínio - Campos Adicionais'), ('Faixa de Domínio - Campos de Local'), ('Faixa de Domínio - Consulta demandas'), ('Faixa de Domínio - Dashboards'), ('Faixa de Domínio - Encerrar e reabrir demanda'), ('Faixa de Domínio - Excluir Revisões'), ('Faixa de Domínio - Excluir anexo'), ('Faixa de Domínio - Excluir responsável'), ('Faixa de Domínio - Financeiro(Pagamentos)'), ('Faixa de Domínio - Históricos - Resposta'), ('Faixa de Domínio - Terceiros - Enviar lote'), ('Faixa de Domínio - Visualizar histórico de atividades'), ('Faixa de Domínio Integrada - Adicionar demanda'), ('Faixa de Domínio Integrada - Consulta demandas'), ('Faixa de Domínio Integrada - Dashboards'), ('Faixa de Domínio Integrada - Remover demanda')) AS v(nome)
WHERE NOT EXISTS (SELECT 1 FROM modulo_acesso m WHERE m.des_nome = v.nome);
INSERT INTO permissao_grupo (oid_grupo_usuario, oid_modulo, dat_hor_cadastro, oid_usuario_ins)
SELECT 1, oid_modulo, now(), 1 FROM modulo_acesso WHERE des_nome LIKE 'Demandas%' OR des_nome LIKE 'Faixa de Domínio%'
ON CONFLICT DO NOTHING;
INSERT INTO demanda_status (oid_status_demanda, oid_empresa, des_status_demanda, ind_status, dat_hor_cadastro, oid_usuario_ins)
VALUES (900, 1, 'Pendente', 'P', now(), 1) ON CONFLICT DO NOTHING;
INSERT INTO ref_code (oid_ref_code, oid_empresa, ref_name, ref_val)
SELECT 913, 1, 'SISDEMANDA.STATUS_PENDENTE', '900'
WHERE NOT EXISTS (SELECT 1 FROM ref_code r WHERE r.ref_name = 'SISDEMANDA.STATUS_PENDENTE' AND r.oid_empresa = 1);
INSERT INTO cidade (oid_cidade, des_cidade, sig_uf, dat_hor_cadastro, oid_usuario_ins)
VALUES (900, 'Campinas', 'SP', now(), 1) ON CONFLICT DO NOTHING;
INSERT INTO rodovia (oid_rodovia, oid_empresa, des_rodovia, nro_km_inicial, nro_km_final, des_uf, dat_hor_cadastro, oid_usuario_ins)
VALUES (900, 1, 'SP-065', 0, 100, 'SP', now(), 1) ON CONFLICT DO NOTHING;
INSERT INTO trecho (oid_trecho, oid_rodovia, des_trecho, nro_km_inicial, nro_km_final, dat_hor_cadastro, oid_usuario_ins)
VALUES (900, 900, 'Campinas - Jacareí', 0, 100, now(), 1) ON CONFLICT DO NOTHING;
INSERT INTO trecho_cidade (oid_trechocid, oid_trecho, oid_rodovia, oid_cidade, nro_km_inicial, nro_km_final, dat_hor_cadastro, oid_usuario_ins)
VALUES (900, 900, 900, 900, 0, 100, now(), 1) ON CONFLICT DO NOTHING;

-- Correspondence screens: the received (_REC) and sent (_ENV) variants of the correspondence
-- permissions that PermissaoCorrespondencia resolves per class, granted to the administrators; and one
-- area of company GES answered by the administrator, to route and approve correspondences.
INSERT INTO modulo_acesso (oid_modulo, des_nome, des_modulo, ind_modulo)
SELECT (SELECT MAX(oid_modulo) FROM modulo_acesso) + ROW_NUMBER() OVER (), v.nome, v.nome, 'CRP'
FROM (SELECT b || s AS nome FROM (VALUES ('CONSULTAR_CORRESPONDENCIAS'), ('INCLUIR_CORRESPONDENCIA'), ('ALTERAR_CORRESPONDENCIA'),
  ('VISUALIZAR_CORRESPONDENCIA'), ('REMOVER_CORRESPONDENCIA'), ('INCLUIR_ANEXO_CORRESPONDENCIA'), ('APROVADORES_INCLUIR_APROVADOR'),
  ('APROVADORES_REMOVER_APROVADOR'), ('REMOVER_ANEXO_CORRESPONDENCIA'), ('REMOVER_NUMERO_MINUTA'), ('REABRIR_CORRESPONDENCIA'),
  ('IMPORTAR_CORRESPONDENCIAS'), ('ASSINAR_CORRESPONDENCIA'), ('PROTOCOLAR_CORRESPONDENCIA'), ('ENCERRAR_CORRESPONDENCIA'),
  ('ALTERAR_RESPONSAVEL_RESPOSTA'), ('APROVAR_SOLICITACAO_EXTENSAO_PRAZOS'), ('APROVAR_EXTENSAO_PRAZOS_PODER_CONC'), ('ALTERAR_ASSINADOR'),
  ('ASSINAR_CORRESPONDENCIAS'), ('GERAR_NUMERO_MINUTA'), ('GERAR_NUMERO_MINUTA_PODER_CONC')) AS b(b)
  CROSS JOIN (VALUES ('_REC'), ('_ENV')) AS s(s)) AS v
WHERE NOT EXISTS (SELECT 1 FROM modulo_acesso m WHERE m.des_nome = v.nome);
INSERT INTO permissao_grupo (oid_grupo_usuario, oid_modulo, dat_hor_cadastro, oid_usuario_ins)
SELECT 1, oid_modulo, now(), 1 FROM modulo_acesso WHERE ind_modulo = 'CRP' ON CONFLICT DO NOTHING;
INSERT INTO empresa_area (oid_area, oid_empresa, des_area, des_sigla, oid_responsavel, nro_prazo_aprovacao, nro_prazo_interno, ind_status, dat_hor_cadastro, oid_usuario_ins)
VALUES (900, 1, 'Jurídico', 'JUR', 1, 2, 5, 'A', now(), 1) ON CONFLICT DO NOTHING;
INSERT INTO usuario_area (oid_area, oid_usuario, oid_empresa, dat_hor_cadastro, oid_usuario_ins)
VALUES (900, 1, 1, now(), 1) ON CONFLICT DO NOTHING;

-- Outside services: company GES points at the local stand-ins of stubs/hosts (port 8090; DocuSign's
-- OAuth over TLS on 8443), with the sample credentials of its data files. The DocuSign private key is read from
-- INFRA.PATH_GERAL + ASSINATURA_DOCUSIGN.KEY_PATH (upload it on the SysConfig screen or create it there).
INSERT INTO ref_code (oid_ref_code, oid_empresa, ref_name, ref_val, ref_val_obs)
SELECT v.id, v.emp, v.nome, CASE WHEN length(v.val) <= 80 THEN v.val END, CASE WHEN length(v.val) > 80 THEN v.val END FROM (VALUES
  (930, NULL::integer, 'INTEGRACAO_IA.DATA_INICIO', '2020-01-01'),
  (931, 1, 'INTEGRACAO_IA.PROVEDOR', 'GEMINI'),
  (932, 1, 'INTEGRACAO_IA.API_KEY', 'gescon-gemini-key'),
  (933, 1, 'INTEGRACAO_IA.RESUMO_URL', 'http://localhost:8090/gemini/v1beta/models/gemini-2.0-flash:generateContent'),
  (934, 1, 'INTEGRACAO_IA.EMBEDDING_URL', 'http://localhost:8090/gemini/v1beta/models/text-embedding-004:embedContent'),
  (935, 1, 'CORRESPONDENCIA.SUGESTAO_IA_HABILITADA', 'true'),
  (936, 1, 'KARTADO.API_URL', 'http://localhost:8090/kartado'),
  (937, 1, 'KARTADO.USERNAME', 'gescon.integracao'),
  (938, 1, 'KARTADO.PASSWORD', 'kartado-senha'),
  (939, 1, 'KARTADO.COMPANY_UUID', '5b6c1f3e-7a2d-4c11-9e0b-2f1d6a8c0001'),
  (940, 1, 'KARTADO.CLASSES_INVENTARIO', 'c1a55e00-0000-4000-8000-0000000000a1=Sinalização vertical;c1a55e00-0000-4000-8000-0000000000a2=Dispositivos de segurança'),
  (941, 1, 'KARTADO.CLASSES_APONTAMENTO', 'c1a55e00-0000-4000-8000-0000000000b1=Conservação de rotina'),
  (942, 1, 'KARTADO.FIRM_UUID', 'f1f1f1f1-0000-4000-8000-000000000001'),
  (943, 1, 'KARTADO.STATUS_ABERTO_UUID', '5a5a5a5a-0000-4000-8000-000000000001'),
  (944, 1, 'KARTADO.STATUS_BAIXADO_UUID', '5a5a5a5a-0000-4000-8000-000000000002'),
  (945, 1, 'FEDERACAO.HABILITADO', 'true'),
  (946, 1, 'FEDERACAO.URL_API', 'http://localhost:8090'),
  (947, 1, 'FEDERACAO.USUARIO_API', 'gescon-federacao'),
  (948, 1, 'FEDERACAO.SENHA_API', 'federacao-senha'),
  (949, 1, 'FEDERACAO.SIGLA_EMPRESA_REMOTA', 'PAR'),
  (950, 1, 'ASSINATURA_DOCUSIGN.AUTH_SERVER', 'localhost:8443/docusign'),
  (951, 1, 'ASSINATURA_DOCUSIGN.CLIENT_ID', 'gescon-integration-key'),
  (952, 1, 'ASSINATURA_DOCUSIGN.USER_ID', '7f3a9c2e-0000-4000-8000-00000000d001'),
  (953, 1, 'ASSINATURA_DOCUSIGN.KEY_PATH', '/docusign/docusign_privatekey.key'),
  (929, NULL, 'INFRA.PATH_EXTERIOR', '/var/tmp/gescon/exterior'),
  (954, 1, 'INFRA.PATH_GERAL', '/var/tmp/gescon/repo/ges')
) AS v(id, emp, nome, val)
WHERE NOT EXISTS (SELECT 1 FROM ref_code r WHERE r.ref_name = v.nome AND r.oid_empresa IS NOT DISTINCT FROM v.emp);
-- SSO hand-off: the access group SSOController gives a new SSO user whose groups match none
-- (RefCode INFRA.SSO_GRUPO_ACESSO), instead of the first group (Administradores).
INSERT INTO grupo_usuario (oid_grupo_usuario, des_grupo_usuario, ind_admin, dat_hor_cadastro, oid_usuario_ins)
VALUES (90, 'Usuários SSO', 0, now(), 1) ON CONFLICT DO NOTHING;
INSERT INTO ref_code (oid_ref_code, oid_empresa, ref_name, ref_val)
SELECT 980, NULL, 'INFRA.SSO_GRUPO_ACESSO', '90'
WHERE NOT EXISTS (SELECT 1 FROM ref_code r WHERE r.ref_name = 'INFRA.SSO_GRUPO_ACESSO' AND r.oid_empresa IS NULL);
-- The demand form offers the demand objectives (group 1) to companies under the ARTESP grantor.
INSERT INTO poder_concedente (oid_poder_concedente, des_nome, des_apelido, dat_hor_cadastro, oid_usuario_ins)
VALUES (900, 'ARTESP', 'ARTESP', now(), 1) ON CONFLICT DO NOTHING;
UPDATE empresa SET oid_poder_concedente = 900 WHERE oid_empresa = 1 AND oid_poder_concedente IS NULL;
-- Self-registration: the default profile of a registered user (RefCode GERAL.PERFIL_PADRAO_USUARIO
-- names groups by description, as registraUsuario reads them in upper case).
INSERT INTO grupo_usuario (oid_grupo_usuario, des_grupo_usuario, ind_admin, dat_hor_cadastro, oid_usuario_ins)
VALUES (91, 'USUARIOS', 0, now(), 1) ON CONFLICT DO NOTHING;
INSERT INTO ref_code (oid_ref_code, oid_empresa, ref_name, ref_val)
SELECT 981, NULL, 'GERAL.PERFIL_PADRAO_USUARIO', 'USUARIOS'
WHERE NOT EXISTS (SELECT 1 FROM ref_code r WHERE r.ref_name = 'GERAL.PERFIL_PADRAO_USUARIO' AND r.oid_empresa IS NULL);
-- Obligations: an obligation is saved only when its company has a concession end date.
UPDATE empresa SET dat_termino_contrato = DATE '2050-12-31' WHERE oid_empresa = 1 AND dat_termino_contrato IS NULL;
-- Obligations: the entries of an obligation are dated on its company's calendar, which saving a company
-- with both contract dates makes (CoreServiceImpl.gerarCalendario); GES's 30 years of contract get it here, by the same
-- rules: weekends and the fixed holidays are not working days.
UPDATE empresa SET dat_inicio_contrato = DATE '2020-01-01' WHERE oid_empresa = 1 AND dat_inicio_contrato IS NULL;
INSERT INTO calendario (oid_empresa, dat_calendario, ind_dia_util, ind_feriado, des_feriado, dat_prox_dia_util, dat_dia_util_anterior)
SELECT 1, g.d, CASE WHEN EXTRACT(ISODOW FROM g.d) > 5 OR f.nome IS NOT NULL THEN 0 ELSE 1 END,
  CASE WHEN f.nome IS NULL THEN 0 ELSE 1 END, f.nome, g.d, g.d
FROM (SELECT t::date AS d FROM generate_series(DATE '2020-01-01', DATE '2050-12-31', INTERVAL '1 day') AS t) AS g
LEFT JOIN (VALUES ('01-01', 'Confraternização universal'), ('04-21', 'Tiradentes'), ('05-01', 'Dia do trabalhador'),
  ('09-07', 'Independência'), ('10-12', 'Nossa senhora aparecida'), ('11-02', 'Finados'), ('11-15', 'Proclamação república'),
  ('12-25', 'Natal')) AS f(dia, nome) ON to_char(g.d, 'MM-DD') = f.dia
ON CONFLICT DO NOTHING;
-- Notifications, licences and obligations: one entity of company GES to notify or license, the
-- document types the notification, licence and obligation forms offer, and the notification permissions
-- the edit screen checks, granted to the administrators.
INSERT INTO entidade (oid_entidade, des_entidade, ind_classificacao, dat_hor_cadastro, oid_usuario_ins)
VALUES (900, 'ARTESP - Agência Reguladora', 'ENT', now(), 1) ON CONFLICT DO NOTHING;
INSERT INTO entidade_empresa (oid_empresa, oid_entidade, dat_hor_cadastro, oid_usuario_ins)
VALUES (1, 900, now(), 1) ON CONFLICT DO NOTHING;
INSERT INTO tipo_documento (oid_empresa, oid_tipo_documento, ind_classe_documento, des_tipo_documento, ind_status, dat_hor_cadastro, oid_usuario_ins)
VALUES (1, 910, 'NTF', 'Termo de Registro de Ocorrência (TRO)', 'A', now(), 1),
  (1, 911, 'LIC', 'Licença de Operação', 'A', now(), 1),
  (1, 912, 'OBR', 'Relatório periódico', 'A', now(), 1), (1, 920, 'COR', 'Carta recebida', 'A', now(), 1) ON CONFLICT DO NOTHING;
INSERT INTO modulo_acesso (oid_modulo, des_nome, des_modulo, ind_modulo)
SELECT (SELECT MAX(oid_modulo) FROM modulo_acesso) + ROW_NUMBER() OVER (), v.nome, v.nome, 'NTF'
FROM (VALUES ('ALTERAR_NOTIFICACAO'), ('VISUALIZAR_NOTIFICACAO')) AS v(nome)
WHERE NOT EXISTS (SELECT 1 FROM modulo_acesso m WHERE m.des_nome = v.nome);
INSERT INTO permissao_grupo (oid_grupo_usuario, oid_modulo, dat_hor_cadastro, oid_usuario_ins)
SELECT 1, oid_modulo, now(), 1 FROM modulo_acesso WHERE des_nome IN ('ALTERAR_NOTIFICACAO', 'VISUALIZAR_NOTIFICACAO', 'INCLUIR_NOTIFICACAO')
ON CONFLICT DO NOTHING;
-- Federated right-of-way: the two permissions longer than 60 characters (des_nome holds 100),
-- granted to the administrators.
INSERT INTO modulo_acesso (oid_modulo, des_nome, des_modulo, ind_modulo)
SELECT (SELECT MAX(oid_modulo) FROM modulo_acesso) + ROW_NUMBER() OVER (), v.nome, LEFT(v.nome, 50), 'DFD'
FROM (VALUES ('Faixa de Domínio Integrada - Terceiros - Aprovar/reprovar revisão'),
  ('Faixa de Domínio Integrada - Visualizar histórico de atividades')) AS v(nome)
WHERE NOT EXISTS (SELECT 1 FROM modulo_acesso m WHERE m.des_nome = v.nome);
INSERT INTO permissao_grupo (oid_grupo_usuario, oid_modulo, dat_hor_cadastro, oid_usuario_ins)
SELECT 1, oid_modulo, now(), 1 FROM modulo_acesso WHERE des_nome LIKE 'Faixa de Domínio Integrada - %' ON CONFLICT DO NOTHING;
-- Module roots: record locks and the permissions screen find a module by its root row
-- (ind_modulo with no parent); each permission seeded above hangs under the root of its module.
INSERT INTO modulo_acesso (oid_modulo, des_nome, des_modulo, ind_modulo)
SELECT (SELECT MAX(oid_modulo) FROM modulo_acesso) + ROW_NUMBER() OVER (), v.nome, v.nome, v.sigla
FROM (VALUES ('CAD', 'CADASTROS'), ('GED', 'DOCUMENTOS'), ('CRP', 'CORRESPONDENCIAS'), ('PLT', 'PLEITOS'), ('MAM', 'MEIO_AMBIENTE'),
  ('DEM', 'DEMANDAS'), ('DFD', 'DEMANDAS_FEDERADAS'), ('OBR', 'OBRIGACOES'), ('RLI', 'RELACOES_INSTITUCIONAIS'),
  ('CSV', 'CONSERVACAO'), ('NTF', 'NOTIFICACOES')) AS v(sigla, nome)
WHERE NOT EXISTS (SELECT 1 FROM modulo_acesso m WHERE m.des_nome = v.nome);
UPDATE modulo_acesso m SET oid_modulo_pai = r.oid_modulo FROM modulo_acesso r
WHERE m.oid_modulo_pai IS NULL AND r.ind_modulo = m.ind_modulo AND r.oid_modulo <> m.oid_modulo AND r.oid_modulo_pai IS NULL
  AND r.des_nome IN ('CADASTROS', 'DOCUMENTOS', 'CORRESPONDENCIAS', 'PLEITOS', 'MEIO_AMBIENTE', 'DEMANDAS', 'DEMANDAS_FEDERADAS',
    'OBRIGACOES', 'RELACOES_INSTITUCIONAIS', 'CONSERVACAO', 'NOTIFICACOES', 'SEGURANCA')
  AND m.des_nome NOT IN ('CADASTROS', 'DOCUMENTOS', 'CORRESPONDENCIAS', 'PLEITOS', 'MEIO_AMBIENTE', 'DEMANDAS', 'DEMANDAS_FEDERADAS',
    'OBRIGACOES', 'RELACOES_INSTITUCIONAIS', 'CONSERVACAO', 'NOTIFICACOES', 'SEGURANCA');
INSERT INTO permissao_grupo (oid_grupo_usuario, oid_modulo, dat_hor_cadastro, oid_usuario_ins)
SELECT 1, oid_modulo, now(), 1 FROM modulo_acesso WHERE oid_modulo_pai IS NULL ON CONFLICT DO NOTHING;
-- Scheduler: mail sending switched on for every origin, IBGE agregados,
-- SisDemanda and the Azure AD app at stubs/hosts (global RefCodes the scheduler reads).
INSERT INTO ref_code (oid_ref_code, oid_empresa, ref_name, ref_val)
SELECT v.id, NULL, v.nome, v.val FROM (VALUES
  (960, 'INFRA.ENVIAR_EMAIL_SEG', 'true'), (961, 'INFRA.ENVIAR_EMAIL_CRP', 'true'), (962, 'INFRA.ENVIAR_EMAIL_GED', 'true'),
  (963, 'INFRA.ENVIAR_EMAIL_PLT', 'true'), (964, 'INFRA.ENVIAR_EMAIL_MAM', 'true'), (965, 'INFRA.ENVIAR_EMAIL_DEM', 'true'),
  (966, 'INFRA.ENVIAR_EMAIL_OBR', 'true'), (967, 'INFRA.ENVIAR_EMAIL_RLI', 'true'), (968, 'INFRA.ENVIAR_EMAIL_CSV', 'true'),
  (969, 'INFRA.ENVIAR_EMAIL_NTF', 'true'),
  (970, 'IBGE.ANO_PIB', '2021'), (971, 'IBGE.ANO_POPULACAO', '2021'),
  (972, 'IBGE.API_PIB', 'http://localhost:8090/ibge/api/v3/agregados/5938'),
  (973, 'IBGE.API_POPULACAO', 'http://localhost:8090/ibge/api/v3/agregados/6579'),
  (974, 'SISDEMANDA.URL_API_OPERACAO', 'http://localhost:8090/sisdemanda'),
  (975, 'INFRA.SSO_CLIENT_ID', 'gescon-scheduler-app'), (976, 'INFRA.SSO_CLIENT_SECRET', 'gescon-secret'),
  (977, 'INFRA.SSO_TENANT_ID', 'gescon-tenant')
) AS v(id, nome, val)
WHERE NOT EXISTS (SELECT 1 FROM ref_code r WHERE r.ref_name = v.nome AND r.oid_empresa IS NULL);
