/*
 * Attaches an OAuth2 Bearer token to each outgoing request, fetching a fresh one from the identity
 * service's token URL whenever the cached one has expired. process compares expirationDate with
 * the clock and calls requestToken, which posts a client_credentials grant with Basic credentials.
 * parseStringResponse then reads the body, and extractToken stores access_token and moves
 * expirationDate forward by expires_in seconds. The token and expiration date are instance state
 * reused across requests, while each fetch builds and closes its own HttpClient, optionally
 * through the configured proxy.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud;

import com.ge.dspmicro.device.api.IClientIdentity;
import com.ge.dspmicro.httpclient.impl.ConfigManager;
import com.ge.dspmicro.httpclient.impl.HttpClientConfig;
import com.ge.dspmicro.httpclient.impl.HttpClientResources;
import com.zalnoren.util.encode.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Interceptor that adds an OAuth2 Bearer token header. It requires
 * client_credentials to send to auth server to get a Bearer token.
 * 
 */
public class OAuth2TokenInterceptor implements HttpRequestInterceptor {

	private static final HttpClientResources _resources = HttpClientResources.getInstance();

	private HttpClientConfig httpClientConfig;

	private String oAuth2Token;

	private Date expirationDate;

	private IClientIdentity clientIdentityService;


	public OAuth2TokenInterceptor(HttpClientConfig config, IClientIdentity clientIdentity) {
		// Starting the deadline at construction time means the first process call always finds the
		// token expired and fetches one before any header is set.
		this.expirationDate = new Date();
		this.httpClientConfig = config;
		this.clientIdentityService = clientIdentity;
	}

	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		// request new token as necessary
		if (expirationDate.getTime() <= System.currentTimeMillis()) {
			requestToken();
		}
		request.setHeader("Authorization", "Bearer " + oAuth2Token);
	}

	/*
	 * performs auth server requests
	 */
	private void requestToken() throws HttpException {
		HttpPost postRequest = new HttpPost(this.clientIdentityService.getOAuthTokenURL().toString());

		String clientSecret = new String(clientIdentityService.getClientSecret());
		// The Basic credential is the Base64 of clientId:secret; trim strips any whitespace around
		// the encoded text before it goes into the header.
		String basicHeader = new String(Base64.encode((clientIdentityService.getClientId() + ":" + clientSecret).getBytes())).trim();
		
		postRequest.setHeader("Authorization", "Basic " + basicHeader);
		postRequest.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());
		
		HttpEntity grantTypeParams = EntityBuilder.create().
				setParameters(new NameValuePair[] { new BasicNameValuePair("grant_type", "client_credentials") }).build();

		postRequest.setEntity(grantTypeParams);

		HttpClient client = getHttpClient();

		HttpResponse response;
		try {
			// An I/O failure reaching the auth server is rethrown as HttpException, so callers of
			// process see one exception type for token problems.
			response = client.execute(postRequest);
		} catch (IOException e) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_request_error"), e);
		}

		try {
			String tokenResponse = parseStringResponse(response);
			extractToken(tokenResponse);
		} finally {
			// The body is fully read into a String before this close runs, so closing the client
			// here does not cut off parsing.
			HttpClientUtils.closeQuietly(client);
		}
	}

	@SuppressWarnings("unchecked")
	private void extractToken(String tokenResponse) throws HttpException {
		ObjectMapper mapper = new ObjectMapper();

		TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
		};

		try {
			Map<String, String> tokenResponseMap = mapper.readValue(tokenResponse, typeRef);
			oAuth2Token = tokenResponseMap.get("access_token");

			// A missing expires_in gives Integer.valueOf(null), which throws NumberFormatException
			// and is reported the same way as malformed JSON.
			Integer expiration = Integer.valueOf(tokenResponseMap.get("expires_in"));
			// Multiplying by 1000L does the arithmetic in long; for example, expires_in 3600 sets
			// the deadline 3,600,000 ms from now.
			expirationDate.setTime(System.currentTimeMillis() + expiration * 1000L);
		} catch (IOException | NumberFormatException e) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_extraction_error"), e);
		}
	}

	private String parseStringResponse(HttpResponse response) throws HttpException {
		String tokenResponse;

		// Any status other than 200, including other 2xx codes, fails before the body is read, and
		// the status code goes into the message.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.authentication_failed", response.getStatusLine().getStatusCode()));
		}

		try (InputStream contentStream = response.getEntity().getContent();) {
			try (StringWriter writer = new StringWriter();) {
				IOUtils.copy(contentStream, writer);
				tokenResponse = writer.toString();
			}
		} catch (IOException ie) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.bad_token_response"), ie);
		}

		return tokenResponse;
	}

	protected HttpClient getHttpClient() {

		HttpClientBuilder httpClientBuilder = HttpClients.custom();

		// Add proxy server setting
		if (httpClientConfig.getProxyHost() != null && httpClientConfig.getProxyPort() != ConfigManager.DEFAULT_PORT) {
			HttpHost proxy = new HttpHost(httpClientConfig.getProxyHost(), httpClientConfig.getProxyPort());
			httpClientBuilder.setProxy(proxy);
		}

		return httpClientBuilder.build();
	}
}
