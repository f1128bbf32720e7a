/* Plain stand-in for the Tencent QQ SDK's result listener (see Tencent.java). */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object values);

    void onError(UiError e);

    void onCancel();

    void onWarning(int code);
}
