/*
 * Checks a person's name and ID number against a remote identity service and reports the outcome
 * through a listener. verify starts a new thread for each call. For accounts that
 * IDCardUtils.isTester accepts, the thread builds a canned passing reply. For everyone else, it
 * sends a request with the URL-encoded values and an APPCODE authorization header. The JSON reply
 * is parsed by Gson into VerifiedRealNameUser, where a respCode of "0000" counts as passed and
 * anything else as failed. Callbacks run on that worker thread, so callers must switch threads
 * before touching UI.
 */
package com.common.android.realname.utils;

import android.text.TextUtils;

import com.common.android.utils.TLog;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class RealNameApiHelper {

    /**
     * Every field starts as "", and Gson uses this no-argument constructor, so keys missing from a
     * reply stay empty rather than null.
     */
    public static class VerifiedRealNameUser {
        @SerializedName("name")
        public String name = "";

        @SerializedName("idNo")
        public String idNo = "";

        @SerializedName("respMessage")
        public String respMessage = "";

        @SerializedName("respCode")
        public String respCode = "";

        @SerializedName("province")
        public String province = "";

        @SerializedName("city")
        public String city = "";

        @SerializedName("county")
        public String county = "";

        @SerializedName("birthday")
        public String birthday = "";

        @SerializedName("sex")
        public String sex = "";

        @SerializedName("age")
        public String age = "";
    }

    /**
     * For a reply that parses, or an empty reply, exactly one of these methods is called; a null
     * listener means the outcome is only logged.
     */
    public interface RealNameVerifyListener {
        void onRealNameVerifyPassed(VerifiedRealNameUser user);

        void onRealNameVerifyFailed(VerifiedRealNameUser user);

    }

    /**
     * Returns at once without blocking; the outcome arrives later through the listener on the new
     * thread.
     */
    public static void verify(final String appcode, final String name, final String id, final RealNameVerifyListener listener) {
        Map<String, String> bodys = new HashMap<String, String>();
        bodys.put("idNo", id);
        bodys.put("name", name);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                //测试帐号不需要实名验证 直接返回测试通过
                if (IDCardUtils.isTester(name, id)) {
                    TLog.i("RealName", "Tester Info------->>:");
                    result = generateTesterJson(name, id);
                } else {
                    try {
                        result = doVerify(appcode, name, id);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                TLog.i("RealName", "result = ", result);

                // result is null when doVerify threw and "" when the service did not answer 200;
                // both take the empty-user failure branch below.
                if (!TextUtils.isEmpty(result)) {
                    Gson gson = new Gson();
                    VerifiedRealNameUser user = gson.fromJson(result, VerifiedRealNameUser.class);
                    // Comparing from the constant side stays correct even if the reply sets
                    // respCode to null.
                    if ("0000".equals(user.respCode)) {
                        if (null != listener) {
                            listener.onRealNameVerifyPassed(user);
                        }
                    } else {
                        if (null != listener) {
                            listener.onRealNameVerifyFailed(user);
                        }
                    }
                } else if (null != listener) {
                    // No answer (a network error or a refusal such as 401) fails with an empty user.
                    listener.onRealNameVerifyFailed(new VerifiedRealNameUser());
                }
            }
        }).start();
    }

    private static String doPost(String url, String appcode, Map<String, String> bodys) {
        HttpsURLConnection conn = null;
        String result = "";
        BufferedReader reader = null;
        PrintWriter printWriter = null;
        try {
            URL httpUrl = new URL(url);
            conn = (HttpsURLConnection) httpUrl.openConnection();

            conn.setRequestProperty("Authorization", "APPCODE " + appcode);
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setReadTimeout(5 * 1000);
            conn.setConnectTimeout(5 * 1000);

            StringBuilder sbparams = new StringBuilder();
            if (bodys != null) {
                for (Iterator<Map.Entry<String, String>> it = bodys.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> en = it.next();
                    String key = en.getKey();
                    String value = en.getValue();

                    sbparams.append(key).append('=').append(value);
                    if (it.hasNext()) {
                        sbparams.append('&');
                    }
                }
            }

            printWriter = new PrintWriter(conn.getOutputStream());
            printWriter.print(sbparams.toString());
            printWriter.flush();

            TLog.i("API", "conn.getResponseCode():", conn.getResponseCode());
            //读取响应
            reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                result += line;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (printWriter != null)
                    printWriter.close();
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return result;

    }

    /**
     * Reads the whole stream and joins the lines with no separator, so line breaks in the reply
     * are dropped, which does not matter for JSON; closing the reader also closes the stream.
     */
    private static String read(InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line = null;
        while ((line = br.readLine()) != null) {
            line = new String(line.getBytes(), "utf-8");
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }

    /**
     * Name and ID go in the query string, not a body. Only a 200 answer has its body read; any
     * other code returns "", and connection errors throw IOException back to verify.
     */
    private static String doVerify(String appcode, String name, String id) throws IOException {
        String result = "";
        String host = "https://idenauthen.market.alicloudapi.com";
        String path = "/idenAuthentication";
        String idNo = id != null ? URLEncoder.encode(id, "UTF-8") : id;
        String encodedName = URLEncoder.encode(name, "UTF-8");
        String pathWithQuery = path + "?" + "idNo=" + idNo + "&name=" + encodedName;
        URL url = new URL(host + pathWithQuery);
        HttpURLConnection httpURLCon = (HttpURLConnection) url.openConnection();
        httpURLCon.setRequestProperty("Authorization", "APPCODE " + appcode);
        httpURLCon.setRequestProperty("Accept-Charset", "UTF-8");
        httpURLCon.setDoOutput(true);
        httpURLCon.setDoInput(true);
        int responseCode = httpURLCon.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            result = read(httpURLCon.getInputStream());
        }
        httpURLCon.disconnect();
        return result;
    }

    /**
     * Builds a fixed reply with respCode "0000", so tester accounts always take the passed branch.
     * The fields are the fixed values below rather than the inputs. Only age depends on the input:
     * "20" when name equals the fixed name set below, otherwise "10".
     */
    private static String generateTesterJson(String name, String id) {
        VerifiedRealNameUser user = new VerifiedRealNameUser();

        user.name = "张三";
        user.idNo = "000000199905060000";
        user.respMessage = "身份证信息匹配";
        user.respCode = "0000";
        user.province = "安徽省";
        user.city = "淮南市";
        user.county = "凤台县";
        user.birthday = "19990506";
        user.sex = "M";
        user.age = "张三".equals(name) ? "20" : "10";

        Gson gson = new Gson();

        return gson.toJson(user);
    }


}
