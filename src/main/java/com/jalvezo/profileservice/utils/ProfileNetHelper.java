/*
 * Talks HTTP to the profile, photo and QR-code servers for one phone number and turns each reply
 * into a Result holding an int code and an optional parsed model. Each public call builds a URL
 * from Configure host/port and a tel: URI, makes a fresh OkHttpClient, and builds its request
 * through createRequestBuilder, which picks the Authorization style from the token. A 401 reply
 * passes the original request and its WWW-Authenticate challenge to doGbaRequest, which signs one
 * retry. HTTP statuses become codes through toResultCode, timeouts become -6 and other failures
 * -2. No state is shared between calls apart from the constant header names.
 */
package com.jalvezo.profileservice.utils;

import android.text.TextUtils;

import com.obvalin.gba.GBAAuth;
import com.obvalin.gba.HttpAuthHeader;
import com.obvalin.sdk.utils.LogUtil;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.profileservice.common.Configure;
import com.jalvezo.profileservice.model.PersonDetails;
import com.jalvezo.profileservice.model.Photo;
import com.jalvezo.profileservice.model.QRCode;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;

public class ProfileNetHelper {

	private static final String logTag = ProfileNetHelper.class
			.getSimpleName();

	/**
	 * Return holder for the network calls: resultCode is 0 on 200, 1 on 304, -3 on 401, -5 on 404,
	 * -7 on 403, -8 on 412, -6 on timeouts or a failed GBA retry, and -2 otherwise. arg is set
	 * only when a body was parsed or an Etag was captured, so it is null for most failures.
	 */
	public static class Result<T> {

		private int resultCode;
		private T arg;

		public Result() {

		}

		public int getResultCode() {
			return resultCode;
		}

		public void setResultCode(int resultCode) {
			this.resultCode = resultCode;
		}

		public T getArg() {
			return arg;
		}

		public void setArg(T arg) {
			this.arg = arg;
		}

	}

	/**
	 * Header names used by this class; etagHeader is read from every reply through getEtag.
	 */
	private static String etagHeader = "Etag";
	private static String authenticationInfoHeader = "Authentication-Info";
	private static String wwwAuthenticateHeader = "www-authenticate";

	/**
	 * Returns the raw body stream only on 200 and null for any other status or any exception, with
	 * no GBA retry. The number is passed as given, not converted to international form, and the
	 * caller must read and close the stream.
	 */
	public static InputStream getQRCodeInfoFromNet(String profileUrl,
			String number, String token) {
		InputStream is = null;
		LogUtil.i(logTag, "getQRCodeInfoFromNet " + "url : " + profileUrl
				+ " number : " + number + " token : "
				+ (token == null ? null : "***"));
		try {
			// An empty URL or token is thrown as a NullPointerException only so the generic catch
			// below logs it and the method returns null.
			if (TextUtils.isEmpty(profileUrl)) {
				throw new NullPointerException("profile url is null");
			}

			if (TextUtils.isEmpty(token)) {
				throw new NullPointerException("profile token is null");
			}

			OkHttpClient okHttpClient = createHttpClient();

			Request.Builder requestBuilder = createRequestBuilder(profileUrl,
					number, token, null, null);

			Response response = okHttpClient.newCall(requestBuilder.build())
					.execute();

			int statusCode = response.code();
			LogUtil.i(logTag, "getQRCodeInfoFromNet statusCode : " + statusCode);
			if (statusCode == HttpStatus.SC_OK) {
				is = response.body().byteStream();
			} else {
				LogUtil.e(logTag,
						"getQRCodeInfoFromNet error statusCode : " + statusCode);
			}
		} catch (ConnectTimeoutException e) {
			LogUtil.e(logTag, e);
		} catch (SocketTimeoutException e) {
			LogUtil.e(logTag, e);
		} catch (Exception e) {
			LogUtil.e(logTag, e);
		}
		return is;
	}

