/*
 * Builds a two-pane screen in the final onCreateView. Subclasses supply the master, title,
 * optional menu and detail background views, and detail controllers go into a child router over
 * the detail container under one tag. Every change in that router flows through routerListener,
 * which forwards it to MasterDetailLayout, picks the toolbar transition, syncs the bottom
 * navigation and calls onDetailVisibilityChanged. Views, transitions and childRouter are only set
 * in onCreateView, so the methods that use them need the view to exist. The presenter's bottom
 * navigation is watched for layout changes from onCreateView until onDestroyView.
 */
package de.quaneza.mobile.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.ControllerChangeHandler;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler;

import de.quaneza.mobile.R;
import de.quaneza.mobile.support.KeyboardUtils;
import de.quaneza.mobile.navigation.BaseFragment;
import de.quaneza.mobile.navigation.FragmentExtensionsKt;
import de.quaneza.mobile.navigation.FragmentWrapperController;
import de.quaneza.mobile.deeplinks.util.ContextKt;
import de.quaneza.mobile.widget.MasterDetailLayout;
import de.quaneza.ui.toolbar.OttoToolbar;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a master pane plus a child router for the detail. Toolbar title, menu and colours follow
 * whether childRouter.hasRootController() is true. The class also listens for layout changes of the bottom
 * navigation view so its visibility stays in sync.
 */
public abstract class MasterDetailController extends BaseScreenController implements View.OnLayoutChangeListener {

    /**
     * Created in onCreateView over the detail container and null before then. Whether it has a
     * root is the test used throughout for whether a detail is shown.
     */
    protected Router childRouter;
    protected View titleView;

    private static final String DETAIL_CONTROLLER_TAG = "detailController";

    /**
     * Added to childRouter in onCreateView; each callback hands the change to masterDetailLayout
     * before acting on it.
     */
    private ControllerChangeHandler.ControllerChangeListener routerListener = new ControllerChangeHandler.ControllerChangeListener() {
        @Override
        public void onChangeCompleted(@Nullable Controller to, @Nullable Controller from, boolean isPush, @NonNull ViewGroup container, @NonNull ControllerChangeHandler handler) {
            masterDetailLayout.onChangeCompleted(to, from, isPush, container, handler);
            // A FragmentWrapperController gets the short toolbar-only AutoTransition. Any other
            // incoming controller, or none when the last detail was popped, gets the 400 ms
            // ChangeBounds.
            applyTransition(to instanceof FragmentWrapperController ? hideTransition : showTransition);
            syncDetailVisibility();
            onDetailVisibilityChanged(isDetailVisible());
        }

        @Override
        public void onChangeStarted(@Nullable Controller to, @Nullable Controller from, boolean isPush, @NonNull ViewGroup container, @NonNull ControllerChangeHandler handler) {
            masterDetailLayout.onChangeStarted(to, from, isPush, container, handler);
            // to is null when the last detail is popped; the master's own layout is then reapplied
            // later through onDetailVisibilityChanged.
            if (to != null) {
                applyControllerLayout(to);
            }
        }
    };

    private MasterDetailLayout masterDetailLayout;
    private OttoToolbar toolbar;
    private View menuView;
    private Transition showTransition;
    private Transition hideTransition;
    private ViewGroup rootView;

    private void onBackButtonClick(View view) {
        handleBack();
    }

    /**
     * Does nothing when there is no presenter or no navigation view. Navigation stays visible when
     * panes sit side by side or when childRouter.hasRootController() is false.
     */
    private void syncDetailVisibility() {
        BaseMainController mainController = getPresenter();
        if (mainController == null || mainController.getBottomNavigationView() == null) {
            return;
        }
        mainController.setBottomNavigationVisible(masterDetailLayout.isSideBySide() || !childRouter.hasRootController());
    }

    /**
     * Controllers that are not a DetailProvider resume the presenter, while a DetailProvider
     * reports its detail view and pane width through notifyViewChanged. Called with this
     * controller itself whenever no detail is shown, so a subclass that implements DetailProvider
     * feeds its own pane there.
     */
    private void applyControllerLayout(Controller baseScreenController) {
        if (!(baseScreenController instanceof MasterDetailController.DetailProvider)) {
            resumePresenter();
        } else {
            MasterDetailController.DetailProvider detailProvider = (MasterDetailController.DetailProvider) baseScreenController;
            View detailView = detailProvider.getDetailView();
            notifyViewChanged(detailProvider.getPaneWidth(), detailView);
        }
    }

