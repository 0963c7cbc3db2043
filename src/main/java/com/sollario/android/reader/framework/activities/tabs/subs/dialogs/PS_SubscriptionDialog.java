/*
 * Reads a pguid and eguid from the launching intent, then shapes a subscription layout from the
 * app settings. Login fields appear only when the first publication's psintegration is YES; an
 * info box, custom button labels and a custom login look are each switched by other settings.
 * Purchase either runs an Amazon flow inside this activity or hands off to
 * PS_GooglePurchaseDialog. Restore re-reads past transactions and then asks for access using the
 * two ids. Login checks the fields and the network before calling the login manager, and issues
 * opens an email send intent. A touch outside the window closes the activity.
 */
package com.sollario.android.reader.framework.activities.tabs.subs.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

public class PS_SubscriptionDialog extends Activity {

    protected PS_Application mApplication;
    private EditText email;
    private EditText password;
    private PS_AppSettings appSettings;
    private String pguid;
    private String eguid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras; pguid and eguid are kept for the permission
        // request made after a restore.
        Bundle bundle = getIntent().getExtras();
        this.pguid = bundle.getString("pguid");
        this.eguid = bundle.getString("eguid");
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mApplication = (PS_Application) getApplication();
        appSettings = mApplication.getAppSettingsManager().getAppSettings();
        setContentView(R.layout.ps_subscription_dialog);

        boolean ps_integration = false;

        // Only the first publication decides, and the match ignores case, so "yes" also enables
        // login. At least one publication is expected here.
        if(appSettings.publications.get(0).psintegration.equalsIgnoreCase("YES")) {
            ps_integration = true;
        }

        // email and password are assigned only on this branch, and login() reads both fields.
        if(ps_integration){
            email = (EditText) findViewById(R.id.ps_sollario_login_email);
            email.setHint(mApplication.getString(R.string.str_email));
            password = (EditText) findViewById(R.id.ps_sollario_login_password);
            password.setHint(mApplication.getString(R.string.str_password));
        }else{

            View v = findViewById(R.id.login_container);
            v.setVisibility(View.GONE);

        }

        boolean showInfoBox = false;
        if(appSettings.showsubinfobox.equalsIgnoreCase("YES")){
            showInfoBox = true;
        }

        // Each label is only replaced when its setting is non-empty; otherwise the layout's
        // default text stays. A missing info box image hides its ImageView instead of leaving an
        // empty frame.
        if(showInfoBox){

            View v = findViewById(R.id.ps_trial_info_box);
            v.setVisibility(View.VISIBLE);
            ImageView iv = (ImageView) findViewById(R.id.ps_iv_trial_info);
            if(appSettings.subinfoboximage != null){
                mApplication.getImageManager().loadImage(iv, appSettings.subinfoboximage);
            }else{
                iv.setVisibility(View.GONE);
            }
            if(appSettings.subinfoboxtext != null){
                TextView tv = (TextView) findViewById(R.id.ps_tv_trial_info);
                if(!appSettings.subinfoboxtext.isEmpty()){
                    tv.setText(appSettings.subinfoboxtext);
                }
            }
            if(appSettings.purchaseButtonText != null && !appSettings.purchaseButtonText.isEmpty()){
                Button btn = (Button) findViewById(R.id.btn_purchase);
                btn.setText(appSettings.purchaseButtonText);
            }
            if(appSettings.restoreButtonText != null && !appSettings.restoreButtonText.isEmpty()){
                Button btn = (Button) findViewById(R.id.btn_restore);
                btn.setText(appSettings.restoreButtonText);
            }

        }else if(ps_integration){

            View v = findViewById(R.id.ps_subscription_info_box);
            v.setVisibility(View.GONE);
        }

        // Passing showInfoBox decides which image view receives the custom login image.
        setUpCustomLogin(showInfoBox);

