package com.velberia.buno;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velberia.buno.UI.Activity.LoginActivity;
import com.velberia.buno.UI.Activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, and does the host's part only: launches the launcher,
 * types the account given with -Demail, -Dpassword (and -Dname to sign up), presses the button,
 * prints what the screen that opens shows and saves it to target/start.png. Run it with
 * mvn -B test -Dtest=StartApp -Demail=... -Dpassword=... [-Dname=...]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("name", "");
        final LoginActivity login = login(name, System.getProperty("email", ""), System.getProperty("password", ""));
        login.findViewById(name.isEmpty() ? R.id.login_button : R.id.signup_button).performClick();
        waitFor("the sign-in answer", () -> login.isFinishing() || lastToast() != null);

        Activity shown = login;
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next != null) {
            grantPermissions();
            shown = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            final MainActivity main = (MainActivity) shown;
            waitFor("the notes", () -> main.getListOfNotesFragment() != null && main.getListOfNotesFragment().getView() != null);
        }
        // Lets the screen's timed work (animations, the sync bar) run as time passes on a device.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        System.out.println("Shows: " + texts(shown.getWindow().getDecorView()));
        System.out.println("Toast: " + lastToast());

        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/start.png");
    }
}
