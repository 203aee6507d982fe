/*
 * Builds one pooled MongoDB client and pairs it with a set of per-database factories, mapping
 * converters and templates, reading database names and the connection URI from spring.data.mongodb
 * properties. Each factory method combines the shared client with one configured database name.
 * Each converter method wraps one factory in a DBRef resolver and applies the shared custom
 * conversions through getMappingMongoConverter. Each template method joins one factory and one
 * converter, chosen by @Qualifier bean name. The unqualified factory and template are @Primary, so
 * plain injection reaches the default database, and getBranchDBNameMap maps branch keys to
 * database names using a flag read from CurThreadInfoUtils.
 */
package com.drarenor.athena.config.mongodb;

import com.drarenor.athena.mongodb.domain.mechanism.capacity.MechanismCapacityReadConverter;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.config.MongoConfigurationSupport;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.data.mongodb.core.convert.DbRefResolver;
import org.springframework.data.mongodb.core.convert.DefaultDbRefResolver;
import org.springframework.data.mongodb.core.convert.DefaultMongoTypeMapper;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.convert.MongoCustomConversions;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

@Configuration
@EnableMongoRepositories(
        basePackages = {MongodbConfig.BASE_PACKAGE},
        repositoryBaseClass = ExtendSimpleMongoRepository.class
)
@ConfigurationProperties(prefix = "spring.data.mongodb")
@Data
public class MongodbConfig extends MongoConfigurationSupport {
    // Repositories are scanned from this package and built on ExtendSimpleMongoRepository, so a
    // repository placed outside this package is not discovered.
    final static public String BASE_PACKAGE = "com.drarenor.athena.mongodb.repository";
    // Matches the bean name of the @Primary mongoTemplate method below, which is also the template
    // name that Spring Data's repository support looks up by default.
    final static public String MONGO_TEMPLATE_REF = "mongoTemplate";


    // Parsed by ConnectionString in mongoClient, so an unset or malformed value stops startup. The
    // URI supplies the hosts and options, and the pool settings applied after it override any pool
    // options it contains.
    private String uri;
    // Default database. It is used by the @Primary factory and returned by getDatabaseName, and
    // getBranchDBNameMap maps it to "develop" when the individual flag is off.
    private String database;
    // Each name from here down is passed to its own SimpleMongoClientDatabaseFactory at startup.
    // That constructor rejects an empty name, so every one of these properties has to be
    // configured.
    private String sysDatabase;
    private String testDatabase;
    private String masterDatabase;
    private String bakDatabase;
    private String tenantDatabase;

    // These names are returned by getBranchDBNameMap under "develop", "test", "master" and "bak"
    // only when the individual flag is true.
    private String individualDevDatabase;
    private String individualTestDatabase;
    private String individualMasterDatabase;
    private String individualBakDatabase;

    // The *_bak names exist only in the individual set, so with the flag off a lookup of a key
    // such as "develop_bak" in the branch map returns null.
    private String individualDevBakDatabase;
    private String individualTestBakDatabase;
    private String individualMasterBakDatabase;
    private String individualBakBakDatabase;

    // Backs runtimeMongoDatabaseFactory and runtimeMappingMongoConverter, and it does not appear
    // in the branch map.
    private String runtimeDatabase;

    // One client and one pool serve every database here. Because the class is a proxied
    // @Configuration, each call to mongoClient() from the factory methods returns this same
    // singleton bean rather than creating a new client.
    @Bean
    @Primary
    public MongoClient mongoClient() {
        // The pool holds 10 to 30 connections shared by all the databases together. Connections
        // idle for a minute, or older than a minute, are closed, and a request waits up to two
        // minutes for a free connection before failing.
        MongoClientSettings mongoClientSettings = MongoClientSettings.builder().applyConnectionString(new ConnectionString(uri))
                .applyToConnectionPoolSettings(builder -> builder
                        .maxSize(30)
                        .minSize(10)
                        .maxConnectionIdleTime(1, java.util.concurrent.TimeUnit.MINUTES)
                        .maxConnectionLifeTime(1, java.util.concurrent.TimeUnit.MINUTES)
                        .maxWaitTime(2, java.util.concurrent.TimeUnit.MINUTES)
                )
                .build();
        // MongoClient is Closeable, so Spring calls close on it at context shutdown, which
        // releases the whole shared pool.
        return MongoClients.create(mongoClientSettings);
    }


