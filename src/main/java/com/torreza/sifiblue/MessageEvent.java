/*
 * Immutable value of a type, a resource id and a flag, received by EventBus subscribers.
 */
package com.torreza.sifiblue;

public class MessageEvent {
    public final int type;
    public final int resid;
    public final boolean flag;

    public MessageEvent(int type, int resid, boolean flag) {
        this.type = type;
        this.resid = resid;
        this.flag = flag;
    }
}
