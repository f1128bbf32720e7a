/*
 * Plain stand-in for Huawei HMS Push (com.huawei.hms.push), which no public registry serves here.
 * Only the members the app calls: a pushed message whose data is the JSON string the server sent.
 */
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) { this.data = data; }

    public String getData() { return data; }
}
