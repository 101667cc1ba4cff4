/*
 * Stores and reads user profile fields and app flags in Android SharedPreferences, mostly in the
 * file named by FILE_NAME, with separate files for the play setting, per-user update times,
 * version markers and cached response strings. putParam/getParam and saveInfo/getInfo choose the
 * typed put or get from the runtime class of the value passed in. The two saveUserInfo overloads
 * write a fixed set of keys that getUserInfo reads back, filling in defaults for any key that is
 * absent. Some accessors go through SPUtils, given the same file name or no name, and others use a
 * Context directly. The class also copies the "dub" SQLite database file to and from
 * GlobalUtil.DB_CACHE_PATH and posts UpdateUserInfoEvent on the default EventBus.
 */
package com.melnelix.peiyinkuang.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.event.UpdateUserInfoEvent;
import com.melnelix.peiyinkuang.base.model.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.greenrobot.eventbus.EventBus;

/**
 * 关于用户信息和APP设置相关保存与读取的工具。
 */
public class SettingUtil {

    /**
     * Preferences file name used by the generic accessors and the user info methods, and also
     * passed as the instance name to SPUtils.
     */
    public final static String FILE_NAME = "userInfo";

    public final static String CAN_DUB_RECOMMEND = "canDubRecommend";
    public final static String CAN_SUPERIOR_RECOMMEND = "canSuperiorRecommend";

