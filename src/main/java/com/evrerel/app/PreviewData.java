/*
 * Supplies one-entry JSON arrays with the same fields as the real data, for DataRepo.init to use
 * when the assets are empty. Each method writes its literal with single quotes, and of turns them
 * into double quotes before parsing.
 */
package com.evrerel.app;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 内置预览数据：assets 为空时 DataRepo.init 的占位内容，字段与 assets/data 相同
 * （回放与直播排期已是 DataRepo 整理后的字段）。
 */
final class PreviewData {
    private PreviewData() {}

    static JSONArray courses() {
        return of("[{'id':1,'cover':'snapseed','tag':'示例','shopTitle':'手机修图入门','shopShortTitle':'手机修图',"
                + "'category':'修图课','price':99,'buyers':0,'lessonCount':1,"
                + "'chapters_detail':[{'level':'0','title':'第一章'},{'level':'1','title':'课程内容加载中'}]}]");
    }

    static JSONArray products() {
        return of("[{'id':1,'name':'手机稳定器','subtitle':'拍视频不抖','price':199,'detailPrice':199,'detailOriginalPrice':199,"
                + "'shopHeadImgs':['flowphoto'],'features':['三轴防抖'],'desc':'商品信息加载中','shopDescImgs':[],'reviews':[]}]");
    }

    static JSONArray articles() {
        return of("[{'id':'p1','title':'用构图让照片更好看','category':'camera','cover':'xingtu','audio':'',"
                + "'content':'打开相机的九宫格线，把主体放在线的交点上。'}]");
    }

    static JSONArray replays() {
        return of("[{'thumb':'lightroom','tag':'回放','views':'0','duration':'--','title':'直播回放即将上线'}]");
    }

    static JSONArray livePlans() {
        return of("[{'day':'--','month':'','time':'','createtime':'','title':'直播排期即将公布'}]");
    }

    private static JSONArray of(String json) {
        try {
            // Every single quote is replaced, so no value in these literals can hold an apostrophe
            // of its own.
            return new JSONArray(json.replace('\'', '"'));
        } catch (JSONException e) {
            // A parse failure yields an empty array instead of an exception, so callers always get
            // a non-null JSONArray.
            return new JSONArray();
        }
    }
}
