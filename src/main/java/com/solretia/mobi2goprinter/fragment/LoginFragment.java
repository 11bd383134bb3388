/*
 * Shows a two-page login pager, one page for an API key and one for a username and password, and
 * signs in through the server singleton in two steps. The chosen page builds a credential string
 * ("u:p" or "key:") that is sent to request an API key; onApiKeyRetrievalSuccess stores the
 * returned key and sends it as "key:" for the real login, whose result arrives in onLoginSuccess
 * or onLoginError. The last credentials sent are held in a field and saved once login succeeds,
 * and a stored logged-in flag drives autofill and auto-login from the pager's scroll callback. The
 * host activity must implement both StoreOverviewFragment.OnFragmentInteraction and
 * OnFragmentInteractionListener, because getActivity() is cast to each.
 */
package com.solretia.mobi2goprinter.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.adapter.LoginAdapter;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.solretia.SolreTiaServer;
import com.solretia.mobi2goprinter.util.ConnectionStateManager;
import com.solretia.mobi2goprinter.util.DialogFactory;
import com.solretia.mobi2goprinter.view.CustomMenu;
import com.solretia.mobi2goprinter.view.InfoManager;
import com.solretia.mobi2goprinter.view.ZoomOutPageTransformer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements SolreTiaServer.LoginEvents{
    private static final String TAG = LoginFragment.class.getSimpleName();
    private SolreTiaHelperUtils solreTiaHelperUtils;
    private SolreTiaServer solreTiaServer;
    private EditText usernameEntry;
    private EditText passwordEntry;
    private EditText apiEntry;
    private CheckBox showPasswordCheckBox;
    private Button loginButton;
    private View rootView;
    boolean isPlainTextPasswordMode = false;
    private String credentials;
    private ProgressBar progressBar;
    public LoginFragment() {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Both singletons are fetched here, before onCreateView, which uses solreTiaServer to
        // register this fragment.
        solreTiaHelperUtils = SolreTiaHelperUtils.getInstance(getActivity());
        solreTiaServer = SolreTiaServer.getInstance(getActivity());
    }
    @Override
    public void onResume() {
        super.onResume();
        // initUI has already run in onCreateView, so the checkbox exists. Unchecking it fires the
        // listener, which switches a present password field back to hidden input. The checkbox is
        // then shown even on the API page, until the next scroll callback hides it.
        showPasswordCheckBox.setChecked(false);
        showPasswordCheckBox.setVisibility(View.VISIBLE);
        if(SolreTiaConstants.DEBUG_MODE){
            InfoManager.getInstance(getActivity()).doDevModeSnackBarMessage(rootView);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        InfoManager.getInstance(getActivity()).hide();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((StoreOverviewFragment.OnFragmentInteraction)getActivity()).onMenuModeChanged(CustomMenu.MODE_LOGIN);
        // Registered on each view creation and removed in onDestroyView, so the server's listener
        // list holds this fragment only between those two calls.
        solreTiaServer.getLoginListeners().add(this);
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        initUI(rootView);
        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        solreTiaServer.getLoginListeners().remove(this);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_custom, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The menu button is handed to the activity through the same interaction interface
            // used to set the menu mode.
            case R.id.action_menu: {
                ((StoreOverviewFragment.OnFragmentInteraction)getActivity()).onMenuPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    private void initUI(View rootView){
        final Typeface regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        ((TextView)rootView.findViewById(R.id.textView)).setTypeface(regular);
        showPasswordCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxShowPassword);
        showPasswordCheckBox.setChecked(false);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // If the checkbox is checked, unblur the passwordEntry
                isPlainTextPasswordMode = isChecked;
                // passwordEntry is only found once the pager reports the password page, so before
                // that the choice is only recorded in isPlainTextPasswordMode.
                if(passwordEntry!=null){
                    if(isChecked){
                        passwordEntry.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|
                                InputType.TYPE_CLASS_TEXT);
                    }else{
                        passwordEntry.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|
                                InputType.TYPE_CLASS_TEXT);
                    }
                }
            }
        });
        LoginAdapter mAdapter = new LoginAdapter(getActivity());
        final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(mAdapter);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the leftmost page shown, so it stays 0 while swiping away from the
                // API page until the password page fully takes over. The entry fields are looked
                // up only in this callback, so they stay null until it has run for their page.
                if (position == 0) {//always start on the api page
                    showPasswordCheckBox.setVisibility(View.INVISIBLE);
                    apiEntry = (EditText) viewPager.findViewById(R.id.editTextAPIKey);
                    //IS credential EXISTING?
                    autoFillApiFieldIfPossible();
                    // In debug mode the placeholder key overwrites whatever autofill just put in.
                    if(SolreTiaConstants.DEBUG_MODE){
                    apiEntry.setText("YOUR_API_KEY");}
                } else {
                    showPasswordCheckBox.setVisibility(View.VISIBLE);
                    passwordEntry = (EditText) viewPager.findViewById(R.id.editTextPassword);
                    usernameEntry = (EditText) viewPager.findViewById(R.id.editTextUserName);
                    //IS credential EXISTING?
                    autoFillUserNameFieldsIfPossible();
                }
                // Runs on every scroll callback on either page, so while the stored flag says
                // logged in, each callback sends a new key request.
                autoAuthenticatedLoginIfPossible();
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.scrollBy(0, 0);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.solretia_green),
                android.graphics.PorterDuff.Mode.SRC_IN);
        loginButton = (Button) rootView.findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 is the API key page; any other page is treated as username and password.
                if(viewPager.getCurrentItem()==0){
                    doApiLogin();

                }else{
                    doUsernamePasswordLogin();
                }
            }
        });
        // The switch's text names the page it will move to next: after moving to the password page
        // it offers the API key option, and the reverse.
        final TextView viewSwitchButton = (TextView) rootView.findViewById(R.id.textViewApiOption);
        viewSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(viewPager.getCurrentItem()==0){
                    viewPager.setCurrentItem(1, true);
                    viewSwitchButton.setText(getResources().getString(R.string.api_key));
                }else{
                    viewPager.setCurrentItem(0, true);
                    viewSwitchButton.setText(getResources().getString(R.string.prefer_password));
                }
            }
        });
    }
    //////////////////LOGIN CHECKS
    private void doUsernamePasswordLogin() {
        // When offline the request is never sent; undoLoadingMode keeps the button enabled and the
        // reason is shown in a snackbar.
        if(ConnectionStateManager.isConnected(getActivity())){
            doLoadingMode();
            validateUsernamePasswordInputsAndLogin(usernameEntry,passwordEntry);
        }else{
            undoLoadingMode();
            doSnackBarMessage(getResources().getString(R.string.error_no_connection));
        }
    }
    private void doApiLogin() {
        if(ConnectionStateManager.isConnected(getActivity())){
            doLoadingMode();
            validateApiInputsAndLogin(apiEntry);
        }else{
            undoLoadingMode();
            doSnackBarMessage(getResources().getString(R.string.error_no_connection));
        }

    }
    /**
     * Both fields are checked before returning, so both errors can show at once. With username "u"
     * and password "p", the credential sent is "u:p".
     */
    private void validateUsernamePasswordInputsAndLogin(EditText usernameEntry,EditText passwordEntry) {
        String usernameCrd = usernameEntry.getText().toString();
        String passwordCrd = passwordEntry.getText().toString();
        boolean isReadyToLogin = true;
        if (usernameCrd.length() <= 0) {
            usernameEntry.setError(getResources().getString(R.string.error_username));
            isReadyToLogin = false;
        }
        if (passwordCrd.length() <= 0) {
            passwordEntry.setError(getResources().getString(R.string.error_password));
            isReadyToLogin = false;
        }
        if (!isReadyToLogin) {
            undoLoadingMode();
        } else {
            doAuthenticatedApiKeyRetrieval(usernameCrd + ":" + passwordCrd);
        }
    }
    /**
     * A key "abc" is sent as "abc:", the same name:secret shape with an empty second part.
     */
    private void validateApiInputsAndLogin(EditText apiEntry) {
        String apiKey = apiEntry.getText().toString();
        boolean isAPIReady = true;
        if (apiKey.length() <= 0) {
            apiEntry.setError(getResources().getString(R.string.error_api));
            isAPIReady = false;
        }
        if (!isAPIReady) {
            undoLoadingMode();
        } else {
            doAuthenticatedApiKeyRetrieval(apiKey + ":");
        }
    }
    /**
     * undoLoadingMode is called on each validation failure and in every success and error
     * callback, which re-enables the button.
     */
    public void doLoadingMode(){
        progressBar.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);
    }
    public void undoLoadingMode(){
        progressBar.setVisibility(View.INVISIBLE);
        loginButton.setEnabled(true);
    }

    /////CALLBACKS
    private void doAuthenticatedApiKeyRetrieval(String credentials) {
        // The credentials are kept so handleLoginSuccess can save them; the server answers through
        // onApiKeyRetrievalSuccess or onApiKeyRetrievalError.
        this.credentials=credentials;
        SolreTiaLog.getInstance().writeToConsole(TAG, "doAuthenticatedApiKeyRetrieval");
        solreTiaServer.doAuthenticatedApiKeyRequest(this.credentials);
    }
    private void doAuthenticatedLogin(String credentials) {
        // This replaces the stored credentials with "key:", so after a successful login the saved
        // credentials are in API key form, not any username and password typed in.
        this.credentials=credentials;
        SolreTiaLog.getInstance().writeToConsole(TAG, "doAuthenticatedLogin");
        solreTiaServer.doAuthenticatedLogin(this.credentials);
    }
    /**
     * Sets the logged-in flag and saves the "key:" credentials, passes the response array to the
     * activity, then leaves loading mode.
     */
    private void handleLoginSuccess(JSONArray response) {
        hideSoftKeyboard();
        SolreTiaLog.getInstance().writeToConsole(TAG, "LOGIN SUCCESS " + response.toString());
        solreTiaHelperUtils.setIsLoggedIn();
        solreTiaHelperUtils.saveCredentials(credentials);
        ((OnFragmentInteractionListener)getActivity()).onFragmentLogin(response);
        undoLoadingMode();
    }
    private void handleLoginFailure(VolleyError error) {
        hideSoftKeyboard();
        SolreTiaLog.getInstance().writeToConsole(TAG, "LOGIN Failure ");
        loginButton.setEnabled(true);
        // Clearing the logged-in flag stops autoAuthenticatedLoginIfPossible from retrying with
        // the stored key.
        solreTiaHelperUtils.unsetIsLoggedIn();
        String message = ConnectionStateManager.retrieveError(getActivity(), error).getUserFriendlyErrorMessage();
        DialogFactory.getInstance().showGenericMessage(getActivity(), getActivity().getResources().getString(R.string.error_something_not_right), message);
        undoLoadingMode();
    }
    private void doSnackBarMessage(String message) {
        Snackbar snackbar = InfoManager.getInstance(getActivity()).Build(message, rootView)
                .setAction("GOT IT!", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
        snackbar.show();
    }
    private void autoAuthenticatedLoginIfPossible() {
        if (solreTiaHelperUtils.isLoggedIn()) {
            // Uses the stored API key rather than the saved credentials string, sending "key:"
            // through the same two-step flow as a manual login.
            doAuthenticatedApiKeyRetrieval(SolreTiaHelperUtils.getApiKey() + ":");
            SolreTiaLog.getInstance().writeToConsole(TAG, "LOGIN auto");
            hideSoftKeyboard();
        }
    }
    private void autoFillUserNameFieldsIfPossible() {
        if (solreTiaHelperUtils.isLoggedIn()) {
            // After a login the saved credentials are "key:", which splits into one part, so the
            // username and password fields are left as they are. Only a two-part value such as
            // "u:p" fills them.
            String[] savedCredentials = solreTiaHelperUtils.getCredentials().split(":");
            if(savedCredentials.length>1) {
                usernameEntry.setText(savedCredentials[0]);
                passwordEntry.setText(savedCredentials[1]);
                SolreTiaLog.getInstance().writeToConsole(TAG, "LOGIN auto");
            }
            hideSoftKeyboard();
        }
    }
    private void autoFillApiFieldIfPossible() {
        if (solreTiaHelperUtils.isLoggedIn()) {
            String[] savedCredentials = solreTiaHelperUtils.getCredentials().split(":");
            // A saved "abc:" splits to ["abc"], so the field gets the key back.
            if(savedCredentials.length>0) {
                apiEntry.setText(savedCredentials[0]);
                SolreTiaLog.getInstance().writeToConsole(TAG, "LOGIN auto");
            }
            hideSoftKeyboard();
        }
    }
    private void hideSoftKeyboard(){
        // Any view in the window gives a usable token. The password field is the one used, so
        // nothing is hidden before the password page has been scrolled to.
        if(passwordEntry!=null) {//just to clear the KeyBoard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordEntry.getWindowToken(), 0);
        }
    }
    /**
     * Implemented by the host activity, which receives the login response array.
     */
    public interface OnFragmentInteractionListener {

        public void onFragmentLogin(JSONArray response);
    }

    @Override
    public void onLoginSuccess(JSONArray jsonArray) {
        handleLoginSuccess(jsonArray);
    }

    @Override
    public void onLoginError(VolleyError volleyError) {
        handleLoginFailure(volleyError);
    }

    /**
     * Expects a JSON body with a "key" field. The key is stored, then used as "key:" for the
     * actual login. A body that can't be read is a failed retrieval.
     */
    @Override
    public void onApiKeyRetrievalSuccess(String response) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "onApiKeyRetrievalSuccess");
        JSONObject dataObject;
        try {
            dataObject = new JSONObject(response);
            String apiKey = dataObject.getString("key");
            SolreTiaHelperUtils.setApiKey(apiKey);
            doAuthenticatedLogin(dataObject.getString("key")+":");
        } catch (JSONException e) {
            e.printStackTrace();
            onApiKeyRetrievalError(new ParseError(e));
        }
    }

    @Override
    public void onApiKeyRetrievalError(VolleyError volleyError) {
        hideSoftKeyboard();
        SolreTiaLog.getInstance().writeToConsole(TAG, "onApiKeyRetrievalError Failure ");
        loginButton.setEnabled(true);
        solreTiaHelperUtils.unsetIsLoggedIn();
        undoLoadingMode();
        String message = ConnectionStateManager.retrieveError(getActivity(), volleyError).getUserFriendlyErrorMessage();
        DialogFactory.getInstance().showGenericMessage(getActivity(), getActivity().getResources().getString(R.string.error_something_not_right), message);

    }
}
