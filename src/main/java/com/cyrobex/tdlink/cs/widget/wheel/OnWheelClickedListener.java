package com.cyrobex.tdlink.cs.widget.wheel;

/**
 * Wheel item clicked listener interface.
 * <p>
 * The onItemClicked() method is called whenever a wheel item is clicked
 */
public interface OnWheelClickedListener {

    /**
     * Callback method to be invoked when current item clicked
     *
     * @param wheel the wheel view
     * @param index the item index
     */
    void onItemClicked(WheelView wheel, int index);
}
