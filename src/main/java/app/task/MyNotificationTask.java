package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.dialogs.StringResources;
import org.apache.http.message.BasicNameValuePair;
import app.callback.JsonCallback;
import app.webservice.WebServiceClient;

import hk.org.ha.mshr.SecondPwdActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h>MyNotificationTask<h>
 * <p>The task class that fetches the notification data from the web service.</p>
 */
public class MyNotificationTask extends BaseServiceTask {

	/**
	 * The operation name.
	 **/
	private final String operationName = "GetMyNotification";
	/**
	 * The service name.
	 **/
	private final String serviceName = "mSHRService";
	// ///////Instance Variables/////////
	/**
	 * The activity.
	 **/
	private Activity hostActivity;
	/**
	 * The host context.
	 **/
	private Context hostContext;
	/**
	 * The progress dialog.
	 **/
	ProgressDialog progressDialog;
	/**
	 * The JSON callback.
	 **/
	private JsonCallback resultListener;

	/**
	 * The constructor for the MyNotificationTask class.<br>
	 * The resources are initialized here.
	 *
	 * @param activity
	 *            The activity
	 * @param context
	 *            The context
	 * @param resultListener
	 *            The result listener for callback to the main UI thread
	 */

	public MyNotificationTask(Activity activity, Context context,
                              JsonCallback resultListener) {
		super(context);

		this.hostContext = context;
		this.resultListener = resultListener;
		this.hostActivity = activity;

	}

	/**
	 * This method serializes the object for converting into byte[] format.
	 *
	 * @param obj
	 *            The object
	 * @return The byte[]
	 * @throws IOException 
	 */	
	public static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(out);
		os.writeObject(obj);
		return out.toByteArray();
	}

	/**
	 * {@inheritDoc}<br>
	 * <p>
	 * This overridden method is called with the result of the service call.
	 * </p>
	 *
	 * @param result
	 *            The result of the service API call returned from the SOAP web
	 *            server.
	 */
	@Override
	protected void handleResult(JSONObject result) {

		super.handleResult(result);
		// Relies on onPreExecute having created the dialog; calling handleResult without it throws
		// a NullPointerException.
		progressDialog.dismiss();
		progressDialog.setIndeterminate(false);
		// The context is cast to Activity, so building this task with a non-Activity context fails
		// here with a ClassCastException.
		super.dispatchResult(result, (Activity) hostContext, this.getContext()
				.getClass().getSimpleName());

	}

	@Override
	public void handleErrorInfo(JSONObject result, String customMsg) {
		super.handleErrorInfo(result, customMsg);
		result.toString();
		try {
			// Only "N" reaches the listener. A missing "isSuccess" key throws, is logged, and the
			// listener is never called.
			if (result.getString("isSuccess").equals("N")) {

				this.resultListener.onResult(result);
			}

		} catch (JSONException e1) {

			AppUtils.logError(e1.toString());
		}
	}

	/**
	 * {@inheritDoc}<br>
	 * <p>
	 * This overridden method provide a callback function which will be
	 * triggered when there is success message.<br>
	 * The main purpose of this method is to send the JSON response to the main
	 * UI thread for the further actions.
	 * </p>
	 *
	 * @param result
	 *            The result of the service responded from the SOAP web server.
	 * @param customMsg
	 *            The customized message text.
	 *
	 */
	@Override
	public void handleSuccessResult(JSONObject result, String customMsg) {

		super.handleSuccessResult(result, customMsg);
		result.toString();

		try {
			// Only "Y" is forwarded; any other value is dropped without a callback.
			if (result.getString("isSuccess").equals("Y")) {
				this.resultListener.onResult(result);
			}
		} catch (JSONException e1) {

			AppUtils.logError(e1.toString());
		}
	}

	/**
	 * {@inheritDoc} <br> <br> This overridden method registers the handlers
	 * that will handle the system response. <br> The handlers are to deal with
	 * various types of exceptions.
	 */
	@Override
	protected void registerHandlers() {
		super.registerHandlers();

		super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
	}

	/**
	 * This method holds the actual task for fetching the MyNotification data.
	 * @param cookies the cookies
	 * @return The JSON response
	 */
	protected JSONObject fetchNotification(String... cookies) {
		JSONObject result = null;

		List<BasicNameValuePair> params = this.buildRequestParams(serviceName,
			operationName, hostContext);

		WebServiceClient client = new WebServiceClient(hostContext);

		// Passes null, unlike the report detail request, which stores a longer PDF timeout here.
		client.storeValue(null, hostContext);

		result = client.request(WebServiceClient.ServiceCall.GENERICCALL,
				params);

		return result;
	}

	/**
	 * {@inheritDoc}<br>
	 * <p>
	 * This overridden method provide a callback function which will trigger the
	 * an AsyncTask.
	 * </p>
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		// Works only when execute was given String arguments; any other array type fails this
		// cast.
		String[] cookies = (String[]) params;

		return fetchNotification(cookies);
	}

	/**
	 * {@inheritDoc}<br>
	 * <p>
	 * This overridden method provide a callback function which will trigger the
	 * an AsyncTask after the background processes.
	 * </p>
	 */
	@Override
	protected void onPostExecute(Object result) {
		JSONObject jsResult = (JSONObject) result;
		this.handleResult(jsResult);
	}

	/**
	 * {@inheritDoc}<br>
	 * <p>
	 * This overridden method provide a callback function which will trigger the
	 * an AsyncTask before the background processes.
	 * </p>
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(hostContext);
		LanguageSetting currentLanguage = new LanguageSetting(hostContext);

		currentLanguage.getLanguage();

		String message = StringResources.getString("processing_msg", hostContext);

		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		// Not cancelable, so the dialog stays until handleResult dismisses it after the request
		// ends.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * {@inheritDoc}<br>
	 * <p>
	 * This overridden method would be triggered when invalid session has been
	 * detected.<br>
	 * The application would be re-directed to the password screen for
	 * re-authentication.
	 * </p>
	 */
	@Override
	public void onInvalidSession() {

		super.onInvalidSession();
		Intent intent = new Intent(hostContext, SecondPwdActivity.class);

		// Login state and last access are cleared before the password screen opens.
		PreferenceStore.writeSetting(1, new PreferenceEntry(false,
				"LoginState", false), 2, hostContext);
		PreferenceStore.writeSetting(1, new PreferenceEntry(false,
				"lastAccess", ""), 1, hostContext);
		// The extra tells the password screen which screen sent it; request code 200 matches the
		// other tasks.
		intent.putExtra("MyNotification", "MyNotification");
		hostActivity.startActivityForResult(intent, 200);
	}

}
