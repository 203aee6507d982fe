package com.drarenor.athena.service.businessData;

import cn.hutool.core.util.ReflectUtil;

import com.drarenor.athena.dto.businessData.BusinessDataDto;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoMultiVersionsRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Business data whose main record is one Mongo document of class E, found by its code field and its
 * application field. Versioned kinds go through the multi-version repository (the thread's
 * adpVersion/adpStatus), the others through the branch repository, as their DAOs do. Records that
 * belong to the main one are read, written and deleted by overriding collectRelated, writeRelated
 * and deleteRelated. An insert first removes the stored copy of the same record.
 */
public abstract class MongoBusinessDataOperate<V extends BusinessDataDto, E> extends AbstractBusinessDataOperate<String, V> {

    @Autowired
    protected MongoMultiVersionsRepositoryDecorator mongoMultiVersionsRepositoryDecorator;
    @Autowired
    protected MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    private final Class<E> entityClass;
    private final String codeField;
    private final String applicationField;
    private final boolean versioned;
    private final Supplier<V> creator;
    private final Function<V, E> getter;
    private final BiConsumer<V, E> setter;

    protected MongoBusinessDataOperate(Class<E> entityClass, String codeField, String applicationField, boolean versioned,
                                       Supplier<V> creator, Function<V, E> getter, BiConsumer<V, E> setter) {
        this.entityClass = entityClass;
        this.codeField = codeField;
        this.applicationField = applicationField;
        this.versioned = versioned;
        this.creator = creator;
        this.getter = getter;
        this.setter = setter;
    }

    protected MongoUserRepositoryDecorator repository() {
        return versioned ? mongoMultiVersionsRepositoryDecorator : mongoMultiRepositoryDecorator;
    }

    protected Query byCode(Object code, String application) {
        Criteria criteria = Criteria.where(codeField).is(code);
        if (application != null) {
            criteria.and(applicationField).is(application);
        }
        return new Query(criteria);
    }

    /**
     * Records of class T whose field equals value, in the application when one is given.
     */
    protected <T> List<T> findRelated(Class<T> clazz, String field, Object value, String application) {
        Criteria criteria = Criteria.where(field).is(value);
        if (application != null) {
            criteria.and("application").is(application);
        }
        return repository().find(new Query(criteria), clazz);
    }

    /**
     * Writes the records that belong to the owner (field = value in the application). An insert
     * first removes the owner's stored ones, so writing the same data twice leaves one set.
     */
    protected <T> void writeRelated(Class<T> clazz, String field, Object value, String application, Collection<T> records, boolean insert) {
        if (records == null || value == null) {
            return;
        }
        if (insert) {
            Criteria criteria = Criteria.where(field).is(value);
            if (application != null) {
                criteria.and("application").is(application);
            }
            repository().delete(new Query(criteria), clazz);
        }
        records.stream().filter(Objects::nonNull).forEach(r -> {
            if (insert) {
                repository().insert(r);
            } else {
                repository().save(r);
            }
        });
    }

    /**
     * Writes business data through its operate, as new data or over the stored one.
     */
    protected static <T extends BusinessDataDto> void write(AbstractBusinessDataOperate<?, T> operate, T businessData, boolean insert) {
        if (insert) {
            operate.insertBusinessData(businessData);
        } else {
            operate.saveBusinessData(businessData);
        }
    }

    protected <T> void deleteAll(Collection<T> records) {
        if (records != null) {
            records.stream().filter(Objects::nonNull).forEach(r -> repository().delete(r));
        }
    }

    /**
     * The query of the stored copy of a record: its code and application, and its adpVersion when
     * it has one, so other versions of the same code are left alone.
     */
    protected Query byRecord(E entity) {
        Query query = byCode(codeOf(entity), applicationOf(entity));
        if (ReflectUtil.hasField(entity.getClass(), "adpVersion") && ReflectUtil.getFieldValue(entity, "adpVersion") != null) {
            query.addCriteria(Criteria.where("adpVersion").is(ReflectUtil.getFieldValue(entity, "adpVersion")));
        }
        return query;
    }

    protected String codeOf(Object record) {
        Object code = ReflectUtil.getFieldValue(record, codeField);
        return code == null ? null : String.valueOf(code);
    }

    protected String applicationOf(Object record) {
        Object application = ReflectUtil.getFieldValue(record, applicationField);
        return application == null ? null : String.valueOf(application);
    }

    protected void collectRelated(V businessData, E entity, String application) {
    }

    protected void writeRelated(V businessData, boolean insert) {
    }

    protected void deleteRelated(V businessData) {
    }

    @Override
    public List<String> findPrimaryKey(String application, Pageable pageable) {
        Query query = new Query(Criteria.where(applicationField).is(application)).with(pageable);
        query.fields().include(codeField);
        // One key per stored record (versions of a code repeat it), so a full page means more may follow.
        return repository().find(query, entityClass).stream().map(this::codeOf).collect(Collectors.toList());
    }

    @Override
    public V findByCode(String code, String application) {
        E entity = repository().findOne(byCode(code, application), entityClass);
        return entity == null ? null : toBusinessData(entity, applicationOf(entity));
    }

    /**
     * The business data of every main record whose field equals value, in the application named by
     * applicationField.
     */
    public List<V> findByField(String field, Object value, String applicationField, String application) {
        Query query = new Query(Criteria.where(field).is(value).and(applicationField).is(application));
        return repository().find(query, entityClass).stream().map(e -> toBusinessData(e, applicationOf(e)))
                .collect(Collectors.toList());
    }

    private V toBusinessData(E entity, String application) {
        V businessData = creator.get();
        setter.accept(businessData, entity);
        collectRelated(businessData, entity, application);
        return businessData;
    }

    @Override
    public void saveBusinessData(V businessDataDto) {
        if (businessDataDto == null || getter.apply(businessDataDto) == null) {
            return;
        }
        repository().save(getter.apply(businessDataDto));
        writeRelated(businessDataDto, false);
    }

    @Override
    public void insertBusinessData(V businessDataDto) {
        if (businessDataDto == null || getter.apply(businessDataDto) == null) {
            return;
        }
        E entity = getter.apply(businessDataDto);
        // A copy read twice (for example through a project and through its task) is written once.
        repository().delete(byRecord(entity), entityClass);
        repository().insert(entity);
        writeRelated(businessDataDto, true);
    }

    @Override
    public void deleteBusinessData(V businessDataDto) {
        if (businessDataDto == null || getter.apply(businessDataDto) == null) {
            return;
        }
        repository().delete(byRecord(getter.apply(businessDataDto)), entityClass);
        deleteRelated(businessDataDto);
    }
}
