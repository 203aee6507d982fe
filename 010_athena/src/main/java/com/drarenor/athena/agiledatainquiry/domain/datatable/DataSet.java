package com.drarenor.athena.agiledatainquiry.domain.datatable;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A data set of an inquiry application (counted per application in the application overview).
 */
@Data
@Document(collection = "agiledatainquiry_data_set")
public class DataSet {
}
