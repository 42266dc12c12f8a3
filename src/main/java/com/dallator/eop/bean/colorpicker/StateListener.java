/*
 * Callback interface that receives an integer state code through onStateChange.
 */
package com.dallator.eop.bean.colorpicker;

public interface StateListener {
    void onStateChange(int state);
}
