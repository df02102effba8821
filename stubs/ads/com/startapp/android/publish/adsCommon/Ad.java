// Stand-in for the StartApp SDK (no ad server here).
package com.startapp.android.publish.adsCommon;

public interface Ad {
}
