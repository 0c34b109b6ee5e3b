/*
 * Single-method callback that hands a byte array to its implementer, such as DSPChannel.
 */
package com.galnebex.madbitdspplayer;

public interface MyCallback {
    public void onCallback(byte[] arr);
}
