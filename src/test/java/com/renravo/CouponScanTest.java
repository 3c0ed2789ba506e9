/*
 * Checks the scanner screen's own controls with a logged-in session made directly, skipping login
 * and passcode. open prepares the fake device and session before building CouponScan. The camera
 * helpers read the ZXing view's private camera and wait for it, since it opens asynchronously.
 * Tests cover the dashboard link, the flash toggle, the camera-error timeout, logout from three
 * places and switching cameras.
 */
package com.renravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CouponScanTest {

    private CouponScan open() {
        // device comes first so the scanner finds camera infos to open.
        AppDriver.device();
        AppDriver.loggedIn();
        return Robolectric.buildActivity(CouponScan.class).setup().get();
    }

    private static ZXingScannerView scanner(CouponScan scan) {
        // Child 0 of content_frame is the scanner view; child 1, used in the flash test, is the
        // toggle holding its button and label.
        return (ZXingScannerView) ((ViewGroup) scan.findViewById(R.id.content_frame)).getChildAt(0);
    }

    private static Camera camera(CouponScan scan) {
        AppDriver.waitFor(() -> ReflectionHelpers.getField(scanner(scan), "mCamera") != null);
        return ReflectionHelpers.getField(scanner(scan), "mCamera");
    }

    @Test
    public void settingsIconOpensDashboard() {
        CouponScan scan = open();
        scan.findViewById(R.id.scansetting).performClick();
        WebViews web = AppDriver.next(scan, WebViews.class);
        assertEquals("https://dashboard.example//hashon?token=token-1",
                shadowOf(web.webView).getLastLoadedUrl());
        web.findViewById(R.id.backimage).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void flashToggleLabelAndScannerFollow() {
        CouponScan scan = open();
        // The shadow camera lists off and torch as supported before the toggle is pressed.
        shadowOf(camera(scan).getParameters()).setSupportedFlashModes("off", "torch");
        ViewGroup toggle = (ViewGroup) ((ViewGroup) scan.findViewById(R.id.content_frame)).getChildAt(1);
        TextView label = (TextView) toggle.getChildAt(1);
        // Each press flips both the label text and the scanner's flash, starting from Off.
        toggle.getChildAt(0).performClick();
        assertEquals("On", label.getText().toString());
        assertTrue(scanner(scan).getFlash());
        toggle.getChildAt(0).performClick();
        assertEquals("Off", label.getText().toString());
        assertFalse(scanner(scan).getFlash());
    }

    @Test
    public void cameraErrorShowsAfterFifteenSecondsAndCloses() {
        CouponScan scan = open();
        Camera camera = camera(scan);
        AppDriver.waitFor(() -> scan.runnable != null);
        // Advances the main looper's clock by 15 seconds, running the delayed runnable that shows
        // cancelCam and stops the preview.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNotNull(scan.cancelCam);
        assertTrue(scan.cancelCam.isShown());
        assertFalse(shadowOf(camera).isPreviewing());
        // Pressing cancelCam hides it and starts the preview again.
        scan.cancelCam.performClick();
        assertFalse(scan.cancelCam.isShown());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void logoutIconsOnScannerAndPopupsEndTheSession() {
        CouponScan scan = open();
        scan.findViewById(R.id.btnleft).performClick();
        // Read between the two clicks: out_log is set after btnleft, louser_out after
        // feedback_btn.
        ImageView fromEntry = scan.out_log;
        scan.findViewById(R.id.feedback_btn).performClick();
        for (ImageView icon : new ImageView[] {(ImageView) scan.findViewById(R.id.user_outlog), scan.louser_out, fromEntry}) {
            // Each pass restores a full session and passcode, since the previous icon cleared
            // both.
            AppDriver.loggedIn();
            AppDriver.session().createPasscode("1357");
            icon.performClick();
            Intent login = shadowOf(scan).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // The login intent clears the task, so nothing behind it stays reachable with Back.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
            assertNull(AppDriver.session().getKeyToken());
            assertNull(AppDriver.session().getPasscode());
        }
    }

    @Test
    public void cameraSelectionRestartsTheChosenCamera() {
        CouponScan scan = open();
        Camera first = camera(scan);
        scan.onCameraSelected(1);
        // Waits for a different camera object, not merely a non-null one, then checks that id 1
        // was the last opened.
        AppDriver.waitFor(() -> ReflectionHelpers.getField(scanner(scan), "mCamera") != first);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
