/*
 * Result callback for one APDU command: success with the response and status word, or a bare
 * error.
 */
package com.tormerix.interfaces;

import com.pos.sdk.utils.PosByteArray;

/**
 * APDU指令结果回调 / APDU command result callback.
 */
public interface OnApduCmdListener {

    /**
     * @param rsp 响应数据(不含状态字)
     * @param sw  状态字SW1 SW2, 身份证和存储卡通道为null
     */
    void onSuccess(PosByteArray rsp, byte[] sw);

    void onError();
}
