/*
 * Sends requests for named service calls to a gateway URL read from preferences and turns each
 * response into a JSONObject. request builds the URL from the gateway and the call's service name,
 * then picks a transport by the call's RequestMode. GET goes through the shared
 * MyApplication.helper client. The three POST modes send a URL-encoded form over a URLConnection
 * that openConnection stores in an instance field; the caller then reads the response back from
 * that same field. Session cookies are taken from MyApplication.cookieManager for each form post,
 * and Set-Cookie headers are stored back into it. Caught failures become error envelopes with code
 * 1 or 1004.
 */
package app.webservice;

import android.content.Context;
import android.text.TextUtils;

import analytics.Analytics;
import app.config.PreferenceStore;
import app.core.AppUtils;

import hk.org.ha.mshr.MyApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.Normalizer;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class WebServiceClient
{
    /**
     * Created once in the static block. Each constructor call installs it as the process-wide
     * default CookieHandler. The form posts attach and store cookies through
     * MyApplication.cookieManager rather than through this field.
     */
    private static final CookieManager cookieManager;
    private final String baseUrl;
    /**
     * Exactly one of these two fields is set by each openConnection call, chosen by isHttps. The
     * post methods call isHttps again to decide which field to read, so both calls must see the
     * same setting. One instance therefore carries one connection at a time.
     */
    private HttpURLConnection httpConnection;
    private HttpsURLConnection httpsConnection;
    /**
     * Used to read the connection settings and, for zip responses, to find the app's files
     * directory.
     */
    private Context context;

    public WebServiceClient(Context context)
    {
        baseUrl = "";
        this.context = context;
        // Replaces whatever default handler was installed before, for every URLConnection in the
        // process.
        CookieHandler.setDefault(cookieManager);
    }

    /**
     * Writes the failure to the action log when the failed request was a WriteActionLog call
     */
    private void reportActionLog(List<BasicNameValuePair> parameters, String message)
    {
        // The defaults hold when a parameter is absent. With no desc, for example, the logged text
        // starts with ", ".
        String funcCode = "";
        String logId = "";
        String desc = "";
        boolean isActionLog = false;
        // A method parameter with any value other than WriteActionLog ends the method at once, so
        // nothing is logged. When a name repeats, the last value wins. Example:
        // [method=WriteActionLog, funcCode=F1, logID=7, desc=save] with message "timeout" logs
        // ("F1", "7", "save, timeout").
        for (BasicNameValuePair parameter : parameters)
        {
            String name = parameter.getName();
            String value = parameter.getValue();
            if ((name.equals("method")) && (!value.equals("WriteActionLog"))) {
                return;
            }
            if ((name.equals("method")) && (value.equals("WriteActionLog"))) {
                isActionLog = true;
            }
            if (name.equals("funcCode")) {
                funcCode = value;
            }
            if (name.equals("logID")) {
                logId = value;
            }
            if (name.equals("desc")) {
                desc = value;
            }
        }
        // Stays false when the list has no method parameter at all, so such requests are never
        // logged here.
        if (isActionLog) {
            Analytics.logEvent(funcCode, logId, desc + ", " + message);
        }
    }

    /**
     * Check if using HTTPS
     * @return TRUE if url contains "https", FALSE if url does not contains "https"
     */
    private Boolean isHttps()
    {
        // Matches "https" anywhere in the resolved gateway URL, not only in the scheme. The
        // setting is read again on every call.
        if (resolveGatewayUrl().contains("https")) return true;
        return false;
    }

    /**
     * Open a connection to the URL
     */
    private void openConnection(URL url) throws IOException
    {
        // Https connection
        if (isHttps())
        {
            // The cast holds because the request URL is built from the same gateway URL that
            // isHttps just checked.
            httpsConnection = (HttpsURLConnection) url.openConnection();
            // The timeout comes from MyApplication in milliseconds and is cast to int. It serves
            // for both the connect phase and each read.
            httpsConnection.setConnectTimeout((int) MyApplication.getTimeoutMillis());
            httpsConnection.setReadTimeout((int) MyApplication.getTimeoutMillis());
            try
            {
                // If building the socket factory throws, the exception is only printed and the
                // connection keeps its default factory.
                httpsConnection.setSSLSocketFactory(new TrustedSocketFactory());
            }
            catch (KeyManagementException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
            catch (KeyStoreException e)
            {
                e.printStackTrace();
            }
            catch (CertificateException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            CookieManager cookieManager = MyApplication.cookieManager;

            // Cookies are joined with ";" using each HttpCookie's toString. When the store is
            // empty, no Cookie header is set.
            if (cookieManager.getCookieStore().getCookies().size() > 0)
            {
                // Add any cookies from cookie manager
                httpsConnection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
            }
            httpsConnection.setRequestMethod("POST");
            // Every request writes a form body; URLConnection needs doOutput for that.
            httpsConnection.setDoOutput(true);
        }
        else     // Http connection
        {
            // This is the same setup as the HTTPS branch, minus the socket factory.
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout((int) MyApplication.getTimeoutMillis());
            httpConnection.setReadTimeout((int) MyApplication.getTimeoutMillis());

            CookieManager cookieManager = MyApplication.cookieManager;
            if (cookieManager.getCookieStore().getCookies().size() > 0)
            {
                // Add any cookies from cookie manager
                httpConnection.setRequestProperty("Cookie", TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
            }
            // Every form-based mode sends a POST, including the modes that expect a PDF or a zip
            // back.
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoOutput(true);
        }
    }

    private static void createDirectory(String savePath, String path)
    {
        // The combined path goes through AppUtils.encodeString before it is used. mkdirs also
        // creates any missing parents, and its result is not checked.
        File file = new File(AppUtils.encodeString(savePath + path));
        if (!file.isDirectory()) {
            file.mkdirs();
        }
    }

    private String resolveGatewayUrl()
    {
        // If the saved URL is an obsolete gateway, replace it with the current one
        String url = (String) PreferenceStore.getSetting(2, "CONNECTION_URL", 3, context).getValue();
        // A saved URL that contains any of these four old gateway addresses is swapped for the
        // current base. Any other URL is returned unchanged.
        if (url.contains("https://first.service.example:16645/") ||
                url.contains("https://second.service.example:25645/") ||
                url.contains("https://third.service.example:19645/") ||
                url.contains("https://fourth.service.example:34645/"))
        {
            url = "https://main.service.example/Api/";
        }
        return url;
    }

    private JSONObject parseJson(StringBuilder soapResult) throws JSONException
    {
        // The whole buffered text must be one JSON object. A JSON array or plain text throws
        // JSONException, and request maps that to 1004.
        String result = soapResult.toString();
        return new JSONObject(result);
    }

    private JSONObject getJson(String reqUrl, List<BasicNameValuePair> parameters) throws IOException, JSONException
    {
        // Add parameters to the end of URL
        String url = reqUrl + "?" + URLEncodedUtils.format(parameters, "UTF-8");
        HttpGet httpget = new HttpGet(url);
        // Any status other than 200 throws a bare IOException, which request turns into a 1004
        // envelope.
        HttpResponse response = MyApplication.helper.execute(httpget);
        if (response.getStatusLine().getStatusCode() != 200)
        {
            // Unexpected status code
            throw new IOException();
        }
        StringBuilder soapResult = new StringBuilder();
        InputStream is = null;
        BufferedReader reader = null;

        try
        {
            is = response.getEntity().getContent();
            // The reader has an 8-character buffer. Lines are decoded as UTF-8.
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                // NFKC folds compatibility forms before parsing; a full-width "Ａ", for example,
                // becomes "A". Line breaks are kept as "\n", which the JSON parser treats as
                // whitespace.
                soapResult.append(Normalizer.normalize(line, Normalizer.Form.NFKC));
                soapResult.append("\n");
            }
        }
        catch (UnsupportedEncodingException e)
        {
            AppUtils.logError(e.toString());
        }
        finally
        {
            if (is != null)
            {
                is.close();
            }
            if (reader != null)
            {
                reader.close();
            }
        }
        return parseJson(soapResult);
    }

    /**
     * Posts the parameters as a form body on a fresh connection, records any cookies the server
     * returns, and parses the text response as one JSON object. An HTTP error status makes
     * getInputStream throw an IOException, which request maps to 1004.
     */
    private JSONObject postForm(String url, List<BasicNameValuePair> parameters) throws IOException, JSONException
    {
        ((CookieManager)CookieHandler.getDefault()).getCookieStore();

        // Open connection
        openConnection(new URL(url));

        // Setup parameters
        OutputStreamWriter writer;
        if (isHttps())
        {
            writer = new OutputStreamWriter(httpsConnection.getOutputStream());
        }
        else
        {
            writer = new OutputStreamWriter(httpConnection.getOutputStream());
        }

        try
        {
            // This builds "name=value" pairs joined by "&", each part URL-encoded as UTF-8. For
            // example, [method=X, id=a b] becomes "method=X&id=a+b". An empty list sends an empty
            // body.
            String temp = "";

            // Add parameters into the output stream in name=value format
            for (BasicNameValuePair parameter : parameters)
            {
                String keyName, keyValue;
                if(!temp.isEmpty()){
                    temp += "&";
                }

                keyName = parameter.getName();
                keyValue = parameter.getValue();

                temp += URLEncoder.encode(keyName, "UTF-8") + "=" + URLEncoder.encode(keyValue, "UTF-8");
            }

            // URLEncoder output is plain ASCII, so the writer's default charset does not change
            // the bytes that are sent.
            writer.write(temp);
            writer.flush();
        }
        finally
        {
            // The body is closed before the response is requested.
            closeWriter(writer);
        }

        // Submit request and get response

        BufferedReader reader;
        Map<String, List<String>> headerFields;

        // Get response from the HTTPS or HTTP connection
        if (isHttps())
        {
            reader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
            headerFields = httpsConnection.getHeaderFields();
        }
        else
        {
            reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            headerFields = httpConnection.getHeaderFields();
        }

        String result = "";
        try
        {
            // Store the session id (cookie)
            List<String> cookies = headerFields.get("Set-Cookie");
            if (cookies != null)
            {
                for (String cookie : cookies)
                {
                    MyApplication.cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }
            }

            String line;
            StringBuilder soapResult = new StringBuilder();

            // Read response
            while ((line = reader.readLine()) != null)
            {
                result += line;
                // Each line is NFKC-normalised and ends with "\n", in the same way as getJson.
                soapResult.append(Normalizer.normalize(line, Normalizer.Form.NFKC) + "\n");
            }
            writer.close();
            return parseJson(soapResult);
        }
        finally
        {
            closeReader(reader);
        }
    }

    /**
     * Posts a prebuilt entity through a new Apache client with the configured timeouts. Its cookie
     * store is taken from MyApplication.getComponent and saved back afterwards, which carries the
     * session across requestEntity calls.
     */
    private JSONObject postEntity(String url, HttpEntity entity) throws IOException, JSONException
    {
        HttpEntityEnclosingRequestBase httppost = new HttpPost(url);

        // Add parameters into the request
        httppost.setEntity(entity);

        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, (int) MyApplication.getTimeoutMillis());
        HttpConnectionParams.setSoTimeout(params, (int) MyApplication.getTimeoutMillis());

        DefaultHttpClient client = new DefaultHttpClient();
        client.setParams(params);
        // On the first call there is no stored component, so the client keeps its own empty store.
        if(MyApplication.getComponent() != null)
        {
            client.setCookieStore(MyApplication.getComponent());
        }

        // Submit request and get response
        HttpResponse response = client.execute(httppost);
        // The store is saved before the status check, so cookies set by a non-200 response are
        // kept as well.
        MyApplication.setComponent(client.getCookieStore());
        if(response.getStatusLine().getStatusCode() != 200)                                     // Unexpected status code
            throw new IOException();

        StringBuilder soapResult = new StringBuilder();
        InputStream is = null;
        BufferedReader reader = null;

        try
        {
            is = response.getEntity().getContent();
            // Reading and normalising work the same way as in getJson.
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);

            // Read response
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                soapResult.append(Normalizer.normalize(line, Normalizer.Form.NFKC));
                soapResult.append("\n");
            }
        }
        catch (UnsupportedEncodingException e)
        {
            AppUtils.logError(e.toString());
        }
        finally
        {
            if (is != null)
            {
                is.close();
            }
            if (reader != null)
            {
                reader.close();
            }
        }

        // Parse response
        return parseJson(soapResult);
    }

    /**
     * Sends the same form post as postForm, then decides by content. A body that reads and parses
     * as one JSON object is returned as it is. Anything else, such as a binary document, is
     * wrapped in a success envelope that carries the raw bytes.
     */
    private JSONObject postForBytes(String url, List<BasicNameValuePair> parameters, String format) throws IOException, JSONException
    {
        ((CookieManager)CookieHandler.getDefault()).getCookieStore();

        // Open connection
        openConnection(new URL(url));

        // Setup parameters
        OutputStreamWriter writer = null;
        if (isHttps())
        {
            writer = new OutputStreamWriter(httpsConnection.getOutputStream());
        }
        else
        {
            writer = new OutputStreamWriter(httpConnection.getOutputStream());
        }

        try
        {
            String temp = "";

            // Add parameters into the output stream in name=value format
            for (BasicNameValuePair parameter : parameters)
            {
                String keyName, keyValue;
                if(!temp.isEmpty()){
                    temp += "&";
                }

                keyName = parameter.getName();
                keyValue = parameter.getValue();

                temp += URLEncoder.encode(keyName, "UTF-8") + "=" + URLEncoder.encode(keyValue, "UTF-8");
            }

            writer.write(temp);
            writer.flush();
        }
        finally
        {
            closeWriter(writer);
        }

        // Submit request and get response

        BufferedReader reader = null;
        Map<String, List<String>> headerFields;
        InputStream is;

        // Get response from the HTTPS or HTTP connection
        if (isHttps())
        {
            // Here the headers are read before the input stream, and the whole body is buffered
            // into memory first.
            headerFields = httpsConnection.getHeaderFields();
            is = httpsConnection.getInputStream();
        }
        else
        {
            headerFields = httpConnection.getHeaderFields();
            is = httpConnection.getInputStream();
        }

        byte[] responseBytes;
        try
        {
            responseBytes = readBytes(is);
        }
        finally
        {
            // The stream is closed even when readBytes throws. In that case the exception still
            // reaches request.
            if (is != null) closeStream(is);
        }

        // Store the session id (cookie)
        List<String> cookies = headerFields.get("Set-Cookie");
        // Cookies are handled as in postForm, but only after the body has been read into memory.
        if (cookies != null)
        {
            for (String cookie : cookies)
            {
                MyApplication.cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
            }
        }

        JSONObject parsedJSONObj = null;
        Boolean isPdf;
        try
        {
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(responseBytes)));
            String inputQ = "";
            StringBuilder soapResult = new StringBuilder();

            // Lines are joined with no separator and without NFKC, unlike the other readers. This
            // text only serves to test whether the body is JSON.
            while ((inputQ = reader.readLine()) != null)
            {
                soapResult.append(inputQ);
            }
            String jsonString = soapResult.toString();
            // Convert input q to JSON object
            parsedJSONObj = new JSONObject(jsonString);
            reader.close();
            isPdf = false;
        }
        catch (IOException e)
        {
            // A body that is not valid JSON, such as binary document bytes, takes this path. The
            // failure is logged, not rethrown.
            isPdf = true;
            AppUtils.logError(e.toString());
        }
        catch (JSONException e)
        {
            isPdf = true;
            AppUtils.logError(e.toString());
        }
        finally
        {
            closeReader(reader);
        }

        closeWriter(writer);

        if (isPdf)
        {
            JSONObject pdfByteObj = new JSONObject();
            pdfByteObj.put("isSuccess","Y");
            // The byte array object itself is put into the JSON object, so a caller reads it back
            // with get("pdfByteArr") and a cast.
            pdfByteObj.put("pdfByteArr",responseBytes);

            JSONObject output = new JSONObject();
            output.put("Output", pdfByteObj);

            JSONObject outputResult = new JSONObject();
            // Here ReturnCode is the number 0. postAndUnzip stores the string "0".
            outputResult.put("ReturnCode",0);
            outputResult.put("CompatibleActionLink","");
            outputResult.put("Result",output);


            return outputResult;
        }
        else
        {
            return parsedJSONObj;
        }
    }

    /**
     * Posts the form, reads the reply as text, and returns it parsed when it is JSON. Otherwise it
     * sends the same post again and extracts the second reply as a zip into the app's files
     * directory. The second request is needed because the first body was decoded into characters,
     * which can alter binary bytes. That second post reuses the cookies stored from the first
     * reply.
     */
    private JSONObject postAndUnzip(String url, List<BasicNameValuePair> parameters) throws IOException, JSONException
    {
        ((CookieManager)CookieHandler.getDefault()).getCookieStore();

        // Open connection
        openConnection(new URL(url));

        // Setup parameters
        OutputStreamWriter writer;
        if (isHttps())
        {
            writer = new OutputStreamWriter(httpsConnection.getOutputStream());
        }
        else
        {
            writer = new OutputStreamWriter(httpConnection.getOutputStream());
        }

        try
        {
            String temp = "";

            // Add parameters into the output stream in name=value format
            for (BasicNameValuePair parameter : parameters)
            {
                String keyName, keyValue;
                if(!temp.isEmpty())
                    temp += "&";

                keyName = parameter.getName();
                keyValue = parameter.getValue();

                temp += URLEncoder.encode(keyName, "UTF-8") + "=" + URLEncoder.encode(keyValue, "UTF-8");
            }

            writer.write(temp);
            writer.flush();
        }
        finally
        {
            closeWriter(writer);
        }

        // Submit request and get response

        BufferedReader reader;
        Map<String, List<String>> headerFields;

        // Get response from the HTTPS or HTTP connection
        if (isHttps())
        {
            reader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
            headerFields = httpsConnection.getHeaderFields();
        }
        else
        {
            reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            headerFields = httpConnection.getHeaderFields();
        }

        // Store the session id (cookie)
        List<String> cookies = headerFields.get("Set-Cookie");
        // Cookies are stored before the body is read, so the repeated post sends the session
        // cookies from this reply.
        if (cookies != null)
        {
            for (String cookie : cookies)
            {
                MyApplication.cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
            }
        }

        Boolean isZip = false;
        StringBuilder soapResult = new StringBuilder();

        try {
            String line;

            // Read response
            while ((line = reader.readLine()) != null) {
                // This normalised text is only used to tell JSON from zip content.
                soapResult.append(Normalizer.normalize(line, Normalizer.Form.NFKC) + "\n");
            }
        }
        finally
        {
            closeReader(reader);
        }

        /** Check if it's json or Zip. **/
        if (isJson(soapResult.toString()))
        {
            return parseJson(soapResult);
        }
        else
        {
            isZip = true;
            // A new connection replaces the one held in the instance field. The parameters are
            // then encoded again in the same way for the repeated post.
            openConnection(new URL(url));

            if (isHttps())
            {
                writer = new OutputStreamWriter(httpsConnection.getOutputStream());
            }
            else
            {
                writer = new OutputStreamWriter(httpConnection.getOutputStream());
            }

            try
            {
                String temp = "";

                // Add parameters into the output stream in name=value format
                for (BasicNameValuePair parameter : parameters)
                {
                    String keyName, keyValue;
                    if (!temp.isEmpty())
                        temp += "&";

                    keyName = parameter.getName();
                    keyValue = parameter.getValue();

                    temp += URLEncoder.encode(keyName, "UTF-8") + "=" + URLEncoder.encode(keyValue, "UTF-8");
                }

                writer.write(temp);
                writer.flush();
            } finally {
                closeWriter(writer);
            }
        }

        // When the body was JSON, the parsed object was returned above. Otherwise the fixed
        // success envelope below is returned.
        if (isZip)           // Repeat the same post AND save the zip into file (using new connection)
        {
            InputStream stream = null;
            if (isHttps())
            {
                stream = httpsConnection.getInputStream();
            }
            else
            {
                stream = httpConnection.getInputStream();
            }
            try
            {
                byte[] responseBytes = readBytes(stream);

                InputStream bais = new ByteArrayInputStream(responseBytes);
                // The zip is extracted with the files directory plus a trailing "/" as its save
                // path, so entry names are appended directly to it.
                unzip(bais, context.getFilesDir().getAbsolutePath() + "/");
            }
            finally
            {
                if (stream != null) closeStream(stream);
            }
        }

        // Extraction errors are logged inside unzip and not rethrown, so this envelope reports
        // success whenever the repeated request itself succeeds.
        JSONObject output = new JSONObject();
        output.put("isSuccess","Y");
        output.put("zipOutputStream","");

        JSONObject outputResult = new JSONObject();
        outputResult.put("Output",output);

        JSONObject jsonResult = new JSONObject();
        jsonResult.put("ReturnCode", "0");
        jsonResult.put("CompatibleActionLink","");
        jsonResult.put("Result", outputResult);

        writer.close();
        reader.close();
        return jsonResult;
    }

    /**
     * The three close helpers do nothing for null. A failure while closing is logged, not thrown,
     * so they can be called from finally blocks without hiding an earlier exception.
     */
    private static void closeReader(BufferedReader reader)
    {
        if (reader == null) return;
        try {
            reader.close();
        }
        catch (IOException ex) {
            AppUtils.logError(ex.toString());
        }
    }

    private static void closeStream(InputStream stream)
    {
        if (stream == null) return;
        try {
            stream.close();
        }
        catch (IOException ex) {
            AppUtils.logError(ex.toString());
        }
    }

    private static void closeWriter(OutputStreamWriter writer)
    {
        if (writer == null) return;
        try {
            writer.close();
        }
        catch (IOException ex) {
            AppUtils.logError(ex.toString());
        }
    }

    /**
     * Prepares savePath, empties its Advertisement subfolder, then writes each zip entry below
     * savePath. Directory entries are created, and each file is copied in chunks of 10240 bytes.
     */
    public static void unzip(InputStream inputStream, String savePath) throws IOException
    {
        createDirectory(savePath, "");

        int size;
        byte[] buffer = new byte[10240];
        ZipInputStream zipStream = new ZipInputStream(inputStream);

        try
        {
            // Delete the whole directory before rewriting new files into it
            File targetDirectory = new File(savePath + "Advertisement");
            if(targetDirectory.exists()) {
                // Only the direct children are deleted. A non-empty subfolder makes File.delete
                // return false, and that subfolder stays in place.
                String[] filelist = targetDirectory.list();
                for (int i = 0; i < filelist.length; i++) {
                    File fileToRemove = new File(targetDirectory, filelist[i]);
                    fileToRemove.delete();
                }
            }
            File buildfolder = new File(String.valueOf(targetDirectory));
            buildfolder.mkdirs();
            ZipEntry zipEntry = null;

            while ((zipEntry = zipStream.getNextEntry()) != null)
            {
                if (zipEntry.isDirectory())
                {
                    // Backslashes are turned into "/" before the path check; "img\\a.png", for
                    // example, becomes "img/a.png".
                    String corrected = zipEntry.getName().replaceAll("\\\\", "/");
                    // An entry that resolves outside savePath, such as "../x", is logged and
                    // skipped.
                    if (!isInsideDirectory(AppUtils.encodeString(savePath), AppUtils.encodeString(savePath + corrected)))
                    {
                        AppUtils.logError("Skipped zip entry outside target directory: " + zipEntry.getName());
                        continue;
                    }
                    createDirectory(savePath, corrected);
                }
                else
                {
                    FileOutputStream fileOut = null;
                    String corrected = zipEntry.getName().replaceAll("\\\\", "/");
                    String savePathString = AppUtils.encodeString(savePath + corrected);
                    if (!isInsideDirectory(AppUtils.encodeString(savePath), savePathString))
                    {
                        AppUtils.logError("Skipped zip entry outside target directory: " + zipEntry.getName());
                        continue;
                    }
                    File newFile = new File(savePathString);
                    // A file that already exists is left unchanged, and its entry data is not
                    // read.
                    if (!newFile.exists())
                    {
                        // If the entry's parent directory does not exist, this constructor throws.
                        // The outer catch logs the error, and no further entries are extracted.
                        fileOut = new FileOutputStream(savePathString);
                        try
                        {
                            while ((size = zipStream.read(buffer)) != -1)
                            {
                                fileOut.write(buffer, 0, size);
                            }
                            zipStream.closeEntry();
                        }
                        catch (IOException ex)
                        {
                            AppUtils.logError(ex.toString());
                        }
                        finally
                        {
                            fileOut.close();
                        }
                    }
                }
            }
        }
        catch (IOException ex)
        {
            AppUtils.logError(ex.toString());
        }
        finally
        {
            zipStream.close();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Adding a separator
     * keeps sibling folders out; for a base of "/data/files", the path "/data/files2/a" returns
     * false and "/data/files/a" returns true.
     */
    private static boolean isInsideDirectory(String basePath, String path) throws IOException
    {
        String base = new File(basePath).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Copies the stream to its end in 1024-byte chunks and returns the whole content as one array
     * in memory. An empty stream yields a zero-length array.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException
    {
        // A read failure is logged and then rethrown.
        byte[] data = null;
        ByteArrayOutputStream byteBuffer = null;
        try
        {
            byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1)
            {
                byteBuffer.write(buffer, 0, len);
            }
            byteBuffer.flush();
            byteBuffer.close();
            data = byteBuffer.toByteArray();
        }
        catch (IOException e)
        {
            AppUtils.logError(e.toString());
            throw e;
        }
        finally
        {
            // A second close has no effect on a ByteArrayOutputStream.
            byteBuffer.close();
        }
        return data;
    }

    /**
     * Check if the input string is a JSON object/JSON array string
     */
    public boolean isJson(String str)
    {
        try
        {
            new JSONObject(str);
        }
        catch (JSONException ex)
        {
            try
            {
                new JSONArray(str);
            }
            catch (JSONException ex1)
            {
                return false;
            }
        }
        return true;
    }

    public JSONObject request(ServiceCall call, List<BasicNameValuePair> parameters)
    {
        // For example, a gateway of ".../Api/" with LOGOUT gives ".../Api/Logout".
        String reqUrl = resolveGatewayUrl() + call.getServiceName();
        String requestMode = (String) PreferenceStore.getSetting(2, "lastAccess", 1, context).getValue();

        try
        {
            // Only ClientProtocolException maps to error code 1, and every other caught failure maps to 1004.
            // SocketTimeoutException is a subclass of IOException, so its catch must stay above
            // the IOException one. Each caught failure is also passed to reportActionLog.
            switch(call.getMethod())
            {
                case GET:
                    return getJson(reqUrl, parameters);
                case POST:
                    return postForm(reqUrl, parameters);
                case POST_PDF:
                    return postForBytes(reqUrl, parameters, "Y");
                case POST_ZIP:
                    return postAndUnzip(reqUrl, parameters);
            }
        }
        catch (ClientProtocolException ex)
        {
            // ClientProtocolException is also an IOException, so it has to be caught before the
            // IOException catch.
            AppUtils.logError(ex.toString());
            reportActionLog(parameters, ex.toString());
            return CacheHost.createErrorResponse(1, "FailToInvokeSoapMessage");
        }
        catch (SocketTimeoutException ex)
        {
            AppUtils.logError(ex.toString());
            reportActionLog(parameters, ex.toString());
            return CacheHost.createErrorResponse(1004, "DataRetrievalFailed");
        }
        catch (ConnectTimeoutException ex)
        {
            // ConnectTimeoutException is also an IOException subclass, so it too must stay above
            // the IOException catch.
            AppUtils.logError(ex.toString());
            reportActionLog(parameters, ex.toString());
            return CacheHost.createErrorResponse(1004, "DataRetrievalFailed");
        }
        catch (JSONException ex)
        {
            AppUtils.logError(ex.toString());
            reportActionLog(parameters, ex.toString());
            return CacheHost.createErrorResponse(1004, "DataRetrievalFailed");
        }
        catch (IOException ex)
        {
            AppUtils.logError(ex.toString());
            reportActionLog(parameters, ex.toString());
            return CacheHost.createErrorResponse(1004, "DataRetrievalFailed");
        }

        // This is reached only for a RequestMode value that has no case in the switch.
        return CacheHost.createErrorResponse(1004, "DataRetrievalFailed");
    }

    /**
     * Always posts the entity through postEntity, whatever mode the call declares. It maps
     * failures like request does but does not pass them to reportActionLog.
     */
    public JSONObject requestEntity(ServiceCall call, HttpEntity entity) {
        String reqUrl = resolveGatewayUrl() + call.getServiceName();
        try {
            return postEntity(reqUrl, entity);
        }
        catch (ClientProtocolException ex) {
            AppUtils.logError(ex.toString());
            return CacheHost.createErrorResponse(1, "FailToInvokeSoapMessage");
        }
        catch (SocketTimeoutException ex) {
            AppUtils.logError(ex.toString());
            return CacheHost.createErrorResponse(1004, "DataRetrievalFailed");
        }
        catch (ConnectTimeoutException ex) {
            AppUtils.logError(ex.toString());
            return CacheHost.createErrorResponse(1004, "DataRetrievalFailed");
        }
        catch (JSONException ex) {
            AppUtils.logError(ex.toString());
            return CacheHost.createErrorResponse(1004, "DataRetrievalFailed");
        }
        catch (IOException ex) {
            AppUtils.logError(ex.toString());
            return CacheHost.createErrorResponse(1004, "DataRetrievalFailed");
        }
    }

    public void storeValue(String value, Context context) {
        // The context argument is passed on, not the instance field.
        MyApplication.loadTimeout(value, context);
    }

    /**
     * Selects which transport method request uses for a call.
     */
    public enum RequestMode
    {
        GET, POST, POST_PDF, POST_ZIP
    }

    /**
     * Each call pairs a path segment, appended to the gateway URL, with a request mode. Calls that
     * share DynamicWS reach the same URL and differ only in the parameters their callers send.
     */
    public enum ServiceCall
    {
        ACTIVATION("DynamicWS", RequestMode.POST),
        SECONDPD("DynamicWS", RequestMode.POST),
        APPOINTMENTLIST("DynamicWS", RequestMode.POST),
        APPOINTMENTDETAILS("DynamicWS", RequestMode.POST),
        LOGOUT("Logout", RequestMode.POST),
        OPTOUT("DynamicWS", RequestMode.POST),
        WRITEACTIONLOG("DynamicWS", RequestMode.POST),
        UPDATEDEVICETOKEN("DynamicWS", RequestMode.POST),
        CHECKSTATICDATA("DynamicWS", RequestMode.POST),
        CHECKALIVE("CheckAlive", RequestMode.POST),
        UPLOADCLIENTLOG("UploadClientLog", RequestMode.POST),
        SUBMITUSERFEEDBACK("DynamicWS", RequestMode.POST),
        GENERICCALL("DynamicWS", RequestMode.POST),
        GENERICCALLWITHVALIDATION("DynamicWS", RequestMode.POST),
        RADIOPREPORTDETAIL("DynamicWS", RequestMode.POST_PDF),
        ADVERTISEMENTDETAIL("DynamicWS", RequestMode.POST_ZIP),
        ADVERTISEMENTPDF("DynamicWS", RequestMode.POST_PDF),
        MYLABPDFDETAIL("DynamicWS", RequestMode.POST_PDF),
        REGISTERTOUCHID("DynamicWS", RequestMode.POST),
        CORPPWD("DynamicWS", RequestMode.POST),
        CLINICLIST("DynamicWS", RequestMode.POST),
        CREATEPIN("DynamicWS", RequestMode.POST);

        private final String serviceName;
        private final RequestMode method;
        private String tag = "";

        public RequestMode getMethod() {
            return method;
        }

        public String getServiceName() {
            return serviceName;
        }

        ServiceCall(String serviceName, RequestMode method) {
            this.serviceName = serviceName;
            this.method = method;
        }
    }

    static
    {
        cookieManager = new CookieManager();

    }
}