    // @Primary makes this the factory injected wherever a MongoDatabaseFactory is requested
    // without a qualifier, including the unqualified parameters of mongoTemplate and
    // mappingMongoConverter.
    @Primary
    @Bean
    public MongoDatabaseFactory mongoDatabaseFactory() {
        return new SimpleMongoClientDatabaseFactory(mongoClient(), database);
    }
    // Each factory below follows the same pattern: the shared client plus one database name. The
    // method name becomes the bean name, and the converter and template methods use that name as
    // their @Qualifier value.
    @Bean
    public MongoDatabaseFactory sysMongoDatabaseFactory() {
        return new SimpleMongoClientDatabaseFactory(mongoClient(), sysDatabase);
    }

    @Bean
    public MongoDatabaseFactory testMongoDatabaseFactory() {
        return new SimpleMongoClientDatabaseFactory(mongoClient(), testDatabase);
    }

    @Bean
    public MongoDatabaseFactory masterMongoDatabaseFactory() {
        return new SimpleMongoClientDatabaseFactory(mongoClient(), masterDatabase);
    }

    @Bean
    public MongoDatabaseFactory bakMongoDatabaseFactory() {
        return new SimpleMongoClientDatabaseFactory(mongoClient(), bakDatabase);
    }

    @Bean
    public MongoDatabaseFactory tenantMongoDatabaseFactory() {
        return new SimpleMongoClientDatabaseFactory(mongoClient(), tenantDatabase);
    }

    @Bean
    public MongoDatabaseFactory individualDevMongoDatabaseFactory() {
        return new SimpleMongoClientDatabaseFactory(mongoClient(), individualDevDatabase);
    }

    @Bean
    public MongoDatabaseFactory individualTestMongoDatabaseFactory() {
        return new SimpleMongoClientDatabaseFactory(mongoClient(), individualTestDatabase);
    }

    @Bean
    public MongoDatabaseFactory individualMasterMongoDatabaseFactory() {
        return new SimpleMongoClientDatabaseFactory(mongoClient(), individualMasterDatabase);
    }

    @Bean
    public MongoDatabaseFactory individualBakMongoDatabaseFactory() {
        return new SimpleMongoClientDatabaseFactory(mongoClient(), individualBakDatabase);
    }

    @Bean
    public MongoDatabaseFactory individualDevBakMongoDatabaseFactory() {
        return new SimpleMongoClientDatabaseFactory(mongoClient(), individualDevBakDatabase);
    }

    @Bean
    public MongoDatabaseFactory individualTestBakMongoDatabaseFactory() {
        return new SimpleMongoClientDatabaseFactory(mongoClient(), individualTestBakDatabase);
    }

    @Bean
    public MongoDatabaseFactory individualMasterBakMongoDatabaseFactory() {
        return new SimpleMongoClientDatabaseFactory(mongoClient(), individualMasterBakDatabase);
    }

    @Bean
    public MongoDatabaseFactory individualBakBakMongoDatabaseFactory() {
        return new SimpleMongoClientDatabaseFactory(mongoClient(), individualBakBakDatabase);
    }


    @Bean
    public MongoDatabaseFactory runtimeMongoDatabaseFactory() {
        return new SimpleMongoClientDatabaseFactory(mongoClient(), runtimeDatabase);
    }

