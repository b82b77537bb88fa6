/*
 * Stand-in for Baidu's location SDK: the listener a client hands its fixes to.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
