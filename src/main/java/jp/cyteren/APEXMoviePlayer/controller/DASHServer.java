/*
 * Serves DASH playback files from the local contents directory over a small HTTP server, answering
 * only the device itself and the Cast device. The single shared instance is set up by init, which
 * records the local IP and clears the caches. setPlayList fills mMPDMap and mSegDFMap on a
 * background thread, and acceptRequest starts a thread that accepts and answers one connection at
 * a time. Each request is matched against a path pattern, then answered with cached or freshly
 * rewritten MPD bytes, or with a byte range of a segment file read through DocumentFile or a plain
 * stream depending on AppConf.UseDF. getMPDData also sets mVideoDir and mAudioDir, which
 * setPlayList reads right after calling it to build its segment-list keys.
 */
package jp.cyteren.APEXMoviePlayer.controller;

import android.content.Context;
import android.net.Uri;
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

/**
 *  DASH配信用ローカルHTTPサーバクラス
 */
public class DASHServer {
	final static String TAG = "DASHServer";
	/**
	 * Root of every served path; it is set in the constructor, so it takes UserInfo.UserRootDir as
	 * it is when this class is first loaded.
	 */
	static String CONTENTSDIR_PATH;
	/**
	 * Created eagerly at class load, so the constructor and its path setup run before any caller
	 * gets the instance.
	 */
	private static DASHServer mInstance = new DASHServer();
	private Context 		mContext;
	private ServerSocket 	mServer;
	/**
	 * Only one connection is held at a time, because the accept thread finishes each request
	 * before accepting the next.
	 */
	private Socket 			mSocket;
	
	private String			mLocalIP;
	
	// 再生リスト情報
	HashMap<String,DocumentFile>mDirDFMap = new HashMap<String,DocumentFile>();
	/**
	 * Key is a segment directory path, value maps each file name in it to its DocumentFile, so a
	 * request can find its file without a directory lookup.
	 */
	HashMap<String,Map<String,DocumentFile>>mSegDFMap = new HashMap<String,Map<String,DocumentFile>>();
	/**
	 * Key is the directory holding stream.mpd; the value is the rewritten MPD, or null when it
	 * could not be read, which makes the next request read it again.
	 */
	HashMap<String,byte[]>mMPDMap = new HashMap<String,byte[]>();
	
	// DASHから取得するMPDファイル記述の中で定義されている各ストリームデータディレクトリ名
	private String mVideoDir;
	/**
	 * Like mVideoDir, set from a Representation id such as "audio/xxx" by whichever MPD getMPDData
	 * read last.
	 */
	private String mAudioDir;

	// private constructor
	private DASHServer() {
		// ディレクトリパス定義
		CONTENTSDIR_PATH = UserInfo.UserRootDir +"/contents";
	
		Log.d(TAG, "[DASHServer] Constructor");
	}
 
	// static method to get instance of Singleton class
	public static DASHServer getInstance() {
		return mInstance;
	}

	// CastからのContents GETリクエスト用にIP取得する
	public void setLocalIP() {
		mLocalIP = Util.getIPAddress();
		// Falls back to "localhost" when no address is found, e.g. null or "" gives "localhost".
		mLocalIP = mLocalIP != null && !mLocalIP.isEmpty() ? mLocalIP : "localhost";
	}
	
	// 初期化処理
	public void init(Context _context) {
		
		// mInstance is this object, since the constructor is private and only the one instance
		// exists.
		mInstance.mContext = _context;
		
		setLocalIP();

		// Emptied so that a new session rereads MPDs and segment lists; mDirDFMap is not cleared
		// here.
		mSegDFMap.clear();
		mMPDMap.clear();
	}

