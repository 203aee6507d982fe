package com.drarenor.athena.service.businessData;

import com.drarenor.athena.dto.businessData.BusinessDataDto;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.util.CollectionUtils;

/**
 * Reads, writes and deletes one kind of business data of an application as a whole (the main record
 * with the records that belong to it), keyed by K. Collecting runs through doCollectOne/doCollectAll,
 * so a subclass can change how a key is read without touching the callers.
 */
public abstract class AbstractBusinessDataOperate<K, V extends BusinessDataDto> {

    protected static final int PAGE_SIZE = 200;

    /**
     * One page of the keys of the application's business data.
     */
    public abstract List<K> findPrimaryKey(String application, Pageable pageable);

    /**
     * The business data under the key, or null when there is none.
     */
    public abstract V findByCode(K code, String application);

    /**
     * Writes the data, replacing the records it already has.
     */
    public abstract void saveBusinessData(V businessDataDto);

    /**
     * Writes the data as new records.
     */
    public abstract void insertBusinessData(V businessDataDto);

    public abstract void deleteBusinessData(V businessDataDto);

    public V doCollectOne(K code, String application) {
        return findByCode(code, application);
    }

    /**
     * Every key of the application once, read page by page (in stored order) through findPrimaryKey.
     */
    public List<K> findAllPrimaryKey(String application) {
        Set<K> result = new LinkedHashSet<>();
        for (int page = 0; ; page++) {
            List<K> keys = findPrimaryKey(application, PageRequest.of(page, PAGE_SIZE, Sort.by("_id")));
            if (CollectionUtils.isEmpty(keys)) {
                break;
            }
            result.addAll(keys);
            if (keys.size() < PAGE_SIZE) {
                break;
            }
        }
        result.remove(null);
        return new ArrayList<>(result);
    }

    /**
     * Every business data of the application. Keys whose data is gone are skipped.
     */
    public List<V> doCollectAll(String application) {
        List<V> result = new ArrayList<>();
        for (K key : findAllPrimaryKey(application)) {
            V businessData = doCollectOne(key, application);
            if (businessData != null) {
                result.add(businessData);
            }
        }
        return result;
    }

    /**
     * Deletes the data together with its history versions. Kinds without history delete the
     * current data only.
     */
    public void deleteAllHistoryData(V businessDataDto) {
        deleteBusinessData(businessDataDto);
    }
}
