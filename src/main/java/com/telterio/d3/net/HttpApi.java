/*
 * Builds and sends HTTP requests for the app's JSON API and turns every outcome into a
 * TelterioType result. The constructor a subclass calls decides the transport: a plain client on
 * port 80, or an HTTPS client on port 443 that loads its key and trust stores from assets.
 * createHttpPost adds the account fields from AccUtil to the parameters and encrypts them into a
 * JSON body. executeHttpRequest sends the request and parses a 200 body with the given parser; any
 * other outcome becomes an error object of the parser's type, except credential failures, which
 * are broadcast instead.
 */
package com.telterio.d3.net;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import com.telterio.d3.Const;
import com.telterio.d3.data.AllSetting;
import com.telterio.d3.data.Camera;
import com.telterio.d3.data.CommonCamera;
import com.telterio.d3.data.Event;
import com.telterio.d3.data.Firmware;
import com.telterio.d3.data.Group;
import com.telterio.d3.data.Head;
import com.telterio.d3.data.TelterioType;
import com.telterio.d3.data.Preview;
import com.telterio.d3.data.Push;
import com.telterio.d3.data.Relay;
import com.telterio.d3.data.Server;
import com.telterio.d3.exception.telterioAesException;
import com.telterio.d3.exception.telterioCredentialsException;
import com.telterio.d3.exception.telterioException;
import com.telterio.d3.parser.json.AllSettingParser;
import com.telterio.d3.parser.json.CameraParser;
import com.telterio.d3.parser.json.CommonCameraParser;
import com.telterio.d3.parser.json.EventParser;
import com.telterio.d3.parser.json.FirmwareParser;
import com.telterio.d3.parser.json.GroupParser;
import com.telterio.d3.parser.json.HeadParser;
import com.telterio.d3.parser.json.MasterServerParser;
import com.telterio.d3.parser.json.Parser;
import com.telterio.d3.parser.json.PreviewParser;
import com.telterio.d3.parser.json.PushParser;
import com.telterio.d3.parser.json.RelayParser;
import com.telterio.d3.utils.AESUtil;
import com.telterio.d3.utils.AccUtil;
import com.telterio.d3.utils.JSONUtils;
import com.telterio.d3.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * base http call, support get and post method.
 * 
 */
public abstract class HttpApi implements AbstractHttpApi {
   /**
    * Shared by every request this instance sends; its ThreadSafeClientConnManager pools
    * connections so several threads can use it at once.
    */
   protected DefaultHttpClient mHttpClient;
   /**
    * Supplies the q, t, qid and sid values added to a POST body when the caller leaves them out.
    */
   protected AccUtil mAccUtil;
   /**
    * Sent unchanged as the User-Agent header of every POST.
    */
   protected String mClientVersion;
   /**
    * Used by getExceptionCode for the WAP check and by sendCredentialsBroadcast; no broadcast is
    * sent while it is null.
    */
   protected Context context = null;

   /**
    * Plain setup: the resulting client registers only the http scheme on port 80.
    */
   public HttpApi(Context context, String version) {
      this.mClientVersion = version;
      mHttpClient = createHttpClient();
      mAccUtil = AccUtil.getInstance(context);
      this.context = context;
   }

   /**
    * With flag false this builds the same plain client as the other constructor. With flag true it
    * loads both stores from assets and builds an HTTPS-only client, so any keystore or SSL setup
    * failure is thrown out of the constructor.
    */
   public HttpApi(Context context, boolean flag, String version) throws Exception {
      if (!flag) {
         this.context = context;
         this.mClientVersion = version;
         mAccUtil = AccUtil.getInstance(context);
         mHttpClient = createHttpClient();
      } else {
         this.context = context;
         this.mClientVersion = version;
         mAccUtil = AccUtil.getInstance(context);
         mHttpClient = createHttpsClient(getkeyKeystore(context),gettrustkeyStore(context));
      }
   }

   public HttpGet createHttpGet(String url, NameValuePair... nameValues) throws telterioException {
     return null;
   }

