package com.drarenor.athena.http.dataCenter.dto;

import com.alibaba.fastjson.JSON;
import com.drarenor.athena.domain.dictionary.DictionaryValue;
import com.drarenor.athena.mysql.domain.datastandard.StandardDictionaryPO;

import java.util.List;

import lombok.Data;

/**
 * A dictionary kept by the data centre: enName is its key, udid its enumKey, name its description.
 */
@Data
public class DictManagementDto {
    private Integer id;
    private Integer systemId;
    private String name;
    private String enName;
    private String udid;
    private Integer state;
    private Integer invisible;
    private String tenantId;
    private List<DictionaryValue> dictValues;

    /**
     * Data-centre dictionaries are approved standard data.
     */
    public StandardDictionaryPO convertStandardDictionary() {
        StandardDictionaryPO po = new StandardDictionaryPO();
        po.setId(id == null ? null : id.longValue());
        po.setKey(enName);
        po.setEnumKey(udid);
        po.setDescription(name);
        po.setValues(dictValues == null ? null : JSON.toJSONString(dictValues));
        po.setStandard("Y");
        po.setAuditStatus("3");
        po.setTenantId(tenantId);
        return po;
    }
}
