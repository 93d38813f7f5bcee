package com.torvibex.tcplugins_ntfs_ro.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvibex.mounter.R;
import com.torvibex.tcplugins_ntfs_ro.utils.AppUtils;

/**
 * A screen of formatted text: the last-updated line, the body (main_text) and a footer.
 */
public abstract class HtmlTextFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_html_text, container, false);
        ((TextView) view.findViewById(R.id.last_updated)).setText(getString(getLastUpdatedResId()));
        ((TextView) view.findViewById(R.id.main_text)).setText(getBodyText());
        ((TextView) view.findViewById(R.id.footer_text)).setText(getFooterText());
        AppUtils.setupTextView(getContext(), view, R.id.footer_text, true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getArguments() != null) getActivity().setTitle(getArguments().getString("caption"));
    }

    protected abstract int getLastUpdatedResId();

    protected abstract CharSequence getBodyText();

    protected abstract CharSequence getFooterText();
}
