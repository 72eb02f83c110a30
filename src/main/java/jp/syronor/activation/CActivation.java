/*
 * Decides whether this app's purchase is activated on the current device, and shows the matching
 * dialog. onCreate sends VIEW intents to activate(). Other intents get a thanks dialog the first
 * time and the failure dialog the next time. activate() reads manifest metadata and parses four
 * key=value fields from the incoming URI. It then queries the access URL with device identifiers
 * and switches on the numeric code in the reply. On success it stores hashed IMEI/IMSI plus crc in
 * a private preferences file, which isActivated later checks. The static crc and ActivationState
 * are shared by activate, isActivated and launchGame, and the errors collected along the way are
 * shown by dialog 0.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

import syronor.execreate.alphadia.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class CActivation extends Activity {

    /**
     * Sentinel meaning the "debug" metadata is absent or not an integer; activate compares
     * debugMode against it to decide whether a debug response code overrides the default.
     */
    final private int unsetValue	= -1320923751;

    /**
     * These three fields are filled from manifest metadata in activate(); if the metadata bundle
     * is missing, the exception is caught and they stay null.
     */
    private String appId;
    private String debugFlag;
    private String accessUrl;

	/**
	 * Static, so it outlives the activity instance. It is written from the debugCRC metadata, from
	 * the hex part of the server reply, or from preferences in isActivated, and launchGame copies
	 * it into ActivationState.crc.
	 */
	static long crc = 0;

    CActivation activity;

    // net connection
    private static final String fetchUrl(final String url) {

    	// Returns the body with the line breaks that readLine strips already removed, so a reply
    	// "1:ab\n" becomes "1:ab". It returns "" for status 400 and above, and null when any
    	// exception is thrown.
    	String urlString = null;

    	final HttpClient client = new DefaultHttpClient();

    	final HttpParams params = client.getParams();
        // Both connect and read time out after 10 seconds, so a dead server yields null instead of
        // blocking indefinitely.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);

        // Routes through the system default proxy when one is configured, which mobile carrier
        // networks may require.
        if(Proxy.getDefaultHost() != null) {
        	HttpHost proxy = new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort());
        	client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

    	try {
	    	final HttpResponse response = client.execute(new HttpGet(url));

	        if (response.getStatusLine().getStatusCode() < 400) {
	            final HttpEntity httpEntity = response.getEntity();
	            final InputStream contentStream = httpEntity.getContent();
	            final InputStreamReader contentReader = new InputStreamReader(contentStream);
	            final BufferedReader contentBuffer = new BufferedReader(contentReader);
	            final StringBuilder sBuilder = new StringBuilder();

	            String line = null;
	            while ((line = contentBuffer.readLine()) != null) {
	               sBuilder.append(line);
	            }
	            urlString = sBuilder.toString();

	            contentStream.close();
	        } else {
	        	urlString = "";
	        }
    	} catch(IOException e) {
    		Log.d("Vendor Activation Container", "IOException occured in getData.");
    		return null;
    	} catch(Exception e) {
    		Log.d("Vendor Activation Container", "FatalException occured in getData.");
    		return null;
    	} finally {
    		// Runs on every path, including the early null returns, so the client's connections
    		// are always released.
    		client.getConnectionManager().shutdown();
    	}

    	return urlString;
    }

    // コンテンツの実行
    final void activate() {

		// Without a mobile network, code 305 is recorded and dialog 3 is shown, and nothing else
		// in this method runs.
		try {
			if (!DeviceInfo.hasMobileNetwork(getApplicationContext())) {
				ActivationState.report((new ErrorRecord()).setCode(305).setTitle("3Gアクセス").setMessage(getString(R.string.ka_access_3g)).setDetailed(true));
				showDialog(3); //3gから再度アクセスして
				return;
			}

			final PackageManager pm = this.getPackageManager();
			final ApplicationInfo ai = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);

	        this.appId = ai.metaData.getString("appID");
	        this.accessUrl = ai.metaData.getString("accessURL");
	        this.debugFlag = ai.metaData.getString("debug");
	        // The debugCRC value is parsed last, so the three strings above are already set even
	        // if it fails. Long.decode accepts a 0x prefix, and a parse failure leaves crc
	        // unchanged.
	        crc = Long.decode(ai.metaData.getString("debugCRC"));
		} catch (NumberFormatException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}

		final Intent i = getIntent();
		final String action = i.getAction();
		final String str = i.getStringExtra("ACTIVATION");

	    final String URL_GETCOOKIE = "http://android.vendor.example/link/cookieget.php?app_code=";

        int debugMode = unsetValue;
		// A null debugFlag also throws NumberFormatException here, so debugMode stays at the
		// sentinel.
		try { debugMode = Integer.parseInt(this.debugFlag); } catch(NumberFormatException e) { e.printStackTrace(); }

		if ( Intent.ACTION_VIEW.equals(action) || debugMode != unsetValue ) {

			// Starts at 999, which falls into case 999 unless a debug value or a server reply
			// replaces it.
			int responseCode = 999;
			if (debugMode != unsetValue) {
				responseCode = debugMode;
			}

			// デバッグ値が設定されていても、サーバーの応答があればそちらで上書きされる
			try {
				// If the intent carries no data, for example in a debug run, toString throws and
				// the outer catch is reached, so responseCode keeps its debug or default value.
				final Uri uri = i.getData();
				final String uriStr = uri.toString();
				String u_id = "";
				String deviceName = "";
				String osVersion = "";
				String carrier = "";
				// Fields are taken by position, each as the text after the first "=". For example
				// "…?u_id=abc&device_name=X&os_version=2.2&carrier=Y" gives u_id "abc" and carrier
				// "Y". A missing field throws after the earlier ones are assigned, leaving the
				// rest as "".
				final String[] vars = uriStr.split("&");

				String[] kv;

				try {
					kv = vars[0].split("="); u_id = kv[1];
					kv = vars[1].split("="); deviceName = kv[1];
					kv = vars[2].split("="); osVersion = kv[1];
					kv = vars[3].split("="); carrier = kv[1];
					// The literal "NO DATA" is replaced by "NODATA" so no space goes into the
					// query string.
					if(u_id.equals("NO DATA")) {//クッキーが無いのも沢山あるんだぜ
						u_id = "NODATA";
						if(ActivationState.isDebug()) {
							ActivationState.report((new ErrorRecord()).setCode(301).setTitle("クッキーがありません").setMessage(getString(R.string.ka_invalid_cookie)).setDetailed(true));
						}
					}
				} catch(Exception e) {
					if(ActivationState.isDebug()) {
						ActivationState.report((new ErrorRecord()).setCode(302).setTitle("フォーマットエラー").setMessage("サーバーから返ってきた形式が違います。").setDetailed(false));
					}
				}

				// The query is accessUrl followed directly by appId, so accessUrl must end with
				// the parameter name for the app id. All values are appended as they are.
				final StringBuilder sb = new StringBuilder();
				sb.append(accessUrl);
				sb.append(appId);
				sb.append("&u_id=");
				sb.append(u_id);
				sb.append("&si=");
				sb.append(DeviceInfo.getImsi(this));
				sb.append("&ei=");
				sb.append(DeviceInfo.getImei(this));
				sb.append("&device_name=");
				sb.append(deviceName);
				sb.append("&os_version=");
				sb.append(osVersion);
				sb.append("&carrier=");
				sb.append(carrier);
				String result = fetchUrl(sb.toString());

				// Null means the request failed, so responseCode keeps 999 or the debug value.
				if(result == null) {
					if(ActivationState.isDebug()) {
						ActivationState.report((new ErrorRecord()).setCode(304).setTitle("サーバー応答しない").setMessage(getString(R.string.ka_server_failure)).setDetailed(true));
					}
				} else {
					// The reply is expected as "code:hex". For "1:1a2b", responseCode becomes 1
					// and crc becomes 0x1a2b = 6699. Without a colon the hash defaults to "0", so
					// crc becomes 0. An empty reply makes parseInt fail, which gives -1 and the
					// default branch.
					final String[] strs = result.split(":");
					final String code = strs[0];//レスポンスコード
					String calculatedHashKey = "0";//CRC

					if (strs.length > 1) {
						calculatedHashKey = strs[1];
					}
					try {
						responseCode = Integer.parseInt(code);
                        crc = Long.decode("0x" + calculatedHashKey);

					} catch (NumberFormatException e) {
					    // This runs even when only the crc decode failed, so a valid code with a
					    // malformed hash still becomes -1.
					    responseCode = -1;
						if (ActivationState.isDebug()) {
							ActivationState.report((new ErrorRecord()).setCode(303).setTitle("不正な返り値").setMessage("サーバーが不明な値を返しました。通信障害？").setDetailed(false));
						}
                    }
				}

			} catch(Exception e) {
				Log.e("デバッグ実行、もしくは致命的なエラー", e.toString());
			}

			// Set to true only on the success path of case 1; every other code reaches the failure
			// dialog below.
			boolean goPlay = false;

			switch (responseCode) {
			case 0://お客じゃない
			    if (ActivationState.isDebug()) {
			    	ActivationState.report((new ErrorRecord()).setCode(0).setTitle("未購入").setMessage(getString(R.string.ka_not_purchased)).setDetailed(true));
			    }
			    break;

			case 1:
			    if(ActivationState.isDebug()) {
					// Case 1 writes the activation only when ActivationState.isDebug() is true;
					// otherwise the method returns with no dialog. A crc of 0 is replaced by
					// Long.MAX_VALUE because isActivated rejects crc <= 0.
					final SharedPreferences prefs = getSharedPreferences("syronorPref",Activity.MODE_PRIVATE);
					if ( crc == 0 ) {crc = Long.MAX_VALUE;}

					final SharedPreferences.Editor editor = prefs.edit();
					final String imei	= DeviceInfo.getImei(this);
					final String imsi	= DeviceInfo.getImsi(this);
					final String imeih	= DeviceInfo.hash(imei);
					final String imsih	= DeviceInfo.hash(imsi);

					// The keys are written only when an IMEI is available; commit is called either
					// way.
					if ( imei != null ) {
						editor.putBoolean("SYRONOR_ACTIVATION_IS_OK", true);
						editor.putString("SYRONOR_IMEI", imeih);
						editor.putString("SYRONOR_IMSI", imsih);
						editor.putLong("SYRONOR_CRC", crc);
					}
					editor.commit();
                    // Dialog 2 is the success dialog. State is reset so that later failure dialogs
                    // start with an empty error list.
                    showDialog(2); //	ここがゲームの起動
                    ActivationState.thanksShown = false;
                    ActivationState.reset();
                    goPlay = true;
			    } else {
			    	return;
			    }
			    break;

			case 2:
			    if (ActivationState.isDebug()) {
			    	ActivationState.report((new ErrorRecord()).setCode(2).setTitle("違う端末").setMessage("端末が購入時と違います。").setDetailed(false));
			    }
			    break;

			case 3:
			    if (ActivationState.isDebug()) {
			    	ActivationState.report((new ErrorRecord()).setCode(3).setTitle("非対応").setMessage("非対応の機種です。対応をお待ち下さい。").setDetailed(false));
			    }
			    break;

			// Server code 500 erases every stored activation key and tells the user so.
			case 500:
				{
					//デバッグ用: 認証情報の消去
					clearPreferences(this);

					new AlertDialog.Builder(this)
					.setTitle("消去")
			        .setMessage("認証情報を端末から消去(デバッグ用)")
			        .show();
				}
				break;

			case 999:
			    if (ActivationState.isDebug()) {
                    ActivationState.report((new ErrorRecord()).setCode(999).setTitle("不明なエラー").setMessage("サーバーが不明なエラーと返してきました").setDetailed(false));
                }
			    break;

			default:
				if (ActivationState.isDebug()) {
					// An unexpected code is recorded both as itself and as 303, so both show in
					// the failure dialog.
					ActivationState.report((new ErrorRecord()).setCode(responseCode).setTitle("不明なエラー").setMessage("不正な入力").setDetailed(false));
					ActivationState.report((new ErrorRecord()).setCode(303).setTitle("不明なエラー").setMessage("不正な入力").setDetailed(false));
				}
				break;
			}

			if(!goPlay) {
				//認証失敗時は失敗メッセージ
				showFailureDialog();
			}
		} else if ( Intent.ACTION_MAIN.equals(action)) {

		    // Launching from the launcher is treated as the wrong entry point, and the failure
		    // dialog opens alongside this notice.
		    new AlertDialog.Builder(this)
		    .setTitle("起動方法が正しくありません")
		    .setMessage("エラーコード：なし")
		    .show();

		    showFailureDialog();
		} else if (str != null) {

	    	// Path for intents carrying the ACTIVATION extra. It does nothing when either device
	    	// identifier is unavailable.
	    	final String imsi = DeviceInfo.getImsi(this);
	    	final String imei = DeviceInfo.getImei(this);

	    	if (imsi == null || imei == null)
	    		return;

	    	if (!isActivated(this)) {
		    	// For a device not yet activated, the cookie URL with the app id is opened in
		    	// another activity. NO_HISTORY keeps that activity out of the back stack.
		    	final Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_GETCOOKIE + this.appId));
		    	i2.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    		startActivity(i2);
	    	} else {
	    		new AlertDialog.Builder(this)
	        	.setTitle("認証済みです")
	        	.setPositiveButton("OK", new AuthenticatedOkListener(this))
	        	.setMessage("認証の必要はありません")
	        	.show();
	    	}
		} else {
			// Any other intent is unrecognised and ends in the failure dialog.
			Log.e("Vendor Activation Container", "認証で不明なエラーで落ちました。");

			showFailureDialog();
		}
    }

    /**
     * Removes every key in the private preferences file. Synchronized on the class so two callers
     * don't interleave edits, and an empty file is left without a commit.
     */
    public static synchronized void clearPreferences(final Context context) {
		final SharedPreferences pref = context.getSharedPreferences("syronorPref",Activity.MODE_PRIVATE);
    	final SharedPreferences.Editor editor = pref.edit();

    	final Map<String, ?> map = pref.getAll();

    	if(map.size() > 0) {
    		final Set<String> keys = map.keySet();

    		for(String key : keys) {
    		    editor.remove(key);
    		}
    		editor.commit();
    	}
    }

    // 認証結果を引き継いでゲームへ進む
    static void launchGame(final CActivation activation) {
        // crc must be copied into ActivationState before launching, because the game reads it from
        // there.
        ActivationState.thanksShown = false;
        ActivationState.crc = crc;
        GameLauncher.launch(activation);
    }

	final void showFailureDialog() {
	    // Resetting thanksShown means the next non-VIEW start shows the thanks dialog again.
	    ActivationState.thanksShown = false;
	    showDialog(0);
	}

    public static boolean isActivated(final Context context) {

    	// With a mobile network, both IMEI and IMSI hashes must match the stored ones; without
    	// one, only the IMEI hash is compared. The stored crc must be positive. Any exception
    	// yields false. The static crc is overwritten whenever the hashes match, even if the
    	// result is false.
    	boolean is = false;

    	try {
        	final SharedPreferences prefs = context.getSharedPreferences("syronorPref",Activity.MODE_PRIVATE);

        	if(DeviceInfo.hasMobileNetwork(context)) {//3gあり

		    	if(DeviceInfo.hash(DeviceInfo.getImei(context)).equals(prefs.getString("SYRONOR_IMEI", ""))
		    			&& DeviceInfo.hash(DeviceInfo.getImsi(context)).equals(prefs.getString("SYRONOR_IMSI", ""))) {
		        	crc = prefs.getLong("SYRONOR_CRC", 0);

		            //crcが0であれば無効とする
		        	is = crc > 0 ? prefs.getBoolean("SYRONOR_ACTIVATION_IS_OK", false) : false;
		    	}

        	} else {
        		if (DeviceInfo.hash(DeviceInfo.getImei(context)).equals(prefs.getString("SYRONOR_IMEI", ""))) {
		        	crc = prefs.getLong("SYRONOR_CRC", 0);

		            //crcが0であれば無効とする
		        	is = crc > 0 ? prefs.getBoolean("SYRONOR_ACTIVATION_IS_OK", false) : false;
        		}
        	}
    	} catch(Exception e) {
    		Log.e("Vendor Activation Container", "check preference"+e.toString());
    		is = false;
    	}

        return is;
    }

    @Override
    public final boolean dispatchKeyEvent( final KeyEvent in )
    {
        // On back key down the task is sent to the background and false is returned. On back key
        // up, true is returned; other keys go to the default handling.
        boolean ret = true;

        final int code = in.getKeyCode();

        if ( code == KeyEvent.KEYCODE_BACK )
        {
            if ( in.getAction() == KeyEvent.ACTION_DOWN )
            {
                moveTaskToBack( true );
                ret = false;
            }
        }
        else
        {
            ret = super.dispatchKeyEvent( in );
        }

        return( ret );
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Kept so that code holding this object can reach the running instance.
        activity = this;


        // Only a VIEW intent starts activation. Any other start alternates between the thanks
        // dialog and the failure dialog through thanksShown.
        if (!Intent.ACTION_VIEW.equals( getIntent().getAction())) {
            if (!ActivationState.thanksShown) {
                showDialog(1);//	1.サンクス
                ActivationState.thanksShown = true;
            } else {
                ActivationState.thanksShown = false;
                showFailureDialog();//	次に戻ると認証失敗ダイアログ
            }
        } else {
            ActivationState.thanksShown = false;
            activate();
        }

    }

    @Override
    protected final Dialog onCreateDialog(final int id)
    {
        // When any error has showsDetail set, their messages are listed, followed by message2 and
        // all titles. Otherwise message3 and all titles are used. An empty list is replaced by the
        // fixed 801 text, and a support contact line always ends the message.
        if ( id == 0 )
        {//	認証失敗ダイアログ
        	boolean showDetail = false;

        	String aMessage = getString(R.string.ka_failed_message);

        	for (final ErrorRecord err : ActivationState.getErrors()) {
        		if (err.showsDetail) {
        			aMessage += "\n・「" + err.message +"」";
        			showDetail = true;
        		}
        	}

        	if (!showDetail) {
        		aMessage = getString(R.string.ka_failed_message3);
            	for (final ErrorRecord err : ActivationState.getErrors()) {
            		aMessage += "「" + err.title +"」";
            	}

        	}
        	if (showDetail) {
        		aMessage += getString(R.string.ka_failed_message2);

            	for (final ErrorRecord err : ActivationState.getErrors()) {
            		aMessage += "「" + err.title +"」";
            	}
        	}
        if (ActivationState.getErrors().isEmpty()) {
	    	aMessage = "不明なエラー「801」が発生しました。もう一度お試しいただき、それでも駄目な場合はお問い合わせください。";
	    }
        	aMessage += "\nsupport@vendor.example";

            return (
                new AlertDialog.Builder(this)
                .setTitle(getString(R.string.ka_failed))
                .setMessage(aMessage)
                .setPositiveButton(getString(R.string.ka_quit_button), new QuitClickListener( this ))
                .setNeutralButton(getString(R.string.ka_buy_button), new BuyClickListener(this))
                .setNegativeButton(getString(R.string.ka_syronor_web), new SyronorWebClickListener(this))
                .create()
            );

        }
		else if ( id == 1 )
		{//	thanksダイアログ
			// Thanks dialog shown on the first non-VIEW start; its OK handler decides what happens
			// next.
			return (
                new AlertDialog.Builder( this ) .setTitle( getString(R.string.ka_thanks_title) )
                .setMessage( getString(R.string.ka_thanks_purchase) )
                .setPositiveButton( "OK", new ThanksClickListener( this ) )
                .create()
            );
		}
        else if ( id == 2 )
        {
            // Success dialog reached only from case 1; SuccessClickListener handles continuing
            // from there.
            return (
            	new AlertDialog.Builder( this ) .setTitle( getString(R.string.ka_success) )
                .setPositiveButton( "OK", new SuccessClickListener( this ) )
                .setMessage( getString(R.string.ka_success_dialog))
                .create()
            );
        }
        else if ( id == 3 )
        {
        	// Asks the user to retry over the mobile network, as required by the check at the
        	// start of activate.
        	return (
            	new AlertDialog.Builder( this )
            	.setMessage( R.string.ka_access_3g)
                .setPositiveButton( "OK", new Access3gClickListener( this ) )
                .create()
            );
        }
        else
        {
            // Unknown ids fall back to the framework default.
            return( super.onCreateDialog( id ) );
        }
    }

    @Override
    protected final void onPause()
    {
        super.onPause();
        // The activity finishes whenever it loses focus, so every activation attempt starts fresh
        // from a new intent.
        finish();
    }

}