    /**
     * 保存Key-Value对(即任意key所对应的参数值)
     */
    public static void putParam(String key, Object object) {

        //得到object的class名字
        String type = object.getClass().getSimpleName();

        // Takes the application context, so callers need no Context of their own and this method
        // has no null context to check.
        Context context = MyApplication.getAppContext();

        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        //根据得到的type类型来对editor进行put的操作确定，为下面存入参数做准备
        switch (type) {
            // The simple class name selects the editor call. For example, putParam("level", 3)
            // autoboxes to Integer, so the name is "Integer" and putInt runs. A Double or any
            // other class falls to default, so nothing is put, although apply still runs.
            case "String":
                editor.putString(key, (String) object);

                break;

            case "Integer":
                editor.putInt(key, (Integer) object);

                break;

            case "Boolean":
                editor.putBoolean(key, (Boolean) object);

                break;

            case "Float":
                editor.putFloat(key, (Float) object);

                break;

            case "Long":
                editor.putLong(key, (Long) object);

                break;

            default:
                break;
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later getParam in this process already sees the value.
        editor.apply();
    }


    /**
     * 获取保存的数据
     */
    public static Object getParam(String key, Object defaultObject) {
        // defaultObject must not be null, because getClass() on null throws NullPointerException.
        // Its class both picks the getter and supplies the fallback. For example, getParam("x",
        // Boolean.TRUE) calls getBoolean and returns true when "x" is absent.
        String type = defaultObject.getClass().getSimpleName();
        Context context = MyApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        //如果没有找到返回的结果是该结果
        switch (type) {
            // If the key holds a value of another type, the typed SharedPreferences getter throws
            // ClassCastException instead of returning the default.
            case "String":
                return sp.getString(key, (String) defaultObject);
            case "Integer":
                return sp.getInt(key, (Integer) defaultObject);
            case "Boolean":
                return sp.getBoolean(key, (Boolean) defaultObject);
            case "Float":
                return sp.getFloat(key, (Float) defaultObject);
            case "Long":
                return sp.getLong(key, (Long) defaultObject);
            default:
                break;
        }
        // Only reached for unsupported default types, which are returned unchanged without reading
        // the file.
        return defaultObject;
    }

    /**
     * 清除保存的用户信息
     *
     * @param context Context对象
     */
    public static void clearUserInfo(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Removes every key in the file, including level and userSig. The SPUtils instance with
        // the same name is then cleared as well.
        sp.edit().clear().apply();
        SPUtils.getInstance(FILE_NAME).clear();
    }

    /**
     * 保存用户信息
     *
     * @param userInfo 要保存的用户信息类
     * @param context  Context对象
     */
    public static void saveUserInfo(UserInfo userInfo, Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // These key names have to match the ones getUserInfo reads; "portrait" holds the head
        // picture and "expirytime" the expiry time.
        editor.putString("username", userInfo.getUserName());
        editor.putString("userid", userInfo.getUserId());
        editor.putString("portrait", userInfo.getHeadPicture());
        editor.putString("identity", userInfo.getIdentity());
        editor.putString("email", userInfo.getEmail());
        editor.putString("phone", userInfo.getPhone());
        // Expiry and token expiry are stored as longs, and getUserInfo reads both back with a
        // default of -1.
        editor.putLong("expirytime", userInfo.getExpiryTime());
        editor.putString("buyVip", userInfo.getBuyVip());
        editor.putString("loginWay", userInfo.getLoginWay());
        editor.putString("userToken", userInfo.getUserToken());
        editor.putLong("tokenExpire", userInfo.getTokenExpire());
        editor.putString("bgImage", userInfo.getBgImage());
        editor.putString("rongCloudToken", userInfo.getRongCloudToken());
        editor.putString("pwdIden", userInfo.getPwdIden());
        editor.putString("signature", userInfo.getSignature());
        editor.putString("faceSurround", userInfo.getFaceSurround());
        editor.putString("sex", userInfo.getSex());
        editor.putInt("timberAuthenticate",userInfo.getTimberAuthenticate());
        // commit writes synchronously on the calling thread. This overload writes neither level
        // nor userSig, so earlier values of those two keys stay in the file.
        editor.commit();
    }

    /**
     * Writes one string key with apply, replacing any earlier value under that key.
     */
    public static void saveUserInfoByOne(String key, String value, Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void saveSignature(String signature, Context context) {
        if (context == null) {
            return;
        }
        // The context is only tested for null; the write itself goes through the SPUtils instance
        // named FILE_NAME.
        SPUtils.getInstance(FILE_NAME).put("signature", signature);
    }

    public static void saveSex(String sex, Context context) {
        if (context == null) {
            return;
        }
        // Same pattern as saveSignature: the context is checked for null but not used for the
        // write.
        SPUtils.getInstance(FILE_NAME).put("sex", sex);
    }


    /**
     * 播放设置
     */
    public static boolean getPlaySetting(Context context){
        // Reads a separate "userSettings" file and returns false when nothing has been saved.
        // There is no null check, so a null context throws NullPointerException.
        SharedPreferences sp = context.getSharedPreferences("userSettings",Context.MODE_PRIVATE);
        return sp.getBoolean("isOpen",false);
    }

    public static void savePlaySetting(Context context,boolean isOpen){
        if (context == null){
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("userSettings",context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isOpen",isOpen);
        editor.commit();
    }

    public static void saveLevel(int level,Context context){
        // -1 means "no level": it returns without writing, while any other value, including 0, is
        // stored.
        if (context == null || level == -1) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("level",level);
        editor.apply();
    }

    public static void saveInfo(Context context,String key,Object value){
        if(context == null){
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // The instanceof chain accepts String, Boolean and Integer only. A null value or any other
        // type matches no branch, so apply runs with nothing changed.
        if(value instanceof String){
            editor.putString(key,value.toString());
        }
        else if(value instanceof Boolean){
            editor.putBoolean(key,(Boolean)value);
        }
        else if(value instanceof Integer){
            editor.putInt(key,(Integer) value);
        }
        editor.apply();
    }

    public static Object getInfo(Context context,String key,Object defaultValue){
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        // The default decides the getter. A null default or one of an unhandled type such as Long
        // returns null rather than the default.
        if(defaultValue instanceof String){
            return sp.getString(key,(String) defaultValue);
        }
        else if(defaultValue instanceof Boolean){
            return sp.getBoolean(key,(Boolean) defaultValue);
        }
        else if(defaultValue instanceof Integer){
            return sp.getInt(key,(Integer) defaultValue);
        }else {
            return null;
        }
    }

    /**
     * 保存用户信息，level为-1时不保存等级
     */
    public static void saveUserInfo(Context context, String userName, String identity, String userId,
                                    String portrait, String email, String phone,
                                    long expiryTime, String buyVip, String loginWay, String userToken
            , long tokenExpire, String bgImage, String rongCloudToken,String pwdIden,
                                    String signature,String sex,int level,int timberAuthenticate,
                                    String userSig,String faceSurround) {

        // Unlike the UserInfo overload, this one also stores userSig and, conditionally, level.
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("username", userName);
        editor.putString("identity", identity);
        editor.putString("userid", userId);
        editor.putString("portrait", portrait);
        editor.putString("email", email);
        editor.putString("phone", phone);
        editor.putLong("expirytime", expiryTime);
        editor.putString("buyVip", buyVip);
        editor.putString("loginWay", loginWay);
        editor.putString("userToken", userToken);
        editor.putLong("tokenExpire", tokenExpire);
        editor.putString("bgImage", bgImage);
        editor.putString("rongCloudToken", rongCloudToken);
        editor.putString("pwdIden", pwdIden);
        editor.putString("signature", signature);
        editor.putString("sex",sex);
        editor.putString("userSig",userSig);
        editor.putString("faceSurround",faceSurround);
        // With level -1 the previously stored level is kept, and getUserInfo keeps returning it,
        // or 1 if none was ever saved.
        if(level != -1){
            editor.putInt("level",level);
        }
        editor.putInt("timberAuthenticate",timberAuthenticate);
        editor.commit();
    }

    public static UserInfo getUserInfo(Context context){
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        // Missing keys give "" for strings, -1 for both times, "0" for sex, and 1 for level and
        // timberAuthenticate. So after clearUserInfo the result is a UserInfo with those defaults,
        // not null.
        UserInfo userInfo = new UserInfo();
        userInfo.setUserName(sp.getString("username",""));
        userInfo.setIdentity(sp.getString("identity",""));
        userInfo.setUserId(sp.getString("userid",""));
        userInfo.setHeadPicture(sp.getString("portrait",""));
        userInfo.setEmail(sp.getString("email",""));
        userInfo.setPhone(sp.getString("phone",""));
        userInfo.setBuyVip(sp.getString("buyVip",""));
        userInfo.setExpiryTime(sp.getLong("expirytime",-1));
        userInfo.setLoginWay(sp.getString("loginWay",""));
        userInfo.setUserToken(sp.getString("userToken",""));
        userInfo.setTokenExpire(sp.getLong("tokenExpire",-1));
        userInfo.setBgImage(sp.getString("bgImage",""));
        userInfo.setRongCloudToken(sp.getString("rongCloudToken",""));
        userInfo.setPwdIden(sp.getString("pwdIden",""));
        userInfo.setSignature(sp.getString("signature",""));
        userInfo.setSex(sp.getString("sex","0"));
        userInfo.setUserLevel(sp.getInt("level",1));
        userInfo.setTimberAuthenticate(sp.getInt("timberAuthenticate",1));
        userInfo.setUserSig(sp.getString("userSig",""));
        userInfo.setFaceSurround(sp.getString("faceSurround",""));
        return userInfo;
    }

    public static String getUserId() {
        // Reads through the SPUtils instance named FILE_NAME, using the same "userid" key the
        // saveUserInfo methods write, and returns "" when absent.
        return SPUtils.getInstance(FILE_NAME).getString("userid", "");
    }

    public static String getUserToken() {
        return SPUtils.getInstance(FILE_NAME).getString("userToken", "");
    }

    public static String getHeadPicture() {
        return SPUtils.getInstance(FILE_NAME).getString("portrait", "");
    }

    //更新时间
    public static void setUpdateTime(Context context, long time, String user_id) {
        if (context == null) {
            return;
        }
        // Each user id is its own key in the "questionUpdataTime" file, so times for different
        // users do not overwrite each other. For example, setUpdateTime(ctx, 1000L, "42") stores
        // 1000 under "42".
        SharedPreferences sp = context.getSharedPreferences("questionUpdataTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(user_id, time);
        editor.commit();
    }

    public static void setUpdateTime(long time, String user_id){
        // Same write as the Context overload, but through the application context, so no null
        // check is needed.
        SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences("questionUpdataTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(user_id, time);
        editor.commit();
    }

    public static long getUpdateTime(Context context,String user_id){
        SharedPreferences sp = context.getSharedPreferences("questionUpdataTime",Context.MODE_PRIVATE);
        // Returns 0 for a user id that has never been stored.
        return sp.getLong(user_id,0);
    }

    /**
     * 记录已打开过的版本号
     */
    public static void setFirstOpen(Context context, int versionCode) {
        // MODE_MULTI_PROCESS makes getSharedPreferences check the file for changes written by
        // another process. The stored code is read back by getFirstOpen, which returns 0 when
        // nothing has been recorded.
        SharedPreferences sp = context.getSharedPreferences("oldVersion", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("oldVersion", versionCode);
        editor.commit();
    }

    public static int getFirstOpen(Context context) {
        SharedPreferences sp = context.getSharedPreferences("oldVersion", Context.MODE_MULTI_PROCESS);
        return sp.getInt("oldVersion", 0);
    }

    public static void setFirstOpenService(Context context, int versionCode) {
        // Uses its own file and key, so this marker and the one kept by setFirstOpen change
        // independently.
        SharedPreferences sp = context.getSharedPreferences("firstOpenServiceVersion", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("version", versionCode);
        editor.commit();
    }


    public static int getFirstOpenService(Context context) {
        SharedPreferences sp = context.getSharedPreferences("firstOpenServiceVersion", Context.MODE_MULTI_PROCESS);
        return sp.getInt("version", 0);
    }

    /**
     * 是否已删除旧版本数据表
     */
    public static void setIsDropOldVersionTable(Context context, boolean isDrop) {
        SharedPreferences sp = context.getSharedPreferences("dropOldVersionTable", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        // Stored with commit; getIsDropOldVersionTable returns false until this has been called
        // with true.
        editor.putBoolean("dropOldVersion", isDrop);
        editor.commit();
    }

    public static boolean getIsDropOldVersionTable(Context context) {
        SharedPreferences sp = context.getSharedPreferences("dropOldVersionTable", Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("dropOldVersion", false);
    }

    public static String getShowIndexResponse(Context context) {
        SharedPreferences sp = context.getSharedPreferences("showIndexResponse", Context.MODE_MULTI_PROCESS);
        // Returns the cached response string, or "" when none has been stored.
        return sp.getString("result", "");
    }

    public static void setShowIndexResponse(Context context, String showIndexResponse) {
        SharedPreferences sp = context.getSharedPreferences("showIndexResponse", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("result", showIndexResponse);
        editor.commit();
    }

    public static String getSpeakIndexResponse(Context context) {
        // This getter alone among the cached-response getters handles a null context, returning ""
        // for it.
        if (context == null) {
            return "";
        }
        SharedPreferences sp = context.getSharedPreferences("speakIndexResponse", Context.MODE_MULTI_PROCESS);
        return sp.getString("result", "");
    }

    public static void setSpeakIndexResponse(Context context, String speakIndexResponse) {
        SharedPreferences sp = context.getSharedPreferences("speakIndexResponse", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("result", speakIndexResponse);
        editor.commit();
    }

    public static String getDynamicResponse(String version, Context context) {
        SharedPreferences sp = context.getSharedPreferences("dynamicResponse", Context.MODE_MULTI_PROCESS);
        // Each version has its own key. For example, version "3" reads "result_3", and a null
        // version becomes "result_null" through string concatenation.
        return sp.getString("result_" + version, "");
    }

    public static void setDynamicResponse(String version, Context context, String response) {
        SharedPreferences sp = context.getSharedPreferences("dynamicResponse", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("result_" + version, response);
        // Uses apply, so unlike the other cached-response setters the disk write happens
        // asynchronously.
        editor.apply();
    }

    //数据库备份到SD卡
    public static void backupDraftsToSDCard(Activity activity){
        if(activity == null){
            return;
        }
        //得到数据库
        File dbFile = new File(activity.getDatabasePath("dub") + ".db");
        if (!dbFile.exists()) {
            //数据库不存在
            return;
        }
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;

        try {
            //创建缓存文件夹
            File dbFilePath = new File(GlobalUtil.DB_CACHE_PATH);
            if (!dbFilePath.exists()) {
                dbFilePath.mkdirs();
            }
            File backupFile = new File(GlobalUtil.DB_CACHE_PATH, "dub.db");
            if (!backupFile.exists()) {
                backupFile.createNewFile();
            }
            FileInputStream fileInputStream = new FileInputStream(dbFile);
            inputChannel = fileInputStream.getChannel();
            // FileOutputStream without append truncates the existing backup, so the copy fully
            // replaces it.
            FileOutputStream fileOutputStream = new FileOutputStream(backupFile);
            outputChannel = fileOutputStream.getChannel();
            //同步到SD卡中
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            LogUtil.e("数据表备份成功");
        } catch (Exception e) {
            LogUtil.e("copy dataBase to SD error.");
            e.printStackTrace();
        } finally {
            try {
                if (inputChannel != null) {
                    inputChannel.close();
                }
                if (outputChannel != null) {
                    outputChannel.close();
                }
            } catch (IOException e) {
                LogUtil.e("file close error.");
                e.printStackTrace();
            }
        }
    }

    //从SD卡恢复数据库
    public static void getBackupDrafts(Activity activity){
        //得到数据库备份的路径
        File backupFile = new File(GlobalUtil.DB_CACHE_PATH, "dub.db");
        //判断是否有备份的数据库
        if (!backupFile.exists()) {
            //数据库不存在
            return;
        }
        // Opens the backup file itself, so the version change below is written into the backup
        // before it is copied.
        SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(backupFile, null);
        //获取当前oldVersion
        int oldVersion = sqlite.getVersion();
        //版本号高于6时降为6
        if (oldVersion > 6) {
            sqlite.setVersion(6);
        }
        // Closing before the copy makes sure the byte copy includes the updated version.
        sqlite.close();
        //得到应用的数据库
        File dbFile = new File(activity.getDatabasePath("dub") + ".db");
        FileOutputStream fileOutputStream = null;
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;
        try {
            if (!dbFile.exists()) {
                //如果数据库不存在，先创建一个
                dbFile.createNewFile();
            }
            FileInputStream fileInputStream = new FileInputStream(backupFile);
            inputChannel = fileInputStream.getChannel();
            // Truncates the app's current database, which the backup bytes then replace entirely.
            fileOutputStream = new FileOutputStream(dbFile);
            outputChannel = fileOutputStream.getChannel();
            //复制到应用数据库中
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            LogUtil.e("数据表恢复成功");
        } catch (Exception e) {
            LogUtil.e("copy dataBase to SD error.");
            e.printStackTrace();
        } finally {
            try {
                if (inputChannel != null) {
                    inputChannel.close();
                }
                if (outputChannel != null) {
                    outputChannel.close();
                }
            } catch (IOException e) {
                LogUtil.e("file close error.");
                e.printStackTrace();
            }
        }
    }

    //创建事件
    public static void postUpdateInfoEvent(int eventType,boolean isRefreshAll){
        // Posts synchronously to subscribers registered on the default EventBus, passing the event
        // type and the refresh-all flag.
        EventBus.getDefault().post(new UpdateUserInfoEvent(eventType,isRefreshAll));
    }

    //是否第一次进入连贯配音引导
    public static boolean isCoherentDubTips(){
            // Uses the SPUtils instance obtained without a file name and returns false until it
            // has been set.
            return SPUtils.getInstance().getBoolean("isCoherentDubTips",false);
    }

    public static void isCoherentDubTips(boolean isCoherent){
        // Overload of the getter name that stores the flag under the same "isCoherentDubTips" key.
        SPUtils.getInstance().put("isCoherentDubTips",isCoherent);
    }

    //是否允许展示广告
    public static boolean isCanShowAd(){
            // Defaults to true, so ads are allowed until isCanShowAd(false) has been stored.
            return SPUtils.getInstance().getBoolean("isCanShowAd",true);
    }

    public static void isCanShowAd(boolean canShow){
        SPUtils.getInstance().put("isCanShowAd",canShow);
    }
}
