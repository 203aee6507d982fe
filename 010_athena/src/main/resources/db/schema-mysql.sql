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
