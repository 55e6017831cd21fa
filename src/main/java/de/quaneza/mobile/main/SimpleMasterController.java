/*
 * Hosts one detail at a time in a single pane. detailRouter is made over the detail container in
 * onCreateView, and showDetail replaces its root with fades and points the detail back at this
 * controller. The toolbar back button calls exitToMain, which pops within the detail router before
 * finishing the activity. The back button is set up again on each showDetail and after view
 * restore.
 */
package de.quaneza.mobile.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler;

import de.quaneza.mobile.R;
import de.quaneza.ui.toolbar.OttoToolbar;

public class SimpleMasterController extends BaseScreenController implements DetailHost {

    protected LinearLayout rootLayout;
    protected Router detailRouter;

    private OttoToolbar toolbar;

    private void onBackButtonClick(View view) {
        exitToMain();
    }

    private void configureToolbar() {
        getToolbar().setBackButtonVisible(true);
        getToolbar().setOnBackButtonClickListener(this::onBackButtonClick);
    }

    @Override
    protected void onRestoreViewState(@NonNull View view, @NonNull Bundle savedViewState) {
        super.onRestoreViewState(view, savedViewState);
        configureToolbar();
    }

    /**
     * Runs only when detailRouter.handleBack() is false. If this activity was the task root, MainActivity
     * is started in a cleared new task so the app does not simply close.
     */
    protected void exitToMain() {
        if (!detailRouter.handleBack()) {
            getActivity().finish();
            if (getActivity().isTaskRoot()) {
                getActivity().startActivity(new Intent(getActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    /**
     * Needs onCreateView to have run, because detailRouter and the toolbar are only set there; any
     * earlier detail is replaced rather than stacked.
     */
    @Override
    public void showDetail(Controller detailController) {
        configureToolbar();
        detailController.setTargetController(this);
        detailRouter.setRoot(RouterTransaction.with(detailController).pushChangeHandler(new FadeChangeHandler()).popChangeHandler(new FadeChangeHandler()));
    }

    @Override
    public OttoToolbar getToolbar() {
        return toolbar;
    }

    @NonNull
    @Override
    protected View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        View view = inflater.inflate(R.layout.simple_master_controller, container, false);
        rootLayout = view.findViewById(R.id.simpleRoot);
        toolbar = view.findViewById(R.id.toolbar);
        FrameLayout detailContainer = view.findViewById(R.id.detailContainer);
        detailRouter = getChildRouter(detailContainer);
        return view;
    }

    @Override
    protected String getRouteName() {
        return null;
    }

    @Override
    public void setupViews() {
    }
}
