package com.drarenor.athena.dto.individualApp;

import lombok.Data;

@Data
public class SearchStandardAppInfoResDto {

}
