/*
 * Uses a bare FrameLayout carrying the detail container id as the whole content view, and places
 * one tab fragment in it, chosen by the intent's tab number.
 */
package com.cyrobex.tdlink.cs;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.dialogs.patient.DetailMeasureFragment;
import app.dialogs.patient.RecordFragment;
import app.dialogs.patient.SettingsFragment;

/**
 * Single-pane host of one tab's content, started by ItemListActivity when its layout has no
 * item_detail_container; the tab number comes as "item_id".
 */
public class ItemDetailActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.item_detail_container);
        setContentView(container);
        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            int tab = getIntent().getIntExtra("item_id", 0);
            // 1 gives RecordFragment, 2 SettingsFragment, and any other value, including a missing
            // extra read as 0, DetailMeasureFragment.
            Fragment fragment = tab == 1 ? new RecordFragment() : tab == 2 ? new SettingsFragment() : new DetailMeasureFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.item_detail_container, fragment).commit();
        }
    }
}
