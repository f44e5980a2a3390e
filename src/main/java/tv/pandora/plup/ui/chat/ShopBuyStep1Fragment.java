/*
 * Runs the first step of buying a gift-shop product with points. It shows the product passed to
 * newInstance, the user's balance and the balance after the purchase, and it collects a number and
 * a name. The buy button checks the input and the cached balance, showConfirmDialog asks the user
 * to confirm, and submitPurchase does the work. submitPurchase chains Firebase calls: it compares
 * the user's live-join timestamp with the host activity's JoinTime, reads the stored point total
 * again, writes the reduced total and records the purchase under three paths. It then replaces the
 * page with ShopBuyStep2Fragment; each branch that stops early shows a toast and dismisses the
 * shared progressDialog.
 */
package tv.pandora.plup.ui.chat;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.Prograss.LoadingDialog;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.data.ShopProducInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ShopProductActivity;

public class ShopBuyStep1Fragment extends Fragment {

    private View rootView;
    /**
     * Read from the "data" argument in onCreateView; when it is null, bindProduct binds nothing
     * and attaches no buy handler.
     */
    private ShopProducInfo product;
    private ImageView productImage;
    private TextView brandText;
    private TextView productNameText;
    private TextView productPointText;
    private TextView stepPointText;
    private TextView myPointText;
    private TextView myTotalPointText;
    private EditText numberEdit;
    private EditText nameEdit;
    private View step1View;
    private View step2View;
    private DisplayImageOptions imageOptions;
    /**
     * submitPurchase creates a new dialog on each submission and overwrites this reference;
     * whichever callback ends the flow dismisses it.
     */
    private LoadingDialog progressDialog;

    /**
     * Stores the product as a Parcelable under the "data" key, the same key that onCreateView
     * reads back into product.
     */
    public static ShopBuyStep1Fragment newInstance(ShopProducInfo data) {
        ShopBuyStep1Fragment fragmentFirst = new ShopBuyStep1Fragment();
        Bundle args = new Bundle();
        args.putParcelable("data", data);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) rootView = inflater.inflate(R.layout.shop_produc_buy1_fragment, container, false);

