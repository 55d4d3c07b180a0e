/*
 * Wraps HttpURLClient in static helpers for talking to a server. It covers plain GET and POST, a
 * session-aware send that can encrypt the request body and decrypt the reply, a request wrapper
 * that returns a JSON envelope, and file-service calls that each post a form whose "app" field
 * names the action. Each exchange follows the same order on the client: createHttpURLClient, extra
 * properties such as Content-Length, connect, write and flush, read, response properties, then
 * shutdown and disconnect in a finally block. Shared state is the static token map and counter
 * used by request, plus the current Session in SessionManager, which send, directDownload and
 * directUpload update from the Fox-Session and Fox-Passport reply headers. breakpointUpload and
 * breakpointDownload split a file into pages and keep a side ".pagerecord" file, so an interrupted
 * transfer resumes at the unfinished pages.
 */
package fox.core.comm.http;

import android.util.Base64;

import fox.core.IProcess;
import fox.core.comm.Session;
import fox.core.comm.SessionManager;
import fox.core.resource.FileAccessor;
import fox.core.security.ICipher;
import fox.core.security.SecKeyPair;
import fox.core.security.SecurityManager;
import fox.core.security.SecurityScope;
import fox.core.util.ByteUtil;
import fox.core.util.GZIPUtil;
import fox.core.util.JsonHelper;
import fox.core.util.MD5Util;
import fox.core.util.NetworkUtil;
import fox.core.util.StringUtil;
import fox.core.util.http.FormEntry;
import fox.core.util.http.HttpURLClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so the class is used without instances; its only mutable fields are
 * tokenRegister and tokenSeed.
 */
public class HttpRequester {

	private static Logger logger = LoggerFactory.getLogger(HttpRequester.class);

	public final static String ABSOLUTE_PATH = "absolute";
	public final static String RELATIVE_PATH = "relative";
	public final static String GET = "GET";
	public final static String POST = "POST";
	/**
	 * Charset given to every HttpURLClient and used to URL-encode form values in the file-service
	 * calls; get, post and send take a parameter of the same name that hides this field inside
	 * them.
	 */
	private static String encoding = "UTF-8";

	/**
	 * Used by getFileServiceURL when the caller passes a null service name; it already contains
	 * the "services" segment that getServiceURL adds on its own.
	 */
	private static String FILE_SERVICE_NAME = "services/fileService";

	/**
	 * Each separator is a one-character String made by concatenating a char with "".
	 */
	public static String ITEM_SPLITOR = '\t' + "";
	/**
	 * Joins the includeFiles names in batchDownload and splits the line-oriented bodies returned
	 * by listRemoteFile and listRemoteFileStamps.
	 */
	public static String LINE_SPLITOR = '\n' + "";
	/**
	 * 业务请求唯一标识
	 * */
	private static Map<String, Long> tokenRegister = new HashMap<>();
	/**
	 * Token生成种子
	 * */
	private static AtomicLong tokenSeed = new AtomicLong(0);

	/**
	 * 生成Token
	 * */
	private static long generateTokenID() {
		// getAndAdd returns the value before the increment, so ids run 0, 1, 2 and so on; being
		// atomic, two concurrent callers never receive the same id.
		return tokenSeed.getAndAdd(1);
	}

	private static String getHost(URL url) {
		StringBuilder host = new StringBuilder();
		host.append(url.getHost());
		host.append(":");
		int port = url.getPort();
		if (port == -1) {
			port = 80;
		}
		host.append(port);
		return host.toString();
	}

