package com.daltavex.bitsensorctrlcenter.httpserver;

import android.content.res.AssetManager;

import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.util.AssetsWrapper;
import com.yanzhenjie.andserver.website.BasicWebsite;

import java.util.List;
import java.util.Map;

public class BitWebsite extends BasicWebsite {
    private AssetsWrapper mAssetsWrapper;
    private String mRootPath;
    private HttpServerService httpServerService;

    BitWebsite(HttpServerService httpServerService, AssetManager assetManager, String rootPath) {
        super(rootPath);
        this.httpServerService = httpServerService;
        this.mRootPath = BasicWebsite.trimSlash(rootPath == null ? "" : rootPath);
        mAssetsWrapper = new AssetsWrapper(assetManager);
    }

    @Override
    public void onRegister(Map<String, RequestHandler> handlerMapping) {
        handlerMapping.put("", new BitAssetsRequestHandler(httpServerService, mAssetsWrapper, INDEX_HTML));
        List<String> sourceList = mAssetsWrapper.scanFile(mRootPath);
        // register file to path mapping
        for (String source : sourceList) {
            BitAssetsRequestHandler requestHandler = new BitAssetsRequestHandler(httpServerService, mAssetsWrapper, source);
            String path = getRelativePath(source);
            handlerMapping.put(path, requestHandler);
        }
    }

    private String getRelativePath(String filePath) {
        return filePath.substring(mRootPath.length() + 1);
    }
}
