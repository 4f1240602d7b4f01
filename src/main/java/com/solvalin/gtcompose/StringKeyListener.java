/*
 * Callback through which a listener receives a string number and a key number.
 */
package com.solvalin.gtcompose;

interface StringKeyListener {
    void onStringKey(int stringNum, int keyNum);
}
