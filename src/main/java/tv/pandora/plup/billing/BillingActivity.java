/*
 * Runs one star purchase as a chain of callbacks. onCreate checks the pack index and the signed-in
 * uid, then starts the Play purchase. purchaseListener consumes what was bought, consumeListener
 * writes the history record, and that write's completion adds the stars to the user record. Each
 * step starts only after the previous one succeeded, and every path ends in a single call to
 * finishWithResult. skuIndex and uid are read once in onCreate and used by every later callback,
 * and the dialog stays up until the chain ends.
 */
package tv.pandora.plup.billing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.Prograss.LoadingDialog;
import tv.pandora.plup.R;
import tv.pandora.plup.billing.iab.IabHelper;
import tv.pandora.plup.billing.iab.IabResult;
import tv.pandora.plup.billing.iab.Purchase;
import tv.pandora.plup.common.CommonUtils;

/**
 * Buys the star pack chosen by the "skuindex" extra through Play billing. A paid purchase is
 * consumed, recorded under pcHistory/<uid>/<time>, and its stars are added to the user's paid
 * stars (ppoint, totalppoint); then ACTION_BILLING_COMPLETE is broadcast and the screen closes
 * with RESULT_OK. Anything else closes it with RESULT_CANCELED.
 */
public class BillingActivity extends ActionBarActivity {

    /** Prices in won of the five packs, as the store screens show them (their images are named shopimg_2000 .. shopimg_100000). */
    public static final int[] PURCHASE_PRICE = {2000, 5000, 10000, 50000, 100000};
    /** Stars in each pack (btn_star_x200 .. btn_star_x10000). */
    public static final int[] PURCHASE_POINT = {200, 500, 1000, 5000, 10000};
    /**
     * The three arrays are read by the same index: index 2 is sku plup_star_1000, 1000 stars and
     * 10000 won; onCreate accepts 0..4 by checking against this array's length.
     */
    public static final String[] PURCHASE_SKU = {"plup_star_200", "plup_star_500", "plup_star_1000", "plup_star_5000", "plup_star_10000"};

    /**
     * Made in onCreate and used again by purchaseListener to consume the item.
     */
    private IabHelper helper;
    private LoadingDialog loadingDialog;
    /**
     * Read once from the intent; recordPurchase uses it again to look up stars and price, so it
     * has to keep its value for the whole chain.
     */
    private int skuIndex;
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());

        // -1 when the extra is missing, which the range check below rejects along with any index
        // past the last pack.
        skuIndex = getIntent().getIntExtra("skuindex", -1);
        uid = CommonUtils.getAuthUid(this);
        // Leaves before the dialog or helper exist, which is why finishWithResult checks the
        // dialog for null.
        if (skuIndex < 0 || skuIndex >= PURCHASE_SKU.length || TextUtils.isEmpty(uid)) {
            finishWithResult(false);
            return;
        }

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.purchase_sending));
        // Not cancelable, so the screen stays up while a purchase, consume or database write is
        // under way.
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        helper = new IabHelper(this);
        // The uid goes along as payload, so the purchase is known to be this user's.
        helper.launchPurchaseFlow(PURCHASE_SKU[skuIndex], purchaseListener, uid);
    }

    /**
     * Field initializers run before onCreate, so both listeners exist when the flow starts, and
     * IabHelper posts their calls to the main thread.
     */
    private final IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                fail(result);
            } else {
                // The pack is consumed before anything is recorded, so a failed consume ends the
                // screen with no history and no stars.
                helper.consumeAsync(purchase, consumeListener);
            }
        }
    };

    private final IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isFailure()) {
                fail(result);
            } else {
                recordPurchase(purchase);
            }
        }
    };

    private void recordPurchase(final Purchase purchase) {
        // Stars come from the requested index, not from purchase.getSku(); IabHelper has already
        // checked that the two agree.
        final int point = PURCHASE_POINT[skuIndex];
        HashMap<String, Object> history = new HashMap<String, Object>();
        history.put("itemCode", purchase.getSku());
        history.put("os", "android");
        // The full purchase JSON is stored as the receipt, with the token kept beside it.
        history.put("receipt", purchase.getOriginalJson());
        history.put("token", purchase.getToken());
        history.put("point", point);
        history.put("money", PURCHASE_PRICE[skuIndex]);
        // The key is the server-corrected time in milliseconds, so two purchases get separate
        // entries unless they share a millisecond.
        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("pcHistory").child(uid).child(String.valueOf(CommonUtils.getServerTimestamp()))
                .setValue(history, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        if (firebaseError != null) {
                            // Passing null makes fail show the network error text.
                            fail(null);
                        } else {
                            addStars(point);
                        }
                    }
                });
        ((PlupApplication) getApplication()).generateEvent("billing", "purchase:" + purchase.getSku(), "Android:" + uid, PURCHASE_PRICE[skuIndex]);
    }

    /** Adds to the balances as stored now, not as last loaded. */
    private void addStars(final int point) {
        // Reads the user record once, then writes the sums: ppoint 300 and totalppoint 1200 plus
        // the 500 pack become 800 and 1700.
        final Firebase userRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(uid);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String, Object> data = new HashMap<String, Object>();
                // number counts a missing value as 0, so on a first purchase of 200 both balances
                // become 200.
                data.put("ppoint", number(dataSnapshot.child("ppoint").getValue()) + point);
                data.put("totalppoint", number(dataSnapshot.child("totalppoint").getValue()) + point);
                userRef.updateChildren(data, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                        if (firebaseError != null) {
                            fail(null);
                            return;
                        }
                        // Sent only after the balance write has succeeded, just before the screen
                        // closes.
                        LocalBroadcastManager.getInstance(BillingActivity.this).sendBroadcast(new Intent("tv.pandora.plup.ACTION_BILLING_COMPLETE"));
                        finishWithResult(true);
                    }
                });
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // A cancelled read ends the chain like any other database failure.
                fail(null);
            }
        });
    }

    /**
     * Any Number is cut to a long; null or any other type counts as 0.
     */
    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /** A cancelled purchase closes quietly; other failures say why. */
    private void fail(IabResult result) {
        // A null result stands for a database failure; USER_CANCELED (1) skips the toast, and any
        // other code shows the helper's message.
        if (result == null || result.getResponse() != IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
            Toast.makeText(this, result == null ? getString(R.string.network_error) : result.getMessage(), Toast.LENGTH_LONG).show();
        }
        finishWithResult(false);
    }

    private void finishWithResult(boolean paid) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        setResult(paid ? RESULT_OK : RESULT_CANCELED);
        finish();
        // Called after finish to drop the closing animation.
        overridePendingTransition(0, 0);
    }
}
