/*
 * Queues HTTP requests and runs each one over a MIDP HttpConnection, reporting the outcome to the
 * request's listener. enqueue, stop and cancel change the queue under the shared lock and notify
 * waiters. Static accessors hand running, lock and queue to the worker thread, and performRequest
 * polls that worker's cancelled flag. A request goes direct or through a gateway, follows up to 16
 * redirects, reads a 200 or 206 body up to a size limit, and ends in onSuccess or onError.
 */
package com.tencent.mbox;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;

import network.Connector;

public final class HttpDispatcher
{
	/**
	 * Created by start. cancel sets its cancelled flag, so start must have run before cancel.
	 */
	private WorkerThread worker;
	private volatile boolean running = false;
	/**
	 * Static, so every instance starts each request in this gateway mode. performRequest rewrites
	 * it when a request succeeds after switching modes.
	 */
	public static boolean useTestHost = false;
	private Vector queue;
	private final int capacity = 20;
	private ClientInfo clientInfo;
	private int[] lock = new int[0];// monitor guarding the queue

	public HttpDispatcher(ClientInfo paramClientInfo, int threadCount)
	{
		this.queue = new Vector(capacity);
		this.clientInfo = paramClientInfo;
	}

	public final void enqueue(HttpRequest paramHttpRequest)
	{
		synchronized(lock)
		{
			// Once 20 requests are waiting, a new one is dropped without telling its listener.
			// Otherwise notifyAll wakes whoever waits on lock for work.
			if (this.queue.size() < this.capacity)
			{
				this.queue.addElement(paramHttpRequest);
				lock.notifyAll();
			}
		}
	}

	/**
	 * Starts at most one worker while running. After stop clears running, a later start creates a
	 * fresh thread.
	 */
	public final void start()
	{
		if (!this.running)
		{
			this.running = true;
			this.worker = new WorkerThread(this);
			this.worker.setPriority(5);
			this.worker.start();
		}
	}

	/**
	 * Pending requests are discarded. A download in progress sees running false in its read loop
	 * and ends with an IOException, which is reported through onError.
	 */
	public final void stop()
	{
		this.running = false;
		synchronized (this.lock)
		{
			this.queue.removeAllElements();
			lock.notifyAll();
		}
	}

	/**
	 * Unlike stop, this leaves running true. At each of its cancellation checks, performRequest
	 * returns without calling the listener.
	 */
	public final void cancel()
	{
		synchronized (this.lock)
		{
			this.queue.removeAllElements();
			lock.notifyAll();
		}
		this.worker.cancelled = true;
	}

	/**
	 * These package-level accessors give the worker thread, which is built with this dispatcher,
	 * access to private state.
	 */
	static boolean isRunning(HttpDispatcher dispatcher)
	{
		return dispatcher.running;
	}

	static int[] getLock(HttpDispatcher dispatcher)
	{
		return dispatcher.lock;
	}

	static Vector getQueue(HttpDispatcher dispatcher)
	{
		return dispatcher.queue;
	}

	/**
	 * Runs one request to completion on the calling thread and reports to the listener taken from
	 * the request. Redirects and the received counter change the request object in place.
	 */
	static void performRequest(HttpDispatcher paramInstance1, HttpRequest paramInstance2, WorkerThread paramInstance3, boolean paramBoolean) {
        HttpDispatcher localHttpDispatcher = paramInstance1;
        HttpRequest httpRequest = paramInstance2;
        WorkerThread workerThread = paramInstance3;
        // Carries only the response body or an error message to the listener.
        HttpRequest responseHandler = new HttpRequest(null, null, null);
        ResultListener resultListener = httpRequest.getListener();
        HttpConnection connection = null;
        DataInputStream dataInputStream = null;
        OutputStream outputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        boolean shouldReturn = false;
        // Local copy of the gateway mode, so a retry can flip it without affecting other requests
        // until a success stores it.
        boolean isTestHost = useTestHost;
        // Set by the gateway retry and by any redirect, so after either one a failed response read
        // is not retried again.
        boolean redirectOccurred = false;

        try {
            // Counts followed redirects. Once it reaches 16, a further 301 or 302 falls through to
            // the error branch.
            int redirectCount = 0;
            while (true) {
                int responseCode;
                String location;
                HttpConnection newConnection;
                String urlString = httpRequest.getUrl();

                if (isTestHost) {
                    // go through the gateway and pass the real host in a header
                    int hostStart = "http://".length();
                    int pathStart = urlString.indexOf('/', hostStart);
                    String host;
                    String path;
                    if (pathStart < 0) {
                        host = urlString.substring(hostStart);
                        path = "";
                    } else {
                        host = urlString.substring(hostStart, pathStart);
                        path = urlString.substring(pathStart);
                    }

                    newConnection = (HttpConnection) Connector.open(new StringBuffer("http://10.0.0.172:80").append(path).toString());
                    // The gateway receives only the path, and this header carries the host taken
                    // from the URL.
                    newConnection.setRequestProperty("X-Online-Host", host);
                } else {
                    newConnection = (HttpConnection) Connector.open(urlString);
                }
                newConnection.setRequestMethod(httpRequest.getMethod());

                newConnection.setRequestProperty("Q-UA", localHttpDispatcher.clientInfo.getQua());
                newConnection.setRequestProperty("screen", localHttpDispatcher.clientInfo.getScreen());
                newConnection.setRequestProperty("bigchar", localHttpDispatcher.clientInfo.getBigChar());
                newConnection.setRequestProperty("midchar", localHttpDispatcher.clientInfo.getMidChar());
                newConnection.setRequestProperty("smlchar", localHttpDispatcher.clientInfo.getSmlChar());
                connection = newConnection;

                // Only POST sends a body, with its length declared first. A redirect switches the
                // method to GET, so no redirect hop resends the body.
                if (httpRequest.getMethod().equals("POST")) {
                    byte[] bodyBytes = httpRequest.getBody();
                    connection.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));
                    outputStream = connection.openOutputStream();
                    outputStream.write(bodyBytes);
                }

                try {
                    if (localHttpDispatcher.clientInfo.getQua().indexOf("wtk") > 0) {
                        Thread.sleep(3000L);
                    }
                    responseCode = connection.getResponseCode();
                    // A cancellation seen here returns with no listener call, and the finally
                    // block still closes the connection.
                    if (workerThread.cancelled) {
                        return;
                    }
                } catch (Throwable th) {
                    // on the first failure switch the gateway mode and try once more
                    if (!redirectOccurred) {
                        isTestHost = !isTestHost;
                        redirectOccurred = true;
                        try {
                            if (outputStream != null)
                                outputStream.close();
                            connection.close();
                            Thread.sleep(80L);
                        } catch (Throwable th2) {
                        }
                        continue;
                    }
                    // A second failure is rethrown, and the matching outer catch turns it into an
                    // error message.
                    throw th;
                }

                if (((responseCode == 302) || (responseCode == 301)) && redirectCount < 16) {
                    location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("Redirect failed!");
                    }
                    try {
                        if (outputStream != null)
                            outputStream.close();

                        connection.close();
                        Thread.sleep(80L);
                    } catch (Throwable throwable) {
                    }

                    // The Location value becomes the request's own URL, so the change lasts beyond
                    // this call.
                    httpRequest.setUrl(location);
                    httpRequest.setMethod("GET");
                    redirectOccurred = true;
                    redirectCount++;
                    continue;
                }

