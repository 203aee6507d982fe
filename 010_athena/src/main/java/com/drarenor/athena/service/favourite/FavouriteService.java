/*
 * Declares favourite operations: saving, querying by type and category (as a raw list and as a
 * typed V2 list), deleting, copying and editing basic info. A DTD branch saves favourites under a
 * preset data key, lists them, reads one by code with its graph relation, and writes a snapshot
 * for a template and application.
 */
package com.drarenor.athena.service.favourite;

import com.drarenor.athena.dto.favourite.DTDFavouriteDto;
import com.drarenor.athena.dto.favourite.DTDFavouriteReqDto;
import com.drarenor.athena.dto.favourite.FavouriteBasicInfoReqDto;
import com.drarenor.athena.dto.favourite.FavouriteListResDto;
import com.drarenor.athena.mongodb.domain.favourite.Favourite;

import java.util.List;

public interface FavouriteService {

    void saveFavourite(Favourite favourite, String token);

    List<Object> queryFavourite(String type, String category);

    List<FavouriteListResDto.FavouriteResDto> queryFavouriteV2(String type, String category);

    /**
     * There are two deletes: this one takes an IAM user token along with the code, while
     * delete(code) below takes only the code.
     */
    void deleteFavourite(String code, String iamUserToken);

    void saveFavouriteDTD(String presetDataKey, DTDFavouriteReqDto dtdFavouriteReqDto);

    Favourite copy(FavouriteBasicInfoReqDto favouriteBasicInfoReqDto);

    FavouriteListResDto getFavouriteDTDList();

    FavouriteListResDto.FavouriteResDto getFavouriteDTDGraphRelation(String favouriteCode);

    DTDFavouriteDto findFavouriteDTDByCode(String favouriteCode);

    void createSnapshot(DTDFavouriteDto dtdFavouriteDto, String templateId, String application);

    FavouriteListResDto.FavouriteResDto queryFavouriteDetail(String code);

    void delete(String code);

    void saveFavouriteContent(String favouriteCode, Object content);

    FavouriteListResDto.FavouriteResDto addEmptyFavourite(FavouriteBasicInfoReqDto favouriteBasicInfoReqDto);

    FavouriteListResDto.FavouriteResDto editFavouriteBasicInfo(FavouriteBasicInfoReqDto favouriteBasicInfoReqDto);
}
