-- System data of 010_athena's jobs, run at start after schema-mysql.sql (spring.sql.init); rows already there are kept.
-- The collections holding applications' design data: the field naming the application, the document key, the database
-- folder the compile reads them from and the class of their documents.
INSERT IGNORE INTO t_collection_pk(collection, application_key, primary_key, database_name, class_package, abandon) VALUES
  ('application', 'code', 'code', 'knowledgegraphSystem', 'com.drarenor.athena.mongodb.domain.application.Application', 0),
  ('activityConfigs', 'application', 'code', 'knowledgegraphSystem', 'com.drarenor.athena.mongodb.domain.activity.ActivityConfig', 0),
  ('applicationRelation', 'appCode', 'code', 'knowledgegraphSystem', 'com.drarenor.athena.mongodb.domain.application.ApplicationRelation', 0),
  ('principle', 'application', 'code', 'knowledgegraphSystem', 'com.drarenor.athena.mongodb.domain.mechanism.Principle', 0),
  ('principleDetail', 'application', 'code', 'knowledgegraphSystem', 'com.drarenor.athena.mongodb.domain.mechanism.PrincipleDetail', 0),
  ('task', 'application', 'code', 'datamap', 'com.drarenor.athena.mongodb.domain.task.Task', 0),
  ('project', 'application', 'code', 'datamap', 'com.drarenor.athena.mongodb.domain.task.Project', 0),
  ('pageView', 'application', 'code', 'datamap', 'com.drarenor.athena.mongodb.domain.task.PageView', 0),
  ('process', 'application', 'code', 'datamap', 'com.drarenor.athena.mongodb.domain.process.Process', 0),
  ('dataState', 'application', 'code', 'datamap', 'com.drarenor.athena.mongodb.domain.data.DataState', 0),
  ('dataGroup', 'application', 'code', 'datamap', 'com.drarenor.athena.mongodb.domain.data.DataGroup', 0),
  ('dataDescription', 'application', 'code', 'datamap', 'com.drarenor.athena.mongodb.domain.data.DataDescription', 0),
  ('pageDesign', 'application', 'code', 'athenadesigner', 'com.drarenor.athena.domain.pagedesign.PageDesign', 0),
  ('pageDesignModel', 'application', 'code', 'athenadesigner', 'com.drarenor.athena.domain.modeldesign.PageDesignModel', 0),
  ('pageUIElement', 'application', 'code', 'athenadesigner', 'com.drarenor.athena.domain.pagedesign.PageUIElement', 0),
  ('adTag', 'applicationCode', 'code', 'athenadesigner', 'com.drarenor.athena.mongodb.domain.tag.AdTag', 0),
  ('neo4jActivity', 'nameSpace', 'code', 'athenadesigner', 'com.drarenor.athena.mongodb.domain.activity.Neo4jActivity', 0),
  ('extendField', 'application', 'code', 'athenadesigner', 'com.drarenor.athena.mongodb.domain.extendField.ExtendField', 0),
  ('dictionary', 'application', 'key', 'athenadesigner', 'com.drarenor.athena.domain.dictionary.Dictionary', 0),
  ('actionMetadata', 'application', 'actionId', 'athenadesigner', 'com.drarenor.athena.mongodb.domain.action.ActionMetaData', 0),
  ('actionBindingTag', 'application', 'actionId', 'tagSystem', 'com.drarenor.athena.mongodb.domain.tag.ActionBindingTag', 0),
  ('taskRelation', 'applicationCode', 'taskCode', 'tagSystem', 'com.drarenor.athena.mongodb.domain.tag.TaskRelation', 0),
  ('rules', 'application', 'key', 'preset', 'com.drarenor.athena.mongodb.domain.rules.Rule', 0),
  ('agiledata_synonym', 'appCode', '_id', 'athenadesigner', 'com.drarenor.athena.agiledata.synonym.domain.Synonym', 0);
-- The key property of each graph node label the compile writes.
INSERT INTO t_label_pk(label, primary_key) SELECT 'Activity', 'code' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM t_label_pk WHERE label = 'Activity');
INSERT INTO t_label_pk(label, primary_key) SELECT 'ActivitySet', 'id' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM t_label_pk WHERE label = 'ActivitySet');
INSERT INTO t_label_pk(label, primary_key) SELECT 'Language', 'id' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM t_label_pk WHERE label = 'Language');
INSERT INTO t_label_pk(label, primary_key) SELECT 'RelatedObject', 'id' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM t_label_pk WHERE label = 'RelatedObject');
INSERT INTO t_label_pk(label, primary_key) SELECT 'SolvePlan', 'id' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM t_label_pk WHERE label = 'SolvePlan');
INSERT INTO t_label_pk(label, primary_key) SELECT 'Tag', 'id' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM t_label_pk WHERE label = 'Tag');
INSERT INTO t_label_pk(label, primary_key) SELECT 'TaskProblematicData', 'id' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM t_label_pk WHERE label = 'TaskProblematicData');
