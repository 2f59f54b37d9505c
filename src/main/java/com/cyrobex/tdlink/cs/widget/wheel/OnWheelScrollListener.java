package com.cyrobex.tdlink.cs.widget.wheel;

/**
 * wheel滑动监听
 */
public interface OnWheelScrollListener {

    /**
     * wheel开始滑动
     *
     * @param wheel the wheel view
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * wheel结束滑动
     *
     * @param wheel the wheel view
     */
    void onScrollingFinished(WheelView wheel);
}
