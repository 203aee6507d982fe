package com.drarenor.athena.service.asset;

import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.application.Asset;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Asset questions about an application.
 */
@Service
public class AssetService {
    private static final String SOURCE_COMPONENT = "sourceComponent";
    private static final String BC = "BC";

    @Autowired
    private AssetCenter assetCenter;
    @Autowired
    private ApplicationMongoDao applicationMongoDao;

    /**
     * The assets the application refers to in the design version and branch.
     */
    public List<Asset> getRefAssetIds(String application, String adpVersion, String branch) {
        return assetCenter.getRefDTDAssetList(application, adpVersion, branch);
    }

    /**
     * Whether the application was made by the business component (its tag sourceComponent is BC).
     */
    public boolean appIsComeFromBc(String application) {
        Application app = applicationMongoDao.selectByCode(application);
        return app != null && app.getTag() != null && BC.equals(app.getTag().get(SOURCE_COMPONENT));
    }
}
