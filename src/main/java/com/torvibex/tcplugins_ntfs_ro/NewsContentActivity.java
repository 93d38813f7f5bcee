/*
 * Shows one news item, chosen by the ID extra that createIntent packs, on a toolbar screen with an
 * up arrow. On tablets it hosts the news list fragment opened at that ID under the news screen
 * title; on phones it hosts the single item fragment and puts the message title extra in the
 * toolbar. When no ID arrives, the activity closes itself.
 */
package com.torvibex.tcplugins_ntfs_ro;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.torvibex.mounter.R;
import com.torvibex.tcplugins_ntfs_ro.screen.NewsContentFragment;
import com.torvibex.tcplugins_ntfs_ro.screen.NewsItemsFragment;
import com.torvibex.tcplugins_ntfs_ro.utils.AppUtils;

public class NewsContentActivity extends AppCompatActivity {
    /**
     * @param context   context
     * @param messageId ID of the news
     * @param title     title of the news
     * @return created intent
     */
    public static Intent createIntent(Context context, int messageId, String title) {
        // These keys must match the ones read in onCreate; an intent without the ID extra reads
        // back as -1 and makes the activity finish.
        return new Intent(context, NewsContentActivity.class)
                .putExtra("com.torvibex.tcplugins_ntfs_ro.extra.MESSAGE_ID", messageId)
                .putExtra("com.torvibex.tcplugins_ntfs_ro.extra.MESSAGE_TITLE", title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_content);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        // The toolbar was installed as the support action bar on the line above, so a bar is
        // expected here.
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        final Intent intent = getIntent();
        // -1 marks a missing ID and picks the finish branch below.
        int newsId = intent.getExtras().getInt("com.torvibex.tcplugins_ntfs_ro.extra.MESSAGE_ID", -1);
        if (newsId != -1) {
            Fragment fragment;
            Resources resources = getResources();
            if (AppUtils.isTablet(resources)) {
                String title = getString(R.string.screen_news);
                fragment = NewsItemsFragment.newInstance(title, newsId);
            } else {
                fragment = NewsContentFragment.newInstance(newsId);
            }
            // replace keeps content_frame holding only this fragment instead of stacking another
            // on top.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            // On tablets the toolbar title is left as it is, since the list fragment already got
            // the screen title; phones show the message title, or an empty one if the extra is
            // missing.
            if (!AppUtils.isTablet(resources)) {
                String messageTitle = intent.getExtras().getString("com.torvibex.tcplugins_ntfs_ro.extra.MESSAGE_TITLE", "");
                actionBar.setTitle(messageTitle);
            }
        } else {
            finish();
        }
    }
}