	/**
	 * Uploads profile fields as XML with PUT, since a non-null body makes createRequestBuilder
	 * switch the method. On 412 the result carries the server's current Etag. On 401 one
	 * GBA-signed retry decides the code instead: 0 if it returns 200, -6 for any other status, and
	 * -2 if no retry could be made.
	 */
	public static Result<PersonDetails> setPersonInfo(String number,
			String token, String etag, Map<String, Object> map) {
		Result<PersonDetails> result = new Result<PersonDetails>();
		// The international form is used in the URL, in the X-3GPP-Intended-Identity header and in
		// the GBA retry.
		String internationalNumber = NgccTextUtils
				.getInternationalNumber(number);
		try {
			String profileUrl = buildProfileUrl(internationalNumber);

			if (TextUtils.isEmpty(profileUrl)) {
				throw new NullPointerException("profile url is null");
			}

			if (TextUtils.isEmpty(token)) {
				throw new NullPointerException("profile token is null");
			}

			OkHttpClient okHttpClient = createHttpClient();

			// XmlUtils turns the map into the request document, so the map must hold whatever keys
			// and value types that method reads.
			RequestBody body = RequestBody.create(MediaType
					.parse("application/xml; charset=utf-8"),
					XmlUtils.wrapPersonValuesToXml(map));

			Request.Builder requestBuilder = createRequestBuilder(profileUrl,
					internationalNumber, token, etag, body);

			Request requestObj = requestBuilder.build();
			Response response = okHttpClient.newCall(requestObj).execute();

			int statusCode = response.code();
			// Only the status and headers are used, so the body is closed at once to free the
			// connection.
			response.body().close();
			LogUtil.i(logTag, "setPersonInfo statusCode : " + statusCode);
			// The mapped code is set first, and the 412 and 401 branches below replace it or add
			// to it. Any other status keeps its mapping, for example 404 gives -5.
			result.setResultCode(toResultCode(statusCode));
			if (statusCode == HttpStatus.SC_PRECONDITION_FAILED) {
				PersonDetails details = new PersonDetails();
				details.setEtag(getEtag(response));
				result.setArg(details);
			} else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				// Passing the same body to the retry makes the signed request repeat the same PUT.
				String wwwAuth = response.header("WWW-Authenticate");
				Response authResponse = doGbaRequest(wwwAuth, requestObj,
						internationalNumber, token, etag, body);
				if (authResponse != null) {
					statusCode = authResponse.code();
					authResponse.body().close();
					LogUtil.i(logTag, "setPersonInfo statusCode : "
							+ statusCode);
					if (statusCode == HttpStatus.SC_OK) {
						result.setResultCode(0);
					} else {
						result.setResultCode(-6);
					}
				} else {
					// 认证异常
					result.setResultCode(-2);
				}
			}
		} catch (ConnectTimeoutException e) {
			// Timeouts from connecting or reading give -6, the same code as a failed GBA retry.
			result.setResultCode(-6);
		} catch (SocketTimeoutException e) {
			result.setResultCode(-6);
		} catch (Exception e) {
			// Everything else ends here with -2, including the NullPointerExceptions thrown above
			// for an empty URL or token and any error while building the XML.
			LogUtil.e(logTag, e);
			result.setResultCode(-2);
		}
		return result;
	}

	/**
	 * PUTs the photo XML to the photo URL. On 200 the returned Photo is built from the caller's
	 * mimeType and data plus the new Etag from the reply, not from a server body. On 412 only the
	 * Etag is returned, and 401 follows the same GBA retry rules as setPersonInfo.
	 */
	public static Result<Photo> setPersonPhoto(String number, String token,
			String etag, String mimeType, byte[] data, String description) {
		Result<Photo> result = new Result<Photo>();
		String internationalNumber = NgccTextUtils
				.getInternationalNumber(number);
		try {
			String url = buildPhotoUrl(internationalNumber);
			if (TextUtils.isEmpty(url)) {
				throw new NullPointerException("photo url is null");
			}

			if (TextUtils.isEmpty(token)) {
				throw new NullPointerException("photo token is null");
			}

			OkHttpClient httpClient = createHttpClient();
			// This body uses the pres-content media type, unlike the profile XML body above.
			RequestBody requestBody = RequestBody.create(
					MediaType.parse("application/vnd.oma.pres-content+xml; charset=utf-8"), XmlUtils.wrapPersonPhotoToXml(mimeType, data, description));
			
			Request request = createRequestBuilder(url, internationalNumber,
					token, etag, requestBody).build();
			
			Response response = httpClient.newCall(request).execute();
			int statusCode = response.code();
			response.body().close();
			LogUtil.i(logTag, "setPersonPhoto statusCode : " + statusCode);
			result.setResultCode(toResultCode(statusCode));
			if (statusCode == HttpStatus.SC_OK) {
				Photo photo = new Photo();
				photo.setMimeType(mimeType);
				photo.setData(data);
				photo.setEtag(getEtag(response));
				result.setArg(photo);
			} else if (statusCode == HttpStatus.SC_PRECONDITION_FAILED) {
				Photo photo = new Photo();
				photo.setEtag(getEtag(response));
				result.setArg(photo);
			} else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				String wwwAuth = response.header("WWW-Authenticate");
				Response authResponse = doGbaRequest(wwwAuth, request, internationalNumber,
						token, etag, requestBody);
				if (authResponse != null) {
					statusCode = authResponse.code();
					authResponse.body().close();
					LogUtil.i(logTag, "setPersonInfo statusCode : "
							+ statusCode);
					if (statusCode == HttpStatus.SC_OK) {
						result.setResultCode(0);
						
						Photo photo = new Photo();
						photo.setMimeType(mimeType);
						photo.setData(data);
						photo.setEtag(getEtag(authResponse));
						result.setArg(photo);
					} else {
						result.setResultCode(-6);
					}
				} else {
					// 认证异常
					result.setResultCode(-2);
				}
			}
			
		} catch (ConnectTimeoutException e) {
			result.setResultCode(-6);
		} catch (SocketTimeoutException e) {
			result.setResultCode(-6);
		} catch (Exception e) {
			LogUtil.e(logTag, e);
			result.setResultCode(-2);
		}
		return result;
	}

	/**
	 * GETs and parses the profile document for the given number, attaching the reply's Etag.
	 * Unlike the other calls, the token is not checked for emptiness here: a null token throws
	 * inside createRequestBuilder and ends as -2.
	 */
	public static Result<PersonDetails> getPersonDetailsFromNet(String introducer, String token, String etag) {
		LogUtil.i(logTag, "getPersonDetailsFromNet" + " number : " + introducer
				+ " token : " + (token == null ? null : "***") + " etag : " + etag);
		Result<PersonDetails> result = new Result<PersonDetails>();
		String internationalNumber = NgccTextUtils
				.getInternationalNumber(introducer);
		try {
			String profileUrl = buildProfileUrl(internationalNumber);
			if (TextUtils.isEmpty(profileUrl)) {
				throw new NullPointerException("profile url is null");
			}

			OkHttpClient okHttpClient = createHttpClient();

			Request requestObj = createRequestBuilder(profileUrl,
					internationalNumber, token, etag, null).build();

			Response response = okHttpClient.newCall(requestObj).execute();

			int statusCode = response.code();
			LogUtil.i(logTag, "getPersonDetailsFromNet statusCode : "
					+ statusCode);
			// The body stream is parsed straight away, before the response is released.
			if (statusCode == HttpStatus.SC_OK) {
				result.setResultCode(toResultCode(statusCode));
				PersonDetails personDetails = XmlUtils
						.parsePersonDetailsFromXml(response.body()
								.byteStream());
				// etag
				personDetails.setEtag(getEtag(response));
				result.setArg(personDetails);
			} else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				String wwwAuth = response.header("WWW-Authenticate");
				Response authResponse = doGbaRequest(wwwAuth, requestObj,
						internationalNumber, token, etag, null);
				if (authResponse != null) {
					statusCode = authResponse.code();
					LogUtil.i(logTag, "getPersonDetailsFromNet statusCode : "
							+ statusCode);
					if (statusCode == HttpStatus.SC_OK) {
						result.setResultCode(toResultCode(statusCode));
						PersonDetails personDetails = XmlUtils
								.parsePersonDetailsFromXml(authResponse
										.body().byteStream());
						// etag
						personDetails.setEtag(getEtag(authResponse));
						result.setArg(personDetails);
					} else {
						result.setResultCode(-6);
					}
				} else {
					result.setResultCode(-2);
				}
			} else {
				result.setResultCode(toResultCode(statusCode));
			}
		} catch (ConnectTimeoutException e) {
			result.setResultCode(-6);
		} catch (SocketTimeoutException e) {
			result.setResultCode(-6);
		} catch (Exception e) {
			LogUtil.e(logTag, e);
			result.setResultCode(-2);
		}
		return result;
	}

	/**
	 * The photo URL is built from number (the target), while the identity header and GBA signing
	 * use introducer. For example, number A and introducer B GET A's status icon on behalf of B.
	 */
	public static Result<Photo> getPhotoFromNet(String number, String introducer, String token, String etag) {
		LogUtil.i(logTag,"getPhotoFromNet number : " + introducer
				+ " target : " + number + ", token : " + (token == null ? null : "***") + " etag : " + etag);
		Result<Photo> result = new Result<Photo>();
		String internationalNumber = NgccTextUtils
				.getInternationalNumber(introducer);
		String internationalTarget = NgccTextUtils
				.getInternationalNumber(number);
		try {
			String url = buildPhotoUrl(internationalTarget);
			if (TextUtils.isEmpty(url)) {
				throw new NullPointerException("Photo url is null");
			}

			if (TextUtils.isEmpty(token)) {
				throw new NullPointerException("Photo token is null");
			}

			OkHttpClient httpClient = createHttpClient();

			Request requestObj = createRequestBuilder(url,
					internationalNumber, token, etag, null).build();

			Response response = httpClient.newCall(requestObj).execute();

			int statusCode = response.code();
			LogUtil.i(logTag, "getPhotoFromNet statusCode : "
					+ statusCode);
			if (statusCode == HttpStatus.SC_OK) {
				result.setResultCode(toResultCode(statusCode));
				Photo photo = XmlUtils
						.parsePhotoFromXml(response.body()
								.byteStream());
				photo.setEtag(getEtag(response));
				result.setArg(photo);
			} else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				String wwwAuth = response.header("WWW-Authenticate");
				Response authResponse = doGbaRequest(wwwAuth, requestObj,
						internationalNumber, token, etag, null);
				if (authResponse != null) {
					statusCode = authResponse.code();
					LogUtil.i(logTag, "getPhotoFromNet statusCode : "
							+ statusCode);
					if (statusCode == HttpStatus.SC_OK) {
						result.setResultCode(0);
						Photo photo = XmlUtils
								.parsePhotoFromXml(authResponse
										.body().byteStream());
						photo.setEtag(getEtag(authResponse));
						result.setArg(photo);
					} else {
						result.setResultCode(-6);
					}
				} else {
					result.setResultCode(-2);
				}
			} else {
				result.setResultCode(toResultCode(statusCode));
			}
		} catch (ConnectTimeoutException e) {
			result.setResultCode(-6);
		} catch (SocketTimeoutException e) {
			result.setResultCode(-6);
		} catch (Exception e) {
			LogUtil.e(logTag, e);
			result.setResultCode(-2);
		}
		return result;
	}

	/**
	 * Same GET, parse and GBA flow as getPhotoFromNet, but against the QR host and port and the QR
	 * card path, with the number used both in the URL and as the identity.
	 */
	public static Result<QRCode> getQRCodeFromNet(String introducer,
			String token, String etag) {
		LogUtil.i(logTag, "getQRCodeFromNet" + " number : " + introducer
				+ " token : " + (token == null ? null : "***") + " etag : " + etag);
		Result<QRCode> result = new Result<QRCode>();
		String internationalNumber = NgccTextUtils
				.getInternationalNumber(introducer);
		try {
			String url = buildQRCodeUrl(internationalNumber);

			if (TextUtils.isEmpty(url)) {
				throw new NullPointerException("QRCode url is null");
			}

			if (TextUtils.isEmpty(token)) {
				throw new NullPointerException("QRCode token is null");
			}

			OkHttpClient httpClient = createHttpClient();

			Request requestObj = createRequestBuilder(url, internationalNumber, token, etag, null).build();

			Response response = httpClient.newCall(requestObj).execute();

			int statusCode = response.code();
			LogUtil.i(logTag, "getQRCodeFromNet statusCode : " + statusCode);
			// Set before branching, so 304, 404 and the like keep their mapped code with a null
			// arg.
			result.setResultCode(toResultCode(statusCode));
			if (statusCode == HttpStatus.SC_OK) {
				QRCode qrCode = XmlUtils
						.parseQrCodeFromXml(response.body().byteStream());
				qrCode.setEtag(getEtag(response));
				result.setArg(qrCode);
			} else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				String wwwAuth = response.header("WWW-Authenticate");
				Response authResponse = doGbaRequest(wwwAuth, requestObj,
						internationalNumber, token, etag, null);
				if (authResponse != null) {
					statusCode = authResponse.code();
					LogUtil.i(logTag, "getQRCodeFromNet statusCode : " + statusCode);
					if (statusCode == HttpStatus.SC_OK) {
						result.setResultCode(0);
						QRCode qrCode = XmlUtils
								.parseQrCodeFromXml(authResponse.body().byteStream());
						qrCode.setEtag(getEtag(authResponse));
						result.setArg(qrCode);
					} else {
						result.setResultCode(-6);
					}
				} else {
					result.setResultCode(-2);
				}
			}
		} catch (ConnectTimeoutException e) {
			result.setResultCode(-6);
		} catch (SocketTimeoutException e) {
			result.setResultCode(-6);
		} catch (Exception e) {
			LogUtil.e(logTag, e);
			result.setResultCode(-2);
		}
		return result;
	}

	/**
	 * Returns the last Etag header when the reply has several and null when it has none. For
	 * headers "a" then "b", "b" is returned.
	 */
	private static String getEtag(Response response) {
		String etag = null;
		if (response != null) {
			List<String> eTagList = response.headers(etagHeader);
			if (eTagList != null && eTagList.size() > 0) {
				etag = eTagList.get(eTagList.size() - 1);
			}
		}
		return etag;
	}

	/**
	 * A new client is made for every request, with a 5 s connect timeout and 10 s read and write
	 * timeouts. Exceeding them leads to the -6 result codes.
	 */
	private static OkHttpClient createHttpClient() {
		LogUtil.i(logTag, "getHttpClient");
		OkHttpClient okHttpClient = new OkHttpClient();
		okHttpClient.setConnectTimeout(5000L,
				TimeUnit.MILLISECONDS);
		okHttpClient.setReadTimeout(10000L,
				TimeUnit.MILLISECONDS);
		okHttpClient.setWriteTimeout(10000L,
				TimeUnit.MILLISECONDS);
		return okHttpClient;
	}

	/**
	 * Builds the common headers and picks one of three Authorization modes from the authorization
	 * string. The number is sent as a tel: URI in X-3GPP-Intended-Identity. The authorization must
	 * not be null, because contains() is called on it.
	 */
	private static Request.Builder createRequestBuilder(String url,
			String number, String authorization, String etag,
			RequestBody requestBody) {
		LogUtil.i(logTag, "url : " + url + " number : " + number + " etag: " + etag);
		String userIdentity = toTelUri(number);
		Request.Builder requestBuilder = new Request.Builder().url(url)
				.header("X-Resolution", "640")
				.addHeader("X-3GPP-Intended-Identity", userIdentity)
				.addHeader("Content-Type", "application/vnd.oma.cab-pcc+xml")
				.addHeader("Content-Length", "0")
				.addHeader("Accept-Encoding", "gzip");
		// A string containing "Digest" is sent unchanged with the GBA user agent. This is the path
		// taken by the retry when GBAAuth's header contains that word.
		if (authorization.contains("Digest")) {
			requestBuilder.addHeader("Authorization", authorization).addHeader(
					"User-Agent", "rcs client;3gpp-gba");
		} else if (authorization.contains(" ")) {
			requestBuilder.addHeader("Authorization", "").addHeader(
					"User-Agent", "rcs client;3gpp-gba");
		} else {
			requestBuilder.addHeader("Authorization", "UA token="
					+ authorization).addHeader("User-Agent", "rcs client");
		}

		// An Etag makes the server able to answer 304 on a GET, which toResultCode maps to 1.
		if (!TextUtils.isEmpty(etag)) {
			requestBuilder.addHeader("If-None-Match", etag);
		}

		// A null body leaves the builder as a GET, and a body turns it into a PUT.
		return requestBody == null ? requestBuilder : requestBuilder
				.put(requestBody);
	}

	/**
	 * Answers a 401 challenge once and returns the new reply, or null when the token is not a
	 * "btid ks" pair or anything throws. Callers treat null as -2.
	 */
	private static Response doGbaRequest(String wwwAuth, Request requestObj,
			String number, String token, String etag, RequestBody requestBody) {
		Response authResponse = null;
		try {
			if (token.contains(" ")) {
				// Only the first two space-separated parts are used: "x y z" gives btid x and ks
				// y. A token such as "x " splits into one element, so reading tokenArray[1]
				// throws, the exception is caught and null is returned.
				String[] tokenArray = token.split(" ");
				String gbaBtid = tokenArray[0];
				String gbaKs = tokenArray[1];
				LogUtil.d(logTag, "gba btid=" + gbaBtid);
				LogUtil.d(logTag, "gba ks=***");
				HttpAuthHeader header = new HttpAuthHeader(wwwAuth);
				// The signature covers the original method and URL path together with the parsed
				// challenge, so the retry must reuse the same URL and body.
				String gbaAuthorization = GBAAuth.getGBAHttpAuth(gbaBtid,
						gbaKs.getBytes("UTF-8"), requestObj.method(),
						requestObj.uri().getPath(), header);

				// Reusing createRequestBuilder keeps the identity, Etag and body headers the same
				// as in the first request.
				Request.Builder authReBuilder = createRequestBuilder(
						requestObj.urlString(), number, gbaAuthorization, etag, requestBody);
				Request authRequest = authReBuilder.build();
				OkHttpClient authClient = createHttpClient();
				authResponse = authClient.newCall(authRequest).execute();
			} else {
				LogUtil.e(logTag, "can not get btid and ks from token!");
			}

		} catch (Exception e) {
			LogUtil.e(logTag, "doGBARequest exception!" + e);
		}

		return authResponse;
	}

	/**
	 * For number "123" the path segment is "tel:123", inserted without escaping.
	 */
	private static String buildProfileUrl(String number) {
		return String
				.format("http://%s:%s/services/org.openmobilealliance.cab-pcc/users/%s/PCC.xml",
						Configure.PROFILE_HOST, Configure.PROFILE_PORT,
						toTelUri(number));
	}

	private static String buildQRCodeUrl(String number) {
		return String
				.format("http://%s:%s/services/pcc-TwoDimensionCodeCard/users/%s/pcc_twodimensioncode_card",
						Configure.QR_HOST, Configure.QR_PORT,
						toTelUri(number));
	}

	private static String buildPhotoUrl(String number) {
		return String.format(
				"http://%s:%s/org.openmobilealliance.pres-content/users/%s/oma_status-icon/rcs_status_icon",
				Configure.PROFILE_HOST, Configure.PROFILE_PORT,
				toTelUri(number));
	}

	private static String toTelUri(String number) {
		return "tel:" + number;
	}

	/**
	 * Any status not listed below, such as 500, maps to -2.
	 */
	private static int toResultCode(int statusCode) {
		int resultCode = -2;
		switch (statusCode) {
		case HttpStatus.SC_OK:
			resultCode = 0;
			break;
		case HttpStatus.SC_NOT_MODIFIED:
			resultCode = 1;
			break;
		case HttpStatus.SC_UNAUTHORIZED:
			resultCode = -3;
			break;
		case HttpStatus.SC_NOT_FOUND:
			resultCode = -5;
			break;
		case HttpStatus.SC_FORBIDDEN:
			resultCode = -7;
			break;
		case HttpStatus.SC_PRECONDITION_FAILED:
			resultCode = -8;
			break;
		default:
			break;
		}
		return resultCode;
	}

}