    @Override
    protected void onRestoreViewState(@NonNull View view, @NonNull Bundle savedViewState) {
        super.onRestoreViewState(view, savedViewState);
        // Reapplies toolbar title, menu and colours to match the restored detail state.
        applyShowTransition();
    }

    /**
     * Empties the detail stack, using no change handler.
     */
    protected void clearBackStack() {
        childRouter.setBackstack(new ArrayList<>(), null);
    }

    public void showDetail(Controller detailController) {
        pushDetail(detailController, new FadeChangeHandler(), new FadeChangeHandler());
    }

    /**
     * Looks up the tagged detail and returns null when none is shown. The tagged controller must
     * implement ToolbarOptions, otherwise the cast throws.
     */
    @Nullable
    protected ToolbarOptions getDetailController() {
        return (ToolbarOptions) childRouter.getControllerWithTag(DETAIL_CONTROLLER_TAG);
    }

    /**
     * False while childRouter is null, which is the case before onCreateView.
     */
    protected boolean isDetailVisible() {
        return childRouter != null && childRouter.hasRootController();
    }

    protected boolean isMasterVisible() {
        return masterDetailLayout.isDetailCollapsed();
    }

    protected void applyShowTransition() {
        applyTransition(showTransition);
    }

    /**
     * Needs rootView, toolbar and childRouter, so it can only run after onCreateView. The colours,
     * title and menu of this controller are applied only when childRouter.hasRootController() is false. Otherwise
     * the menu is cleared only when this controller has none or the toolbar still shows it, so a
     * detail's own menu is kept.
     */
    protected void applyTransition(Transition transition) {
        // Starts a delayed transition, so the toolbar changes below are animated with the given
        // transition.
        TransitionManager.beginDelayedTransition(rootView, transition);
        toolbar.setBackButtonVisible(childRouter.hasRootController());
        if (!childRouter.hasRootController()) {
            Context context = rootView.getContext();
            int colorSurface = ContextKt.getThemeColorResId(context, R.attr.colorSurface);
            toolbar.setBackgroundColor(ContextCompat.getColor(context, colorSurface));
            int colorOnSurface = ContextKt.getThemeColorResId(context, R.attr.colorOnSurface);
            toolbar.setForegroundTint(context, colorOnSurface);
            if (ContextKt.isPreferDarkStatusBarIcons(context)) {
                toolbar.setStatusBarDarkIcons();
            } else {
                toolbar.setStatusBarLightIcons();
            }
        }
        if (!childRouter.hasRootController()) {
            toolbar.setMenu(menuView);
            toolbar.setTitle(titleView);
        } else if (menuView == null || menuView == toolbar.getMenu()) {
            toolbar.clearMenu();
        }
    }

    /**
     * Subclasses must call through. When the last detail goes away, this returns the master to its
     * start state and reapplies this controller's own layout.
     */
    @androidx.annotation.CallSuper
    protected void onDetailVisibilityChanged(boolean visible) {
        if (!visible) {
            navigateToStart();
            applyControllerLayout(this);
        }
    }

    /**
     * Pushes on top of the current details, so back returns to the previous one; unlike
     * pushDetail, it sets no target controller.
     */
    public void replaceDetail(Controller detailController, ControllerChangeHandler addTransition, ControllerChangeHandler removeTransition) {
        childRouter.pushController(RouterTransaction.with(detailController).tag(DETAIL_CONTROLLER_TAG).pushChangeHandler(addTransition).popChangeHandler(removeTransition));
    }

    /**
     * Replaces the whole detail stack with this one controller, which targets this master;
     * showDetail calls it with fades in both directions.
     */
    public void pushDetail(Controller detailController, ControllerChangeHandler addTransition, ControllerChangeHandler removeTransition) {
        detailController.setTargetController(this);
        childRouter.setRoot(RouterTransaction.with(detailController).tag(DETAIL_CONTROLLER_TAG).pushChangeHandler(addTransition).popChangeHandler(removeTransition));
    }

