/*
 * Sends one location request to the server on its own thread and reports the outcome to the owning
 * LocationClient. The data is posted as form field bloc, plus up when a queued location was
 * attached. A 200 reply's body is stored in the owner's lastResult and cachedResult before its
 * ResultHandler is messaged. The finally block always clears the owner's requesting flag.
 */
package com.baidu.location;

import android.os.Message;

import com.baidu.input.pub.ResourceStrings2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

class RequestThread extends Thread {
	final String extraData;
	final LocationClient owner;
	final String requestData;

	RequestThread(LocationClient owner, String data, String extra) {
		this.owner = owner;
		this.requestData = data;
		this.extraData = extra;
	}

	public void run() {
		// Only one request runs at a time; a thread started while another is running drops its
		// data.
		if (this.owner.requesting == true) {
			return;
		}

		this.owner.requesting = true;
		HttpPost post = new HttpPost(ResourceStrings2.uriTable[45]);

		List postParameters = new ArrayList();
		postParameters.add(new BasicNameValuePair("bloc", this.requestData));
		if (this.extraData != null)
			postParameters.add(new BasicNameValuePair("up", this.extraData));
		try {
			post.setEntity(new UrlEncodedFormEntity(postParameters, "utf-8"));
			HttpClient client = new DefaultHttpClient();
			// Connect and read each time out after 15000 ms, which surfaces as an exception and an
			// arg1 2 message.
			client.getParams().setParameter("http.connection.timeout",
					Integer.valueOf(15000));
			client.getParams().setParameter("http.socket.timeout",
					Integer.valueOf(15000));
			if (LocationClient.proxyType == 1) {
				HttpHost proxy = new HttpHost(LocationClient.proxyHost,
						LocationClient.proxyPort, "http");
				client.getParams().setParameter("http.route.default-proxy",
						proxy);
			}
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				// lastRequest is set only on a 200 reply, so data from a failed request is sent
				// again on the next poll.
				this.owner.lastRequest = this.requestData;
				this.owner.lastResult = EntityUtils.toString(
						response.getEntity(), "utf-8");
				this.owner.cachedResult = this.owner.lastResult;
				Message message = Message.obtain();
				message.arg1 = 1;
				this.owner.resultHandler.sendMessage(message);
			} else {
				// No message is sent here, so callbacks are not notified and cachedResult keeps
				// its old value.
				this.owner.lastResult = null;
			}
		} catch (Exception e) {
			Message errorMessage = Message.obtain();
			errorMessage.arg1 = 2;
			this.owner.resultHandler.sendMessage(errorMessage);
		} finally {
			this.owner.requesting = false;
		}
	}
}
