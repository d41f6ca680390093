/*
 * Shows the splash layout while an asynchronous GET registers the install with the content server
 * and turns the outcome into an integer status, which a main-thread Handler receives after
 * splashDelay milliseconds. Launch intent data picks the destination: a link whose host and path
 * contain "/vest/", a comment_url extra or a highlights_date extra, each of which cancels the
 * delay. Status 0 goes on to MainActivity, an article or its comments. Other statuses first show
 * an error, update or rating dialog whose buttons finish, call register() again, or feed a fresh
 * status 0 back into the same handler.
 */
package com.teldaza.android.materialnews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.taltero.wordpress.fetcher.model.Post;
import com.taltero.wordpress.fetcher.util.JsonParser;
import com.taltero.wordpress.fetcher.util.Preferences;
import com.taltero.wordpress.fetcher.fetch.ContentLoader;
import com.taltero.wordpress.fetcher.fetch.FavoriteSetter;
import com.teldaza.android.callback.ArgsCallback;
import com.teldaza.android.data.weather.WeatherHelper;
import com.teldaza.android.util.DisplayUtil;
import com.teldaza.android.util.NewsFetcher;
import com.teldaza.android.util.ViralUpdater;
import com.teldaza.android.webview.ArticleLauncher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity{
	/**
	 * Milliseconds before the registration result is delivered; onCreate sets it to 0 when the
	 * launch intent brings an article link, a comment URL or a highlights date.
	 */
	private int splashDelay = 1000;
	/**
	 * Article link built from the launch URI; when set, it wins over commentUrl and highlightsDate
	 * in the continue branch.
	 */
	private String browseUrl = null;
	private String commentUrl = null;
	private String highlightsDate = null;
	/**
	 * Sent to MainActivity as the show_interstatial extra; stays true unless the registration
	 * response supplies a boolean.
	 */
	private boolean showInterstitial = true;

	/**
	 * Stays 0 when the package lookup fails, so any positive versionCode from the server then
	 * counts as newer.
	 */
	private int versionCode = 0;

	/**
	 * Kept so the no-internet dialog can run register() again.
	 */
	private RegistrationTask registrar;

	// Handles The Registration Result
	private ResultHandler resultHandler = new ResultHandler();

	/**
	 * Adds one to the run_no preference on each call and reports true when the new count is a
	 * multiple of ten: a stored 9 becomes 10 and returns true, while 10 becomes 11 and returns
	 * false. A stored -1 fails the check below, so nothing is written and it returns false. It is
	 * called only while the registration status is still 0.
	 */
	private boolean isRatingDue(){
		SharedPreferences sharedPref = Preferences.getPrefs(getApplicationContext());
		long runNo = sharedPref.getLong("run_no", 0);
		Log.d("IVTAG", "RUN NO: " + runNo);
		if(runNo >= 0){
			SharedPreferences.Editor e = sharedPref.edit();
			e.putLong("run_no", runNo + 1).commit();
			if((runNo + 1) % 10 == 0){
				// Rating due!
				return true;
			}
		}
		return false;
	}

	/**
	 * Request code 999 makes onActivityResult continue the launch once the share activity returns,
	 * whatever its result.
	 */
	private void shareApp(){
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_text));
		sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.teldaza.android.materialnews");
		startActivityForResult(sendIntent, 999);
	}

	private void rateApp(){
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setData(Uri.parse("market://details?id=com.teldaza.android.materialnews"));
		// Same request code as shareApp, so returning from the store also continues the launch.
		// Without a store app, the store's web page opens instead, as in the update dialog.
		try{
			startActivityForResult(sendIntent, 999);
		}catch(ActivityNotFoundException anfe){
			startActivityForResult(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=com.teldaza.android.materialnews")), 999);
		}
	}

	/**
	 * Any return with request code 999, from sharing or rating, becomes status 0, so the handler's
	 * default branch moves on to the next screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == 999){
			Message message = new Message();
			message.what = 0;
			resultHandler.sendMessage(message);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		PackageInfo pInfo;
		try{
			// versionCode feeds both the registration URL and the comparison with the server's
			// latest version.
			pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		}catch(PackageManager.NameNotFoundException e){
			Log.d("IVTAG", "Cannot find version code!");
		}
		// The theme is applied before setContentView so the splash layout inflates with it.
		setTheme(R.style.red);
		// With readAgain false, the XML defaults are written only the first time and do not
		// overwrite values the user has changed.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		Intent intent = getIntent();
		if(intent != null){
			Uri data = intent.getData();
			if(data != null){
				String host = data.getHost() + data.getPath();
				if(host.contains("/vest/")){
					browseUrl = "http://" + host;
					splashDelay = 0;
				}
				Log.d("IVTAG", "Req uri: " + browseUrl);
			}
		}
		// Each extra is read on its own; when several are present, the branch order in the handler
		// decides which one is used.
		if(intent != null){
			highlightsDate = intent.getStringExtra("highlights_date");
			if(highlightsDate != null){
				splashDelay = 0;
			}
		}

		if(intent != null){
			commentUrl = intent.getStringExtra("comment_url");
			if(commentUrl != null){
				splashDelay = 0;
			}
		}
		setContentView(R.layout.splash_screen);
		// The task is built after setContentView; its appId field reads the stored app_id at this
		// point, and that value later decides between status -2 and -3.
		registrar = new RegistrationTask(resultHandler, SplashScreenActivity.this);
		registrar.register();

	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	/**
	 * Builds the registration URL from the stored app id, the screen size and the version code,
	 * runs the request off the main thread and posts the resulting status to handler.
	 */
	private class RegistrationTask{
		/**
		 * Template that register() fills in place, in order: base URL, app_id, dimens, ver_code.
		 */
		private String registerUrl = "%s/load?json=register&app_id=%s&dimens=%s&ver_code=%s";
		/**
		 * When this is null, a network failure produces -2 instead of -3.
		 */
		private String appId = Preferences
				.getString("app_id", getApplicationContext());

		// Handler Reference
		final ResultHandler handler;

		Context context;

		// Constructor
		public RegistrationTask(ResultHandler handler, Context context){
			this.handler = handler;
			this.context = context;
		}

		// Register The App With The Server
		public void register(){
			String dimens = DisplayUtil.getScreenSize(context);
			// The format result overwrites registerUrl itself, so the field then holds the
			// finished URL that is passed to execute.
			registerUrl = String.format(registerUrl, ContentLoader.getInstance(context).getBaseUrl(),
					appId, dimens, versionCode);
			// Raw AsyncTask: doInBackground runs fetchRegistration on a worker thread, and
			// onPostExecute hands its Integer to deliverResult on the main thread.
			new AsyncTask(){

				// Fetch Registration Information
				protected Integer fetchRegistration(String... content){
					// Returns 0 to continue, 1 when the server reports a newer versionCode, 2 when
					// a rating prompt is due, -1 on a non-200 reply or any other failure while
					// reading the response (including a missing status field), and -2 or -3 on an
					// IOException depending on appId.
					int status = 0;

					// Create HttpClient
					HttpClient objHttp = new DefaultHttpClient();

					try{
						// Fetch Result
						HttpResponse objResponse = objHttp.execute(new HttpGet(
								content[0]));
						Log.i("IVTAG", "Requested: " + registerUrl);

						// Parse Result
						if(objResponse.getStatusLine().getStatusCode() != 200){

							// Close Reader In Case Of An Unsuccessful
							// Connection
							objResponse.getEntity().getContent().close();
							// This plain Exception reaches the generic catch below, giving status
							// -1.
							throw new Exception();
						}else{
							// Get Entity Stream (Convert Into Byte Stream)
							// Incoming
							ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
							objResponse.getEntity().writeTo(byteOutputStream);

							// Close Stream
							byteOutputStream.close();

							// Get Result String From ByteStream

							String strResponse = byteOutputStream.toString();
							Log.i("IVTAG", "Received: " + strResponse);

							JSONObject data = JsonParser
									.parse(strResponse);
							// A status of "save" stores the app_id the server assigns; "ok" and
							// any other value leave the preferences unchanged, and processing
							// continues in every case.
							if(!data.get("status").toString().equals("ok")){
								if(data.get("status").toString().equals("save")){
									SharedPreferences sharedPref = Preferences
											.getPrefs(getApplicationContext());

									Log.d("IVTAG",
													"Save result: "
															+ Preferences
																	.putString(
																			"app_id",
																			data.getString("app_id"),
																			sharedPref
																					.edit()));
								}
							}
							// Both keys share one try, so a missing show_interstatial also skips
							// saving max_lines; neither failure changes the status.
							try{
								showInterstitial = data
										.getBoolean("show_interstatial");
								Preferences
										.putInt("max_lines", data.getInt("max_lines"), Preferences
												.getPrefs(getApplicationContext()).edit());
							}catch(JSONException e){
								Log.e("IVTAG",
										"Error parsing show_interstatial!", e);
							}

							// Failures From Here On Keep The Current Status
							try{
								try{
									// A server versionCode above the installed one gives 1, for
									// example installed 12 and server 13; an equal or lower value
									// leaves 0.
									if(versionCode < data.getInt("versionCode")){
										status = 1;
									}
								}catch(JSONException e){
									Log.e("IVTAG", "Error parsing versionCode!", e);
								}
								// The rating check also advances run_no, and it runs only when no
								// update is offered, so runs that show the update prompt are not
								// counted.
								if(status == 0){
									if(isRatingDue()){
										status = 2;
									}
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}catch(JSONException e){
						e.printStackTrace();
						status = -1;

					}catch(IOException IOE){
						IOE.printStackTrace();
						// With no saved appId the failure counts as having no internet (-2, with a
						// retry); with one, the handler offers to continue offline (-3).
						status = appId == null ? -2 : -3;
					}catch(Exception e){
						e.printStackTrace();
						status = -1;
					}finally{
						// Shuts down the client's connections on success and on every failure
						// path.
						objHttp.getConnectionManager().shutdown();
					}
					return status;
				}

				// Return Result
				protected void deliverResult(Integer status){
					Message message = new Message();
					message.what = status;
					// The delay is the splash time, or 0 when the launch intent brought a link or
					// one of the two extras.
					handler.sendMessageDelayed(message, splashDelay);
					super.onPostExecute(status);
				}

				@Override
				protected Object doInBackground(Object[] params){
					// The cast holds because execute receives the String[] itself as its varargs
					// array, so params is that same array.
					return fetchRegistration((String[]) params);
				}

				@Override
				protected void onPostExecute(Object result){
					deliverResult((Integer) result);
				}
			}.execute(new String[]{registerUrl});
		}
	}

	// Result From Connection Wrapper Registration
	private class ResultHandler extends Handler{
		/**
		 * The field creates this Handler with no looper argument, so it runs on the thread that
		 * built the activity, where both the delayed posts and the onActivityResult messages
		 * arrive. The isFinishing check drops results that come in after the activity has begun to
		 * close.
		 */
		@Override
		public void handleMessage(final Message message){
			// -1 Server Side Error, -2 Connection Problem, -3 Offline, 1 Newer Version, 2 Rating Due, Otherwise Continue
			if(!isFinishing()){
				switch(message.what){
					// Covers 0 and every unlisted status; dialogs re-enter here by calling
					// handleMessage again with a fresh status 0 message.
					default:
						// Handler's own handleMessage does nothing; loadAppId is called here,
						// after any app_id save during registration.
						super.handleMessage(message);
						WeatherHelper.updateWeather(SplashScreenActivity.this);
						ContentLoader.getInstance(SplashScreenActivity.this).loadAppId();
						FavoriteSetter.getInstance(SplashScreenActivity.this).loadAppId();
						// intent is prepared before branching so the onMessage callbacks of the
						// link branches can fall back to a plain MainActivity start.
						Intent intent = new Intent(SplashScreenActivity.this,
								MainActivity.class);
						intent.putExtra("show_interstatial", showInterstitial);
						// Branch order sets precedence: an article link beats a comment URL, which
						// beats a highlights date.
						if(browseUrl != null){
							Log.d("IVTAG", "Browsable path: " + browseUrl);
							NewsFetcher.fetchNewsFromLink(browseUrl, new ArgsCallback(){
								@Override
								public void onEvent(Object... args){
									// args[0] is cast to Post and opened with MainActivity passed
									// to the opener.
									new ArticleLauncher.ArticleOpener(SplashScreenActivity.this).open((Post) args[0], MainActivity.class);
									finish();
								}

								@Override
								public void onMessage(Object... args){
									startActivity(intent);
									finish();
								}
							}, SplashScreenActivity.this);
						}else if(commentUrl != null){
							Log.d("IVTAG", "Comment path: " + commentUrl);
							NewsFetcher.fetchNewsFromLink(commentUrl, new ArgsCallback(){
								@Override
								public void onEvent(Object... args){
									// This local intent shadows the outer one; the Post and the
									// MainActivity class go to CommentActivity as extras.
									Intent intent = new Intent(SplashScreenActivity.this, CommentActivity.class);
									intent.putExtra("detail:_id", (Post) args[0]);
									intent.putExtra("detail:_start_on_close", MainActivity.class);
									startActivity(intent);
									finish();
								}

								@Override
								public void onMessage(Object... args){
									startActivity(intent);
									finish();
								}
							}, SplashScreenActivity.this);
						}else{
							// highlightsDate is forwarded only when neither link is present.
							if(highlightsDate != null){
								intent.putExtra("highlights_date",
										highlightsDate);
							}
							startActivity(intent);
							finish();
						}
						break;
					// A server error offers no retry; the only button closes the splash.
					case -1:
						// Exit: Server Side Error
						if(!SplashScreenActivity.this.isFinishing()){
							new AlertDialog.Builder(SplashScreenActivity.this)
									.setTitle(R.string.error_title)
									.setMessage(R.string.error_server_error)
									.setPositiveButton(R.string.error_close,
											new DialogInterface.OnClickListener(){
												public void onClick(
														DialogInterface dialog,
														int whichButton){
													finish();
												}
											}).setIcon(android.R.drawable.ic_dialog_alert)
									.setCancelable(false).show();
						}
						break;
					// Status -2: an IOException while no app_id was stored.
					case -2:
						// Try Once More: No Internet
						if(!isFinishing()){
							new AlertDialog.Builder(SplashScreenActivity.this)
									.setTitle(R.string.error_title)
									.setMessage(R.string.error_no_internet)
									.setPositiveButton(R.string.error_try_again,
											new DialogInterface.OnClickListener(){
												public void onClick(
														DialogInterface dialog,
														int whichButton){
													// Retry runs the whole registration again, so its
													// result comes back through this handler after
													// splashDelay.
													registrar.register();
												}
											})
									.setNegativeButton(R.string.error_close,
											new DialogInterface.OnClickListener(){
												public void onClick(
														DialogInterface dialog,
														int whichButton){
													finish();
												}
											}).setIcon(android.R.drawable.ic_dialog_alert)
									.setCancelable(false).show();
						}
						break;
					// Status -3: an IOException while an app_id was stored.
					case -3:
						// Offer To Continue Offline
						if(!isFinishing()){
							new AlertDialog.Builder(SplashScreenActivity.this)
									.setTitle(R.string.error_offline_title)
									.setMessage(R.string.error_offline_desc)
									.setPositiveButton(
											R.string.error_offline_continue,
											new DialogInterface.OnClickListener(){
												public void onClick(
														DialogInterface dialog,
														int whichButton){
													// A fresh status 0 message continues without
													// registration.
													handleMessage(obtainMessage(0));
												}
											})
									.setNegativeButton(R.string.error_close,
											new DialogInterface.OnClickListener(){
												public void onClick(
														DialogInterface dialog,
														int whichButton){
													finish();
												}
											}).setIcon(android.R.drawable.ic_dialog_alert)
									.setCancelable(false).show();
						}
						break;
					// Status 1: the server's versionCode is higher than the installed one.
					case 1:
						if(!isFinishing()){
							new AlertDialog.Builder(SplashScreenActivity.this)
									.setTitle(R.string.info_new_app_title)
									.setMessage(R.string.info_new_app_desc)
									.setPositiveButton(R.string.info_new_app_yes,
											new DialogInterface.OnClickListener(){
												public void onClick(
														DialogInterface dialog,
														int whichButton){
													// The store app is tried first and the web page is
													// the fallback; the splash then finishes without
													// starting MainActivity.
													String appPackageName = getPackageName();
													try{
														startActivity(new Intent(
																Intent.ACTION_VIEW,
																Uri.parse("market://details?id="
																		+ appPackageName)));
													}catch(ActivityNotFoundException anfe){
														startActivity(new Intent(
																Intent.ACTION_VIEW,
																Uri.parse("https://play.google.com/store/apps/details?id="
																		+ appPackageName)));
													}
													finish();
												}
											})
									.setNegativeButton(R.string.info_new_app_no,
											new DialogInterface.OnClickListener(){
												public void onClick(
														DialogInterface dialog,
														int whichButton){
													// Declining the update continues as status 0;
													// isRatingDue was not called on this run.
													handleMessage(obtainMessage(0));
												}
											}).setIcon(android.R.drawable.ic_dialog_alert)
									.setCancelable(false).show();
						}
						break;
					case 2:
						if(!isFinishing()){
							// Share and rate continue only after the launched activity returns,
							// through request code 999 in onActivityResult; not now opens a second
							// dialog about reminders.
							AlertDialog alert = new AlertDialog.Builder(SplashScreenActivity.this).create();
							alert.setTitle(getString(R.string.rs_title));
							alert.setMessage(getString(R.string.rs_info));
							alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.rs_share), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which){
									ViralUpdater.updateViews(ViralUpdater.ViralAction.SHARE, SplashScreenActivity.this);
									shareApp();
								}
							});
							alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.rs_rate), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which){
									ViralUpdater.updateViews(ViralUpdater.ViralAction.RATE, SplashScreenActivity.this);
									rateApp();
								}
							});
							alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.rs_not_now), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which){
									new AlertDialog.Builder(SplashScreenActivity.this)
											.setTitle(getString(R.string.rs_remind_title))
											.setMessage(getString(R.string.rs_remind_info))
											.setPositiveButton(R.string.rs_yes,
													new DialogInterface.OnClickListener(){
														public void onClick(
																DialogInterface dialog,
																int whichButton){
															ViralUpdater.updateViews(ViralUpdater.ViralAction.NOT_NOW, SplashScreenActivity.this);
															// Yes keeps run_no counting, so with a count of 10
															// now stored the prompt comes back at 20, ten runs
															// later.
															handleMessage(obtainMessage(0));
														}
													})
											.setNegativeButton(R.string.rs_no,
													new DialogInterface.OnClickListener(){
														public void onClick(
																DialogInterface dialog,
																int whichButton){
															ViralUpdater.updateViews(ViralUpdater.ViralAction.BLOCK, SplashScreenActivity.this);
															SharedPreferences sharedPref = Preferences.getPrefs(getApplicationContext());
															// -1 makes the runNo >= 0 test in isRatingDue fail,
															// so counting and prompting stop while the value
															// stays -1.
															sharedPref.edit().putLong("run_no", -1).commit();
															handleMessage(obtainMessage(0));
														}
													}).setIcon(android.R.drawable.ic_dialog_alert)
											.setCancelable(false).show();
								}
							});
							// Not cancelable, so back cannot dismiss it; one of the three buttons
							// must be chosen.
							alert.setCancelable(false);
							alert.show();
						}
						break;
				}
			}
		}
	}
}
