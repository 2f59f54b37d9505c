package com.cyrobex.tdlink.cs.widget.wheel.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface
 * wheel视图适配器接口
 */
public interface WheelViewAdapter {
    /**
     * 计数
     *
     * @return the items count
     */
    int getItemsCount();

    /**
     * 取得索引为index的一个view
     *
     * @param index       the item index
     * @param convertView the old view to reuse, view可复用
     * @param parent      the parent that this view will eventually be attached to
     * @return the wheel item 视图
     */
    View getItem(int index, View convertView, ViewGroup parent);


    /**
     * 空项目的视图
     *
     * @param convertView the old view to reuse, can be null
     * @param parent      the parent that this view will eventually be attached to
     * @return the empty item 视图
     */
    View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * 注册数据集观察者
     *
     * @param observer the data set observer
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * 注销数据集观察者
     *
     * @param observer the data set observer
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
