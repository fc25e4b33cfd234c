/*
 * Runs a server-driven generic call: the query string goes to mSHRService as GenericCall or
 * GenericCallWithValidation, and the reply says what to store and what to show. The constructor
 * takes LANG from the query string into language and saves it. buildRequest picks the method from
 * withValidation and usePin. handleSuccessResult copies the reply's fields into instance state and
 * acts first on resultCode, then on actionType. Those fields feed a result dialog, the corporate
 * password screen, a browser view or MessageViewWithOK, and several branches finish the calling
 * Activity.
 */
package app.task;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.analytics.model.Location;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.config.StringPassthrough;
import app.core.AppUtils;
import app.core.LocalizationCache;
import app.dialogs.DialogHandler;
import org.apache.http.message.BasicNameValuePair;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.CorpPwdActivity;
import hk.org.ha.mshr.MessageViewWithOK;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericCallTask extends BaseServiceTask {

    protected final String serviceName = "mSHRService";
    /**
     * Replaced in buildRequest by the method name actually used, so after a request it names that
     * call.
     */
    protected String callType = "GenericCall";

    /**
     * Holds next2NdPwd and deviceId joined by one space. It is split again right away so each part
     * can be stored on its own.
     */
    String pendingLoginValue;
    /**
     * Result codes compared with resultCode in handleSuccessResult.
     */
    String actionCode1 = "1";
    String actionCode2 = "2";
    String actionCode3 = "3";
    String actionCode4 = "4";

    /**
     * actionType values that decide how actionContent is presented.
     */
    String urlKey = "url";
    String html1Key = "html1";
    String html2Key = "html2";
    String html3Key = "html3";
    String html4Key = "html4";

    /**
     * JSON keys read from the reply data. Several of them also serve as Intent extra names or
     * stored setting keys: noActionKey, noActionContentKey, actionContentKey, actionContentChiKey
     * and actionTypeKey as extras, next2NdPwdKey and deviceIdKey as settings.
     */
    String resultCodeKey = "resultCode";
    String errorCodeKey = "errorCode";
    String actionTypeKey = "actionType";
    String actionContentKey = "actionContent";
    String actionContentChiKey = "actionContentChi";
    String next2NdPwdKey = "next2NdPwdPOS";
    String deviceIdKey = "deviceID";
    String validationMsgKey = "validationMsg";
    String validationMsgChiKey = "validationMsgChi";
    String yesBtnMsgKey = "yesBtnMsg";
    String yesBtnMsgChiKey = "yesBtnMsgChi";
    String noBtnMsgKey = "noBtnMsg";
    String noBtnMsgChiKey = "noBtnMsgChi";
    String yesActionKey = "yesAction";
    String noActionKey = "noAction";
    String noActionContentKey = "noActionContent";

    /**
     * Key read from the reply for a new language, also used as the extra name that carries the
     * language to MessageViewWithOK.
     */
    String setLanguageKey = "setLanguage";
    /**
     * Extra name under which the original query string reaches CorpPwdActivity.
     */
    String inputParmsKey = "InputParms";

    /**
     * Filled from the reply by handleSuccessResult. A key that is missing or JSON null leaves the
     * field's earlier value, which starts as null.
     */
    String resultCode = null;
    String errorCode = null;
    String actionType = null;
    String actionContent = null;
    String actionContentChi = null;
    String next2NdPwd = null;
    String deviceId = null;
    String validationMsg = null;
    String validationMsgChi = null;
    String yesBtnMsg = null;
    String yesBtnMsgChi = null;
    String noBtnMsg = null;
    String noBtnMsgChi = null;
    String yesAction = null;
    String noAction = null;
    String noActionContent = null;
    /**
     * Set from LANG in the constructor and replaced only by a non-empty setLanguage in the reply.
     * It may stay null.
     */
    String language = null;
    String redirectUrl = null;
    String yesButtonText = null;
    String noButtonText = null;

    /**
     * Set through setUsePin. It adds usePin and checkOrUpdate to a validated request, and on
     * success it switches the stored UsePin setting on.
     */
    Boolean usePin = false;
    Boolean pendingRedirect = false;
    protected Activity activity;
    AppUtils prefs;
    String queryString = null;
    Boolean withValidation = null;
    /**
     * A single Intent reused by the corporate password and MessageViewWithOK branches. The url
     * branch replaces it with an ACTION_VIEW Intent.
     */
    Intent intent = null;
    DialogHandler messageDialog;
    Location messageInfo;

    /**
     * activity is assigned before applyQueryString because that method writes settings through it.
     * A null queryString throws in the split, and a null withValidation throws when it is unboxed
     * below.
     */
    public GenericCallTask(Activity activity, String queryString, Boolean withValidation)
    {
        super(activity);
        this.activity = activity;
        prefs = AppUtils.getInstance(activity);
        this.queryString = queryString;

        applyQueryString(queryString);
        withValidation.booleanValue();
        this.withValidation = withValidation;

        intent = new Intent();
    }
    /**
     * Sends the user to CorpPwdActivity with noAction, noActionContent and the query string, each
     * passed through StringPassthrough, then finishes the current Activity. The local names do not
     * match the values they carry: next2NdPwdPass holds noAction and callTypePass holds
     * noActionContent.
     */
    private void launchCorpPwdActivity() {
        StringPassthrough passthrough = new StringPassthrough();
        intent.setClass(activity, CorpPwdActivity.class);
        intent.putExtra("fromActivity", "GenericCall");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String next2NdPwdPass = passthrough.passthrough(noAction);
        String callTypePass = passthrough.passthrough(noActionContent);
        String queryStringPass = passthrough.passthrough(queryString);

        intent.putExtra(noActionKey, next2NdPwdPass);
        intent.putExtra(noActionContentKey, callTypePass);
        intent.putExtra(inputParmsKey,queryStringPass);

        activity.startActivityForResult(intent, 200);
        activity.finish();
    }
    @Override
    protected void handleResult(JSONObject json){
        super.handleResult(json);

        // The base class receives the reply together with getContext() cast to Activity and that
        // context's simple class name.
        super.dispatchResult(json,(Activity)(getContext()),getContext().getClass().getSimpleName());

    }
    @Override
    public void handleErrorInfo(JSONObject json, String msg) {   //for invalid session checking
        super.handleErrorInfo(json, msg);
        try {

            JSONArray errorInfo = json.getJSONArray("errorInfo");
            JSONObject jsonObj = errorInfo.getJSONObject(0);
            String errorCode = jsonObj.getString("errCode");

            boolean logginState = false;
            if(PreferenceStore.hasKey("LoginState", 2, getContext()))
            {
                logginState = (Boolean)PreferenceStore.getSetting(4, "LoginState", 2, getContext()).getValue();
            }

            if(errorCode.equals("E00002"))
            {
                PreferenceStore.writeSetting(
                        1,
                        new PreferenceEntry(false, "LoginState", false), 2, getContext());
                PreferenceStore.writeSetting(
                        1,
                        new PreferenceEntry(false, "lastAccess", ""), 1, getContext());
            }

            logginState = false;
            if(PreferenceStore.hasKey("LoginState", 2, getContext()))
            {
                logginState = (Boolean)PreferenceStore.getSetting(4, "LoginState", 2, getContext()).getValue();
            }

            JSONObject jsondata = ResponseParser.extractData(json);

        } catch (JSONException e1) {

            AppUtils.logError(e1.toString());
        }

    }
    /**
     * The steps run in a fixed order: PIN-related settings first, then every reply field copied
     * into the instance, then the resultCode branch, then the actionType branch. One reply can
     * therefore both show the result dialog and start another screen.
     */
    @Override
    public void handleSuccessResult(JSONObject json,String msg)
    {
        super.handleSuccessResult(json, msg);
        // Later steps read every field from the data part extracted from the reply, not from the
        // outer JSON.
        JSONObject jsondata = ResponseParser.extractData(json);

        // When validation and PIN are used together, the fingerprint option is switched off and
        // the stored encrypted second password is cleared.
        if(withValidation && usePin)
        {
            PreferenceStore.writeSetting(
                    1,
                    new PreferenceEntry(false, "EnableFingerPrint", false), 2, activity);
            PreferenceStore.writeSetting(
                    1,
                    new PreferenceEntry(false, "EncryptSecondPwd", ""), 1, activity);
        }
        // UsePin is stored as true after any successful reply while usePin is set, whether or not
        // validation was used.
        if(usePin)
        {
            PreferenceStore.writeSetting(
                    1,
                    new PreferenceEntry(false, "UsePin", true), 2, activity.getBaseContext());
        }

        try {

            // Each key is copied only when it is present and not JSON null, so an absent key
            // leaves the field as it was.
            if(jsondata.isNull(resultCodeKey) != true){
                resultCode =  jsondata.getString(resultCodeKey);
            }

            if(jsondata.isNull(errorCodeKey) != true){
                errorCode =  jsondata.getString(errorCodeKey);
            }

            if(jsondata.isNull(actionTypeKey) != true){
                actionType =  jsondata.getString(actionTypeKey);
            }

            if(jsondata.isNull(actionContentKey) != true){
                actionContent =  jsondata.getString(actionContentKey);
            }

            if(jsondata.isNull(actionContentChiKey) != true){
                actionContentChi =  jsondata.getString(actionContentChiKey);
            }

            if(jsondata.isNull(next2NdPwdKey) != true){
                next2NdPwd =  jsondata.getString(next2NdPwdKey);
            }

            if(jsondata.isNull(deviceIdKey) != true){
                deviceId =  jsondata.getString(deviceIdKey);
            }

            if(jsondata.isNull(validationMsgKey) != true){
                validationMsg =  jsondata.getString(validationMsgKey);
            }

            if(jsondata.isNull(validationMsgChiKey) != true){
                validationMsgChi =  jsondata.getString(validationMsgChiKey);
            }

            if(jsondata.isNull(yesBtnMsgKey) != true){
                yesBtnMsg =  jsondata.getString(yesBtnMsgKey);
            }

            if(jsondata.isNull(yesBtnMsgChiKey) != true){
                yesBtnMsgChi =  jsondata.getString(yesBtnMsgChiKey);
            }

            if(jsondata.isNull(noBtnMsgKey) != true){
                noBtnMsg =  jsondata.getString(noBtnMsgKey);
            }

            if(jsondata.isNull(noBtnMsgChiKey) != true){
                noBtnMsgChi =  jsondata.getString(noBtnMsgChiKey);
            }

            if(jsondata.isNull(yesActionKey) != true){
                yesAction =  jsondata.getString(yesActionKey);
            }

            if(jsondata.isNull(noActionKey) != true){
                noAction =  jsondata.getString(noActionKey);
            }

            if(jsondata.isNull(noActionContentKey) != true){
                noActionContent =  jsondata.getString(noActionContentKey);
            }

            // An empty setLanguage keeps the language that was taken from LANG.
            if(jsondata.isNull(setLanguageKey) != true){
                if(!jsondata.getString(setLanguageKey).isEmpty()){
                    language =  jsondata.getString(setLanguageKey);
                }
            }

            if(errorCode != null)
            {
                if(!errorCode.isEmpty())
                {
                }

            }

            if(resultCode != null)
            {
                if(!resultCode.isEmpty())
                {
                    // An empty resultCode is skipped like a null one, and codes other than 1 to 4
                    // trigger nothing.
                    if(resultCode.equals(actionCode1)) // action code 1: store the password position and device ID and mark as logged in
                    {
                        // Example: next2NdPwdPOS 3 and deviceID abc give "3 abc". split(" ")[0]
                        // stores 3 and split(" ", -1)[1] stores abc. The -1 limit keeps a trailing
                        // empty part, so an empty deviceId gives "3 " and still yields index 1 as
                        // "".
                        pendingLoginValue = next2NdPwd + " " + deviceId;
                        PreferenceStore.writeSetting(
                                1,
                                new PreferenceEntry(false, next2NdPwdKey, pendingLoginValue.split(" ")[0]), 2, activity.getBaseContext());
                        PreferenceStore.writeSetting(
                                1,
                                new PreferenceEntry(false, deviceIdKey, pendingLoginValue.split(" ", -1)[1]), 1, activity.getBaseContext());

                        // On code 1, after the two values are stored, the app is marked as logged
                        // in and as activated and launched.
                        PreferenceStore.writeSetting(
                                1,
                                new PreferenceEntry(false, "LoginState", true), 2, activity.getBaseContext());
                        PreferenceStore.writeSetting(
                                1,
                                new PreferenceEntry(false, "IsActiviatedAndlaunched", true), 2, activity.getBaseContext());
                    }
                    else if(resultCode.equals(actionCode2)) // action code 2: nothing to do
                    {
                    }
                    else if(resultCode.equals(actionCode3)) // action code 3: store the password position and open the corporate password screen
                    {
                        // On code 3 only the password position is stored. deviceId is joined in
                        // but never saved, and the corporate password screen then replaces the
                        // current one.
                        pendingLoginValue = next2NdPwd + " " + deviceId;

                        PreferenceStore.writeSetting(
                                1,
                                new PreferenceEntry(false, next2NdPwdKey, pendingLoginValue.split(" ")[0]), 2, activity.getBaseContext());

                        launchCorpPwdActivity();
                    }
                    else if(resultCode.equals(actionCode4)) // action code 4: show the validation message
                    {
                        pendingLoginValue = next2NdPwd + " " + deviceId;

                        PreferenceStore.writeSetting(
                                1,
                                new PreferenceEntry(false, next2NdPwdKey, pendingLoginValue.split(" ")[0]), 2, activity.getBaseContext());

                        pendingRedirect = true;

                        // language comes from LANG in the query string or from a non-empty
                        // setLanguage, and may be null. Only "zh" selects the Chinese texts;
                        // any other value, null included, uses English.
                        if("zh".equals(language))
                        {
                            messageInfo = new Location("A0001", "00003", validationMsgChi, "00004", validationMsgChi);
                            yesButtonText = yesBtnMsgChi;
                            noButtonText = noBtnMsgChi;
                        }
                        else if("en".equals(language))
                        {
                            messageInfo = new Location("A0001", "00003", validationMsg, "00004", validationMsg);
                            yesButtonText = yesBtnMsg;
                            noButtonText = noBtnMsg;
                        }
                        else
                        {
                            //default english
                            messageInfo = new Location("A0001", "00003", validationMsg, "00004", validationMsg);
                            yesButtonText = yesBtnMsg;
                            noButtonText = noBtnMsg;
                        }

                        // DialogHandler receives everything the yes and no choices need: both
                        // actions and button texts, the query string, the validation flag, the
                        // password position, the device ID and noActionContent.
                        messageDialog = new DialogHandler(activity);
                        messageDialog.showResultDialog(messageInfo, "GenericCall", yesAction, yesButtonText, noAction, noButtonText, queryString, withValidation, next2NdPwd, deviceId, noActionContent);
                    }
                }
            }

            // actionType is handled separately from resultCode. url opens actionContent with
            // ACTION_VIEW, html1 shows it in an error dialog, and html2 to html4 open
            // MessageViewWithOK with both language versions. Any other value does nothing.
            if(actionType != null && !actionType.isEmpty())
            {
                if(actionType.equals(urlKey))
                {
                    // A url action needs actionContent in the reply. The request code is 200, and
                    // the Activity is finished right after the browser view starts.
                    redirectUrl = actionContent;
                    Uri uri = Uri.parse(redirectUrl);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivityForResult(intent, 200);
                    activity.finish();
                }
                else if(actionType.equals(html1Key))
                {
                    Location contentInfo;
                    // Same language rule as action code 4: only "zh" picks the Chinese content,
                    // and a null language uses English.
                    if("zh".equals(language))
                    {
                        contentInfo = new Location("A0001", "00003", actionContentChi, "00004", actionContentChi);
                    }
                    else if("en".equals(language))
                    {
                        contentInfo = new Location("A0001", "00003", actionContent, "00004", actionContent);
                    }
                    else
                    {
                        contentInfo = new Location("A0001", "00003", actionContent, "00004", actionContent);
                    }

                    messageDialog = new DialogHandler(activity);
                    messageDialog.showErrorDialog(contentInfo, "GenericCall");
                }
                else if(actionType.equals(html2Key))
                {
                    // html2, html3 and html4 run identical steps. They differ only in the
                    // actionType value passed on as an extra.
                    intent.setClass(activity, MessageViewWithOK.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    StringPassthrough passthrough = new StringPassthrough();
                    String acnPass = passthrough.passthrough(actionContent);
                    String acnChiPass = passthrough.passthrough(actionContentChi);
                    String languagePass = passthrough.passthrough(language);     //language
                    String actionTypePass = passthrough.passthrough(actionType); //actionType

                    intent.putExtra(actionContentKey, acnPass);
                    intent.putExtra(actionContentChiKey, acnChiPass);
                    intent.putExtra(setLanguageKey, languagePass);
                    intent.putExtra(actionTypeKey, actionTypePass);

                    activity.startActivityForResult(intent, 200);
                    activity.finish();
                }
                else if(actionType.equals(html3Key))
                {

                    intent.setClass(activity, MessageViewWithOK.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    StringPassthrough passthrough = new StringPassthrough();
                    String acnPass = passthrough.passthrough(actionContent);
                    String acnChiPass = passthrough.passthrough(actionContentChi);
                    String languagePass = passthrough.passthrough(language);     //language
                    String actionTypePass = passthrough.passthrough(actionType); //actionType

                    intent.putExtra(actionContentKey, acnPass);
                    intent.putExtra(actionContentChiKey, acnChiPass);
                    intent.putExtra(setLanguageKey, languagePass);
                    intent.putExtra(actionTypeKey, actionTypePass);

                    activity.startActivityForResult(intent, 200);
                    activity.finish();
                }
                else if(actionType.equals(html4Key))
                {
                    intent.setClass(activity, MessageViewWithOK.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    StringPassthrough passthrough = new StringPassthrough();
                    String acnPass = passthrough.passthrough(actionContent);
                    String acnChiPass = passthrough.passthrough(actionContentChi);
                    String languagePass = passthrough.passthrough(language);     //language
                    String actionTypePass = passthrough.passthrough(actionType); //actionType

                    intent.putExtra(actionContentKey, acnPass);
                    intent.putExtra(actionContentChiKey, acnChiPass);
                    intent.putExtra(setLanguageKey, languagePass);
                    intent.putExtra(actionTypeKey, actionTypePass);

                    activity.startActivityForResult(intent, 200);
                    activity.finish();
                }
            }
        }
        catch (JSONException e1)
        {
            AppUtils.logError(e1.toString());
        }
    }

    @Override
    protected void registerHandlers() {
        super.registerHandlers();

        // Only the invalid-session handler is enabled, fewer than in the PDF and appointment
        // tasks.
        super.setHandlerEnabled(BaseServiceTask.HandlerKey.INVALID_SESSION, true);
    }
    // picks the LANG value out of the query string and stores it as the preferred language
    public  void  applyQueryString(String queryString){

        // Example: LANG=zh&ID=5 splits into LANG=zh and ID=5, so language becomes zh. The value is
        // everything after the first =, and if LANG repeats, the last one wins. A part with no =,
        // an empty query string included, makes indexOf return -1, and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        for (String param : queryString.split("&")) {
            String pair = "" + param;
            int key = pair.indexOf('=');
            String paramName = pair.substring(0, key);
            String paramValue = pair.substring(key + 1, pair.length());

            if(paramName.equals("LANG"))
            {
                language = paramValue;
            }
        }
        // language is saved as UserPref and set on LocalizationCache even when no LANG was found,
        // in which case it is null.
        PreferenceStore.writeSetting(
                1,
                new PreferenceEntry(false, "UserPref", language), 2, activity.getBaseContext());

        LocalizationCache.setLanguage(language);
    }
    protected JSONObject buildRequest(String... params) {
        JSONObject json = null;

        if (withValidation == Boolean.TRUE)
        {
            // callType is replaced here, so the field names the method of the last request built.
            callType = "GenericCallWithValidation";
            buildRequestParams(serviceName,callType,activity);
            List<BasicNameValuePair> request = buildRequestParams(serviceName,callType,activity);

            // usePin adds usePin=Y and checkOrUpdate=U only on the validated path. The plain
            // GenericCall request ignores usePin.
            if(usePin)
            {
                request.add(new BasicNameValuePair("usePin", "Y"));
                request.add(new BasicNameValuePair("checkOrUpdate", "U"));
            }
            // Both paths send the raw query string as InputParms together with the OS type.
            request.add(new BasicNameValuePair("InputParms", queryString));
            request.add(new BasicNameValuePair("OSType", "Android"));

            for(int s =0; s < request.size(); s++)
            {
                request.get(s);
            }
            WebServiceClient client = new WebServiceClient(activity);

            client.storeValue(null, activity);
            json = client.request(WebServiceClient.ServiceCall.GENERICCALLWITHVALIDATION, request);
        }
        else
        {
            callType = "GenericCall";
            buildRequestParams(serviceName,callType,activity);
            List<BasicNameValuePair> request = buildRequestParams(serviceName,callType,activity);

            request.add(new BasicNameValuePair("InputParms", queryString));
            request.add(new BasicNameValuePair("OSType", "Android"));

            WebServiceClient client = new WebServiceClient(activity);

            client.storeValue(null, activity);
            json = client.request(WebServiceClient.ServiceCall.GENERICCALL, request);
        }

        return json;
    }
    /**
     * Must be called before the task executes, since buildRequest and handleSuccessResult both
     * read usePin.
     */
    public void setUsePin(Boolean b)
    {
        usePin = b;
    }
    @Override
    protected Object doInBackground(final Object[] params) {
        // buildRequest is called with no arguments because the request is built only from this
        // task's fields.
        return buildRequest();
    }

    @Override
    protected void onPostExecute(final Object result) {
        handleResult((JSONObject) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
