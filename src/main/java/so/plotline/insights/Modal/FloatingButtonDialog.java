package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

/**
 * Page-capture button for test users, one per activity. It never takes window focus, so the screen
 * under it keeps working. Cancel ends page capture for this user.
 */
public class FloatingButtonDialog extends Dialog {
    public static FloatingButtonDialog instance;
    public Activity activity;
    public View captureButton;
    public View cancelButton;

    public FloatingButtonDialog(Activity activity) {
        super(activity, R.style.plotline_dialog_transparent);
        this.activity = activity;
        setContentView(R.layout.plotline_floating_button_layout);
        Window window = getWindow();
        // NOT_FOCUSABLE leaves focus and the keyboard with the activity. NOT_TOUCH_MODAL passes
        // touches outside the button to the screen behind.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // No dimming of the screen behind.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.BOTTOM | Gravity.END);
        captureButton = findViewById(R.id.plotlinefloatingbutton_capture_button);
        cancelButton = findViewById(R.id.plotlinefloatingbutton_cancel_button);
        cancelButton.setOnClickListener(v -> {
            // The server is told first, then the local flag is cleared, then the dialog closes.
            ApiRequests.removePageCaptureUser();
            Plotline.getInstance().setIsTestUser(false);
            dismiss();
        });
    }

    /**
     * A user with a test-user token; page-capture users have none.
     */
    public static boolean isTestUser() {
        return !Plotline.getInstance().getTestUserToken().isEmpty();
    }

    public static FloatingButtonDialog getInstance(Activity activity) {
        // Only one dialog is held at a time. Moving to another activity, or back to an earlier
        // one, builds a new dialog for it.
        if (instance == null || instance.activity != activity) {
            instance = new FloatingButtonDialog(activity);
        }
        return instance;
    }

    /**
     * Capture only: the token user keeps capture mode, so no cancel.
     */
    public void showTestUserLayout() {
        // Only the cancel button's visibility differs between the two layouts.
        cancelButton.setVisibility(View.GONE);
    }

    public void showDefaultLayout() {
        cancelButton.setVisibility(View.VISIBLE);
    }
}
