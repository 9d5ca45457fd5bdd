package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DES;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SMS4;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

    /**
     * 在指定区域下载经TLK加密的主密钥，可带kcv校验
     * @param area 区域id，为0时使用不分区的接口
     * @param index 主密钥索引
     * @param key 主密钥，16进制字符串
     * @param kcv 校验值，可为null
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvByArea(int area,int index,String key,String kcv){
        LogUtil.i(getClass(), "loadMainKeyWithKcvByArea");
        //area为0时使用不分区的接口下载密钥
        if(area==0){
            return loadMainKeyWithKcvNew2(index,key,kcv);
        }

        validateNull(key, "key");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "tmkid", 1);
        validateMaxNumber(index, "tmkid", 1000);
        LoadTlkOfArea(area);

        byte[] keyBytes=new byte[key.length()/2+key.length()%2];
        byte[] kcvBytes=null;
        if(kcv!=null){
            kcvBytes=BCDHelper.stringToBcd(kcv, kcv.length());
            byte[] kcvByteTemp=new byte[5];
            kcvByteTemp[0]=0x04;
            System.arraycopy(kcvBytes,0,kcvByteTemp,1,4);
        }
        keyBytes=BCDHelper.stringToBcd(key, key.length());
        LogUtil.i(getClass(),"AIDL主密钥索引为:"+index);
        LogUtil.i(getClass(),"AIDL主密钥为:"+key);
        LogUtil.i(getClass(),"AIDL主密钥byte为:"+BCDHelper.bcdToString(keyBytes,0,keyBytes.length));
        LogUtil.i(getClass(),"AIDL主密钥kcv为:"+kcv);
        if(kcvBytes!=null){
            LogUtil.i(getClass(),"AIDL主密钥kcv byte为:"+BCDHelper.bcdToString(kcvBytes,0,kcvBytes.length));
        }

        //主密钥由TLK(61)解密后写入；kcv类型1为校验，0为不校验
        if(kcvBytes!=null){
            LogUtil.i(getClass(),"kcv不为null");
            if(LoadKey(2,61,2,62,keyBytes.length,keyBytes,1,kcvBytes)){
                return KeyTools.SaveKey(getKeyIndex(area,2,index),2,"havetlk&"+key+"&"+kcv);
            }else {
                return false;
            }
        }else{
            LogUtil.i(getClass(),"kcv为null");
            if(LoadKey(2,61,2,62,keyBytes.length,keyBytes,0,new byte[5])){
                return KeyTools.SaveKey(getKeyIndex(area,2,index),2,"havetlk&"+key);
            }else {
                return false;
            }
        }
    }

    /**
     * 在指定区域下载经TLK加密的SM4主密钥，可带kcv校验
     * @param area 区域id
     * @param index 主密钥索引
     * @param key 主密钥，16进制字符串
     * @param kcv 校验值，可为null
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4ByArea(int area,int index,String key,String kcv){
        LogUtil.i(getClass(), "loadMainKeyWithKcvByArea");

        validateNull(key, "key");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "tmkid", 1);
        validateMaxNumber(index, "tmkid", 1000);
        validateEqual(key.length(),"key.length()",32); //要求密钥长度必须为32
        LoadTlkSM4OfArea(area);

        byte[] keyBytes=new byte[key.length()/2+key.length()%2];
        byte[] kcvBytes=null;
        if(kcv!=null){
            kcvBytes=BCDHelper.stringToBcd(kcv, kcv.length());
            byte[] kcvByteTemp=new byte[5];
            kcvByteTemp[0]=0x04;
            System.arraycopy(kcvBytes,0,kcvByteTemp,1,4);
        }
        keyBytes=BCDHelper.stringToBcd(key, key.length());
        LogUtil.i(getClass(),"AIDL主密钥索引为:"+index);
        LogUtil.i(getClass(),"AIDL主密钥为:"+key);
        LogUtil.i(getClass(),"AIDL主密钥byte为:"+BCDHelper.bcdToString(keyBytes,0,keyBytes.length));
        LogUtil.i(getClass(),"AIDL主密钥kcv为:"+kcv);
        if(kcvBytes!=null){
            LogUtil.i(getClass(),"AIDL主密钥kcv byte为:"+BCDHelper.bcdToString(kcvBytes,0,kcvBytes.length));
        }

        if(kcvBytes!=null){
            LogUtil.i(getClass(),"kcv不为null");
            if(LoadKeySM4(2,61,2,62,keyBytes.length,keyBytes,1,kcvBytes)){
                return KeyTools.SaveKey(getKeyIndex(area,2,index),2,"havetlk&"+key+"&"+kcv);
            }else {
                return false;
            }
        }else{
            LogUtil.i(getClass(),"kcv为null");
            if(LoadKeySM4(2,61,2,62,keyBytes.length,keyBytes,0,new byte[5])){
                return KeyTools.SaveKey(getKeyIndex(area,2,index),2,"havetlk&"+key);
            }else {
                return false;
            }
        }


    }

    /**
     * 采用明文的方式下载主密钥，区域id由area传入
     * @param area 区域id，为0时使用不分区的接口
     * @param index 主密钥的索引
     * @param key 主密钥的明文，16进制字符串
     */
    @JavascriptInterface
    public boolean loadMainKeyByArea(int area,int index,String key) {
        LogUtil.i(getClass(), "loadMainKeyByArea");
        //area为0时使用不分区的接口下载密钥
        if(area==0){
            return loadMainKeyNew(index,key);
        }

        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", 1000);
        byte[] keyBytes=BCDHelper.stringToBcd(key, key.length());

        LogUtil.i(getClass(),"AIDL主密钥索引为:"+index);

         if(LoadKey(0,0,2,62,keyBytes.length,keyBytes,0,new byte[5])){
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            }catch (Exception e){

            }
             return KeyTools.SaveKey(getKeyIndex(area,2,index),2,key);
        }else {
            return false;
        }

    }

    /**
     * 采用明文的方式下载SM4主密钥，区域id由area传入
     * @param area 区域id
     * @param index 主密钥的索引
     * @param key 主密钥的明文，16进制字符串
     */
    @JavascriptInterface
    public boolean loadMainKeySM4ByArea(int area,int index,String key) {
        LogUtil.i(getClass(), "loadMainKeySM4ByArea");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", 1000);
        validateEqual(key.length(),"key.length()",32); //要求密钥长度必须为32

        byte[] keyBytes=BCDHelper.stringToBcd(key, key.length());

        LogUtil.i(getClass(),"AIDL主密钥索引为:"+index);

        if(LoadKeySM4(0,0,2,62,keyBytes.length,keyBytes,0,new byte[5])){
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            }catch (Exception e){

            }
            return KeyTools.SaveKey(getKeyIndex(area,2,index),2,key);
        }else {
            return false;
        }

    }

    /**
     * 用已保存的主密钥明文解密新主密钥，再以明文方式重新下载
     * @param area 区域id
     * @param oldIndex 主密钥索引
     * @param newKeyWithOldKek 被旧主密钥加密的新主密钥
     */
    @JavascriptInterface
    public boolean UpdateMainKeyByArea(int area, int oldIndex, String newKeyWithOldKek)throws Exception{
        LogUtil.i(getClass(), "UpdateMainKeyByArea");

        validateNull(newKeyWithOldKek, "key");
        String keyByStoreNull=KeyTools.GetKeyString(getKeyIndex(area, 2, oldIndex), 2);
        if(keyByStoreNull==null){
            throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("主密钥未载入,无法update,第一次"

                    + "写入明文请使用loadMainKeyByArea接口", "The main key is unloaded, unable to update, and the first time it is written in clear, please use the loadMainKeyByArea interface"));
        }else{
            LogUtil.i(getClass(),"待更新key为  "+newKeyWithOldKek);
            String keyByStore=keyByStoreNull;
            if(keyByStoreNull.startsWith("havetlk")){
                throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("此接口无法支持存在顶层TLK情况下的TMK更新", "This interface cannot support TMK updates with top-level TLK"));
            }
            String res=DES.DES_3_ECB(newKeyWithOldKek,keyByStore,1);
            return loadMainKeyByArea(area, oldIndex, res);
        }
    }

    /**
     * 用已保存的主密钥明文SM4解密新主密钥，再以明文方式重新下载
     * @param area 区域id
     * @param oldIndex 主密钥索引
     * @param newKeyWithOldKek 被旧主密钥加密的新主密钥
     */
    @JavascriptInterface
    public boolean UpdateMainKeySM4ByArea(int area, int oldIndex, String newKeyWithOldKek)throws Exception{
        LogUtil.i(getClass(), "UpdateMainKeySM4ByArea");

        validateNull(newKeyWithOldKek, "key");
        validateEqual(newKeyWithOldKek.length(),"key.length()",32); //要求密钥长度必须为32
        String keyByStoreNull=KeyTools.GetKeyString(getKeyIndex(area, 2, oldIndex), 2);
        if(keyByStoreNull==null){
            throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("主密钥未载入,无法update,第一次"

                    + "写入明文请使用loadMainKeyByArea接口", "The main key is unloaded, unable to update, and the first time it is written in clear, please use the loadMainKeyByArea interface"));
        }else{
            LogUtil.i(getClass(),"待更新key为  "+newKeyWithOldKek);
            String keyByStore=keyByStoreNull;
            if(keyByStoreNull.startsWith("havetlk")){
                throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("此接口无法支持存在顶层TLK情况下的TMK更新", "This interface cannot support TMK updates with top-level TLK"));
            }
            byte[] resBytes=SMS4.decodeSMS4(BCDHelper.stringToBcd(newKeyWithOldKek, newKeyWithOldKek.length()),BCDHelper.stringToBcd(keyByStore, keyByStore.length()));
            return loadMainKeySM4ByArea(area, oldIndex, BCDHelper.bcdToString(resBytes, 0, resBytes.length));
        }
    }

    /**
     * loadMacKeyByArea
     * @param area 区域id，为0时使用不分区的接口
     * @param index 主密钥索引
     * @param keyValue 密钥，16进制字符串，长度必须是偶数
     * @param kcv 校验值，可为null
     */
    @JavascriptInterface
    public boolean loadMacKeyByArea(int area,int index,String keyValue,String kcv)throws  Exception{
        LogUtil.i(getClass(), "loadWorkKey");
        //area为0时使用不分区的接口下载密钥
        if(area==0){
            return loadMacKeyNew(index, keyValue, kcv);
        }

        validateNull(keyValue, "keyValue");
        if(keyValue.length()%2>0){
            throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "mkid", 1);
        validateMaxNumber(index, "mkid", 1000);

        byte[] keyBytes=null;
        byte[] kcvBytes=null;

        boolean setTmkRes=LoadTmkOfArea(area,index);

        if(!setTmkRes){
            return  false;
        }
        //密钥类型4为MAC密钥
        if(kcv!=null){
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            kcvBytes=BCDHelper.stringToBcd(kcv, kcv.length());
            boolean loadRes=LoadKey(2,62,4,62,keyBytes.length,keyBytes,1,kcvBytes);
            if(loadRes){

            }else{
                return  false;
            }
        }else{
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            boolean loadRes=LoadKey(2,62,4,62,keyBytes.length,keyBytes,0,new byte[5]);
            if(loadRes){

            }else{
                return  false;
            }
        }
        //记录该工作密钥所属的应用包名


        addKeyOwner(area,index,4,GlobalTransData.getInstance().vData.appPackageName);

        return  KeyTools.SaveKey(getKeyIndex(area,4,index),4,keyValue);
    }


    /**
     * loadMacKeySM4ByArea
     * @param area 区域id
     * @param index 主密钥索引
     * @param keyValue 密钥，16进制字符串，长度必须是偶数
     * @param kcv 校验值，可为null
     */
    @JavascriptInterface
    public boolean loadMacKeySM4ByArea(int area,int index,String keyValue,String kcv)throws  Exception{
        LogUtil.i(getClass(), "loadWorkKey");
        validateNull(keyValue, "keyValue");
        if(keyValue.length()%2>0){
            throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "mkid", 1);
        validateMaxNumber(index, "mkid", 1000);

        byte[] keyBytes=null;
        byte[] kcvBytes=null;

        boolean setTmkRes=LoadTmkSM4OfArea(area,index);

        if(!setTmkRes){
            return  false;
        }
        if(kcv!=null){
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            kcvBytes=BCDHelper.stringToBcd(kcv, kcv.length());
            boolean loadRes=LoadKeySM4(2,62,4,62,keyBytes.length,keyBytes,1,kcvBytes);
            if(loadRes){

            }else{
                return  false;
            }
        }else{
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            boolean loadRes=LoadKeySM4(2,62,4,62,keyBytes.length,keyBytes,0,new byte[5]);
            if(loadRes){

            }else{
                return  false;
            }
        }
        //记录该工作密钥所属的应用包名


        addKeyOwner(area,index,4,GlobalTransData.getInstance().vData.appPackageName);

        return  KeyTools.SaveKey(getKeyIndex(area,4,index),4,keyValue);
    }


    @JavascriptInterface
    public boolean loadPinKeyByArea(int area,int index,String keyValue,String kcv)throws  Exception{
        LogUtil.i(getClass(), "loadPinKeyByArea");
        //area为0时使用不分区的接口下载密钥
        if(area==0){
            return loadPinKeyNew(index, keyValue, kcv);
        }

        validateNull(keyValue, "keyValue");
        if(keyValue.length()%2>0){
            throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "mkid", 1);
        validateMaxNumber(index, "mkid", 1000);

        byte[] keyBytes=null;
        byte[] kcvBytes=null;

        boolean setTmkRes=LoadTmkOfArea(area,index);

        if(!setTmkRes){
            return  false;
        }
        //密钥类型3为PIN密钥
        if(kcv!=null){
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            kcvBytes=BCDHelper.stringToBcd(kcv, kcv.length());
            boolean loadRes=LoadKey(2,62,3,62,keyBytes.length,keyBytes,1,kcvBytes);
            if(loadRes){

            }else{
                return  false;
            }
        }else{
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            boolean loadRes=LoadKey(2,62,3,62,keyBytes.length,keyBytes,0,new byte[5]);
            if(loadRes){

            }else{
                return  false;
            }
        }
        //记录该工作密钥所属的应用包名


        addKeyOwner(area,index,3,GlobalTransData.getInstance().vData.appPackageName);

        return  KeyTools.SaveKey(getKeyIndex(area,3,index),3,keyValue);
    }


    /**
     * loadPinKeySM4ByArea
     * @param area 区域id
     * @param index 主密钥索引
     * @param keyValue 密钥，16进制字符串，长度必须是偶数
     * @param kcv 校验值，可为null
     */
    @JavascriptInterface
    public boolean loadPinKeySM4ByArea(int area,int index,String keyValue,String kcv)throws  Exception{
        LogUtil.i(getClass(), "loadPinKeyByArea");
        validateNull(keyValue, "keyValue");
        if(keyValue.length()%2>0){
            throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "mkid", 1);
        validateMaxNumber(index, "mkid", 1000);

        byte[] keyBytes=null;
        byte[] kcvBytes=null;

        boolean setTmkRes=LoadTmkSM4OfArea(area,index);

        if(!setTmkRes){
            return  false;
        }
        if(kcv!=null){
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            kcvBytes=BCDHelper.stringToBcd(kcv, kcv.length());
            boolean loadRes=LoadKeySM4(2,62,3,62,keyBytes.length,keyBytes,1,kcvBytes);
            if(loadRes){

            }else{
                return  false;
            }
        }else{
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            boolean loadRes=LoadKeySM4(2,62,3,62,keyBytes.length,keyBytes,0,new byte[5]);
            if(loadRes){

            }else{
                return  false;
            }
        }
        //记录该工作密钥所属的应用包名


        addKeyOwner(area,index,3,GlobalTransData.getInstance().vData.appPackageName);

        return  KeyTools.SaveKey(getKeyIndex(area,3,index),3,keyValue);
    }


    @JavascriptInterface
    public boolean loadTDKeyByArea(int area,int index,String keyValue,String kcv)throws  Exception{
        LogUtil.i(getClass(), "loadTDKeyByArea");
        //area为0时使用不分区的接口下载密钥
        if(area==0){
            return loadTDKeyNew(index, keyValue, kcv);
        }

        validateNull(keyValue, "keyValue");
        if(keyValue.length()%2>0){
            throw new java.lang.Exception(LanguageUtils.getInstanse().getLanguageString("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "mkid", 1);
        validateMaxNumber(index, "mkid", 1000);

        byte[] keyBytes=null;
        byte[] kcvBytes=null;

        boolean setTmkRes=LoadTmkOfArea(area,index);

        if(!setTmkRes){
            return  false;
        }
        //密钥类型6为磁道数据密钥
        if(kcv!=null){
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            kcvBytes=BCDHelper.stringToBcd(kcv, kcv.length());
            boolean loadRes=LoadKey(2,62,6,62,keyBytes.length,keyBytes,1,kcvBytes);
            if(loadRes){

            }else{
                return  false;
            }
        }else{
            keyBytes=BCDHelper.stringToBcd(keyValue, keyValue.length());
            boolean loadRes=LoadKey(2,62,6,62,keyBytes.length,keyBytes,0,new byte[5]);
            if(loadRes){

            }else{
                return  false;
            }
        }
        //记录该工作密钥所属的应用包名


        addKeyOwner(area,index,6,GlobalTransData.getInstance().vData.appPackageName);

        return  KeyTools.SaveKey(getKeyIndex(area,6,index),6,keyValue);
    }

}
