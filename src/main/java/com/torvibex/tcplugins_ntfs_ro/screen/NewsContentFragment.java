package com.torvibex.tcplugins_ntfs_ro.screen;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvibex.mounter.R;
import com.torvibex.tcplugins_ntfs_ro.news.NewsEntry;
import com.torvibex.tcplugins_ntfs_ro.news.NewsRepository;
import com.torvibex.tcplugins_ntfs_ro.utils.AppUtils;

/**
 * Shows one news item and marks it read.
 */
public class NewsContentFragment extends Fragment {

    public static NewsContentFragment newInstance(int newsId) {
        final NewsContentFragment fragment = new NewsContentFragment();
        Bundle args = new Bundle();
        args.putInt("news_id", newsId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_news_content, container, false);
        showItem(getContext(), new NewsRepository(getContext()), view, getArguments().getInt("news_id"));
        return view;
    }

    /**
     * Puts the title and body of the news item into the news_title and news_body views under root,
     * and marks the item read.
     */
    static void showItem(Context context, NewsRepository repository, View root, int newsId) {
        final NewsEntry entry = repository.getItem(newsId);
        if (entry == null) return;
        ((TextView) root.findViewById(R.id.news_title)).setText(entry.getTitle());
        ((TextView) root.findViewById(R.id.news_body)).setText(Html.fromHtml(entry.getBody()));
        AppUtils.setupTextView(context, root, R.id.news_body, true);
        repository.markRead(newsId);
    }
}
