/*
 * Tests for buying stars through the store popup and Play billing, for turning a blocked user
 * away, for the free-stars screen with no ad and for spending stars in the gift shop, each checked
 * against the database afterwards. setUp runs before every test: it clears the database and
 * billing state, signs a user in and seeds that user's nodes. Store tests reach the main screen
 * through openMain, then drive the popup with buy, which runs the billing screen and hands its
 * result back. Shop tests seed products with product, then go through openShop, choose and order,
 * and use top to read whichever fragment page is showing.
 */
package tv.pandora.plup;

import static tv.pandora.plup.TestSupport.idle;
import static tv.pandora.plup.TestSupport.map;
import static tv.pandora.plup.TestSupport.text;
import static tv.pandora.plup.TestSupport.value;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.firebase.client.*;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import billing.PlayBilling;
import tv.pandora.plup.billing.BillingActivity;
import tv.pandora.plup.ui.*;

/** Stars: the star store and Play billing, free stars from ads, and the gift shop that spends received stars. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ko-rKR")
public class StoreTest {
    /**
     * Reference to the database root at the app's configured URL, used to seed nodes before a
     * screen reads them.
     */
    private Firebase root;
    /**
     * Uid of the signed-in user; every checked path such as user/<uid>/ppoint is built from it.
     */
    private String uid;

    @Before
    public void setUp() {
        // Resetting the database and billing first means no node and no purchase set by an earlier
        // test can change this test's result.
        TestSupport.reset();
        PlayBilling.reset();
        // Cleared so that the assertNotNull in openMain proves the main screen loaded the user
        // during this test.
        MainActivity.mUserInfo = null;
        ShadowChoreographer.setPaused(true); // the main screen animates forever
        root = new Firebase(PlupConfig.FIREBASE_AUTH_URL);
        uid = TestSupport.signIn("buyer@plup.test", "secret1");
        // point 5000 is what the gift shop spends and ppoint 40 is what the star store adds to, so
        // a 500-star pack gives 540 and a 3,000-star product leaves 2,000.
        root.child("user").child(uid).setValue(map("displayName", "Buyer", "point", 5000L, "ppoint", 40L, "totalppoint", 40L));
        root.child("profile").child(uid).setValue(map("displayName", "Buyer"));
    }

    /** The launcher, then the main screen once the sign-in screen answers OK. */
    private MainActivity openMain() {
        // The launcher's next started intent is used to build the main screen, so it starts with
        // the extras a real launch gives it.
        Activity launcher = Robolectric.buildActivity(IntroActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle(300);
        // The main screen asks another screen for a result at start; answering RESULT_OK lets it
        // go on as after a successful sign-in.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle(300);
        assertNotNull(MainActivity.mUserInfo);
        return main;
    }

    /** Taps a price in the store popup and runs the billing screen it starts; returns that screen's result. */
    private int buy(ActivityController<BillingPopupActivity> popup, int tier) {
        popup.get().findViewById(tier).performClick();
        // The popup is paused while the billing screen is on top and resumed after the result
        // arrives, so the result reaches it between those two calls, as on a device.
        popup.pause();
        Intent request = shadowOf(popup.get()).getNextStartedActivityForResult().intent;
        // Built from the exact request intent, so the billing screen gets whatever the tapped
        // price put in it.
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, request).setup().get();
        idle(100);
        assertTrue(billing.isFinishing());
        // Only the result code is forwarded, with null data, so the popup must decide from the
        // code alone.
        shadowOf(popup.get()).receiveResult(request, shadowOf(billing).getResultCode(), null);
        popup.resume();
        // RESULT_CANCELED when PlayBilling had no purchase prepared for the tier's product,
        // RESULT_OK when it had one.
        return shadowOf(billing).getResultCode();
    }

    @Test
    public void starStoreShowsPricesAndAddsStarsOnlyForAPaidPurchase() throws Exception {
        openMain();
        // The watch screen opens the store so when the viewer taps "buy stars".
        ActivityController<BillingPopupActivity> popup = Robolectric.buildActivity(BillingPopupActivity.class).setup();
        idle(600);
        View store = popup.get().getWindow().getDecorView();
        assertEquals("2,000 won", text(store, R.id.tv_billing1));
        assertEquals("100,000 won", text(store, R.id.tv_billing5));
        assertTrue(store.findViewById(R.id.tv_billing5).isShown());
        // Shows ppoint from setUp, 40, not point.
        assertEquals("40", text(store, R.id.tv_star));
        TestSupport.saveScreen(store, "store-popup.png");

        // Nothing can be paid: no stars, no history, the store stays open.
        assertEquals(Activity.RESULT_CANCELED, buy(popup, R.id.layout_billing1));
        // Unchanged at 40, and no pcHistory node exists, so a cancelled payment leaves no trace.
        assertEquals(40L, value("user/" + uid + "/ppoint"));
        assertNull(value("pcHistory/" + uid));
        assertFalse(popup.get().isFinishing());

        // The test pays for one 500-star pack: its stars come once, and the store closes.
        PlayBilling.setPurchase("plup_star_500", "order-1", "token-1");
        assertEquals(Activity.RESULT_OK, buy(popup, R.id.layout_billing2));
        // 40 seeded plus the 500 pack gives 540, and totalppoint grows by the same amount.
        assertEquals(540L, value("user/" + uid + "/ppoint"));
        assertEquals(540L, value("user/" + uid + "/totalppoint"));
        Map<?, ?> history = (Map<?, ?>) value("pcHistory/" + uid);
        assertEquals(1, history.size());
        // The single history record holds the 500 stars of this purchase.
        assertEquals(500L, ((Map<?, ?>) history.values().iterator().next()).get("point"));
        assertTrue(popup.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(popup.get()).getResultCode());

        // Bought again, the same pack is not paid a second time.
        assertEquals(Activity.RESULT_CANCELED, buy(Robolectric.buildActivity(BillingPopupActivity.class).setup(), R.id.layout_billing2));
        assertEquals(540L, value("user/" + uid + "/ppoint"));
    }

    @Test
    public void starStoreTurnsABlockedUserAway() {
        // The block flag is set in preferences before the popup is created, so the check happens
        // when the popup starts.
        PlupConfig.PlupPreferences.setIsMeBlockUser(org.robolectric.RuntimeEnvironment.getApplication(), true);
        BillingPopupActivity store = Robolectric.buildActivity(BillingPopupActivity.class).setup().get();
        assertTrue(store.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("errcode:1004"));
        Intent next = shadowOf(store).getNextStartedActivity();
        assertEquals(ClearTopActivity.class.getName(), next.getComponent().getClassName());
        // ClearTopActivity finishes as soon as it is created, so the user ends up back at the
        // bottom of the stack.
        assertTrue(Robolectric.buildActivity(ClearTopActivity.class, next).create().get().isFinishing());
    }

    @Test
    public void freeStarsSayThereIsNoAdAndAddNothing() throws Exception {
        MainActivity main = openMain();
        // The first button opens a dialog; its OK button is what starts the free-stars screen.
        main.findViewById(R.id.fab1).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FreeChargeActivity.class.getName(), next.getComponent().getClassName());
        FreeChargeActivity free = Robolectric.buildActivity(FreeChargeActivity.class, next).setup().get();
        TestSupport.saveScreen(free.getWindow().getDecorView(), "store-free.png");
        idle(30000); // every ad network is asked in turn, and none has an ad
        assertTrue(free.isFinishing());
        assertEquals(main.getString(R.string.free_charge_ad_noad), ShadowToast.getTextOfLatestToast());
        // A count of exactly one shows the no-ad message was the only toast shown.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(40L, value("user/" + uid + "/ppoint"));
        // No freeHistory node, so an ad that never played grants nothing.
        assertNull(value("freeHistory/" + uid));
    }

    /**
     * view 0 hides a product from the list and orderCount sets its place, most ordered first; the
     * description is HTML built from the name.
     */
    private void product(String key, String name, long point, long view, long orders) {
        root.child("giftShop").child(key).setValue(map("product_name", name, "product_brand", "Brand", "product_point", point,
                "product_desc00", "<b>" + name + "</b>", "view", view, "orderCount", orders));
    }

    /** The shop button of the main screen's action bar. */
    private ShopProductActivity openShop(MainActivity main) {
        main.getSupportActionBar().getCustomView().findViewById(R.id.iv_actionbar_shop).performClick();
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        ShopProductActivity shop = Robolectric.buildActivity(ShopProductActivity.class, next).setup().get();
        idle(300);
        return shop;
    }

    /**
     * Walks the fragments from last to first and returns the first one that has a view, which is
     * the page most recently added; null entries are skipped, and the result is null when no
     * fragment has a view.
     */
    private static View top(ShopProductActivity shop) {
        java.util.List<android.support.v4.app.Fragment> fragments = shop.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--)
            if (fragments.get(i) != null && fragments.get(i).getView() != null) return fragments.get(i).getView();
        return null;
    }

    /** Taps the product in row n, then its buy button; returns the page then on top. */
    private View choose(ShopProductActivity shop, int n) {
        ((RecyclerView) shop.findViewById(R.id.list)).getChildAt(n).findViewById(R.id.layout_root).performClick();
        // Waiting lets the detail page be committed before top() reads it.
        idle(300);
        top(shop).findViewById(R.id.btn_buy).performClick();
        idle(300);
        return top(shop);
    }

    /**
     * Fills the order form, taps buy and confirms the dialog that follows; the waits give the
     * database time to take the order.
     */
    private void order(View step1, String phone, String name) {
        ((EditText) step1.findViewById(R.id.et_number)).setText(phone);
        ((EditText) step1.findViewById(R.id.et_name)).setText(name);
        step1.findViewById(R.id.btn_buy).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        idle(300);
    }

    @Test
    public void shopSellsAProductForReceivedStarsAndListsThePurchase() throws Exception {
        product("p1", "Coffee", 3000L, 1L, 7L);
        product("p2", "Cake", 4000L, 1L, 9L);
        // Hidden has view 0 and the most orders, 99, so it would be first if it were listed.
        product("p3", "Hidden", 10L, 0L, 99L);
        ShopProductActivity shop = openShop(openMain());
        RecyclerView list = (RecyclerView) shop.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount()); // the hidden product is left out, the most ordered first
        assertEquals("Cake", text(list.getChildAt(0), R.id.tv_produc_name));
        TestSupport.saveScreen(shop.getWindow().getDecorView(), "store-shop.png");

        // Row 1 is Coffee because Cake, with 9 orders, sorts before Coffee, with 7.
        View step1 = choose(shop, 1);
        assertEquals("Coffee", text(step1, R.id.tv_produc_name));
        step1.findViewById(R.id.btn_buy).performClick(); // no phone number yet
        assertEquals(shop.getString(R.string.shop_buy_step_number_err), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        order(step1, "01012345678", "Kim");
        // 5000 minus Coffee's 3000 leaves 2000.
        assertEquals(2000L, value("user/" + uid + "/point"));
        assertEquals("Kim", text(top(shop), R.id.tv_user_name));
        TestSupport.saveScreen(top(shop), "store-shop-done.png");

        // Back to the shop home page, then to the purchase list, which needs the order just
        // placed.
        top(shop).findViewById(R.id.tv_go_shop_home).performClick();
        idle(300);
        top(shop).findViewById(R.id.btn_buy_list).performClick();
        idle(300);
        assertEquals(2, ((RecyclerView) top(shop).findViewById(R.id.list)).getAdapter().getItemCount()); // a date line, the purchase
        TestSupport.saveScreen(top(shop), "store-shop-list.png");
    }

    @Test
    public void shopRefusesWhenStarsAreShortOrTheShopIsOpenElsewhere() throws Exception {
        product("p1", "Coffee", 3000L, 1L, 7L);
        product("p2", "Watch", 6000L, 1L, 9L);
        MainActivity main = openMain();
        ShopProductActivity shop = openShop(main);
        // Row 0 is Watch, 9 orders ahead of Coffee's 7.
        choose(shop, 0); // 6,000 stars for a user with 5,000: no order form, but the way to earn stars
        assertEquals(shop.getString(R.string.shop_buy_point_err), text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_info), R.id.tv_info));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(shop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode()); // the main screen then starts a broadcast

        shop = openShop(main);
        View step1 = choose(shop, 1);
        // The same user opens the shop on another phone: this one says so and may not buy.
        root.child("giftShopLiveUser").child(uid).child("timeStamp").setValue(System.currentTimeMillis() + 5000);
        idle(100);
        assertEquals(shop.getString(R.string.shop_activity_err), text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_desc), R.id.tv_desc));
        order(step1, "01012345678", "Kim");
        // The order attempt is refused with this toast text.
        assertEquals(shop.getString(R.string.mediaplay_play_error_edge), ShadowToast.getTextOfLatestToast());
        assertEquals(5000L, value("user/" + uid + "/point"));
        // point stays 5000 and no giftShopBuyList2 entry is written, so a refused order changes
        // nothing.
        assertNull(value("giftShopBuyList2/" + uid));
    }
}
