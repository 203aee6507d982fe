/*
 * Builds the template list shown to users. create copies the identity and descriptive fields of
 * each Favourite into a FavouriteResDto and leaves content unset. A separate constructor carries
 * content alone.
 */
package com.drarenor.athena.dto.favourite;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.favourite.Favourite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A list of templates as shown to the user.
 */
@Data
public class FavouriteListResDto {
    /**
     * Starts as an empty list, so create can add entries without a null check.
     */
    private List<FavouriteResDto> favourites = new ArrayList<>();

    @Data
    @NoArgsConstructor
    public static class FavouriteResDto {
        private String favouriteCode;
        private String name;
        private String description;
        private Map<String, MultiLanguageDTO> lang;
        private String application;
        private String type;
        private String attachment;
        private Object content;

        public FavouriteResDto(String favouriteCode, String name, String description, Map<String, MultiLanguageDTO> lang,
                               String application, String type, String attachment) {
            // Delegates the five shared fields to the shorter constructor, then sets type and
            // attachment.
            this(favouriteCode, name, description, lang, application);
            this.type = type;
            this.attachment = attachment;
        }

        public FavouriteResDto(String favouriteCode, String name, String description, Map<String, MultiLanguageDTO> lang,
                               String application) {
            this.favouriteCode = favouriteCode;
            this.name = name;
            this.description = description;
            this.lang = lang;
            this.application = application;
        }

        /**
         * Sets only content; every other field stays null.
         */
        public FavouriteResDto(JSONObject content) {
            this.content = content;
        }
    }

    /**
     * The list must be non-null: an empty list gives an empty result, and entries keep the input
     * order. Content is never copied here, so listed templates carry no content.
     */
    public static FavouriteListResDto create(List<Favourite> favourites) {
        FavouriteListResDto dto = new FavouriteListResDto();
        for (Favourite favourite : favourites) {
            dto.getFavourites().add(new FavouriteResDto(favourite.getCode(), favourite.getName(), favourite.getDescription(),
                    favourite.getLang(), favourite.getApplication(), favourite.getType(), favourite.getAttachment()));
        }
        return dto;
    }
}