   /**
    * paramObj must not be null, because has() is called on it before any null check, and it is
    * changed in place: Goto is removed and missing account fields are added. Values the caller
    * already set win; for example, a paramObj that holds sid keeps it, and only q, t and qid are
    * filled in.
    */
   public HttpPost createHttpPost(String urlStr, JSONObject paramObj) throws JSONException, telterioAesException {
       HttpPost req = new HttpPost(urlStr);
	   req.addHeader("User-Agent", mClientVersion);
      
       // 获取Goto中内容,作为Header
       if (paramObj.has("Goto")) {
    	   // The debug log reads this value as a number and prints it as an IP address.
    	   String internalip = paramObj.getString("Goto");
           if (internalip != null && !(internalip.equals(""))) {
        	   if(Const.DEBUG){
        		   Log.d("HttpApi","Goto:" + internalip + "IP:"+Utils.longToIP(Long.valueOf(internalip)));
        	   }
        	   req.addHeader("Goto", internalip);
           }
           // The key is removed even when its value is empty, so it never reaches the encrypted
           // body.
           paramObj.remove("Goto");
       }

       if (paramObj != null){
	    	  if (!paramObj.has("q")) 
	    		  paramObj.put("q", mAccUtil.getQ());
	    	  if (!paramObj.has("t")) 
	    		  paramObj.put("t", mAccUtil.getT());
	    	  if (!paramObj.has("qid")) 
	    		  paramObj.put("qid", mAccUtil.getQID());
	    	  if (!paramObj.has("sid"))
	    		  paramObj.put("sid", mAccUtil.getSessionId());
       }
       
       if(Const.DEBUG){
    	   Log.d("HttpApi", "http Request: url=" + urlStr);
       }
       
       // The whole parameter object, account fields included, is encrypted and Base64-encoded. The
       // server receives only the parad field and the fixed from tag.
       String paraEncrypted = AESUtil.encryptBase64("YOUR_AES_KEY",paramObj.toString());
       JSONObject Encryptjson = new JSONObject();
       Encryptjson.put("parad", paraEncrypted);
       Encryptjson.put("from", "mpc_ipcam_and");

       if(Const.DEBUG){
		   Log.i("HttpApi", "AES:     " + Encryptjson.toString());
       }
       
 	   if (paramObj != null){
 		 try {
 			// The body is sent as a UTF-8 JSON entity. An encoding failure reaches the caller as
 			// telterioAesException, so no request is returned without a body.
 			StringEntity strentity = new StringEntity(Encryptjson.toString(), "UTF-8");
 			strentity.setContentType("application/json");
 			strentity.setContentEncoding("UTF-8");
			req.setEntity(strentity);
 		} catch (UnsupportedEncodingException e) {
 			e.printStackTrace();
 			throw new telterioAesException("createHttpPost StringEntity UnsupportedEncodingException");
 		}
 	 }
       return req;
   }

   public HttpURLConnection createHttpURLConnectionPost(URL url, String filePath) throws IOException {
	  return null;
   }
   
   /**
    * Execute request
    * @param httpRequest Request 
    * @param parser Parser
    * @return TelterioType
    */
   public TelterioType executeHttpRequest(HttpRequestBase httpRequest, Parser<? extends TelterioType> parser) {
      // Never throws. It returns a parsed result, an error object built by getError, or null after
      // a credentials failure.
      TelterioType telterioType = null;
      // Stays -1 when the request fails before a status line is read. For example, a connection
      // IOException gives statusCode -1 and errorCode -4.
      int responseCode = -1;

      try {
         HttpResponse resp = executeHttpRequest(httpRequest);
         responseCode = resp.getStatusLine().getStatusCode();

         switch (responseCode) {
            case HttpStatus.SC_OK:
               String entity = EntityUtils.toString(resp.getEntity());	//直接parse
               // If parsing throws, the generic catch below reports it with responseCode already
               // set to 200; a JSONException there gives errorCode -2.
               telterioType = JSONUtils.consume(parser, entity, true);
               break;
            default:
               // The body is consumed so the pooled connection is released. The exception passed
               // on is null, so the error code is -1: a 404 gives statusCode 404 and errorCode -1.
               // Redirects are not followed, so 3xx statuses also end here.
               resp.getEntity().consumeContent();
               telterioType = getError(parser, responseCode, null);
         }
      } catch (telterioCredentialsException kce) {
         kce.printStackTrace();
         sendCredentialsBroadcast(kce.getErrorCode());
      } catch (Exception e) {
    	  e.printStackTrace();
         telterioType = getError(parser, responseCode, e);
      }

      return telterioType;
   }

