package com.drarenor.athena.service.dtd;

import java.util.List;

/**
 * DTD (tasks with their data states) checks.
 */
public interface DTDService {

    /**
     * Fails unless every task exists and every data state a task reads or writes is among the
     * given data states.
     */
    void completeDTDValidate(List<String> taskCodes, List<String> dataStateCodes);
}
