/*
 * The start command (host set-up, not app code): runs the app in its host, Robolectric, against the stub server.
 * The stub server serves its one-publication settings, so the tab host's first tab is the archive of covers.
 * It launches the launcher activity, lets the app start its screens until the tab host shows its first tab,
 * then prints the texts on the screen and saves a screenshot.
 *   mvn -q -B test -Dtest=Start
 */
package stubs.host;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer.setSinglePublication(true);
        Host.launch();
        boolean shown = Host.runUntil(() -> Host.top() instanceof TabActivity
                && ((TabActivity) Host.top()).getTabHost().getCurrentView() != null, 120000);
        Host.runFor(5000);
        Activity top = Host.top();
        System.out.println(shown ? "Showing " + top.getClass().getSimpleName() + ", tab "
                + ((TabActivity) top).getTabHost().getCurrentTabTag() : "The tab host did not open; showing " + top);
        View root = top.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-screenshot.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