        // Same sizing as the Google purchase dialog: content-sized on tablets, full-width portrait
        // on phones.
        if(mApplication.isTab){
            getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Runs only when showCustomLogin is YES. With the info box shown, the custom image is loaded
     * into the standard login image view. Otherwise the custom image view is shown and the
     * standard one is hidden. An empty description or placeholder keeps the layout's text.
     */
    private void setUpCustomLogin(boolean showInfoBox) {
        if(appSettings.showCustomLogin.equalsIgnoreCase("YES")){
            final ImageView customLoginImage = (ImageView) findViewById(R.id.ps_sollario_customlogin_image);
            final ImageView standardLoginImage = (ImageView) findViewById(R.id.ps_sollario_login_image);

            if(appSettings.showCustomLogin.equalsIgnoreCase("YES") && showInfoBox){
                mApplication.getImageManager().loadImage(standardLoginImage, appSettings.customLoginImage);
            }else{
                customLoginImage.setVisibility(View.VISIBLE);
                mApplication.getImageManager().loadImage(customLoginImage, appSettings.customLoginImage);
                standardLoginImage.setVisibility(View.GONE);
            }

            final TextView description = (TextView) findViewById(R.id.custom_login_description);
            if(!appSettings.customLoginDescription.equals("")){
                description.setText(appSettings.customLoginDescription);
            }

            final EditText firstEditText = (EditText) findViewById(R.id.ps_sollario_login_email);
            if(!appSettings.customLoginFirstPlaceholder.equals("")){
                firstEditText.setHint(appSettings.customLoginFirstPlaceholder);
            }
            final EditText secondEditText = (EditText) findViewById(R.id.ps_sollario_login_password);
            if(!appSettings.customLoginSecondPlaceholder.equals("")){
                secondEditText.setHint(appSettings.customLoginSecondPlaceholder);
            }
            // show the second field as plain text unless it is labelled as a password
            if(! secondEditText.getHint().toString().toLowerCase().contains("password")){
                // For example, a hint of "Member Number" turns into a plain text field. "Your
                // Password" lowercases to contain "password", so that field keeps its masked input
                // type.
                secondEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }
    }

    /**
     * The store is chosen by the application: Amazon builds purchase here, and any other build
     * goes to the Google product dialog.
     */
    public void purchase(View v) {
        if (mApplication.isAmazon()) {
            purchaseAmazon();
        } else {
            purchaseGoogle();
        }
    }

    /**
     * Takes two steps: getAmazonProduct supplies the SKU, and only then is the purchase requested
     * with it. The progress dialog stays up across both calls. It is dismissed on purchase
     * success, which also finishes the activity, or on either failure.
     */
    private void purchaseAmazon() {
        if (mApplication.isNetworkAvailable()) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(mApplication.getString(R.string.str_please_wait));
            progressDialog.show();
            mApplication.getSubscriptionManager().getAmazonProduct(new PS_Misc.GetProductListener() {
                @Override
                public void onSuccess(String product_sku) {
                    mApplication.getSubscriptionManager().requestSubscriptionPurchase(product_sku, new PS_Misc.PurchaseListener() {
                        @Override
                        public void onPurchaseSuccess() {
                            progressDialog.dismiss();
                            finish();
                        }
                        @Override
                        public void onPurchaseFail() {
                            progressDialog.dismiss();
                            Toast.makeText(mApplication, mApplication.getString(R.string.str_purchase_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                @Override
                public void onFail() {
                    progressDialog.dismiss();
                    showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_failed_to_retrieve_product));
                }
            });
        } else {
            showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_no_network_available));
        }
    }

    /**
     * Finishing right after startActivity leaves only the Google purchase dialog on screen, not
     * both windows.
     */
    private void purchaseGoogle(){
        Intent intent = new Intent(this, PS_GooglePurchaseDialog.class );
        startActivity(intent);
        finish();
    }

    /**
     * After the transactions are restored, access is checked for the pguid and eguid taken from
     * the intent. If access is granted, the activity closes. If it is denied, a no-subscription
     * alert is shown and the activity stays open.
     */
    public void restore(View v) {
        if (mApplication != null) {
            final ProgressDialog progressDialog = new ProgressDialog(PS_SubscriptionDialog.this);
            progressDialog.setMessage(mApplication.getString(R.string.str_please_wait));
            progressDialog.show();

            mApplication.getSubscriptionManager().restoreTransactions(new PS_Misc.TransactionRestoreListener() {
                @Override
                public void onTransactionsRestored() {
                    mApplication.getSubscriptionManager().requestPermission(pguid, eguid, new PS_Misc.GetAccessListener() {
                        @Override
                        public void onAccessGranted() {
                            progressDialog.dismiss();
                            finish();
                        }
                        @Override
                        public void onAccessDenied() {
                            progressDialog.dismiss();
                            showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_no_subscription_found));
                        }
                    });
                }
            });
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Works with outside-touch reporting the same way as PS_GooglePurchaseDialog, closing the
        // activity when the touch falls outside its window.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            finish();
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void issues(View v) {
        try{

            // EXTRA_EMAIL expects an array, so the single contact address is wrapped in one.
            String emailAddress = appSettings.ContactDeveloperEmail;
            String aEmailList[] = { emailAddress };
            String emailSubject =  mApplication.getFeedbackEmailSubject();
            // The feedback body is HTML; Html.fromHtml plus toString strips the markup down to
            // plain text for EXTRA_TEXT.
            String emailBody = Html.fromHtml(mApplication.getFeedbackEmailBody()).toString();
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("application/octet-stream");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
            startActivity(emailIntent);
            // Returning here skips the toast. If building or starting the intent throws, for
            // example when no app accepts ACTION_SEND, control falls through to the
            // no-email-client toast.
            return;

        }catch (Exception e){
            e.printStackTrace();
        }

        Toast.makeText(this, mApplication.getString(R.string.str_no_email_client_found), Toast.LENGTH_SHORT).show();
    }

    /**
     * The keyboard is hidden for both fields first. Both values must be non-empty, with no
     * trimming, so a single space counts as entered. The network is checked before doLogin runs.
     */
    public void login(View v) {

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

        String usernameET = email.getText().toString();
        String passwordET = password.getText().toString();

        if(!usernameET.equals("") && !passwordET.equals("")){

            if(mApplication.isNetworkAvailable()){
                doLogin(usernameET, passwordET);
            }else{
                showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_no_network_available));
            }

        }else{
            showMessage(mApplication.getString(R.string.str_error), mApplication.getString(R.string.str_incomplete_details_entered));
        }

    }

    /**
     * The progress dialog cannot be cancelled, so it stays until the login callback dismisses it.
     * Success shows a long toast and finishes the activity. Failure leaves the activity open so
     * the details can be entered again.
     */
    protected void doLogin(String usernameET, String passwordET) {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(mApplication.getString(R.string.str_please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        final PS_LoginManager loginManager = mApplication.getSubscriptionManager().getLoginManager();

        loginManager.login(usernameET, passwordET, new PS_LoginManager.LoginListener() {
            @Override
            public void success() {

                progressDialog.dismiss();

                final Toast toast = Toast.makeText(PS_SubscriptionDialog.this, mApplication.getString(R.string.str_login_successful), Toast.LENGTH_LONG);
                toast.show();
                finish();

            }

            @Override
            public void failure() {

                progressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(PS_SubscriptionDialog.this);
                builder.setTitle(mApplication.getString(R.string.str_login_unsusccessful));
                builder.setMessage(mApplication.getString(R.string.str_please_reenter_details))
                        .setCancelable(false)
                        .setPositiveButton(mApplication.getString(R.string.str_ok), null);
                AlertDialog alert = builder.create();
                // The alert is skipped when the activity is already finishing, because a dialog
                // cannot be shown on a window that is being torn down.
                if( ! isFinishing() ) {
                    alert.show();
                }

            }
        });
    }

    /**
     * Same as the Google dialog's alert, except the button label is the literal "OK" rather than a
     * string resource.
     */
    private void showMessage(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

}