    // The factory parameter resolves to the @Primary factory. None of the many
    // MappingMongoConverter beans is primary, so Spring matches the parameter name against bean
    // names and injects mappingMongoConverter, which is built on the same default database.
    @Primary
    @Bean
    public MongoTemplate mongoTemplate(MongoDatabaseFactory mongoDatabaseFactory, MappingMongoConverter mappingMongoConverter)
            throws Exception {
        return new MongoTemplate(mongoDatabaseFactory, mappingMongoConverter);
    }
    // Both qualifiers must name beans declared in this class. A mistyped name fails startup with a
    // missing-bean error rather than falling back to the default database.
    @Bean
    public MongoTemplate sysMongoTemplate(@Qualifier("sysMongoDatabaseFactory") MongoDatabaseFactory sysMongoDatabaseFactory,
                                          @Qualifier("sysMappingMongoConverter") MappingMongoConverter sysMappingMongoConverter)
            throws Exception {
        return new MongoTemplate(sysMongoDatabaseFactory, sysMappingMongoConverter);
    }

    @Bean
    public MongoTemplate testMongoTemplate(@Qualifier("testMongoDatabaseFactory") MongoDatabaseFactory testMongoDatabaseFactory,
                                           @Qualifier("testMappingMongoConverter") MappingMongoConverter testMappingMongoConverter)
            throws Exception {
        return new MongoTemplate(testMongoDatabaseFactory, testMappingMongoConverter);
    }

    @Bean
    public MongoTemplate masterMongoTemplate(@Qualifier("masterMongoDatabaseFactory") MongoDatabaseFactory masterMongoDatabaseFactory,
                                             @Qualifier("masterMappingMongoConverter") MappingMongoConverter masterMappingMongoConverter)
            throws Exception {
        return new MongoTemplate(masterMongoDatabaseFactory, masterMappingMongoConverter);
    }

    @Bean
    public MongoTemplate bakMongoTemplate(@Qualifier("bakMongoDatabaseFactory") MongoDatabaseFactory bakMongoDatabaseFactory,
                                          @Qualifier("bakMappingMongoConverter") MappingMongoConverter bakMappingMongoConverter)
            throws Exception {
        return new MongoTemplate(bakMongoDatabaseFactory, bakMappingMongoConverter);
    }
    // The converter parameter is named bakMappingMongoConverter, but its qualifier selects
    // tenantMappingMongoConverter, so this template works on the tenant database with the tenant
    // converter.
    @Bean
    public MongoTemplate tenantMongoTemplate(@Qualifier("tenantMongoDatabaseFactory") MongoDatabaseFactory tenantMongoDatabaseFactory,
                                          @Qualifier("tenantMappingMongoConverter") MappingMongoConverter bakMappingMongoConverter)
        throws Exception {
        return new MongoTemplate(tenantMongoDatabaseFactory, bakMappingMongoConverter);
    }

    // The individual templates mirror the ones above. Each pairs the factory and converter of one
    // individual database, including the *_bak databases.
    @Bean
    public MongoTemplate individualDevMongoTemplate(@Qualifier("individualDevMongoDatabaseFactory") MongoDatabaseFactory individualDevMongoDatabaseFactory,
                                                    @Qualifier("individualDevMappingMongoConverter") MappingMongoConverter individualDevMappingMongoConverter)
            throws Exception {
        return new MongoTemplate(individualDevMongoDatabaseFactory, individualDevMappingMongoConverter);
    }

    @Bean
    public MongoTemplate individualTestMongoTemplate(@Qualifier("individualTestMongoDatabaseFactory") MongoDatabaseFactory individualTestMongoDatabaseFactory,
                                                     @Qualifier("individualTestMappingMongoConverter") MappingMongoConverter individualTestMappingMongoConverter)
            throws Exception {
        return new MongoTemplate(individualTestMongoDatabaseFactory, individualTestMappingMongoConverter);
    }

    @Bean
    public MongoTemplate individualMasterMongoTemplate(@Qualifier("individualMasterMongoDatabaseFactory") MongoDatabaseFactory individualMasterMongoDatabaseFactory
            , @Qualifier("individualMasterMappingMongoConverter") MappingMongoConverter individualMasterMappingMongoConverter)
            throws Exception {
        return new MongoTemplate(individualMasterMongoDatabaseFactory, individualMasterMappingMongoConverter);
    }

