package com.drarenor.athena.service.businessData.individualApp;

import com.drarenor.athena.dto.businessData.BusinessDataDto;
import com.drarenor.athena.service.businessData.AbstractBusinessDataHandle;
import com.drarenor.athena.service.businessData.AbstractBusinessDataOperate;

import java.util.Map;

/**
 * Copies business data of a standard application into an individual (case) application,
 * params.targetApplication: every record of the copy gets a new objectId and the target
 * application. The caller writes the copy with getAbstractBusinessDataOperate().
 */
public abstract class AbstractApplicationReplace<V extends BusinessDataDto> extends AbstractBusinessDataHandle<String, V> {

    private final AbstractBusinessDataOperate<String, V> operate;

    protected AbstractApplicationReplace(AbstractBusinessDataOperate<String, V> operate) {
        this.operate = operate;
    }

    /**
     * Raw, as the callers use it: they write data they hold as BusinessDataDto.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public AbstractBusinessDataOperate getAbstractBusinessDataOperate() {
        return operate;
    }

    /**
     * Writes the copy in place of the application's data under the code. The old data is deleted
     * first and put back when the insert fails.
     */
    public void replaceBusinessData(String code, String application, V copy) {
        V old = operate.findByCode(code, application);
        if (old != null) {
            operate.deleteBusinessData(old);
        }
        try {
            operate.insertBusinessData(copy);
        } catch (RuntimeException e) {
            if (old != null) {
                operate.insertBusinessData(old);
            }
            throw e;
        }
    }

    @Override
    public V businessDataHandle(V businessDataDto, Map<String, Object> params) {
        toApplication(businessDataDto, params);
        return businessDataDto;
    }
}
