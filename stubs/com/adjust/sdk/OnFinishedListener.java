// Stand-in for Adjust's listener type: Analytics only hands it on, so it has no members here.
package com.adjust.sdk;

public interface OnFinishedListener {
}