    @Bean
    public MongoTemplate individualBakMongoTemplate(@Qualifier("individualBakMongoDatabaseFactory") MongoDatabaseFactory individualBakMongoDatabaseFactory
            , @Qualifier("individualBakMappingMongoConverter") MappingMongoConverter individualBakMappingMongoConverter)
            throws Exception {
        return new MongoTemplate(individualBakMongoDatabaseFactory, individualBakMappingMongoConverter);
    }

    @Bean
    public MongoTemplate individualDevBakMongoTemplate(@Qualifier("individualDevBakMongoDatabaseFactory") MongoDatabaseFactory individualDevBakMongoDatabaseFactory
            , @Qualifier("individualDevBakMappingMongoConverter") MappingMongoConverter individualDevBakMappingMongoConverter)
            throws Exception {
        return new MongoTemplate(individualDevBakMongoDatabaseFactory, individualDevBakMappingMongoConverter);
    }

    @Bean
    public MongoTemplate individualTestBakMongoTemplate(@Qualifier("individualTestBakMongoDatabaseFactory") MongoDatabaseFactory individualTestBakMongoDatabaseFactory
            , @Qualifier("individualTestBakMappingMongoConverter") MappingMongoConverter individualTestBakMappingMongoConverter)
            throws Exception {
        return new MongoTemplate(individualTestBakMongoDatabaseFactory, individualTestBakMappingMongoConverter);
    }

    @Bean
    public MongoTemplate individualMasterBakMongoTemplate(@Qualifier("individualMasterBakMongoDatabaseFactory") MongoDatabaseFactory individualMasterBakMongoDatabaseFactory
            , @Qualifier("individualMasterBakMappingMongoConverter") MappingMongoConverter individualMasterBakMappingMongoConverter)
            throws Exception {
        return new MongoTemplate(individualMasterBakMongoDatabaseFactory, individualMasterBakMappingMongoConverter);
    }

    @Bean
    public MongoTemplate individualBakBakMongoTemplate(@Qualifier("individualBakBakMongoDatabaseFactory") MongoDatabaseFactory individualBakBakMongoDatabaseFactory
            , @Qualifier("individualBakBakMappingMongoConverter") MappingMongoConverter individualBakBakMappingMongoConverter)
            throws Exception {
        return new MongoTemplate(individualBakBakMongoDatabaseFactory, individualBakBakMappingMongoConverter);
    }

    // The unqualified factory parameter resolves to the @Primary factory, so DBRefs read through
    // this converter are looked up in the default database.
    @Bean
    public MappingMongoConverter mappingMongoConverter(MongoDatabaseFactory mongoDatabaseFactory, MongoMappingContext context)
            throws Exception {
        return getMappingMongoConverter(new DefaultDbRefResolver(mongoDatabaseFactory),context);
    }
    // Each converter gets a resolver built from its own factory, so a DBRef is fetched from the
    // same database as the document that holds it. All converters share the single
    // MongoMappingContext bean, so entity mapping metadata is kept in one place for every
    // database.
    @Bean
    public MappingMongoConverter testMappingMongoConverter(@Qualifier("testMongoDatabaseFactory") MongoDatabaseFactory testMongoDatabaseFactory, MongoMappingContext context)
            throws Exception {
        return getMappingMongoConverter(new DefaultDbRefResolver(testMongoDatabaseFactory), context);

    }
    @Bean
    public MappingMongoConverter sysMappingMongoConverter(@Qualifier("sysMongoDatabaseFactory") MongoDatabaseFactory sysMongoDatabaseFactory, MongoMappingContext context)
            throws Exception {
        return getMappingMongoConverter(new DefaultDbRefResolver(sysMongoDatabaseFactory), context);

    }
    @Bean
    public MappingMongoConverter masterMappingMongoConverter(@Qualifier("masterMongoDatabaseFactory") MongoDatabaseFactory masterMongoDatabaseFactory, MongoMappingContext context)
            throws Exception {
        return getMappingMongoConverter(new DefaultDbRefResolver(masterMongoDatabaseFactory), context);

    }
    @Bean
    public MappingMongoConverter bakMappingMongoConverter(@Qualifier("bakMongoDatabaseFactory") MongoDatabaseFactory bakMongoDatabaseFactory, MongoMappingContext context)
            throws Exception {
        return getMappingMongoConverter(new DefaultDbRefResolver(bakMongoDatabaseFactory), context);

    }
    @Bean
    public MappingMongoConverter tenantMappingMongoConverter(@Qualifier("tenantMongoDatabaseFactory") MongoDatabaseFactory tenantMongoDatabaseFactory, MongoMappingContext context)
        throws Exception {
        return getMappingMongoConverter(new DefaultDbRefResolver(tenantMongoDatabaseFactory), context);

    }

