package com.drarenor.athena.agiledatainquiry.domain.dictionary;

import lombok.Data;

/**
 * A field mapping of a data dictionary (stored with the dictionary).
 */
@Data
public class FieldMap {
}
