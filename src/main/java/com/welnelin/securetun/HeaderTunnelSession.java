/*
 * Runs one tunnel session over a proxied socket: start connects, exchanges an encrypted login
 * message, and on success builds the Android TUN interface and relays packets both ways until the
 * link drops. Every frame on the socket is a hex length, CRLF, then that many payload bytes, and a
 * zero-length frame serves as a keep-alive. A daemon reader thread copies TUN packets to the
 * socket while the thread in start copies socket frames to the TUN. Both writers hold writeLock,
 * and the static serverSelector is shared by all sessions.
 */
package com.welnelin.securetun;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class HeaderTunnelSession {
	private CompletionListener readyListener;
	/**
	 * Set when the server rejects the login or stop is called; start resets it on entry.
	 */
	boolean failed = false;
	private VpnBuilderProvider vpnBuilderFactory;
	private LogListener messageListener;
	private ByteCountListener trafficListener;
	private Socket socket;
	ProxyConnection connection;
	Thread readerThread;
	private SocketProtector socketProtector;
	static ServerSelector serverSelector = new ServerSelector();
	/**
	 * Empty means start asks serverSelector for a host; otherwise the same host is reused on the
	 * next start.
	 */
	String serverHost = "";
	boolean googleDns = false;
	int mtu = 1500;
	private ParcelFileDescriptor tunDescriptor;
	private FileOutputStream tunOutput;
	private FileInputStream tunInput;
	/**
	 * Serializes writes to the socket so a keep-alive can never land inside a packet frame.
	 */
	final Object writeLock = new Object();

	private void reportUploaded(long bytes) {
		if (trafficListener != null)
			trafficListener.onUpload(bytes);
	}

	private void establishTun(String assignedIp) {
		VpnService.Builder builder = vpnBuilderFactory.createBuilder();
		builder.setSession(assignedIp+"@headertun");

		builder.addAddress(assignedIp, 32);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.addRoute(assignedIp, 32);
			IpAddress gw = new IpAddress(assignedIp);
			String gwip = new IpAddress(gw.getValue()-1).toString();
			builder.addRoute(gwip, 32);
		}

		builder.addRoute("0.0.0.0", 0);

		builder.setMtu(mtu);
		
		if (googleDns)
			builder.addDnsServer("8.8.8.8");
		
		// Stops any previous reader thread and closes the old descriptor before a new one is
		// established.
		closeStreams();

		tunDescriptor = builder.establish();

		FileDescriptor fd = tunDescriptor.getFileDescriptor();

		tunOutput = new FileOutputStream(fd);

		tunInput = new FileInputStream(fd);

		
		// Must follow the stream setup, because the reader loop reads tunInput.
		startTunReader();
	}

	/**
	 * final_stop can only set failed to true, never clear it; socket close errors, including a
	 * socket never assigned, are ignored.
	 */
	private void shutdown(boolean final_stop) {
		if (final_stop) failed = final_stop;
		if (serverSelector != null)
			serverSelector.disconnect();
		if (connection != null)
			connection.close();
		try {
			socket.close();
		} catch (Exception ex) {
		}
	}

	private void reportDownloaded(long b) {
		if (trafficListener != null)
			trafficListener.onDownload(b);
	}

	private void reportMessage(String msg) {
		if (messageListener != null)
			messageListener.log(msg);
	}

	/**
	 * Sends the credentials and requested MTU as one RSA-encrypted chunk via CryptoUtil, then
	 * reads one chunk holding the JSON reply.
	 */
	private void handshake(JSONObject config) throws Exception {
		JSONObject json = new JSONObject();
		json.put("u", "<username>");
		json.put("p", "<password>");
		json.put("m", config.optString("vpn_mtu_size", "1500"));

		String query = CryptoUtil.encryptRsa(json.toString());
		byte[] bytes = query.getBytes();

		// chunked framing: hex length, CRLF, payload
		String chunkSize = Integer.toHexString(bytes.length);

		socket.getOutputStream().write((chunkSize + "\r\n" + query).getBytes());

		reportUploaded(query.length());

		InputStream is = socket.getInputStream();

		int size = StreamUtils.readChunkSize(is);
		byte[] buffer = StreamUtils.readFully(is, size);

		String resp = new String(buffer);
		reportDownloaded(resp.length());
		json = new JSONObject(resp);

		if (!json.optString("message", "").isEmpty()) {
			reportMessage(json.optString("message", ""));
		}

		// Status "1" builds the tunnel with the returned ip; "0" also clears serverHost so the
		// next start picks another server; any other value only marks failure.
		if (json.optString("status").equals("1")) {
			establishTun(json.optString("ip"));
		} else {
			if (json.optString("status").equals("0")) {
				clearServerHost();
				failed = true;
			} else {
				failed = true;
			}
		}

	}

	/**
	 * Leaves only by exception; each 5-second read timeout sends a keep-alive, and six timeouts in
	 * a row, about 30 seconds without a frame, end the session.
	 */
	private void pumpServerToTun() throws IOException {
		
		int idle_counter = 0;
		
		try {
			socket.setSoTimeout(5000);
		} catch (Exception e) {
		}
		while (true) {
			int size;
			try {
				size = StreamUtils.readChunkSize(socket.getInputStream());
				
				// zero-length chunk is a keep-alive
				if (size == 0) {
					idle_counter = 0;
					continue;
				}
				
			} catch (Exception e) {
				if (e instanceof SocketTimeoutException || e instanceof InterruptedIOException) {
					idle_counter++;
					if (idle_counter >= 6) {
						reportMessage("idle timeout");
						throw e;
					} else {
						sendKeepAlive();
					}
				} else {
					throw e;
				}
				continue;
			}
			// A size of -1 is handled as end of stream.
			if (size == -1)
				throw new IOException("EOF");
			byte[] b = StreamUtils.readFully(
					socket.getInputStream(), size);
			reportDownloaded(b.length);

			tunOutput.write(b);
			tunOutput.flush();
			
			// Any delivered frame, like a keep-alive, resets the idle count.
			idle_counter = 0;
		}
		
	}

	private void startTunReader() {
		readerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (!readerThread.isInterrupted()) {
						// Each read gets a fresh 32 KiB buffer.
						byte[] b = new byte[0x8000];
						int sz = tunInput.read(b);
						if (sz > 0) {
							// A 1400-byte packet gets the header "578\r\n".
							byte[] ch = (Integer.toHexString(sz) + "\r\n").getBytes();

							synchronized (writeLock) {
								socket.getOutputStream().write(ch);
								socket.getOutputStream().write(b,0,sz);
								socket.getOutputStream().flush();

								reportUploaded(sz);
							}
						} else {
							// An empty read waits 100 ms; -1 ends the thread.
							if (sz == -1)
								throw new IOException("TUN EOF");
							else
								Thread.sleep(100);
						}
					}

				} catch (Exception ex) {
					// Closing the socket makes the blocked read in pumpServerToTun fail, so start
					// returns too.
					try {
						socket.close();
					} catch (Exception e) {
					}
				}
			}
		});
		readerThread.setDaemon(true);
		readerThread.start();
	}

	private void sendKeepAlive() throws IOException {
		// Yields "0", the zero-length keep-alive frame with no payload.
		String ch = Integer.toHexString(0);

		synchronized (writeLock) {
			socket.getOutputStream().write((ch + "\r\n").getBytes());
			socket.getOutputStream().flush();
		}
		
	}
	
	private void notifyReady() {
		if (readyListener != null)
			readyListener.onComplete();

	}
	void clearServerHost() {
		serverHost = "";
	}
	public void setVpnBuilderFactory(VpnBuilderProvider builderProvider) {
		this.vpnBuilderFactory = builderProvider;
	}

	public void setTrafficListener(
			ByteCountListener trafficListener) {
		this.trafficListener = trafficListener;
	}

	public void setReadyListener(CompletionListener handler) {
		readyListener = handler;
	}

	public void setMessageListener(LogListener handler) {
		messageListener = handler;
	}
	
	public void setSocketProtector(SocketProtector socketProtector) {
		this.socketProtector = socketProtector;
	}

	/**
	 * Blocks for the whole session; handshake errors are rethrown, pump errors are swallowed, and
	 * shutdown plus closeStreams run on every exit path.
	 */
	void start(final JSONObject config) throws Exception {
		failed = false;
		
		if (this.serverHost.equals(""))
			this.serverHost = serverSelector.nextServer(config);

		config.put("server_host", this.serverHost);
		
		googleDns = config.optString("vpn_google_dns", "false").equals("true");
		
		// A non-numeric MTU throws NumberFormatException before any connection is made.
		mtu = Integer.parseInt(config.optString("vpn_mtu_size","1500"));

		
		connection = new ProxyConnection(config, socketProtector);
		connection.connect();
		socket = connection.getSocket();

		try {
			try {
				handshake(config);
				if (failed) {
					clearServerHost();
					throw new Exception();
				}
				notifyReady();

			} catch (Exception ex) {
				ex.printStackTrace(new PrintStream(System.out));
				throw ex;
			}

			try {
				pumpServerToTun();
			} catch (Exception ex) {
			}
		
		} finally {
			shutdown(false);
			closeStreams();
		}
	}

	/**
	 * Closing the socket from another thread breaks the read blocked in start, whose finally block
	 * then releases the TUN.
	 */
	void stop() {
		shutdown(true);
	}

	/**
	 * Joins the reader before closing the descriptor and streams; each close ignores errors,
	 * including fields still null before a tunnel was built.
	 */
	void closeStreams() {
		if (readerThread != null) {
			readerThread.interrupt();
			try {
				readerThread.join();
			} catch (Exception ex) {
			}
		}
		try {
			tunDescriptor.close();
		} catch (Exception ex) {
		}
		try {
			tunOutput.close();
		} catch (Exception ex) {
		}
		try {
			tunInput.close();
		} catch (Exception ex) {
		}

	}

}
