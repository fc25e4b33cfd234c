/*
 * Fetches the user's prescriptions from the mSHRService GetPrescription call in the background and
 * turns the JSON reply into medication orders for the medication list screens. onPreExecute shows
 * a progress dialog, doInBackground sends the request, and onPostExecute passes the reply to
 * handleResult, which dismisses the dialog and dispatches to the success or error handlers. On
 * success, each order is kept both as an object and as an encrypted serialized copy in
 * MedicationStore, and then the list or expand activity is started. expandMode is sent with the
 * request and also chooses which screen opens.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.WindowManager;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MyMedicationsActivity.MyMedicationExpandActivity;
import hk.org.ha.mshr.MyMedicationsActivity.MyMedicationsActivty;
import hk.org.ha.mshr.SecondPwdActivity;

import app.config.CryptoHelper;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.StringResources;
import app.medication.list.MedicationOrder;
import app.medication.list.MedicationStore;
import app.webservice.WebServiceClient;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPrescriptionTask
    extends BaseServiceTask
{

  /**
   * Together with serviceName, this names the remote call passed to buildRequestParams in
   * fetchPrescriptions.
   */
  String methodName = "GetPrescription";
  String serviceName = "mSHRService";
  ProgressDialog progressDialog;
  private String extra1 = "";
  private String extra2 = "";
  private String extra3 = "";
  private String extra4 = "";
  private String extra5 = "";
  private String extra6 = "";
  /**
   * The order header values are fields rather than locals, so they carry over from one
   * prescription to the next while handleSuccessResult loops.
   */
  private String hospitalCode = "";
  private String hospitalNameChi = "";
  private String hospitalNameEng = "";
  private String orderDtm = "";
  private String orderDtmFormat = "";
  private String orderNo = "";
  private String extra7 = "";
  private String patSpecialty = "";
  private String extra8 = "";
  private String extra9 = "";
  /**
   * Defaults to "N" but each constructor overwrites it. "Y" opens MyMedicationExpandActivity and
   * finishes the host activity after a successful load.
   */
  private String expandMode = "N";
  AppUtils appUtil;
  Activity hostActivity;


  /**
   * Uses standard Java serialization, so obj must implement Serializable or writeObject throws an
   * IOException. In handleSuccessResult, that exception ends the prescriptions loop.
   */
  public static byte[] serialize (Object obj) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ObjectOutputStream os = new ObjectOutputStream(out);
    os.writeObject(obj);
    return out.toByteArray();
  }
  
  public GetPrescriptionTask (MSHRViewActivity activity, String curRole, String paraExpandMode)
  {
    super(activity);
    hostActivity = activity;
    appUtil = AppUtils.getInstance(activity);
    expandMode = paraExpandMode;

  }

  public GetPrescriptionTask (Activity activity, String paraExpandMode)
  {
    super(activity);
    hostActivity = activity;
    appUtil = AppUtils.getInstance(activity);
    expandMode = paraExpandMode;
  }

  /**
   * The dialog is not cancelable, so it stays up until handleResult dismisses it. It is stored in
   * a field because that dismissal happens later, on another callback.
   */
  private void showProgressDialog ()
  {
    progressDialog = new ProgressDialog(hostActivity);
    String msg = StringResources.getString("processing_msg", hostActivity);
    progressDialog.setMessage(msg);
    progressDialog.setCancelable(false);
    progressDialog.show();

  }

  @Override
  protected void handleResult (JSONObject result)
  {
    // progressDialog is only set by onPreExecute, so this path expects the task to have been
    // started through execute rather than by calling handleResult directly.
    super.handleResult(result);
    /***close progress bar after we got the result */
    progressDialog.dismiss();
    super.dispatchResult(result, hostActivity, getContext().getClass().getSimpleName());
  }

  @Override
  public void handleErrorInfo (JSONObject json, String method)
  {

    try
    {
      // Only the first errorInfo entry is examined. An empty array or a missing key throws
      // JSONException, which is only logged, so no error screen is shown.
      JSONArray errorInfo = json.getJSONArray("errorInfo");
      JSONObject jsonobo = errorInfo.getJSONObject(0);
      if (jsonobo.has("generalHandling"))
      {
        String generalHandling = jsonobo.getString("generalHandling");
        // With generalHandling "N", the error is shown on the medication list screen itself
        // instead of through the base class's general handling. The messages and the flag are
        // passed encrypted with CryptoHelper.
        if (generalHandling.equals("N"))
        {
          CryptoHelper crypt = new CryptoHelper();
          Intent intent = new Intent(hostActivity, MyMedicationsActivty.class);
          String errMsg = jsonobo.getString("errMsg");
          intent.putExtra("EncryptErrMsg", crypt.encryptString(errMsg));
          String errMsgChi = jsonobo.getString("errMsgChi");
          intent.putExtra("EncryptErrMsgChi", crypt.encryptString(errMsgChi));
          generalHandling = crypt.encryptString(generalHandling);
          intent.putExtra("errorGeneralHandling", generalHandling);
          hostActivity.startActivity(intent);
        }
        else
        {
          super.handleErrorInfo(json, method);
        }
      }
      else
      {
        super.handleErrorInfo(json, method);
      }
    }
    catch (JSONException e)
    {
      AppUtils.logError(e.toString());
    }
    catch (WindowManager.BadTokenException btk)
    {
      AppUtils.logError(btk.toString());
    }


  }

  @Override
  public void handleSuccessResult (JSONObject result, String method)
  {
    super.handleSuccessResult(result, method);
    
    CryptoHelper crypt = new CryptoHelper();
    ArrayList<String> items = new ArrayList<String>();

    Intent intent = new Intent();

    // The intent is chosen before parsing, so it is started even when no prescriptions are read.
    if (expandMode.equals("Y"))
    {
      intent = new Intent(hostActivity, MyMedicationExpandActivity.class);
    }
    else
    {
      intent = new Intent(hostActivity, MyMedicationsActivty.class);
    }
    new MedicationOrder();
    ArrayList<MedicationOrder> names = new ArrayList<MedicationOrder>();
    if (result.has("prescriptions"))
    {
      JSONArray pres;
      try
      {
        pres = result.getJSONArray("prescriptions");

        if (pres != null)
        {
          // Each prescription produces one MedicationOrder in names and one encrypted serialized
          // copy in items, so both lists share the same index.
          for (int i = 0; i < pres.length(); ++i)
          {
            JSONObject rec = new JSONObject(pres.get(i).toString());
            MedicationOrder med = new MedicationOrder();
            pres.get(i);

            try
            {
              /**
              * Read the general order details; a missing key ends the reading
              * and leaves the remaining values as they were
              */
              rec.getJSONArray("drugItems");
              hospitalCode = rec.getString("hospitalCode");
              hospitalNameChi = rec.getString("hospitalNameChi");
              hospitalNameEng = rec.getString("hospitalNameEng");
              orderDtm = rec.getString("orderDtm");
              orderDtmFormat = rec.getString("orderDtmFormat");
              orderNo = rec.getString("orderNo");
              patSpecialty = rec.getString("patSpecialty");
            }
            catch (JSONException e)
            {
              // keep the details read so far
            }

            /** read each of the drug item and all the details of the cell*/
            ArrayList<String> drugRoutes = new ArrayList<String>();
            ArrayList<String> doseInstructions = new ArrayList<String>();
            ArrayList<String> itemSeqs = new ArrayList<String>();
            ArrayList<String> notes = new ArrayList<String>();

            try
            {
              // The four lists stay aligned by index because a missing key adds "" rather than
              // skipping. Items {drugRoute:"oral"} and {doseInstruction:"bd"} give drugRoutes
              // ["oral",""] and doseInstructions ["","bd"].
              if (rec.getJSONArray("drugItems") != null)
              {
                for (int x = 0; x < rec.getJSONArray("drugItems").length(); x++)
                {
                  if (rec.getJSONArray("drugItems").getJSONObject(x).has("discontinueReason"))
                  {
                    notes.add(rec.getJSONArray("drugItems").getJSONObject(x).getString("discontinueReason"));
                  }
                  else
                  {
                    notes.add("");
                  }
                  if (rec.getJSONArray("drugItems").getJSONObject(x).has("doseInstruction"))
                  {
                    doseInstructions.add(rec.getJSONArray("drugItems").getJSONObject(x).getString("doseInstruction"));
                  }
                  else
                  {
                    doseInstructions.add("");
                  }
                  if (rec.getJSONArray("drugItems").getJSONObject(x).has("drugRoute"))
                  {
                    drugRoutes.add(rec.getJSONArray("drugItems").getJSONObject(x).getString("drugRoute"));
                  }
                  else
                  {
                    drugRoutes.add("");
                  }
                  if (rec.getJSONArray("drugItems").getJSONObject(x).has("itemSeq"))
                  {
                    itemSeqs.add(rec.getJSONArray("drugItems").getJSONObject(x).getString("itemSeq"));
                  }
                  else
                  {
                    itemSeqs.add("");
                  }
                }
              }
            }
            catch (JSONException e)
            {
              // keep the drug items read so far
            }

            // drugRoutes is stored through setDrugNames and doseInstructions through setDetails,
            // so the display fields take the route and dose text.
            med.setDrugNames(drugRoutes);
            med.setDetails(doseInstructions); //doseInstruction
            med.setTitle(orderDtm != null ? orderDtm : "");
            med.setEnglishText(hospitalNameEng != null ? hospitalNameEng : "");
            med.setSecondaryText(hospitalCode != null ? hospitalCode : "");
            med.setChineseText(hospitalNameChi != null ? hospitalNameChi : "");
            med.setExtraText(orderDtmFormat != null ? orderDtmFormat : "");
            med.setMoeOrderNo(orderNo != null ? orderNo : "");
            med.setInstructions(patSpecialty != null ? patSpecialty : "");
            med.setExtras(itemSeqs); //itemSeq
            med.setNotes(notes); //discontinueReason
            names.add(med);

            byte[] serialized = serialize(med);
            String encodedOrder = crypt.encryptBytes(serialized);

            items.add(encodedOrder);

          }
        }
      }
      catch (JSONException e)
      {
        // stop reading at a malformed prescription
      }
      catch (IOException e)
      {
        // stop reading when an order cannot be serialized
      }
    }
    String isSuccess;
    try
    {
      // A missing isSuccess is logged, and null is then passed to encryptString.
      isSuccess = result.getString("isSuccess");
    }
    catch (JSONException e)
    {
      AppUtils.logError(e.toString());
      isSuccess = null;
    }
    // The stores are filled before startActivity so that the new screen can read the orders from
    // MedicationStore.
    MedicationStore.setItems(items);
    MedicationStore.setNames(names);
    /**Start the medication list activity **/
    intent.putExtra("isSuccess", crypt.encryptString(isSuccess));
    hostActivity.startActivity(intent);

    /***Finish the current activity in expand mode*/
    if (expandMode.equals("Y"))
    {
      hostActivity.finish();
    }
  }

  @Override
  protected void registerHandlers ()
  {
    super.registerHandlers();
    // Enables the base-class handlers for an invalid session, no service and a failed SOAP call.
    // The invalid-session case is handled by onInvalidSession below.
    super.setHandlerEnabled(HandlerKey.INVALID_SESSION, true);
    super.setHandlerEnabled(HandlerKey.NO_SERVICE, true);
    super.setHandlerEnabled(HandlerKey.FAIL_TO_INVOKE_SOAP, true);
  }

  protected JSONObject fetchPrescriptions (String... params)
  {
    // The varargs params are not used. The request is built from the service and method names plus
    // the ShowAllPrescription flag, which carries expandMode.
    List<BasicNameValuePair> qparams = buildRequestParams(serviceName, methodName, getContext());
    qparams.add(new BasicNameValuePair("ShowAllPrescription", expandMode));
    WebServiceClient client = new WebServiceClient(getContext());
    client.storeValue(null, getContext());
    return client.request(WebServiceClient.ServiceCall.GENERICCALL, qparams);
  }

  @Override
  protected Object doInBackground (Object[] params)
  {
    // Runs off the UI thread. The returned JSONObject reaches onPostExecute as the Object result.
    return fetchPrescriptions((String[])params);
  }

  @Override
  protected void onPostExecute (Object result)
  {
    handleResult((JSONObject)result);
  }

  @Override
  protected void onPreExecute ()
  {
    super.onPreExecute();
    showProgressDialog();

  }


  @Override
  public void onInvalidSession ()
  {
    super.onInvalidSession();
    Intent intent = new Intent(hostActivity, SecondPwdActivity.class);
    // The stored login state is cleared and lastAccess is blanked before the second-password
    // screen opens.
    PreferenceStore.writeSetting(1, new PreferenceEntry(false, "LoginState", false), 2, hostActivity.getBaseContext());
    PreferenceStore.writeSetting(1, new PreferenceEntry(false, "lastAccess", ""), 1, hostActivity.getBaseContext());
    // Only "N" adds the list-screen extra. Any other value, including "Y", adds the expand-screen
    // extra, so SecondPwdActivity can tell which screen made the request.
    if (expandMode.equals("N"))
    {
      intent.putExtra("MyMedicationsActivty", "MyMedicationsActivty");
    }
    else
    {
      intent.putExtra("MyMedicationExpandActivity", "MyMedicationExpandActivity");
    }
    hostActivity.startActivityForResult(intent, 200);
  }


}