    @Bean
    public MappingMongoConverter individualDevMappingMongoConverter(@Qualifier("individualDevMongoDatabaseFactory") MongoDatabaseFactory individualDevMongoDatabaseFactory, MongoMappingContext context)
            throws Exception {
        return getMappingMongoConverter(new DefaultDbRefResolver(individualDevMongoDatabaseFactory), context);

    }

    @Bean
    public MappingMongoConverter individualTestMappingMongoConverter(@Qualifier("individualTestMongoDatabaseFactory") MongoDatabaseFactory individualTestMongoDatabaseFactory, MongoMappingContext context)
            throws Exception {
        return getMappingMongoConverter(new DefaultDbRefResolver(individualTestMongoDatabaseFactory), context);

    }

    @Bean
    public MappingMongoConverter individualMasterMappingMongoConverter(@Qualifier("individualMasterMongoDatabaseFactory") MongoDatabaseFactory individualMasterMongoDatabaseFactory, MongoMappingContext context)
            throws Exception {
        return getMappingMongoConverter(new DefaultDbRefResolver(individualMasterMongoDatabaseFactory), context);

    }

    @Bean
    public MappingMongoConverter individualBakMappingMongoConverter(@Qualifier("individualBakMongoDatabaseFactory") MongoDatabaseFactory individualBakMongoDatabaseFactory, MongoMappingContext context)
            throws Exception {
        return getMappingMongoConverter(new DefaultDbRefResolver(individualBakMongoDatabaseFactory), context);

    }

    @Bean
    public MappingMongoConverter individualDevBakMappingMongoConverter(@Qualifier("individualDevBakMongoDatabaseFactory") MongoDatabaseFactory individualDevBakMongoDatabaseFactory, MongoMappingContext context)
            throws Exception {
        return getMappingMongoConverter(new DefaultDbRefResolver(individualDevBakMongoDatabaseFactory), context);

    }

    @Bean
    public MappingMongoConverter individualTestBakMappingMongoConverter(@Qualifier("individualTestBakMongoDatabaseFactory") MongoDatabaseFactory individualTestBakMongoDatabaseFactory, MongoMappingContext context)
            throws Exception {
        return getMappingMongoConverter(new DefaultDbRefResolver(individualTestBakMongoDatabaseFactory), context);

    }

    @Bean
    public MappingMongoConverter individualMasterBakMappingMongoConverter(@Qualifier("individualMasterBakMongoDatabaseFactory") MongoDatabaseFactory individualMasterBakMongoDatabaseFactory, MongoMappingContext context)
            throws Exception {
        return getMappingMongoConverter(new DefaultDbRefResolver(individualMasterBakMongoDatabaseFactory), context);

    }

    @Bean
    public MappingMongoConverter individualBakBakMappingMongoConverter(@Qualifier("individualBakBakMongoDatabaseFactory") MongoDatabaseFactory individualBakBakMongoDatabaseFactory, MongoMappingContext context)
            throws Exception {
        return getMappingMongoConverter(new DefaultDbRefResolver(individualBakBakMongoDatabaseFactory), context);

    }


