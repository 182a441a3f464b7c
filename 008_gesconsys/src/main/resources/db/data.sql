-- Seed data a first start needs: one company, the administrator (login admin, password admin), the users
-- the scheduler (SCH) and the GED extractor (EXT) log in with, one group holding every permission the code checks,
-- and the RefCodes the jobs read. Passwords are stored as the MD5 hex that SegurancaService.executeLogin compares.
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
  (5, NULL, 'SCHEDULER.PRAZOS_CORRESPONDENCIA', 'true'),
  (6, NULL, 'SCHEDULER.PRAZOS_OBRIGACAO', 'true'),
  (7, 1, 'EMAIL.SMTPHOST_CRP', 'localhost'),
  (8, 1, 'EMAIL.SMTPPORT_CRP', '3025'),
  (9, 1, 'EMAIL.USERACCT_CRP', 'gescon@gescon.local'),
  (10, 1, 'EMAIL.USERLABEL_CRP', 'Gescon')
) AS v(id, emp, nome, val)
WHERE NOT EXISTS (SELECT 1 FROM ref_code r WHERE r.ref_name = v.nome AND r.oid_empresa IS NOT DISTINCT FROM v.emp);
