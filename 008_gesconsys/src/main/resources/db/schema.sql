-- Tables that native SQL reads and no entity maps (Hibernate creates every other table).
CREATE TABLE IF NOT EXISTS seq_table_empresa (
    oid_empresa  INTEGER      NOT NULL,
    des_entidade VARCHAR(100) NOT NULL,
    seq_table    BIGINT       NOT NULL,
    PRIMARY KEY (oid_empresa, des_entidade)
);

CREATE TABLE IF NOT EXISTS contrato (oid_contrato SERIAL PRIMARY KEY, oid_contratada INTEGER);
CREATE TABLE IF NOT EXISTS ordem_servico (oid_ordem_servico SERIAL PRIMARY KEY, oid_fornecedor INTEGER);
CREATE TABLE IF NOT EXISTS servico_realizado (oid_servico_realizado SERIAL PRIMARY KEY, oid_fornecedor INTEGER);
-- Read by the supplier removal check (CadastroServiceImpl.deleteFornecedor); no entity maps it.
ALTER TABLE correspondencia ADD COLUMN IF NOT EXISTS oid_fornecedor INTEGER;
-- Mapped as text (a whole KML, a search page's column list); Hibernate's update leaves a column made as varchar(255) as it was.
ALTER TABLE mapa_kml_data ALTER COLUMN txt_kml_data TYPE TEXT;
ALTER TABLE usuario_preferencia ALTER COLUMN txt_preferencia TYPE TEXT;

CREATE SCHEMA IF NOT EXISTS ambiental;
CREATE TABLE IF NOT EXISTS ambiental.rac (oid_rac SERIAL PRIMARY KEY, oid_empresa INTEGER, oid_obra INTEGER, txt_descricao TEXT);
CREATE TABLE IF NOT EXISTS ambiental.inspecao_ambiental (oid_inspecao SERIAL PRIMARY KEY, oid_empresa INTEGER, oid_obra INTEGER, txt_descricao TEXT);
CREATE TABLE IF NOT EXISTS ambiental.analise_ambiental (oid_analise SERIAL PRIMARY KEY, oid_empresa INTEGER, oid_obra INTEGER, txt_descricao TEXT);
CREATE TABLE IF NOT EXISTS ambiental.checklist_lancamento (oid_checklist SERIAL PRIMARY KEY, oid_empresa INTEGER, oid_obra INTEGER, txt_descricao TEXT);
CREATE TABLE IF NOT EXISTS ambiental.ponto_controle (oid_ponto_controle SERIAL PRIMARY KEY, oid_empresa INTEGER, oid_obra INTEGER, des_ponto_controle TEXT);
CREATE TABLE IF NOT EXISTS ambiental.deposito_material (oid_deposito SERIAL PRIMARY KEY, oid_empresa INTEGER, oid_obra INTEGER, txt_descricao TEXT);
CREATE TABLE IF NOT EXISTS ambiental.autorizacao_intervencao (oid_autorizacao SERIAL PRIMARY KEY, oid_empresa INTEGER, oid_obra INTEGER, des_autorizacao TEXT);
CREATE TABLE IF NOT EXISTS ambiental.autorizacao_rap (oid_autorizacao SERIAL PRIMARY KEY, oid_empresa INTEGER, oid_obra INTEGER, des_autorizacao TEXT);
