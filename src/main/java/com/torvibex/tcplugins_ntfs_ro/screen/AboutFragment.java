/*
 * Builds the about screen: it formats a fixed version into the version label, sets up two text
 * views through AppUtils, shows the standard learn-more view while hiding its Android TV variant,
 * and sets the activity title from the caption argument on each resume. Ten quick taps on the icon
 * open TestModeActivity.
 */
package com.torvibex.tcplugins_ntfs_ro.screen;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvibex.mounter.R;
import com.torvibex.tcplugins_ntfs_ro.TestModeActivity;
import com.torvibex.tcplugins_ntfs_ro.utils.AppUtils;

public class AboutFragment extends Fragment {

    /**
     * The caption is stored under "caption", the same key onResume below reads back for the
     * title. Change both together.
     */
    public static AboutFragment newInstance(String caption) {
        final AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putString("caption", caption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_about, container, false);

        ((TextView) view.findViewById(R.id.version)).setText(getString(R.string.version, "2.0.4"));

        // The tap window starts at the first tap of a burst, because lastClickTime is only moved
        // on reset. Taps at 0, 100, ..., 900 ms reach ten at 900 ms and launch. A tap at 1001 ms
        // after a burst that started at 0 resets the count and counts as one.
        view.findViewById(R.id.about_icon).setOnClickListener(new View.OnClickListener() {
            final int clickLimit = 10;
            final long clickWindowMillis = 1000L;
            int clickCount = 0;
            long lastClickTime = 0L;

            @Override
            public void onClick(View v) {
                long now = SystemClock.uptimeMillis();
                if (now - lastClickTime > clickWindowMillis) {
                    clickCount = 0;
                    lastClickTime = now;
                }
                // Fires only when the count equals ten exactly, so an eleventh tap in the same
                // window does not launch again.
                if (++clickCount == clickLimit) startActivity(new Intent(getContext(), TestModeActivity.class));
            }
        });

        AppUtils.setupTextView(getContext(), view, R.id.oem_contacts_body, false);
        AppUtils.setupTextView(getContext(), view, R.id.learn_more, true);

        view.findViewById(R.id.learn_more).setVisibility(View.VISIBLE);
        view.findViewById(R.id.learn_more_android_tv).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When getArguments() returns null, the title is left as it was.
        if (getArguments() != null) getActivity().setTitle(getArguments().getString("caption"));
    }
}
