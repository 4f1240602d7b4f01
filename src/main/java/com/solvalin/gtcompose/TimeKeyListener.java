/*
 * Callback through which a listener receives a key number and a time number.
 */
package com.solvalin.gtcompose;

interface TimeKeyListener {
    public void onTimeKey(int keyNum, int timeNum);
}
