package com.vallenex.android.backoffice;

import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Communicator for the edge endpoint, which adds a form-encoded login call.
 */
interface EdgeCommunicator extends Communicator, Singleton {
	static final String TAG = "EdgeCommunicator";
	/**
	 * Sends "Content-Type" = "application/x-www-form-urlencoded"; 
	 * set parameters into the body of the post.
	 * @param u the url
	 * @param h additional headers
	 * @param parameters the parameters
	 * @return an HttpResponse object
	 */
	public Communicator.HttpResponse login(URL u, Map<String, String> h, Map<String, String> parameters) throws IOException;
}
