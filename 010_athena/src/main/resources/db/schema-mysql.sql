-- Tables of 010_athena's MyBatis mappers (MariaDB/MySQL); run at start-up (spring.sql.init).
CREATE TABLE IF NOT EXISTS t_user (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128),
  nick_name VARCHAR(128),
  iam_id VARCHAR(128),
  photo VARCHAR(512)
);
CREATE TABLE IF NOT EXISTS t_app_branch (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  application VARCHAR(128),
  name VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS t_collection_pk (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  collection VARCHAR(128) NOT NULL UNIQUE,
  application_key VARCHAR(128)
);
CREATE TABLE IF NOT EXISTS t_standard_dictionary (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  dictionary_key VARCHAR(128) NOT NULL,
  enum_key VARCHAR(255),
  description VARCHAR(512),
  dictionary_values LONGTEXT,
  lang LONGTEXT,
  standard VARCHAR(8),
  audit_status VARCHAR(8),
  application VARCHAR(128),
  tenant_id VARCHAR(128),
  team_id VARCHAR(64),
  create_by VARCHAR(128),
  create_time DATETIME,
  edit_by VARCHAR(128),
  edit_time DATETIME,
  UNIQUE KEY uk_standard_dictionary_tenant_key (tenant_id, dictionary_key),
  UNIQUE KEY uk_standard_dictionary_enum_key (enum_key)
);
CREATE TABLE IF NOT EXISTS t_standard_word_dictionary (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  data_name VARCHAR(512),
  description_zh_tw VARCHAR(512),
  description_zh_cn VARCHAR(512),
  description_en_us VARCHAR(512),
  type_zh_tw VARCHAR(512),
  type_zh_cn VARCHAR(512),
  type_en_us VARCHAR(512),
  unit_or_default_zh_tw VARCHAR(512),
  unit_or_default_zh_cn VARCHAR(512),
  unit_or_default_en_us VARCHAR(512),
  tag_zh_tw VARCHAR(512),
  tag_zh_cn VARCHAR(512),
  tag_en_us VARCHAR(512),
  remark_zh_tw VARCHAR(512),
  remark_zh_cn VARCHAR(512),
  remark_en_us VARCHAR(512),
  approved_status INT NOT NULL DEFAULT 0,
  build_acct VARCHAR(512),
  build_time DATETIME,
  approved_acct VARCHAR(512),
  approved_time DATETIME,
  last_update_time DATETIME,
  dirty INT NOT NULL DEFAULT 0,
  relate_business_type_id BIGINT,
  relate_dictionary_id BIGINT,
  likeness_word VARCHAR(512),
  standard VARCHAR(512),
  manage_status VARCHAR(512),
  audit_status VARCHAR(512)
);
CREATE TABLE IF NOT EXISTS t_application (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code VARCHAR(128)
);
CREATE TABLE IF NOT EXISTS t_model_relation (
  model_id VARCHAR(255),
  service_code VARCHAR(255),
  field_id VARCHAR(255),
  join_field_id VARCHAR(255),
  join_model_id VARCHAR(255),
  quote_group VARCHAR(255),
  associated_info LONGTEXT,
  relate_assignment_id BIGINT
);
CREATE TABLE IF NOT EXISTS t_field_group (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  model_id VARCHAR(255),
  service_code VARCHAR(255),
  group_name VARCHAR(255),
  lang LONGTEXT,
  sort DOUBLE
);
CREATE TABLE IF NOT EXISTS t_model_assignment (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  model_id VARCHAR(255),
  main_model VARCHAR(255),
  name VARCHAR(255),
  comment VARCHAR(255),
  service_code VARCHAR(255),
  application VARCHAR(255),
  category VARCHAR(255),
  index_info LONGTEXT,
  sub_table_count INT,
  abandon INT DEFAULT 0,
  need_create_api INT,
  group_code VARCHAR(255),
  publish_flag TINYINT(1),
  is_main_model TINYINT(1),
  lang LONGTEXT,
  children LONGTEXT,
  pk VARCHAR(255),
  model_type VARCHAR(255),
  relate_business_code VARCHAR(255),
  source VARCHAR(255),
  switch_cfg LONGTEXT
);
CREATE TABLE IF NOT EXISTS t_model_field (
  field_id VARCHAR(255),
  model_id VARCHAR(255),
  service_code VARCHAR(255),
  field_name VARCHAR(255),
  field_type VARCHAR(255),
  type VARCHAR(255),
  size VARCHAR(255),
  scale VARCHAR(255),
  not_null_flag TINYINT(1),
  unique_flag TINYINT(1),
  pk_flag TINYINT(1),
  auto_increment TINYINT(1),
  enum_value VARCHAR(255),
  default_value VARCHAR(255),
  lang LONGTEXT,
  parent_model_id VARCHAR(255),
  business_type_id BIGINT,
  dictionary_id BIGINT,
  word_dictionary_id BIGINT,
  group_name VARCHAR(255),
  is_system TINYINT(1),
  sort DOUBLE,
  relate_assignment_id BIGINT
);
CREATE TABLE IF NOT EXISTS t_operation_record (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  application VARCHAR(255),
  code VARCHAR(255),
  collection VARCHAR(255),
  branch VARCHAR(255),
  operation VARCHAR(255),
  content LONGTEXT,
  create_by VARCHAR(255),
  create_time DATETIME
);
CREATE TABLE IF NOT EXISTS t_label_pk (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  label VARCHAR(255),
  primary_key VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_merge_request (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  merge_request_id BIGINT,
  application VARCHAR(255),
  source_name VARCHAR(255),
  target_name VARCHAR(255),
  title VARCHAR(255),
  if_merged INT,
  abandon INT DEFAULT 0,
  create_time DATETIME,
  modify_time DATETIME
);
CREATE TABLE IF NOT EXISTS t_app_branch_bak (
  id BIGINT NOT NULL PRIMARY KEY,
  application VARCHAR(255),
  name VARCHAR(255),
  simple_name VARCHAR(255),
  title VARCHAR(255),
  description VARCHAR(255),
  status VARCHAR(255),
  abandon INT DEFAULT 0,
  if_locked INT,
  if_master INT,
  lang LONGTEXT,
  create_time DATETIME,
  modify_time DATETIME
);
CREATE TABLE IF NOT EXISTS t_application_bak (
  id BIGINT NOT NULL PRIMARY KEY,
  code VARCHAR(255),
  app_token VARCHAR(255),
  tenant_id VARCHAR(255),
  git_project_id VARCHAR(255),
  git_url VARCHAR(255),
  abandon INT DEFAULT 0,
  app_type INT
);
CREATE TABLE IF NOT EXISTS t_business_type_manage (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code VARCHAR(255),
  tenant_id VARCHAR(128),
  create_by VARCHAR(128),
  create_time DATETIME,
  edit_by VARCHAR(128),
  edit_time DATETIME
);
-- columns added after the tables were first made (ADD COLUMN IF NOT EXISTS: MariaDB)
ALTER TABLE t_user ADD COLUMN IF NOT EXISTS modify_time DATETIME;
ALTER TABLE t_app_branch ADD COLUMN IF NOT EXISTS simple_name VARCHAR(128);
ALTER TABLE t_app_branch ADD COLUMN IF NOT EXISTS title VARCHAR(255);
ALTER TABLE t_app_branch ADD COLUMN IF NOT EXISTS description VARCHAR(1024);
ALTER TABLE t_app_branch ADD COLUMN IF NOT EXISTS status VARCHAR(32);
ALTER TABLE t_app_branch ADD COLUMN IF NOT EXISTS abandon INT DEFAULT 0;
ALTER TABLE t_app_branch ADD COLUMN IF NOT EXISTS if_locked INT DEFAULT 0;
ALTER TABLE t_app_branch ADD COLUMN IF NOT EXISTS if_master INT DEFAULT 0;
ALTER TABLE t_app_branch ADD COLUMN IF NOT EXISTS lang LONGTEXT;
ALTER TABLE t_app_branch ADD COLUMN IF NOT EXISTS create_time DATETIME;
ALTER TABLE t_app_branch ADD COLUMN IF NOT EXISTS modify_time DATETIME;
ALTER TABLE t_collection_pk ADD COLUMN IF NOT EXISTS primary_key VARCHAR(128);
ALTER TABLE t_collection_pk ADD COLUMN IF NOT EXISTS class_package VARCHAR(255);
ALTER TABLE t_collection_pk ADD COLUMN IF NOT EXISTS database_name VARCHAR(128);
ALTER TABLE t_application ADD COLUMN IF NOT EXISTS app_token VARCHAR(255);
ALTER TABLE t_application ADD COLUMN IF NOT EXISTS tenant_id VARCHAR(128);
ALTER TABLE t_application ADD COLUMN IF NOT EXISTS git_project_id VARCHAR(64);
ALTER TABLE t_application ADD COLUMN IF NOT EXISTS git_url VARCHAR(512);
ALTER TABLE t_application ADD COLUMN IF NOT EXISTS abandon INT DEFAULT 0;
ALTER TABLE t_application ADD COLUMN IF NOT EXISTS app_type INT;
ALTER TABLE t_collection_pk ADD COLUMN IF NOT EXISTS abandon INT DEFAULT 0;
ALTER TABLE t_model_assignment ADD COLUMN IF NOT EXISTS tenant_id VARCHAR(128);
ALTER TABLE t_model_assignment ADD COLUMN IF NOT EXISTS create_by VARCHAR(128);
ALTER TABLE t_model_assignment ADD COLUMN IF NOT EXISTS create_time DATETIME;
ALTER TABLE t_model_assignment ADD COLUMN IF NOT EXISTS edit_by VARCHAR(128);
ALTER TABLE t_model_assignment ADD COLUMN IF NOT EXISTS edit_time DATETIME;
ALTER TABLE t_standard_word_dictionary ADD COLUMN IF NOT EXISTS tenant_id VARCHAR(128);
ALTER TABLE t_standard_word_dictionary ADD COLUMN IF NOT EXISTS create_by VARCHAR(128);
ALTER TABLE t_standard_word_dictionary ADD COLUMN IF NOT EXISTS create_time DATETIME;
ALTER TABLE t_standard_word_dictionary ADD COLUMN IF NOT EXISTS edit_by VARCHAR(128);
ALTER TABLE t_standard_word_dictionary ADD COLUMN IF NOT EXISTS edit_time DATETIME;