                if ((responseCode == 200) || (responseCode == 206)) {
                    dataInputStream = connection.openDataInputStream();

                    boolean overSize = false;
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] readBuffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = dataInputStream.read(readBuffer)) > 0) {
                        httpRequest.received += bytesRead;
                        // 409600 bytes is 400 KiB. Unless the request is unlimited, a larger body
                        // is discarded and reported through onError.
                        if ((!httpRequest.isUnlimited()) && (httpRequest.received >= 409600L)) {
                            overSize = true;
                            break;
                        }
                        // stop or cancel aborts a download mid-stream through this IOException.
                        if ((!localHttpDispatcher.running) || (workerThread.cancelled)) {
                            throw new IOException("HttpCommunicator closed or msg caceled!");
                        }
                        byteArrayOutputStream.write(readBuffer, 0, bytesRead);
                    }

                    byteArrayOutputStream.flush();
                    byte[] responseBytes = byteArrayOutputStream.toByteArray();
                    if (overSize) {
                        shouldReturn = true;
                        break;
                    }
                    responseHandler.setBody(responseBytes);
                    break;
                }
                // Any other status, including a redirect past the cap, ends as an error.
                shouldReturn = true;
                String logMsg = new StringBuffer(String.valueOf(responseCode)).append(" ").append(connection.getResponseMessage()).toString();
                responseHandler.setError("网络连接遇到未知错误, 请稍后再试!");
                break;
            }
        } catch (IllegalArgumentException iae) {
            shouldReturn = true;
            String logMsg = new StringBuffer("IllegalArgumentException: ").append(iae.getMessage()).toString();
            responseHandler.setError("网络连接遇到非法错误, 请检查您的网络设置再试!");
        } catch (ConnectionNotFoundException cnfe) {
            shouldReturn = true;
            String logMsg = new StringBuffer("ConnectionNotFoundException: ").append(cnfe.getMessage()).toString();
            responseHandler.setError("无法找到指定网络连接, 请稍后再试!");
        } catch (IOException ioe) {
            // When cancelled, no error is set and shouldReturn stays false. Control then reaches
            // the success branch, which returns at its cancellation check without a callback.
            if (!workerThread.cancelled) {
                shouldReturn = true;
                String logMsg = new StringBuffer("IOException: ").append(ioe.getMessage()).toString();
                responseHandler.setError("连接超时,请重试.");
            }
        } catch (SecurityException se) {
            shouldReturn = true;
            String logMsg = new StringBuffer("SecurityException: ").append(se.getMessage()).toString();
            responseHandler.setError("连接错误,请重试.");
        } catch (Throwable th) {
            shouldReturn = true;
            String logMsg = new StringBuffer("Throwable: ").append(th.getMessage()).toString();
            responseHandler.setError("网关连接遇到未知错误, 请确认后再试!");
        } finally {
            try {
                if (byteArrayOutputStream != null)
                    byteArrayOutputStream.close();
            } catch (IOException ioe) {
            }
            try {
                if (dataInputStream != null)
                    dataInputStream.close();
            } catch (IOException ioe) {
            }
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException ioe) {
            }
            try {
                if (connection != null)
                    connection.close();
            } catch (IOException ioe) {
            }
        }

        if (!shouldReturn) {
            // Stores the mode that worked so later requests start with it. This happens before the
            // cancellation check.
            if (useTestHost != isTestHost) {
                boolean tempUseTestHost = isTestHost;
                useTestHost = isTestHost;
            }

            try
            {
                if (workerThread.cancelled)
                    return;

                // Exceptions thrown by the listener are printed rather than escaping this method.
                resultListener.onSuccess(responseHandler);
            } catch(Throwable throwable) {
                throwable.printStackTrace();
            }
            
            return;
        }

        try {
            resultListener.onError(responseHandler);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