   /**
    * Post Exception,Return Message
    * @param parser
    * @param responseCode
    * @return TelterioType
    */
   public TelterioType getError(Parser<? extends TelterioType> parser, int responseCode, Exception e) {
      // Builds an empty result of the type the parser would have produced, so callers can cast as
      // usual and read statusCode and errorCode. A GroupParser is matched further by its
      // sub-parser, with Group<TelterioType> as the fallback. A parser of any other class yields
      // null.
      TelterioType telterioType = null;

      if (parser instanceof FirmwareParser) {
         Firmware firmware = new Firmware();
         telterioType = firmware;
         firmware.setStatusCode(responseCode);
         firmware.setErrorCode(getExceptionCode(e));
      } else if (parser instanceof RelayParser) {
         Relay relay = new Relay();
         relay.setStatusCode(responseCode);
         relay.setErrorCode(getExceptionCode(e));
         telterioType = relay;
      } else if (parser instanceof AllSettingParser) {
         AllSetting setting = new AllSetting();
         setting.setStatusCode(responseCode);
         setting.setErrorCode(getExceptionCode(e));
         telterioType = setting;
      } else if(parser instanceof MasterServerParser){
    	 Server server = new Server();
         server.setStatusCode(responseCode);
         server.setErrorCode(getExceptionCode(e));
         telterioType = server;
      } else if(parser instanceof PushParser){
     	 Push push = new Push();
         push.setStatusCode(responseCode);
         push.setErrorCode(getExceptionCode(e));
         telterioType = push;
      } else if(parser instanceof PreviewParser){
     	 Preview preview = new Preview();		//预览图像信息失败
         preview.setStatusCode(responseCode);
         preview.setErrorCode(getExceptionCode(e));
         telterioType = preview;
      } else if (parser instanceof GroupParser) {
         if(((GroupParser)parser).getmSubParser() instanceof CameraParser){
        	 Group<Camera> group = new Group<Camera>();		// 设备列表失败
             group.setStatusCode(responseCode);
             group.setErrorCode(getExceptionCode(e));
             telterioType = group;
             return telterioType;
         }
         if(((GroupParser)parser).getmSubParser() instanceof EventParser){
        	 Group<Event> group = new Group<Event>();		// 消息列表失败
             group.setStatusCode(responseCode);
             group.setErrorCode(getExceptionCode(e));
             telterioType = group;
             return telterioType;
         }
         if(((GroupParser)parser).getmSubParser() instanceof CommonCameraParser){
        	 Group<CommonCamera> group = new Group<CommonCamera>();		// 大家的设备失败
             group.setStatusCode(responseCode);
             group.setErrorCode(getExceptionCode(e));
             telterioType = group;
             return telterioType;
         }
         Group<TelterioType> group = new Group<TelterioType>();		// 其他列表失败
         group.setStatusCode(responseCode);
         group.setErrorCode(getExceptionCode(e));
         return group;
      } else if (parser instanceof HeadParser) {
         Head head = new Head();
         head.setStatusCode(responseCode);
         head.setErrorCode(getExceptionCode(e));
         telterioType = head;
         return telterioType;
      }

      return telterioType;
   }

   /**
    * Maps an exception to a negative error code; null or an unlisted type gives -1. The order
    * matters: SSLException and UnsupportedEncodingException are IOException subclasses, so they
    * are tested first, otherwise they would return -4.
    */
   public int getExceptionCode(Exception e) {
      if (e instanceof JSONException) {
         return -2;
      }

      if (e instanceof UnsupportedEncodingException) {
         return -3;
      }

      if (e instanceof SSLException) {
    	 return -8;
      }
      
      if (e instanceof IOException) {
         return -4;
      }

      if (e instanceof telterioAesException) {
         return -5;
      }

      // The same exception gives -9 when Utils.isWapNetwork reports a WAP network, and -10
      // otherwise.
      if (e instanceof IllegalStateException) {
    	  if(Utils.isWapNetwork(context)){
    		 return -9;
    	  }
    	  return -10;
      }
      
      return -1;
   }

   /**
    * Http Request
    * 
    * @param httpRequest Request Object
    * @return HttpResponse
    * @throws IOException
    */
   public HttpResponse executeHttpRequest(HttpRequestBase httpRequest) throws IOException {
	  // Expired pooled connections are closed before each call. On IOException the request is
	  // aborted so it does not keep holding its connection, and the exception is rethrown for the
	  // caller to map.
	  try {
		 mHttpClient.getConnectionManager().closeExpiredConnections();
         return mHttpClient.execute(httpRequest);
      } catch (IOException e) {
         httpRequest.abort();
         throw e;
      }
   }

