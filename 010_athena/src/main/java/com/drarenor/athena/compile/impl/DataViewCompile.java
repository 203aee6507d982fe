package com.drarenor.athena.compile.impl;

import com.drarenor.athena.domain.modeldesign.dateview.PublishDataViewInfo;

import lombok.Data;

@Data
public class DataViewCompile {
    private PublishDataViewInfo publishDataViewInfo;
}
