/*
 * An input's type, element and untyped list of data values.
 */
package com.drarenor.athena.asa.domain.scene;

import java.util.List;

import lombok.Data;

@Data
public class Input {

    private String type;
    private String inputElement;
    private List<Object> inputData;

}
