/*
 * Package-private callback that receives the id of a pressed bottom key.
 */
package com.solvalin.gtcompose;

interface BottomKeyListener {
    void onBottomKey(int id);
}
