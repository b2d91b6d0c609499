/*
 * Runs a local HTTP server that serves HLS playlists, the key file and transport-stream segments
 * from the app's contents directory, either to a player on the device or to a cast receiver. init
 * stores the context, resolves the local IP and clears the caches, and setPlayList preloads
 * rewritten playlists on a background thread. reacquireKeyAndIV fills the hex key and IV from
 * saved user info or from a server request. acceptRequest waits until both are set, then opens the
 * socket and handles one connection at a time; the caller's address decides whether segments go
 * out as stored or through AESDecryptor.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.cyteren.Lib.Const;
import jp.cyteren.Lib.FileUtil;
import jp.cyteren.Lib.Util;

public class HLSServer
{
	final static String TAG="HLSServer";

	/**
	 * Static, but assigned by the constructor, which runs when mInstance is created at class
	 * initialization, so UserInfo.UserRootDir must be set before HLSServer is first used.
	 */
	static String CONTENTSDIR_PATH;

	private static HLSServer mInstance = new HLSServer();

	private Context mContext;
	private ServerSocket mServer;
	private Socket mSocket;
	private String mLocalIP;
	/**
	 * Set again for each accepted connection from the caller's address, and also read by
	 * getM3U8Data and replaceM3U8, so a playlist built later reflects the most recent caller.
	 */
	private boolean mNeedDecryption = false;
	private AESDecryptor mAESDecryptor;
	private String mHexKey;
	private String mHexIV;
	/**
	 * Keyed by segment directory path; the inner map takes a segment file name to its
	 * DocumentFile. It is filled only when AppConf.UseDF is set.
	 */
	HashMap<String, Map<String, DocumentFile>> mTsDFMap = new HashMap<String, Map<String, DocumentFile>>();
	/**
	 * Keyed by directory path; acceptRequest appends "(dec)" for the decrypted variant, while
	 * setPlayList stores under the plain path using whatever mNeedDecryption holds at that moment.
	 */
	HashMap<String, byte[]> mM3u8Map = new HashMap<String, byte[]>();

	private HLSServer()
	{
		CONTENTSDIR_PATH = UserInfo.UserRootDir + "/contents";
		Log.d(TAG, "[HLSServer] Constructor");
	}

	public static HLSServer getInstance()
	{
		return mInstance;
	}

	public void setLocalIP()
	{
		mLocalIP = Util.getIPAddress();
		if (mLocalIP == null || mLocalIP.isEmpty())
			mLocalIP = "localhost";
	}

	/**
	 * The context is stored on mInstance, which is this object since the constructor is private;
	 * resetting the flag and caches means playlists are rebuilt on the next request.
	 */
	public void init(Context context)
	{
		mInstance.mContext = context;

		setLocalIP();

		mNeedDecryption = false;

		// Clear Cache.
		mTsDFMap.clear();
		mM3u8Map.clear();
	}

	/**
	 * Starts a new thread per call, which walks each sequence directory under
	 * contents/<id>/hls/<qs>/ and caches its playlist and segment files. getM3U8Data waits for the
	 * IV while this thread holds the mM3u8Map lock, so playlist requests in acceptRequest wait
	 * along with it.
	 */
	public void setPlayList(final String contentsid, final String qs)
	{
		new Thread(new Runnable()
		{
			@Override
			public synchronized void run()
			{
				for (String hlsseq : FileController.getListDirs(CONTENTSDIR_PATH + "/" + contentsid + "/hls/" + qs + "/"))
				{
					String filepath = CONTENTSDIR_PATH + "/" + contentsid + "/hls/" + qs + "/" + hlsseq;

					synchronized(mM3u8Map)
					{
						// containsKey is true even for a stored null, so a failed read is not
						// retried here; acceptRequest checks get() != null and does retry.
						if (!mM3u8Map.containsKey(filepath))
						{
							byte[] m3u8data = getM3U8Data(filepath + "/hlsplayer.m3u8", contentsid, qs, hlsseq);
							mM3u8Map.put(filepath, m3u8data);
						}
					}

					if (AppConf.UseDF && !mTsDFMap.containsKey(filepath))
					{
						Map<String, DocumentFile> list = FileController.getListFilesDF(filepath);
						mTsDFMap.put(filepath, list);
					}
				}
			}
		}
		).start();
	}

	/**
	 * Saved values are used when both key and IV exist for the contents id; otherwise the request
	 * below sets them later from its callback, and until then mHexKey and mHexIV stay as they
	 * were.
	 */
	public void reacquireKeyAndIV(PlayMovieInfo minfo)
	{
		final PlayMovieInfo tmpMinfo = minfo;
		final String contentsid = tmpMinfo.ContentsId;

		if (UserInfo.HLSKeyMap.containsKey(contentsid) && UserInfo.HLSIVMap.containsKey(contentsid))   // Get from preferences
		{
			mHexKey = UserInfo.HLSKeyMap.get(contentsid);
			mHexIV = UserInfo.HLSIVMap.get(contentsid);
		}
		else   // Get from server
		{
			AsyncHttpRequest.PostRunnable cb = new AsyncHttpRequest.PostRunnable()
			{
				@Override
				public void run(HashMap<String,String> param)
				{
					String res = param.get("res");

					// find() matches anywhere in the line and each line is tried for KEY first,
					// then IV; for example "IV=1f" stores "0x1f", while the key is stored without
					// a prefix. User info is saved after each match.
					Pattern patKey = Pattern.compile("KEY=(.+)$", Pattern.CASE_INSENSITIVE);
					Pattern patIV = Pattern.compile("IV=(.+)$", Pattern.CASE_INSENSITIVE);

					for (String line : res.split("\n"))
					{
						Matcher mat = patKey.matcher(line);
						if (mat.find())
						{
							String key = mat.group(1);
							UserInfo.HLSKeyMap.put(contentsid, key);	// hex-string
							UserInfo.saveUserInfo(mContext);
							mHexKey = UserInfo.HLSKeyMap.get(contentsid);   // hex-string
						}
						else
						{
							mat = patIV.matcher(line);
							if (mat.find())
							{
								String iv = "0x" + mat.group(1);
								UserInfo.HLSIVMap.put(contentsid, iv);	// hex-string + prefix
								UserInfo.saveUserInfo(mContext);
								mHexIV = UserInfo.HLSIVMap.get(contentsid);   // hex-string + prefix
							}
						}

					}
				}

				@Override
				public void run()
				{
				}
			};

			final String productId  = tmpMinfo.ProductId;
			String url = "https://cms.moviestore.example/prog/hlsplayer.php?mode=getkeyandiv" + new StringBuffer()
					.append("&id=" + productId)
					.append("&drmsessionuser=" + UserInfo.UserId)
					.append("&drmsessionvars=" + UserInfo.SessionId)
					.append("&viewtype=" + tmpMinfo.ViewType).toString();
			AsyncHttpRequest req = new AsyncHttpRequest(url, cb, true);
			req.useLF(true);
			// Runs on the shared pool, so this method returns before the key and IV arrive;
			// acceptRequest polls for them.
			req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Closing the server socket makes the blocked accept() in acceptRequest throw, which ends that
	 * thread's loop.
	 */
	public void closeServer()
	{
		try
		{
			if (mServer != null)
			{
				mServer.close();
			}

			mNeedDecryption = false;

			// Clear cache.
			mTsDFMap.clear();
			mM3u8Map.clear();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void acceptRequest()
	{
		new Thread(new Runnable()
		{
			@Override
			public synchronized void run()
			{
				try
				{
					// Polls every 200 ms with no time limit, so the server does not start until
					// both values are present.
					while (mHexKey == null || mHexIV == null)
					{
						Thread.sleep(200);
					}

					// The decryptor is built once from the values present now; a later key or IV
					// change takes effect only when acceptRequest is started again.
					mAESDecryptor = new AESDecryptor(mHexKey, mHexIV);
					// If binding the port fails, the thread returns and no server runs.
					mServer = new ServerSocket(Integer.parseInt(Const.PORT_HLSSERVER));
				}
				catch (SocketException e)
				{
					e.printStackTrace();
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return;
				}

				try
				{
					// Connections are served one after another on this thread; the next accept()
					// waits until the current response is written and closed.
					while (!mServer.isClosed())
					{
						mSocket = mServer.accept();

						// A failed request ends only its own connection; the server goes on accepting.
						try
						{
						// A short pause before reading; the header loop below blocks for late
						// bytes anyway.
						try
						{
							// Wait for request to become available.
							Thread.sleep(100);
						}
						catch (InterruptedException e1)
						{
							e1.printStackTrace();
						}

						// Get request
						InputStream requestIS = mSocket.getInputStream();
						BufferedReader resquestReader = new BufferedReader(new InputStreamReader(requestIS));
						String request = "";
						// The request head is read up to its blank line, however late its bytes arrive.
						String requestLine;
						// Only the request line and headers are kept, with "\n" endings; any body
						// is not read.
						while ((requestLine = resquestReader.readLine()) != null && !requestLine.isEmpty())
						{
							request += requestLine + "\n";
						}
						Log.d(TAG, "[acceptRequest] Request : " + request);

						// Check host
						BufferedOutputStream output = new BufferedOutputStream(mSocket.getOutputStream(), 40 * 1024);
						// Loopback and the device's own address receive bytes as stored, the cast
						// receiver's address receives decrypted bytes, and any other address gets
						// 403; continue still reaches the finally that closes the socket.
						if (mSocket.getInetAddress().isLoopbackAddress())
						{
							mNeedDecryption = false;
						}
						else if (mSocket.getInetAddress().getHostAddress().equals(mLocalIP))
						{
							mNeedDecryption = false;
						}
						else if (mSocket.getInetAddress().getHostAddress().equals(CastManager.getCastIP()))
						{
							mNeedDecryption = true;
						}
						else
						{
							responseFailure(output);
							output.flush();
							output.close();
							continue;
						}

						// check request
						Pattern patFilepath = Pattern.compile("(HEAD|GET) /hlsserver/(.+) HTTP/1.1");
						Matcher matFilepath = patFilepath.matcher(request);
						if (matFilepath.find())
						{
							String method = matFilepath.group(1);
							String filepath = matFilepath.group(2);

							// For "123/hls/high/4/hlsplayer.m3u8" this yields contentsid 123, qs
							// "high" and hlsseq 4; paths without this shape, or with a ".."
							// segment, get 403.
							Pattern patQsHlsseq = Pattern.compile("(\\d+)/hls/(\\w+)/(\\d+)/", Pattern.CASE_INSENSITIVE);
							Matcher matQsHlsseq = patQsHlsseq.matcher(filepath);

							if (hasParentSegment(filepath) || !matQsHlsseq.find())
							{
								responseFailure(output);
								output.flush();
								output.close();
								continue;
							}

							String contentsid = matQsHlsseq.group(1);
							String qs = matQsHlsseq.group(2);
							String hlsseq = matQsHlsseq.group(3);

							Log.d(TAG, "[acceptRequest] filepath : " + filepath);
							String requestpath = filepath;
							filepath = CONTENTSDIR_PATH + "/" + filepath;
							String dirpath = FileUtil.getDirFromPath(filepath);

							// HEAD
							if (method.equals("HEAD"))
							{
								// Start 0 and end length-1 make responseSuccess send 200; no body
								// follows the headers.
								long length = FileController.getLength(filepath);
								responseSuccess((int) length, 0, (int) length - 1, "text/vnd.trolltech.linguist", output);
							}
							// GET
							else if (method.equals("GET"))
							{
								DocumentFile targetDF = null;

								// Get key
								if (filepath.endsWith("keyfile"))
								{
									// Wait for until can get key
									while (!UserInfo.HLSKeyMap.containsKey(contentsid))
									{
										Thread.sleep(200);
									}

									// Waits until the key exists for this contents id, then sends
									// it as raw bytes converted from hex, whatever the caller's
									// address.
									byte[] keyBin = Util.hex2bin(UserInfo.HLSKeyMap.get(contentsid));
									responseSuccess(keyBin.length, 0, keyBin.length - 1, "text/vnd.trolltech.linguist", output);
									output.write(keyBin);
								}
								// Get m3u8
								else if (filepath.endsWith("hlsplayer.m3u8"))
								{
									byte[] m3u8b;

									synchronized(mM3u8Map)
									{
										// The "(dec)" suffix keeps the cast variant, which lacks
										// the key tags and uses the device IP in its URLs, apart
										// from the localhost variant of the same directory.
										String filepathForM3u8 = mNeedDecryption ? dirpath + "(dec)" : dirpath;
										if (mM3u8Map.get(filepathForM3u8) != null)
										{
											m3u8b = mM3u8Map.get(filepathForM3u8);
										}
										else
										{
											m3u8b = getM3U8Data(filepath, contentsid, qs, hlsseq);
											mM3u8Map.put(filepathForM3u8, m3u8b);
										}
									}

									// A playlist that could not be read is refused, and read again on the next request.
									if (m3u8b == null)
									{
										responseFailure(output);
									}
									else
									{
										responseSuccess(m3u8b.length, 0, m3u8b.length - 1, "textvnd.trolltech.linguist", output);
										output.write(m3u8b, 0, m3u8b.length);
									}
								}
								// Get master playlist as is
								else if (filepath.endsWith("master.m3u8"))
								{
									// The master playlist is passed through line by line with "\n"
									// endings and no placeholder replacement.
									BufferedReader masterReader = new BufferedReader(new InputStreamReader(FileController.getInputStream(filepath)));
									StringBuilder masterBuilder = new StringBuilder();
									String masterLine;
									while ((masterLine = masterReader.readLine()) != null)
									{
										masterBuilder.append(masterLine + "\n");
									}
									masterReader.close();

									byte[] masterb = new String(masterBuilder).getBytes();
									responseSuccess(masterb.length, 0, masterb.length - 1, "textvnd.trolltech.linguist", output);
									output.write(masterb, 0, masterb.length);
								}
								// Get ts file
								else
								{
									int length = (int)FileController.getLength(filepath);
									String filename = FileUtil.getFilenameFromUrl(filepath);

									if(AppConf.UseDF)
									{
										// A DocumentFile preloaded by setPlayList is reused;
										// otherwise it is looked up from the path.
										if (mTsDFMap.containsKey(dirpath) && mTsDFMap.get(dirpath).containsKey(filename))
										{
											targetDF = mTsDFMap.get(dirpath).get(filename);
										}
										else
										{
											targetDF = FileController.getDF(filepath);
										}
									}

									int startbyte = 0;
									int endbyte = length - 1;

									// Handle "range".
									Pattern rangePat = Pattern.compile("Range: bytes=(\\d+)-(\\d*)");
									// "Range: bytes=1000-" gives startbyte 1000 and endbyte
									// length-1; "bytes=0-499" gives 0 to 499. Without a Range
									// header the whole file is sent.
									Matcher matRangePat = rangePat.matcher(request);
									if (matRangePat.find())
									{
										String start = matRangePat.group(1);
										String end = matRangePat.group(2);

										if (start.length() > 0)
										{
											startbyte = Integer.parseInt(start);
										}

										if (end.length() > 0)
										{
											endbyte = Integer.parseInt(end);
										}
									}

									// Headers go out before the file is opened, using the stored
									// file length.
									responseSuccess(length, startbyte, endbyte, "video/mp2t", output);

									InputStream is = null;
									if(AppConf.UseDF && targetDF != null)
									{
										is = new BufferedInputStream(mInstance.mContext.getContentResolver().openInputStream(targetDF.getUri()));
									}
									else
									{
										is = new BufferedInputStream(FileController.getInputStream(filepath));
									}

									// Decryption wraps the stream before skip, so the range
									// offsets count bytes of the decrypted stream.
									if (mNeedDecryption)
									{
										is = mAESDecryptor.decrypt(is);
										Log.d(TAG, "[acceptRequest] decrypt : " + requestpath);
									}

									// skip to startbyte.
									is.skip(startbyte);

									// Same size as the output buffer, so each write fills at most
									// one buffer.
									byte[] buf = new byte[40 * 1024];
									int bytes_read;
									int max_bytes;
									// Caps a single read at 40 KB; for range 0-99 it is 100.
									max_bytes = endbyte - startbyte < 40 * 1024 ? endbyte - startbyte + 1 : 40 * 1024;
									// The body stops at endbyte, as Content-Length announces.
									int rest = endbyte - startbyte + 1;

									// For range 1000-1999, rest starts at 1000 and the loop ends
									// when it reaches 0 or the stream ends; a write failure stops
									// the copy, and the socket is still closed in finally.
									while (rest > 0 && (bytes_read = is.read(buf, 0, Math.min(max_bytes, rest))) != -1)
									{
										try
										{
											output.write(buf, 0, bytes_read);
											rest -= bytes_read;
										}
										catch(SocketException e) {
											e.printStackTrace();
											break;
										}
									}

									try
									{
										is.close();
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
						}
						else
						{
							responseFailure(output);
						}

						try
						{
							output.flush();
							output.close();
						}
						catch (SocketException e)
						{
							e.printStackTrace();
						}
						try
						{
							requestIS.close();
						}
						catch (SocketException e)
						{
							e.printStackTrace();
						}
						try
						{
							resquestReader.close();
						}
						catch (SocketException e)
						{
							e.printStackTrace();
						}
						}
						catch (Exception e)
						{
							// Any failure in one request is logged here and the loop goes on to
							// the next accept().
							e.printStackTrace();
						}
						finally
						{
						try
						{
							// Runs for every connection, including those ended early by continue.
							mSocket.close();
						}
						catch (SocketException e)
						{
							e.printStackTrace();
						}
						}
					}
				}
				catch (SocketException e)
				{
					// An accept() failure, such as the one caused by closeServer, ends the server
					// thread.
					e.printStackTrace();
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		).start();
	}

	@SuppressWarnings("unused")
	private void responseChunck(final String mediatype, final OutputStream out) throws IOException
	{
		PrintWriter writer = new PrintWriter(out);

		// status
		writer.print("HTTP/1.1 200 OK\n");

		// Transfer-Encoding
		writer.print("Transfer-Encoding: chunked\n");

		// Connection
		writer.print("Connection: close\n");

		// Content-Type
		writer.print("Content-Type: ");
		writer.print(mediatype);
		writer.print("\n");

		writer.print("\n");

		writer.flush();
	}

	/**
	 * A range covering the whole file gets 200 with no Content-Length; otherwise 206 with both
	 * length and range, e.g. filelen 5000, start 1000, end 1999 gives "Content-Length: 1000" and
	 * "Content-Range: bytes 1000-1999/5000". Lines end in "\n" only.
	 */
	private void responseSuccess(final long filelen, final long startbyte, final long endbyte, final String mediatype, final OutputStream out) throws IOException
	{
		PrintWriter writer = new PrintWriter(out);

		// status
		writer.print("HTTP/1.1 ");

		if (startbyte == 0 && endbyte + 1 == filelen)
		{
			writer.print("200 OK");
			writer.print("\n");

			// Connection
			writer.print("Connection: keep-alive\n");
		}
		else
		{
			writer.print("206 Partial Content");
			writer.print("\n");

			// Connection
			writer.print("Connection: keep-alive\n");

			// Content-Length
			writer.print("Content-Length: ");
			writer.print(endbyte - startbyte + 1);
			writer.print("\n");

			// Content-Range
			writer.print("Content-Range: bytes ");
			writer.print(startbyte + "-" + endbyte + "/" + filelen);
			writer.print("\n");
		}

		// Accept-Ranges
		writer.print("Accept-Ranges: bytes");
		writer.print("\n");

		// Cache-Control
		writer.print("Cache-Control: no-cache");
		writer.print("\n");

		// Pragma
		writer.print("Pragma: no-cache");
		writer.print("\n");

		// Access-Control-Allow-Origin
		writer.print("Access-Control-Allow-Origin: *");
		writer.print("\n");

		// Content-Type
		writer.print("Content-Type: ");
		writer.print(mediatype);
		writer.print("\n");

		writer.print("\n");

		writer.flush();
	}

	/**
	 * Splits on both slash and backslash and matches only a whole ".." segment, so "a/../b"
	 * returns true and "a/..b" returns false.
	 */
	private static boolean hasParentSegment(final String path)
	{
		for (String segment : path.split("[/\\\\]"))
		{
			if (segment.equals(".."))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends only the status line and blank lines, with no headers.
	 */
	private void responseFailure(final OutputStream out) throws IOException
	{
		PrintWriter writer = new PrintWriter(out);

		// 403 Forbidden
		writer.print("HTTP/1.1 403 Forbidden\n");
		writer.print("\n\n");

		writer.flush();
	}

	/**
	 * Returns null when the playlist is missing or reading fails, and blocks until the IV for
	 * contentsid is saved.
	 */
	private byte[] getM3U8Data(String filepath, String contentsid, String qs, String hlsseq)
	{
		try
		{
			InputStream playlistIS = FileController.getInputStream(filepath);
			if (playlistIS == null)
			{
				// A missing playlist gives null, as an unreadable one does.
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(playlistIS));
			StringBuilder builder = new StringBuilder();
			String readline;

			// Wait for hex iv will become available.
			while (!UserInfo.HLSIVMap.containsKey(contentsid))
			{
				Thread.sleep(200);
			}

			while ((readline = reader.readLine()) != null)
			{
				// For the cast receiver, key, version, media-sequence and no-cache tags are
				// dropped, since the segments it receives are already decrypted.
				if (mNeedDecryption)
				{
					// Skip some descriptions.
					if (readline.indexOf("EXT-X-KEY") >= 0 ||
						readline.indexOf("EXT-X-VERSION") >= 0 ||
						readline.indexOf("EXT-X-MEDIA-SEQUENCE") >= 0 ||
						readline.indexOf("EXT-X-ALLOW-CACHE:NO") >= 0) {
						continue;
					}
				}

				// ts file
				if(readline.indexOf("{ROOTURL}") == 0)
				{
					// The placeholder is resolved to a local path only to check that the segment
					// file exists; the line itself is appended unchanged.
					String tsfileurl = readline.replace("{ROOTURL}", UserInfo.UserRootDir + String.format("/contents/%s/hls", contentsid) + "/" + qs);
					if(!FileController.exists(tsfileurl))
					{
						// Drop the preceding tag of the missing segment
						int readtext_delidx = builder.lastIndexOf("#");
						int readtext_len = builder.length();
						// Removes from the newline before the last "#" up to the final newline,
						// dropping the tag that precedes the missing segment: "A\n#EXTINF:10,\n"
						// becomes "A\n".
						builder.delete(readtext_delidx - 1, readtext_len - 1);

						continue;
					}
				}

				builder.append(readline + "\n");
			}

			reader.close();

			// Placeholders are replaced after filtering, so the existence check above sees the
			// unreplaced line.
			String readtext = replaceM3U8(new String(builder), contentsid, qs, hlsseq);

			return readtext.getBytes();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	private String replaceM3U8(String readtext, String contentsid, String qs, String hlsseq)
	{
		String serverip = "localhost";
		if (mNeedDecryption)
		{
			serverip = mLocalIP;
		}

		String origin = String.format("http://%s:10007/hlsserver/%s", serverip, contentsid) + "/hls";

		readtext = readtext.replace("{HLSKEY}", origin + "/" + qs + "/" + hlsseq + "/keyfile").replace("{HLSIV}", UserInfo.HLSIVMap.get(contentsid)).replace("{ROOTURL}", origin + "/" + qs);

		return readtext;
	}
}
