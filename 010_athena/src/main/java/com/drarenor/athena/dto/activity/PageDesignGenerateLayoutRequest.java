package com.drarenor.athena.dto.activity;

import lombok.Data;

@Data
public class PageDesignGenerateLayoutRequest {

}
