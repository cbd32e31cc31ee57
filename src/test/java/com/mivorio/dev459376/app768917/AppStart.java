/*
 * Finds the launcher activity by parsing the manifest XML, opens it through the list-screen test
 * base, draws its decor view into an ARGB bitmap the size of the window and writes it as a
 * lossless PNG. It then walks the view tree depth-first to print the visible texts.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The start command (README): starts the activity that src/main/AndroidManifest.xml marks MAIN/LAUNCHER, saves
 * its window to target/app-start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ListScreenTestBase {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void start() throws Exception {
        // Relative to the working directory, so the test must run from the module root.
        String launcher = launcherActivity(new File("src/main/AndroidManifest.xml"));
        assertNotNull("no MAIN/LAUNCHER activity in src/main/AndroidManifest.xml", launcher);
        // The host's part (services, the stand-in podcast host) as the list screens' tests run it
        Activity activity = open(Class.forName(launcher).asSubclass(Activity.class));

        View window = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view, so the picture shows the window exactly as measured.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            // Quality 100 is ignored for PNG, which is lossless; compress returns false if the
            // image could not be written.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Started " + launcher + ", window saved to target/app-start.png; texts on screen:");
        printTexts(window);
    }

    /**
     * Returns the first activity that has both the MAIN action and the LAUNCHER category, or null
     * when none has them.
     */
    private static String launcherActivity(File manifest) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for getAttributeNS with the android namespace; without it the android:name
        // attributes would not be found.
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(manifest).getDocumentElement();
        NodeList activities = root.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            if (has(activity, "action", "android.intent.action.MAIN") && has(activity, "category", "android.intent.category.LAUNCHER")) {
                String name = activity.getAttributeNS(ANDROID, "name");
                // A relative name is completed with the manifest package, so ".Main" in package
                // "a.b" becomes "a.b.Main"; a name without a leading dot is returned unchanged.
                return name.startsWith(".") ? root.getAttribute("package") + name : name;
            }
        }
        return null;
    }

    private static boolean has(Element activity, String tag, String name) {
        // getElementsByTagName searches all descendants, so action and category elements nested
        // inside intent-filter elements are found.
        NodeList nodes = activity.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
            if (name.equals(((Element) nodes.item(i)).getAttributeNS(ANDROID, "name")))
                return true;
        return false;
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped together with its whole subtree, so hidden texts are
        // not printed.
        if (!view.isShown())
            return;
        // Texts are printed indented by two spaces, in tree order; empty TextViews print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
