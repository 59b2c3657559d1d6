/*
 * Sets up native libraries and analytics when the app starts, before any activity runs. onCreate
 * first makes sure files/jniLibs exists. If that folder holds a soHotfix.tmp marker, it deletes
 * the folder and makes it again. Then it has Tinker install the native library path from filesDir,
 * and only after that calls super.onCreate and InitUmeng. InitUmeng reads a JSON config from the
 * assets and starts Umeng only when its apiType is "1". SDKActivity.InitUmengConfig can run it
 * again with JSON supplied at runtime.
 */
package com.talmevan.game.sdk;

import android.app.Application;
import android.content.res.AssetManager;
import android.util.Log;

import com.tencent.tinker.lib.library.TinkerLoadLibrary;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.json.JSONTokener;

public class CustomApplication extends Application
{
    /**
     * Deletes a file, or a directory tree depth first, removing the children before their
     * directory. A path that is neither a file nor a directory, such as one that does not exist,
     * is left alone, and the result of each delete is ignored.
     */
    public static void delete(File f) {
        if(f.isFile()) {
            f.delete();
            return;
        } else if(f.isDirectory()) {
            File[] files = f.listFiles();
            if(files == null || files.length == 0) {
                f.delete();
                return;
            }
            for(int i=0; i<files.length; i++) {
                delete(files[i]);
            }
            f.delete();
        }
    }

    @Override
    public void onCreate()
    {
        //存在热更新标记文件时重建jniLibs目录
        String filesDir = getApplicationContext().getFilesDir().getAbsolutePath();
        File dir = new File(filesDir, "jniLibs");
        if (!dir.exists()) {
            dir.mkdir();
        } else if (dir.isDirectory()) {
            // The marker sits inside jniLibs, so deleting the tree removes it too, and the rebuild
            // happens once per marker.
            File file = new File(dir.getAbsolutePath(), "soHotfix.tmp");
            if (file.exists()) {
                delete(dir);
                dir.mkdir();
                Log.i("CustomApplication", "remkdir jniLibs");
            }
        }

        // Called before super.onCreate; any exception is printed and startup goes on without it.
        try {
            TinkerLoadLibrary.installNavitveLibraryABI(getApplicationContext(), "", filesDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate();

        //判断渠道中是否用了umeng
        InitUmeng();
    }
    
    /**
     * 获取assets文件下json文件内容
     * @param fileName 文件名
     * @return 文件内容
     */
    public String getJson(String fileName) {
        StringBuilder json = new StringBuilder();
 
        AssetManager am = this.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                am.open(fileName)))) { //这里要得到assets目录下的json文件
            String line;
            // readLine drops line endings, so lines are joined with nothing between them, which
            // JSON still parses. On a read error the text read so far is returned, which may be
            // empty.
            while ((line = bf.readLine()) != null) {
                json.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
    
    public void InitUmeng()
    {
        InitUmeng(getJson("Config/Setting/PackageInfo.json"));
    }

    /**
     * Expects an object with apiType and, when apiType is "1", also appKey and channel. A missing
     * key, text that is not an object, or empty input throws, and the exception is caught, leaving
     * Umeng uninitialized. preInit runs before init with the same key and channel.
     */
    public void InitUmeng(String jsonStr)
    {
        try { 
            Log.d("htsy", "InitUmeng: "+ "jsonStr: " + jsonStr);
            JSONTokener jsonParser = new JSONTokener(jsonStr);
            JSONObject obj = (JSONObject) jsonParser.nextValue();
            String apiType = obj.getString("apiType");
            if(apiType.equals("1"))
            {
                String appKey = obj.getString("appKey");
                String channel = obj.getString("channel");
                Log.d("htsy", "InitUmeng: " + "appKey: " + appKey
                    +"  channel: " + channel);
                UMConfigure.preInit(this, appKey, channel);

                UMConfigure.init(this, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");

                //如果想使用自动页面采集功能，需将页面统计采集方式设为AUTO。
                MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
