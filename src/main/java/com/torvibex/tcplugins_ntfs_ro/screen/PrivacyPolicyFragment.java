/*
 * Supplies HtmlTextFragment with privacy-policy content through three overridden hooks: a
 * last-updated string resource, the policy body, and an invitation to the online policy. The body
 * and the invitation are both parsed from HTML string resources.
 */
package com.torvibex.tcplugins_ntfs_ro.screen;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvibex.mounter.R;
import com.torvibex.tcplugins_ntfs_ro.utils.AppUtils;

public class PrivacyPolicyFragment extends HtmlTextFragment {

    public static PrivacyPolicyFragment newPrivacyPolicyInstance(String caption) {
        final PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
        Bundle args = new Bundle();
        args.putString("caption", caption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the view first, so main_text is looked up in whatever layout it
        // inflated before AppUtils sets it up.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        AppUtils.setupTextView(getContext(), view, R.id.main_text, true);
        return view;
    }

    @Override
    protected int getLastUpdatedResId() {
        return R.string.last_updated_privacy_policy;
    }

    @Override
    protected CharSequence getBodyText() {
        // The app name is formatted into the policy string before HTML parsing, so any markup in
        // the name is parsed too.
        return Html.fromHtml(getString(R.string.privacy_policy_text, getString(R.string.app_name)));
    }

    @Override
    protected CharSequence getFooterText() {
        return Html.fromHtml(getString(R.string.online_privacy_policy_invitation));
    }
}
