package com.drarenor.athena.domain.esp;

import lombok.Data;

@Data
public class EspResponseField {
    private String data_name;
    private String is_datakey;
}
