/*
 * Holds typed references to the views of the web_page layout, so callers do not look them up one
 * at a time. inflate builds the layout with no parent, treats its root as a LinearLayout and finds
 * each child by id, then hands all eight views to the constructor. getRoot returns that root for
 * the caller to attach to a window or container.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.cloud.tmc.vuid.R;
import com.cloud.tmc.vuid.ui.view.StatusLayout;
import com.tmc.webview.ActionWebView;

public final class WebPageBinding implements ViewBinding{
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final ImageView imageView;
    @NonNull
    public final StatusLayout statusLayout;
    @NonNull
    public final FrameLayout frameLayout;
    @NonNull
    public final LinearLayout contentLayout;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final TextView textView;
    @NonNull
    public final ActionWebView webView;
    /**
     * Stores the given views as they are and does no lookups, so it can also wrap views that were
     * built elsewhere.
     */
    public WebPageBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageView imageView,
            @NonNull StatusLayout statusLayout,
            @NonNull FrameLayout frameLayout,
            @NonNull LinearLayout contentLayout,
            @NonNull ProgressBar progressBar,
            @NonNull TextView textView,
            @NonNull ActionWebView webView
    ){
        this.rootView = rootView;
        this.imageView = imageView;
        this.statusLayout = statusLayout;
        this.frameLayout = frameLayout;
        this.contentLayout = contentLayout;
        this.progressBar = progressBar;
        this.textView = textView;
        this.webView = webView;
    }
    @NonNull
    @Override
    public View getRoot() {
        // Returns the same LinearLayout that was passed in as rootView.
        return rootView;
    }

    @NonNull
    public static WebPageBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and false, layout parameters from the root tag are not applied to any
        // parent, so the caller must add getRoot() itself.
        View root = inflater.inflate(R.layout.web_page, null, false);
        // findViewById returns null for an id the layout lacks, so the NonNull fields hold only if
        // web_page defines every id. A view of the wrong class throws ClassCastException here.
        return new WebPageBinding(
                (LinearLayout) root,
                root.findViewById(R.id.image_view),
                root.findViewById(R.id.status_layout),
                root.findViewById(R.id.frame_layout),
                root.findViewById(R.id.content_layout),
                root.findViewById(R.id.progress_bar),
                root.findViewById(R.id.text_view),
                root.findViewById(R.id.web_view));
    }
}