	/**
	 * Returns a configured but unconnected client, so callers can still add properties such as
	 * Content-Length before connect. The caller's headers are applied after the fixed defaults.
	 * soTimeout and the class charset go straight to the HttpURLClient constructor. A malformed
	 * urlString fails in the URL constructor with an exception.
	 */
	public static HttpURLClient createHttpURLClient(String urlString, String method, Map<String, String> headers,
			int soTimeout) throws Exception {
		URL url = new URL(urlString);
		HttpURLClient client = new HttpURLClient(url, soTimeout, encoding);
		client.setRequestMethod(method);
		client.setRequestProperty("Host", getHost(url));
		client.setRequestProperty("Connection", "keep-alive");
		client.setRequestProperty("Accept", "text/html,application/json,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		client.setRequestProperty("User-Agent", "Fox");
		client.setRequestProperty("Connection", "keep-alive");
		client.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6");
		// Failing to resolve the local address is only logged; the request then goes out without
		// Fox-Client-IP.
		try {
			client.setRequestProperty("Fox-Client-IP", NetworkUtil.getLocalIP());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		// A null map means only the defaults above are sent.
		if (headers != null) {
			for (String key : headers.keySet()) {
				client.setRequestProperty(key, headers.get(key));
			}
		}
		return client;
	}

	/**
	 * Reports whether the server answers its ping path with status 200. Any failure, including a
	 * connect error or timeout, is logged and turned into false instead of being thrown.
	 */
	public static boolean ping(String url, int timeout) {
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		StringBuilder targetURL = new StringBuilder();
		targetURL.append(url);
		targetURL.append("/publicity/pingService");
		HttpURLClient client = null;
		try {
			client = createHttpURLClient(targetURL.toString(), GET, null, timeout);
			client.connect();
			// The body is read before the status is taken; its content is discarded and only the
			// code decides the result.
			client.read();
			int resCode = client.getResponseCode();
			if (resCode == 200) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			// Errors while closing are ignored so they cannot replace the result already chosen.
			if (client != null) {
				try {
					client.shutdownOutput();
					client.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return false;
	}

	/**
	 * Sends a GET with the form fields appended to the query string and returns status, body,
	 * content encoding and headers. Unlike ping, failures propagate to the caller; the client is
	 * closed either way.
	 */
	public static HttpResponse get(String url, Map<String, String> headers, Map<String, String> form, String encoding,
			int timeout) throws Exception {
		HttpResponse resp = null;
		HttpURLClient client = null;
		try {
			if (form != null) {
				StringBuilder request = new StringBuilder();
				if(url.indexOf("?") == -1) {
					if (url.endsWith("/")) {
						url = url.substring(0, url.length() - 1);
					}
					request.append(url);
					request.append("?");
				}else {
					request.append(url);
					request.append("&");
				}
				for (String key : form.keySet()) {
					String value = form.get(key);
					request.append(key);
					request.append("=");
					// Only values are URL-encoded, using the given charset; keys are appended as
					// they are.
					value = URLEncoder.encode(value, encoding);
					request.append(value);
					request.append("&");
				}
				// Drops the final separator: the "&" after the last pair, or the lone "?" or "&"
				// when the map is empty. An empty map therefore leaves the URL unchanged apart
				// from the removed slash.
				url = request.substring(0, request.length() - 1);
			}
			client = createHttpURLClient(url, GET, headers, timeout);
			client.connect();
			byte[] resBody = client.read();
			String resContentEncoding = client.getResponseContentEncoding();
			int resCode = client.getResponseCode();
			resp = new HttpResponse(resCode, resBody, resContentEncoding, client.getResponsePropertyList());
		} finally {
			if (client != null) {
				client.shutdownOutput();
				client.disconnect();
			}
		}
		return resp;
	}

	/**
	 * Posts a body and returns the raw response. Unlike send, no session, passport or encryption
	 * handling happens here.
	 */
	public static HttpResponse post(String url, Map<String, String> headers, Object postBody, String encoding,
			int timeout, boolean urlencodeForm) throws Exception {
		HttpResponse resp = null;
		HttpURLClient client = null;
		try {
			client = createHttpURLClient(url, POST, headers, timeout);
			String contentType = "";
			// A missing Content-Type header leaves contentType empty, which keeps the body out of
			// form encoding.
			if (headers != null && headers.get("Content-Type") != null) {
				contentType = headers.get("Content-Type");
			}
			byte[] requestBody = new byte[0];
			int contentLength = 0;
			if (postBody != null) {
				boolean isUrlencode = false;
				// Form encoding needs all three conditions: the flag, a form-urlencoded
				// Content-Type header and a Map body. Otherwise the body's toString is sent, so a
				// Map without that header goes out in Map.toString form.
				if (urlencodeForm && contentType.startsWith("application/x-www-form-urlencoded") && postBody instanceof Map) {
					StringBuilder request = new StringBuilder();
					@SuppressWarnings("unchecked")
					Map<String,String>form = (Map<String,String>)postBody;
					for (String key : form.keySet()) {
						String value = form.get(key);
						request.append(key);
						request.append("=");
						value = URLEncoder.encode(value, encoding);
						request.append(value);
						request.append("&");
					}
					// Math.max keeps an empty map from making substring fail and yields an empty
					// body.
					requestBody = request.substring(0, Math.max(0, request.length() - 1)).getBytes(encoding);
					isUrlencode = true;
					contentLength = requestBody.length;
				}
				if(!isUrlencode) {
					requestBody = postBody.toString().getBytes(encoding);
					contentLength = requestBody.length;
				}
			}
			// Content-Length is set before connect, as in every method here; a null body sends
			// length 0 followed by an empty write.
			client.setRequestProperty("Content-Length", String.valueOf(contentLength));
			client.connect();
			if (requestBody != null) {
				client.write(requestBody);
				client.flush();
			}
			byte[] resBody = client.read();
			String resContentEncoding = client.getResponseContentEncoding();
			int resCode = client.getResponseCode();
			resp = new HttpResponse(resCode, resBody, resContentEncoding, client.getResponsePropertyList());
		} finally {
			if (client != null) {
				client.shutdownOutput();
				client.shutdownInput();
				client.disconnect();
			}
		}
		return resp;
	}

	/**
	 * 标准方式发送请求
	 */
	public static HttpResponse send(String url, Map<String, String> headers, Object postBody, String encoding,
			int timeout, boolean urlencodeForm) throws Exception {
		// Posts like post but ties the call to the current Session. It sends Fox-Session, may
		// encrypt the body, reads the session id and key from the reply, and may decrypt the
		// reply. The body is built exactly as in post.
		HttpResponse resp = null;
		HttpURLClient client = null;
		String secret = null;
		// These are filled from the reply headers; they decide both how the stored session key
		// changes and which cipher decrypts the reply.
		boolean passportReset = false;
		SecKeyPair secKeyPair = null;
		try {
			client = createHttpURLClient(url, POST, headers, timeout);
			String contentType = "";
			if (headers != null && headers.get("Content-Type") != null) {
				contentType = headers.get("Content-Type");
			}
			byte[] requestBody = new byte[0];
			int contentLength = 0;
			if (postBody != null) {
				boolean isUrlencode = false;
				if (urlencodeForm && contentType.startsWith("application/x-www-form-urlencoded") && postBody instanceof Map) {
					StringBuilder request = new StringBuilder();
					@SuppressWarnings("unchecked")
					Map<String, String> form = (Map<String, String>) postBody;
					for (String key : form.keySet()) {
						String value = form.get(key);
						request.append(key);
						request.append("=");
						value = URLEncoder.encode(value, encoding);
						request.append(value);
						request.append("&");
					}
					requestBody = request.substring(0, Math.max(0, request.length() - 1)).getBytes(encoding);
					isUrlencode = true;
					contentLength = requestBody.length;
				}
				if (!isUrlencode) {
					requestBody = postBody.toString().getBytes(encoding);
					contentLength = requestBody.length;
				}
			}
			// SessionManager.get returns null before any session is known. In that case no
			// Fox-Session header is sent, and a session is created below from the reply.
			Session session = SessionManager.getInstance().get();
			if (session != null) {
				client.setRequestProperty("Fox-Session", session.getId());
			}
			SecurityManager securityManager = SecurityManager.getInstance();
			// With the Http scope active, the body is encrypted with the public cipher by default.
			// When the session holds its own key, that key is used instead and Fox-Passport names
			// it.
			if(securityManager.contains(SecurityScope.Http)){
				ICipher cipher = securityManager.getPublicCipher();
				if (session != null) {
					SecKeyPair sessionKeyPair = session.getSecKeyPair();
					if (sessionKeyPair != null) {
						client.setRequestProperty("Fox-Passport", sessionKeyPair.getName());
						cipher = securityManager.getCipher(sessionKeyPair);
					}
				}
				requestBody = cipher.encrypt(requestBody);
				// Content-Length is recomputed because the ciphertext length can differ from that
				// of the plain body.
				contentLength = requestBody.length;
			}
			client.setRequestProperty("Content-Length", String.valueOf(contentLength));
			client.connect();
			if (requestBody != null) {
				client.write(requestBody);
				client.flush();
			}
			byte[] resBody = client.read();
			String resPassport = client.getResponseProperty("Fox-Passport");
			String resSession = client.getResponseProperty("Fox-Session");
			// Fox-Session has the form "id" or "id;hexsecret". For "abc; 0a1b" the id is "abc" and
			// the trimmed secret "0a1b" becomes two bytes through hex2Bytes.
			if (resSession != null) {
				String sessionID = null;
				int indexOf = resSession.indexOf(";");
				if (indexOf != -1) {
					secret = resSession.substring(indexOf + 1).trim();
					sessionID = resSession.substring(0, indexOf);
				}else {
					sessionID = resSession;
				}
				// A new key pair needs both a Fox-Passport name and a secret. Without them, a
				// Fox-Passport-Reset header of "true" asks for the stored key to be dropped.
				if (resPassport != null && secret != null) {
					byte[] b = ByteUtil.hex2Bytes(secret);
					secKeyPair = new SecKeyPair(resPassport, b);
				} else {
					passportReset = "true".equalsIgnoreCase(client.getResponseProperty("Fox-Passport-Reset"));
				}
				// The first reply carrying Fox-Session creates and registers the session; later
				// replies only overwrite its id.
				if(session == null) {
					session = new Session();
					session.setId(sessionID);
					SessionManager.getInstance().put(session);
				}else {
					session.setId(sessionID);
				}
				// A reset takes precedence over a new key. With neither, the stored key is kept
				// and is also chosen for decrypting this reply.
				if (passportReset) {
					session.setSecKeyPair(null);
				} else if (secKeyPair != null){
					session.setSecKeyPair(secKeyPair);
				}else{
					secKeyPair = session.getSecKeyPair();
				}
			}
			String encrypt = client.getResponseProperty("Fox-Encrypt");
			// Decryption depends only on the Fox-Encrypt reply header, not on the Http scope. If
			// the reply had no Fox-Session header, secKeyPair is still null here and the public
			// cipher is used.
			if ("true".equalsIgnoreCase(encrypt)) {
				ICipher resCipher = null;
				if (secKeyPair != null) {
					resCipher = securityManager.getCipher(secKeyPair);
				} else {
					resCipher = securityManager.getPublicCipher();
				}
				resBody = resCipher.decrypt(resBody);
			}
			String resContentEncoding = client.getResponseContentEncoding();
			int resCode = client.getResponseCode();
			resp = new HttpResponse(resCode, resBody, resContentEncoding, client.getResponsePropertyList());
		} finally {
			if (client != null) {
				// These run even after an exception in the try block; an exception thrown by them
				// replaces the earlier one.
				client.shutdownOutput();
				client.shutdownInput();
				client.disconnect();
			}
		}
		return resp;
	}


	private static String getServiceURL(String url, String service) {
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		StringBuilder targetURL = new StringBuilder();
		targetURL.append(url);
		targetURL.append("/");
		targetURL.append("services");
		targetURL.append("/");
		targetURL.append(service);
		return targetURL.toString();
	}

	/**
	 * 发送请求到服务器
	 */
	public static JSONObject request(String url, String token, String service, Map<String, String> headers,
			Object postBody, String encoding, int timeout, boolean urlencodeForm) {
		// Exceptions from send are caught and turned into code 1 with the exception message. On
		// status 200 the result is {code:0, message:"success", data}. On any other status, code is
		// the HTTP status and message is the body text.
		String targetURL = getServiceURL(url, service);
		if (token == null) {
			token = "unknown";
		}
		// A caller-supplied header map is changed in place: Fox-Trace and Fox-Token are added to
		// it.
		if (headers == null) {
			headers = new HashMap<>();
		}
		// tokenRegister holds a token only while a request with it is running. An id found there
		// is reused; otherwise a fresh one is drawn from tokenSeed. Every null token becomes
		// "unknown", so those calls share a single entry.
		Long id = tokenRegister.get(token);
		if (id == null) {
			id = generateTokenID();
			tokenRegister.put(token, id);
		}
		headers.put("Fox-Trace", token);
		headers.put("Fox-Token", String.valueOf(id));
		JSONObject result = new JSONObject();
		try {
			HttpResponse response = send(targetURL, headers, postBody, encoding, timeout, urlencodeForm);
			if (response.code == 200) {
				result.put("code", 0);
				result.put("message", "success");
				String contentType = response.getResponseProperty("Content-Type");
				// JSON bodies go through JsonHelper.parser. If decoding with the reply's charset
				// or parsing fails, the body is decoded again with the platform default charset; a
				// second failure reaches the outer catch.
				if (contentType != null && contentType.indexOf("application/json") != -1) {
					try {
						result.put("data", JsonHelper.parser(new String(response.getData(), response.encoding)));
					} catch (Exception e) {
						result.put("data", JsonHelper.parser(new String(response.getData())));
					}
				} else {
					// Bodies that are not JSON are returned as text under data.
					result.put("data", new String(response.getData(), response.encoding));
				}
			} else {
				result.put("code", response.code);
				result.put("message", new String(response.getData(), response.encoding));
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// JSONObject.put declares a checked exception, which is why an inner catch is needed
			// here.
			try {
				result.put("code", 1);
				result.put("message", e.getMessage());
			} catch (Exception e1) {
			}
		} finally {
			// Removing the entry in finally keeps the map to tokens in flight. When two calls
			// share a token, the first to finish removes it, and a later call with that token
			// draws a new id.
			tokenRegister.remove(token);
		}
		return result;
	}

	private static String getFileServiceURL(String url, String fileServiceName) {
		if (fileServiceName == null) {
			fileServiceName = FILE_SERVICE_NAME;
		}
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		StringBuilder targetURL = new StringBuilder();
		targetURL.append(url);
		targetURL.append("/");
		targetURL.append(fileServiceName);
		return targetURL.toString();
	}

	/**
	 * Every file-service call starts from these headers. The form-urlencoded Content-Type is what
	 * lets post encode a Map body as a form. Only the session id is attached; no passport header
	 * is added here.
	 */
	private static Map<String, String> createFileServiceHeader() {
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		Session session = SessionManager.getInstance().get();
		if (session != null) {
			headers.put("Fox-Session", session.getId());
		}
		return headers;
	}

	/**
	 * Asks the file service whether remotePath exists. A non-200 status throws, and any body other
	 * than "true" (ignoring case) means false.
	 */
	public static boolean isRemoteFileExists(String url, String fileServiceName, String remotePath, int timeout)
			throws Exception {
		String targetURL = getFileServiceURL(url, fileServiceName);
		Map<String, String> headers = createFileServiceHeader();
		Map<String, String> form = new HashMap<>();
		form.put("app", "fileExists");
		form.put("path", remotePath);
		HttpResponse postResp = post(targetURL, headers, form, encoding, timeout, true);
		if (postResp.code != 200) {
			throw new Exception("连接错误code:" + postResp.code);
		}
		String exists = new String(postResp.data, postResp.encoding);
		return "true".equalsIgnoreCase(exists);
	}

	/**
	 * Same exchange as isRemoteFileExists with the removeFile action; the result is true only when
	 * the server answers "true".
	 */
	public static boolean deleteRemoteFile(String url, String fileServiceName, String remotePath, int timeout)
			throws Exception {
		String targetURL = getFileServiceURL(url, fileServiceName);
		Map<String, String> headers = createFileServiceHeader();
		Map<String, String> form = new HashMap<>();
		form.put("app", "removeFile");
		form.put("path", remotePath);
		HttpResponse postResp = post(targetURL, headers, form, encoding, timeout, true);
		if (postResp.code != 200) {
			throw new Exception("连接错误code:" + postResp.code);
		}
		String removed = new String(postResp.data, postResp.encoding);
		return "true".equalsIgnoreCase(removed);
	}

	/**
	 * Returns the newline-separated reply as an array, with format passed through as pathFormat; a
	 * non-200 status throws.
	 */
	public static String[] listRemoteFile(String url, String fileServiceName, String remotePath, String format,
			int timeout) throws Exception {
		String targetURL = getFileServiceURL(url, fileServiceName);
		Map<String, String> headers = createFileServiceHeader();
		Map<String, String> form = new HashMap<>();
		form.put("app", "list");
		form.put("path", remotePath);
		form.put("pathFormat", format);
		HttpResponse postResp = post(targetURL, headers, form, encoding, timeout, true);
		if (postResp.code == 200) {
			String lines = new String(postResp.data, postResp.encoding);
			return StringUtil.split(lines, LINE_SPLITOR);
		}
		throw new Exception("连接错误code:" + postResp.code);
	}

	/**
	 * Returns -1 for a non-200 status, which breakpointDownload treats as failure. A 200 body that
	 * is not a plain number throws NumberFormatException from parseLong.
	 */
	public static long getRemoteFileSize(String url, String fileServiceName, String remotePath, int timeout)
			throws Exception {
		String targetURL = getFileServiceURL(url, fileServiceName);
		Map<String, String> headers = createFileServiceHeader();
		Map<String, String> form = new HashMap<>();
		form.put("app", "getSize");
		form.put("path", remotePath);
		HttpResponse postResp = post(targetURL, headers, form, encoding, timeout, true);
		if (postResp.code == 200) {
			String size = new String(postResp.data, postResp.encoding);
			return Long.parseLong(size);
		}
		return -1;
	}

	/**
	 * Returns the body text on status 200 and an empty string for any other status, without
	 * throwing.
	 */
	public static String getRemoteFileStamp(String url, String fileServiceName, String remotePath, int timeout)
			throws Exception {
		String targetURL = getFileServiceURL(url, fileServiceName);
		Map<String, String> headers = createFileServiceHeader();
		Map<String, String> form = new HashMap<>();
		form.put("app", "getStamp");
		form.put("path", remotePath);
		HttpResponse postResp = post(targetURL, headers, form, encoding, timeout, true);
		if (postResp.code == 200) {
			return new String(postResp.data, postResp.encoding);
		}
		return "";
	}

	/**
	 * Same exchange as listRemoteFile with the listStamp action.
	 */
	public static String[] listRemoteFileStamps(String url, String fileServiceName, String remotePath, String format,
			int timeout) throws Exception {
		String targetURL = getFileServiceURL(url, fileServiceName);
		Map<String, String> headers = createFileServiceHeader();
		Map<String, String> form = new HashMap<>();
		form.put("app", "listStamp");
		form.put("path", remotePath);
		form.put("pathFormat", format);
		HttpResponse postResp = post(targetURL, headers, form, encoding, timeout, true);
		if (postResp.code == 200) {
			String lines = new String(postResp.data, postResp.encoding);
			return StringUtil.split(lines, LINE_SPLITOR);
		}
		throw new Exception("连接错误code:" + postResp.code);
	}

	/**
	 * Posts parameter as a form to url, streams the reply straight into os, then updates the
	 * session from the reply headers. The status code is not examined, so any reply body is
	 * written to os, and true is returned whenever no exception occurs. os is closed here in every
	 * case, failure included.
	 */
	public static boolean directDownload(String url, Map<String, String> parameter, OutputStream os, int timeout)
			throws Exception {
		HttpURLClient client = null;
		try {
			Map<String, String> headers = createFileServiceHeader();
			client = createHttpURLClient(url, POST, headers, timeout);
			byte[] requestBody = new byte[0];
			int contentLength = 0;
			// The body is form-encoded regardless of Content-Type; a null parameter map sends an
			// empty body with length 0.
			if (parameter != null) {
				StringBuilder request = new StringBuilder();
				for (String key : parameter.keySet()) {
					String value = parameter.get(key);
					request.append(key);
					request.append("=");
					value = URLEncoder.encode(value, encoding);
					request.append(value);
					request.append("&");
				}
				requestBody = request.substring(0, Math.max(0, request.length() - 1)).getBytes(encoding);
				contentLength = requestBody.length;
			}
			SessionManager sessionRegister = SessionManager.getInstance();
			SecurityManager securityManager = SecurityManager.getInstance();
			ICipher cipher = null;
			// Unlike send, only a session key encrypts here. With the Http scope active but no
			// session key, the body goes out as plain form text.
			if(securityManager.contains(SecurityScope.Http)){
				Session session = sessionRegister.get();
				SecKeyPair keyPair = null;
				if (session != null) {
					keyPair = session.getSecKeyPair();
				}
				if (keyPair != null) {
					client.setRequestProperty("Fox-Passport", keyPair.getName());
					cipher = securityManager.getCipher(keyPair);
					requestBody = cipher.encrypt(requestBody);
					contentLength = requestBody.length;
				}
			}
			client.setRequestProperty("Content-Length", String.valueOf(contentLength));
			client.connect();
			client.write(requestBody);
			client.flush();
			// read(os) writes the reply body into os; the reply is not decrypted on this path.
			client.read(os);
			os.flush();
			String resPassport = client.getResponseProperty("Fox-Passport");
			String resSession = client.getResponseProperty("Fox-Session");
			String secret = null, sessionID = null;
			boolean passportReset = false;
			SecKeyPair resKeyPair = null;
			if (resSession != null) {
				int indexOf = resSession.indexOf(";");
				if (indexOf != -1) {
					secret = resSession.substring(indexOf + 1).trim();
					sessionID = resSession.substring(0, indexOf);
				}else {
					sessionID = resSession;
				}
				if (resPassport != null && secret != null) {
					byte[] b = ByteUtil.hex2Bytes(secret);
					resKeyPair = new SecKeyPair(resPassport, b);
				} else {
					passportReset = "true".equalsIgnoreCase(client.getResponseProperty("Fox-Passport-Reset"));
				}
				// The session is looked up again after the transfer, so one registered in the
				// meantime is updated rather than replaced. When there is neither a reset nor a
				// new key, the stored key is left as it was.
				Session session = sessionRegister.get();
				if(session == null) {
					session = new Session();
					session.setId(sessionID);
					SessionManager.getInstance().put(session);
				}else {
					session.setId(sessionID);
				}
				if (passportReset) {
					session.setSecKeyPair(null);
				} else if (resKeyPair != null){
					session.setSecKeyPair(resKeyPair);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The exception is logged and rethrown unchanged; the finally block still closes os
			// and the client.
			throw e;
		} finally {
			// Errors while closing are only logged.
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			if (client != null) {
				try {
					client.shutdownOutput();
					client.shutdownInput();
					client.disconnect();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		return true;
	}

	/**
	 * Creates missing parent folders, then hands the opened stream to the other overload, which
	 * closes it. Opening the FileOutputStream truncates an existing file before any request is
	 * made.
	 */
	public static boolean directDownload(String url, Map<String, String> parameter, File localFile, int timeout)
			throws Exception {
		File dir = localFile.getParentFile();
		if (dir != null && !dir.isDirectory()) {
			dir.mkdirs();
		}
		OutputStream bos = new BufferedOutputStream(new FileOutputStream(localFile));
		return directDownload(url, parameter, bos, timeout);
	}

	/**
	 * A directory is zipped into a sibling file, e.g. "/data/logs" into "/data/logs.zip",
	 * uploaded, and deleted in finally. A path that is not a file throws FileNotFoundException.
	 * The headers map is passed as the parameters of the stream overload, so its entries become
	 * form fields, not HTTP headers.
	 */
	public static HttpResponse directUpload(String url, Map<String, String> headers, File localFile, int timeout)
			throws Exception {
		boolean delete = false;
		File tempFile = localFile;
		if (tempFile.isDirectory()) {
			delete = true;
			File zipFile = getZipFile(tempFile.getAbsolutePath());
			GZIPUtil.zipDirectory(tempFile, zipFile, "");
			tempFile = zipFile;
		}
		if (tempFile == null || !tempFile.isFile()) {
			throw new FileNotFoundException(tempFile.getAbsolutePath());
		}
		String fileName = tempFile.getName();
		InputStream is = null;
		HttpResponse response = null;
		try {
			is = new BufferedInputStream(new FileInputStream(tempFile));
			response = directUpload(url, fileName, is, headers, timeout);
		} finally {
			// The stream is closed here because the stream overload leaves it open.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (delete) {
				FileAccessor.getInstance().deleteFile(tempFile);
			}
		}
		return response;
	}

	/**
	 * Builds a multipart form of app, fileName, the file bytes and one field per parameter, posts
	 * it, updates the session from the reply headers and returns the raw response. The whole
	 * stream is read into memory first and is not closed here.
	 */
	public static HttpResponse directUpload(String url, String fileName, InputStream is,
			Map<String, String> parameters, int timeout) throws Exception {
		if (fileName == null) {
			fileName = "";
		}
		int parameterLen = 0;
		if (parameters != null) {
			parameterLen = parameters.size();
		}
		// Three fixed entries plus one per parameter; the parameter loop fills positions from
		// index 3 upward.
		FormEntry[] entry = new FormEntry[3 + parameterLen];
		entry[0] = new FormEntry("app", "uploadFile", "text/plain");
		entry[1] = new FormEntry("fileName", fileName, "text/plain");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len = -1;
		byte[] b = new byte[1024];
		// Copies the stream in reads of up to 1024 bytes until read returns -1.
		while ((len = is.read(b)) != -1) {
			bos.write(b, 0, len);
		}
		byte[] data = bos.toByteArray();
		entry[2] = new FormEntry("file", fileName, data, "application/octet-stream");

		SessionManager sessionRegister = SessionManager.getInstance();
		SecurityManager securityManager = SecurityManager.getInstance();
		SecKeyPair secKeyPair = null;
		ICipher cipher = null;
		// Only parameter values are encrypted, each sent as hex text; the file bytes go out
		// unchanged. Encryption needs both the Http scope and a session key, with no public-cipher
		// fallback.
		if(securityManager.contains(SecurityScope.Http)) {
			Session session = sessionRegister.get();
			if (session != null) {
				secKeyPair = session.getSecKeyPair();
			}
			if (secKeyPair != null) {
				cipher = securityManager.getCipher(secKeyPair);
			}
		}
		if (parameterLen > 0) {
			int i = 0;
			for (String key : parameters.keySet()) {
				String value = parameters.get(key);
				if (cipher != null) {
					byte[] encrypted = cipher.encrypt(value.getBytes("UTF-8"));
					value = ByteUtil.bytes2Hex(encrypted);
				}
				entry[3 + i] = new FormEntry(key, value, "text/plain; charset=UTF-8");
				i++;
			}
		}
		HttpResponse response = null;
		HttpURLClient client = null;
		try {
			Map<String, String> headers = createFileServiceHeader();
			// Fox-Passport names the key that encrypted the parameter values; without a key the
			// header is left out.
			if (secKeyPair != null) {
				headers.put("Fox-Passport", secKeyPair.getName());
			}
			client = createHttpURLClient(url, POST, headers, timeout);
			client.connect();
			client.write(entry);
			byte[] resBody = client.read();
			String resPassport = client.getResponseProperty("Fox-Passport");
			String resSession = client.getResponseProperty("Fox-Session");
			String secret = null, sessionID = null;
			boolean passportReset = false;
			SecKeyPair resKeyPair = null;
			if (resSession != null) {

				int indexOf = resSession.indexOf(";");
				if (indexOf != -1) {
					secret = resSession.substring(indexOf + 1).trim();
					sessionID = resSession.substring(0, indexOf);
				}else {
					sessionID = resSession;
				}
				if (resPassport != null && secret != null) {
					byte[] b1 = ByteUtil.hex2Bytes(secret);
					resKeyPair = new SecKeyPair(resPassport, b1);
				} else {
					passportReset = "true".equalsIgnoreCase(client.getResponseProperty("Fox-Passport-Reset"));
				}
				Session session = sessionRegister.get();
				if(session == null) {
					session = new Session();
					session.setId(sessionID);
					SessionManager.getInstance().put(session);
				}else {
					session.setId(sessionID);
				}
				if (passportReset) {
					session.setSecKeyPair(null);
				} else if (resKeyPair != null){
					session.setSecKeyPair(resKeyPair);
				}
			}
			// This local variable hides the class field; it holds the reply's content encoding for
			// HttpResponse.
			String encoding = client.getResponseContentEncoding();
			int code = client.getResponseCode();
			response = new HttpResponse(code, resBody, encoding, client.getResponsePropertyList());
		} finally {
			if (client != null) {
				// Unlike the other methods, this one shuts down input before output.
				client.shutdownInput();
				client.shutdownOutput();
				client.disconnect();
			}
		}
		return response;
	}

	/**
	 * Creates missing parent folders and opens localFile, truncating it, before the request. The
	 * stream is closed in finally whatever the outcome, so a failure before the write leaves the
	 * file empty.
	 */
	public static boolean download(String url, String fileServiceName, String remotePath, File localFile, int timeout,
			boolean thumbnail) throws Exception {
		File localFileDir = localFile.getParentFile();
		if (localFileDir != null) {
			if (!localFileDir.isDirectory()) {
				localFileDir.mkdirs();
			}
		}
		OutputStream os = new BufferedOutputStream(new FileOutputStream(localFile));
		try {
			return download(url, fileServiceName, remotePath, os, timeout, thumbnail);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Fetches the whole file in one request, checks it, and writes it to os, which is flushed but
	 * left open. Returns true or throws.
	 */
	public static boolean download(String url, String fileServiceName, String remotePath, OutputStream os, int timeout,
			boolean thumbnail) throws Exception {
		String targetURL = getFileServiceURL(url, fileServiceName);
		Map<String, String> headers = createFileServiceHeader();
		Map<String, String> form = new HashMap<>();
		form.put("app", "downloadFile");
		form.put("path", remotePath);
		form.put("checkValidity", "true");
		form.put("thumbnail", thumbnail ? "true" : "false");
		// The form is encoded here instead of going through post, because the reply headers
		// fileMD5 and Content-Encoding are read after the body.
		StringBuilder request = new StringBuilder();
		for (String key : form.keySet()) {
			String value = form.get(key);
			request.append(key);
			request.append("=");
			value = URLEncoder.encode(value, encoding);
			request.append(value);
			request.append("&");
		}
		byte[] requestBody = request.substring(0, request.length() - 1).getBytes(encoding);
		int contentLength = requestBody.length;
		HttpURLClient client = null;
		try {
			client = createHttpURLClient(targetURL, POST, headers, timeout);
			client.setRequestProperty("Content-Length", String.valueOf(contentLength));
			client.connect();
			if (requestBody != null) {
				client.write(requestBody);
				client.flush();
			}
			byte[] resBody = client.read();
			String resContentEncoding = client.getResponseContentEncoding();
			int resCode = client.getResponseCode();
			// A non-200 reply throws, with the body decoded as text using the reply's content
			// encoding.
			if (client.getResponseCode() != 200) {
				StringBuilder message = new StringBuilder();
				message.append("resCode:");
				message.append(resCode);
				message.append(" ,resMsg:");
				message.append(new String(resBody, resContentEncoding));
				throw new Exception(message.toString());
			}
			String fileMD5 = client.getResponseProperty("fileMD5");
			String md5_str = MD5Util.digestMD5(resBody);
			// Compares the MD5 of the bytes as received with the fileMD5 reply header; the check
			// is skipped for thumbnails and for remote paths starting with "http".
			if (!remotePath.startsWith("http")) {
				if (!thumbnail && !md5_str.equals(fileMD5)) {
					StringBuilder message = new StringBuilder();
					message.append("下载文件失败");
					message.append(",文件[");
					message.append(remotePath);
					message.append("]检验失败,remoteMD5:");
					message.append(fileMD5);
					message.append(",localMD5:");
					message.append(md5_str);
					logger.error(message.toString());
					throw new Exception(message.toString());
				}
			}
			// Decompression comes after the checksum, so the digest is taken over the transmitted,
			// possibly gzipped, bytes.
			String contentEncoding = client.getResponseProperty("Content-Encoding");
			if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
				resBody = GZIPUtil.unzip(resBody, 0, resBody.length);
			}
			os.write(resBody);
			os.flush();
		} finally {
			if (client != null) {
				client.shutdownOutput();
				client.disconnect();
			}
		}
		return true;
	}

	/**
	 * A directory is zipped to "<path>.zip", uploaded and deleted afterwards. A path that is not a
	 * file returns false instead of throwing. A null or empty fileName falls back to the name of
	 * the file sent, which for a directory is the zip's name.
	 */
	public static boolean upload(String url, String fileServiceName, String remotePath, String fileName, File file,
			int timeout) throws Exception {
		boolean delete = false;
		if (file.isDirectory()) {
			delete = true;
			File zipFile = getZipFile(file.getAbsolutePath());
			GZIPUtil.zipDirectory(file, zipFile, "");
			file = zipFile;
		}
		if (file == null || !file.isFile()) {
			return false;
		}
		if (fileName == null || fileName.length() == 0) {
			fileName = file.getName();
		}
		InputStream is = null;
		boolean result = false;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			result = upload(url, fileServiceName, remotePath, fileName, is, timeout);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (delete) {
				FileAccessor.getInstance().deleteFile(file);
			}
		}
		return result;
	}

	/**
	 * Posts a five-entry multipart form (action, savePath, fileName, checkValidity and the file
	 * bytes), reading the stream fully into memory and leaving it open. Returns true only when the
	 * reply, gunzipped if flagged, is "true" ignoring case.
	 */
	public static boolean upload(String url, String fileServiceName, String remotePath, String fileName, InputStream is,
			int timeout) throws Exception {
		String targetURL = getFileServiceURL(url, fileServiceName);
		Map<String, String> headers = createFileServiceHeader();
		FormEntry[] entry = new FormEntry[5];
		entry[0] = new FormEntry("app", "uploadFile", "text/plain");
		entry[1] = new FormEntry("savePath", remotePath, "text/plain");
		entry[2] = new FormEntry("fileName", fileName, "text/plain");
		entry[3] = new FormEntry("checkValidity", "true", "text/plain");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len = -1;
		byte[] b = new byte[1024];
		while ((len = is.read(b)) != -1) {
			bos.write(b, 0, len);
		}
		byte[] data = bos.toByteArray();
		entry[4] = new FormEntry("file", fileName, data, "application/octet-stream");
		HttpURLClient client = null;
		try {
			client = createHttpURLClient(targetURL, POST, headers, timeout);
			client.connect();
			client.write(entry);
			byte[] resBody = client.read();
			String resContentEncoding = client.getResponseContentEncoding();
			int resCode = client.getResponseCode();
			StringBuilder message = null;
			// A non-200 reply is logged as text, while the exception carries the body as Base64
			// with NO_WRAP so it fits on one line.
			if (resCode != 200) {
				message = new StringBuilder();
				message.append(new String(resBody, resContentEncoding));
				logger.error(message.toString());
				message = new StringBuilder();
				message.append("resCode:");
				message.append(resCode);
				message.append(" ,resMsg:");
				message.append(Base64.encodeToString(resBody, Base64.NO_WRAP));
				throw new Exception(message.toString());
			}
			byte[] resData = resBody;
			String contentEncoding = client.getResponseProperty("Content-Encoding");
			if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
				resData = GZIPUtil.unzip(resBody, 0, resBody.length);
			}
			String resStr = new String(resData, resContentEncoding);
			return "true".equalsIgnoreCase(resStr);
		} finally {
			if (client != null) {
				client.shutdownOutput();
				client.disconnect();
			}
		}
	}

	/**
	 * Requests several files under absoluteRemotePath in one call, receives them as a single
	 * archive, verifies it and unpacks it into decompressPath. Returns true or throws.
	 */
	public static boolean batchDownload(String url, String fileServiceName, String absoluteRemotePath,
			String[] includeFiles, File decompressPath, boolean thumbnail, int timeout) throws Exception {
		String targetURL = getFileServiceURL(url, fileServiceName);
		Map<String, String> headers = createFileServiceHeader();
		// This call sends Accept-Encoding "none". Unlike download, the reply is not gunzipped
		// afterwards, so the body is written to disk exactly as received.
		headers.put("Accept-Encoding", "none");
		Map<String, String> request = new HashMap<>();
		request.put("app", "downloadFiles");
		request.put("checkValidity", "true");
		request.put("path", absoluteRemotePath);
		StringBuilder files = new StringBuilder();
		// Joins names with "\n" and no trailing separator: {"a.txt","b.txt"} gives "a.txt\nb.txt",
		// and an empty array gives "".
		for (int i = 0; i < includeFiles.length; i++) {
			files.append(includeFiles[i]);
			if (i < includeFiles.length - 1) {
				files.append(LINE_SPLITOR);
			}
		}
		request.put("includeFiles", files.toString());
		// The archive is staged in "<decompressPath>.tmp", e.g. "/data/out.tmp" for "/data/out";
		// its parent folder is created if missing.
		File tempFile = getTempFile(decompressPath.getAbsolutePath());
		File dir = tempFile.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		OutputStream os = null;
		HttpURLClient client = null;
		try {
			client = createHttpURLClient(targetURL, POST, headers, timeout);
			StringBuilder form = new StringBuilder();
			for (String key : request.keySet()) {
				String value = request.get(key);
				form.append(key);
				form.append("=");
				value = URLEncoder.encode(value, encoding);
				form.append(value);
				form.append("&");
			}
			byte[] requestBody = form.substring(0, form.length() - 1).getBytes(encoding);
			client.setRequestProperty("Content-Length", String.valueOf(requestBody.length));
			client.connect();
			if (requestBody != null) {
				client.write(requestBody);
				client.flush();
			}
			byte[] resBody = client.read();
			String resContentEncoding = client.getResponseContentEncoding();
			int resCode = client.getResponseCode();
			if (client.getResponseCode() != 200) {
				StringBuilder message = new StringBuilder();
				message.append("resCode:");
				message.append(resCode);
				message.append(" ,resMsg:");
				message.append(new String(resBody, resContentEncoding));
				throw new Exception(message.toString());
			}
			String fileMD5 = client.getResponseProperty("fileMD5");
			String md5_str = MD5Util.digestMD5(resBody);
			// Unlike download, the checksum is always checked here; a missing fileMD5 header also
			// fails it, since equals(null) is false.
			if (!md5_str.equals(fileMD5)) {
				StringBuilder message = new StringBuilder();
				message.append("批量下载文件失败");
				message.append(",文件[");
				message.append(absoluteRemotePath);
				message.append("]检验失败,remoteMD5:");
				message.append(fileMD5);
				message.append(",localMD5:");
				message.append(md5_str);
				logger.error(message.toString());
				throw new Exception(message.toString());
			}
			os = new BufferedOutputStream(new FileOutputStream(tempFile));
			os.write(resBody);
			// The stream is closed before unzipping so every byte is on disk; the close in finally
			// is then a second close of the same stream.
			os.close();
			try {
				// GBK is tried first for the archive, and UTF-8 only when that attempt throws; an
				// exception from the UTF-8 attempt propagates.
				GZIPUtil.unzipFile(tempFile, decompressPath, "GBK");
			} catch (Exception e) {
				GZIPUtil.unzipFile(tempFile, decompressPath, "UTF-8");
			}
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			if (client != null) {
				try {
					client.shutdownOutput();
					client.disconnect();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			// The staged archive is deleted whether the download succeeded or failed.
			tempFile.delete();
		}
		return true;
	}

	/**
	 * Staging path for batchDownload: "/data/out" gives "/data/out.tmp".
	 */
	private static File getTempFile(String filePath) {
		return new File(filePath + ".tmp");
	}

	/**
	 * Zip path used when a directory is uploaded: "/data/logs" gives "/data/logs.zip".
	 */
	private static File getZipFile(String filePath) {
		return new File(filePath + ".zip");
	}

	/**
	 * Page record path, kept beside the data file: "a.zip" gives "a.zip.pagerecord".
	 */
	private static File getPageRecord(String filePath) {
		return new File(filePath + ".pagerecord");
	}

	/**
	 * 分页上传文件到服务器上
	 * 
	 * @param pageSize
	 *            分页大小(单位:kb)
	 */
	public static boolean breakpointUpload(String url, String fileServiceName, String remotePath, String fileName,
			File file, int timeout, int pageSize, IProcess process) throws Exception {
		// Uploads the file page by page through uploadSegment, flagging each finished page in the
		// page record so a later call with the same file resumes. Returns true only when this call
		// finishes the last page and deletes the record. A page the server rejects returns false
		// and keeps the record.
		boolean result = false;
		// 1.如果是目录，则压缩上传
		// 2.查看是否存在分页记录，如果存在则按记录续传
		boolean delete = false;
		// For a directory, the page record sits beside the zip, as in "/data/logs.zip.pagerecord";
		// the zip is rebuilt on each call and deleted in finally.
		File zipFile = file;
		if (zipFile.isDirectory()) {
			delete = true;
			zipFile = getZipFile(file.getAbsolutePath());
			GZIPUtil.zipDirectory(file, zipFile, "");
		}
		if (!zipFile.isFile()) {
			if (logger.isDebugEnabled()) {
				logger.debug("文件[" + zipFile.getPath() + "]不存在");
			}
			return false;
		}
		if (fileName == null) {
			fileName = zipFile.getName();
		}
		// 3.如果不存在分页记录则创建分页记录，注意，分页记录比对是否一致，如果不一致重新分页
		long fileSize = zipFile.length();
		int pageIndex = 0;
		File pageRecord = getPageRecord(zipFile.getAbsolutePath());
		// Record layout: 8 bytes of file size, 4 bytes of page size in bytes, then one byte per
		// page (0 pending, 1 done), so page n's flag is at offset 12 + n.
		boolean newPage = !pageRecord.exists();
		RandomAccessFile recordRW = null;
		byte[] pages = null;
		if (!newPage) {
			recordRW = new RandomAccessFile(pageRecord, "rw");
			recordRW.seek(0);
			byte[] size = new byte[8];
			recordRW.read(size);
			long fileSize_r = ByteUtil.byteArray2Long(size, 0);
			// A record is reused only when its stored size equals the current size. Its page size
			// then overrides the pageSize argument, and the page count is the size divided by the
			// page size, rounded up.
			if (fileSize == fileSize_r) {
				size = new byte[4];
				recordRW.read(size);
				pageSize = ByteUtil.byteArray2Int(size, 0);
				pageIndex = (int) (fileSize / (long) pageSize);
				if (fileSize % (long) pageSize > 0)
					pageIndex++;
				pages = new byte[pageIndex];
				recordRW.read(pages);
				newPage = false;
			} else {
				newPage = true;
				if (logger.isDebugEnabled()) {
					logger.debug("服务器文件已经修改，重新上传");
				}
			}
		}
		if (newPage) {
			// The argument is in KB, and -1 selects 5 MiB. Example: a 12 MiB file with -1 gives a
			// pageSize of 5242880 and 3 pages, the last one 2 MiB.
			if (pageSize == -1) {
				pageSize = 5 * 1024 * 1024;
			} else {
				pageSize = pageSize * 1024;
			}
			pageIndex = (int) (fileSize / pageSize);
			if (fileSize % pageSize > 0) {
				pageIndex++;
			}
			recordRW = new RandomAccessFile(pageRecord, "rw");
			recordRW.seek(0);
			recordRW.write(ByteUtil.long2byteArray(fileSize));
			recordRW.write(ByteUtil.int2byteArray(pageSize));
			pages = new byte[pageIndex];
			recordRW.write(pages);
		}
		// 4.分页文件客户端执行上传处理，全部上传成功则删除分页记录
		double progress = 100.0d / pageIndex;
		// Each uploaded page reports the same share, 100 divided by the page count (33.33 for 3
		// pages); the callback gets that share, not a running total, and already-done pages report
		// nothing. A zero-length file gives zero pages, so the loop never runs and false is
		// returned.
		RandomAccessFile rf = null;
		try {
			rf = new RandomAccessFile(zipFile, "rw");
			int index = 0;
			int uploaded = 0;
			// i is the page's byte offset and index its number; each turn advances them by
			// pageSize bytes and one page respectively.
			for (long i = 0; i < fileSize; i += pageSize) {
				if (pages[index] == 1) {
					uploaded++;
					index++;
					continue;
				}
				// The last page can be shorter: with size 12582912 and page size 5242880, the page
				// at offset 10485760 is 2097152 bytes.
				long j = pageSize;
				long fs = fileSize - i;
				if (fs < j) {
					j = fs;
				}
				rf.seek(i);
				byte[] pbs = new byte[(int) j];
				rf.read(pbs);
				// A server answer other than "true" stops the loop and returns false, keeping
				// earlier flags for a resume; a non-200 status throws from uploadSegment instead.
				if (!uploadSegment(url, fileServiceName, remotePath, fileName, pbs, i, j, timeout)) {
					return false;
				}
				// The flag is written to disk right after the page succeeds, so an interruption
				// loses at most the page that was being sent.
				recordRW.seek(12 + index);
				pages[index] = 1;
				recordRW.write(new byte[] { 1 });
				uploaded++;
				// the last outstanding page is done: release the files and drop the record
				if (uploaded == pageIndex) {
					recordRW.close();
					recordRW = null;
					rf.close();
					rf = null;
					// result is the outcome of deleting the record. If every page was already
					// flagged when the call began, nothing is uploaded and result stays false.
					result = pageRecord.delete();
				}
				if (process != null) {
					try {
						process.work("uploading", progress);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
				index++;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			// These closes cover the early return and exceptions; after completion both references
			// are null and are skipped.
			if (recordRW != null) {
				try {
					recordRW.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			if (rf != null) {
				try {
					rf.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			// The zip is deleted even when pages remain, so a resumed directory upload zips again
			// and reuses the record only if the new zip has the recorded length.
			if (delete) {
				FileAccessor.getInstance().deleteFile(zipFile);
			}
		}
		return result;
	}

	/**
	 * Posts one page as a multipart form, with its byte offset as index and its byte count as
	 * length. A negative offset or non-positive length returns false without a request. Otherwise
	 * the result is true only on a "true" reply, and a non-200 status throws. The long timeout is
	 * narrowed to int for the client.
	 */
	private static boolean uploadSegment(String url, String fileServiceName, String remotePath, String fileName,
			byte[] content, long index, long length, long timeout) throws Exception {
		if (index < 0 || length <= 0) {
			return false;
		}
		String targetURL = getFileServiceURL(url, fileServiceName);
		Map<String, String> headers = createFileServiceHeader();
		FormEntry[] entry = new FormEntry[6];
		entry[0] = new FormEntry("app", "pagingUploadFile", "text/plain");
		entry[1] = new FormEntry("savePath", remotePath, "text/plain");
		entry[2] = new FormEntry("checkValidity", "true", "text/plain");
		entry[3] = new FormEntry("index", String.valueOf(index), "text/plain");
		entry[4] = new FormEntry("length", String.valueOf(length), "text/plain");
		entry[5] = new FormEntry("file", fileName, content, "application/octet-stream");
		HttpURLClient client = null;
		try {
			client = createHttpURLClient(targetURL, POST, headers, (int) timeout);
			client.connect();
			client.write(entry);
			byte[] resBody = client.read();
			String resEncoding = client.getResponseContentEncoding();
			int resCode = client.getResponseCode();
			StringBuilder message = null;
			if (resCode != 200) {
				message = new StringBuilder();
				message.append("resCode:");
				message.append(resCode);
				message.append(" ,resMsg:");
				message.append(new String(resBody, resEncoding));
				throw new Exception(message.toString());
			}
			byte[] resData = resBody;
			String contentEncoding = client.getResponseProperty("Content-Encoding");
			if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
				resData = GZIPUtil.unzip(resBody, 0, resBody.length);
			}
			String resStr = new String(resData, resEncoding);
			return "true".equalsIgnoreCase(resStr);
		} finally {
			if (client != null) {
				client.shutdownOutput();
				client.disconnect();
			}
		}
	}

	/**
	 * 分页下载文件
	 * 
	 * @param pageSize
	 *            分页大小(单位:kb)
	 */
	public static boolean breakpointDownload(String url, String fileServiceName, String remotePath, File localFile,
			int timeout, int pageSize, IProcess process) throws Exception {
		// Downloads remotePath page by page into "<localFile>.tmp", flagging pages in
		// "<localFile>.pagerecord", and renames the temp file onto localFile once the last page is
		// written. Returns true only when this call completes the transfer and both the record
		// deletion and the rename succeed. A failing page throws and leaves the record for a later
		// resume.
		boolean result = false;
		// 1.获取远程文件大小,如果大小为0则直接完成
		long fileSize = getRemoteFileSize(url, fileServiceName, remotePath, timeout);
		// -1 is what getRemoteFileSize returns for a non-200 status.
		if (fileSize == -1) {
			if (logger.isDebugEnabled()) {
				logger.debug("获取文件大小失败");
			}
			return false;
		}
		// An empty remote file is reported as complete at 100 percent without creating or touching
		// localFile.
		if (fileSize == 0) {
			if (process != null) {
				try {
					process.work("downloading", 100.0d);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			return true;
		}
		// 2.查看是否存在分页记录
		File localFileDir = localFile.getParentFile();
		if (localFileDir != null && !localFileDir.exists()) {
			localFileDir.mkdirs();
		}
		String localFilePath = localFile.getAbsolutePath();
		byte[] pages = null;
		int pageIndex = 0;
		File pageRecord = getPageRecord(localFilePath);
		boolean newPage = !pageRecord.exists();
		RandomAccessFile recordRW = null;
		if (!newPage) {
			recordRW = new RandomAccessFile(pageRecord, "rw");
			recordRW.seek(0);
			byte[] size = new byte[8];
			recordRW.read(size);
			long fileSize_r = ByteUtil.byteArray2Long(size, 0);
			// Uses the same record layout and checks as breakpointUpload. A size mismatch means
			// the remote file changed, and the transfer starts over with a fresh record.
			if (fileSize == fileSize_r) {
				size = new byte[4];
				recordRW.read(size);
				pageSize = ByteUtil.byteArray2Int(size, 0);
				fileSize = fileSize_r;
				pageIndex = (int) (fileSize / (long) pageSize);
				if (fileSize % (long) pageSize > 0)
					pageIndex++;
				pages = new byte[pageIndex];
				recordRW.read(pages);
				newPage = false;
			} else {
				newPage = true;
				if (logger.isDebugEnabled()) {
					logger.debug("服务器文件已经修改，重新下载");
				}
			}
		}
		// 3.如果不存在分页记录则创建分页
		if (newPage) {
			// pageSize is in KB, with -1 selecting 5 MiB. For example, 2048 KB gives 2097152
			// bytes, so a 5000000-byte file needs 3 pages.
			if (pageSize == -1) {
				pageSize = 5 * 1024 * 1024;
			} else {
				pageSize = pageSize * 1024;
			}
			pageIndex = (int) (fileSize / pageSize);
			if (fileSize % pageSize > 0) {
				pageIndex++;
			}
			recordRW = new RandomAccessFile(pageRecord, "rw");
			recordRW.seek(0);
			recordRW.write(ByteUtil.long2byteArray(fileSize));
			recordRW.write(ByteUtil.int2byteArray(pageSize));
			pages = new byte[pageIndex];
			recordRW.write(pages);
		}
		// 4.计算每页占总进度的百分比
		double progress = 100.0d / pageIndex;
		// 5.分页文件客户端执行下载，全部下载成功则删除分页记录
		RandomAccessFile rf = null;
		try {
			// Each page is written into the temp file at its own offset, so pages fetched across
			// several resumes still end up in the right places.
			File decompressTempPath = getTempFile(localFilePath);
			rf = new RandomAccessFile(decompressTempPath, "rw");
			int index = 0;
			int downloaded = 0;
			for (long i = 0; i < fileSize; i += pageSize) {
				if (pages[index] == 1) {
					downloaded++;
					index++;
					continue;
				}
				long j = pageSize;
				long fs = fileSize - i;
				if (fs < j) {
					j = fs;
				}
				// downloadSegment throws on any failure, which ends the loop and keeps the flags
				// already written.
				byte[] pbs = downloadSegment(url, fileServiceName, remotePath, localFile, timeout, i, j);
				rf.seek(i);
				rf.write(pbs);
				// The flag is written only after the bytes are in the temp file, so a page is
				// never marked done before its data is stored.
				recordRW.seek(12 + index);
				pages[index] = 1;
				recordRW.write(new byte[] { 1 });
				downloaded++;
				// the last outstanding page is done: release the files and move the result in place
				if (downloaded == pageIndex) {
					recordRW.close();
					rf.close();
					recordRW = null;
					rf = null;
					result = pageRecord.delete();
					// An existing localFile is deleted first so the temp file can take its place;
					// the final result is the outcome of renameTo.
					if (result) {
						if (localFile.exists()) {
							localFile.delete();
						}
						result = decompressTempPath.renameTo(localFile);
					}
				}
				if (process != null) {
					try {
						process.work("downloading", progress);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
				index++;
			}
		} finally {
			if (recordRW != null) {
				try {
					recordRW.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			if (rf != null) {
				try {
					rf.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Fetches one byte range, with index as the offset and length as the count. It checks the MD5
	 * of the raw reply against fileMD5 and gunzips the reply when it is flagged as gzip. Invalid
	 * ranges return an empty array without a request.
	 */
	private static byte[] downloadSegment(String url, String fileServiceName, String remotePath, File localFile,
			int timeout, long index, long length) throws Exception {
		if (index < 0 || length <= 0) {
			return new byte[0];
		}
		String targetURL = getFileServiceURL(url, fileServiceName);
		Map<String, String> headers = createFileServiceHeader();
		Map<String, String> form = new HashMap<>();
		form.put("app", "pagingDownloadFile");
		form.put("path", remotePath);
		form.put("checkValidity", "true");
		form.put("index", String.valueOf(index));
		form.put("length", String.valueOf(length));

		HttpURLClient client = null;
		try {
			client = createHttpURLClient(targetURL, POST, headers, timeout);
			StringBuilder request = new StringBuilder();
			for (String key : form.keySet()) {
				String value = form.get(key);
				request.append(key);
				request.append("=");
				value = URLEncoder.encode(value, encoding);
				request.append(value);
				request.append("&");
			}
			byte[] requestBody = request.substring(0, request.length() - 1).getBytes(encoding);
			int contentLength = requestBody.length;
			client.setRequestProperty("Content-Length", String.valueOf(contentLength));
			client.connect();

			client.write(requestBody);
			client.flush();

			byte[] resBody = client.read();
			String resContentEncoding = client.getResponseContentEncoding();
			int resCode = client.getResponseCode();
			// A non-200 reply throws, with the body as text in the message.
			if (client.getResponseCode() != 200) {
				StringBuilder message = new StringBuilder();
				message.append("resCode:");
				message.append(resCode);
				message.append(" ,resMsg:");
				message.append(new String(resBody, resContentEncoding));
				throw new Exception(message.toString());
			}

			String fileMD5 = client.getResponseProperty("fileMD5");
			String md5_str = MD5Util.digestMD5(resBody);
			// A missing fileMD5 header fails this check as well.
			if (!md5_str.equals(fileMD5)) {
				StringBuilder message = new StringBuilder();
				message.append("下载文件失败");
				message.append(",文件[");
				message.append(remotePath);
				message.append("]检验失败,remoteMD5:");
				message.append(fileMD5);
				message.append(",localMD5:");
				message.append(md5_str);
				logger.error(message.toString());
				throw new Exception(message.toString());
			}
			// Decompression follows the check, so the digest covers the transmitted bytes, not the
			// unpacked ones.
			String contentEncoding = client.getResponseProperty("Content-Encoding");
			if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
				resBody = GZIPUtil.unzip(resBody, 0, resBody.length);
			}
			return resBody;
		} finally {
			if (client != null) {
				client.shutdownOutput();
				client.disconnect();
			}
		}
	}

	/**
	 * Exercises the file-service calls against a server on the local machine: checks a path,
	 * deletes it and checks it again, printing each result. The timeout of -1 is passed straight
	 * through to HttpURLClient.
	 */
	public static void main(String[] args) throws Exception {
		boolean fileExists = HttpRequester.isRemoteFileExists("http://127.0.0.1:9091", null, "update/resource/jc.txt",
				-1);
		System.out.println(fileExists);
		boolean deleteRemoteFile = deleteRemoteFile("http://127.0.0.1:9091", null, "update/resource/jc.txt", -1);
		System.out.println(deleteRemoteFile);
		fileExists = HttpRequester.isRemoteFileExists("http://127.0.0.1:9091", null, "update/resource/jc.txt", -1);

		System.out.println(fileExists);
	}
}
