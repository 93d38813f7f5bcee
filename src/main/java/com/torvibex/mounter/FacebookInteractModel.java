/*
 * Publishes an Open Graph story through the Facebook SDK on behalf of registered observers.
 * createPost starts InternalTask, whose background step opens a session with the first observer's
 * activity. The session callback then either asks for publish permission or sends a batch that
 * posts an object and an action referring to it. Outcomes come back through notifySucceeded and
 * notifyFailed, which act only while mIsWorking is true, so one post reports at most one outcome;
 * both then close mSession and send an analytics event. stopCreatePost clears mIsWorking without
 * notifying anyone.
 */
package com.torvibex.mounter;

import android.app.Activity;
import android.database.Observable;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.List;

public class FacebookInteractModel {
    private static final String DEBUG_TAG = "FacebookInteractModel";

    /**
     * Callbacks for a post's lifecycle; GetCurrent supplies the activity the SDK uses for session
     * and permission requests.
     */
    public interface Observer {
        public void onInteractStarted(FacebookInteractModel model);
        public void onInteractSucceeded(FacebookInteractModel model);
        public void onInteractFailed(FacebookInteractModel model);
		public Activity GetCurrent();
    }

	private class InternalTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Returns null unless the newly built session is in a created state, with or without a
		 * cached token. Only then is it made active and opened for reading, with callback
		 * receiving its later state changes.
		 */
		private Session openActiveSession(Session.StatusCallback callback) {
			Session.OpenRequest openRequest = new Session.OpenRequest(mObservable.GetCurrent()).setCallback(callback);
			Session session = new Session.Builder(mObservable.GetCurrent()).build();
			
			if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || SessionState.CREATED.equals(session.getState())) {
				Session.setActiveSession(session);
				session.openForRead(openRequest);
				return session;
			}

