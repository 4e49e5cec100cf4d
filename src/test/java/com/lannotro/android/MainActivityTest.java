/*
 * Drives MainActivity under Robolectric against a loopback stamp service that is started fresh for
 * each test. The tests check the serial range fields, the activation dialog and its toasts, the
 * Scan QR and Close buttons, and the back key. setUp points KSoapHandle at the server's chosen
 * port and builds the activity with account, customer and company extras, and tearDown stops the
 * server.
 */
package com.lannotro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.StampService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer service;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a new server per test keeps a range
        // activated in one test from being refused in another.
        service = StampService.start(0);
        KSoapHandle.serviceUrl = "http://localhost:" + service.getAddress().getPort() + "/StampService";
        // Running AsyncTask work inline keeps the request and its result on the test thread, so
        // idling the main looper is enough to see the outcome.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("OBJECT_ACCOUNT_ID", 7)
                .putExtra("OBJECT_CUSTOMER_ID", 9)
                .putExtra("OBJECT_COMPANY_NAME", "Công ty A");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        service.stop(0);
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    /** Types into a field and leaves it for the next one, as a user does. */
    private void enter(int id, String text, int next) {
        field(id).requestFocus();
        field(id).setText(text);
        // Focus leaves the field after the text is set, so whatever the activity does when a field
        // loses focus sees the new value.
        field(next).requestFocus();
    }

    private AlertDialog clickActivate() {
        activity.findViewById(R.id.buttonActive).performClick();
        // Idling runs the posted work, so the dialog the click shows exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the positive button lets any request and toast it triggers finish before
        // the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launchShowsCompanyNameAndEmptyRange() {
        assertEquals("Công ty A", ((TextView) activity.findViewById(R.id.textViewCompanyName)).getText().toString());
        assertEquals("", field(R.id.editTextFromSerial).getText().toString());
        assertEquals("", field(R.id.editTextToSerial).getText().toString());
        assertEquals("", field(R.id.editTextCount).getText().toString());
    }

    @Test
    public void rangeFieldsStayInStep() {
        enter(R.id.editTextFromSerial, "100", R.id.editTextToSerial);
        enter(R.id.editTextToSerial, "104", R.id.editTextCount);
        // The count is inclusive: from 100 to 104 gives 104 - 100 + 1 = 5.
        assertEquals("5", field(R.id.editTextCount).getText().toString());

        enter(R.id.editTextToSerial, "", R.id.editTextCount);
        assertEquals("", field(R.id.editTextCount).getText().toString());
        enter(R.id.editTextCount, "3", R.id.editTextFromSerial);
        // With the start still 100, a count of 3 gives an end of 100 + 3 - 1 = 102.
        assertEquals("102", field(R.id.editTextToSerial).getText().toString());

        enter(R.id.editTextFromSerial, "", R.id.editTextToSerial);
        // Clearing the start empties both fields that depend on it.
        assertEquals("", field(R.id.editTextToSerial).getText().toString());
        assertEquals("", field(R.id.editTextCount).getText().toString());

        // Beyond the int range: no range is left to activate.
        enter(R.id.editTextFromSerial, "100", R.id.editTextToSerial);
        enter(R.id.editTextToSerial, "9999999999", R.id.editTextCount);
        enter(R.id.editTextCount, "9999999999", R.id.editTextFromSerial);
        // 9999999999 exceeds Integer.MAX_VALUE (2147483647), and once the start holds it the end
        // and count are both expected to be emptied.
        enter(R.id.editTextFromSerial, "9999999999", R.id.editTextToSerial);
        assertEquals("", field(R.id.editTextToSerial).getText().toString());
        assertEquals("", field(R.id.editTextCount).getText().toString());
    }

    @Test
    public void activateSendsRangeAndToastsTheAnswer() {
        enter(R.id.editTextFromSerial, "100", R.id.editTextCount);
        // Here the end comes from the count: a start of 100 and a count of 5 give 104, which the
        // question must show.
        enter(R.id.editTextCount, "5", R.id.editTextToSerial);
        AlertDialog dialog = clickActivate();
        assertEquals("Bạn có muốn kích hoạt từ số serial 100 đến số serial 104 ?", message(dialog));
        confirm(dialog);
        assertEquals(activity.getString(R.string.active_success), ShadowToast.getTextOfLatestToast());

        // The same range again overlaps the one just activated, so the service refuses it with a
        // message naming serial 100, the first overlapping serial, and the toast must carry that
        // text rather than the success string.
        confirm(clickActivate());
        String refusal = ShadowToast.getTextOfLatestToast();
        assertNotEquals(activity.getString(R.string.active_success), refusal);
        assertTrue(refusal, refusal.contains("100"));
    }

    @Test
    public void activateAsksForOneSerialWithoutEnd() {
        enter(R.id.editTextFromSerial, "100", R.id.editTextCount);
        field(R.id.editTextCount).setText("1"); // still focused when Activate is tapped
        assertEquals("Bạn có muốn kích hoạt từ số serial 100 ?", message(clickActivate()));
    }

    @Test
    public void activateWithoutRangeOnlyInforms() {
        AlertDialog dialog = clickActivate();
        assertEquals("Bạn chưa nhập số serial hoặc số serial bị sai.", message(dialog));
        confirm(dialog);
        // With no range the dialog only informs, so confirming it must show no toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void activateWithoutConnectionToastsAndSendsNothing() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes InternetDetector report no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        enter(R.id.editTextFromSerial, "100", R.id.editTextCount);
        enter(R.id.editTextCount, "5", R.id.editTextToSerial);
        confirm(clickActivate());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.interRequired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answerThatIsNotTheJsonToastsFailure() {
        // processResult is fed text that is not the expected JSON directly, with no request made.
        activity.processResult("<html>error</html>");
        assertEquals(activity.getString(R.string.active_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanQrStartsScanner() {
        activity.findViewById(R.id.buttonScanQR).performClick();
        assertEquals(ScanQRActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeEndsTheProcess() {
        SecurityManager old = System.getSecurityManager();
        int[] status = {-1};
        // System.exit is caught by a security manager that records the status and throws, so the
        // test JVM keeps running; the empty checkPermission lets every other check pass, including
        // putting the old manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            activity.findViewById(R.id.buttonClose).performClick();
        } catch (SecurityException expected) {
        } finally {
            // The previous manager is restored even if the click throws something other than the
            // expected exception.
            System.setSecurityManager(old);
        }
        // Closing must exit with status 1, move the task to the back and kill this process.
        assertEquals(1, status[0]);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void backTwiceLeaves() {
        // The first back press only shows a hint toast, and a second press right after it finishes
        // the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
