package com.drarenor.athena.domain.pagedesign;

import lombok.Data;

@Data
public class CustomComponent {
    private String name;
}
