/*
 * Contract for copying: searching, by key and field values, for candidate data grouped into lists
 * of lists, and acting on a CopyDataInfo through refToCopy.
 */
package com.drarenor.athena.service.copy;

import com.drarenor.athena.dto.CopyDataResDto;
import com.drarenor.athena.dto.copy.CopyDataInfo;
import java.util.List;
import java.util.Map;

public interface CopyDataService {
    List<List<CopyDataResDto>> searchNeedCopyData(String key, Map<String, Object> fieldValue) throws ClassNotFoundException, NoSuchMethodException;

    void refToCopy(CopyDataInfo copyDataInfo);
}
