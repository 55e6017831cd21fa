/*
 * Shows a loading screen that fetches the user's profiles when attached or when retry is pressed,
 * and hands the first profile to the hosting activity through ProfileListener. A
 * NoProfilesException, or an activity that is not a listener, leads to the signup-incomplete
 * message; any other error shows the fetch error with its retry button. The login and close
 * buttons both log out and finish the activity, and login first opens the website login page.
 * Every fetch subscription goes into a CompositeDisposable that is disposed when the view is
 * destroyed.
 */
package de.quaneza.mobile.login2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.bluelinelabs.conductor.Controller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.quaneza.mobile.R;
import de.quaneza.mobile.data.profile.Profile;
import de.quaneza.mobile.data.profile.ProfileRepository;
import de.quaneza.mobile.data.util.DebugLog;
import de.quaneza.mobile.di.ServiceLocator2;
import de.quaneza.mobile.support.Navigator;

import java.util.List;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class FetchProfileController extends Controller implements View.OnClickListener {

  private ProgressBar progressBar;
  private LinearLayout fetchErrorMessage;
  private LinearLayout signupIncompleteMessage;

  private CompositeDisposable disposables;
  private ProfileRepository profileRepository;

  @NonNull
  @Override
  protected View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
    // Created here rather than in the constructor because a disposed CompositeDisposable disposes
    // anything added to it later, so a recreated view needs a fresh one for its fetches to run.
    profileRepository = ServiceLocator2.provideProfileInteractor();
    disposables = new CompositeDisposable();

    View view = inflater.inflate(R.layout.fetch_profile_controller, container, false);

    progressBar = view.findViewById(R.id.progressBar);
    fetchErrorMessage = view.findViewById(R.id.fetchProfileErrorMessage);
    signupIncompleteMessage = view.findViewById(R.id.signupIncompleteMessage);
    View retryButton = view.findViewById(R.id.retryButton);
    Button loginButton = view.findViewById(R.id.signupIncompleteButton);
    View closeButton = view.findViewById(R.id.closeButton);

    // Retry goes through onClick, which simply runs loadProfile again.
    retryButton.setOnClickListener(this);
    loginButton.setOnClickListener(this::onLoginClicked);
    closeButton.setOnClickListener(this::onCloseClicked);

    return view;
  }

  @Override
  protected void onAttach(@NonNull View view) {
    loadProfile();
  }

  @Override
  protected void onDestroyView(@NonNull View view) {
    disposables.dispose();
  }

  @Override
  public void onClick(View v) {
    loadProfile();
  }

  /**
   * Resets the screen to the loading state before each fetch, so a retry hides whichever message
   * the previous attempt showed.
   */
  private void loadProfile() {
    progressBar.setVisibility(View.VISIBLE);
    fetchErrorMessage.setVisibility(View.GONE);
    signupIncompleteMessage.setVisibility(View.GONE);
    Disposable disposable = profileRepository.getProfiles(true)
      .subscribe(this::onProfileLoaded, this::onProfileError)
    ;
    disposables.add(disposable);
  }

  /**
   * Expects a non-empty list; only the first profile is passed on. When the activity cannot take
   * it, a NoProfilesException is recorded in Crashlytics and the screen ends up as for a missing
   * profile.
   */
  private void onProfileLoaded(List<Profile> profiles) throws Exception {
    if (getActivity() != null && getActivity() instanceof ProfileListener) {
      ProfileListener listener = (ProfileListener) getActivity();
      listener.onProfile(profiles.get(0));
    } else {
      FirebaseCrashlytics.getInstance().recordException(new ProfileRepository.NoProfilesException());
      showSignupIncomplete();
    }
  }

  /**
   * A NoProfilesException means the account has no profile yet, which sends the user to finish
   * signup on the website; every other failure can be retried.
   */
  private void onProfileError(Throwable error) throws Exception {
    DebugLog.logException(error);
    if (error instanceof ProfileRepository.NoProfilesException) {
      showSignupIncomplete();
    } else {
      progressBar.setVisibility(View.GONE);
      fetchErrorMessage.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Logs out before leaving, then opens the login page (https plus the path from the string
   * resource) and finishes the activity; without an attached activity only the logout happens.
   */
  private void onLoginClicked(View v) {
    ServiceLocator2.getAuthManager().logout();
    if (getActivity() != null && getApplicationContext() != null) {
      String url = "https://" + getActivity().getApplicationContext().getString(R.string.website_login_path);
      Navigator.openBrowser(getActivity(), url);
      getActivity().finish();
    }
  }

  private void onCloseClicked(View v) {
    ServiceLocator2.getAuthManager().logout();
    getActivity().finish();
  }

  private void showSignupIncomplete() {
    progressBar.setVisibility(View.GONE);
    signupIncompleteMessage.setVisibility(View.VISIBLE);
  }

  /**
   * Implemented by the hosting activity to take over once a profile has been loaded.
   */
  public interface ProfileListener {
    void onProfile(Profile profile);
  }

}
