/*
 * Runs the scanner against the stub coupon server after a full login and passcode entry. Helpers
 * feed codes in as decoded barcodes, wait on reservation_id and the list popup, and read the list
 * back as section and entry rows. They also press row icons and confirm buttons, and age the
 * token. The tests follow each flow end to end: reserving and listing, refused codes, typed entry,
 * validating and cancelling all or one row, and token renewal before a pending request or on
 * launch.
 */
package com.renravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.renravo.Adapter.PlueListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Scanning, typing, listing, validating and cancelling against the coupon server in stubs/coupon-server. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Barcodes the stub answers differently: VALID reserves under PLU-1001 and OTHER under
     * PLU-2002, while DEPLETED and EXPIRED are refused as used and expired.
     */
    static final String VALID = "4006381333931", OTHER = "5901234123457", THIRD = "9780201379624";
    static final String DEPLETED = "7622210449283", EXPIRED = "8711000530085";

    private CouponScan scan;

    @Before
    public void openScanner() {
        // A new app process: the adapter's request counters start at 0.
        PlueListAdapter.cancelPending = 0;
        PlueListAdapter.validatePending = 0;
        // The full login makes every test start with a token issued by the stub.
        scan = AppDriver.scanner();
    }

    /** The camera library hands the activity, its result handler, a decoded barcode. */
    private void scanCode(String code) {
        scan.handleResult(new Result(code, null, null, BarcodeFormat.EAN_13));
    }

    private void reserve(String code) {
        // Counts before scanning, so the wait needs exactly one new reservation and the popup
        // open.
        int before = scan.reservation_id.size();
        scanCode(code);
        AppDriver.waitFor(() -> scan.reservation_id.size() == before + 1 && scan.showPopup.isShowing());
    }

    private void message(String text) {
        AppDriver.waitFor(() -> scan.messages != null && text.contentEquals(scan.messages.getText()));
        // Cleared so the next call waits for a new message, even one with the same text.
        scan.messages = null;
    }

    /** The list popup's rows, as "S:" (section) or "E:" (entry) and their PLU. */
    private List<String> rows() {
        ListAdapter adapter = scan.listView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView builds a fresh row; section rows are the ones with a bold PLU.
            TextView plu = (TextView) adapter.getView(i, null, scan.listView).findViewById(R.id.plucode);
            rows.add((plu.getTypefaceStyle() == Typeface.BOLD ? "S:" : "E:") + plu.getText());
        }
        return rows;
    }

    private void rowIcon(int position, int icon) {
        // Clicks the icon on a newly built row, so this works only where getView itself attaches
        // the listener.
        scan.listView.getAdapter().getView(position, null, scan.listView).findViewById(icon).performClick();
    }

    private void confirm(int button) {
        scan.showPopup.getContentView().findViewById(button).performClick();
        scan.cross.performClick();
    }

    private void expireToken() {
        SessionClass s = AppDriver.session();
        // Keeps the token, salt, authkey and name but sets the expiry five minutes in the past, so
        // the next request must renew first.
        s.createLoginSession(AppDriver.expiry(-5), s.getKeyToken(), s.getPrefSalt(), s.getAuthkey(), s.getName());
    }

    @Test
    public void scannedCodesAreReservedAndListedBySection() {
        reserve(VALID);
        assertEquals(List.of("S:PLU-1001"), rows());
        // A repeat of VALID becomes an entry row under its section; OTHER opens a new section.
        reserve(VALID);
        reserve(OTHER);
        assertEquals(List.of("S:PLU-1001", "E:PLU-1001", "S:PLU-2002"), rows());
        // The saved list keeps the same order and item kinds as the rows.
        List<Item> saved = AppDriver.session().loadArray();
        assertEquals(3, saved.size());
        assertTrue(saved.get(0).isSection());
        assertFalse(saved.get(1).isSection());
        assertEquals("PLU-2002", ((SectionItem) saved.get(2)).getTitle());
    }

    @Test
    public void rejectedCodesShowTheirMessages() {
        scanCode(DEPLETED);
        message("কুপনটি পূর্বে ব্যবহার করা হয়েছে");
        scanCode(EXPIRED);
        message("কুপনটির মেয়াদ শেষ হয়েছে");
        scanCode("0000000000000");
        message("কুপনের কোডটি সঠিক নয়");
        SessionClass s = AppDriver.session();
        // Keeps the expiry so no renewal happens, but with a token the stub rejects.
        s.createLoginSession(s.getExpirydate(), "not-a-token", s.getPrefSalt(), s.getAuthkey(), s.getName());
        scanCode(VALID);
        message("সাসার্ভারে সংযোগ দেওয়া সম্ভব হচ্ছে না");
        // None of the refused or failed scans leaves a reservation.
        assertTrue(scan.reservation_id.isEmpty());
    }

    @Test
    public void typedCodeIsReservedAndEmptyFieldIsRefused() {
        scan.findViewById(R.id.btnleft).performClick();
        View submit = scan.showEnterPin.getContentView().findViewById(R.id.enterpin);
        // The enterpin button in the entry popup acts as submit; with the field empty it only
        // toasts.
        submit.performClick();
        assertEquals("দয়া করে কুপন কোডটি প্রবেশ করুন", ShadowToast.getTextOfLatestToast());
        scan.enteragain.setText(OTHER);
        submit.performClick();
        AppDriver.waitFor(() -> scan.reservation_id.size() == 1 && scan.showPopup.isShowing());
        assertEquals(List.of("S:PLU-2002"), rows());
    }

    @Test
    public void validateAllSendsEveryReservationAndClearsTheList() {
        reserve(VALID);
        reserve(OTHER);
        // feedback_btn on the list popup validates; btnleft there cancels, as in
        // cancelAllClearsTheList.
        confirm(R.id.feedback_btn);
        message("সফল হয়েছে");
        assertTrue(AppDriver.session().loadArray().isEmpty());
        assertFalse(scan.showPopup.isShowing());
    }

    @Test
    public void cancelAllClearsTheList() {
        reserve(VALID);
        confirm(R.id.btnleft);
        message("বাতিল হয়েছে");
        assertTrue(scan.reservation_id.isEmpty());
        assertTrue(AppDriver.session().loadArray().isEmpty());
    }

    @Test
    public void rowCrossReservesThatCodeAgainUnderTheRow() {
        reserve(VALID);
        reserve(OTHER);
        rowIcon(0, R.id.cross);
        AppDriver.waitFor(() -> scan.reservation_id.size() == 3);
        // The new VALID lands right after row 0 as an entry, and uniqueList follows as VALID,
        // VALID, OTHER rather than VALID, OTHER, VALID.
        assertEquals(List.of("S:PLU-1001", "E:PLU-1001", "S:PLU-2002"), rows());
        assertEquals(List.of(VALID, VALID, OTHER), CouponScan.uniqueList);
    }

    @Test
    public void rowDeleteCancelsThatRowsReservation() {
        reserve(VALID);
        rowIcon(0, R.id.delete);
        // Waits for the text in any window, since it may show in a popup rather than in
        // scan.messages.
        AppDriver.waitFor(() -> AppDriver.shown("\u09ac\u09be\u09a4\u09bf\u09b2 \u09b9\u09df\u09c7\u099b\u09c7") != null);
        assertTrue(scan.reservation_id.isEmpty());
        assertEquals(List.of(), rows());
    }

    @Test
    public void validatingAgainSendsOnlyTheNewReservation() {
        reserve(VALID);
        confirm(R.id.feedback_btn);
        message("সফল হয়েছে");
        reserve(OTHER);
        // Both validations must succeed, the second with only OTHER listed.
        confirm(R.id.feedback_btn);
        message("সফল হয়েছে");
    }

    @Test
    public void deletingARowCancelsThatRowNotTheNext() {
        reserve(VALID);
        reserve(OTHER);
        List<String> ids = new ArrayList<>(scan.reservation_id);
        rowIcon(1, R.id.delete);
        AppDriver.waitFor(() -> scan.reservation_id.size() == 1);
        // Deleting row 1, OTHER, must cancel OTHER's reservation and leave the first id.
        assertEquals(List.of(ids.get(0)), scan.reservation_id);
        assertEquals(List.of("S:PLU-1001"), rows());
        rowIcon(0, R.id.delete);
        AppDriver.waitFor(() -> scan.reservation_id.isEmpty());
        assertEquals(List.of(), rows());
    }

    @Test
    public void codeListedBeforeAPauseCanBeScannedAgain() {
        reserve(VALID);
        scan.onPause();
        scan.onResume();
        reserve(VALID);
        // After the pause the rescan still reserves, and VALID keeps a single section row.
        assertEquals(List.of("S:PLU-1001"), rows());
    }

    @Test
    public void repeatedCodeKeepsRowsAndReservationsInLine() {
        reserve(VALID);
        reserve(OTHER);
        List<String> before = new ArrayList<>(scan.reservation_id);
        reserve(VALID);
        List<String> repeated = new ArrayList<>(scan.reservation_id);
        // repeated holds just the id from the third scan.
        repeated.removeAll(before);
        // Rows read S:PLU-1001, E:PLU-1001, S:PLU-2002, so row 1 is the repeated VALID even though
        // its reservation came third; deleting it must cancel that id.
        rowIcon(1, R.id.delete);
        AppDriver.waitFor(() -> scan.reservation_id.size() == 2);
        assertEquals(before, scan.reservation_id);
        assertFalse(scan.reservation_id.contains(repeated.get(0)));
        assertEquals(List.of("S:PLU-1001", "S:PLU-2002"), rows());
    }

    @Test
    public void expiredTokenIsRenewedBeforeThePendingScan() {
        reserve(VALID);
        String token = AppDriver.session().getKeyToken();
        expireToken();
        scanCode(OTHER);
        // The scan completes after renewal, so both reservations exist and the token has changed.
        AppDriver.waitFor(() -> scan.reservation_id.size() == 2);
        assertNotEquals(token, AppDriver.session().getKeyToken());
        assertEquals(List.of("S:PLU-1001", "S:PLU-2002"), rows());
    }

    @Test
    public void expiredTokenIsRenewedBeforeValidation() {
        reserve(VALID);
        String token = AppDriver.session().getKeyToken();
        expireToken();
        // Validation waits for renewal and then succeeds.
        confirm(R.id.feedback_btn);
        message("সফল হয়েছে");
        assertNotEquals(token, AppDriver.session().getKeyToken());
    }

    @Test
    public void launchingPastExpiryRenewsAndRefusedRenewalLogsOut() {
        String token = AppDriver.session().getKeyToken();
        expireToken();
        // A fresh scanner built on an expired session renews on launch, leaving an expiry later
        // than now.
        CouponScan relaunched = Robolectric.buildActivity(CouponScan.class).setup().get();
        AppDriver.waitFor(() -> !token.equals(AppDriver.session().getKeyToken()));
        assertTrue(relaunched.getExpriedate() > relaunched.getCurrentDate());

        SessionClass s = AppDriver.session();
        // Sets an authkey the stub refuses and moves the expiry into the past again, so the
        // renewal the next scan needs fails.
        s.createLoginSession(AppDriver.expiry(-5), s.getKeyToken(), s.getPrefSalt(), "Basic Z29uZTpnb25l", s.getName());
        scanCode(VALID);
        AppDriver.waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        // A refused renewal starts the login screen and clears the token.
        Intent login = shadowOf(scan).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(null, AppDriver.session().getKeyToken());
    }
}