        // Images are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
        // pixel instead of four.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        rootView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof ShopProductActivity) ((ShopProductActivity)getActivity()).setFinish();
            }
        });
        rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Read on every onCreateView, so a re-created view binds the same product again.
        product = getArguments().getParcelable("data");

        productImage = (ImageView) rootView.findViewById(R.id.iv_img);
        brandText = (TextView) rootView.findViewById(R.id.tv_brand);
        productNameText = (TextView) rootView.findViewById(R.id.tv_produc_name);
        productPointText = (TextView) rootView.findViewById(R.id.tv_produc_point);
        stepPointText = (TextView) rootView.findViewById(R.id.tv_produc_point2);
        step1View = (View) rootView.findViewById(R.id.iv_step1);
        step2View = (View) rootView.findViewById(R.id.iv_step2);


        myPointText = (TextView) rootView.findViewById(R.id.tv_my_point);
        myTotalPointText = (TextView) rootView.findViewById(R.id.tv_my_total_point);
        numberEdit = (EditText) rootView.findViewById(R.id.et_number);
        nameEdit = (EditText) rootView.findViewById(R.id.et_name);

        // The step indicator shows step 1 and hides step 2 for this page.
        step1View.setVisibility(View.VISIBLE);
        step2View.setVisibility(View.GONE);

        bindProduct();

        // Sends an analytics event whose action name and label depend on whether the
        // ShopProductActivity host reports isMain().
        if(getActivity() instanceof ShopProductActivity && !((ShopProductActivity)getActivity()).isMain()){
            ((PlupApplication) getActivity().getApplication()).generateEvent("giftshopproduct", "giftshopBuyList", "liveGiftShop");
        }else{
            ((PlupApplication) getActivity().getApplication()).generateEvent("giftshopproduct", "giftshopProductBuyStep1", "mainGiftShop");
        }

        return rootView;
    }

    private void bindProduct(){
        if(product != null){
            // The image loads only when the product has an image URL; otherwise the ImageView
            // keeps whatever it already shows.
            if(!TextUtils.isEmpty(product.getProduct_img())){
                ImageLoader.getInstance().displayImage(product.getProduct_img(), productImage, imageOptions);
            }
            if(!TextUtils.isEmpty(product.getProduct_brand())){
                brandText.setText(product.getProduct_brand());
            }else{
                brandText.setText("");
            }
            if(!TextUtils.isEmpty(product.getProduct_name())){
                productNameText.setText(product.getProduct_name());
            }else{
                productNameText.setText("");
            }
            // A negative product point means no price is set, so both labels show 0; the step
            // label has a "-" prefix because it shows the amount taken off.
            if(product.getProduct_point() > -1){
                productPointText.setText(String.format(getActivity().getString(R.string.shop_pay_star), ""+product.getProduct_point()));
                stepPointText.setText("-" + String.format(getActivity().getString(R.string.shop_buy_step_star), ""+product.getProduct_point()));
            }else{
                productPointText.setText(String.format(getActivity().getString(R.string.shop_pay_star), "0"));
                stepPointText.setText("-" + String.format(getActivity().getString(R.string.shop_buy_step_star),""+0));
            }

            // The balance falls back to 0 when MainActivity.mUserInfo is null, because the catch
            // swallows the resulting exception.
            long myPoint= 0;
            try {
                myPoint = MainActivity.mUserInfo.getPoint();
            }catch (Exception  e){}

            // The after-purchase label is the balance minus the price, formatted by
            // makePriceComma. For example, a balance of 1500 and a price of 300 give 1200. With no
            // positive balance it shows the negated price, such as -300, which makes a shortfall
            // visible before the user taps buy.
            if(myPoint > 0){
                myPointText.setText(String.format(getActivity().getString(R.string.shop_buy_step_star), CommonUtils.makePriceComma(""+myPoint)));
                myTotalPointText.setText(String.format(getActivity().getString(R.string.shop_buy_step_star), CommonUtils.makePriceComma(""+(myPoint - product.getProduct_point()))));
            }else{
                myPointText.setText(String.format(getActivity().getString(R.string.shop_buy_step_star), "0"));
                myTotalPointText.setText(String.format(getActivity().getString(R.string.shop_buy_step_star), CommonUtils.makePriceComma(""+-product.getProduct_point())));
            }

            String miss = "";

            if(!TextUtils.isEmpty(product.getProduct_desc00())){
                miss += product.getProduct_desc00();
            }
            if(!TextUtils.isEmpty(product.getProduct_desc01())){
                miss += product.getProduct_desc01();
            }

            // The button is shown only when the product's view flag is 1; the click listener below
            // is attached either way.
            if(product.getView() == 1){
                rootView.findViewById(R.id.btn_buy).setVisibility(View.VISIBLE);
            }else{
                rootView.findViewById(R.id.btn_buy).setVisibility(View.GONE);
            }

            rootView.findViewById(R.id.btn_buy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String number = "";
                    try{
                        number = numberEdit.getText().toString();
                    }catch (Exception e){}

                    // The only checks on the inputs are length: the number needs at least 7
                    // characters and the name at least 2. The try blocks around getText keep an
                    // exception from escaping the click handler.
                    if(number == null || number.length() < 7){
                        Toast.makeText(getActivity(), R.string.shop_buy_step_number_err, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String name = "";
                    try{
                        name = nameEdit.getText().toString();
                    }catch (Exception e){}
                    if(name == null || name.length() < 2){
                        Toast.makeText(getActivity(), R.string.shop_buy_step_name_err, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    long myPoint = 0;
                    try {
                        myPoint = MainActivity.mUserInfo.getPoint();
                    }catch (Exception  e){}

                    // This check uses the cached balance. With a price of 300 and a balance of
                    // 200, 200 - 300 = -100 is below 0, so the purchase stops. A price of -1 is
                    // also rejected. submitPurchase checks the stored total again before it
                    // writes.
                    if(product.getProduct_point() <= -1 || myPoint - product.getProduct_point() < 0){
                        Toast.makeText(getActivity(), R.string.shop_buy_step_err, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    showConfirmDialog(number, name);
                }
            });
        }
    }

    /**
     * Repeats the entered number and name in a custom view so the user can check them; only the
     * positive button goes on to submitPurchase, while cancel and back only dismiss the dialog.
     */
    private void showConfirmDialog(final String number, final String name) {

        View dview = LayoutInflater.from(getActivity()).inflate(R.layout.shop_produc_buy1_alram_dialog, null);
        TextView tv_number = (TextView) dview.findViewById(R.id.tv_number);
        tv_number.setText(number);

        TextView tv_name = (TextView) dview.findViewById(R.id.tv_name);
        tv_name.setText(name);

        ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(getActivity());
        builder.setTitle(R.string.shop_buy_step2_ok_info);
        builder.addViewContentss(dview);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                submitPurchase(number, name);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        ConfirmDialog2 alertDialog = builder.create();
        alertDialog.show();
    }

    private void submitPurchase(final String number, final String name) {
        // The dialog is non-cancelable, so the user cannot dismiss it during the Firebase chain;
        // the callbacks below must dismiss it.
        progressDialog = new LoadingDialog(getActivity());
        progressDialog.setMessage(getString(R.string.purchase_sending));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The timestamp is taken once and stored as buy_timeStamp, the field that
        // ShopBuyListFragment orders and groups the history by.
        final long time = CommonUtils.getServerTimestamp();

        // The record starts from the product's own map and gains buyer fields; the same map is
        // later written to all three record paths.
        final HashMap result = product.getHashMap();
        result.put("uid", CommonUtils.getAuthUid(getActivity()));
        result.put("buy_timeStamp", time);
        result.put("buy_number",  number);
        result.put("buy_name",  name);

        final String uid = CommonUtils.getAuthUid(getActivity());
        if(!TextUtils.isEmpty(uid)){
            final long minus = product.getProduct_point();
            // Only a positive price continues; a price of 0 or below stops here with an error
            // toast.
            if(minus > 0){
                //라이브 유저 확인
                Firebase firebaseRootChecker = new Firebase(PlupConfig.FIREBASE_URL).child("giftShopLiveUser").child(CommonUtils.getAuthUid(getActivity())).child("timeStamp");
                firebaseRootChecker.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        boolean isLiveRealJoinUser = false;
                        try {
                            // A missing value, a value that is not a Long, or a host that is not
                            // ShopProductActivity throws inside the try and leaves the flag false.
                            // The purchase continues only when the stored timestamp is positive
                            // and equals the activity's JoinTime.
                            long timeStampChecker = (Long) dataSnapshot.getValue();
                            if (timeStampChecker > 0 && timeStampChecker == ((ShopProductActivity)getActivity()).JoinTime) {
                                isLiveRealJoinUser = true;
                            }
                        }catch (Exception e){}

                        if(isLiveRealJoinUser){

                            // The deduction is computed from the point value stored under the user
                            // node, not from the MainActivity.mUserInfo balance that bindProduct
                            // displayed.
                            Firebase firebaseRoot = new Firebase(PlupConfig.FIREBASE_URL).child("user").child(uid).child("point");
                            firebaseRoot.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if(dataSnapshot != null  && dataSnapshot.getValue() != null){
                                        long myPoint = (Long) dataSnapshot.getValue();
                                        // For a stored total of 1000 and a price of 300, myPoint
                                        // becomes 700. That balance is stored as
                                        // buy_my_minus_point before any record is written, so
                                        // every copy of the record includes it.
                                        myPoint -= minus;
                                        if(myPoint >= 0){
                                            result.put("buy_my_minus_point", myPoint);
                                            Firebase firebaseRoot = new Firebase(PlupConfig.FIREBASE_URL).child("user").child(uid).child("point");
                                            // Writing the reduced total starts the rest of the
                                            // flow: the two purchase records and the move to step
                                            // 2 happen only in this completion callback.
                                            firebaseRoot.setValue(myPoint, new Firebase.CompletionListener() {
                                                @Override
                                                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                                    try {
                                                        // This per-user node under giftShopBuyList2 is the
                                                        // one that ShopBuyListFragment reads; the
                                                        // giftShopBuyList write below adds the same record
                                                        // to a list that is not keyed by user.
                                                        Firebase firebase00 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("giftShopBuyList2").child(CommonUtils.getAuthUid(getActivity())).push();
                                                        firebase00.setValue(result, new Firebase.CompletionListener() {
                                                            @Override
                                                            public void onComplete(FirebaseError firebaseError, Firebase firebase) {}
                                                        });
                                                        Firebase firebase01 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("giftShopBuyList").push();
                                                        firebase01.setValue(result, new Firebase.CompletionListener() {
                                                            @Override
                                                            public void onComplete(FirebaseError firebaseError, Firebase firebase) {}
                                                        });

                                                        if(product != null) {
                                                            if(getActivity() instanceof ShopProductActivity){
                                                                // onBackPressed runs first, and then setPageChange
                                                                // shows step 2 under the tag "buy2" with the same
                                                                // product, number and name.
                                                                getActivity().onBackPressed();
                                                                ((ShopProductActivity) getActivity()).setPageChange(ShopBuyStep2Fragment.newInstance(product, number, name), "buy2");
                                                            }
                                                        }
                                                        if(progressDialog != null) progressDialog.dismiss();
                                                    }catch (Exception e){}
                                                }
                                            });

                                            // This log write is issued right after the point write
                                            // starts, without waiting for its completion, so it
                                            // does not depend on the callback above.
                                            Firebase firebase02 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("giftShopBuyListLog").child(CommonUtils.getAuthUid(getActivity())).push();
                                            firebase02.setValue(result, new Firebase.CompletionListener() {
                                                @Override
                                                public void onComplete(FirebaseError firebaseError, Firebase firebase) {

                                                }
                                            });

                                        }else{
                                            // The stored total is below the price, so no value is
                                            // written; this catches a balance that fell after the
                                            // local check in the buy handler.
                                            Toast.makeText(getActivity(), R.string.shop_buy_step_err, Toast.LENGTH_SHORT).show();
                                            if(progressDialog != null) progressDialog.dismiss();
                                        }
                                    }else{
                                        // No stored point value exists for the user, so the flow
                                        // stops without writing.
                                        Toast.makeText(getActivity(), R.string.mediaplay_play_error_edge, Toast.LENGTH_SHORT).show();
                                        if(progressDialog != null) progressDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onCancelled(FirebaseError firebaseError) {
                                    Toast.makeText(getActivity(), R.string.shop_buy_step_err, Toast.LENGTH_SHORT).show();
                                    if(progressDialog != null) progressDialog.dismiss();
                                }
                            });
                        }else{
                            Toast.makeText(getActivity(), R.string.mediaplay_play_error_edge, Toast.LENGTH_SHORT).show();
                            if(progressDialog != null) progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        Toast.makeText(getActivity(), R.string.mediaplay_play_error_edge, Toast.LENGTH_SHORT).show();
                        if(progressDialog != null) progressDialog.dismiss();
                    }
                });
            }else{
                // Reached when the product price is 0 or below.
                Toast.makeText(getActivity(), R.string.mediaplay_play_error_edge, Toast.LENGTH_SHORT).show();
                if(progressDialog != null) progressDialog.dismiss();
            }
        }else{
            // Reached when there is no signed-in uid, before any Firebase call is made.
            Toast.makeText(getActivity(), R.string.mediaplay_play_error_edge, Toast.LENGTH_SHORT).show();
            if(progressDialog != null) progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
