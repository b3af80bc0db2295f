import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP tunnel to the webcam server: one GET a request, to http://host:port/command?params.
 * The caller reads the reply and then closes the stream and connection.
 */
public final class HttpTunnel {

	public HttpConnection connection = null;
	private String host;
	private int port;

	public HttpTunnel(String host, int port){
		this.host = host;
		this.port = port;
	}

	public DataInputStream request(String command, String params) throws IOException {
		String url = "http://" + host + ":" + port + "/" + command;
		if(params != null)
			url += "?" + params;
		// The connection is kept in this field so the caller can close it after reading. Each call
		// overwrites it, so close the previous one before the next request.
		connection = (HttpConnection)Connector.open(url);
		connection.setRequestMethod(HttpConnection.GET);
		// Asking for the status sends the GET, so the request method has to be set before this
		// call.
		int status = connection.getResponseCode();
		if(status != HttpConnection.HTTP_OK){
			connection.close();
			throw new IOException("HTTP " + status + " from " + url);
		}
		return connection.openDataInputStream();
	}
}
