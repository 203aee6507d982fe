package com.drarenor.athena.agiledatainquiry.domain.datatable;

import lombok.Data;

@Data
public class DataSet {

}
