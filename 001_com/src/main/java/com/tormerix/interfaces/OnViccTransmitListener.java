/*
 * Success hands back the response bytes; error carries nothing, so no cause reaches the caller.
 */
package com.tormerix.interfaces;

import com.pos.sdk.utils.PosByteArray;

/**
 * ISO15693指令结果回调 / ISO 15693 command result callback.
 */
public interface OnViccTransmitListener {

    void onSuccess(PosByteArray rsp);

    void onError();
}
