/*
 * Shows the app description and, on request, runs the Google Sign-In flow, then registers the
 * signed-in account with the backend through a PUT request. The server reply adds a session id to
 * the same request fields, and the result is stored as the current user before a premium check
 * runs. Only after that check does the screen set RESULT_OK and finish. Other screens use
 * requestSignIn to open this screen and run a callback when it ends in success.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.proxy.ProxyComponent;

import http.ResponseCallback;
import app.core.PremiumManager;
import app.core.ProxyActivity;
import app.core.RequestSender;
import app.core.UserStore;
import res.R;

import base.ActivityResultContract;
import base.BaseActivity;

public final class GoogleSignInActivity extends ProxyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_sign_in);
        TextView txtDesc = getView(R.id.txtDesc, TextView.class);
        txtDesc.setText(PremiumManager.getAppInfo(getActivity()).description);
    }

    /**
     * The View parameter is not used; the whole flow is driven by the result contract passed to
     * startForResult.
     */
    public void signin(View view) {
        getActivity().startForResult(new ActivityResultContract<GoogleSignInAccount>() {
            @Override
            public Intent createIntent(@NonNull Context context) {
                // requestEmail is added to the default options so getEmail() on the returned
                // account carries the address sent as the "account" field.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
                GoogleSignInClient client = GoogleSignIn.getClient(getActivity(), gso);
                return client.getSignInIntent();
            }

            @Override
            public GoogleSignInAccount parseResult(int resultCode, Intent data) {
                // getResult throws ApiException when sign-in fails or is cancelled; the exception
                // is printed and null is returned, so onActivityResult takes its failure branch.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    return account;
                } catch (ApiException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onActivityResult(boolean success, @Nullable GoogleSignInAccount result) {
                // Both checks are needed because parseResult returns null on failure even when the
                // contract reports success.
                if (success && result != null) {
                    JSONObject requestParams = new JSONObject();
                    requestParams.put("systemUserId", result.getId());
                    requestParams.put("account", result.getEmail());
                    requestParams.put("name", result.getDisplayName());
                    // The photo URL may be absent, in which case the "photoUrl" key is left out
                    // rather than sent as null.
                    if (result.getPhotoUrl() != null) {
                        requestParams.put("photoUrl", result.getPhotoUrl().toString());
                    }
                    // The app name is lowercased here, while the price, trial and order requests
                    // in PremiumActivity send it unchanged.
                    requestParams.put("app", PremiumManager.getAppInfo(getActivity()).name.toLowerCase());

                    RequestSender.sendPutAuto(getActivity(), "https://www.service.example/user/v1/account/signinGoogle", requestParams, new ResponseCallback() {
                        // The premium flag is ignored: sign-in counts as successful whether or not
                        // the user has premium.
                        private void onPremiumChecked(Boolean hasPremium) {
                            Toast.makeText(getContext(), "signin success", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            // RESULT_OK is set before finish() so it is the result the launching
                            // screen receives.
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void onResponse(JSONObject response, int code) {
                            // The request fields are reused: the returned sid is added, the object
                            // is serialized and parsed into UserInfo, so its fields are filled
                            // from matching keys.
                            requestParams.put("sid", response.getString("sid"));
                            UserInfo userInfo = JSON.parseObject(requestParams.toJSONString(), UserInfo.class);
                            UserStore.saveUser(userInfo);
                            // The user is saved first so the premium check runs with the new
                            // account already stored.
                            PremiumManager.checkPremium(getActivity(), this::onPremiumChecked);
                        }
                    });
                } else {
                    Toast.makeText(getContext(), "signin failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The contract has no payload, so parseResult always yields null and only the success flag
     * matters; the runnable is skipped on failure or cancellation.
     */
    public static void requestSignIn(BaseActivity activity, Runnable runnable) {
        activity.startForResult(new ActivityResultContract<Void>() {
            @Override
            public Intent createIntent(@NonNull Context context) {
                return ProxyComponent.createIntent(context, GoogleSignInActivity.class);
            }

            @Override
            public Void parseResult(int resultCode, Intent data) {
                return null;
            }

            @Override
            public void onActivityResult(boolean success, @Nullable Void result) {
                if (success) {
                    runnable.run();
                }
            }
        });
    }
}