   /**
    * Create HTTP URL Connections.
    * 
    * @return DefaultHttpClient
    */
   public final DefaultHttpClient createHttpClient() {
      // Only http on port 80 is registered, so this client cannot serve https URLs.
      SchemeRegistry supportedSchemes = new SchemeRegistry();
      SocketFactory sf = PlainSocketFactory.getSocketFactory();
      supportedSchemes.register(new Scheme("http", sf, 80));

      HttpParams params = createHttpParams();
      // Redirects are not followed, so 3xx responses reach executeHttpRequest as non-200 statuses.
      HttpClientParams.setRedirecting(params, false);

      ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);
      return new DefaultHttpClient(ccm, params);
   }
   
   /**
    * Create HTTPS URL Connections.
    * 
    * @return DefaultHttpClient
    * @throws Exception 
    */
   public final DefaultHttpClient createHttpsClient(KeyStore keyKeystore,KeyStore trustkeyStore) throws Exception {
	  SchemeRegistry supportedSchemes = new SchemeRegistry();
      // The factory presents the client key store and checks the server against the trust store;
      // only https on port 443 is registered.
      TelterioSSLSocketFactory sf = new TelterioSSLSocketFactory(keyKeystore,trustkeyStore);
      supportedSchemes.register(new Scheme("https", sf, 443));
      HttpParams params = createHttpParams();
      HttpClientParams.setRedirecting(params, false);
      ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);
      return new DefaultHttpClient(ccm, params);
   }

   /**
    * Loads a BKS store from assets. Both branch tests compare fixed literals: the first can never
    * match and the second always does, so kclient11.keystore is the store that gets loaded. The
    * stream is closed after loading.
    */
   private final KeyStore getkeyKeystore(Context context) throws CertificateException,KeyStoreException,NoSuchProviderException, NoSuchAlgorithmException, IOException {
      AssetManager am = context.getAssets();
      InputStream kis = null;
      KeyStore keystore = KeyStore.getInstance("BKS");
      // Pick the keystore that matches the configured server
      if ("https://api.vendor.example".equals("https://test1.vendor.example") || "https://api.vendor.example".equals("https://test2.vendor.example")) {
         kis = am.open("kclient9.keystore");
         keystore.load(kis, "TEST_KEYSTORE_PASSWORD".toCharArray());
      } else if ("https://api.vendor.example".equals("https://api.vendor.example")) {
         kis = am.open("kclient11.keystore");
         keystore.load(kis, "RELEASE_KEYSTORE_PASSWORD".toCharArray());
      }
      if (kis != null) {
         kis.close();
      }
      
      return keystore;
   }
   
   /**
    * Uses the same logic, asset and password as getkeyKeystore, so the trust store holds the same
    * entries as the key store.
    */
   private final KeyStore gettrustkeyStore(Context context) throws CertificateException,KeyStoreException,NoSuchProviderException, NoSuchAlgorithmException, IOException {
	   AssetManager am = context.getAssets();
	   InputStream tis = null;
	   KeyStore truststore = KeyStore.getInstance("BKS");
	   // Pick the keystore that matches the configured server
	   if ("https://api.vendor.example".equals("https://test1.vendor.example") || "https://api.vendor.example".equals("https://test2.vendor.example")) {
		  tis = am.open("kclient9.keystore");
		  truststore.load(tis, "TEST_KEYSTORE_PASSWORD".toCharArray());
       } else if ("https://api.vendor.example".equals("https://api.vendor.example")) {
    	  tis = am.open("kclient11.keystore");
    	  truststore.load(tis, "RELEASE_KEYSTORE_PASSWORD".toCharArray());
       }
       if (tis != null) {
    	  tis.close();
       }
       return truststore;
   }


   /**
    * HttpParams configures.
    * 
    * @return HttpParams
    */
   private final HttpParams createHttpParams() {
      // Stale-connection checks are turned off. Connect and read timeouts are each 30000 ms (30
      // s), and the socket buffer is 8192 bytes.
      HttpParams params = new BasicHttpParams();

      HttpConnectionParams.setStaleCheckingEnabled(params, false); 
      HttpConnectionParams.setConnectionTimeout(params, 30000);
      HttpConnectionParams.setSoTimeout(params, 30000);
      HttpConnectionParams.setSocketBufferSize(params, 8192);

      return params;
   }
   
   /**
    * Reports a credentials failure under the TELTERIO_CREDENTIALS action, with the code in the
    * ErrorCode extra. Does nothing when context is null.
    */
   private void sendCredentialsBroadcast(int errorCode) {
      if (context != null) {
         Intent intent = new Intent ();
         intent.putExtra("ErrorCode", errorCode);
         intent.setAction("com.telterio.d3.TELTERIO_CREDENTIALS");  
         context.sendBroadcast(intent);
      }
   }
}
