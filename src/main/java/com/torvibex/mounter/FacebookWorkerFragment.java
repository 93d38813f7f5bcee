/*
 * Keeps one FacebookInteractModel in a fragment retained across configuration changes, so a
 * running post survives activity recreation.
 */
package com.torvibex.mounter;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class FacebookWorkerFragment extends Fragment {
    
    private final FacebookInteractModel mFacebookModel = new FacebookInteractModel();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
    
    public FacebookInteractModel getModel() {
        return mFacebookModel;
    }
}