	// 再生用情報を保持する
	public void setPlayList(String contentID, String currentMediaId) {

		// The synchronized run locks only this Runnable, so shared map access relies on the
		// mMPDMap lock below.
		new Thread(new Runnable() {
			@Override
			public synchronized void run() {
				// コンテンツディレクトリ下にある複数再生ディレクトリにある各workディレクトリ情報を取得する
				for ( String workDir : FileController.getListDirs(CONTENTSDIR_PATH + "/" + contentID +  "/dash" +  "/" +currentMediaId + "/")) {
					// work/mp4/MPDディレクトリのパス
					final String mpdDir = CONTENTSDIR_PATH + "/" + contentID +  "/dash" +  "/" +currentMediaId + "/" + workDir;
					// The accept thread uses the same lock for MPD lookups, so a request arriving
					// during prefetch waits instead of reading the file a second time.
					synchronized (mMPDMap) {
						// MPDファイルの中身をテキストをオブジェクトとして取得する
						if (mMPDMap.get(mpdDir) == null) {
							// MPDファイルを読み込む
							byte[] mpdData = getMPDData(mpdDir + "/stream.mpd");
							// Keyed by the work directory, the same string acceptRequest gets as
							// the directory of ".../stream.mpd".
							mMPDMap.put(mpdDir, mpdData);
						}
					}

					// mVideoDir and mAudioDir here hold the values from the latest getMPDData
					// call, so the keys become e.g. mpdDir + "/video/xxx".
					if (AppConf.UseDF) {
						// 指定ディレクトリのファイルリストが未取得か確認する
						if (!mSegDFMap.containsKey(mpdDir + "/" + mVideoDir)) {
							// ディレクトリ直下のファイルリスト(DF)を取得する。
							Map<String, DocumentFile> map = FileController.getListFilesDF(mpdDir + "/" + mVideoDir);
							mSegDFMap.put(mpdDir + "/" + mVideoDir, map);
						}
						if (!mSegDFMap.containsKey(mpdDir + "/" + mAudioDir)) {
							// ディレクトリ直下のファイルリスト(DF)を取得する。
							Map<String, DocumentFile> map = FileController.getListFilesDF(mpdDir + "/" + mAudioDir);
							mSegDFMap.put(mpdDir + "/" + mAudioDir, map);
						}
					}
				}
			}
		}).start();

	}

