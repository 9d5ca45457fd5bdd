package com.tormerix.interfaces;

/**
 * 寻卡结果回调 / Card detection result callback.
 */
public interface OnDetectListener {

    /**
     * @param cardType 1 接触卡/PSAM, 2 非接卡, 4 磁条卡, 8 存储卡
     */
    void onSuccess(int cardType);

    /**
     * @param errorCode 1 寻卡超时, 其他 寻卡出错
     */
    void onError(int errorCode, String message);
}
