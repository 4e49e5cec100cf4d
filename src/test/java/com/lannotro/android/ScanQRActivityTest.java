/*
 * Tests ScanQRActivity under Robolectric, opening it with the intent that MainActivity's Scan QR
 * button starts. The helpers use reflection to reach into the ZXingScannerView, run its camera
 * thread, and feed it a built preview frame holding a QR code, so decoding needs no real camera.
 * The tests cover releasing and reopening the camera across pause and resume, the permission
 * request, and what happens to scanned links and plain text.
 */
package com.lannotro.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import me.dm7.barcodescanner.core.CameraHandlerThread;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
public class ScanQRActivityTest {
    private ActivityController<ScanQRActivity> controller;

    /** Opens the scanner as MainActivity's Scan QR button does. */
    private ScanQRActivity open(boolean cameraGranted) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registers camera 0 as back-facing with a 90-degree orientation, the rotation that scan()
        // undoes when it places the code.
        ShadowCamera.addCameraInfo(0, info);
        if (cameraGranted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonScanQR).performClick();
        // The intent comes from the button click, so the scanner gets whatever component and
        // extras MainActivity sets.
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(ScanQRActivity.class, intent).setup();
        return controller.get();
    }

    private ZXingScannerView scanner() {
        ViewGroup frame = (ViewGroup) controller.get().findViewById(R.id.content_frame);
        return (ZXingScannerView) frame.getChildAt(frame.getChildCount() - 1);
    }

    /** The camera the scanner runs once its camera thread is done, or null. */
    private Camera camera() {
        CameraHandlerThread thread = ReflectionHelpers.getField(scanner(), "mCameraHandlerThread");
        if (thread != null)
            shadowOf(thread.getLooper()).idle();
        // Idling the scanner's camera thread and then the main looper lets any pending camera
        // start finish before the wrapper field is read.
        shadowOf(Looper.getMainLooper()).idle();
        CameraWrapper wrapper = ReflectionHelpers.getField(scanner(), "mCameraWrapper");
        // A null wrapper means no camera is open, as after a pause.
        return wrapper == null ? null : wrapper.mCamera;
    }

    /** Hands the scanner a camera frame (NV21, 640x480) with a QR code of the text in its framing rectangle. */
    private void scan(String text) throws Exception {
        Camera camera = camera();
        // In portrait the frame is turned a quarter clockwise (480x640) before it is cropped.
        Rect rect = scanner().getFramingRectInPreview(480, 640);
        int size = Math.min(rect.width(), rect.height()) - 20;
        int left = rect.centerY() - size / 2;
        // The code is 20 pixels smaller than the rectangle's short side. A point (X, Y) of the
        // turned 480x640 view lies at (Y, 480 - X) in the raw frame, so a rectangle centred at
        // (240, 320) puts the code's top-left at (320 - size/2, 240 - size/2), the middle of the
        // raw frame.
        int top = 480 - rect.centerX() - size / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // NV21 holds 640x480 luminance bytes followed by half as many chroma bytes: 307200 +
        // 153600 = 460800.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                if (code.get(x, y))
                    frame[(top + y) * 640 + left + x] = 0;
        // The frame goes straight to onPreviewFrame with the scanner's camera, and idling the main
        // looper lets the result handling run.
        scanner().onPreviewFrame(frame, camera);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraRunsWhileShown() {
        open(true);
        Camera camera = camera();
        assertTrue(camera != null && !shadowOf(camera).isReleased());
        // Pausing must release the camera and clear it from the scanner, and resuming must open a
        // new one that is not released.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera());
        controller.resume();
        assertFalse(shadowOf(camera()).isReleased());
    }

    @Test
    public void cameraPermissionIsAskedFor() {
        ScanQRActivity activity = open(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Until the permission is answered, the content frame holds no scanner.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildCount());

        // A grant given through the callback is expected to add the scanner and open a camera.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(camera() != null);

        // A denial on the same request code must show the camera_permission toast and finish the
        // activity.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.camera_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scannedLinkIsOpened() throws Exception {
        ScanQRActivity activity = open(true);
        // A link is expected to leave the scanner through an ACTION_VIEW intent.
        scan("https://example.com/tem?id=5");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/tem?id=5", view.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scannedTextIsShownAndScanningResumes() throws Exception {
        ScanQRActivity activity = open(true);
        scan("TEM-000100");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.title_code), title.getText().toString());
        assertEquals("TEM-000100", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Dismissing the code dialog with its positive button must resume scanning, so the next
        // frame brings a new dialog while the activity stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        scan("TEM-000101");
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, second);
        assertFalse(activity.isFinishing());

        // Leaving the dialog with back must resume scanning as well.
        second.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        scan("TEM-000102");
        assertNotSame(second, ShadowDialog.getLatestDialog());
    }
}
