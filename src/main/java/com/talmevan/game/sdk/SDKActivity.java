/*
 * Bridges the Unity game to the analytics and payment SDKs. The game calls the CallExternalMethod_
 * methods with URL-encoded order or auth strings. Alipay pay and auth run on worker threads and
 * post their result maps to mHandler, which parses them on the main thread. mHandler reports back
 * through sendCallback, which sends "method:payload" to the SDKCallback method of the SDKListener
 * object. Wechat orders are searched for a channel id and, for channel 19, handed to the Ipaynow
 * plugin on the UI thread. Analytics sessions follow onResume and onPause, and finish reports the
 * end of the process and then exits.
 */
package com.talmevan.game.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.talmevan.game.CustomUnityPlayerActivity;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKActivity extends UnityPlayerActivity {
    /**
     * Set in onCreate and used by CallExternalMethod_Wechatpay, so a Wechat payment has to come
     * after onCreate.
     */
    private IpaynowPlugin mIpaynowplugin;

    /**
     * The Unity GameObject that receives every sendCallback message.
     */
    private String gameObjName = "SDKListener";

    public void InitUmengConfig(String json) {
        ((CustomApplication) getApplication()).InitUmeng(json);
    }

    // ****************** umeng ****************** ///
    public void SetUmengEventEx(String json) {
        Log.d("htsy", "SetUmengEventEx:" + json);
        // Expects {"eventId":...,"data":{...}}, and each data value becomes a string through
        // toString, e.g. {"level":3} gives level "3". A missing key or bad JSON skips the event
        // and is only logged.
        try {
            JSONObject obj = new JSONObject(json);
            String eventId = obj.getString("eventId");
            JSONObject map = obj.getJSONObject("data");
            Map<String, String> mapObj = new HashMap<String, String>();
            Iterator<String> iterator = map.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = map.get(key);
                mapObj.put(key, value.toString());
            }
            MobclickAgent.onEvent(this, eventId, mapObj);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("htsy", "友盟参数异常");
        }
    }

    /**
     * When useTag is true, strips one leading and one trailing double quote, e.g. "\"abc\""
     * becomes abc. A string that is a single quote mark becomes empty after the first step.
     */
    private String removeBrackets(String str, boolean useTag) {
        if (useTag) {
            if (!str.isEmpty()) {
                if (str.startsWith("\"")) {
                    str = str.replaceFirst("\"", "");
                }
                if (str.endsWith("\"")) {
                    str = str.substring(0, str.length() - 1);
                }
            }
        }
        return str;
    }

    /**
     * Cuts the first key.length() characters off value without checking that they match key, e.g.
     * key "auth_code=" and value "auth_code=xyz" give "xyz". It throws if value is shorter than
     * key.
     */
    private String getValue(String key, String value) {
        return value.substring(key.length(), value.length());
    }

    ///******************  Ipaynow ******************/////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIpaynowplugin = IpaynowPlugin.getInstance().init(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    ///******************  alipay ******************/////
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Message codes that tell mHandler whether a result map came from pay or from auth.
     */
    private static final int SDK_AUTH_FLAG = 2;

    public void CallExternalMethod_Alipay(final String orderInfo) {

        Log.i("Alipay", "调用Java支付宝程序");

        try {
            // Same decode, thread and handler steps as the auth method. A malformed encoding
            // throws here and is logged, and no thread starts.
            final String params = URLDecoder.decode(orderInfo, "UTF-8");
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    // Passes the main activity from GetMainActivity, not this; that value is null
                    // once the main activity has been destroyed.
                    PayTask alipay = new PayTask(CustomUnityPlayerActivity.GetMainActivity());
                    Map<String, String> result = alipay.payV2(params, true);
                    Log.i("msp", result.toString());

                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } catch (Exception e) {
            Log.i("Alipay", e.toString());
        }
    }

    public void CallExternalMethod_AlipayAuth(final String authInfo) {
        try {
            // authInfo arrives URL-encoded and is decoded once before being handed to AuthTask.
            final String params = URLDecoder.decode(authInfo, "UTF-8");
            // authV2 waits for the auth to end, so it runs on its own thread. The result goes
            // back to the main thread through mHandler.
            Runnable authRunnable = new Runnable() {

                @Override
                public void run() {
                    AuthTask authTask = new AuthTask(CustomUnityPlayerActivity.GetMainActivity());
                    Map<String, String> result = authTask.authV2(params, true);

                    Message msg = new Message();
                    msg.what = SDK_AUTH_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            Thread authThread = new Thread(authRunnable);
            authThread.start();
        } catch (Exception e) {
            Log.i("Alipay", e.toString());
        }
    }

    /**
     * Splits the decoded order into key=value pairs. The channelidOfMTWebService pair is taken out
     * of the string sent on, e.g. "a=1&channelidOfMTWebService=19&b=2" becomes "a=1&b=2" with
     * channel 19.
     */
    public void CallExternalMethod_Wechatpay(final String orderInfo) {
        Log.i("Wechatpay", "调用Java微信程序");

        try {
            String paramsInfo = URLDecoder.decode(orderInfo, "UTF-8");
            String[] params = paramsInfo.split("&");
            Map<String, String> dest = new HashMap<>();
            String channelid = "";

            for(int i = 0;i<params.length;i++){
                int split = params[i].indexOf("=");
                // indexOf gives -1 when there is no '=' and 0 when the key is empty. Either one
                // rejects the whole order, and nothing is paid.
                if(split <= 0 || split >= params[i].length()){
                    Log.i("Wechatpay","当前订单非法，orderInfo ： "+ paramsInfo);
                    return;
                }
                String key = params[i].substring(0, split);
                String value = params[i].substring(split+1, params[i].length());
                if(key.equals("channelidOfMTWebService")){
                    channelid = value;
                    continue;
                }
                dest.put(key, value);
            }
            Log.i("Wechatpay","channelid:"+channelid);

            if(channelid.length() > 0)
                paramsInfo = paramsInfo.replaceFirst("&channelidOfMTWebService="+channelid, "");
            Log.i("Wechatpay","orderInfo:"+paramsInfo);

            // Only channel 19 goes to the Ipaynow plugin, on the UI thread. Any other value, an
            // empty one included, is logged and dropped.
            if(channelid.equals("19")){
                final String postOrderInfo = paramsInfo;
                runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        mIpaynowplugin.pay(postOrderInfo);
                    }
                });
            }
            else
            {
                Log.i("Wechatpay","调起支付失败！不可知的平台类型："+channelid);
            }
        } catch (Exception e) {
            Log.i("Wechatpay", e.toString());
        }
    }

    /**
     * System.exit(0) ends the process after analytics is told, so code placed after a finish()
     * call, such as doRestart's killProcess, may not run.
     */
    @Override
    public void finish() {
        super.finish();
        exitGame();
        System.exit(0);
    }

    private void exitGame() {
        MobclickAgent.onKillProcess(this);
    }

    /**
     * A null payload is sent as an empty string, so Unity gets "AlipayAuth:" when auth fails and
     * e.g. "Alipay:9000" after a pay with that status.
     */
    public void sendCallback(String method, String str) {
        if (str == null) {
            str = "";
        }
        String message = method + ":" + str;
        UnityPlayer.UnitySendMessage(gameObjName, "SDKCallback", message);
    }

    /**
     * Built while the activity object is constructed, so the no-argument Handler is bound to that
     * thread's looper and handleMessage runs there. The worker threads send their result maps
     * here.
     */
    @SuppressWarnings("deprecation")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // Takes resultStatus and result from the map. A missing key leaves an empty
                    // string, and an empty status is passed on to Unity as it is.
                    Map<String, String> map = (Map<String, String>) msg.obj;
                    String resultInfo = "";
                    final String resultStatus = "resultStatus";
                    final String result = "result";

                    String status = "";
                    for (String key : map.keySet()) {
                        if (key.equals(result)) {
                            resultInfo = map.get(key);
                        } else if(key.equals(resultStatus)){
                            status = map.get(key);
                        }
                    }

                    // Only status "9000" is logged as success. The status is sent to Unity either way.
                    if(status.equals("9000")) {
                        Log.i("Alipay", "支付成功");
                    } else {
                        Log.i("Alipay", "支付失败：" + status);
                    }
                    sendCallback("Alipay", status);
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    Map<String, String> map = (Map<String, String>) msg.obj;

                    String resultInfo = "";
                    final String resultStatus = "resultStatus";
                    final String result = "result";

                    String status = "";
                    for (String key : map.keySet()) {
                        if (key.equals(resultStatus)) {
                            status = map.get(key);
                        } else if (key.equals(result)) {
                            resultInfo = map.get(key);
                        }
                    }

                    // resultInfo is a list split by '&'. The auth_code and result_code items have
                    // their prefix cut and their quotes stripped, e.g.
                    // auth_code="A1"&result_code="200" gives A1 and 200.
                    final String resultCodeStr = "result_code=";
                    final String authCodeStr = "auth_code=";
                    String result_code = "";
                    String auth_code = "";
                    String[] resultInfoItems = resultInfo.split("&");

                    //解析resultInfo字段
                    for (String str : resultInfoItems) {
                        if (str.startsWith("auth_code")) {
                            str = getValue(authCodeStr, str);
                            auth_code = removeBrackets(str, true);
                        }
                        else if (str.startsWith("result_code")) {
                            str = getValue(resultCodeStr, str);
                            result_code = removeBrackets(str, true);
                        }
                    }

                    // Success needs both status 9000 and result_code 200. In every other case
                    // Unity gets an empty payload.
                    if (status.equals("9000") && result_code.equals("200")) {
                        Log.i("Alipay", "授权成功");
                        sendCallback("AlipayAuth", auth_code);
                    } else {
                        Log.i("Alipay", "授权失败");
                        sendCallback("AlipayAuth", null);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Analytics session tracking follows the lifecycle, so each onResume call here has a matching
     * onPause call.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
