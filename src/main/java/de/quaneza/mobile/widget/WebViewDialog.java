/*
 * Shows a web page inside an alert dialog that has an OK button. The URL travels in the arguments
 * bundle under the "url" key, and the Bundle constructor reads it back from there. A progress view
 * laid over the page is hidden once the page finishes loading.
 */
package de.quaneza.mobile.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.quaneza.mobile.R;
import de.quaneza.mobile.support.AlertDialogBuilder;
import de.quaneza.mobile.support.BundleBuilder;
import de.quaneza.mobile.support.DialogController;

public class WebViewDialog extends DialogController {

    private static final String URL_KEY = "url";
    private final String url;

    public WebViewDialog(@NonNull String url) {
        // Wraps the URL in a bundle and delegates, so the url field is set only from the
        // arguments.
        this(new BundleBuilder(new Bundle()).putString(URL_KEY, url).getBundle());
    }

    @Override
    protected Dialog createDialog(@NonNull LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.webview_dialog_controller, null, false);
        WebView webView = view.findViewById(R.id.webView);

        final FrameLayout progressView = view.findViewById(R.id.progressBar);
        webView.loadUrl(url);
        // Once the page finishes, GONE removes the progress view from layout entirely rather than
        // just hiding it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressView.setVisibility(View.GONE);
            }
        });

        return new AlertDialogBuilder(getActivity())
            .setView(view)
            .setPositiveButton(R.string.App_OK, null)
            .create();
    }

    public WebViewDialog(@Nullable Bundle args) {
        super(args);
        url = args.getString(URL_KEY);
    }
}
