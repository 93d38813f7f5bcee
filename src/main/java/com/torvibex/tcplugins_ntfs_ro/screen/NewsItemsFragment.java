/*
 * Shows a list of news titles next to the content of one selected item, read from a NewsStore that
 * a NewsRepository builds from the database. The selected id lives in the arguments bundle.
 * newInstance seeds it, select overwrites it, and reload reads it back after each re-read, so the
 * choice carries across refreshes. A refresh click, or a connectivity change heard between
 * onResume and onPause, asks the repository to check the server. Its callback then re-reads the
 * list, but only if the fragment still has an activity.
 */
package com.torvibex.tcplugins_ntfs_ro.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torvibex.mounter.R;
import com.torvibex.tcplugins_ntfs_ro.news.NewsCallbacks;
import com.torvibex.tcplugins_ntfs_ro.news.NewsRepository;
import com.torvibex.tcplugins_ntfs_ro.news.NewsStore;
import com.torvibex.tcplugins_ntfs_ro.utils.ConnectivityReceiver;

/**
 * The news list, with the selected item shown beside it. It is refreshed from the server on the
 * refresh button and when the network comes back.
 */
public class NewsItemsFragment extends Fragment implements ConnectivityReceiver.ConnectivityListener {
    private NewsRepository repository;
    private ArrayAdapter<String> adapter;
    /**
     * Snapshot from the last reload. Adapter rows are added in its order, so a list position is
     * also an index into it.
     */
    private NewsStore store;
    private ListView list;
    /**
     * Root view, kept so select can pass it to NewsContentFragment.showItem.
     */
    private View view;

    /**
     * The caption becomes the activity title on each resume. selectedNewsId is the item shown
     * first, and each later selection overwrites it in these arguments.
     */
    public static NewsItemsFragment newInstance(String caption, int selectedNewsId) {
        final NewsItemsFragment fragment = new NewsItemsFragment();
        Bundle args = new Bundle();
        args.putString("caption", caption);
        args.putInt("selected_news_id", selectedNewsId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_news_items, container, false);
        repository = new NewsRepository(getContext());
        // The activated row layout lets the row that select checks show as highlighted.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_activated_1);
        list = view.findViewById(R.id.news_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Valid because reload fills the adapter in store order, so position 3 in the list
                // is store item 3.
                select(store.getItem(position).getId());
            }
        });
        view.findViewById(R.id.news_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual refresh reuses the connectivity path, so it also checks the server
                // before re-reading.
                onConnectivityChanged();
            }
        });
        // Fills the list from local data at once, without waiting for a server check.
        reload();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getArguments() != null) getActivity().setTitle(getArguments().getString("caption"));
        // Added here and removed in onPause, so changes that arrive while the fragment is paused
        // start no check.
        ConnectivityReceiver.addListener(getContext(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ConnectivityReceiver.removeListener(getContext(), this);
    }

    // Checks the server for news, then reads the list again.
    @Override
    public void onConnectivityChanged() {
        repository.checkNewsAvailable(getActivity(), new NewsCallbacks.ResultListener() {
            @Override
            public void onResult(boolean result) {
                // The check may finish after the fragment has left its activity, and reload needs
                // a context. The result flag is ignored: the list is re-read either way.
                if (getActivity() != null) reload();
            }
        });
    }

    // Reads the list again from the database, keeping the selected item.
    private void reload() {
        // The store is replaced as a whole and the adapter is cleared next, which keeps positions
        // and store indices aligned.
        store = repository.createNewsStore(getContext());
        adapter.clear();
        for (int position = 0, count = store.getCount(); position < count; position++) {
            adapter.add(store.getItem(position).getTitle());
        }
        // Restores the saved id, which also redraws the content pane. If that id is no longer in
        // the store, no row is checked but showItem still gets the id.
        select(getArguments().getInt("selected_news_id"));
    }

    // Shows the item beside the list, checks its row and marks it read.
    private void select(int newsId) {
        // Written first, so the next reload restores this choice.
        getArguments().putInt("selected_news_id", newsId);
        for (int position = 0, count = store.getCount(); position < count; position++) {
            // There is no break, so every row whose id matches is checked.
            if (store.getItem(position).getId() == newsId) list.setItemChecked(position, true);
        }
        NewsContentFragment.showItem(getContext(), repository, view, newsId);
    }
}