    @Bean
    public MappingMongoConverter runtimeMappingMongoConverter(@Qualifier("runtimeMongoDatabaseFactory") MongoDatabaseFactory runtimeMongoDatabaseFactory, MongoMappingContext context)
            throws Exception {
        return getMappingMongoConverter(new DefaultDbRefResolver(runtimeMongoDatabaseFactory), context);

    }

    /**
     * 自定义mongo的converter
     */
    @Override
    public MongoCustomConversions customConversions() {
        // The list holds CustomMongoConverter and MechanismCapacityReadConverter in registration
        // order. A new converter added here reaches every converter built by
        // getMappingMongoConverter.
        List<Converter<?, ?>> converterList = new ArrayList<>();
        converterList.add(new CustomMongoConverter());
        converterList.add(new MechanismCapacityReadConverter());


        // MongoCustomConversions combines these converters with the store's default Mongo
        // conversions.
        return new MongoCustomConversions(converterList);
    }

    // Builds one converter from a ready resolver and the shared mapping context; the parameter
    // named mongoDbFactory is a DefaultDbRefResolver. Every converter bean in this class goes
    // through here, so a change here applies to all databases at once.
    @NotNull
    private MappingMongoConverter getMappingMongoConverter(DefaultDbRefResolver mongoDbFactory, MongoMappingContext context) throws ClassNotFoundException {

        DbRefResolver dbRefResolver = mongoDbFactory;
        MappingMongoConverter converter = new MappingMongoConverter(dbRefResolver, context);
        // A type mapper with a null key writes no _class field into saved documents. Reads
        // therefore map to the declared target type instead of using stored type hints.
        converter.setTypeMapper(new DefaultMongoTypeMapper(null));
        //  下边这行代码就是将自定义的Converter注册到converter里
        converter.setCustomConversions(customConversions());
        return converter;
    }

    //获取数据库名（必须实现该方法）
    @Override
    protected String getDatabaseName() {
        // MongoConfigurationSupport requires a database name, and this returns the same default
        // database that the @Primary factory uses.
        return this.database;
    }

    // Because this getter is written by hand, Lombok's @Data does not generate one of the same
    // name. It returns the field unchanged.
    public String getTenantDatabase() {
        return this.tenantDatabase;
    }

    // Builds a fresh HashMap on each call, so callers may change it without affecting anyone else.
    // Example: with the flag true, the map has eight keys, from "develop" mapped to
    // individualDevDatabase through "bak_bak" mapped to individualBakBakDatabase. With the flag
    // false or null, it has four keys, "develop" maps to database, and get("master_bak") returns
    // null.
    public Map<String, String> getBranchDBNameMap() {
        HashMap<String, String> map = new HashMap<>();
        // The null check must come first, because the second condition unboxes the Boolean and
        // would throw NullPointerException on null. Null and false both take the else branch, and
        // the flag is read twice.
        if (CurThreadInfoUtils.getIndividualCase() != null
                && CurThreadInfoUtils.getIndividualCase()) {
            map.put("develop", this.individualDevDatabase);
            map.put("test", this.individualTestDatabase);
            map.put("master", this.individualMasterDatabase);
            map.put("bak", this.individualBakDatabase);
            map.put("develop_bak", this.individualDevBakDatabase);
            map.put("test_bak", this.individualTestBakDatabase);
            map.put("master_bak", this.individualMasterBakDatabase);
            map.put("bak_bak", this.individualBakBakDatabase);
        } else {
            // The default set maps "develop" to the primary database rather than to a separate dev
            // name. sysDatabase, tenantDatabase and runtimeDatabase appear in neither set.
            map.put("develop", this.database);
            map.put("test", this.testDatabase);
            map.put("master", this.masterDatabase);
            map.put("bak", this.bakDatabase);
        }
        return map;
    }
}
