package com.drarenor.athena.dto.appCustomConfig;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.BeanUtils;

/**
 * A control of a plugin config as returned to the designer, with the objects (references) that use
 * the control type.
 */
@Data
public class CustomControlResDto {
    private String type;
    private String title;
    private Map<String, Map<String, String>> lang;
    private List<Reference> references = new ArrayList<>();

    /**
     * An object using the control: its name, code and translations.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Reference {
        private String name;
        private String targetCode;
        private Map<String, MultiLanguageDTO> lang;
    }

    public static CustomControlResDto create(CustomControlRes customControlRes) {
        CustomControlResDto dto = new CustomControlResDto();
        BeanUtils.copyProperties(customControlRes, dto);
        return dto;
    }

    public static List<CustomControlResDto> create(List<CustomControlRes> customControl) {
        if (customControl == null) {
            return new ArrayList<>();
        }
        return customControl.stream().map(CustomControlResDto::create).collect(Collectors.toList());
    }
}
