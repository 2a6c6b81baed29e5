// Stand-in for the platform's kd.bos.entity.AppMetadataCache: apps read from metadata/apps.json on the class path,
// { "<app id>": { "cloud": "<cloud id>" }, ... }. An app not listed there has no info (null).
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Meta;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        JSONObject apps = Meta.raw("apps");
        JSONObject app = apps == null ? null : apps.getJSONObject(appId);
        return app == null ? null : new AppInfo(app.getString("cloud"));
    }
}
