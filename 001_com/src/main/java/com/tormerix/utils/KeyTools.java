/*
 * Stores terminal key material and per-key owner data as named entries in the POS secure key
 * store, and reads them back. Both kinds of entry are reached through the one static
 * PosSecurityManager. Entry names come from getFileName or getOwnerFileName, built from the key
 * index and a numeric key type. String overloads convert through GBK and delegate to the byte
 * overloads, which talk to the store. createEncFile writes a 16-byte random entry only while no
 * key entry of the types matched by ifNeedDelete exists, and deleteAllPersistFiles removes those
 * same entries.
 */
package com.tormerix.utils;

import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class KeyTools {

    /**
     * Suffixes shared by getFileName, getOwnerFileName and ifNeedDelete, so a name built for a
     * type is later recognised by its suffix.
     */
    private static final String TLKFILESUFFIX = "TLK.key";
    private static final String TMKFILESUFFIX = "TMK.key";
    private static final String TAKFILESUFFIX = "TAK.key";
    private static final String TPKFILESUFFIX = "TPK.key";
    private static final String TDKFILESUFFIX = "TDK.key";
    private static final String TEKFILESUFFIX = "TEK.key";
    private static final String SNKFILESUFFIX = "SNK.key";

    /**
     * Fixed entry name for the 16-byte random value; it contains none of the suffixes above, so
     * ifNeedDelete never matches it.
     */
    private static final String ENCKEY = "ENCKEY.key";

    /**
     * Used only by createEncKey to obtain random bytes.
     */
    private static SpFunctions spFunctions = new SpFunctions();

    /**
     * Obtained once when the class loads and shared by every static method that touches the key
     * store.
     */
    private static PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

    /**
     * 保存密钥数据
     *
     * @param keyType 1:TLK 2:TMK 3:TPK 4:TAK 5:TDK 6:TEK 16:SNK
     * @param key     密钥数据
     * @return ture保存成功，否则失败
     */
    public static boolean SaveKey(int keyIndex, int keyType, String key) {
        // The check counts characters, and the byte overload checks again after encoding; for
        // example, 16 ASCII hex characters become 16 GBK bytes and pass both checks.
        if (key == null || key.length() < 16) {
            LogUtil.i(KeyTools.class, "SaveKey[密钥数据异常，为null或者不为8的倍数]");
            return false;
        }

        try {
            // GBK is the charset used for every string-to-byte conversion in this class, so
            // GetKeyString decodes with the same charset.
            return SaveKey(keyIndex, keyType, key.getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the key under getFileName's entry name, replacing whatever that entry held, and
     * returns true only when the store reports 0.
     */
    public static boolean SaveKey(int keyIndex, int keyType, byte[] key) {
        AppTools.validateSdkVersion("2.0.17_20161222");
        LogUtil.i(KeyTools.class, "SaveKey>>>>>>>");

        int ret = -1;
        String fileName = getFileName(keyIndex, keyType);

        if (key == null) {
            LogUtil.i(KeyTools.class, "SaveKey[key == null]");
        } else{
            LogUtil.i(KeyTools.class, "SaveKey[key.length] " + key.length);
        }
        LogUtil.i(KeyTools.class, "key ");

        // Null or shorter than 16 bytes is refused before anything is written, so a short key
        // never overwrites an existing entry.
        if (key == null || key.length < 16) {
            LogUtil.i(KeyTools.class, "SaveKey[密钥数据异常，为null或者小于16]");
            return false;
        } else {
            LogUtil.i(KeyTools.class, "SaveKey[准备加密数据]");
            byte[] enkey = null;

            // The bytes pass through encyptKey before storage and through decyptKey after
            // GetKeyBytes reads them, so the two must stay inverse to each other.
            enkey = encyptKey(key);
            ret = mPosSecManager.PedSetKeyEntry(fileName, enkey);
            if (ret == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 获取密钥
     *
     * @param keyType 1:TLK 2:TMK 3:TPK 4:TAK 5:TDK 6:TEK 16:SNK
     * @return null表示无密钥，否则表示有密钥
     */
    public static String GetKeyString(int keyIndex, int keyType) {
        byte[] key = GetKeyBytes(keyIndex, keyType);
        try {
            // Null means the entry could not be read; otherwise the bytes are decoded with GBK,
            // matching SaveKey.
            if (key == null) {
                return null;
            } else {
                return new String(key, "GBK");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the entry named by getFileName and returns the buffer after decyptKey, or null on any
     * non-zero result from the store.
     */
    public static byte[] GetKeyBytes(int keyIndex, int keyType) {
        AppTools.validateSdkVersion("2.0.17_20161222");
        int ret = -1;
        String fileName = getFileName(keyIndex, keyType);
        PosByteArray posByte = new PosByteArray();
        ret = mPosSecManager.PedGetKeyEntry(fileName, posByte);
        LogUtil.i(KeyTools.class, "SNK密钥获取成功 ");
        if (ret == 0) {
            byte[] deckey = null;
            deckey = decyptKey(posByte.buffer);
            return deckey;
        } else {
            return null;
        }
    }

    /**
     * The list is flattened into one string by StringListConvert.ListToString and stored through
     * the String overload.
     */
    public static boolean SaveKeyOwner(int keyIndex, int keyType, List<String> ownerList) {
        if (ownerList == null) {
            LogUtil.i(KeyTools.class, "SaveKeyOwner[密钥owner数据异常，为null]");
            return false;
        }
        LogUtil.i(KeyTools.class, "owner列表为 " + ownerList.toString());
        return SaveKeyOwner(keyIndex, keyType, StringListConvert.ListToString(ownerList));
    }

    /**
     * 保存密钥的带有的owner数据
     *
     * @param keyType 1:TLK 2:TMK 3:TPK 4:TAK 5:TDK 6:TEK 16:SNK
     * @param owner   owner数据
     * @return ture保存成功，否则失败
     */
    public static boolean SaveKeyOwner(int keyIndex, int keyType, String owner) {
        if (owner == null) {
            LogUtil.i(KeyTools.class, "SaveKeyOwner[密钥owner数据异常，为null]");
            return false;
        }

        try {
            return SaveKeyOwner(keyIndex, keyType, owner.getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 保存密钥的带有的owner数据
     *
     * @param keyType 1:TLK 2:TMK 3:TPK 4:TAK 5:TDK 6:TEK 16:SNK
     * @param owner   owner数据
     * @return ture保存成功，否则失败
     */
    public static boolean SaveKeyOwner(int keyIndex, int keyType, byte[] owner) {
        AppTools.validateSdkVersion("2.0.17_20161222");
        String fileName = getOwnerFileName(keyIndex, keyType);
        int ret = -1;


        // Unlike SaveKey there is no minimum length, so an empty array is written as-is.
        if (owner == null) {
            LogUtil.i(KeyTools.class, "SaveKeyOwner[密钥owner数据异常，为null]");
            return false;
        } else {
            // The owner entry has its own "owner"-prefixed name, so saving it does not overwrite
            // the key with the same index and type.
            ret = mPosSecManager.PedSetKeyEntry(fileName, owner);
            if (ret == 0) {
                return true;
            } else {
                return false;
            }
        }

    }


    /**
     * 获取密钥的带有的owner数据
     *
     * @param keyType 1:TLK 2:TMK 3:TPK 4:TAK 5:TDK 6:TEK 16:SNK
     * @return null表示无数据，否则表示有密钥
     */
    public static List<String> GetKeyOwnerStringList(int keyIndex, int keyType) {
        String data = GetKeyOwnerString(keyIndex, keyType);
        LogUtil.i(KeyTools.class, "data列表为 " + data);
        // Null when no owner entry could be read; otherwise the stored text is split back by
        // StringListConvert.StringToList.
        if (data == null) {
            return null;
        } else {
            return StringListConvert.StringToList(data);
        }
    }

    /**
     * 获取密钥的带有的owner数据
     *
     * @param keyType 1:TLK 2:TMK 3:TPK 4:TAK 5:TDK 6:TEK 16:SNK
     * @return null表示无数据，否则表示有密钥
     */
    public static String GetKeyOwnerString(int keyIndex, int keyType) {
        byte[] data = GetKeyOwnerBytes(keyIndex, keyType);
        try {
            if (data == null) {
                return null;
            } else {
                return new String(data, "GBK");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the raw stored buffer without calling decyptKey, because owner data is stored
     * without encyptKey.
     */
    public static byte[] GetKeyOwnerBytes(int keyIndex, int keyType) {
        AppTools.validateSdkVersion("2.0.17_20161222");
        String fileName = getOwnerFileName(keyIndex, keyType);
        int ret = -1;
        PosByteArray posByte = new PosByteArray();

        ret = mPosSecManager.PedGetKeyEntry(fileName, posByte);
        if (ret == 0) {
            return posByte.buffer;
        } else {
            return null;
        }
    }

    /**
     * 根据密钥类型和密钥索引生成文件名，方便存储和读取密钥
     */
    public static String getFileName(int keyIndex, int keyType) {
        // Example: keyIndex 1 and keyType 2 give "1TMK.key". A negative index keeps its sign, so
        // -1 with type 2 gives "-1TMK.key".
        String name = String.valueOf(keyIndex);
        switch (keyType) {
            case 1:
                name += (TLKFILESUFFIX);
                break;
            case 2:
                name += (TMKFILESUFFIX);
                break;
            case 3:
                name += (TPKFILESUFFIX);
                break;
            case 4:
                name += (TAKFILESUFFIX);
                break;
            case 5:
                name += (TDKFILESUFFIX);
                break;
            case 6:
                name += (TEKFILESUFFIX);
                break;
            case 16:
                name += (SNKFILESUFFIX);
                break;
            // Every unknown type with the same index maps to one name; for example, types 7 and 9
            // with index 1 both give "1.key", so they share an entry.
            default:
                LogUtil.i(KeyTools.class, "getFileName[传入异常KeyType]");
                name += ".key";
        }
        LogUtil.i(KeyTools.class, "getFileName >>>>>" + name);
        return name;
    }

    public static String getOwnerFileName(int keyIndex, int keyType) {
        // Same suffix rules as getFileName behind an "owner" prefix. Example: index 3, type 2
        // gives "owner3TMK.key".
        String name = "owner" + keyIndex;
        switch (keyType) {
            case 1:
                name += (TLKFILESUFFIX);
                break;
            case 2:
                name += (TMKFILESUFFIX);
                break;
            case 3:
                name += (TPKFILESUFFIX);
                break;
            case 4:
                name += (TAKFILESUFFIX);
                break;
            case 5:
                name += (TDKFILESUFFIX);
                break;
            case 6:
                name += (TEKFILESUFFIX);
                break;
            case 16:
                name += (SNKFILESUFFIX);
                break;
            default:
                LogUtil.i(KeyTools.class, "getOwnerFileName[传入异常KeyType]");
                name += ".key";
        }
        LogUtil.i(KeyTools.class, "getOwnerFileName >>>>>" + name);
        return name;
    }

    /**
     * 保存前的密钥处理，目前原样返回
     */
    private static byte[] encyptKey(byte[] key) {
        return key;
    }

    /**
     * 读取后的密钥处理，目前原样返回
     */
    private static byte[] decyptKey(byte[] key) {
        return key;
    }

    /**
     * Does nothing when ENCKEY already holds exactly 16 bytes. Otherwise it creates one only if no
     * listed entry matches ifNeedDelete, so running deleteAllPersistFiles first clears the way.
     */
    public static void createEncFile() {
        LogUtil.i(KeyTools.class, "createEncFile");
        AppTools.validateSdkVersion("2.0.17_20161222");

        int ret = -1;
        boolean ifCreate = true;
        PosByteArray posByte = new PosByteArray();
        ret = mPosSecManager.PedGetKeyEntry(ENCKEY, posByte);

        // An entry of another length does not count as existing, so it is replaced by a fresh
        // 16-byte value when creation goes ahead.
        if (ret == 0 && posByte.len == 16) {
            LogUtil.i(KeyTools.class, "已经存在ENCKEY文件");
            return;
        }

        String[] allFiles = mPosSecManager.PedListKeyEntry("");
        if (allFiles != null) {
            LogUtil.i(KeyTools.class, "allFiles.length" + allFiles.length);
            String[] needDeleteFiles = allFiles;

            String name = null;
            for (int i = 0, len = needDeleteFiles.length; i < len; i++) {
                name = needDeleteFiles[i];
                LogUtil.i(KeyTools.class, "deleteAllPersistFiles[" + name + "]");

                // The loop keeps scanning after a match; any single match is enough to block
                // creation.
                if (ifNeedDelete(name)) {
                    LogUtil.i(KeyTools.class, "存在使用中的密钥文件,终端在format之前不创建安全保护密钥");
                    ifCreate = false;
                }

            }
        }


        if (ifCreate) {
            createEncKey();
        }
    }

    /**
     * Any failure, whether short random data or a non-zero store result, escapes as an unchecked
     * throw to createEncFile's caller.
     */
    private static void createEncKey() {
        try {
            AppTools.validateSdkVersion("2.0.17_20161222");
            int ret = -1;
            LogUtil.i(KeyTools.class, "createEncKey");

            PosByteArray posByte = null;
            posByte = spFunctions.getRandom(16);
            LogUtil.i(KeyTools.class, "保护密钥成功生成  ");
            // Only exactly 16 random bytes are accepted, the same length createEncFile tests for.
            if (posByte == null || posByte.len != 16) {
                LogUtil.i(KeyTools.class, "保护密钥生成失败");
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("保护密钥生成失败", "Failed to protect key generation"));
            }
            ret = mPosSecManager.PedSetKeyEntry(ENCKEY, posByte.buffer);
            if (ret != 0) {
                LogUtil.i(KeyTools.class, "保护密钥载入失败");
                throw new Exception(LanguageUtils.getInstanse().getLanguageString("保护密钥载入失败", "Failed to protect key load"));
            } else {
                LogUtil.i(KeyTools.class, "保护密钥载入成功!!!");
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * 不声明受检异常，原样抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, which lets a checked Throwable leave
        // undeclared. The RuntimeException return type exists only so callers can write "throw
        // sneakyThrow(e)"; the method never returns normally.
        throw (T) thrown;
    }

    /**
     * Matches by substring, so owner entries such as "owner3TMK.key" match as well. SNK entries
     * such as "0SNK.key", unknown-type ".key" entries and ENCKEY do not match.
     */
    private static boolean ifNeedDelete(String name) {

        if (name.contains(TLKFILESUFFIX)) {
            return true;
        }

        if (name.contains(TMKFILESUFFIX)) {
            return true;
        }

        if (name.contains(TAKFILESUFFIX)) {
            return true;
        }

        if (name.contains(TDKFILESUFFIX)) {
            return true;
        }

        if (name.contains(TEKFILESUFFIX)) {
            return true;
        }

        if (name.contains(TPKFILESUFFIX)) {
            return true;
        }

        return false;
    }

    /**
     * Removes every listed entry that ifNeedDelete matches, including their owner entries, and
     * leaves SNK and ENCKEY entries in place.
     */
    public static void  deleteAllPersistFiles() {
        AppTools.validateSdkVersion("2.0.17_20161222");
        LogUtil.i(KeyTools.class, "----deleteAllPersistFiles----");
        String[] allFiles = mPosSecManager.PedListKeyEntry("");
        if (allFiles != null) {
            LogUtil.i(KeyTools.class, "needDeleteFiles.length" + allFiles.length);
            String[] needDeleteFiles = allFiles;

            String name = null;
            for (int i=0, len = needDeleteFiles.length; i<len; i++) {
                name = needDeleteFiles[i];
                LogUtil.i(KeyTools.class, "deleteAllPersistFiles[" + name + "]");
                if (ifNeedDelete(name)) {
                    LogUtil.i(KeyTools.class, "执行删除");
                    // The delete result is not checked, so an entry that fails to delete is
                    // skipped silently and will still block createEncFile.
                    mPosSecManager.PedDeleteKeyEntry(name);
                }
            }
        } else {
            LogUtil.i(KeyTools.class, "needDeleteFiles为null");
        }
    }
}