			return null;
		}
		
		@Override
		protected Boolean doInBackground(Void... voids) {
			// A null session here makes the result false, which onPostExecute reports as a
			// failure; otherwise the outcome arrives only through this callback.
			Session session = openActiveSession(new Session.StatusCallback() {
				@Override
				public void call(final Session session, SessionState state, final Exception exception) {
					if (exception != null)
						Log.d(DEBUG_TAG, exception.getMessage());
					
					Log.d(DEBUG_TAG, "Session State: " + session.getState());
					// Both open states lead here, so a callback after a permission update posts
					// just like one after the first open.
					if (session.getState() == SessionState.OPENED || session.getState() == SessionState.OPENED_TOKEN_UPDATED) {
						// A post stopped while the session was opening sends nothing and closes it.
						if (isCancelled()) {
							session.closeAndClearTokenInformation();
							return;
						}
						mSession = session;
						// Check for publish permissions
						if (!session.isPermissionGranted("publish_actions")) {					
							
							// Without publish permission this branch sends nothing; the batch goes
							// out only on a callback call where the permission is already granted.
							List<String> publishPermission = Arrays.asList("publish_actions");
							Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mObservable.GetCurrent(), publishPermission);
							// The permission request skips single sign-on.
							newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
							session.requestNewPublishPermissions(newPermissionsRequest);
						}
						else {
							// Create RequestBatch
							RequestBatch requestBatch = new RequestBatch();
							
							// Create Object
							OpenGraphObject mount = OpenGraphObject.Factory.createForPost("paragon_software:external_drive");
							
							String image_url = "https://lh6.ggpht.com/XQpVkPmL3Eehx3wp-RZeRk8Y_wYGv6Wt78vUinWsZIvQeRrVGfpladzjvq_FmfPME18";
							
							mount.setImageUrls(Arrays.asList(image_url));
							mount.setTitle("Paragon NTFS & HFS+");
							mount.setUrl("https://play.google.com/store/apps/details?id=com.torvibex.mounter");
							
							Request.Callback objectCallback = new Request.Callback() {
								@Override
								public void onCompleted(Response response) {
									Log.d("Response", "" + response);
									
									FacebookRequestError facebookRequestError = response.getError();
									
									if (null != facebookRequestError) {
										Log.d(DEBUG_TAG, facebookRequestError.getErrorMessage());
										// A failed object post reports failure at once; because
										// that clears mIsWorking, the action callback's later
										// notice is ignored.
										mObservable.notifyFailed();
									}
								}
							};
							
							// Create object request
							Request objectRequest = Request.newPostOpenGraphObjectRequest(session, mount, objectCallback);
							// The action below refers to this name, so the object request must
							// keep it and be added to the batch before the action.
							objectRequest.setBatchEntryName("objectCreate");
							requestBatch.add(objectRequest);
							
							OpenGraphAction mountAction = OpenGraphAction.Factory.createForPost("paragon_software:mount");
							// The batch fills this property with the id returned by the
							// objectCreate entry, so the action points at the object created in
							// the same batch.
							mountAction.setProperty("external_drive", "{result=objectCreate:$.id}");
							mountAction.setExplicitlyShared(true);

							Request.Callback actionCallback = new Request.Callback() {
								@Override
								public void onCompleted(Response response) {
									FacebookRequestError facebookRequestError = response.getError();
									
									if (null != facebookRequestError) {
										Log.d(DEBUG_TAG, facebookRequestError.getErrorMessage());
										mObservable.notifyFailed();
									}
									else {
										// Success is reported only from the action's callback, as
										// the action is the last request in the batch.
										mObservable.notifySucceeded();
									}
								}
							};
				
							// Create action request for the mount verb
							Request actionRequest = Request.newPostOpenGraphActionRequest(session, mountAction, actionCallback);
							requestBatch.add(actionRequest);
							// Execute RequestBatch
							requestBatch.executeAsync();
						}
					}
					else {
						Log.d(DEBUG_TAG, "Session not opened");
						
						// Only a failed login reports failure; other closed states, such as the
						// close done by stopFacebookSession, notify nobody.
						if (session.getState() == SessionState.CLOSED_LOGIN_FAILED)
							mObservable.notifyFailed();
					}
				}
			});

			// True means only that opening began; it does not say the post will succeed.
			return session != null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute is not called on a cancelled task, so a stopped post does not report
			// failure here.
			if (!result)
				mObservable.notifyFailed();
		}
	}

	/**
	 * Wraps the platform Observable's observer list, adds the analytics tracker, and reads and
	 * clears the model's mIsWorking flag.
	 */
	private class FacebookInteractObservable extends Observable<Observer> {
		Tracker tracker;
		
		public FacebookInteractObservable() {
			super();
			tracker = GoogleAnalytics.getInstance(App.getAppContext()).newTracker(R.xml.app_tracker);
		}
		
        public void notifyStarted() {
            for (Observer observer : mObservers) 
                observer.onInteractStarted(FacebookInteractModel.this);
        }

        public void notifySucceeded() {
        	// The flag makes the first success or failure notice win; later notices, or ones
        	// arriving after stopCreatePost, do nothing.
        	if (mIsWorking) {
	        	mIsWorking = false;
	        	
	            for (Observer observer : mObservers) 
	                observer.onInteractSucceeded(FacebookInteractModel.this);
	            
	            stopFacebookSession();
	            
	            tracker.send(new HitBuilders.EventBuilder()
	                .setCategory("Donate")
	                .setAction("User created story on Facebook timeline")
	                .build());
        	}
        }

        public void notifyFailed() {
        	if (mIsWorking) {
	        	mIsWorking = false;
	        	
	            for (Observer observer : mObservers) 
	                observer.onInteractFailed(FacebookInteractModel.this);
	            
	            stopFacebookSession();
	            
	            tracker.send(new HitBuilders.EventBuilder()
	                .setCategory("Donate")
	                .setAction("Error on trying to create story on Facebook timeline")
	                .build());
        	}
        }
        
        public Activity GetCurrent(){
        	// Uses the activity of the first registered observer, or null when none is registered.
        	return mObservers.isEmpty() ? null : mObservers.get(0).GetCurrent();
        }
    }

    private final FacebookInteractObservable mObservable = new FacebookInteractObservable();

    private InternalTask mFacebookInteractTask;
    /**
     * True from createPost until the first outcome notice or stopCreatePost; it blocks a second
     * post while one runs.
     */
    private boolean mIsWorking;
    /**
     * Set only when the session reaches an open state, so stopFacebookSession has nothing to close
     * before that.
     */
    Session mSession = null;
    
	public FacebookInteractModel() {
		Log.i(DEBUG_TAG, "new Instance");
	}
	
    public void createPost() {
        if (!mIsWorking) {
        	// Observers hear onInteractStarted before the flag is set; a createPost made while a
        	// post runs is ignored and notifies nobody.
        	mObservable.notifyStarted();

        	mIsWorking = true;
        	mFacebookInteractTask = new InternalTask();
        	mFacebookInteractTask.execute();
        }
    }

    public void stopCreatePost() {
        if (mIsWorking) {
        	// Observers are not notified here. Callbacks from requests already sent are ignored,
        	// because mIsWorking is now false; a session that opens later is closed unused.
        	mFacebookInteractTask.cancel(true);
        	mIsWorking = false;
        	
        	stopFacebookSession();
        }
    }

    public void registerObserver(Observer observer) {
        // The platform Observable throws if the observer is null or already registered.
        mObservable.registerObserver(observer);
        // An observer that registers mid-post is told at once that a post is running.
        if (mIsWorking)
            observer.onInteractStarted(this);
    }

    public void unregisterObserver(Observer observer) {
        mObservable.unregisterObserver(observer);
    }
    
    private void stopFacebookSession() {
        if (mSession != null)
        {
            Log.d(DEBUG_TAG, "Close Facebook session");
        	mSession.closeAndClearTokenInformation();
        }
    }
}
