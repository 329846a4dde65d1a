// Stand-in for the device: launches MainActivity in Robolectric (the app's host here) against
// ApiStandIn and prints what the screen shows. It is the README's start command, run through
// surefire: mvn -q test -Dtest=AppHost [-Dby9wingbot.login=user:password]
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.yg.by9wingbot.MainActivity;
import com.yg.by9wingbot.R;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        ApiStandIn standIn = ApiStandIn.start(0, Paths.get(System.getProperty("by9wingbot.data", "stubs/server/data")));
        String base = "http://127.0.0.1:" + standIn.port();
        System.setProperty("by9wingbot.apiUrl", base + "/api");
        System.setProperty("by9wingbot.updateBaseUrl", base);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            print("login screen", activity.findViewById(android.R.id.content));
            String[] login = System.getProperty("by9wingbot.login", "").split(":", 2);
            if (login.length < 2) {
                return;
            }
            ((EditText) activity.findViewById(R.id.etUsername)).setText(login[0]);
            ((EditText) activity.findViewById(R.id.etPassword)).setText(login[1]);
            activity.findViewById(R.id.btnSubmit).performClick();
            // Waits for the sign-in's answer and, after a sign-in, for the version check's dialog
            for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null
                    && activity.findViewById(R.id.tvStatusAlert).getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            print("login screen", activity.findViewById(android.R.id.content));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null) {
                print("dialog", dialog.findViewById(android.R.id.content));
            }
        } finally {
            standIn.stop();
        }
    }

    private static void print(String title, View root) {
        System.out.println("== " + title);
        printTree(root);
    }

    private static void printTree(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            boolean password = (edit.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
            System.out.println(name + ": [" + edit.getHint() + "] " + (password ? edit.getText().toString().replaceAll(".", "•") : edit.getText()));
        } else if (view instanceof TextView) {
            System.out.println(name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            System.out.println(name + ": (image)");
        } else if (view instanceof ProgressBar) {
            System.out.println(name + ": (progress)");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTree(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