	/**
	 * Closing the listening socket makes accept in the server thread throw, which ends its loop.
	 */
	public void closeServer() {
		try {
			if (mServer != null) {
				mServer.close();
			}
			
			mDirDFMap.clear();
			mSegDFMap.clear();
			mMPDMap.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// リクエストを受け付ける
	public void acceptRequest() {
        
		new Thread(new Runnable() {
			@Override
			public synchronized void run() {
				try {
					// The port comes from a string constant; any failure to open it is only logged
					// by the outer catch.
					mServer =  new ServerSocket(Integer.parseInt(Const.PORT_DASHSERVER));
					
					InputStream in = null;
					BufferedReader reader = null;
					BufferedOutputStream os = null;
					
					// Requests are served serially; each pass accepts one connection, answers it
					// and closes it in finally.
					while(true) {
						
						try {
							if (mServer.isClosed()) {
								break;
							}
							
							try {
								// Blocks here; an exception, such as the one closeServer causes,
								// breaks out and ends the thread.
								mSocket = mServer.accept();  // クライアントの接続を待機
							} catch (SocketException e) {
								// closedされたら出る
								e.printStackTrace();
								break;
							} catch (IOException e) {
								// closedされたら出る
								e.printStackTrace();
								break; 
							}
							// Start time used below to delay Cast responses that would otherwise
							// go out in under 100 ms.
							final long current = System.currentTimeMillis();

							// Cast からのリクエストの場合
							if (mSocket.getInetAddress().getHostAddress().equals(CastManager.getCastIP())) {
								try {
									// A Cast request is read after a short pause.
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// リクエストメッセージを読み込む
							in = mSocket.getInputStream();
							reader = new BufferedReader(new InputStreamReader(in));

							String line = "";
							// The request head is read up to its blank line, however late its
							// bytes arrive.
							String headLine;
							// Reads header lines until the blank line or end of stream, joining
							// them with "\n", e.g. "GET /dashserver/1/dash/a/2/video
							// HTTP/1.1\nRange: bytes=0-99\n".
							while ((headLine = reader.readLine()) != null && !headLine.isEmpty()) {
								line += headLine + "\n";
							}
							Log.d(TAG, "[acceptRequest] Request : " + line );

							// 40 KB buffer, the same size as the copy buffer below.
							os = new BufferedOutputStream(
									mSocket.getOutputStream(),  // 送信用Stream
									1024*40                     // バッファ・サイズ
									);

							// 自端末またはCast端末からの場合
							if (mSocket.getInetAddress().isLoopbackAddress() ||
								mSocket.getInetAddress().getHostAddress().equals(mLocalIP) ||
								mSocket.getInetAddress().getHostAddress().equals(CastManager.getCastIP())) {
								
								// Only loopback, this device's own IP or the Cast IP get here;
								// every other client gets 403.
								Matcher m;

								// 再生データリクエスト
								m = Pattern.compile("(HEAD|GET) /dashserver/(.+) HTTP/1.1").matcher(line);
								// '.' does not match a newline, so group 2 stays within the
								// request line and ends before " HTTP/1.1".
								if (m.find()) {

									// 再生データ要求 ................................................

									// 再生ファイルの種別取得
									String reqType = m.group(1);
									String reqfile = m.group(2);
									
									// For "12/dash/abc/3/video/seg.m4s" the groups are "12",
									// "abc", "3" and "video"; group 4, the directory level under
									// the media ID, becomes the Content-Type prefix, giving
									// "video/mp4".
									m = Pattern.compile("(\\d+)/dash/(\\w+)/(\\d+)/(\\w+)", Pattern.CASE_INSENSITIVE).matcher(reqfile);
									// Paths that fail the pattern or try to leave the contents
									// directory get 403.
									if (m.find() && isWithinContentsDir(reqfile)) {
										String fileType = m.group(4);
										String fileExt = "mp4";
										// レスポンス再生種別
										String filetype = fileType + "/" + fileExt;
										Log.d(TAG, "[acceptRequest] filepath : " + reqfile);
										// ローカルパス（原本）
										String filepath = CONTENTSDIR_PATH + "/" + reqfile;
										// 要求ファイルのディレクトリパス
										String filedir = FileUtil.getDirFromPath(filepath);

										// ヘッダーリクエスト
										if (reqType.equals("HEAD")) {
											// HEAD gets only headers; start 0 and end size-1 make
											// responseSuccess write 200.
											long datafileSize = FileController.getLength(filepath);
											responseSuccess(
														(int) datafileSize,
														0,
														(int) datafileSize -1,
														"text/vnd.trolltech.linguist",
														os
												);
										}
										// データ本体リクエスト
										else if (reqType.equals("GET") ) {
											// MPD以外のファイル
											if ( !reqfile.endsWith("stream.mpd") ) {
												// File length sets the default end of range when the
												// request has no Range header.
												int datafileSize = (int) FileController.getLength(filepath);

												DocumentFile docFile = null;
												InputStream inputStream = null;

												String filename = FileUtil.getFilenameFromUrl(filepath);

												// Looks first in the prefetched list for this
												// directory; otherwise it builds a single-file
												// DocumentFile by appending an encoded "/" (%2F) and
												// the file name to the directory's URI.
												if (AppConf.UseDF) {
													if (mSegDFMap.containsKey(filedir)
															&& mSegDFMap.get(filedir).containsKey(filename)) {
														docFile = mSegDFMap.get(filedir).get(filename);
													} else {
														String dirpath = FileUtil.getDirFromPath(filepath);
														if (mDirDFMap.containsKey(dirpath)) {
															docFile = mDirDFMap.get(dirpath);

														} else {
															// ディレクトリのDocumentFileを取得する
															docFile = FileController.getDF(dirpath);

														}
														// 同一ファイルと拡張子のDocumentFileを取得する
														docFile = DocumentFile.fromSingleUri(
																mContext,
																Uri.parse(docFile.getUri().toString() + "%2F" + filename)
														);
													}
												}

												// Defaults cover the whole file, e.g. a 1000-byte
												// file gives 0 to 999 and a 200 response.
												int pos = 0;
												int end = datafileSize - 1;

												// Rangeヘッダの開始・終了を取り出す
												Pattern range = Pattern.compile("Range: bytes=(\\d+)-(\\d*)");
												Matcher m1 = range.matcher(line);

												// "Range: bytes=100-" sets only pos to 100; "Range:
												// bytes=100-199" also sets end to 199. Only the
												// first range is used.
												if (m1.find()) {

													String sPos = m1.group(1);
													String sEnd = m1.group(2);

													if (sPos.length() > 0) {
														pos = Integer.parseInt(sPos);
													}
													if (sEnd.length() > 0) {
														end = Integer.parseInt(sEnd);
													}
												}
												// Headers go out before the file is opened, and body
												// bytes follow in the same buffered stream.
												responseSuccess(datafileSize, pos, end, filetype, os);

												if (AppConf.UseDF && docFile != null) {
													inputStream =
															new BufferedInputStream(mInstance.mContext.getContentResolver().openInputStream(docFile.getUri()));
												} else {
													inputStream = new BufferedInputStream(FileController.getInputStream(filepath));
												}
												// The body starts at the range's first byte and ends at
												// its last, as the header announces.
												inputStream.skip(pos);
												// Bytes still to send, e.g. pos 100 and end 199 give
												// 100.
												int rest = end - pos + 1;

												int wLength = 0;

												byte[] buffer = new byte[1024 * 40];

												int len = (end - pos);
												// Read size per pass, capped at 40960; a 100-byte
												// range gives len 99 and wLength 100.
												wLength = len < (1024 * 40) ? len + 1 : (1024 * 40);

												Log.i(TAG, String.format("read -> write([%s]%s) : %d", filetype, filename, System.currentTimeMillis() - current));
												// Cast からのリクエストの場合
												if (mSocket.getInetAddress().getHostAddress().equals(CastManager.getCastIP()) &&
														((System.currentTimeMillis() - current) < 100) ) {
													try {
														Thread.sleep(200);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
												}

												// Each read asks for at most rest bytes, so the body
												// stops at end; it also stops early at end of file.
												while (rest > 0 && (len = inputStream.read(buffer, 0, Math.min(wLength, rest))) != -1) {

													try {
														os.write(buffer, 0, len);
														rest -= len;
													} catch (SocketException ex) {
														ex.printStackTrace();
														break;
													}
												}
												try {
													inputStream.close();
												} catch (Exception ex) {
													ex.printStackTrace();
												}
											} else {
												// MPD
												byte[] mpdData = null;
												// MPDファイルリクエスト
												// 生成済みMPDデータを返す
												synchronized (mMPDMap) {
													// The first request for a directory reads and
													// rewrites the MPD. Later requests reuse the cached
													// bytes; an MPD that could not be read is read again.
													if (mMPDMap.get(filedir) != null) {
														// filedir is the directory of stream.mpd, the same
														// key setPlayList stores under.
														mpdData = mMPDMap.get(filedir);
													} else {
														mpdData = getMPDData(filepath);
														mMPDMap.put(filedir, mpdData);
													}
												}
												// Cast からのリクエストの場合
												if (mSocket.getInetAddress().getHostAddress().equals(CastManager.getCastIP())) {
													if ((System.currentTimeMillis() - current) < 100) {
														try {
															Thread.sleep(200);
														} catch (InterruptedException e) {
															e.printStackTrace();
														}
													}
												}
												// A missing or unreadable MPD stored as null gets
												// 403.
												if (mpdData == null) {
													// 読み込めないMPDは拒否する
													responseFailure(os);
												} else {
													// Start 0 and end length-1 give a full 200 response
													// for the MPD.
													responseSuccess(
															mpdData.length,
															0,
															mpdData.length - 1,
															"application/dash+xml",
															os
													);
													os.write(mpdData, 0, mpdData.length);
												}
											}
										}
									}
									else {
										// 不正なリクエストの場合
										responseFailure(os);
									}
								}
								else {
									// 不正なリクエストの場合
									responseFailure(os);
								}                                    
							}
							else {
								// 不正なリクエストの場合
								responseFailure(os);
							}
						} catch (SocketException e) {
							// A failed request ends only its own connection.
							e.printStackTrace();
							// finally still runs before the next pass, so the connection is
							// closed.
							continue;
						} catch (IOException e) {
							e.printStackTrace();
							continue;
						} finally {
							try {
								// Flushing sends the buffered body; each connection is closed
								// after one response.
								os.flush();
								os.close();
							} catch (SocketException e1) {
								e1.printStackTrace();
							}
							try {
								in.close();
							} catch (SocketException e1) {
								e1.printStackTrace();
							}
							try {
								reader.close();
							} catch (SocketException e1) {
								e1.printStackTrace();
							}
							try {
								mSocket.close();  // このデバイスからの接続を切断
							} catch (SocketException e1) {
								e1.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	// レスポンス送信
	private void responseChunck(String filetype, OutputStream os) throws IOException {
		
		// Sends a 200 header with chunked encoding and Connection: close; any body written after
		// it would need chunk framing.
		PrintWriter writer = new PrintWriter(os);

		writer.print("HTTP/1.1 200 OK\n");
		writer.print("Transfer-Encoding: chunked\n");
		writer.print("Connection: close\n");
		writer.print("Content-Type: "); 
		writer.print(filetype);
		writer.print("\n");
		writer.print("\n");
		writer.flush();

	}

	// レスポンス送信
	private void responseSuccess(
			 long datafileSize,
			 long pos,
			 long end,
			 String filetype,
			 OutputStream os) throws IOException {
		
		// Writes 200 when the range is the whole file; otherwise 206 with length and range, e.g.
		// size 1000, pos 100, end 199 give "Content-Length: 100" and "Content-Range: bytes
		// 100-199/1000".
		PrintWriter writer = new PrintWriter(os);

		writer.print("HTTP/1.1 ");
		
		// リクエスト全体
		if (pos == 0 && end + 1 == datafileSize) {
			writer.print("200 OK");
			writer.print("\n");
			writer.print("Connection: keep-alive\n");
		}
		else {
			// リクエスト一部のとき
			writer.print("206 Partial Content");
			writer.print("\n");
			writer.print("Connection: keep-alive\n");
			writer.print("Content-Length: ");
			writer.print((end - pos + 1));
			writer.print("\n");
			writer.print("Content-Range: bytes ");
			writer.print(pos + "-" + end + "/" + datafileSize);
			writer.print("\n");
		}
		
		// These headers follow both status forms, and a blank line ends the header block.
		writer.print("Accept-Ranges: bytes");
		writer.print("\n");
		writer.print("Cache-Control: no-cache");
		writer.print("\n");
		writer.print("Pragma: no-cache");
		writer.print("\n");
		writer.print("Access-Control-Allow-Origin: *");
		writer.print("\n");
		writer.print("Content-Type: "); 
		writer.print(filetype);
		writer.print("\n");
		writer.print("\n");                    
		writer.flush();
	}
	
	// コンテンツディレクトリ配下を指す相対パスか判定する
	private static boolean isWithinContentsDir(String relPath) {
		// Rejects a leading slash or backslash, which would reach beyond CONTENTSDIR_PATH once
		// appended to it.
		if (relPath.startsWith("/") || relPath.startsWith("\\")) {
			return false;
		}
		// Decoding turns percent-escapes such as "%2e%2e" into "..", so escaped forms are checked
		// too.
		String decoded = Uri.decode(relPath);
		if (decoded.startsWith("/") || decoded.startsWith("\\")) {
			return false;
		}
		// Checks segments of both the raw and decoded path on either separator, e.g.
		// "1/dash/%2e%2e/x" has a ".." segment after decoding and is rejected.
		for (String seg : (relPath + "/" + decoded).split("[/\\\\]")) {
			if (seg.equals("..")) {
				return false;
			}
		}
		return true;
	}

	// 拒否レスポンス送信
	private void responseFailure(OutputStream os) throws IOException {
		
		// 403 with no body, followed by the header-ending blank line.
		PrintWriter writer = new PrintWriter(os);
	
		writer.print("HTTP/1.1 403 Forbidden\n");
		writer.print("\n");   
		writer.print("\n");
		writer.flush();
	}

	/**
	 * Reads the MPD line by line, shortens each SegmentTemplate path so that it starts at
	 * $RepresentationID$, and records the video and audio directory names from Representation ids.
	 */
	private byte[] getMPDData(String mpdPath) {
		BufferedReader mr;
		StringBuilder sb = new StringBuilder();
		try {
			InputStream mpdIn = FileController.getInputStream(mpdPath);
			if (mpdIn == null) {
				// A missing MPD gives null, as an unreadable one does.
				return null;
			}
			mr = new BufferedReader(new InputStreamReader(mpdIn));
			String line;
			// MPDファイルを生成する
			while ((line = mr.readLine()) != null) {
				// MPDのテンプレートファイル記述を変換する
				Pattern p1 = Pattern.compile("<SegmentTemplate .*(initialization|media)=\"(\\S*(\\$RepresentationID\\$\\S*))\" .*(initialization|media)=\"(\\S*(\\$RepresentationID\\$\\S*))\"",Pattern.CASE_INSENSITIVE);
				Pattern p2 = Pattern.compile("<Representation .*id=\"(\\w+/\\w+)\"",Pattern.CASE_INSENSITIVE);

				//mpdファイルのtemplate部分の初期化処理等の記述を変更
				Matcher m = p1.matcher(line);
				if (m.find()) {
					// Both attribute values lose the prefix before $RepresentationID$, whichever
					// comes first on the line; e.g.
					// media="dash/$RepresentationID$/seg-$Number$.m4s" becomes
					// media="$RepresentationID$/seg-$Number$.m4s". Both attributes must be on the
					// same line to match.
					line = line.replace("initialization".equals(m.group(1)) ? m.group(2) : m.group(5), "initialization".equals(m.group(1)) ? m.group(3) : m.group(6)).replace("initialization".equals(m.group(4)) ? m.group(2) : m.group(5), "initialization".equals(m.group(4)) ? m.group(3) : m.group(6));
				}
				else {
					// Representationタグにディレクトリ名が定義されているのでそのディレクトリ名を保持する
					m = p2.matcher(line);
					// The id must be of the form word/word, e.g. id="video/avc1" sets mVideoDir to
					// "video/avc1".
					if (m.find()) {
						String videoOrAudio = m.group(1);
						String[] vdArr = videoOrAudio.split("/");
						if (vdArr.length == 2 && vdArr[0].equals("video")) {
							mVideoDir = videoOrAudio;
						}
						else if (vdArr.length == 2 && vdArr[0].equals("audio")) {
							mAudioDir = videoOrAudio;
						}
					}
				}
				// Lines are rejoined with "\n" whatever their original line endings were.
				sb.append(line + "\n");
			}
			mr.close();
			// On IOException null is returned; callers read a null entry of mMPDMap again.
			return new String(sb).getBytes();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
		// Reached only after an IOException, so the caller's cache keeps null for this MPD.
		return null;
	}
}