    public void showFragmentDetail(BaseFragment fragment) {
        showDetail(FragmentExtensionsKt.wrapFragment(fragment, this));
    }

    @Override
    public boolean handleBack() {
        // Hides the keyboard before any back step.
        KeyboardUtils.hideKeyboard(rootView);
        boolean handled = childRouter.handleBack();
        // With no detail left to pop, a ready presenter reloads data and the back press is
        // consumed. False reaches the activity only when the presenter is not ready.
        if (!handled && isPresenterReady()) {
            reloadData();
            return true;
        }
        return handled;
    }

    /**
     * Coming back to the activity without a detail resets the master to its start state.
     */
    @Override
    protected void onActivityStarted(@NonNull Activity activity) {
        if (!isDetailVisible()) {
            navigateToStart();
        }
    }

    @Override
    public OttoToolbar getToolbar() {
        return toolbar;
    }

    /**
     * Registered on the presenter's bottom navigation, so every layout pass of that view reapplies
     * its visibility rule.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        syncDetailVisibility();
    }

    @NonNull
    protected abstract View createMasterView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container);

    @NonNull
    protected abstract View createTitleView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container);

    /**
     * No menu by default; a null menu is then set on the toolbar while no detail is shown.
     */
    @Nullable
    protected View createMenuView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        return null;
    }

    @NonNull
    protected abstract View createDetailBackgroundView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container);

    @NonNull
    @Override
    protected final View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        View view = inflater.inflate(R.layout.master_controller, container, false);
        masterDetailLayout = view.findViewById(R.id.masterDetailLayout);
        toolbar = view.findViewById(R.id.toolbar);
        rootView = view.findViewById(R.id.root);
        FrameLayout detailContainer = view.findViewById(R.id.detailContainer);
        FrameLayout masterContainer = view.findViewById(R.id.masterContainer);
        FrameLayout detailBackgroundContainer = view.findViewById(R.id.detailBackgroundContainer);

        toolbar.setOnBackButtonClickListener(this::onBackButtonClick);

        // Both transitions must exist before the listener is added below, since its callbacks use
        // them.
        showTransition = new ChangeBounds()
                .setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator())
                .setDuration(400);
        hideTransition = new AutoTransition()
                .addTarget(toolbar)
                .setDuration(150);

        childRouter = getChildRouter(detailContainer);
        // Lets back pop the last detail too, which leaves the child router without a root so the
        // master toolbar and navigation return.
        childRouter.setPopsLastView(true);
        childRouter.addChangeListener(routerListener);

        titleView = createTitleView(inflater, toolbar);
        menuView = createMenuView(inflater, toolbar);
        // After recreation the child router may already hold a restored detail; the master title
        // and menu are then left off the toolbar.
        if (!isDetailVisible()) {
            toolbar.setTitle(titleView);
            toolbar.setMenu(menuView);
        }

        masterContainer.addView(createMasterView(inflater, masterContainer));
        detailBackgroundContainer.addView(createDetailBackgroundView(inflater, masterContainer));
        syncDetailVisibility();
        BaseMainController mainController = getPresenter();
        if (mainController != null) {
            View view1 = mainController.getBottomNavigationView();
            if (view1 != null) {
                // Removed again in onDestroyView.
                view1.addOnLayoutChangeListener(this);
            }
        }
        return view;
    }

    /**
     * Without a detail, this feeds the controller's own layout once the view is ready.
     */
    @Override
    public void onViewReady(@NotNull View view, @NotNull Context context) {
        super.onViewReady(view, context);
        if (!isDetailVisible()) {
            applyControllerLayout(this);
        }
    }

    @Override
    protected void onDestroyView(@NonNull View view) {
        BaseMainController mainController = getPresenter();
        reloadData();
        if (mainController != null) {
            View view1 = mainController.getBottomNavigationView();
            if (view1 != null) {
                // Unregistering keeps the navigation view from calling back into a controller that
                // no longer has a view.
                view1.removeOnLayoutChangeListener(this);
            }
        }
        super.onDestroyView(view);
    }

    /**
     * Implemented by controllers that supply a detail view and a pane width; applyControllerLayout
     * passes both to notifyViewChanged when such a controller comes in.
     */
    public interface DetailProvider {

        View getDetailView();

        int getPaneWidth();
    }
}
