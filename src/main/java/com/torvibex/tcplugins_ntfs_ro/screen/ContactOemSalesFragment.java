/*
 * Reuses AboutFragment unchanged. Its factory differs only in the type it creates and stores the
 * caption under the same "caption" key.
 */
package com.torvibex.tcplugins_ntfs_ro.screen;

import android.os.Bundle;

public class ContactOemSalesFragment extends AboutFragment {

    public static ContactOemSalesFragment newContactOemSalesInstance(String caption) {
        final ContactOemSalesFragment fragment = new ContactOemSalesFragment();
        Bundle args = new Bundle();
        args.putString("caption", caption);
        fragment.setArguments(args);
        return fragment;
    }
}
