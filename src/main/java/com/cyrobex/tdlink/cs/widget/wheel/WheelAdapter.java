package com.cyrobex.tdlink.cs.widget.wheel;

/**
 * wheel适配器接口
 */
public interface WheelAdapter {
    /**
     * 取得item的数目
     *
     * @return the wheel items count
     */
    int getItemsCount();

    /**
     * 取得索引为index的item
     *
     * @param index the item index
     * @return the wheel item text or null
     */
    String getItem(int index);

    /**
     * 取得item文本的最大长度
     *
     * @return the maximum length of wheel item text
     */
    int getMaximumLength();
}
